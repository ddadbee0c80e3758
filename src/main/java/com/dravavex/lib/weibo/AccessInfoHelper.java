/*
 * Keeps Weibo access tokens in a one-table SQLite database. A caller builds the helper, calls
 * open() to put the writable database in mDb, then create, delete or getAccessInfo, then close().
 * Those three methods use mDb directly, so they need open() first and must not follow close(). The
 * table is made through DBHelper the first time the database is opened.
 */
package com.dravavex.lib.weibo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cylevia.lib.util.MyLogger;

/**
 * The Weibo token store: one SQLite table of access tokens; open it, create or delete a token, close it.
 */
public class AccessInfoHelper {
	private static final MyLogger logger = MyLogger.getLogger("AccessInfoHelper");

	private static final String DB_NAME = "weibo_access.db";

	private static final String TABLE = "accessinfo";

	private static final String KEY_TOKEN = "access_token";

	private static final String KEY_SECRET = "access_secret";

	private DBHelper mDBHelper;

	private SQLiteDatabase mDb = null;

	public AccessInfoHelper(Context context) {
		mDBHelper = new DBHelper(context);
	}

	public void open() {
		logger.v("open() ---> Enter");
		mDb = mDBHelper.getWritableDatabase();
		logger.v("open() ---> Exit");
	}

	public void close() {
		logger.v("close() ---> Enter");
		mDBHelper.close();
		mDb = null;
		logger.v("close() ---> Exit");
	}

	// stores a token; the row id, or -1
	public long create(AccessInfo info) {
		logger.v("create() ---> Enter");
		ContentValues values = new ContentValues();
		values.put(KEY_TOKEN, info.getAccessToken());
		values.put(KEY_SECRET, info.getAccessSecret());
		// SQLiteDatabase.insert returns -1 when the row could not be written, and this value is
		// passed on unchanged.
		long id = mDb.insert(TABLE, null, values);
		logger.v("create() ---> Exit");
		return id;
	}

	public void delete(AccessInfo info) {
		logger.v("delete() ---> Enter");
		// Removes every row whose token and secret both match, so a pair stored more than once by
		// repeated create calls goes in one call.
		mDb.delete(TABLE, KEY_TOKEN + " = ? AND " + KEY_SECRET + " = ?",
				new String[] { info.getAccessToken(), info.getAccessSecret() });
		logger.v("delete() ---> Exit");
	}

	// the stored token, or null when there is none (for InfoHelper)
	AccessInfo getAccessInfo() {
		AccessInfo info = null;
		// No selection and no order are given; every stored row comes back in whatever order
		// SQLite returns them.
		Cursor cursor = mDb.query(TABLE, new String[] { KEY_TOKEN, KEY_SECRET }, null, null,
				null, null, null);
		// Only the first row is read, so with several stored tokens the others are ignored.
		if (cursor.moveToFirst()) {
			info = new AccessInfo();
			info.setAccessToken(cursor.getString(0));
			info.setAccessSecret(cursor.getString(1));
		}
		// The cursor is closed on both paths before returning.
		cursor.close();
		return info;
	}

	private static class DBHelper extends SQLiteOpenHelper {
		DBHelper(Context context) {
			// Database version 1; onUpgrade below does nothing, so raising this number would leave
			// the existing table as it is.
			super(context, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Neither column is unique, so the same token and secret can be stored in several
			// rows.
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ KEY_TOKEN + " TEXT, " + KEY_SECRET + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
