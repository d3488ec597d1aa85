/*
 * Tests the new message screen opened from the conversation list's create button after a normal
 * launch. setUp stores the agreement and turns on the remaining-characters setting so the counter
 * is shown. Helpers read the destination field, editor and counter, type text and give its change
 * listener time to run, and press send. The tests cover contact lookup and picking, length limits
 * for GSM and other text, sending and opening the thread, saving a draft on Back, and opening from
 * draft or quote extras.
 */
package com.fensafen.dcloud.decomessage.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fensafen.dcloud.decomessage.AppHost;
import com.fensafen.dcloud.decomessage.PhoneHost;
import com.fensafen.dcloud.decomessage.R;
import com.fensafen.dcloud.decomessage.sms.provider.ShortMessage;
import com.fensafen.dcloud.decomessage.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The new message screen, opened from the conversation list's create button. */
@RunWith(RobolectricTestRunner.class)
public class NewMessageActivityTest {

	private Application app;
	private NewMessageActivity screen;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AppHost.install(true);
		Utils.setAgreementVersionCode(app);
		// commit() writes the setting before any screen starts, so the counter is shown from the
		// first keystroke.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("remaining_characters_displayed", true).commit();
	}

	/** Starts the app, then taps the list's create button. */
	private NewMessageActivity open() throws Exception {
		AppHost.launch(null);
		Activity list = AppHost.followStarted();
		SMSThreadActivityTest.waitBusy();
		list.findViewById(R.id.sms_titlebar_image_button_right).performClick();
		screen = (NewMessageActivity) AppHost.followStarted();
		return screen;
	}

	private EditText destination() {
		return screen.findViewById(R.id.new_sms_message_edit_text_destination);
	}

	private ExEmojiEditText editor() {
		return screen.findViewById(R.id.sms_editor_edit_text_message);
	}

	/** Puts text in the editor and lets its change listener run. */
	private void type(CharSequence text) {
		editor().setText(text);
		// The 100 ms idle is what lets the change listener trim the text and update the counter.
		AppHost.idle(Duration.ofMillis(100));
	}

	private String counter() {
		return ((TextView) screen.findViewById(R.id.sms_editor_text_view_message_length)).getText().toString();
	}

	private void send() {
		screen.findViewById(R.id.sms_editor_image_button_send_message).performClick();
	}

	@Test
	public void typedDestinationCounterTrimmingAndSendOpenThread() throws Exception {
		PhoneHost.contacts.addContact("Carol", null, "080-2222-3333");
		open();
		type("hello");
		// Five GSM characters against the GSM limit of 135.
		assertEquals("5/135", counter());
		send();
		// With no destination, send shows a toast instead of sending.
		assertEquals(app.getString(R.string.new_sms_message_destination_is_empty), ShadowToast.getTextOfLatestToast());

		destination().requestFocus();
		destination().setText("08022223333");
		editor().requestFocus();
		// Moving focus away from the field rewrites a known number as "Name <number>", matching
		// the contact even though it is stored as "080-2222-3333".
		assertEquals("Carol <08022223333>", destination().getText().toString());

		StringBuilder narrow = new StringBuilder();
		for (int i = 0; i < 140; i++) {
			narrow.append('a');
		}
		type(narrow);
		// 140 characters are cut to 135; below, 50 hiragana are cut to 45, and the cut shows the
		// over-length toast.
		assertEquals(135, editor().getPlainText(false).length());
		assertEquals("135/135", counter());
		StringBuilder wide = new StringBuilder();
		for (int i = 0; i < 50; i++) {
			wide.append('\u3042');
		}
		type(wide);
		assertEquals(45, editor().getPlainText(false).length());
		assertEquals("45/45", counter());
		assertEquals(app.getString(R.string.common_toast_over_text_length), ShadowToast.getTextOfLatestToast());
		// Accented letters and the extension table are in the GSM 7-bit alphabet; an acute a is not.
		type("{[10\u20ac]} ^~|\\ \u00a3\u00e9\u00dc\u00df\u03a9");
		// The counter counts one per character: the 18 characters typed show 18, even the 9 from
		// the extension table.
		assertEquals("18/135", counter());
		type("caf\u00e1");
		// The acute a is not GSM, so the 45 limit applies to all four characters.
		assertEquals("4/45", counter());

		type("");
		send();
		AppHost.idle(Duration.ofMillis(500));
		// After an empty send and a 500 ms wait, SmsManager still has no sent message.
		assertNull("nothing is sent without a message", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

		type("See you");
		send();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		PhoneHost.waitFor(() -> sms.getLastSentTextMessageParams() != null);
		assertEquals("08022223333", sms.getLastSentTextMessageParams().getDestinationAddress());
		// Firing the sent report with RESULT_OK finishes the screen and opens the thread for the
		// number sent to.
		sms.getLastSentTextMessageParams().getSentIntent().send(app, Activity.RESULT_OK, null);
		AppHost.idle(Duration.ofMillis(100));
		assertTrue(screen.isFinishing());
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(SMSThreadActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("08022223333", next.getStringExtra(SMSThreadActivity.INTENT_KEY_DESTINATION));
	}

	@Test
	public void sendAndBackUseTheNumberShownAfterItIsChanged() throws Exception {
		open();
		destination().requestFocus();
		destination().setText("0901111");
		editor().requestFocus();
		type("hello");
		destination().requestFocus();
		destination().setText("0902222");
		send();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		PhoneHost.waitFor(() -> sms.getLastSentTextMessageParams() != null);
		assertEquals("0902222", sms.getLastSentTextMessageParams().getDestinationAddress());
		// After a failed send report the screen is still used, and Back saves the draft under the
		// number now in the field.
		sms.getLastSentTextMessageParams().getSentIntent().send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		AppHost.idle(Duration.ofMillis(100));

		destination().setText("0903333");
		screen.onBackPressed();
		try (Cursor c = app.getContentResolver().query(ShortMessage.CONTENT_URI, ShortMessage.Columns.PROJECTION,
				"draft = 1 AND destination = '0903333'", null, null)) {
			assertEquals(1, c.getCount());
		}
	}

	@Test
	public void destinationPickedFromContacts() throws Exception {
		long erin = PhoneHost.contacts.addContact("Erin", null, "0903333");
		// Erin has one number and Dave two, so the pick fills Erin's directly but asks which of
		// Dave's to use.
		long dave = PhoneHost.contacts.addContact("Dave", null, "07011112222", "07033334444");
		open();
		screen.findViewById(R.id.new_sms_message_image_button_destination).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick result carries the contact's URI, built from the id that addContact returned.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, erin)));
		assertEquals("Erin <0903333>", destination().getText().toString());

		screen.findViewById(R.id.new_sms_message_image_button_destination).performClick();
		pick = shadowOf(screen).getNextStartedActivity();
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, dave)));
		assertEquals("Dave", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Item 1 is Dave's second number.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Dave <07033334444>", destination().getText().toString());
	}

	@Test
	public void draftOnBackAndQuoteAndDraftExtras() throws Exception {
		open();
		// The hyphens are stripped when the draft is saved, as the draft query for "09055556666"
		// shows.
		destination().setText("090-5555-6666");
		type("Back soon");
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		assertEquals(app.getString(R.string.new_sms_message_toast_saved_to_draft), ShadowToast.getTextOfLatestToast());
		long draft;
		try (Cursor c = app.getContentResolver().query(ShortMessage.CONTENT_URI, ShortMessage.Columns.PROJECTION,
				"draft = 1 AND destination = '09055556666'", null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			draft = c.getLong(ShortMessage.Columns.INDEX_ID);
			assertEquals("Back soon", c.getString(ShortMessage.Columns.INDEX_MESSAGE));
		}

		Intent intent = new Intent(app, NewMessageActivity.class);
		intent.putExtra(NewMessageActivity.INTENT_KEY_DRAFT_ID, draft);
		screen = Robolectric.buildActivity(NewMessageActivity.class, intent).setup().get();
		// The destination fills in after setup, so it is polled; the draft row is removed once it
		// has been opened.
		PhoneHost.waitFor(() -> "09055556666".equals(destination().getText().toString()));
		assertEquals("Back soon", editor().getPlainText(false));
		assertNull(SMSThreadActivityTest.row(draft));

		intent = new Intent(app, NewMessageActivity.class);
		// A quote extra puts its text straight into the editor.
		intent.putExtra(NewMessageActivity.INTENT_KEY_QUOTE_MESSAGE, "Quoted words");
		screen = Robolectric.buildActivity(NewMessageActivity.class, intent).setup().get();
		assertEquals("Quoted words", editor().getPlainText(false));
	}
}
