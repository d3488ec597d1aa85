/*
 * Tests the conversation list reached by a normal launch: its rows, the header and title buttons,
 * the long-press menu, drafts and the search bar. setUp seeds two received messages for a number
 * saved as the contact Alice, and a multi-line message with markup characters for a second number.
 * It also adds a draft for a third number and a draft with no number, launches the app, and waits
 * until both received conversations are listed. Helpers find a row by destination in the adapter
 * and build its view, read text fields, wait for the next real alert dialog, pop the next
 * started-for-result intent, and look up a row id in the app provider.
 */
package com.fensafen.dcloud.decomessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fensafen.dcloud.decomessage.sms.NewMessageActivity;
import com.fensafen.dcloud.decomessage.sms.SMSThreadActivity;
import com.fensafen.dcloud.decomessage.sms.SMSThreadSummaryActivity;
import com.fensafen.dcloud.decomessage.sms.provider.ShortMessage;
import com.fensafen.dcloud.decomessage.util.Utils;
import com.fensafen.dcloud.sdk.EmojiEditText;
import com.fensafen.dcloud.sdk.EmojiSpans;
import com.fensafen.dcloud.sdk.EmojiTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The conversation list and its search, reached from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ThreadSummaryTest {

	private static final String ALICE = "09011112222";
	private static final String OTHER = "08033334444";
	private static final String BOB = "07055556666";
	/**
	 * Used inside "[;D...]" markup in a message body, which the list shows as a single image span.
	 */
	private static final String SMILE = "Smile00000000001";

	private final Application app = RuntimeEnvironment.getApplication();
	private SMSThreadSummaryActivity list;
	private ListView listView;

	@Before
	public void setUp() throws Exception {
		AppHost.install(true);
		Utils.setAgreementVersionCode(app);
		PhoneHost.contacts.addContact("Alice", null, ALICE);
		PhoneHost.addSms(1, ALICE, "Hi", 1000L);
		// The later of Alice's two messages, so its text, with the markup, is the one shown on her
		// row.
		PhoneHost.addSms(1, ALICE, "See [;D" + SMILE + "]", 2000L);
		// The newline and the markup characters are checked later to come through unchanged when
		// this message is quoted.
		PhoneHost.addSms(1, OTHER, "Call me\nat 5 <ok> &", 3000L);
		// Both drafts are stamped 4000, later than every received message.
		draft(BOB, "unsent words");
		draft("", "no number yet");
		AppHost.launch(null);
		list = (SMSThreadSummaryActivity) AppHost.followStarted();
		listView = list.findViewById(R.id.sms_thread_summary_list_view);
		// Positions above 0 mean the rows were found past the header; -1 means not yet listed.
		PhoneHost.waitFor(() -> position(OTHER) > 0 && position(ALICE) > 0);
	}

	/** Saves a draft the way New message does on Back. */
	private void draft(String destination, String message) {
		// A draft is stored as message_type 1 with draft 1 and unread 0.
		ContentValues values = new ContentValues();
		values.put("message_type", 1);
		values.put("destination", destination);
		values.put("timestamp", 4000L);
		values.put("message", message);
		values.put("draft", 1);
		values.put("unread", 0);
		app.getContentResolver().insert(ShortMessage.CONTENT_URI, values);
	}

	private int position(String destination) {
		// Index 0 is the header, which opens New message when clicked, so the search starts at 1;
		// it returns -1 when no row has the destination.
		for (int i = 1; i < listView.getAdapter().getCount(); i++) {
			if (destination.equals(((ShortMessage) listView.getAdapter().getItem(i)).destination)) {
				return i;
			}
		}
		return -1;
	}

	private View row(String destination) {
		// Builds a new view from the adapter on each call with no view to reuse, so it fails if
		// the destination is not listed.
		return listView.getAdapter().getView(position(destination), null, listView);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Waits for an alert dialog other than the one passed in and skips any progress dialog shown
	 * in between, so only the result dialog is returned.
	 */
	private static AlertDialog dialogAfter(Dialog before) {
		PhoneHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Pops the next intent started for a result and checks its request code before returning the
	 * class it targets.
	 */
	private String startedFor(int requestCode) {
		ShadowActivity.IntentForResult next = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(requestCode, next.requestCode);
		return next.intent.getComponent().getClassName();
	}

	/**
	 * Returns the first matching row's id; each destination used with it has exactly one row.
	 */
	private long idOf(String destination) {
		Cursor c = app.getContentResolver().query(ShortMessage.CONTENT_URI, new String[] {"_id"}, "destination = ?", new String[] {destination}, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	@Test
	public void rowsShowNameOrNumberCountsTimeOrDraftAndDecoMessage() {
		View alice = row(ALICE);
		// The contact name fills in after the view is built, so it is polled on the same view.
		PhoneHost.waitFor(() -> "Alice".equals(text(alice, R.id.sms_thread_summray_destination)));
		// Alice has two stored messages and shows "(2/2)"; OTHER shows "(1/1)" and the numberless
		// draft "(0/0)".
		assertEquals("(2/2)", text(alice, R.id.sms_thread_summray_message_count));
		// The time shown is the one from the newer message, 2000.
		assertEquals(Utils.getTimestamp(2000L), text(alice, R.id.sms_thread_summray_timestamp));
		// The text sits in the EmojiTextView's first child, where the markup has become one object
		// replacement character carrying a DCloudImageSpan.
		TextView message = (TextView) ((EmojiTextView) alice.findViewById(R.id.sms_thread_summray_message)).getChildAt(0);
		assertEquals("See \uFFFC", message.getText().toString());
		assertEquals(1, ((Spanned) message.getText()).getSpans(0, 5, EmojiSpans.DCloudImageSpan.class).length);

		View other = row(OTHER);
		assertEquals(OTHER, text(other, R.id.sms_thread_summray_destination));
		assertEquals("(1/1)", text(other, R.id.sms_thread_summray_message_count));

		View bob = row(BOB);
		// A draft row shows the draft label in red where the time would go.
		assertEquals(app.getString(R.string.sms_thread_summary_list_row_draft), text(bob, R.id.sms_thread_summray_timestamp));
		assertEquals(Color.RED, ((TextView) bob.findViewById(R.id.sms_thread_summray_timestamp)).getCurrentTextColor());
		assertEquals("(0/0)", text(row(""), R.id.sms_thread_summray_message_count));
		// Both drafts, stamped 4000, are listed above OTHER, stamped 3000.
		assertTrue(position("") < position(OTHER) && position(BOB) < position(OTHER));

		// A phone message added after launch must still show up in the open list.
		PhoneHost.addSms(1, "06077778888", "brand new", 5000L);
		PhoneHost.waitFor(() -> position("06077778888") > 0);
	}

	@Test
	public void headerAndTitleButtonOpenNewMessage() {
		// The header row and the right title button each start New message with request code 1.
		listView.getAdapter().getView(0, null, listView).performClick();
		assertEquals(NewMessageActivity.class.getName(), startedFor(1));
		list.findViewById(R.id.sms_titlebar_image_button_right).performClick();
		assertEquals(NewMessageActivity.class.getName(), startedFor(1));
	}

	@Test
	public void longPressMenuRepliesQuotesDialsAddsContactAndDeletesThread() {
		View alice = row(ALICE);
		PhoneHost.waitFor(() -> "Alice".equals(text(alice, R.id.sms_thread_summray_destination)));
		alice.performLongClick();
		assertEquals("Alice", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Alice's menu lists four items; OTHER, a number with no contact, is used below for items
		// 0 to 4.
		assertEquals(4, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());

		// Slot 0 is null because item 0 is delete, tested after the loop since it opens a confirm
		// dialog rather than an activity.
		String[] expected = {null, SMSThreadActivity.class.getName(), NewMessageActivity.class.getName(),
				Intent.ACTION_DIAL + " tel:" + OTHER, Intent.ACTION_INSERT_OR_EDIT + " " + OTHER};
		for (int item = 1; item < expected.length; item++) {
			// A new long press before each item gives a fresh menu to click.
			row(OTHER).performLongClick();
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(OTHER, shadowOf(menu).getTitle().toString());
			shadowOf(menu).clickOnItem(item);
			Intent next = shadowOf(list).getNextStartedActivity();
			// Intents with a component give the class name. The others give their action plus the
			// data URI, as for dial with "tel:", or else the "phone" extra, as for insert-or-edit.
			String seen = next.getComponent() != null ? next.getComponent().getClassName()
					: next.getAction() + " " + (next.getData() != null ? next.getData() : next.getStringExtra("phone"));
			assertEquals(expected[item], seen);
			if (item == 1) {
				assertEquals(OTHER, next.getStringExtra(SMSThreadActivity.INTENT_KEY_DESTINATION));
				assertTrue(next.getBooleanExtra(SMSThreadActivity.INTENT_KEY_REPLY, false));
			} else if (item == 2) {
				// Quote starts New message with the text, and the editor must hold it exactly,
				// newline and markup characters included.
				NewMessageActivity quoted = Robolectric.buildActivity(NewMessageActivity.class, next).setup().get();
				assertEquals("Call me\nat 5 <ok> &", ((EmojiEditText) quoted.findViewById(R.id.sms_editor_edit_text_message)).getPlainText(false));
			}
		}

		row(OTHER).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// In this confirm dialog, the negative button is the one that carries out the delete.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		PhoneHost.waitFor(() -> app.getString(R.string.delete_thread_success).equals(ShadowToast.getTextOfLatestToast()));
		PhoneHost.waitFor(() -> position(OTHER) < 0);
		// The delete also reaches the phone's own SMS store: no rows remain there for OTHER's
		// address.
		Cursor phone = app.getContentResolver().query(Uri.parse("content://sms"), null, "address = ?", new String[] {OTHER}, null);
		assertEquals(0, phone.getCount());
		phone.close();
	}

	@Test
	public void draftWithoutNumberOpensInNewMessageAndDeletes() {
		long id = idOf("");
		// A draft with no number opens New message with its draft id rather than a thread.
		row("").performClick();
		ShadowActivity.IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(id, open.intent.getLongExtra(NewMessageActivity.INTENT_KEY_DRAFT_ID, -1));

		// A long press on it skips the menu and goes straight to a confirm titled with the draft's
		// text.
		row("").performLongClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("no number yet", shadowOf(confirm).getTitle().toString());
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		PhoneHost.waitFor(() -> app.getString(R.string.sms_thread_summary_delete_draft_success).equals(ShadowToast.getTextOfLatestToast()));
		PhoneHost.waitFor(() -> position("") < 0);
	}

	/**
	 * Native graphics mode is needed because the result dialog is drawn into a bitmap and a pixel
	 * is read back below.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void searchBarFindsMessagesAndOpensTheThreadAtTheHit() {
		// The left title button swaps the title bar for the search bar.
		list.findViewById(R.id.sms_titlebar_image_button_left).performClick();
		assertEquals(View.VISIBLE, list.findViewById(R.id.sms_searchbar).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.sms_titlebar).getVisibility());
		EditText word = list.findViewById(R.id.sms_searchbar_edit_text);
		word.setText("call");
		Dialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The keyboard's search action starts the search just like the search button.
		word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AlertDialog result = dialogAfter(before);
		assertEquals(String.format(app.getString(R.string.sms_thread_summary_search_result_title), "call"), shadowOf(result).getTitle().toString());
		// Only OTHER's "Call me" matches "call", which shows the search ignores case.
		assertEquals(1, result.getListView().getAdapter().getCount());
		// The row's name stands out from the dialog drawn beside it.
		TextView name = result.getListView().getChildAt(0).findViewById(R.id.sms_thread_summray_search_destination);
		View decor = result.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		int[] at = new int[2];
		name.getLocationInWindow(at);
		// Samples a pixel 2 px inside the name view's right edge at mid height; its luminance must
		// differ from the name's text colour by more than 0.5.
		int beside = shot.getPixel(at[0] + name.getWidth() - 2, at[1] + name.getHeight() / 2);
		assertTrue(Math.abs(Color.luminance(beside) - Color.luminance(name.getCurrentTextColor())) > 0.5f);
		result.getListView().getAdapter().getView(0, null, result.getListView()).performClick();
		ShadowActivity.IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(SMSThreadActivity.class.getName(), open.intent.getComponent().getClassName());
		assertEquals(OTHER, open.intent.getStringExtra(SMSThreadActivity.INTENT_KEY_DESTINATION));
		// The thread is opened at the hit through OTHER's row id and the search word.
		assertEquals(idOf(OTHER), open.intent.getLongExtra(SMSThreadActivity.INTENT_KEY_SEARCH_ID, -1));
		assertEquals("call", open.intent.getStringExtra(SMSThreadActivity.INTENT_KEY_SEARCH_WORD));

		// Back closes the search bar, brings back the title bar and clears the word.
		list.onBackPressed();
		assertEquals(View.VISIBLE, list.findViewById(R.id.sms_titlebar).getVisibility());
		assertEquals("", word.getText().toString());
	}

	@Test
	public void emptyWordShowsItsToastAndNoHitItsDialog() {
		list.findViewById(R.id.sms_titlebar_image_button_left).performClick();
		// Searching with an empty word shows a toast rather than a dialog.
		list.findViewById(R.id.sms_searchbar_image_button).performClick();
		assertEquals(app.getString(R.string.sms_thread_summary_search_edit_text_empty), ShadowToast.getTextOfLatestToast());

		((EditText) list.findViewById(R.id.sms_searchbar_edit_text)).setText("unsent");
		Dialog before = ShadowAlertDialog.getLatestAlertDialog();
		list.findViewById(R.id.sms_searchbar_image_button).performClick();
		AlertDialog result = dialogAfter(before);
		assertEquals(app.getString(R.string.sms_thread_summary_search_result_no_item), shadowOf(result).getMessage().toString());
		// The no-hit dialog has a positive button to close it.
		assertNotNull(result.getButton(AlertDialog.BUTTON_POSITIVE));
	}
}
