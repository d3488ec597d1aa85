package com.fensafen.dcloud.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), with the parts the
 * app reads: phone_lookup/&lt;number&gt; (_id, display_name), contacts/# (_id, display_name),
 * contacts/#/photo (data15 = photo bytes) and data/phones (contact_id, data1 = number). Rows live in
 * an in-memory SQLite database; {@link #addContact} stores a contact as the contacts app would.
 */
public class ContactsStandIn extends ContentProvider {

	public static final String AUTHORITY = ContactsContract.AUTHORITY;

	private static final int LOOKUP = 1;
	private static final int CONTACT = 2;
	private static final int PHOTO = 3;
	private static final int PHONES = 4;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(AUTHORITY, "phone_lookup/*", LOOKUP);
		sMatcher.addURI(AUTHORITY, "contacts/#", CONTACT);
		sMatcher.addURI(AUTHORITY, "contacts/#/photo", PHOTO);
		sMatcher.addURI(AUTHORITY, "data/phones", PHONES);
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, data15 BLOB)");
				db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
						+ " data1 TEXT, normalized TEXT)");
				db.execSQL("CREATE VIEW phone_lookup AS SELECT c._id AS _id, c.display_name AS display_name,"
						+ " p.data1 AS number, p.normalized AS normalized FROM contacts c JOIN phones p ON p.contact_id = c._id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** Numbers match on their digits only, so "090-1234-5678" finds "09012345678". */
	private static String digits(String number) {
		return number.replaceAll("[^0-9]", "");
	}

	/** Stores a contact with its photo (may be null) and phone numbers; returns its id. */
	public long addContact(String displayName, byte[] photo, String... numbers) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("display_name", displayName);
		values.put("data15", photo);
		long id = db.insert("contacts", null, values);
		for (String number : numbers) {
			ContentValues phone = new ContentValues();
			phone.put("contact_id", id);
			phone.put("data1", number);
			phone.put("normalized", digits(number));
			db.insert("phones", null, phone);
		}
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		return id;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		switch (sMatcher.match(uri)) {
		case LOOKUP:
			return db.query("phone_lookup", projection, "normalized = ?",
					new String[] { digits(uri.getLastPathSegment()) }, null, null, sortOrder);
		case CONTACT:
		case PHOTO:
			return db.query("contacts", projection, "_id = ?", new String[] { uri.getPathSegments().get(1) },
					null, null, sortOrder);
		case PHONES:
			return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Contacts are added with addContact");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
