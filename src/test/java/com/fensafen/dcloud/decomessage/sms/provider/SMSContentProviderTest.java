package com.fensafen.dcloud.decomessage.sms.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.fensafen.dcloud.decomessage.PhoneHost;
import com.fensafen.dcloud.decomessage.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SMSContentProviderTest {

	private Application app;
	private ContentResolver resolver;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
		// Runs for every test, including those that never touch the phone's store, so each case
		// starts from the same setup.
		PhoneHost.install();
	}

	/**
	 * Writes one row through the provider and returns its id, parsed from the URI that insert
	 * returns. baseId is 0 everywhere except the delete test, where it holds the id of the
	 * matching row in the phone's store.
	 */
	private long insert(int type, String destination, String message, long timestamp, int draft, int unread, long baseId) {
		ContentValues values = new ContentValues();
		values.put("message_type", type);
		values.put("destination", destination);
		values.put("message", message);
		values.put("timestamp", timestamp);
		values.put("draft", draft);
		values.put("unread", unread);
		values.put("base_id", baseId);
		// If insert returned null, parseId would throw, so a refused insert fails the test here.
		return ContentUris.parseId(resolver.insert(ShortMessage.CONTENT_URI, values));
	}

	private static Uri thread(String destination) {
		// Uri.encode keeps the whole destination in one path segment, even if it contains
		// characters such as '/' or '+'.
		return Uri.withAppendedPath(ShortMessage.CONTENT_THREAD_URI, Uri.encode(destination));
	}

	private int count(Uri uri, String selection, String... args) {
		Cursor c = resolver.query(uri, new String[] { "_id" }, selection, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Rows of a cursor over the summary columns as "destination|message|message_count|unread_count;". */
	private static String summary(Cursor c) {
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			// Reads the summary columns at the cursor's current row.
			SummaryShortMessage s = new SummaryShortMessage(c);
			sb.append(s.destination).append('|').append(s.message).append('|').append(s.messageCount).append('|')
					.append(s.unreadCount).append(';');
		}
		// The cursor is closed here, so every caller must pass a fresh query.
		c.close();
		return sb.toString();
	}

	@Test
	public void threadQueryReturnsTheThreadAndMarksItRead() {
		insert(2, "0300000001", "one", 1000, 0, 1, 0);
		insert(2, "0300000001", "two", 2000, 0, 1, 0);
		insert(2, "0300000002", "other", 3000, 0, 1, 0);

		// The thread URI returns only rows of its own number, both with and without a selection.
		assertEquals(2, count(thread("0300000001"), "draft = 0", (String[]) null));
		assertEquals(2, count(thread("0300000001"), null));
		// Querying the thread also clears unread for that number, while 0300000002 keeps its one
		// unread row.
		assertEquals(0, count(ShortMessage.CONTENT_URI, "destination = ? AND unread = 1", "0300000001"));
		assertEquals(1, count(ShortMessage.CONTENT_URI, "destination = ? AND unread = 1", "0300000002"));
	}

	@Test
	public void summaryListsSampleRowsDraftsFirstAndCountsPerNumber() {
		Cursor first = resolver.query(SummaryShortMessage.CONTENT_URI, null, null, null, null);
		// Before any insert, the summary already holds one row per entry of the dummy_data array,
		// so the provider seeds those sample rows itself.
		assertEquals(app.getResources().getStringArray(R.array.dummy_data).length, first.getCount());
		first.close();

		insert(2, "0300000001", "quokka", 1000, 0, 1, 0);
		insert(1, "0300000001", "answer", 2000, 0, 0, 0);
		insert(2, "0300000001", "again", 3000, 0, 1, 0);
		insert(1, "0300000002", "a quokka there", 4000, 0, 0, 0);
		// This draft has an empty destination and the newest timestamp.
		insert(1, "", "unsent draft", 5000, 1, 0, 0);

		String all = summary(resolver.query(SummaryShortMessage.CONTENT_URI, null, null, null, null));
		// The draft comes first, with both counts 0, ahead of the newer per-number rows.
		assertEquals("|unsent draft|0|0;", all.substring(0, all.indexOf(';') + 1));
		// The per-number rows run newest first: 0300000002 (4000) comes before 0300000001 (3000).
		// The 0300000001 row shows its latest message "again", 3 messages, and 2 unread (quokka
		// and again).
		assertTrue(all.contains("0300000002|a quokka there|1|0;0300000001|again|3|2;"));

		Uri filter = Uri.withAppendedPath(SummaryShortMessage.CONTENT_FILTER_URI, "quokka");
		// The filter gives one row per matching message, newest first, each with zero counts. For
		// 0300000001 it shows the matching "quokka" rather than the thread's latest message.
		assertEquals("0300000002|a quokka there|0|0;0300000001|quokka|0|0;", summary(resolver.query(filter, null, null, null, null)));
	}

	@Test
	public void newDraftReplacesTheOlderDraftOfTheSameNumber() {
		insert(1, "0300000001", "first draft", 1000, 1, 0, 0);
		long newer = insert(1, "0300000001", "second draft", 2000, 1, 0, 0);
		insert(1, "0300000002", "draft elsewhere", 3000, 1, 0, 0);

		Cursor c = resolver.query(ShortMessage.CONTENT_URI, new String[] { "_id" }, "draft = 1 AND destination = ?",
				new String[] { "0300000001" }, null);
		c.moveToFirst();
		assertEquals(1, c.getCount());
		assertEquals(newer, c.getLong(0));
		c.close();
		// The draft of the other number survives the replacement.
		assertEquals(1, count(ShortMessage.CONTENT_URI, "draft = 1 AND destination = ?", "0300000002"));
	}

	@Test
	public void threadQueryTrimsToTheNewest200KeepingDrafts() {
		// Timestamps run from 1000 to 203000.
		for (int i = 1; i <= 203; i++) {
			insert(2, "0300000001", "m" + i, i * 1000L, 0, 0, 0);
		}
		// The draft gets timestamp 1, older than all the others, so trimming by age alone would
		// remove it first.
		insert(1, "0300000001", "draft", 1, 1, 0, 0);

		// 200 newest messages plus the kept draft gives 201.
		assertEquals(201, count(thread("0300000001"), null));
		// The three oldest rows are deleted from the table, not merely left out of the thread
		// query.
		assertEquals(0, count(ShortMessage.CONTENT_URI, "message IN ('m1', 'm2', 'm3')"));
		assertEquals(1, count(ShortMessage.CONTENT_URI, "draft = 1"));
	}

	@Test
	public void deletesReachThePhonesStore() {
		// Each phone row's id is stored below as base_id, which links the two stores.
		long p1 = ContentUris.parseId(PhoneHost.addSms(1, "0300000001", "a", 1000));
		long p2 = ContentUris.parseId(PhoneHost.addSms(1, "0300000001", "b", 2000));
		long p3 = ContentUris.parseId(PhoneHost.addSms(1, "0300000002", "c", 3000));
		insert(2, "0300000001", "a", 1000, 0, 0, p1);
		insert(2, "0300000001", "b", 2000, 0, 0, p2);
		long c3 = insert(2, "0300000002", "c", 3000, 0, 0, p3);
		// Its base_id is 0, so this row has no counterpart in the phone's store.
		insert(2, "0300000002", "kept on the phone", 4000, 0, 0, 0);

		assertEquals(2, resolver.delete(thread("0300000001"), null, null));
		assertEquals(1, resolver.delete(ContentUris.withAppendedId(ShortMessage.CONTENT_URI, c3), null, null));
		// All three phone rows are gone, whether reached through the thread delete or the
		// single-id delete.
		assertEquals(0, count(Uri.parse("content://sms"), null));
		// The remaining row is the one with base_id 0.
		assertEquals(1, count(ShortMessage.CONTENT_URI, "destination = ?", "0300000002"));
	}
}
