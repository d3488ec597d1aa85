/*
 * Tests the screen that the splash opens when the companion app is absent. The page loads with
 * JavaScript on, and its bridge object either opens the store link or moves on to the thread list.
 * Resuming after the companion app has been installed moves on without any input. setUp stores the
 * agreement version first so the splash skips the terms screen.
 */
package com.fensafen.dcloud.decomessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.fensafen.dcloud.decomessage.sms.SMSThreadSummaryActivity;
import com.fensafen.dcloud.decomessage.util.Utils;
import com.fensafen.dcloud.sdk.CompanionHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DcloudInstallTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<DcloudInstallActivity> controller;

	/** The install screen as the splash opens it when the companion app is missing. */
	@Before
	public void setUp() throws Exception {
		AppHost.install(false);
		// Without a stored agreement version the splash would open the terms screen instead of
		// this one.
		Utils.setAgreementVersionCode(app);
		AppHost.launch(null);
		// Builds the screen from the intent the splash started.
		controller = Robolectric.buildActivity(DcloudInstallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
	}

	private String nextStarted() {
		Intent next = shadowOf(app).getNextStartedActivity();
		// The store link is started by action and data with no component, so it is reported as
		// "action data".
		return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction() + " " + next.getData();
	}

	@Test
	public void pageObjectOpensTheStoreLinkOrTheList() {
		DcloudInstallActivity screen = controller.get();
		WebView web = (WebView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(app.getString(R.string.installcheck_html), shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// Fetches the object registered under the name the page's script calls.
		DcloudInstallActivity.AppJavaScriptObject page = (DcloudInstallActivity.AppJavaScriptObject) shadowOf(web).getJavascriptInterface("jsDcloudStartObj");

		page.installApp();
		assertEquals(Intent.ACTION_VIEW + " market://details?id=com.fensafen.dcloud.baseapp", nextStarted());
		// Opening the store link keeps this screen open.
		assertFalse(screen.isFinishing());

		page.closeActivity();
		assertEquals(SMSThreadSummaryActivity.class.getName(), nextStarted());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void goesOnByItselfOnceTheCompanionAppIsPresent() {
		// Pausing and then resuming mimics leaving for the store and returning.
		controller.pause();
		assertFalse(controller.get().isFinishing());
		// Installed while paused; the check for the companion app runs on resume.
		CompanionHost.install(app);
		controller.resume();
		assertTrue(controller.get().isFinishing());
		assertEquals(SMSThreadSummaryActivity.class.getName(), nextStarted());
	}
}
