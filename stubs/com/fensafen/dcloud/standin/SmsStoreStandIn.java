package com.fensafen.dcloud.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Stand-in for the phone's SMS store (content provider of authority "sms": content://sms,
 * content://sms/inbox, content://sms/sent, content://sms/#). Rows live in an in-memory SQLite table
 * with the columns _id, type (1 inbox, 2 sent), address, date, body, read. Queries take any
 * projection (also aggregates such as MAX(_id)), selection, arguments and sort; inserts and deletes
 * notify observers of content://sms/.
 */
public class SmsStoreStandIn extends ContentProvider {

	public static final String AUTHORITY = "sms";

	private static final int ALL = 1;
	private static final int INBOX = 2;
	private static final int SENT = 3;
	private static final int ID = 4;

	/**
	 * Only these four paths are matched, so any other path such as outbox, draft or conversations
	 * throws IllegalArgumentException here, while the device's SMS provider also serves those.
	 */
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(AUTHORITY, null, ALL);
		sMatcher.addURI(AUTHORITY, "inbox", INBOX);
		sMatcher.addURI(AUTHORITY, "sent", SENT);
		sMatcher.addURI(AUTHORITY, "#", ID);
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		// Passing a null name makes SQLiteOpenHelper build an in-memory database, so every stored
		// message is lost when the process ends, unlike the device's SMS store, which keeps its
		// rows on disk.
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER,"
						+ " address TEXT, date INTEGER, body TEXT, read INTEGER DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The condition the URI itself adds (box type or row id), ANDed with the caller's. */
	private static String where(Uri uri, String selection) {
		String own;
		switch (sMatcher.match(uri)) {
		case ALL: own = null; break;
		case INBOX: own = "type = 1"; break;
		case SENT: own = "type = 2"; break;
		case ID: own = "_id = " + ContentUris.parseId(uri); break;
		default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (TextUtils.isEmpty(selection)) {
			return own;
		}
		return own == null ? selection : own + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = mHelper.getReadableDatabase().query("sms", projection, where(uri, selection), selectionArgs,
				null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		int match = sMatcher.match(uri);
		if (match == INBOX || match == SENT) {
			row.put("type", match == INBOX ? 1 : 2);
		} else if (match != ALL) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (!row.containsKey("date")) {
			row.put("date", System.currentTimeMillis());
		}
		long id = mHelper.getWritableDatabase().insert("sms", null, row);
		if (id < 0) {
			return null;
		}
		Uri rowUri = Uri.parse("content://" + AUTHORITY + "/" + id);
		getContext().getContentResolver().notifyChange(rowUri, null);
		return rowUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rows = mHelper.getWritableDatabase().delete("sms", where(uri, selection), selectionArgs);
		if (0 < rows) {
			getContext().getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY + "/"), null);
		}
		return rows;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int rows = mHelper.getWritableDatabase().update("sms", values, where(uri, selection), selectionArgs);
		if (0 < rows) {
			getContext().getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY + "/"), null);
		}
		return rows;
	}

	@Override
	public String getType(Uri uri) {
		return sMatcher.match(uri) == ID ? "vnd.android.cursor.item/sms" : "vnd.android.cursor.dir/sms";
	}
}
