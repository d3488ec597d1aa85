/*
 * Robolectric test of the popup started when an SMS arrives. receive() broadcasts a one-part PDU
 * from SMSReceiverTest.deliverPdu and waits until the app has sent one more ACTION_REFRESH_SCREEN
 * broadcast. It then returns the next started activity, which must be the popup or null. The test
 * builds the popup from that intent and checks the contact's name and the message. It feeds a
 * second message to the same popup through newIntent and follows the open and reply buttons
 * through the splash to the conversation, comparing their keyboard modes. Last, it turns the popup
 * setting off.
 */
package com.fensafen.dcloud.decomessage.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.TextView;

import com.fensafen.dcloud.decomessage.AppHost;
import com.fensafen.dcloud.decomessage.PhoneHost;
import com.fensafen.dcloud.decomessage.R;
import com.fensafen.dcloud.decomessage.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReceiptPopupTest {

	/**
	 * Added as contact "Bob" in the test, so the popup shows that name rather than the number.
	 */
	private static final String FROM = "09033334444";

	private Application app;
	/**
	 * Pre-incremented in receive, so the messages of a test use concatenation references 1, 2, 3
	 * and so on.
	 */
	private int ref;

	/** Receives a one-part SMS from FROM; returns the popup intent the app started, or null. */
	private Intent receive(String text) {
		// Broadcasts recorded by the shadow pile up over the test, so the count is taken first,
		// and waiting for a higher count detects this message's refresh and not an earlier one.
		int refreshes = refreshCount();
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new byte[][] { SMSReceiverTest.deliverPdu(FROM, text, ++ref, 1, 1) });
		app.sendOrderedBroadcast(intent, null);
		PhoneHost.waitFor(() -> refreshCount() > refreshes);
		Intent next = shadowOf(app).getNextStartedActivity();
		// A null return is allowed for the case where the popup setting is off; any started
		// activity must be ReceiptNotificationActivity.
		assertTrue(next == null || ReceiptNotificationActivity.class.getName().equals(next.getComponent().getClassName()));
		return next;
	}

	private int refreshCount() {
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			n += SMSReceiver.ACTION_REFRESH_SCREEN.equals(i.getAction()) ? 1 : 0;
		}
		return n;
	}

	/**
	 * Text of the TextView with the given id in the popup; a ClassCastException arises if the id
	 * is not a TextView.
	 */
	private static String text(Activity popup, int id) {
		return ((TextView) popup.findViewById(id)).getText().toString();
	}

	/** Taps a popup button and follows the splash to the screen it opens. */
	private SMSThreadActivity follow(Activity popup, int button) throws Exception {
		// The button must finish the popup. The first started activity is the splash, 1100 ms of
		// idling lets it move on, and the next one must be the conversation for FROM.
		popup.findViewById(button).performClick();
		assertTrue(popup.isFinishing());
		AppHost.followStarted();
		AppHost.idle(Duration.ofMillis(1100));
		SMSThreadActivity thread = (SMSThreadActivity) AppHost.followStarted();
		assertEquals(FROM, thread.getIntent().getStringExtra(SMSThreadActivity.INTENT_KEY_DESTINATION));
		return thread;
	}

	@Test
	public void popupShowsClosesOpensRepliesAndIsReused() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AppHost.install(true);
		Utils.setAgreementVersionCode(app);
		PhoneHost.contacts.addContact("Bob", null, FROM);
		AppHost.launch(null);
		AppHost.followStarted();

		Intent first = receive("First");
		// Robolectric only records started intents, so the popup is built and set up from the
		// recorded intent by hand.
		ActivityController<ReceiptNotificationActivity> controller = Robolectric.buildActivity(ReceiptNotificationActivity.class, first).setup();
		Activity popup = controller.get();
		assertEquals("Bob", text(popup, R.id.receipt_notification_display_name));
		assertEquals("First", text(popup, R.id.receipt_notification_message));

		// A second message while the popup is up goes to the same popup.
		Intent second = receive("Second");
		// The second popup intent carries FLAG_ACTIVITY_SINGLE_TOP, so it goes to the showing
		// popup through newIntent, which the controller reproduces; the same popup then shows
		// "Second".
		assertTrue((second.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
		controller.newIntent(second);
		assertEquals("Second", text(popup, R.id.receipt_notification_message));
		// The delete button closes the popup without starting any other screen.
		popup.findViewById(R.id.receipt_notification_delete).performClick();
		assertTrue(popup.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());

		popup = Robolectric.buildActivity(ReceiptNotificationActivity.class, receive("Third")).setup().get();
		SMSThreadActivity thread = follow(popup, R.id.receipt_notification_indication);
		assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN,
				thread.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);

		popup = Robolectric.buildActivity(ReceiptNotificationActivity.class, receive("Fourth")).setup().get();
		thread = follow(popup, R.id.receipt_notification_reply);
		assertFalse(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
				== (thread.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE));

		// With the setting off, a message shows no popup.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.preferences_receipt_notification_key), false).commit();
		// receive still waits for the refresh broadcast, so null here means the message was
		// handled but no popup was started.
		assertNull(receive("Fifth"));
	}
}
