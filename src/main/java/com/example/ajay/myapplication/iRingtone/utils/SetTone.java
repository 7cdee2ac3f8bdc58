package com.example.ajay.myapplication.iRingtone.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.example.ajay.myapplication.R;
import com.example.ajay.myapplication.iRingtone.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a tone as the default ringtone, notification or alarm (RingtoneManager's types), or with
 * CONTACT as the ringtone of a contact picked next. In the background the tone is brought into the
 * app's folder on external storage and added to MediaStore; the result is applied on the main
 * thread.
 */
public class SetTone extends AsyncTask<String, Void, Uri> {
	public static final int CONTACT = 100;
	private final String fileName, displayName, url;
	private final int type;
	private final Context context;

	public SetTone(String fileName, String displayName, String url, int type, Context context) {
		this.fileName = fileName;
		this.displayName = displayName;
		this.url = url;
		this.type = type;
		this.context = context;
	}

	/**
	 * Keeps a copy already in the folder, else copies the bundled raw resource of that name, else
	 * downloads url + file name. Returns the tone's media uri, or null when it can't be had.
	 */
	@Override
	protected Uri doInBackground(String... params) {
		File dir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
		File file = new File(dir, fileName);
		if (!file.exists()) {
			int raw = context.getResources().getIdentifier(fileName.substring(0, fileName.lastIndexOf('.')), "raw", context.getPackageName());
			try {
				dir.mkdirs();
				copy(raw != 0 ? context.getResources().openRawResource(raw) : new URL((url + fileName).replace(" ", "%20")).openStream(), file);
			} catch (IOException e) {
				file.delete();
				return null;
			}
		}
		ContentValues values = new ContentValues();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// From Android 10 MediaStore takes a file's place as its folder and name, not its path.
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir.getName());
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		} else {
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		}
		values.put(MediaStore.MediaColumns.TITLE, displayName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(fileName.lastIndexOf('.') + 1)));
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE || type == CONTACT);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		return context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}

	@Override
	protected void onPostExecute(Uri uri) {
		MainActivity activity = (MainActivity) context;
		if (uri == null) {
			Toast.makeText(context, context.getString(R.string.check_net), Toast.LENGTH_LONG).show();
			return;
		}
		if (type == CONTACT) {
			// MainActivity.onActivityResult sets the picked contact's ringtone to selUrl.
			Const.selUrl = uri.toString();
			activity.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 1);
		} else {
			RingtoneManager.setActualDefaultRingtoneUri(context, type, uri);
			int name = type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification : R.string.alarm;
			Toast.makeText(context, displayName + " " + context.getString(R.string.set_as) + " " + context.getString(name), Toast.LENGTH_SHORT).show();
		}
		activity.showImediateAd();
	}

	private static void copy(InputStream in, File file) throws IOException {
		try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = input.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		}
	}
}
