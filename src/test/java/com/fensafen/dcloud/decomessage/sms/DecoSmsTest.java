/*
 * Tests deco messages. On send, emoji markup of the form "[;D...]" becomes "=" and a "-deco-" code
 * from the hosting server is added; on receipt the original text is restored. Each test installs
 * PhoneHost and a hosting server, and tearDown removes the server. Sends are read back from
 * Robolectric's SmsManager shadow. Receipts are simulated by an ordered SMS_RECEIVED broadcast
 * with a built PDU, and the newest row with message_type 2 is read. A restore that fails while the
 * server is down leaves isMsgConvert set until a retry broadcast succeeds.
 */
package com.fensafen.dcloud.decomessage.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;

import com.fensafen.dcloud.decomessage.PhoneHost;
import com.fensafen.dcloud.decomessage.SyncService;
import com.fensafen.dcloud.decomessage.sms.provider.ShortMessage;
import com.fensafen.dcloud.sdk.HostingHost;
import com.fensafen.dcloud.standin.HostingServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/** Deco messages through the hosting server: send, receive, retry of a failed restore and import. */
@RunWith(RobolectricTestRunner.class)
public class DecoSmsTest {
	private static final String ID = "[;DSmile00000000001]";
	/** Typed text with what the hosting must give back as it is: markup characters and line breaks. */
	private static final String TYPED = "Hi <you> & me\n" + ID + " bye";

