/*
 * Shows a list of tone header rows, each followed while open by child rows whose buttons set that
 * tone as alarm, notification, ringtone or contact tone. Collapsing and expanding edit the backing
 * list directly: a header's following CHILD rows move into its invisibleChildren and are later
 * spliced back, and expandedFlags records which positions are open. Playback goes through the
 * shared MainActivity.mediaPlayer and the static ringtone field, which together decide which
 * header shows the equalizer and pause icon on each bind. Setting a tone goes through setdefault,
 * which on Android M and later first checks the write-settings permission and then passes the work
 * to SetTone.
 */
package com.example.ajay.myapplication.iRingtone.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.ajay.myapplication.R;
import com.example.ajay.myapplication.iRingtone.MainActivity;
import com.example.ajay.myapplication.iRingtone.sqLite.SongHelper;
import com.example.ajay.myapplication.iRingtone.utils.Const;
import com.example.ajay.myapplication.iRingtone.utils.SetTone;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.util.ArrayList;
import java.util.List;

public class ExpandableRecyclerView extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Headers and their visible children in display order; collapse and expand change it in place,
	 * so row positions shift.
	 */
	private List<Item> data;
	/**
	 * View-type codes; they are compared with Item.type in getItemViewType and onBindViewHolder.
	 */
	public static final int HEADER = 0;
	public static final int CHILD = 1;

	Context _context;
	boolean hasPendingSelection = false;
	boolean hasPendingExpand = false;
	boolean hasPendingStop = false;

	/**
	 * Indexed by position in data and sized once from the constructor's list, so the arrays keep
	 * that length as rows are added or removed.
	 */
	boolean[] expandedFlags;
	boolean[] selectedFlags;
	boolean isRed = false;

	/**
	 * File name of the tone now playing, shared by every adapter instance; it is set on play and
	 * cleared on stop.
	 */
	public static String ringtone;
	AudioManager audioManager;
	SongHelper songHelper;
	MainActivity activity;

	/**
	 * The activity is kept both as a Context and as a MainActivity because click handlers call its
	 * ad and contact-permission methods.
	 */
	public ExpandableRecyclerView(MainActivity activity, List<Item> data) {
		this._context = activity;
		this.data = data;
		this.expandedFlags = new boolean[data.size()];
		this.selectedFlags = new boolean[data.size()];
		songHelper = new SongHelper(_context);
		this.activity = activity;
	}

	/**
	 * Inflates the header or child layout by view type; any other type leaves the holder null.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;

		switch (viewType) {
			case HEADER:
				LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.recycle_header, parent, false);
				holder = new ListHeaderViewHolder(layout);
				break;
			case CHILD:
				LayoutInflater cinflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View clayout = cinflater.inflate(R.layout.recycler_child, parent, false);
				holder = new ChildViewHolder(clayout);
				break;
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		final Item item = data.get(position);
		switch (item.type) {
			case HEADER:
				final ListHeaderViewHolder itemController = (ListHeaderViewHolder) holder;
				itemController.rItem = item;
				itemController.header_title.setText(item.dText);
				// Holders are recycled, so every header is reset to idle first and only switched
				// to playing below.
				itemController.equalizer.stopBars();
				itemController.equalizer.setVisibility(View.GONE);
				itemController.btn_play.setImageResource(R.drawable.ic_play);
				itemController.imgMore.setVisibility(View.VISIBLE);

				if (MainActivity.mediaPlayer.isPlaying() && ringtone.equals(item.fileName)) {
					itemController.equalizer.animateBars();
					itemController.equalizer.setVisibility(View.VISIBLE);
					itemController.btn_play.setImageResource(R.drawable.ic_pause);
					itemController.imgMore.setVisibility(View.GONE);
				}

				itemController.relativeLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// A null invisibleChildren means the children are in data, so this branch
						// collapses: for a header at 3 with children at 4 and 5, both are removed
						// and stored, then notifyItemRangeRemoved(4, 2) is sent.
						if (item.invisibleChildren == null) {
							item.invisibleChildren = new ArrayList<>();
							int count = 0;
							// The position comes from rItem rather than the bound position,
							// because earlier collapses or expands may have moved this header.
							int pos = data.indexOf(itemController.rItem);
							while (data.size() > pos + 1 && data.get(pos + 1).type == CHILD) {
								item.invisibleChildren.add(data.remove(pos + 1));
								count++;
							}
							notifyItemRangeRemoved(pos + 1, count);
							expandedFlags[pos] = false;
						} else {

							// collapse every other expanded header first
							for (int pos = 0; pos < expandedFlags.length; pos++) {
								// Each header flagged open has its trailing CHILD rows moved out
								// the same way, so at most the clicked header stays open.
								Item otherItem = data.get(pos);
								if (expandedFlags[pos]) {
									otherItem.invisibleChildren = new ArrayList<>();
									int count = 0;
									while (data.size() > pos + 1 && data.get(pos + 1).type == CHILD) {
										otherItem.invisibleChildren.add(data.remove(pos + 1));
										count++;
									}
									notifyItemRangeRemoved(pos + 1, count);
									expandedFlags[pos] = false;
								}
							}


							// Looked up after the loop above, since removing other headers'
							// children shifts this header's index. For a header at 2 with three
							// stored children, index ends at 6 and 3 rows are inserted from 3.
							int pos = data.indexOf(itemController.rItem);
							int index = pos + 1;
							for (Item i : item.invisibleChildren) {
								data.add(index, i);
								index++;
							}
							notifyItemRangeInserted(pos + 1, index - pos - 1);
							// Back to null, which marks the header open so the next click
							// collapses it.
							item.invisibleChildren = null;
							expandedFlags[pos] = true;

							if (MainActivity.mediaPlayer.isPlaying() && ringtone.equals(item.fileName)) {
								itemController.equalizer.animateBars();
								itemController.equalizer.setVisibility(View.VISIBLE);
								itemController.btn_play.setImageResource(R.drawable.ic_pause);
								itemController.imgMore.setVisibility(View.GONE);
							}
						}
					}
				});

				itemController.btn_play.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// A tap on the header whose file is playing stops it; a tap on any other
						// header replaces the player and plays that file.
						if (MainActivity.mediaPlayer.isPlaying() && ringtone.equals(item.fileName)) {
							// Clearing ringtone before notifyDataSetChanged makes every header
							// rebind in its idle state.
							ringtone = null;
							MainActivity.mediaPlayer.stop();
							itemController.equalizer.stopBars();
							itemController.equalizer.setVisibility(View.GONE);
							itemController.btn_play.setVisibility(View.VISIBLE);
							itemController.imgMore.setVisibility(View.VISIBLE);
							((ImageView) view).setImageResource(R.drawable.ic_play);
							notifyDataSetChanged();
						} else {
							ringtone = item.fileName;
							audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
							// The previous player is stopped, reset and released before a new one
							// is created, so only one clip plays at a time.
							if (MainActivity.mediaPlayer != null) {
								MainActivity.mediaPlayer.stop();
								MainActivity.mediaPlayer.reset();
								MainActivity.mediaPlayer.release();
							}
							// The raw resource is found by dropping the extension, so a file named
							// bell.mp3 is looked up as raw resource bell in this package.
							MainActivity.mediaPlayer = MediaPlayer.create(_context, _context.getResources().getIdentifier(ringtone.substring(0, ringtone.lastIndexOf('.')), "raw", _context.getPackageName()));
							// Playback starts on the next line whether or not focus is granted.
							requestAudioFocus();
							MainActivity.mediaPlayer.start();
							// Rebinding all rows returns the previous header to idle and shows the
							// equalizer on this one.
							notifyDataSetChanged();
							activity.showAd();
							MainActivity.mediaPlayer.setOnCompletionListener(new CompletionListener());
						}
					}

					// When the clip ends the player no longer reports playing, so the rebind puts
					// every header back to idle.
					class CompletionListener implements MediaPlayer.OnCompletionListener {
						@Override
						public void onCompletion(MediaPlayer mediaPlayer) {
							notifyDataSetChanged();
						}
					}

					// Asks for music-stream focus; true only when the request is granted.
					private boolean requestAudioFocus() {
						return audioManager.requestAudioFocus(new AudioFocusListener(), AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
					}

					class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
						@Override
						public void onAudioFocusChange(int focusChange) {
							itemController.equalizer.stopBars();
							itemController.equalizer.setVisibility(View.GONE);
							itemController.imgMore.setVisibility(View.VISIBLE);
						}
					}
				});
				break;

			case CHILD:
				final ChildViewHolder itemControllerChild = (ChildViewHolder) holder;

				itemControllerChild.cItem = item;
				itemControllerChild.child.setText(data.get(position).dText);

				// The alarm, notification and ringtone buttons differ only in the RingtoneManager
				// type passed to setdefault.
				itemControllerChild.relViewAlarm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The header index is taken as the row before this child.
						setdefault(item.fileName,item.dText,RingtoneManager.TYPE_ALARM, _context,position-1);
					}
				});

				itemControllerChild.relViewNotification.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setdefault(item.fileName,item.dText,RingtoneManager.TYPE_NOTIFICATION, _context,position-1);
					}
				});

				itemControllerChild.relViewRingtone.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setdefault(item.fileName,item.dText,RingtoneManager.TYPE_RINGTONE, _context,position-1);
					}
				});

				itemControllerChild.relViewContact.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The choice is stored in Const whether or not contact permission is held;
						// with permission SetTone runs at once with the CONTACT type, otherwise
						// the activity asks for it.
						Const.selFile=item.fileName;
						Const.selTone=item.dText;

						if (activity.checkContactPermission()) {
							new SetTone(item.fileName, item.dText, null, SetTone.CONTACT, _context).execute("");
						} else {
							activity.requestContactPermission();
						}
					}
				});
				break;
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Each Item's type is used directly as its view type.
		return data.get(position).type;
	}

	@Override
	public int getItemCount() {
		return data.size();
	}

	/**
	 * rItem ties the holder to its Item so click handlers can find the header's current index in
	 * data.
	 */
	private static class ListHeaderViewHolder extends RecyclerView.ViewHolder {
		public TextView header_title;
		public RelativeLayout relativeLayout;
		public ImageView btn_play;
		EqualizerView equalizer;
		public ImageView imgMore;

		public Item rItem;

		public ListHeaderViewHolder(View itemView) {
			super(itemView);
			header_title = itemView.findViewById(R.id.header_title);
			relativeLayout = itemView.findViewById(R.id.relativeFull);
			btn_play = itemView.findViewById(R.id.btn_play);
			equalizer = itemView.findViewById(R.id.equalizer_view);
			imgMore = itemView.findViewById(R.id.moreImg);
		}
	}

	private static class ChildViewHolder extends RecyclerView.ViewHolder {
		public TextView child;
		public RelativeLayout relViewNotification, relViewAlarm, relViewRingtone, relViewContact;
		public Item cItem;

		public ChildViewHolder(View itemView) {
			super(itemView);
			child = itemView.findViewById(R.id.txt);
			relViewNotification = itemView.findViewById(R.id.relativeViewNotification);
			relViewAlarm = itemView.findViewById(R.id.relativeViewAlaram);
			relViewRingtone = itemView.findViewById(R.id.relativeViewRingtone);
			relViewContact = itemView.findViewById(R.id.relativeViewContact);
		}
	}


	/**
	 * On Android M and later, without write-settings permission a dialog is shown whose OK opens
	 * the system write-settings screen for this package, and no tone is set on that call; in every
	 * other case SetTone runs at once with the given type.
	 */
	public void setdefault(final String fName, final String dName, final int type, final Context _context, int pos) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			if (!Settings.System.canWrite(_context)) {

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_context);
				alertDialogBuilder.setTitle(_context.getString(R.string.sys_permission));
				alertDialogBuilder.setMessage(_context.getString(R.string.permission_msg));
				alertDialogBuilder.setPositiveButton(_context.getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + _context.getPackageName()));
								_context.startActivity(intent);
							}
						});
				alertDialogBuilder.setNegativeButton(_context.getResources().getString(R.string.cancel), new CancelClickListener());

				AlertDialog myAlertDialog = alertDialogBuilder.create();
				myAlertDialog.show();

			} else {
				new SetTone(fName, dName, null, type, _context).execute("");
			}
		}else{
			new SetTone(fName,dName,null,type,_context).execute("");
		}
	}

	/**
	 * Does nothing itself; pressing the button closes the dialog.
	 */
	class CancelClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
		}
	}
}
