/*
 * Tests the terms screen that the splash opens on a first start. Agreeing stores the agreement
 * version and moves on to the thread list. Disagreeing and pressing back both close the screen
 * without storing anything. A load error while offline shows a retry panel, and retrying reloads
 * the page. Each test gets a freshly built screen from terms(), which prepares the host with the
 * companion app present and follows the activity the splash started.
 */
package com.fensafen.dcloud.decomessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fensafen.dcloud.decomessage.sms.AgreementActivity;
import com.fensafen.dcloud.decomessage.sms.SMSThreadSummaryActivity;
import com.fensafen.dcloud.decomessage.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AgreementTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The terms screen as the splash opens it on a first start, its page not yet loaded. */
	private AgreementActivity terms() throws Exception {
		// Installs and launches again on every call, so the second test can call terms() twice and
		// get a new screen each time.
		AppHost.install(true);
		AppHost.launch(null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(AgreementActivity.class, intent).setup().get();
	}

	private static WebView web(Activity terms) {
		// Relies on the child layout of SimpleWebView: the WebView at index 1 and, in the offline
		// test, the retry panel at index 2.
		SimpleWebView page = (SimpleWebView) ((ViewGroup) terms.findViewById(R.id.agreement_body_web)).getChildAt(0);
		return (WebView) page.getChildAt(1);
	}

	private static int buttons(Activity terms) {
		return terms.findViewById(R.id.agreement_btns_area).getVisibility();
	}

	@Test
	public void pageLoadsThenAgreeStoresTheVersionAndGoesOn() throws Exception {
		AgreementActivity terms = terms();
		assertEquals(app.getString(R.string.agreement_rules_url), shadowOf(web(terms)).getLastLoadedUrl());
		// The agree and disagree buttons stay hidden until the page reports that it has finished.
		assertEquals(View.GONE, buttons(terms));
		AppHost.finishPages(terms.getWindow().getDecorView());
		assertEquals(View.VISIBLE, buttons(terms));

		terms.findViewById(R.id.btn_agreement_agree).performClick();
		// Gives the main looper 10 ms so work the click posted gets to run.
		AppHost.idle(Duration.ofMillis(10));
		assertTrue(Utils.checkAgreementVersionCode(app));
		assertEquals(SMSThreadSummaryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(terms.isFinishing());
	}

	@Test
	public void notAgreeAndBackLeaveWithoutStoring() throws Exception {
		AgreementActivity terms = terms();
		AppHost.finishPages(terms.getWindow().getDecorView());
		terms.findViewById(R.id.btn_agreement_not_agree).performClick();
		AppHost.idle(Duration.ofMillis(10));
		assertTrue(terms.isFinishing());
		// Disagreeing finishes with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(terms).getResultCode());

		AgreementActivity again = terms();
		again.onBackPressed();
		AppHost.idle(Duration.ofMillis(10));
		assertTrue(again.isFinishing());
		// Checked after both ways out: neither stored the agreement version.
		assertFalse(Utils.checkAgreementVersionCode(app));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void offlineShowsTheRetryButtonThatReloads() throws Exception {
		AgreementActivity terms = terms();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored before the retry.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		WebView web = web(terms);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A failed load reports the error and then finishes the page, in that order.
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", shadowOf(web).getLastLoadedUrl());
		client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		SimpleWebView page = (SimpleWebView) web.getParent();
		// The retry button is the first child of the panel.
		View retry = ((ViewGroup) page.getChildAt(2)).getChildAt(0);
		assertEquals(View.VISIBLE, page.getChildAt(2).getVisibility());
		// After a failed load the terms buttons stay hidden.
		assertEquals(View.GONE, buttons(terms));

		shadowOf(cm).setActiveNetworkInfo(online);
		retry.performClick();
		// Retry reloads the page exactly once.
		assertEquals(1, shadowOf(web).getReloadInvocations());
		client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		// After a successful load the panel becomes INVISIBLE, not GONE, and the buttons appear.
		assertEquals(View.INVISIBLE, page.getChildAt(2).getVisibility());
		assertEquals(View.VISIBLE, buttons(terms));
	}
}
