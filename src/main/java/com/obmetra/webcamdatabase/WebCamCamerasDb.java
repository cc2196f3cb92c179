/*
 * SQLite access to the cameras table. open creates the helper and a writable database, the fetch
 * methods turn query rows into CameraRow objects by column position, and the write methods turn a
 * CameraRow into ContentValues. Callers must call open before any other method and close
 * afterwards, as WebCamViewerActivity does with try/finally. The table is created at version 1,
 * and onUpgrade changes nothing.
 */
package com.obmetra.webcamdatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class WebCamCamerasDb {
	static final String DATABASE_NAME = "webcams.db";
	static final int DATABASE_VERSION = 1;
	static final String TABLE = "cameras";
	/**
	 * fetchRows reads the cursor by these positions, so the order here must match the getters
	 * there.
	 */
	static final String[] COLUMNS = { "_id", "name", "type", "url", "username", "password", "camInstance", "enabled", "ordinal", "setNames" };

	static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type TEXT, url TEXT, "
					+ "username TEXT, password TEXT, camInstance TEXT, enabled TEXT, ordinal INTEGER, setNames TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	final Context _context;
	DatabaseHelper _helper;
	SQLiteDatabase _db;

	public WebCamCamerasDb(Context context) {
		_context = context;
	}

	public void open() {
		_helper = new DatabaseHelper(_context);
		_db = _helper.getWritableDatabase();
	}

	/**
	 * Closing the helper also closes the database it opened; calling close without open does
	 * nothing.
	 */
	public void close() {
		if (_helper != null)
			_helper.close();
	}

	/**
	 * All rows, or the enabled ones, in ordinal order.
	 */
	public List<CameraRow> fetchAllRows(boolean bEnabledOnly) {
		// enabled is stored as text, so only rows holding exactly "true" match.
		return fetchRows(bEnabledOnly ? "enabled=?" : null, bEnabledOnly ? new String[] { "true" } : null);
	}

	public CameraRow fetchRowByCameraName(String name) {
		// The schema does not make names unique, so when names repeat the row with the lowest
		// ordinal, then the lowest _id, is returned.
		List<CameraRow> rows = fetchRows("name=?", new String[] { name });
		return rows.isEmpty() ? null : rows.get(0);
	}

	public int getMaxOrdinal() {
		Cursor c = _db.rawQuery("SELECT MAX(ordinal) FROM " + TABLE, null);
		try {
			// MAX returns one row even when the table is empty, with NULL as its value.
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	public long createRow(CameraRow row) {
		// insert returns -1 when it fails, and that value is then stored in row._id.
		row._id = _db.insert(TABLE, null, toValues(row));
		return row._id;
	}

	public boolean updateRow(CameraRow row) {
		// Matches on _id only; returns false when no row has that id.
		return _db.update(TABLE, toValues(row), "_id=?", new String[] { Long.toString(row._id) }) > 0;
	}

	public boolean deleteRow(long id) {
		return _db.delete(TABLE, "_id=?", new String[] { Long.toString(id) }) > 0;
	}

	List<CameraRow> fetchRows(String selection, String[] selectionArgs) {
		List<CameraRow> rows = new ArrayList<CameraRow>();
		// Rows with equal ordinals are ordered by _id, so the order is stable.
		Cursor c = _db.query(TABLE, COLUMNS, selection, selectionArgs, null, null, "ordinal, _id");
		try {
			while (c.moveToNext()) {
				CameraRow row = new CameraRow();
				row._id = c.getLong(0);
				row.name = c.getString(1);
				row.type = c.getString(2);
				row.url = c.getString(3);
				row.username = c.getString(4);
				row.password = c.getString(5);
				row.camInstance = c.getString(6);
				row.enabled = c.getString(7);
				row.ordinal = c.getInt(8);
				row.setNames = c.getString(9);
				rows.add(row);
			}
		} finally {
			c.close();
		}
		return rows;
	}

	static ContentValues toValues(CameraRow row) {
		// _id is left out, so an insert gets a new autoincrement id and an update never changes a
		// row's id.
		ContentValues values = new ContentValues();
		values.put("name", row.name);
		values.put("type", row.type);
		values.put("url", row.url);
		values.put("username", row.username);
		values.put("password", row.password);
		values.put("camInstance", row.camInstance);
		values.put("enabled", row.enabled);
		values.put("ordinal", row.ordinal);
		values.put("setNames", row.setNames);
		return values;
	}
}
