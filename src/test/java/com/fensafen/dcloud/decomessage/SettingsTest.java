/*
 * Runs one full round trip through the settings screen. It puts a received message in the app's
 * message provider, launches the app at that number's thread, and opens settings from the thread's
 * menu. It then flips all four check boxes, picks new display and font values, and checks both the
 * screen summaries and what SMSSettings reads back. Last, it hands the settings result back to the
 * thread and checks that the counter, the editor scale and the row layout follow the new values.
 */
package com.fensafen.dcloud.decomessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ListView;

import com.fensafen.dcloud.decomessage.sms.SMSSettings;
import com.fensafen.dcloud.decomessage.sms.SMSSettingsActivity;
import com.fensafen.dcloud.decomessage.sms.SMSThreadActivity;
import com.fensafen.dcloud.decomessage.sms.provider.ShortMessage;
import com.fensafen.dcloud.decomessage.util.Utils;
import com.fensafen.dcloud.sdk.EmojiEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Used both as the stored row's destination and as the launch extra, so the thread that opens
	 * is the one holding the seeded message.
	 */
	private static final String FROM = "09011112222";

	@Test
	public void settingsAreShownStoredAndAppliedOnReturnToTheThread() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppHost.install(true);
		// Storing the agreement version lets the splash skip the terms screen; SplashRoutingTest
		// shows that without it the agreement screen opens instead.
		Utils.setAgreementVersionCode(app);
		ContentValues values = new ContentValues();
		// A received row with draft 0 is what the thread shows as a received balloon, which is
		// checked before and after the change.
		values.put("message_type", ShortMessage.MESSAGE_TYPE_RECEIVED);
		values.put("destination", FROM);
		values.put("message", "Hello");
		values.put("draft", 0);
		app.getContentResolver().insert(ShortMessage.CONTENT_URI, values);
		Intent extras = new Intent().putExtra(SplashActivity.INTENT_KEY_DESTINATION, FROM);
		AppHost.launch(extras);
		SMSThreadActivity thread = (SMSThreadActivity) AppHost.followStarted();
		// The message row is read at index 1, so the wait needs at least two children in the list.
		PhoneHost.waitFor(() -> threadList(thread).getChildCount() > 1);
		assertNotNull(threadList(thread).getChildAt(1).findViewById(R.id.sms_thread_row_received_message_balloon));

		shadowOf(thread).clickMenuItem(R.id.menu_seting);
		// Settings is started for a result, and the request is kept so its intent can be handed
		// back to the thread at the end.
		ShadowActivity.IntentForResult request = shadowOf(thread).getNextStartedActivityForResult();
		assertEquals(SMSSettingsActivity.class.getName(), request.intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so the preferences exist
		// before findPreference is called.
		ActivityController<SMSSettingsActivity> controller = Robolectric.buildActivity(SMSSettingsActivity.class, request.intent).setup();
		SMSSettingsActivity settingsScreen = controller.get();

		SMSSettings settings = new SMSSettings();
		// Each box is inverted from its starting state. The asserts after the loop show those
		// states were: read receipt off, automatic acquisition on, receipt notification on,
		// remaining characters off.
		for (int key : new int[] { R.string.preferences_read_receipt_key, R.string.preferences_automatic_acquisition_key,
				R.string.preferences_receipt_notification_key, R.string.preferences_remaining_characters_displayed_key }) {
			CheckBoxPreference box = (CheckBoxPreference) settingsScreen.findPreference(app.getString(key));
			box.setChecked(!box.isChecked());
		}
		assertTrue(settings.getReadReceipt(app));
		assertFalse(settings.getAutomaticAcquisition(app));
		assertFalse(settings.getReceiptNotification(app));
		assertTrue(settings.getRemainingCharactersDisplayed(app));

		ListPreference display = (ListPreference) settingsScreen.findPreference(app.getString(R.string.preferences_display_method_key));
		ListPreference font = (ListPreference) settingsScreen.findPreference(app.getString(R.string.preferences_text_font_size_key));
		// The summary starts at entry 1, which matches the default value "1" that the splash
		// stores on a ready launch.
		assertEquals(display.getEntries()[1], display.getSummary());
		// Value "2" is entry index 2 and reads back as SMS_DISPLAY_METHOD_THREAD_WITH_IMAGE, while
		// font value "0" is entry 0 and reads back as SMS_TEXT_FONT_SIZE_LARGE, as the asserts
		// below check.
		display.setValue("2");
		font.setValue("0");
		assertEquals(display.getEntries()[2], display.getSummary());
		assertEquals(font.getEntries()[0], font.getSummary());
		assertEquals(SMSSettings.SMS_DISPLAY_METHOD_THREAD_WITH_IMAGE, settings.getDisplayMethod(app));
		assertEquals(SMSSettings.SMS_TEXT_FONT_SIZE_LARGE, settings.getTextFontSize(app));
		// The result code is already RESULT_OK while the screen is still open, before it is
		// destroyed.
		assertEquals(Activity.RESULT_OK, shadowOf(settingsScreen).getResultCode());
		controller.pause().stop().destroy();

		// Back on the thread: counter shown, large text, thread rows.
		EmojiEditText editor = thread.findViewById(R.id.sms_editor_edit_text_message);
		// The thread only sees the new settings through this result, given with the original
		// request intent and the settings screen's result intent.
		shadowOf(thread).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(settingsScreen).getResultIntent());
		assertEquals(View.VISIBLE, thread.findViewById(R.id.sms_editor_text_view_message_length).getVisibility());
		// The editor scale must match what Utils.getDisplayScale derives from the stored settings,
		// within 0.001.
		assertEquals(Utils.getDisplayScale(app, settings), editor.getScale(), 0.001f);
		PhoneHost.waitFor(() -> threadList(thread).getChildCount() > 1);
		// The short idle lets the reloaded rows rebuild before row 1 is inspected.
		AppHost.idle(Duration.ofMillis(100));
		// With the thread-with-image display, row 1 no longer contains the received balloon view
		// it had before.
		assertNull(threadList(thread).getChildAt(1).findViewById(R.id.sms_thread_row_received_message_balloon));
	}

	private static ListView threadList(SMSThreadActivity thread) {
		return thread.findViewById(R.id.sms_thread_list_view);
	}
}
