/*
 * Robolectric tests of the conversation screen. Rows go straight into the ShortMessage provider
 * through addMessage, and the screen is opened either through AppHost.launch, as from the app's
 * start, or built directly from intent extras. After each action that starts background work,
 * waitBusy polls until no ProgressDialog shows. Checks read the list's laid-out child views
 * (rowOf, find), the latest AlertDialog, toasts, recorded started intents and the SmsManager
 * shadow. The field thread holds the current screen and is replaced by open, reopen and direct
 * builds. The static helpers BOB, find, waitBusy, busy, addMessage, row and png are also used by
 * the other test classes.
 */
package com.fensafen.dcloud.decomessage.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fensafen.dcloud.decomessage.AppHost;
import com.fensafen.dcloud.decomessage.PhoneHost;
import com.fensafen.dcloud.decomessage.R;
import com.fensafen.dcloud.decomessage.sms.provider.ShortMessage;
import com.fensafen.dcloud.decomessage.sms.provider.SyncSmsDb;
import com.fensafen.dcloud.decomessage.util.Utils;
import com.fensafen.dcloud.sdk.EmojiSpans;
import com.fensafen.dcloud.sdk.EmojiTextView;
import com.fensafen.dcloud.sdk.EmojiUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The conversation screen, opened from the app's start with the number of a conversation. */
@RunWith(RobolectricTestRunner.class)
public class SMSThreadActivityTest {
	static final String BOB = "09012345678";

	private Application app;
	/**
	 * Read by rowOf and editor(), so every check applies to the screen opened last.
	 */
	private SMSThreadActivity thread;

