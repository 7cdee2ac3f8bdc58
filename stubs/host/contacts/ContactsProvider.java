/*
 * Stand-in for the device's contacts provider, which Robolectric lacks: contacts with _id,
 * display_name and custom_ringtone, queried by a contact's uri and updated by "_id = ?".
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsProvider extends ContentProvider {
	private final List<Map<String, Object>> rows = new ArrayList<>();

	/**
	 * Adds a contact and returns its uri, as the contact picker hands it back.
	 */
	public Uri add(String name) {
		Map<String, Object> row = new HashMap<>();
		row.put("_id", (long) rows.size() + 1);
		row.put("display_name", name);
		rows.add(row);
		return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, rows.size());
	}

	public Object get(Uri contact, String column) {
		return rows.get((int) ContentUris.parseId(contact) - 1).get(column);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		Map<String, Object> row = rows.get((int) ContentUris.parseId(uri) - 1);
		Object[] values = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			values[i] = row.get(projection[i]);
		}
		cursor.addRow(values);
		return cursor;
	}

	/**
	 * Takes the selection "_id = ?" only.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Map<String, Object> row = rows.get(Integer.parseInt(selectionArgs[0]) - 1);
		for (String column : values.keySet()) {
			row.put(column, values.get(column));
		}
		return 1;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
