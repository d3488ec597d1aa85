/*
 * Tests the sync service that copies the phone's SMS store into the app's own message provider.
 * Each test starts the service through Robolectric, changes the phone store through PhoneHost, and
 * polls until the app provider, the notification manager or the broadcasts show the result. A
 * phone row added or deleted while the service runs is copied or removed in the app. A sent
 * message imported at start gives no notification, while a received message added later gives one
 * notification and opens ReceiptNotificationActivity. A boot broadcast starts the service.
 */
package com.fensafen.dcloud.decomessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.fensafen.dcloud.decomessage.sms.ReceiptNotificationActivity;
import com.fensafen.dcloud.decomessage.sms.SMSReceiver;
import com.fensafen.dcloud.decomessage.sms.provider.ShortMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		PhoneHost.install();
	}

	/** App rows of a destination as "base_id|unread|message_type|message;". */
	private String rows(String destination) {
		// Rows are ordered by _id so the string is stable when several match. No match gives an
		// empty string, which the waits use both as not yet imported and as deleted.
		Cursor c = app.getContentResolver().query(ShortMessage.CONTENT_URI,
				new String[] { "base_id", "unread", "message_type", "message" }, "destination = ?",
				new String[] { destination }, "_id");
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(c.getLong(0)).append('|').append(c.getInt(1)).append('|').append(c.getInt(2)).append('|')
					.append(c.getString(3)).append(';');
		}
		c.close();
		return sb.toString();
	}

	@Test
	public void phoneStoreAdditionIsImportedAndDeletionMirrored() {
		// The service is started before the phone row exists, so this covers an addition made
		// while it runs.
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
		Uri phoneRow = PhoneHost.addSms(1, "0311112222", "from the phone", 1000L);
		long phoneId = ContentUris.parseId(phoneRow);

		PhoneHost.waitFor(() -> !rows("0311112222").isEmpty());
		// The app row keeps the phone row's id as base_id and is unread; phone type 1 arrives as
		// app message_type 2.
		assertEquals(phoneId + "|1|2|from the phone;", rows("0311112222"));

		// Deleting the phone row is expected to remove the app row as well, which the next wait
		// checks.
		app.getContentResolver().delete(phoneRow, null, null);
		PhoneHost.waitFor(() -> rows("0311112222").isEmpty());
		service.destroy();
	}

	@Test
	public void onlyAReceivedMessageImportedAloneNotifies() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Phone type 2 is a sent message, added before the service starts so it is picked up at
		// start.
		PhoneHost.addSms(2, "0311112222", "sent from the phone", 1000L);
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
		// Waiting for the refresh broadcast gives the import a point to have run before checking
		// that nothing was notified or started.
		PhoneHost.waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> SMSReceiver.ACTION_REFRESH_SCREEN.equals(i.getAction())));
		assertEquals(0, shadowOf(nm).size());
		assertNull(shadowOf(app).getNextStartedActivity());

		PhoneHost.addSms(1, "0311112222", "received on the phone", 2000L);
		// Exactly one notification is expected for the single received message.
		PhoneHost.waitFor(() -> shadowOf(nm).size() == 1);
		assertEquals(ReceiptNotificationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		service.destroy();
	}

	@Test
	public void bootStartsSyncService() {
		// Only the boot broadcast is sent; the wait polls until some service has been started.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		PhoneHost.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
