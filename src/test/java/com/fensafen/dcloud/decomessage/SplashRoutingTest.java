/*
 * Checks where the splash screen sends a launch. With no agreement version stored, the splash
 * finishes and opens the agreement screen. Once the agreement is stored and install(false) is
 * used, it opens the install screen and marks the install check as shown on the application. After
 * install(true), it opens the conversation list and stores the default display method, or, given a
 * destination extra, opens that thread with the number and reply flag passed on.
 */
package com.fensafen.dcloud.decomessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.fensafen.dcloud.decomessage.sms.AgreementActivity;
import com.fensafen.dcloud.decomessage.sms.SMSThreadActivity;
import com.fensafen.dcloud.decomessage.sms.SMSThreadSummaryActivity;
import com.fensafen.dcloud.decomessage.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashRoutingTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Pops the next intent the app started, so each call uses up one; if nothing was started it
	 * returns null, and the following getComponent call throws.
	 */
	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void termsComeFirstThenTheInstallScreen() throws Exception {
		AppHost.install(false);
		// isFinishing on the returned splash shows it closes itself after routing to the terms.
		assertTrue(AppHost.launch(null).isFinishing());
		assertEquals(AgreementActivity.class.getName(), started().getComponent().getClassName());

		Utils.setAgreementVersionCode(app);
		AppHost.launch(null);
		assertEquals(DcloudInstallActivity.class.getName(), started().getComponent().getClassName());
		// Routing to the install screen also records on the application that the install check was
		// shown.
		assertTrue(((DecoMessageApplication) app).isInstallCheckShowed());
	}

	@Test
	public void readyAppOpensTheListOrTheNamedThreadWithDefaults() throws Exception {
		AppHost.install(true);
		Utils.setAgreementVersionCode(app);
		AppHost.launch(null);
		assertEquals(SMSThreadSummaryActivity.class.getName(), started().getComponent().getClassName());
		// The null default makes a missing key fail here, so this proves the launch wrote the
		// value "1".
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.preferences_display_method_key), null));

		// The splash's destination and reply extras come back out of the thread intent under
		// SMSThreadActivity's own keys.
		AppHost.launch(new Intent().putExtra(SplashActivity.INTENT_KEY_DESTINATION, "09011112222").putExtra(SplashActivity.INTENT_KEY_REPLY, true));
		Intent thread = started();
		assertEquals(SMSThreadActivity.class.getName(), thread.getComponent().getClassName());
		assertEquals("09011112222", thread.getStringExtra(SMSThreadActivity.INTENT_KEY_DESTINATION));
		assertTrue(thread.getBooleanExtra(SMSThreadActivity.INTENT_KEY_REPLY, false));
	}
}
