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
import com.fensafen.dcloud.decomessage.sms.provider.ShortMessage;
import com.fensafen.dcloud.sdk.EmojiUtil;
import com.fensafen.dcloud.sdk.HostingHost;
import com.fensafen.dcloud.standin.HostingServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/** Deco messages through the hosting server: send, receive and retry of a failed restore. */
@RunWith(RobolectricTestRunner.class)
public class DecoSmsTest {
	private static final String ID = "[;DSmile00000000001]";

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
	public void sendsPlainTextWithHostingUrl() {
		final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		new SMSSender().sendShortMessage(app, null, "090-1234-5678", "Hi " + ID + " you", null);
		PhoneHost.waitFor(() -> sms.getLastSentTextMessageParams() != null);

		String text = sms.getLastSentTextMessageParams().getText();
		assertEquals("09012345678", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertTrue(text, text.matches("Hi = you" + Pattern.quote(server.getBaseUrl()) + "[0-9a-zA-Z]{10}"));
	}

	@Test
	public void receivingRestoresDecoMessage() {
		String sms = host("Hi " + ID + " you");
		long id = receive(sms);
		assertEquals(0, convertFlag(id));
		assertTrue(message(id), message(id).contains("Hi " + ID + " you"));
	}

	@Test
	public void retryRestoresWhatFailedWhileServerWasDown() throws Exception {
		String sms = host("Hi " + ID + " you");
		server.stop();
		long id = receive(sms);
		assertEquals(1, convertFlag(id));
		assertEquals(sms, message(id));

		server.start();
		Intent retry = new Intent(SMSReceiver.ACTION_RETRY_DECOMESSAGE);
		retry.putExtra("id", id);
		app.sendBroadcast(retry);
		PhoneHost.waitFor(() -> convertFlag(id) == 0);
		assertTrue(message(id), message(id).contains("Hi " + ID + " you"));
	}

	private String host(String message) {
		StringBuilder out = new StringBuilder();
		assertEquals(1, EmojiUtil.setDcloudMessage("key", message, out));
		return out.toString();
	}

	/** Delivers an SMS as the phone does (ordered SMS_RECEIVED with one UCS-2 SMS-DELIVER PDU); returns the new row's id. */
	private long receive(String body) {
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] {deliverPdu("09011112222", body)});
		intent.putExtra("format", "3gpp");
		app.sendOrderedBroadcast(intent, null);
		final long[] id = {-1};
		PhoneHost.waitFor(() -> (id[0] = lastId()) > 0);
		return id[0];
	}

	private static byte[] deliverPdu(String from, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00);                              // no SMSC address
		pdu.write(0x04);                              // SMS-DELIVER, no more messages
		pdu.write(from.length());
		pdu.write(0x81);                              // national number
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		pdu.write(0x00);                              // protocol id
		pdu.write(0x08);                              // UCS-2
		byte[] time = {0x42, 0x21, 0x61, 0x21, 0x43, 0x65, 0x00};
		pdu.write(time, 0, time.length);
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(text.length);
		pdu.write(text, 0, text.length);
		return pdu.toByteArray();
	}

	private long lastId() {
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
		return row(id).isMsgConvert ? 1 : 0;
	}
}