	private Application app;
	private HostingServerStandIn server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		PhoneHost.install();
		server = HostingHost.install();
	}

	@After
	public void tearDown() {
		HostingHost.uninstall(server);
	}

	@Test
	public void sendsPlainTextWithShortenedHostingUrl() {
		// The hyphens are stripped from the number, giving "09012345678", and the markup is
		// replaced by "=" with a 10-character alphanumeric code after "-deco-".
		new SMSSender().sendShortMessage(app, null, "090-1234-5678", "Hi " + ID + " you", null);
		assertEquals("09012345678", lastSent().getDestinationAddress());
		assertTrue(lastSent().getText(), lastSent().getText().matches("Hi = you-deco-[0-9a-zA-Z]{10}"));
	}

	@Test
	public void longDecoMessagesLeaveAsOneSmsAndAreRestored() {
		// 130 GSM characters, and 44 Japanese characters with one emoji (the editor allows 135 and 45).
		for (String typed : new String[] {"a".repeat(129) + ID, "\u3042".repeat(44) + ID}) {
			String text = send(typed);
			assertTrue(text, text.matches(Pattern.quote(typed.replace(ID, "=")) + "-deco-[0-9a-zA-Z]{10}"));
			// All-ASCII text is delivered as a GSM PDU from SMSReceiverTest, and anything else as
			// the UCS-2 PDU built here.
			byte[] pdu = text.chars().allMatch(c -> c < 128) ? SMSReceiverTest.deliverPdu("09011112222", text, 1, 1, 1) : deliverPdu("09011112222", text);
			assertEquals(typed, message(receive(pdu)));
		}
	}

	@Test
	public void receivingRestoresDecoMessage() {
		long id = receive(send(TYPED));
		// A successful restore leaves the convert flag at 0.
		assertEquals(0, convertFlag(id));
		assertEquals(TYPED, message(id));
	}

	@Test
	public void retryRestoresWhatFailedWhileServerWasDown() throws Exception {
		String sms = send(TYPED);
		// The code already exists on the server, but stopping the server now makes the restore on
		// receipt fail.
		server.stop();
		long received = receive(sms);
		// The same SMS imported by sync from the phone's store of another number.
		PhoneHost.addSms(1, "09033334444", sms, 1000L);
		Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
		// Waits for the imported row, whose id must be above the directly received one.
		PhoneHost.waitFor(() -> lastId() > received);
		long imported = lastId();

		server.start();
		for (long id : new long[] {received, imported}) {
			// Both rows start with the flag set; each retry broadcast carries the row id as "id".
			assertEquals(1, convertFlag(id));
			Intent retry = new Intent(SMSReceiver.ACTION_RETRY_DECOMESSAGE);
			retry.putExtra("id", id);
			app.sendBroadcast(retry);
			PhoneHost.waitFor(() -> convertFlag(id) == 0);
			assertEquals(TYPED, message(id));
		}
	}

	@Test
	public void importedDecoMessageIsRestored() {
		PhoneHost.addSms(1, "09011112222", send(TYPED), 1000L);
		Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
		PhoneHost.waitFor(() -> lastId() > 0);
		assertEquals(TYPED, message(lastId()));
	}

	private static ShadowSmsManager.TextSmsParams lastSent() {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// The send happens in the background, so its parameters are polled for.
		PhoneHost.waitFor(() -> sms.getLastSentTextMessageParams() != null);
		return sms.getLastSentTextMessageParams();
	}

	/** Sends the typed text from this phone, as the thread screen does; returns the SMS text that left. */
	private String send(String typed) {
		// Clearing the last send makes lastSent wait for this send rather than return a previous
		// one.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		new SMSSender().sendShortMessage(app, null, "09011112222", typed, null);
		return lastSent().getText();
	}

	private long receive(String body) {
		return receive(deliverPdu("09011112222", body));
	}

	/** Delivers an SMS as the phone does (ordered SMS_RECEIVED with one SMS-DELIVER PDU); returns the new row's id. */
	private long receive(byte[] pdu) {
		// The id before delivery is kept, so only a row with a larger id counts as the new one.
		long last = lastId();
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] {pdu});
		intent.putExtra("format", "3gpp");
		app.sendOrderedBroadcast(intent, null);
		// A one-element array lets the lambda keep the id it saw when the wait ended.
		final long[] id = {-1};
		PhoneHost.waitFor(() -> (id[0] = lastId()) > last);
		return id[0];
	}

	/** A UCS-2 SMS-DELIVER PDU. */
	private static byte[] deliverPdu(String from, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00);                              // no SMSC address
		pdu.write(0x04);                              // SMS-DELIVER, no more messages
		pdu.write(from.length());
		pdu.write(0x81);                              // national number
		// Odd-length numbers are padded with an F nibble. Each pair is written with its digits
		// swapped, so "09" becomes byte 0x90.
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		pdu.write(0x00);                              // protocol id
		pdu.write(0x08);                              // UCS-2
		byte[] time = {0x42, 0x21, 0x61, 0x21, 0x43, 0x65, 0x00};
		pdu.write(time, 0, time.length);
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		// For UCS-2 the length field counts bytes: UTF-16BE gives two per character, so a
		// 61-character body writes 122.
		pdu.write(text.length);
		pdu.write(text, 0, text.length);
		return pdu.toByteArray();
	}

	private long lastId() {
		// Newest row with message_type 2, or -1 when there is none, which receive compares
		// against.
		try (Cursor c = app.getContentResolver().query(ShortMessage.CONTENT_URI, ShortMessage.Columns.PROJECTION, "message_type = 2", null, "_id DESC")) {
			return c != null && c.moveToFirst() ? c.getLong(ShortMessage.Columns.INDEX_ID) : -1;
		}
	}

	private ShortMessage row(long id) {
		Uri uri = ContentUris.withAppendedId(ShortMessage.CONTENT_URI, id);
		try (Cursor c = app.getContentResolver().query(uri, ShortMessage.Columns.PROJECTION, null, null, null)) {
			c.moveToFirst();
			return new ShortMessage(c);
		}
	}

	private String message(long id) {
		return row(id).message;
	}

	private int convertFlag(long id) {
		// isMsgConvert is shown as 1 or 0 so the tests can compare it as a number.
		return row(id).isMsgConvert ? 1 : 0;
	}
}