	/**
	 * Each test starts with the companion installed and the agreement version stored.
	 */
	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AppHost.install(true);
		Utils.setAgreementVersionCode(app);
	}

	/** Stores a message of the conversation as the app does (type 1 sent, 2 received); returns its id. */
	static long addMessage(int type, String destination, String message, long timestamp) {
		// The timestamp argument fills timestamp, registered_date and last_updated; the flags are
		// all 0, so the row is read, not a draft, not protected and not waiting for conversion.
		ContentValues values = new ContentValues();
		values.put("message_type", type);
		values.put("destination", destination);
		values.put("timestamp", timestamp);
		values.put("message", message);
		values.put("delivered", 0);
		values.put("draft", 0);
		values.put("unread", 0);
		values.put("protection", 0);
		values.put("registered_date", timestamp);
		values.put("last_updated", timestamp);
		values.put("msg_convert", 0);
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(ShortMessage.CONTENT_URI, values);
		return ContentUris.parseId(uri);
	}

	static byte[] png(int size) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Null when no row has that id, which is how the delete tests check removal;
	 * try-with-resources closes the cursor on both paths.
	 */
	static ShortMessage row(long id) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				ContentUris.withAppendedId(ShortMessage.CONTENT_URI, id), ShortMessage.Columns.PROJECTION, null, null, null)) {
			return c.moveToFirst() ? new ShortMessage(c) : null;
		}
	}

	/** Starts the app with a conversation's number, as the notification does, and waits for its rows. */
	private SMSThreadActivity open(String destination) throws Exception {
		// Only the destination extra is set; the rows are then awaited through waitBusy.
		Intent extras = new Intent();
		extras.putExtra(SMSThreadActivity.INTENT_KEY_DESTINATION, destination);
		AppHost.launch(extras);
		thread = (SMSThreadActivity) AppHost.followStarted();
		waitBusy();
		return thread;
	}

	/** Waits for the app's background work behind a progress dialog to end. */
	static void waitBusy() {
		// The first 100 ms gives the app time to put up its progress dialog before polling for it
		// to go; the last 300 ms lets the screen apply the loaded results.
		AppHost.idle(Duration.ofMillis(100));
		PhoneHost.waitFor(() -> !busy());
		AppHost.idle(Duration.ofMillis(300));
	}

	/** A progress dialog of the app's background work is showing. */
	static boolean busy() {
		// Only a ProgressDialog that is still showing counts; alert dialogs never make the screen
		// busy.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && d.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/** The shown views of a type under root. */
	static <T extends View> List<T> find(View root, Class<T> type) {
		// Depth-first and root before children, so get(0) is the first match in layout order. A
		// view hidden by an ancestor is skipped, but its children are still visited and fail
		// isShown the same way.
		List<T> out = new ArrayList<T>();
		if (type.isInstance(root) && root.isShown()) {
			out.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				out.addAll(find(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return out;
	}

	/** The shown row of the list whose message contains text. */
	private View rowOf(String text) {
		ListView list = thread.findViewById(R.id.sms_thread_list_view);
		for (int i = 0; i < list.getChildCount(); i++) {
			for (EmojiTextView message : find(list.getChildAt(i), EmojiTextView.class)) {
				if (message.getText().toString().contains(text)) {
					return list.getChildAt(i);
				}
			}
		}
		return null;
	}

	/**
	 * The most recent AlertDialog; after each tap that opens a dialog, this is the new one.
	 */
	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void showsRowsPerDisplaySettingWithContactAndSearchHit() throws Exception {
		// Thirty rows alternate received (even i, type 2) and sent (odd i, type 1), with
		// timestamps one apart; only i = 4 gets " lunch", and its id is kept for the search
		// extras.
		PhoneHost.contacts.addContact("Bob", png(8), "090-1234-5678");
		long lunch = 0;
		for (int i = 0; i < 30; i++) {
			long id = addMessage(i % 2 == 0 ? 2 : 1, BOB, "line " + i + (i == 4 ? " lunch" : ""), 1000000L + i);
			lunch = i == 4 ? id : lunch;
		}
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("display_method", "2").commit();
		open(BOB);
		assertEquals("Bob", ((TextView) thread.findViewById(R.id.sms_titlebar_text_view)).getText().toString());
		View last = rowOf("line 28");
		assertNotNull("opens at the newest message", last);
		assertNull(last.findViewById(R.id.sms_thread_row_received_message_balloon));
		ImageView picture = last.findViewById(R.id.sms_thread_row_received_message_profile_image);
		assertEquals(View.VISIBLE, picture.getVisibility());
		assertEquals(8, picture.getDrawable().getIntrinsicWidth());
		ListView list = thread.findViewById(R.id.sms_thread_list_view);
		thread.findViewById(R.id.sms_titlebar_image_button_left).performClick();
		((TextView) thread.findViewById(R.id.sms_searchbar_edit_text)).setText("lunch");
		thread.findViewById(R.id.sms_searchbar_image_button).performClick();
		waitBusy();
		// Choosing the first result must scroll the hit to the top, so its row is the list's child
		// 0.
		shadowOf(dialog()).clickOnItem(0);
		AppHost.idle(Duration.ofMillis(100));
		assertEquals("the hit is the first row shown", rowOf("line 4 lunch"), list.getChildAt(0));

		// Balloons without pictures, opened at a hit of the conversation search with the word marked.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("display_method", "0").commit();
		Intent hit = new Intent(app, SMSThreadActivity.class);
		hit.putExtra("intent_key_destination", BOB);
		hit.putExtra("intent_key_search_id", lunch);
		hit.putExtra("intent_key_search_word", "lunch");
		thread = Robolectric.buildActivity(SMSThreadActivity.class, hit).setup().get();
		waitBusy();
		View found = rowOf("line 4 lunch");
		assertEquals("scrolled to the hit", found, ((ListView) thread.findViewById(R.id.sms_thread_list_view)).getChildAt(0));
		assertNull(rowOf("line 28"));
		assertEquals(View.GONE, found.findViewById(R.id.sms_thread_row_received_message_profile_image).getVisibility());
		assertEquals(R.drawable.message_balloon2_hit, shadowOf(found.findViewById(R.id.sms_thread_row_received_message_balloon).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.message_balloon, shadowOf(rowOf("line 5").findViewById(R.id.sms_thread_row_send_message_balloon).getBackground()).getCreatedFromResId());
	}

	/** Types text and taps send; returns what the radio was given once the sender thread has handed it over. */
	private ShadowSmsManager.TextSmsParams send(String text, ShadowSmsManager.TextSmsParams before) {
		// Polls until the shadow's last params differ by identity from before, so a second send is
		// not satisfied by the first; the first call passes null.
		ExEmojiEditText editor = thread.findViewById(R.id.sms_editor_edit_text_message);
		editor.setText(text);
		thread.findViewById(R.id.sms_editor_image_button_send_message).performClick();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		PhoneHost.waitFor(() -> sms.getLastSentTextMessageParams() != null && sms.getLastSentTextMessageParams() != before);
		return sms.getLastSentTextMessageParams();
	}

	/**
	 * The highest _id, which is the row the last send inserted.
	 */
	private static long lastId() {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ShortMessage.CONTENT_URI,
				ShortMessage.Columns.PROJECTION, null, null, "_id DESC")) {
			c.moveToFirst();
			return c.getLong(ShortMessage.Columns.INDEX_ID);
		}
	}

	@Test
	public void sendUpdatesRowByResultAndKeepsFailedAsDraft() throws Exception {
		addMessage(2, BOB, "hello", 1000000L);
		open(BOB);
		ShadowSmsManager.TextSmsParams sent = send("See you", null);
		assertEquals(BOB, sent.getDestinationAddress());
		assertEquals("See you", sent.getText());
		long id = lastId();
		// The row stays a draft until the sent PendingIntent reports a result.
		assertTrue(row(id).isDraft);
		// RESULT_OK on the sent intent must clear the draft flag, show the completion toast, empty
		// the editor and list the row.
		sent.getSentIntent().send(app, Activity.RESULT_OK, null);
		AppHost.idle(Duration.ofMillis(100));
		assertFalse(row(id).isDraft);
		assertFalse(busy());
		assertEquals(app.getString(R.string.sms_sender_completion), ShadowToast.getTextOfLatestToast());
		assertEquals("", ((ExEmojiEditText) thread.findViewById(R.id.sms_editor_edit_text_message)).getPlainText(false));
		assertNotNull("the sent row is shown", rowOf("See you"));
		Intent report = new Intent();
		report.putExtra("pdu", SMSReceiverTest.statusReportPdu(BOB));
		report.putExtra("format", "3gpp");
		// The delivery intent gets the status-report PDU with format "3gpp"; the delivered flag is
		// set off the main thread, hence the wait.
		sent.getDeliveryIntent().send(app, Activity.RESULT_OK, report);
		PhoneHost.waitFor(() -> row(id).isDelivered);

		ShadowSmsManager.TextSmsParams failed = send("Are you there", sent);
		long failedId = lastId();
		// A generic failure keeps the row as a draft, shows the failure toast, leaves the text in
		// the editor and keeps the row out of the list.
		failed.getSentIntent().send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		AppHost.idle(Duration.ofMillis(100));
		assertTrue(row(failedId).isDraft);
		assertEquals(app.getString(R.string.sms_sender_generic_failure), ShadowToast.getTextOfLatestToast());
		assertEquals("Are you there", ((ExEmojiEditText) thread.findViewById(R.id.sms_editor_edit_text_message)).getPlainText(false));
		assertNull(rowOf("Are you there"));
	}

	private ExEmojiEditText editor() {
		return thread.findViewById(R.id.sms_editor_edit_text_message);
	}

	/**
	 * The where clause is raw SQL with no arguments, so callers quote values themselves.
	 */
	private static int count(String where) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ShortMessage.CONTENT_URI,
				ShortMessage.Columns.PROJECTION, where, null, null)) {
			return c.getCount();
		}
	}

	/**
	 * Built directly rather than through AppHost.launch, so no splash runs before the screen.
	 */
	private SMSThreadActivity reopen() {
		Intent intent = new Intent(app, SMSThreadActivity.class);
		intent.putExtra("intent_key_destination", BOB);
		thread = Robolectric.buildActivity(SMSThreadActivity.class, intent).setup().get();
		waitBusy();
		return thread;
	}

	@Test
	public void draftSavedOnBackAndRestoredOnOpen() throws Exception {
		for (int i = 0; i < 25; i++) {
			addMessage(2, BOB, "line " + i, 1000000L + i);
		}
		open(BOB);
		// "&", "<" and newlines check that the draft is restored exactly as typed.
		editor().setText("Tea & cake <3\n2\n3\n4");
		thread.onBackPressed();
		assertTrue(thread.isFinishing());
		assertEquals(app.getString(R.string.sms_thread_toast_saved_to_draft), ShadowToast.getTextOfLatestToast());
		// Back must finish the screen and store exactly one draft row for BOB.
		assertEquals(1, count("destination = '" + BOB + "' AND draft = 1"));

		reopen();
		assertEquals("Tea & cake <3\n2\n3\n4", editor().getPlainText(false));
		View newest = rowOf("line 24");
		assertTrue("opens at the newest message", newest != null && newest.getBottom() <= ((View) newest.getParent()).getHeight());
		// After the draft is put back in the editor, its row is gone.
		assertEquals(0, count("destination = '" + BOB + "' AND draft = 1"));
	}

	@Test
	public void searchesThreadAndOffersMessageMenu() throws Exception {
		// Contains a newline, "<", ">" and "&"; the search result and the clipboard must return it
		// unchanged.
		String noon = "meet at noon\nby <the> gate &";
		addMessage(2, BOB, noon, 1000000L);
		long other = addMessage(1, BOB, "ok", 1000001L);
		open(BOB);
		thread.findViewById(R.id.sms_titlebar_image_button_left).performClick();
		assertEquals(View.VISIBLE, thread.findViewById(R.id.sms_searchbar).getVisibility());
		// Searching with an empty field only shows a toast, with no search run.
		thread.findViewById(R.id.sms_searchbar_image_button).performClick();
		assertEquals(app.getString(R.string.sms_thread_summary_search_edit_text_empty), ShadowToast.getTextOfLatestToast());
		((TextView) thread.findViewById(R.id.sms_searchbar_edit_text)).setText("noon");
		thread.findViewById(R.id.sms_searchbar_image_button).performClick();
		waitBusy();
		AlertDialog result = dialog();
		// One hit, and the adapter's items are ShortMessage rows.
		assertEquals(1, result.getListView().getAdapter().getCount());
		assertEquals(noon, ((ShortMessage) result.getListView().getAdapter().getItem(0)).message);
		shadowOf(result).clickOnItem(0);
		assertFalse(result.isShowing());
		assertEquals(R.drawable.message_balloon2_hit, shadowOf(rowOf("noon").findViewById(R.id.sms_thread_row_received_message_balloon).getBackground()).getCreatedFromResId());

		// Long-press menu items by index: 0 copies to the clipboard, 1 quotes into a new
		// NewMessageActivity, 2 shows details containing "Number: " and the number, 3 deletes
		// after confirmation.
		rowOf("noon").performLongClick();
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(noon, ((android.text.ClipboardManager) app.getSystemService(Application.CLIPBOARD_SERVICE)).getText().toString());
		rowOf("noon").performLongClick();
		shadowOf(dialog()).clickOnItem(1);
		Intent quote = shadowOf(app).getNextStartedActivity();
		assertEquals(NewMessageActivity.class.getName(), quote.getComponent().getClassName());
		NewMessageActivity quoted = Robolectric.buildActivity(NewMessageActivity.class, quote).setup().get();
		assertEquals(noon, ((ExEmojiEditText) quoted.findViewById(R.id.sms_editor_edit_text_message)).getPlainText(false));
		rowOf("noon").performLongClick();
		shadowOf(dialog()).clickOnItem(2);
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("Number: " + BOB));
		rowOf("ok").performLongClick();
		shadowOf(dialog()).clickOnItem(3);
		// In the delete confirmation, the negative button is the one that goes on with the delete.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitBusy();
		assertNull(row(other));
		assertNull(rowOf("ok"));
		assertNotNull(rowOf("noon"));
	}

	@Test
	public void deletesChosenMessagesThenWholeThread() throws Exception {
		long a = addMessage(2, BOB, "first", 1000000L);
		long b = addMessage(1, BOB, "second", 1000001L);
		long c = addMessage(2, BOB, "third", 1000002L);
		open(BOB);
		// The delete-choice menu shows the confirm button, and taps on rows then select them.
		shadowOf(thread).clickMenuItem(R.id.menu_delete_choice);
		assertEquals(View.VISIBLE, thread.findViewById(R.id.sms_thread_confirm_delete).getVisibility());
		rowOf("first").performClick();
		rowOf("third").performClick();
		thread.findViewById(R.id.sms_thread_confirm_delete).performClick();
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitBusy();
		assertNull(row(a));
		assertNull(row(c));
		assertNotNull(row(b));
		// After the chosen rows are deleted the editor is visible again, and only "second" is
		// left.
		assertEquals(View.VISIBLE, thread.findViewById(R.id.sms_editor).getVisibility());
		assertNull(rowOf("first"));

		// Deleting the whole thread removes the last row and finishes the screen.
		shadowOf(thread).clickMenuItem(R.id.menu_delete_thread);
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitBusy();
		assertNull(row(b));
		assertTrue(thread.isFinishing());
	}

	@Test
	public void messageDeleteWaitsForTheSync() throws Exception {
		long a = addMessage(2, BOB, "synced", 1000000L);
		open(BOB);
		// While the test thread holds SyncSmsDb.mLock, the delete must not complete.
		synchronized (SyncSmsDb.mLock) {
			rowOf("synced").performLongClick();
			shadowOf(dialog()).clickOnItem(3);
			dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			// Either the delete ran while the sync held the lock, or it waits there.
			PhoneHost.waitFor(() -> row(a) == null || Thread.getAllStackTraces().entrySet().stream().anyMatch(t ->
					t.getKey().getState() == Thread.State.BLOCKED && t.getValue().length > 0 && t.getValue()[0].getClassName().endsWith("$DeleteTask")));
			// The wait also ends if the row is gone, in which case this fails; it passes only when
			// a thread is BLOCKED with a top frame in a class ending "$DeleteTask" and the row is
			// still there.
			assertNotNull(row(a));
		}
		// With the lock released, the blocked delete goes on and removes the row.
		waitBusy();
		assertNull(row(a));
	}

	@Test
	public void deletesThreadOfNumberWithSlash() throws Exception {
		// Destinations "12/34" and "34"; deleting the thread of "12/34" must leave the "34" row in
		// place.
		long mine = addMessage(2, "12/34", "mine", 1000000L);
		long other = addMessage(2, "34", "other", 1000001L);
		open("12/34");
		shadowOf(thread).clickMenuItem(R.id.menu_delete_thread);
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitBusy();
		assertNull(row(mine));
		assertNotNull(row(other));
	}

	@Test
	public void decoMessageLeftUnfetchedIsFetchedWhenShown() throws Exception {
		// With automatic acquisition off, the received deco message is stored with isMsgConvert
		// set.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.preferences_automatic_acquisition_key), false).commit();
		StringBuilder sms = new StringBuilder();
		EmojiUtil.setDcloudMessage("key", "Hi [;DSmile00000000001]", sms);
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new byte[][] { SMSReceiverTest.deliverPdu(BOB, sms.toString().replace(AppHost.hosting.getBaseUrl(), "-deco-"), 9, 1, 1) });
		app.sendOrderedBroadcast(intent, null);
		long[] id = { 0 };
		// A one-element array, so the lambda can store the id it polls for; lastReceived returns 0
		// until a received row exists.
		PhoneHost.waitFor(() -> (id[0] = lastReceived()) > 0);
		assertTrue(row(id[0]).isMsgConvert);

		open(BOB);
		// Showing the conversation makes the app fetch the content, clear isMsgConvert and store
		// the markup text.
		PhoneHost.waitFor(() -> !row(id[0]).isMsgConvert);
		assertEquals("Hi [;DSmile00000000001]", row(id[0]).message);
	}

	/**
	 * Newest received row (type 2) by _id, or 0 when there is none.
	 */
	private static long lastReceived() {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ShortMessage.CONTENT_URI,
				ShortMessage.Columns.PROJECTION, "message_type = 2", null, "_id DESC")) {
			return c.moveToFirst() ? c.getLong(ShortMessage.Columns.INDEX_ID) : 0;
		}
	}

	@Test
	public void changesAndDeletesContactPicture() throws Exception {
		addMessage(2, BOB, "hi", 1000000L);
		open(BOB);
		rowOf("hi").findViewById(R.id.sms_thread_row_received_message_profile_image).performLongClick();
		assertEquals(1, shadowOf(dialog()).getItems().length);
		shadowOf(dialog()).clickOnItem(0);
		Intent pick = shadowOf(thread).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The picked file URI leads to a crop intent; the crop result's 16 × 16 "data" bitmap is
		// saved as BOB + ".png" in the files dir and shown in the row.
		shadowOf(thread).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/DCIM/bob.jpg")));
		Intent crop = shadowOf(thread).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Intent cropped = new Intent();
		cropped.putExtra("data", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
		shadowOf(thread).receiveResult(crop, Activity.RESULT_OK, cropped);
		waitBusy();
		assertTrue(new java.io.File(thread.getFilesDir(), BOB + ".png").exists());
		ImageView picture = rowOf("hi").findViewById(R.id.sms_thread_row_received_message_profile_image);
		assertEquals(16, picture.getDrawable().getIntrinsicWidth());

		picture.performLongClick();
		assertEquals(2, shadowOf(dialog()).getItems().length);
		shadowOf(dialog()).clickOnItem(1);
		waitBusy();
		assertFalse(new java.io.File(thread.getFilesDir(), BOB + ".png").exists());
		picture = rowOf("hi").findViewById(R.id.sms_thread_row_received_message_profile_image);
		// After deletion the row falls back to the no_image drawable.
		assertEquals(R.drawable.no_image, shadowOf(picture.getDrawable()).getCreatedFromResId());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void insertsFixedPhrases() throws Exception {
		// The phrases button opens a category list. Item 0 opens a list whose first child is a
		// picture, item 1 then 0 adds a text phrase, and item 2 then 2 adds another; the parts end
		// up in the order they were inserted.
		open(BOB);
		View phrases = thread.findViewById(R.id.sms_titlebar_image_button_right);
		phrases.performClick();
		shadowOf(dialog()).clickOnItem(0);
		AlertDialog decome = dialog();
		AppHost.idle(Duration.ofMillis(100));
		decome.getListView().getChildAt(0).performClick();
		assertFalse(decome.isShowing());
		phrases.performClick();
		shadowOf(dialog()).clickOnItem(1);
		shadowOf(dialog()).clickOnItem(0);
		phrases.performClick();
		shadowOf(dialog()).clickOnItem(2);
		shadowOf(dialog()).clickOnItem(2);
		assertEquals("[;DSmile00000000001](^_^)Thank you!", editor().getPlainText(false));
		// The phrase's picture is the companion app's smile, taking the room of its own size.
		Drawable smile = editor().getText().getSpans(0, editor().length(), EmojiSpans.DCloudImageSpan.class)[0].getDrawable();
		// The span's drawable must have non-empty bounds before it is drawn into a bitmap of that
		// size.
		assertTrue(smile.getBounds().width() > 0 && smile.getBounds().height() > 0);
		Bitmap shot = Bitmap.createBitmap(smile.getBounds().width(), smile.getBounds().height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		// DENSITY_NONE keeps the canvas from scaling the drawable, so the bitmap's centre pixel is
		// the drawable's own centre.
		canvas.setDensity(Bitmap.DENSITY_NONE);
		smile.draw(canvas);
		assertEquals(Color.rgb(255, 238, 0), shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2));
	}

	@Test
	public void linksStartCallMailAndWeb() throws Exception {
		// One received row holding a phone number, a mail address and a web link; each is clicked
		// through its ClickableSpan.
		addMessage(2, BOB, "Call 090-1111-2222 or bob@mail.example or http://web.example/page", 1000000L);
		open(BOB);
		String[][] expected = {
			{"090-1111-2222", Intent.ACTION_CALL, "tel:090-1111-2222"},
			{"bob@mail.example", Intent.ACTION_SENDTO, "mailto:bob@mail.example"},
			{"http://web.example/page", Intent.ACTION_VIEW, "http://web.example/page"}};
		for (String[] link : expected) {
			clickLink(rowOf("Call"), link[0]);
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(link[1], started.getAction());
			assertEquals(link[2], started.getDataString());
		}
	}

	/**
	 * Finds a ClickableSpan whose covered text equals text exactly and calls its onClick with the
	 * hosting view; throws AssertionError if no shown TextView under row has one.
	 */
	private static void clickLink(View row, String text) {
		for (TextView view : find(row, TextView.class)) {
			if (view.getText() instanceof android.text.Spanned) {
				android.text.Spanned spanned = (android.text.Spanned) view.getText();
				for (android.text.style.ClickableSpan span : spanned.getSpans(0, spanned.length(), android.text.style.ClickableSpan.class)) {
					if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(text)) {
						span.onClick(view);
						return;
					}
				}
			}
		}
		throw new AssertionError("no link " + text);
	}

	@Test
	public void refreshesOnNewAndUpdatedMessages() throws Exception {
		addMessage(2, BOB, "first", 1000000L);
		open(BOB);
		// Inserted after the screen loaded, so it appears only once ACTION_REFRESH_SCREEN is
		// received.
		long id = addMessage(2, BOB, "second", 1000001L);
		app.sendBroadcast(new Intent(SMSReceiver.ACTION_REFRESH_SCREEN));
		PhoneHost.waitFor(() -> rowOf("second") != null);
		// The targeted update carries the row id, UPDATE_KIND_MESSAGE and new text; only that row
		// changes, and "first" is still shown.
		Intent update = new Intent(SMSReceiver.ACTION_REFRESH_TARGET_MSG);
		update.putExtra(SMSThreadActivity.INTENT_KEY_UPDATE_ID, id);
		update.putExtra(SMSThreadActivity.INTENT_KEY_UPDATE_KIND, SMSThreadActivity.UPDATE_KIND_MESSAGE);
		update.putExtra(SMSThreadActivity.INTENT_KEY_UPDATE_MESSAGE, "second, restored");
		app.sendBroadcast(update);
		PhoneHost.waitFor(() -> rowOf("second, restored") != null);
		assertNotNull(rowOf("first"));
	}
}
