package com.example.ajay.myapplication.iRingtone.sqLite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.example.ajay.myapplication.R;

/**
 * The tone catalogue: one row per tone with its display name, file name and tab. It is filled
 * from the string-array songs.
 */
public class SongHelper extends SQLiteOpenHelper {
	private static final String TABLE = "songs";
	private final Context context;

	public SongHelper(Context context) {
		super(context, "songs.db", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, file TEXT, tab INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	public void insertSongs() {
		SQLiteDatabase db = getWritableDatabase();
		for (String song : context.getResources().getStringArray(R.array.songs)) {
			// tab|display name|file name
			String[] fields = song.split("\\|");
			ContentValues values = new ContentValues();
			values.put("tab", Integer.parseInt(fields[0]));
			values.put("name", fields[1]);
			values.put("file", fields[2]);
			db.insert(TABLE, null, values);
		}
	}

	public void deleteAllSongs() {
		getWritableDatabase().delete(TABLE, null, null);
	}

	/**
	 * The display name (column 0) and file name (column 1) of one tab's tones, in catalogue order.
	 */
	public Cursor getSongs(int tab) {
		return getReadableDatabase().query(TABLE, new String[]{"name", "file"}, "tab = ?", new String[]{String.valueOf(tab)}, null, null, "_id");
	}
}
