/*
 * Robolectric tests of the SMS receiver, fed with GSM PDUs built by hand. deliverPdu writes an
 * SMS-DELIVER with 7-bit text and a concatenation header, and statusReportPdu writes a delivered
 * status report; both are package-visible and reused by the other test classes. The tests
 * broadcast these the way the platform does. They then check the stored ShortMessage row, the
 * notification, the popup intent, the delivered flag, the toast, the refresh broadcasts, and
 * whether the sync service links the row to the phone's own copy instead of importing it again.
 * broadcastSent scans every broadcast recorded since the test began.
 */
package com.fensafen.dcloud.decomessage.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.fensafen.dcloud.decomessage.PhoneHost;
import com.fensafen.dcloud.decomessage.R;
import com.fensafen.dcloud.decomessage.SyncService;
import com.fensafen.dcloud.decomessage.sms.provider.ShortMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SMSReceiverTest {

	private static final String FROM = "09012345678";
	private static final byte[] SCTS = { 0x42, 0x50, 0x10, 0x21, 0x43, 0x65, 0x00 }; // 2024-05-01 12:34:56 UTC

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		PhoneHost.install();
	}

	/** TP-address: digit count, type 0x81, swapped semi-octets. */
	private static void address(ByteArrayOutputStream out, String number) {
		// The address length counts digits, not octets: "09012345678" writes 11.
		out.write(number.length());
		out.write(0x81);
		// An odd number of digits is padded with F: 11 digits become 12 characters, that is 6
		// octets.
		String d = number.length() % 2 == 0 ? number : number + "F";
		for (int i = 0; i < d.length(); i += 2) {
			// Each pair is written swapped and parsed as hex: "09" becomes 0x90, and the padded
			// last pair "8F" becomes 0xF8.
			out.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
		}
	}

	/** GSM SMS-DELIVER, 7-bit text (ASCII letters only) with a concatenation UDH (ref, total, seq). */
	static byte[] deliverPdu(String from, String text, int ref, int total, int seq) {
		// Fields are written in TP order: SMSC length, first octet, originating address, PID, DCS,
		// SCTS, user data length in septets, then the packed user data.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00); // no SMSC
		out.write(0x44); // SMS-DELIVER, UDHI
		address(out, from);
		out.write(0x00); // PID
		out.write(0x00); // DCS: GSM 7-bit
		out.write(SCTS, 0, SCTS.length);
		// Example: "Hello from " has 11 characters, giving 18 septets.
		int septets = 7 + text.length(); // 6 header octets + fill = 7 septets
		out.write(septets);
		// The user data is sized to ceil(septets × 7 / 8) octets: 18 septets give (126 + 7) / 8 =
		// 16 octets.
		byte[] ud = new byte[(septets * 7 + 7) / 8];
		// Header: length 5, IE 0 (concatenation with 8-bit reference), IE length 3, then
		// reference, total parts and sequence number, each cast to a byte.
		byte[] udh = { 5, 0, 3, (byte) ref, (byte) total, (byte) seq };
		System.arraycopy(udh, 0, ud, 0, udh.length);
		for (int i = 0; i < text.length(); i++) {
			// Characters start at septet 7, which is bit 49: the 6 header octets fill 48 bits and
			// one fill bit follows. Character values are used directly as septets, which is why
			// only ASCII letters are accepted.
			int bit = (7 + i) * 7;
			int v = text.charAt(i);
			// The low bits of the character go into the byte at bit / 8, shifted by bit % 8; bits
			// shifted past 8 are lost in the byte cast and written by the spill step below.
			ud[bit / 8] |= (byte) (v << (bit % 8));
			// A septet fits in its byte only when the shift is 0 or 1; otherwise the high part
			// goes into the next byte. Example: i = 2 gives bit 63, shift 7, so 1 bit lands in
			// byte 7 and v >> 1 goes into byte 8.
			if (1 < bit % 8) {
				ud[bit / 8 + 1] |= (byte) (v >> (8 - bit % 8));
			}
		}
		out.write(ud, 0, ud.length);
		return out.toByteArray();
	}

	/** GSM SMS-STATUS-REPORT: delivered (TP-ST 0). */
	static byte[] statusReportPdu(String to) {
		// Built from the same address and timestamp helpers as deliverPdu, but carries no user
		// data; TP-MR is fixed at 1.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00);
		out.write(0x06); // SMS-STATUS-REPORT
		out.write(0x01); // TP-MR
		address(out, to);
		out.write(SCTS, 0, SCTS.length);
		out.write(SCTS, 0, SCTS.length); // discharge time
		out.write(0x00); // TP-ST: received by the recipient
		return out.toByteArray();
	}

	private boolean broadcastSent(String action) {
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void twoPartMessageIsStoredOnceNotifiedShownAndRefreshed() {
		// The contact number has dashes while FROM has none, so the "Alice" title checks that the
		// number lookup matches the two forms.
		PhoneHost.contacts.addContact("Alice", null, "090-1234-5678");
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// Both parts share reference 7 with total 2 and sequence 1 and 2, and arrive in one pdus
		// array; they must be stored as one joined row.
		intent.putExtra("pdus", new byte[][] { deliverPdu(FROM, "Hello from ", 7, 2, 1), deliverPdu(FROM, "two parts", 7, 2, 2) });
		List<Intent> laterApp = new ArrayList<>();
		IntentFilter filter = new IntentFilter(intent.getAction());
		filter.setPriority(-1);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent received) {
				laterApp.add(received);
			}
		}, filter);
		// The first receiver listed for the intent is taken as the app's own; holding its monitor
		// makes any of its synchronized work wait until the broadcast has been sent and the main
		// looper idled.
		BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(intent).get(0);
		synchronized (receiver) { // holds the receiver's own work until the broadcast has gone on
			app.sendOrderedBroadcast(intent, null);
			ShadowLooper.idleMainLooper();
		}
		// The refresh broadcast marks the end of the receiver's background work; the extra looper
		// idle lets any further ordered delivery happen before laterApp is checked.
		PhoneHost.waitFor(() -> broadcastSent(SMSReceiver.ACTION_REFRESH_SCREEN));
		ShadowLooper.idleMainLooper();
		assertTrue(laterApp.isEmpty());

		Cursor c = app.getContentResolver().query(ShortMessage.CONTENT_URI, ShortMessage.Columns.PROJECTION,
				"destination = ?", new String[] { FROM }, null);
		// Exactly one row for FROM, despite two PDUs.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		ShortMessage msg = new ShortMessage(c);
		c.close();
		assertEquals("Hello from two parts", msg.message);
		assertEquals(ShortMessage.MESSAGE_TYPE_RECEIVED, msg.messageType);
		assertTrue(msg.isUnread);
		// A fixed value is asserted, so the timestamp must come from the SCTS in the PDUs and not
		// from the time of receipt.
		assertEquals(1714566896000L, msg.timestamp);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under the id R.string.app_name.
		Notification n = shadowOf(nm).getNotification(R.string.app_name);
		assertEquals("Alice", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Hello from two parts", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(ReceiptNotificationActivity.class.getName(), popup.getComponent().getClassName());
		// The popup intent carries the parsed ShortMessage under "intent_key_short_message", with
		// the contact's display name already filled in.
		assertEquals("Alice", ((ShortMessage) popup.getParcelableExtra("intent_key_short_message")).displayName);
	}

	@Test
	public void deliveryReportMarksMessageDelivered() {
		// The read-receipt setting is on, under which the delivery report is expected to show the
		// read_receipt_message toast checked at the end.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.preferences_read_receipt_key), true).commit();
		ContentValues values = new ContentValues();
		values.put("message_type", ShortMessage.MESSAGE_TYPE_SEND);
		values.put("destination", FROM);
		values.put("message", "sent");
		values.put("delivered", 0);
		values.put("draft", 0);
		// A sent, undelivered row; its id goes with the report as INTENT_KEY_MESSAGE_ID, so the
		// report marks that row.
		long id = ContentUris.parseId(app.getContentResolver().insert(ShortMessage.CONTENT_URI, values));

		Intent intent = new Intent(SMSSender.ACTION_SMS_DELIVERY);
		intent.putExtra(SMSSender.INTENT_KEY_MESSAGE_ID, id);
		intent.putExtra("pdu", statusReportPdu(FROM));
		// A plain broadcast, not an ordered one; idling the main looper runs the receiver before
		// the checks.
		app.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();

		Uri uri = ContentUris.withAppendedId(ShortMessage.CONTENT_URI, id);
		Cursor c = app.getContentResolver().query(uri, ShortMessage.Columns.PROJECTION, null, null, null);
		c.moveToFirst();
		assertTrue(new ShortMessage(c).isDelivered);
		c.close();
		assertEquals(app.getString(R.string.read_receipt_message), ShadowToast.getTextOfLatestToast());
		// A delivery report asks for ACTION_REFRESH_TARGET_MSG, the update of one message, rather
		// than a full screen refresh.
		assertTrue(broadcastSent(SMSReceiver.ACTION_REFRESH_TARGET_MSG));
	}

	@Test
	public void receivedMessageIsLinkedToThePhonesCopyNotImportedTwice() {
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new byte[][] { deliverPdu(FROM, "Hi", 8, 1, 1) });
		app.sendOrderedBroadcast(intent, null);
		PhoneHost.waitFor(() -> broadcastSent(SMSReceiver.ACTION_REFRESH_SCREEN));

		// The phone's own copy of the same message, with type 1, text "Hi" and timestamp 1000,
		// then one run of SyncService.
		long phoneId = ContentUris.parseId(PhoneHost.addSms(1, FROM, "Hi", 1000L));
		Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
		// Waits until the row is linked to phoneId or a second row has appeared (a comma in the
		// list), so a duplicate import fails the assertion instead of hanging the wait.
		PhoneHost.waitFor(() -> baseIds().equals("[" + phoneId + "]") || baseIds().contains(","));
		assertEquals("[" + phoneId + "]", baseIds());
	}

	/**
	 * The base_id of every FROM row, ordered by _id and formatted like "[12]" for one row or
	 * "[0,12]" for two.
	 */
	private String baseIds() {
		Cursor c = app.getContentResolver().query(ShortMessage.CONTENT_URI, new String[] { "base_id" },
				"destination = ?", new String[] { FROM }, "_id");
		StringBuilder sb = new StringBuilder("[");
		while (c.moveToNext()) {
			// A comma goes before every id but the first, which is when the builder holds more
			// than just "[".
			sb.append(sb.length() > 1 ? "," : "").append(c.getLong(0));
		}
		c.close();
		return sb.append(']').toString();
	}
}
