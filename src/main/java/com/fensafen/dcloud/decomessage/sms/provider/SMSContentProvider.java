/*
 * Serves one SQLite table of short messages through an Android content provider. The query,
 * insert, update and delete methods match the URI to a code and hand off to private helpers, which
 * all use mDb; each public method sets mDb again from the open helper first. Reading a thread or
 * the summary first removes the oldest non-draft messages beyond a cap, and reading a thread also
 * marks its unread rows read. An insert into the transaction URI sets mNotNotify, which stops
 * per-change notifications until an insert into the commit URI clears it and sends two bulk
 * notifications. Deleting through SHORT_MESSAGE, SHORT_MESSAGE_ID or SHORT_MESSAGE_THREAD first
 * deletes the rows named by the doomed rows' base_id values through SyncSmsDb.SMS_URI.
 */
package com.fensafen.dcloud.decomessage.sms.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.fensafen.dcloud.decomessage.R;
import com.fensafen.dcloud.decomessage.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SMSContentProvider extends ContentProvider {

	/**
	 * Every pattern registered in sURIMatcher and both public URIs below are built on this
	 * authority string, so all of them change if it changes.
	 */
	private static final String AUTHRITY = "com.fensafen.dcloud.decomessage.sms.provider.SMSContentProvider";

	/**
	 * Inserting into this URI writes no row and returns null; it only sets mNotNotify until the
	 * commit URI is inserted into.
	 */
	public static final Uri TRANSACTION_URI = Uri.parse("content://"
			+ AUTHRITY + '/' + "transaction");
	public static final Uri COMMIT_URI = Uri.parse("content://" + AUTHRITY
			+ '/' + "commit");

	/**
	 * Match codes from sURIMatcher: query handles 1 to 5, insert handles 1, 6 and 7, update
	 * handles 1 and 2, and delete handles 1 to 3. Any other code gives null from query and getType
	 * and throws IllegalArgumentException from insert, update and delete.
	 */
	private static final int SHORT_MESSAGE = 1;
	private static final int SHORT_MESSAGE_ID = 2;
	private static final int SHORT_MESSAGE_THREAD = 3;
	private static final int SHORT_MESSAGE_SUMMARY = 4;
	private static final int SHORT_MESSAGE_SUMMARY_FILTER = 5;
	private static final int TRANSACTION = 6;
	private static final int COMMIT = 7;

	/**
	 * Caps on non-draft rows: MAX_TOTAL_THREAD is kept per destination when a thread is read, and
	 * MAX_TOTAL_MESSAGE across the whole table when the summary is read.
	 */
	private static final int MAX_TOTAL_THREAD = 200;
	private static final int MAX_TOTAL_MESSAGE = 3000;

	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	/**
	 * mDb is set from mOpenHelper at the start of every public data method, and the private
	 * helpers assume it has already been set.
	 */
	private ShortMessageDataBase mOpenHelper = null;
	private SQLiteDatabase mDb = null;

	/**
	 * Instance-wide flag, held across calls; while true, thread reads, SHORT_MESSAGE inserts,
	 * updates and deletes send no change notification.
	 */
	private boolean mNotNotify = false;

	static {
		// "#" matches only a numeric segment and "*" matches any text, so "ShortMessage/Summary"
		// never matches SHORT_MESSAGE_ID, and the last segment of a Thread URI is taken as the
		// destination.
		sURIMatcher.addURI(AUTHRITY, "ShortMessage", SHORT_MESSAGE);
		sURIMatcher.addURI(AUTHRITY, "ShortMessage/#", SHORT_MESSAGE_ID);
		sURIMatcher.addURI(AUTHRITY, "ShortMessage/Thread/*",
				SHORT_MESSAGE_THREAD);
		sURIMatcher.addURI(AUTHRITY, "ShortMessage/Summary",
				SHORT_MESSAGE_SUMMARY);
		sURIMatcher.addURI(AUTHRITY, "ShortMessage/Summary/filter/*",
				SHORT_MESSAGE_SUMMARY_FILTER);
		sURIMatcher.addURI(AUTHRITY, "transaction", TRANSACTION);
		sURIMatcher.addURI(AUTHRITY, "commit", COMMIT);
	}

	@Override
	public boolean onCreate() {
		Log.i(getClass().getName(), "onCreate");

		mOpenHelper = new ShortMessageDataBase(getContext());

		return (mOpenHelper != null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Log.i(getClass().getName(), String.format(
				"query uri=%s, selection=%s, sortOrder=%s", uri, selection,
				sortOrder));

		Cursor cursor = null;

		// A writable handle is needed even for reads, because thread and summary queries delete
		// rows and thread queries also update rows.
		mDb = mOpenHelper.getWritableDatabase();

		// An unmatched URI falls through every case, leaving cursor null, which is returned
		// without a notification URI.
		switch (sURIMatcher.match(uri)) {
		case SHORT_MESSAGE:
			Log.d(getClass().getName(), "query SHORT_MESSAGE");
			cursor = _queryShortMessage(projection, selection, selectionArgs,
					sortOrder);
			break;
		case SHORT_MESSAGE_ID:
			Log.d(getClass().getName(), "query SHORT_MESSAGE_ID");
			cursor = _queryShortMessageById(uri, projection, selection,
					selectionArgs, sortOrder);
			break;
		case SHORT_MESSAGE_THREAD:
			Log.d(getClass().getName(), "query SHORT_MESSAGE_THREAD");
			cursor = _queryShortMessageThread(uri, projection, selection,
					selectionArgs, sortOrder);
			break;
		case SHORT_MESSAGE_SUMMARY:
			Log.d(getClass().getName(), "query SHORT_MESSAGE_SUMMARY");
			cursor = _queryShortMessageSummary();
			break;
		case SHORT_MESSAGE_SUMMARY_FILTER:
			Log.d(getClass().getName(), "query SHORT_MESSAGE_SUMMARY_FILTER");
			cursor = _queryShortMessageSummaryByFilter(uri);
			break;
		}

		// Make sure that potential listeners are getting notified
		if (null != cursor) {
			// Watching the requested URI lets the caller's cursor see later notifyChange calls on
			// that same URI.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}

		Log.i(getClass().getName(), String.format("query cursor=%s", cursor));

		return cursor;

	}

	/**
	 * Passes the caller's projection, selection, arguments and order straight to the table with no
	 * extra filtering.
	 */
	private Cursor _queryShortMessage(String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Log.i(getClass().getName(), "_queryShortMessage");

		Cursor cursor = mDb.query("short_message_table", projection,
				selection, selectionArgs, null, null, sortOrder);

		Log.i(getClass().getName(),
				String.format("_queryShortMessage getRows=%d",
						cursor.getCount()));

		return cursor;
	}

	private Cursor _queryShortMessageById(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		Log.i(getClass().getName(),
				String.format("_queryShortMessageById uri=%s", uri));

		String msgId = uri.getLastPathSegment();

		Log.d(getClass().getName(),
				String.format("_queryShortMessageById msgId=%s", msgId));

		// appendWhereEscapeString quotes the id taken from the URI as an SQL string literal, and
		// SQLiteQueryBuilder ANDs any caller selection onto this condition; for example
		// ShortMessage/42 restricts rows to _id = '42'.
		SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
		qBuilder.setTables("short_message_table");
		qBuilder.appendWhere("_id" + " = ");
		qBuilder.appendWhereEscapeString(msgId);

		Cursor cursor = qBuilder.query(mDb, projection, selection,
				selectionArgs, null, null, sortOrder);

		Log.i(getClass().getName(),
				String.format("_queryShortMessageById getRows=%d",
						cursor.getCount()));

		return cursor;
	}

	private Cursor _queryShortMessageThread(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		Log.i(getClass().getName(),
				String.format("_queryShortMessageThread uri=%s", uri));

		String destination = uri.getLastPathSegment();

		Log.d(getClass().getName(),
				String.format("_queryShortMessageThread destination=%s",
						destination));

		// Pruning runs before the select, so the returned cursor never includes rows removed by
		// the per-destination cap.
		int deleteRows = this.deleteOldMessage(mDb, destination);

		Log.d(getClass().getName(),
				String.format("_queryShortMessageThread deleteRows=%d",
						deleteRows));
		// Just query for the given destination
		SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
		qBuilder.setTables("short_message_table");

		qBuilder.appendWhere("destination" + " = ");
		qBuilder.appendWhereEscapeString(destination);

		Cursor cursor = qBuilder.query(mDb, projection, selection,
				selectionArgs, null, null, sortOrder);

		Log.d(getClass().getName(),
				String.format("_queryShortMessageThread getRows=%d",
						cursor.getCount()));

		// Marks read only the rows of this destination that are still unread and that also meet
		// the caller's selection; the caller's arguments are appended after the destination and
		// the value 1, so their "?" placeholders bind in the right order.
		ContentValues updateValues = new ContentValues();
		updateValues.put("unread", 0);

		StringBuffer whereClause = new StringBuffer();
		List<String> whereArgs = new ArrayList<String>();

		whereClause.append("destination").append(" = ? ");
		whereArgs.add(destination);

		whereClause.append(" AND ").append("unread")
				.append(" = ? ");
		whereArgs.add(String.valueOf(1));
		
		if (!TextUtils.isEmpty(selection)) {
			whereClause.append(" AND ").append(selection);
			if (selectionArgs != null) {
				whereArgs.addAll(Arrays.asList(selectionArgs));
			}
		}

		Log.d(getClass().getName(),
				String.format("_queryShortMessageThread whereClause=[%s]",
						whereClause));

		int updateRows = mDb.update("short_message_table", updateValues,
				whereClause.toString(), whereArgs.toArray(new String[0]));

		Log.d(getClass().getName(),
				String.format("_queryShortMessageThread updateRows=%d",
						updateRows));

		// One notification covers both pruning and read marking, sent on the thread URI itself,
		// and nothing is sent while a transaction is open.
		if ((0 < deleteRows) || (0 < updateRows)) {
			if (!mNotNotify) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
		}

		Log.i(getClass().getName(),
				String.format("_queryShortMessageThread getRows=%d",
						cursor.getCount()));

		return cursor;
	}

	/**
	 * Prunes the whole table to MAX_TOTAL_MESSAGE non-drafts, then returns one row per
	 * conversation, ordered by draft, then newest timestamp, then highest _id.
	 */
	private Cursor _queryShortMessageSummary() {

		Log.i(getClass().getName(), "_queryShortMessageSummary");

		int deleteRows = this.deleteOldMessage(mDb);

		Log.d(getClass().getName(),
				String.format("_queryShortMessageSummary deleteRows=%d",
						deleteRows));

		// The first SELECT returns drafts with an empty destination, each with zero counts. The
		// second returns, for each non-empty destination, the row with the highest _id plus the
		// total and unread counts of that destination; rows with a NULL destination fit neither
		// branch, since LENGTH(NULL) is NULL. Example: destination A holds _id 3 (unread 1) and
		// _id 7 (unread 0), which gives one row with _id 7, message_count 2 and unread_count 1.
		String sql = "SELECT _id, message_type, destination, timestamp, "
				+ "message, delivered, draft, unread, protection, "
				+ "registered_date, last_updated, msg_convert, base_id, "
				+ "org_message, 0 message_count, 0 unread_count "
				+ "FROM short_message_table "
				+ "WHERE draft = 1 AND LENGTH(destination) = 0 "
				+ "UNION ALL "
				+ "SELECT t2._id _id, t2.message_type message_type, "
				+ "t2.destination destination, t2.timestamp timestamp, "
				+ "t2.message message, t2.delivered delivered, "
				+ "t2.draft draft, t2.unread unread, "
				+ "t2.protection protection, "
				+ "t2.registered_date registered_date, "
				+ "t2.last_updated last_updated, "
				+ "t2.msg_convert msg_convert, t2.base_id base_id, "
				+ "t2.org_message org_message, "
				+ "t1.message_count message_count, "
				+ "t1.unread_count unread_count "
				+ "FROM (SELECT destination, MAX(_id) max_id, "
				+ "COUNT(*) message_count, SUM(unread) unread_count "
				+ "FROM short_message_table "
				+ "WHERE 0 < LENGTH(destination) "
				+ "GROUP BY destination) t1, short_message_table t2 "
				+ "WHERE t1.destination = t2.destination "
				+ "AND t1.max_id = t2._id "
				+ "ORDER BY draft DESC, timestamp DESC, _id DESC";

		Cursor cursor = mDb.rawQuery(sql, null);

		Log.i(getClass().getName(),
				String.format("_queryShortMessageSummary getRows=%d",
						cursor.getCount()));

		return cursor;
	}

	/**
	 * Unlike the plain summary, this method prunes nothing and always reports zero counts.
	 */
	private Cursor _queryShortMessageSummaryByFilter(Uri uri) {
		Log.i(getClass().getName(),
				String.format("_queryShortMessageSummaryByFilter uri=%s", uri));

		// getLastPathSegment returns the decoded segment, so an encoded search term arrives here
		// as plain text.
		String filter = uri.getLastPathSegment();

		Log.d(getClass().getName(),
				String.format(
						"_queryShortMessageSummaryByFilter filter=%s", filter));

		// サマリー画面用の複数メッセージの場合、草稿は含めない
		String sql = "SELECT t2._id _id, t2.message_type message_type, "
				+ "t2.destination destination, t2.timestamp timestamp, "
				+ "t2.message message, t2.delivered delivered, "
				+ "t2.draft draft, t2.unread unread, "
				+ "t2.protection protection, "
				+ "t2.registered_date registered_date, "
				+ "t2.last_updated last_updated, "
				+ "t2.msg_convert msg_convert, t2.base_id base_id, "
				+ "t2.org_message org_message, "
				+ "0 message_count, 0 unread_count "
				+ "FROM (SELECT destination, MAX(_id) max_id "
				+ "FROM short_message_table "
				+ "WHERE message LIKE ? AND draft = 0 "
				+ "GROUP BY destination) t1, short_message_table t2 "
				+ "WHERE t1.destination = t2.destination "
				+ "AND t1.max_id = t2._id "
				+ "ORDER BY t2.timestamp DESC, t2._id DESC";

		// The filter is bound as a parameter and wrapped in "%" so LIKE matches it anywhere in the
		// message; for example "abc" is bound as "%abc%". For each destination the newest matching
		// non-draft row is returned.
		Cursor cursor = mDb.rawQuery(sql,
				new String[] { "%" + filter + "%" });

		Log.i(getClass().getName(),
				String.format(
						"_queryShortMessageSummaryByFilter getRows=%d",
						cursor.getCount()));

		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Log.i(getClass().getName(),
				String.format("insert uri=%s, values=%s", uri, values));

		Uri insertUri = null;

		if (null != values) {
			// Both timestamps are stamped before the URI is matched, so any caller-supplied values
			// for these columns are overwritten; a null values object skips the stamping.
			values.put("registered_date",
					System.currentTimeMillis());
			values.put("last_updated",
					System.currentTimeMillis());
		}

		mDb = mOpenHelper.getWritableDatabase();

		switch (sURIMatcher.match(uri)) {
		case SHORT_MESSAGE:
			Log.d(getClass().getName(), "insert SHORT_MESSAGE");
			insertUri = _insertShortMessage(uri, values);
			break;
		// No row is written and the result stays null; the flag stays set until an insert into
		// COMMIT_URI.
		case TRANSACTION:
			Log.d(getClass().getName(), "TRANSACTION");
			mNotNotify = true;
			break;
		// Clearing the flag and then notifying both content URIs replaces the per-change
		// notifications skipped during the transaction.
		case COMMIT:
			Log.d(getClass().getName(), "COMMIT");
			mNotNotify = false;
			getContext().getContentResolver().notifyChange(
					ShortMessage.CONTENT_URI, null);
			getContext().getContentResolver().notifyChange(
					SummaryShortMessage.CONTENT_URI, null);
			break;
		default:
			throw new IllegalArgumentException();
		}

		// Only a successful SHORT_MESSAGE insert produces a non-null insertUri, so TRANSACTION and
		// COMMIT never reach this notification.
		if (insertUri != null && !mNotNotify) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		Log.i(getClass().getName(),
				String.format("insert insertUri=%s", insertUri));

		return insertUri;

	}

	/**
	 * Returns the caller's URI with the new row id appended, for example ShortMessage/15, or null
	 * when SQLiteDatabase.insert reports -1.
	 */
	private Uri _insertShortMessage(Uri uri, ContentValues values) {
		Log.i(getClass().getName(), String.format(
				"_insertShortMessage uri=%s, values=%s", uri, values));

		Uri insertUri = null;

		long id = mDb.insert("short_message_table", null, values);

		if (id == -1) {
			Log.w(getClass().getName(),
					String.format("Failed to register. id=%d", id));
		} else {
			insertUri = ContentUris.withAppendedId(uri, id);

			Log.d(getClass().getName(),
					String.format("_insertShortMessage insertUri=%s",
							insertUri));

			Cursor cursor = null;
			ShortMessage message = null;

			// Reading the row back through ShortMessage gives the draft flag and destination as
			// they were stored, which the draft clean-up below depends on.
			cursor = mDb.query("short_message_table",
					ShortMessage.Columns.PROJECTION,
					"_id" + " = ? ",
					new String[] { String.valueOf(id) }, null, null, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					message = new ShortMessage(cursor);
				}

				cursor.close();
			}

			Log.d(getClass().getName(),
					String.format("_insertShortMessage message=%s", message));

			// 草稿の場合は、同じ宛先の古い草稿を削除する
			if ((null != message) && message.isDraft
					&& !TextUtils.isEmpty(message.destination)) {

				// Deletes drafts of message_type 1 for the same destination with a smaller _id, so
				// only the newest draft survives. Example: a new draft with _id 20 for destination
				// B removes B's earlier type-1 drafts 12 and 17.
				StringBuffer whereClause = new StringBuffer();
				List<String> whereArgs = new ArrayList<String>();

				whereClause.append("draft").append(" = 1 AND ");
				whereClause.append("message_type").append(" = ? AND ");
				whereArgs.add(String.valueOf(1));

				whereClause.append("destination").append(" = ? AND ");
				whereArgs.add(message.destination);

				whereClause.append("_id").append(" < ? ");
				whereArgs.add(String.valueOf(message.id));

				int deleteRows = mDb.delete("short_message_table", whereClause
						.toString(), whereArgs.toArray(new String[0]));

				Log.d(getClass().getName(),
						String.format(
								"_insertShortMessage delereRows=%d",
								deleteRows));
			}

			Log.i(getClass().getName(),
					String.format("_insertShortMessage insertUri=%s", insertUri));
		}

		return insertUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		Log.i(getClass().getName(), String.format(
				"update uri=%s, values=%s, selection=%s", uri, values,
				selection));

		// last_updated is put without a null check, so the values argument must not be null.
		values.put("last_updated",
				System.currentTimeMillis());

		mDb = mOpenHelper.getWritableDatabase();

		int updateRows = 0;

		switch (sURIMatcher.match(uri)) {
		case SHORT_MESSAGE:
			Log.d(getClass().getName(), "update SHORT_MESSAGE");
			updateRows = _updateShortMessage(values, selection, selectionArgs);
			break;
		case SHORT_MESSAGE_ID:
			Log.d(getClass().getName(), "update SHORT_MESSAGE_ID");
			updateRows = _updateShortMessageById(uri, values);
			break;
		default:
			throw new IllegalArgumentException();
		}

		// No notification is sent when nothing changed or while a transaction is open.
		if ((0 < updateRows) && !mNotNotify) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		Log.i(getClass().getName(),
				String.format("update updateRows=%d", updateRows));

		return updateRows;
	}

	private int _updateShortMessage(ContentValues values, String selection,
			String[] selectionArgs) {
		Log.i(getClass().getName(), String.format(
				"_updateShortMessage values=%s", values));

		// The selection is passed through unchanged, so a null selection applies the values to
		// every row of the table.
		int updateRows = mDb.update("short_message_table", values, selection,
				selectionArgs);

		Log.i(getClass().getName(),
				String.format("_updateShortMessage updateRows=%d", updateRows));

		return updateRows;
	}

	private int _updateShortMessageById(Uri uri, ContentValues values) {
		Log.i(getClass().getName(), String.format(
				"_updateShortMessage uri=%s, values=%s", uri, values));

		String msgId = uri.getLastPathSegment();

		Log.d(getClass().getName(),
				String.format("_updateShortMessage msgId=%s", msgId));

		// The id segment is bound as an argument rather than pasted into the clause.
		int updateRows = mDb.update("short_message_table", values,
				"_id" + " = ?", new String[] { msgId });

		Log.i(getClass().getName(),
				String.format("_updateShortMessage updateRows=%d", updateRows));

		return updateRows;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Log.i(getClass().getName(),
				String.format("delete uri=%s, selection=%s", uri, selection));

		int deleteRows = 0;

		// Each helper below deletes the matching rows through SyncSmsDb.SMS_URI before it deletes
		// local rows, so the local rows are still there to read their base_id from.
		mDb = mOpenHelper.getWritableDatabase();

		switch (sURIMatcher.match(uri)) {
		case SHORT_MESSAGE:
			Log.d(getClass().getName(), "delete SHORT_MESSAGE");
			deleteRows = _deleteShortMessage(selection, selectionArgs);
			break;
		case SHORT_MESSAGE_ID:
			Log.d(getClass().getName(), "delete SHORT_MESSAGE_ID");
			deleteRows = _deleteShortMessageById(uri);
			break;
		case SHORT_MESSAGE_THREAD:
			Log.d(getClass().getName(), "delete SHORT_MESSAGE_THREAD");
			deleteRows = _deleteShortMessageThread(uri);
			break;
		default:
			throw new IllegalArgumentException();
		}

		if ((0 < deleteRows) && !mNotNotify) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		Log.i(getClass().getName(),
				String.format("delete deleteRows=%d", deleteRows));

		return deleteRows;
	}

	/**
	 * Looks up base_id for every row the caller's selection will delete, deletes those ids through
	 * SyncSmsDb.SMS_URI, and then deletes the local rows with the same selection.
	 */
	private int _deleteShortMessage(String selection, String[] selectionArgs) {
		Log.i(getClass().getName(), "_deleteShortMessage");

		Cursor cursor = mDb.query("short_message_table",
				new String[] { "base_id" },
				selection, selectionArgs, null, null, null);

		cursor.moveToFirst();
		int rowCount = cursor.getCount();

		// Collects positive base_id values into an IN list. Example: values 3, 0 and 9 build "_id
		// IN(3,9,"; the trailing comma is then cut and ")" appended, giving "_id IN(3,9)".
		StringBuilder syncWhere = new StringBuilder("_id IN(");
		for (int i = 0; i < rowCount; i++) {
			int baseId = cursor.getInt(0);
			if (baseId > 0) {
				syncWhere.append(baseId).append(",");
			}
			cursor.moveToNext();
		}
		cursor.close();
		// The length is longer than the prefix only when at least one id was appended, so with no
		// positive base_id the external delete is skipped.
		if (syncWhere.length() > "_id IN(".length()) {
			int nDel = syncWhere.length();
			syncWhere.delete(nDel - 1, nDel);
			syncWhere.append(")");
			ContentResolver cr = getContext().getContentResolver();
			cr.delete(SyncSmsDb.SMS_URI, syncWhere.toString(), null);
		}

		int deleteRows = mDb.delete("short_message_table", selection,
				selectionArgs);

		Log.i(getClass().getName(),
				String.format("_deleteShortMessage deleteRows=%d", deleteRows));

		return deleteRows;
	}

	private int _deleteShortMessageById(Uri uri) {
		Log.i(getClass().getName(),
				String.format("_deleteShortMessageById uri=%s", uri));

		String msgId = uri.getLastPathSegment();

		Log.d(getClass().getName(),
				String.format("_deleteShortMessageById msgId=%s", msgId));

		Cursor cursor = mDb.query("short_message_table",
				new String[] { "base_id" },
				"_id" + " = ?", new String[] { msgId }, null, null,
				null);

		// A missing id leaves the cursor empty; the rowCount check then skips the external delete,
		// and the local delete removes nothing.
		cursor.moveToFirst();

		int rowCount = cursor.getCount();
		if (rowCount > 0) {
			int baseId = cursor.getInt(0);
			if (baseId > 0) {
				StringBuilder selection = new StringBuilder("_id IN(");
				selection.append(baseId).append(")");

				ContentResolver cr = getContext().getContentResolver();
				cr.delete(SyncSmsDb.SMS_URI, selection.toString(), null);
			}
		}
		cursor.close();
		int deleteRows = mDb.delete("short_message_table",
				"_id" + " = ?", new String[] { msgId });

		Log.i(getClass().getName(),
				String.format("_deleteShortMessageById deleteRows=%d",
						deleteRows));

		return deleteRows;
	}

	/**
	 * Same two-step delete as _deleteShortMessage, with the selection fixed to every row of the
	 * destination named by the last URI segment.
	 */
	private int _deleteShortMessageThread(Uri uri) {
		Log.i(getClass().getName(),
				String.format("_deleteShortMessageThread uri=%s", uri));

		String destination = uri.getLastPathSegment();

		Log.d(getClass().getName(),
				String.format("_deleteShortMessageThread destination=%s",
						destination));

		String selection = "destination" + " = ?";
		String[] selectionArgs = new String[] { destination };

		Cursor cursor = mDb.query("short_message_table",
				new String[] { "base_id" }, selection, selectionArgs,
				null, null, null);

		cursor.moveToFirst();
		int rowCount = cursor.getCount();

		StringBuilder syncWhere = new StringBuilder("_id IN(");
		for (int i = 0; i < rowCount; i++) {
			int baseId = cursor.getInt(0);
			if (baseId > 0) {
				syncWhere.append(baseId).append(",");
			}
			cursor.moveToNext();
		}
		cursor.close();
		if (syncWhere.length() > "_id IN(".length()) {
			int nDel = syncWhere.length();
			syncWhere.delete(nDel - 1, nDel);
			syncWhere.append(")");
			ContentResolver cr = getContext().getContentResolver();
			cr.delete(SyncSmsDb.SMS_URI, syncWhere.toString(), null);
		}

		int deleteRows = mDb.delete("short_message_table", selection,
				selectionArgs);

		Log.i(getClass().getName(),
				String
						.format("_deleteShortMessageThread deleteRows=%d",
								deleteRows));

		return deleteRows;
	}

	@Override
	public String getType(Uri uri) {
		Log.i(getClass().getName(), String.format("getType uri=%s", uri));

		String type = null;
		final String shortmessage_type = "com.fensafen.dcloud.decomessage.sms.provider.SMSContentProvider.ShortMessage";

		switch (sURIMatcher.match(uri)) {
		case SHORT_MESSAGE:
			type = ContentResolver.CURSOR_DIR_BASE_TYPE + '/'
					+ shortmessage_type;
			break;

		case SHORT_MESSAGE_ID:
			type = ContentResolver.CURSOR_ITEM_BASE_TYPE + '/'
					+ shortmessage_type;
			break;

		case SHORT_MESSAGE_THREAD:
			type = ContentResolver.CURSOR_DIR_BASE_TYPE + '/'
					+ shortmessage_type + ".thread";
			break;

		case SHORT_MESSAGE_SUMMARY:
			type = ContentResolver.CURSOR_DIR_BASE_TYPE + '/'
					+ shortmessage_type + ".summary";
			break;

		case SHORT_MESSAGE_SUMMARY_FILTER:
			type = ContentResolver.CURSOR_DIR_BASE_TYPE + '/'
					+ shortmessage_type + ".summary.filter";
			break;
		}

		Log.i(getClass().getName(), String.format("getType type=%s", type));

		return type;

	}

	/**
	 * Keeps at most MAX_TOTAL_THREAD non-draft messages for one destination. Rows are read newest
	 * first, and the row at position 200 (the 201st newest) supplies a cutoff timestamp; then
	 * every non-draft row of that destination with a timestamp at or below the cutoff is deleted.
	 * Example: with 205 rows, at least the 5 oldest go, along with any newer rows that share the
	 * cutoff timestamp. With 200 or fewer rows, or a cutoff of zero or less, nothing is deleted.
	 * deleteId is only logged.
	 */
	private int deleteOldMessage(SQLiteDatabase db, String destination) {
		Log.i(getClass().getName(), String.format(
				"deleteOldMessage db=%s, destination=%s", db, destination));

		int deleteRows = 0;
		long deleteId = -1;
		long deleteTimestamp = -1;

		String[] columns = new String[] { "_id", "timestamp" };

		StringBuffer selection = new StringBuffer();
		List<String> selectionArgs = new ArrayList<String>();

		selection.append("destination").append(" = ? ");
		selectionArgs.add(destination);

		selection.append(" AND ").append("draft").append(" = ? ");
		selectionArgs.add(String.valueOf(0));

		StringBuffer orderBy = new StringBuffer();
		orderBy.append("timestamp").append(" DESC, ");
		orderBy.append("_id").append(" DESC ");

		// 本文を含めずに件数を取得する
		Cursor cursor = db.query("short_message_table", columns, selection
				.toString(), selectionArgs.toArray(new String[0]), null, null,
				orderBy.toString());

		if (cursor != null) {
			if (MAX_TOTAL_THREAD < cursor.getCount()) {
				if (cursor.moveToPosition(MAX_TOTAL_THREAD)) {
					deleteId = cursor.getLong(0);
					deleteTimestamp = cursor.getLong(1);
				}
			}

			cursor.close();
		}

		Log.i(getClass().getName(), String.format(
				"deleteOldMessage deleteId=%d, deleteTimestamp=%d", deleteId, deleteTimestamp));

		if (0 < deleteTimestamp) {
			StringBuffer whereClause = new StringBuffer();
			List<String> whereArgs = new ArrayList<String>();

			whereClause.append("destination").append(" = ? ");
			whereArgs.add(destination);

			whereClause.append(" AND ").append("draft").append(" = ? ");
			whereArgs.add(String.valueOf(0));

			whereClause.append(" AND ").append("timestamp").append(" <= ? ");
			whereArgs.add(String.valueOf(deleteTimestamp));

			deleteRows = db.delete("short_message_table", whereClause.toString(),
					whereArgs.toArray(new String[0]));

		}

		Log.i(getClass().getName(), String.format(
				"deleteOldMessage deleteRows=%d", deleteRows));

		return deleteRows;
	}

	/**
	 * Table-wide form of the same pruning, with MAX_TOTAL_MESSAGE as the cap and no destination
	 * condition, so position 3000 supplies the cutoff timestamp.
	 */
	private int deleteOldMessage(SQLiteDatabase db) {
		Log.i(getClass().getName(),
				String.format("deleteOldMessage db=%s", db));

		int deleteRows = 0;
		long deleteId = -1;
		long deleteTimestamp = -1;

		String[] columns = new String[] { "_id", "timestamp" };

		StringBuffer selection = new StringBuffer();
		List<String> selectionArgs = new ArrayList<String>();

		selection.append("draft").append(" = ? ");
		selectionArgs.add(String.valueOf(0));

		StringBuffer orderBy = new StringBuffer();
		orderBy.append("timestamp").append(" DESC, ");
		orderBy.append("_id").append(" DESC ");

		// 本文を含めずに件数を取得する
		Cursor cursor = db.query("short_message_table", columns, selection
				.toString(), selectionArgs.toArray(new String[0]), null, null,
				orderBy.toString());

		if (cursor != null) {
			if (MAX_TOTAL_MESSAGE < cursor.getCount()) {
				if (cursor.moveToPosition(MAX_TOTAL_MESSAGE)) {
					deleteId = cursor.getLong(0);
					deleteTimestamp = cursor.getLong(1);
				}
			}

			cursor.close();
		}

		Log.i(getClass().getName(), String.format(
				"deleteOldMessage deleteId=%d, deleteTimestamp=%d", deleteId, deleteTimestamp));

		if (0 < deleteTimestamp) {
			StringBuffer whereClause = new StringBuffer();
			List<String> whereArgs = new ArrayList<String>();

			whereClause.append("draft").append(" = ? ");
			whereArgs.add(String.valueOf(0));

			whereClause.append(" AND ").append("timestamp").append(" <= ? ");
			whereArgs.add(String.valueOf(deleteTimestamp));

			deleteRows = db.delete("short_message_table", whereClause.toString(),
					whereArgs.toArray(new String[0]));
		}

		Log.i(getClass().getName(), String.format(
				"deleteOldMessage deleteRows=%d", deleteRows));

		return deleteRows;
	}

	/**
	 * Opens ShortMessage.db at version 2; onCreate builds short_message_table and seeds it from
	 * the dummy_data string array, and onUpgrade alters the table and then runs onCreate.
	 */
	protected static class ShortMessageDataBase extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "ShortMessage.db";

		private static final int DATABASE_VERSION = 2;

		private static final String TABLE_NAME_SHORT_MESSAGE = "short_message_table";

		/**
		 * The context is kept only so that onCreate can read the seed string array from resources.
		 */
		private Context mContext = null;

		public ShortMessageDataBase(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);

			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i(getClass().getName(),
					String.format("onCreate db=%s", db));

			StringBuffer createSQL = new StringBuffer();

			// IF NOT EXISTS lets onUpgrade call this method on a database whose table already
			// exists.
			createSQL.append(" CREATE TABLE IF NOT EXISTS ").append(
					TABLE_NAME_SHORT_MESSAGE).append(" ( ");
			createSQL.append("_id").append(
					" INTEGER PRIMARY KEY AUTOINCREMENT, ");
			createSQL.append("message_type").append(
					" INTEGER, ");
			createSQL.append("destination").append(
					" TEXT, ");
			createSQL.append("timestamp").append(
					" INTEGER, ");
			createSQL.append("message").append(" TEXT, ");
			createSQL.append("delivered").append(
					" INTEGER, ");
			createSQL.append("draft").append(" INTEGER, ");
			createSQL.append("unread").append(" INTEGER, ");
			createSQL.append("protection").append(
					" INTEGER, ");
			createSQL.append("registered_date").append(
					" INTEGER, ");
			createSQL.append("last_updated").append(
					" INTEGER, ");
			createSQL.append("msg_convert").append(" INTEGER, ");
			createSQL.append("base_id").append(" INTEGER, ");
			createSQL.append("org_message").append(" TEXT ); ");

			db.execSQL(createSQL.toString());

			Log.d(getClass().getName(), String.format(
					"createSQL=%s", createSQL));

			// 開発用固定ダミーデータ

			String[] dummyDataArray = mContext.getResources().getStringArray(
					R.array.dummy_data);
			if (null != dummyDataArray) {
				for (String dummyData : dummyDataArray) {

					// Each entry is split on commas: field 0 becomes the destination, and fields
					// from index 3 on are joined again with commas, so the message may itself
					// contain commas. Example: "x,y,z,hi,there" gives destination "x" and message
					// "hi,there".
					String[] dummyMsg = dummyData.split(",");

					String destination = dummyMsg[0];
					long timestamp = System.currentTimeMillis();
					int messageType = ShortMessage.MESSAGE_TYPE_SAMPLE;
					String message = "";
					for (int i = 3; i < dummyMsg.length; i++) {
						message += dummyMsg[i];
						if ((i + 1) < dummyMsg.length) {
							message += ",";
						}
					}

					// Seed rows go straight into the table and bypass the provider's insert, so
					// registered_date, last_updated, delivered, unread and protection stay NULL.
					ContentValues values = new ContentValues();

					values.put("destination", destination);
					values.put("message_type", messageType);
					values.put("timestamp", timestamp);
					values.put("message", message);
					values.put("draft", 0);
					values.put("msg_convert", 0);
					values.put("org_message", message);

					Log.d(getClass().getName(), String.format("%s", values));

					db.insert(TABLE_NAME_SHORT_MESSAGE, null, values);

				}
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {

			Log.i(getClass().getName(),
					String.format(
							"onUpgrade db=%s, oldVersion=%d, newVersion=%d", db,
							oldVersion, newVersion));

			// Only the step from version 1 to 2 adds the base_id and org_message columns. onCreate
			// then runs for every upgrade; its CREATE TABLE IF NOT EXISTS keeps the existing
			// table, and its seeding loop inserts the resource entries again.
			if (oldVersion == 1 && newVersion == 2) {
				StringBuffer createSQL = new StringBuffer();
				createSQL.append(" ALTER TABLE ").append(
						TABLE_NAME_SHORT_MESSAGE).append(" add ");
				createSQL.append("base_id").append(" INTEGER");
				db.execSQL(createSQL.toString());

				StringBuffer createSQL2 = new StringBuffer();
				createSQL2.append(" ALTER TABLE ").append(
						TABLE_NAME_SHORT_MESSAGE).append(" add ");
				createSQL2.append("org_message").append(
						" TEXT ");
				db.execSQL(createSQL2.toString());
			}
			onCreate(db);

		}
	}
}
