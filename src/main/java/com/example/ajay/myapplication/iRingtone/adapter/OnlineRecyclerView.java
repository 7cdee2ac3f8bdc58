/*
 * Shows a list of ringtones as expandable groups and lets the user play each tone and set it as
 * alarm, notification, ringtone or contact tone. A header row is followed by its child row, and
 * tapping the header moves those children between the displayed list and the header's
 * invisibleChildren list. The play button drives the shared MainActivity.mediaPlayer. It plays a
 * local copy from external storage when one exists and otherwise streams from the saved base URL.
 * The static ringtone field records which fileName is playing, so each bind can draw the matching
 * header with a pause icon and an animated equalizer. A Filter swaps mDisplayedValues for a
 * case-insensitive fileName match and resets every expanded flag.
 */
package com.example.ajay.myapplication.iRingtone.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ajay.myapplication.R;
import com.example.ajay.myapplication.iRingtone.MainActivity;
import com.example.ajay.myapplication.iRingtone.utils.Const;
import com.example.ajay.myapplication.iRingtone.utils.SetTone;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static com.example.ajay.myapplication.iRingtone.MainActivity.mediaPlayer;

public class OnlineRecyclerView extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * View type codes read from Item.type; getItemViewType and onCreateViewHolder only handle
     * these two values.
     */
    public static final int HEADER = 0;
    public static final int CHILD = 1;
    Context _context;
    /**
     * Indexed by displayed position; true marks a header whose children were inserted back by an
     * expand click, so the next expand knows which groups to collapse first.
     */
    boolean[] expandedStates;
    AudioManager audioManager;
    private List<Item> mOriginalValues;
    /**
     * Starts as the same list object as mOriginalValues, so collapse and expand also edit
     * mOriginalValues until a filter publishes a different list.
     */
    List<Item> mDisplayedValues;
    /**
     * Static, so it is shared by every adapter instance; holds the fileName of the tone last
     * started, and bind compares it with each header's fileName.
     */
    public static String ringtone;
    String myUrl;
    SharedPreferences sharedpreferences;
    MainActivity activity;

    /**
     * The base URL is read once from the "url" preference; streaming appends the fileName to it,
     * so a later change to that preference is not seen by this instance.
     */
    public OnlineRecyclerView(MainActivity activity, List<Item> data) {
        _context = activity;
        mOriginalValues = data;
        mDisplayedValues = data;
        expandedStates = new boolean[mDisplayedValues.size()];
        this.activity = activity;
        sharedpreferences = PreferenceManager.getDefaultSharedPreferences(_context);
        myUrl = sharedpreferences.getString("url", null);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = null;
        // With no default branch, a view type other than HEADER or CHILD leaves holder null.
        switch (viewType) {
            case HEADER:
                inflater = (LayoutInflater) parent.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.recycle_header,
                        parent, false);

                holder = new ListHeaderViewHolder(v);
                break;
            case CHILD:
                inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v1 = inflater.inflate(R.layout.recycler_child,
                        parent, false);
                holder = new ChildViewHolder(v1);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final Item item = mDisplayedValues.get(position);

        switch (item.type) {
            case HEADER:
                final ListHeaderViewHolder itemControllerHeader = (ListHeaderViewHolder) holder;
                itemControllerHeader.rItem = item;
                itemControllerHeader.header_title.setText(item.dText);
                // Holders are recycled, so the idle look is restored first and the playing look is
                // applied only to the header whose file is currently playing.
                itemControllerHeader.equalizer.stopBars();
                itemControllerHeader.equalizer.setVisibility(View.GONE);
                itemControllerHeader.btn_play.setImageResource(R.drawable.ic_play);
                itemControllerHeader.imgMore.setVisibility(View.VISIBLE);

                if (mediaPlayer.isPlaying() && ringtone.equals(item.fileName)) {
                    itemControllerHeader.equalizer.animateBars();
                    itemControllerHeader.equalizer.setVisibility(View.VISIBLE);
                    itemControllerHeader.btn_play.setImageResource(R.drawable.ic_pause);
                    itemControllerHeader.imgMore.setVisibility(View.GONE);
                }

                itemControllerHeader.relativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A null invisibleChildren means the children are on screen, so this click
                        // collapses the group. A non-null list means they are hidden, so this
                        // click expands it.
                        if (item.invisibleChildren == null) {
                            item.invisibleChildren = new ArrayList<>();
                            int count = 0;
                            // Position is looked up from the stored item, not the bound position,
                            // because earlier collapses and expands shift rows without rebinding
                            // this header.
                            int pos = mDisplayedValues.indexOf(itemControllerHeader.rItem);
                            // Takes every CHILD row directly after the header. For example, with
                            // [H, C, C, H2] and the header at 0, rows 1 and 2 move into
                            // invisibleChildren, count is 2, and notifyItemRangeRemoved(1, 2) is
                            // sent.
                            while (mDisplayedValues.size() > pos + 1 && mDisplayedValues.get(pos + 1).type == CHILD) {
                                item.invisibleChildren.add(mDisplayedValues.remove(pos + 1));
                                count++;
                            }
                            notifyItemRangeRemoved(pos + 1, count);
                            expandedStates[pos] = false;
                        } else {

                            // Before expanding, any other group marked expanded is collapsed the
                            // same way, so at most one group added back by an expand stays open.
                            for (int i = 0; i < expandedStates.length; i++) {
                                Item otherItem = mDisplayedValues.get(i);
                                if (expandedStates[i]) {
                                    otherItem.invisibleChildren = new ArrayList<Item>();
                                    int count = 0;
                                    while (mDisplayedValues.size() > i + 1 && mDisplayedValues.get(i + 1).type == CHILD) {
                                        otherItem.invisibleChildren.add(mDisplayedValues.remove(i + 1));
                                        count++;
                                    }
                                    notifyItemRangeRemoved(i + 1, count);
                                    expandedStates[i] = false;
                                }
                            }


                            // Position is taken again because the collapses above can move this
                            // header up.
                            int pos = mDisplayedValues.indexOf(itemControllerHeader.rItem);
                            int index = pos + 1;

                            for (Item i : item.invisibleChildren) {
                                mDisplayedValues.add(index, i);
                                index++;
                            }
                            // The inserted count is index - pos - 1. With the header at 0 and two
                            // hidden children, index ends at 3, so notifyItemRangeInserted(1, 2)
                            // is sent.
                            notifyItemRangeInserted(pos + 1, index - pos - 1);
                            // Resetting to null marks the group as expanded, so the next click
                            // takes the collapse branch.
                            item.invisibleChildren = null;
                            expandedStates[pos] = true;
                        }
                    }
                });
                itemControllerHeader.btn_play.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // A second tap on the header that is playing stops playback and clears
                        // ringtone, so the full redraw shows every header idle.
                        if (mediaPlayer.isPlaying() && ringtone.equals(item.fileName)) {
                            ringtone = null;
                            mediaPlayer.stop();
                            itemControllerHeader.equalizer.stopBars();
                            itemControllerHeader.equalizer.setVisibility(View.GONE);
                            itemControllerHeader.btn_play.setVisibility(View.VISIBLE);
                            itemControllerHeader.imgMore.setVisibility(View.VISIBLE);
                            ((ImageView) v).setImageResource(R.drawable.ic_play);
                            notifyDataSetChanged();

                        } else {

                            // The local copy is looked up as <external storage>/<app_name
                            // string>/<fileName>; when it exists, nothing is fetched from the
                            // network.
                            File ring = new File(Environment.getExternalStorageDirectory() + File.separator + _context.getResources().getString(R.string.app_name), item.fileName);
                            if (ring.exists()) {
                                // ringtone is set before the redraw so that bind marks this header
                                // as playing.
                                ringtone = item.fileName;
                                audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
                                if (mediaPlayer != null) {
                                    mediaPlayer.stop();
                                    // stop then reset returns the shared player to its idle state,
                                    // which setDataSource requires when it has played something
                                    // before.
                                    mediaPlayer.reset();
                                }

                                try {
                                    mediaPlayer.setDataSource(ring.getPath());
                                    // A local file is prepared synchronously, so playback starts
                                    // right away and the redraw that follows already sees
                                    // isPlaying true.
                                    mediaPlayer.prepare();
                                    requestAudioFocus();
                                    mediaPlayer.start();
                                    notifyDataSetChanged();
                                    activity.showAd();
                                    mediaPlayer.setOnCompletionListener(new CompletionRefreshListener());
                                } catch (Exception e) {
                                    Toast.makeText(_context, _context.getString(R.string.check_net), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                if (Const.isOnline(_context)) {
                                    ringtone = item.fileName;
                                    audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
                                    if (mediaPlayer != null) {
                                        mediaPlayer.stop();
                                        mediaPlayer.reset();
                                    }
                                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                    try {
                                        mediaPlayer.setDataSource((myUrl + item.fileName).replace(" ", "%20"));
                                    } catch (IllegalArgumentException | SecurityException | IllegalStateException e) {
                                        Toast.makeText(_context, _context.getString(R.string.check_net), Toast.LENGTH_SHORT).show();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        // Streaming is prepared asynchronously, so the redraw just
                                        // below still sees isPlaying false. Playback and the
                                        // playing look wait for PreparedStartListener.
                                        mediaPlayer.prepareAsync();
                                    } catch (IllegalStateException ex) {
                                        Toast.makeText(_context, _context.getString(R.string.check_net), Toast.LENGTH_LONG).show();
                                    }
                                    requestAudioFocus();
                                    notifyDataSetChanged();
                                    mediaPlayer.setOnPreparedListener(new PreparedStartListener());
                                    mediaPlayer.setOnCompletionListener(new AsyncCompletionRefreshListener());
                                } else {
                                    // With no copy on disk and no connection, nothing is changed
                                    // and only a message is shown.
                                    Snackbar.make(activity.getWindow().getDecorView().findViewById(android.R.id.content), _context.getString(R.string.no_net), Snackbar.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    // Requests lasting focus for the music stream, with a listener bound to this
                    // header's views, and returns whether the request was granted.
                    private boolean requestAudioFocus() {
                        int result = audioManager.requestAudioFocus(new AudioFocusChangeStopListener(),
                                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                    }

                    // Ignores the focusChange value, so any focus change, gain or loss, hides this
                    // header's equalizer and shows its more icon again.
                    class AudioFocusChangeStopListener implements AudioManager.OnAudioFocusChangeListener {
                        @Override
                        public void onAudioFocusChange(int focusChange) {
                            itemControllerHeader.equalizer.stopBars();
                            itemControllerHeader.equalizer.setVisibility(View.GONE);
                            itemControllerHeader.imgMore.setVisibility(View.VISIBLE);
                        }
                    }

                    // Completes the async stream path: playback starts once preparation ends, and
                    // the redraw now shows the pause state.
                    class PreparedStartListener implements MediaPlayer.OnPreparedListener {

                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mediaPlayer.start();
                            notifyDataSetChanged();
                            activity.showAd();
                        }
                    }

                    // When a tone ends, isPlaying turns false, so the redraw returns its header to
                    // the play icon.
                    class CompletionRefreshListener implements MediaPlayer.OnCompletionListener {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            notifyDataSetChanged();
                        }
                    }

                    class AsyncCompletionRefreshListener implements MediaPlayer.OnCompletionListener {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            notifyDataSetChanged();
                        }
                    }
                });
                break;
            case CHILD:
                final ChildViewHolder itemControllerChild = (ChildViewHolder) holder;
                itemControllerChild.cItem = item;
                // Each option row hands off to setdefault with the matching RingtoneManager type;
                // contact assignment goes through its own permission check.
                itemControllerChild.child.setText(mDisplayedValues.get(position).dText);
                itemControllerChild.relViewAlarm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setdefault(item.fileName, item.dText, RingtoneManager.TYPE_ALARM, _context, position - 1);
                    }
                });
                itemControllerChild.relViewNotification.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setdefault(item.fileName, item.dText, RingtoneManager.TYPE_NOTIFICATION, _context, position - 1);
                    }
                });
                itemControllerChild.relViewRingtone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setdefault(item.fileName, item.dText, RingtoneManager.TYPE_RINGTONE, _context, position - 1);
                    }
                });
                itemControllerChild.relViewContact.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The selection is stored in Const before the permission check, so it is
                        // recorded both when the task runs now and when a permission request is
                        // issued instead.
                        Const.selFile = item.fileName;
                        Const.selTone = item.dText;
                        if (activity.checkContactPermission()) {
                            new SetTone(item.fileName, item.dText, myUrl, SetTone.CONTACT, _context).execute("");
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
        // The displayed list, not the original, decides the type, so a filtered list still gets
        // the correct holder for each row.
        return mDisplayedValues.get(position).type;
    }

    @Override
    public int getItemCount() {
        return mDisplayedValues.size();
    }


    /**
     * Writing system tone settings needs the write-settings grant from Android M on. Without it a
     * dialog is shown instead, and the tone is not set until the user taps again after granting.
     */
    public void setdefault(String fName, String dName, final int type, final Context _context, int pos) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(_context)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_context);
            alertDialogBuilder.setTitle(_context.getString(R.string.sys_permission));
            alertDialogBuilder.setMessage(_context.getString(R.string.permission_msg));
            alertDialogBuilder.setPositiveButton(_context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: URI opens the settings page for this app only;
                    // FLAG_ACTIVITY_NEW_TASK allows starting the activity from a Context that may
                    // not be an Activity.
                    intent.setData(Uri.parse("package:" + _context.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    _context.startActivity(intent);
                }
            });

            alertDialogBuilder.setNegativeButton(_context.getResources().getString(R.string.cancel), new NoOpDialogClickListener());
            alertDialogBuilder.create().show();

        } else {
            // SetTone receives both names, the base URL and the tone type, and runs as a task.
            new SetTone(fName, dName, myUrl, type, _context).execute("");
        }
    }

    /**
     * Restores the unfiltered list, with its groups marked collapsed as after a filter. The empty
     * ringtone matches no row's fileName, so every header is drawn idle.
     */
    public void refresh() {
        mDisplayedValues = mOriginalValues;
        expandedStates = new boolean[mDisplayedValues.size()];
        ringtone = "";
        notifyDataSetChanged();
    }


    /**
     * Lets Cancel only dismiss the dialog.
     */
    class NoOpDialogClickListener implements DialogInterface.OnClickListener {

        public void onClick(DialogInterface dialog, int which) {
            // do nothing
        }
    }

    @Override
    public Filter getFilter() {
        // A new filter is made on each call. Each one reads and replaces this adapter's lists.
        return new ItemFilter();
    }

    class ItemFilter extends Filter {

        /**
         * As an android.widget.Filter, this runs off the main thread, and publishResults runs on
         * it afterwards.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<Item> FilteredArrList = new ArrayList<Item>();
            // Only reached when no list was given at construction time; it copies the displayed
            // rows so later filters start from the full set.
            if (mOriginalValues == null) {
                // saves the original data in mOriginalValues
                mOriginalValues = new ArrayList<Item>(mDisplayedValues);
            }
            // An empty or null query returns the unfiltered list itself, not a copy.
            if (constraint == null || constraint.length() == 0) {
                results.count = mOriginalValues.size();
                results.values = mOriginalValues;
            } else {
                constraint = constraint.toString().toLowerCase();
                // Matching is a case-insensitive substring test on fileName, skipping rows whose
                // fileName is null or empty. For example, "Bell" becomes "bell" and matches
                // "JingleBells.mp3".
                for (int i = 0; i < mOriginalValues.size(); i++) {
                    String str_title = mOriginalValues.get(i).fileName;
                    if (str_title == null || TextUtils.isEmpty(str_title)) {
                        continue;
                    }
                    if (str_title.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        FilteredArrList.add(mOriginalValues.get(i));
                    }
                }
                results.count = FilteredArrList.size();
                results.values = FilteredArrList;
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // has the filtered values
            mDisplayedValues = (ArrayList<Item>) results.values;
            // The filtered list has different positions, so all expanded flags are dropped and
            // resized to the new list.
            expandedStates = new boolean[mDisplayedValues.size()];
            notifyDataSetChanged(); // notifies the data with new filtered values
        }
    }

    /**
     * Holds the header views and the bound Item, which the click listener uses to find its current
     * position.
     */
    private static class ListHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView header_title;
        public RelativeLayout relativeLayout;
        public ImageView btn_play, imgMore;
        EqualizerView equalizer;
        /**
         * Set on every bind so the listeners, created in bind, act on the item this holder
         * currently shows.
         */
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

    /**
     * Holds the child row's label and its four option views, one for each way to use the tone.
     */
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
}
