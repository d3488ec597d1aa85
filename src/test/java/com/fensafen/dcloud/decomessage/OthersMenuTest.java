/*
 * Works through the four rows of the Others dialog, opened from the thread list's options menu.
 * Row 0 opens a link, row 1 opens a new message filled with an invitation text, row 2 shows the
 * terms in a dialog, and row 3 shows the version. choose() opens the menu, checks the dialog
 * title, clicks a row and returns any dialog that row opened. The single test sets the app and
 * list fields that choose() reads.
 */
package com.fensafen.dcloud.decomessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.fensafen.dcloud.decomessage.sms.NewMessageActivity;
import com.fensafen.dcloud.decomessage.sms.SMSThreadSummaryActivity;
import com.fensafen.dcloud.decomessage.util.Utils;
import com.fensafen.dcloud.sdk.EmojiEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OthersMenuTest {

	private Application app;
	private Activity list;

	/** Opens Others from the options menu and picks the row; returns the dialog it left, if any. */
	private AlertDialog choose(int which) {
		shadowOf(list).clickMenuItem(R.id.menu_other);
		AlertDialog others = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.others_dialog_title), shadowOf(others).getTitle().toString());
		shadowOf(others).clickOnItem(which);
		AppHost.idle(Duration.ofMillis(10));
		// If the row opened no dialog, the latest dialog is still the Others dialog and null is
		// returned, as for rows 0 and 1.
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		return latest == others ? null : latest;
	}

	/**
	 * Depth-first search that checks the view itself and then its children in order; returns the
	 * first match, or null if there is none.
	 */
	private static <T extends View> T find(View view, Class<T> cls) {
		if (cls.isInstance(view)) {
			return cls.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void othersMenuOpensReleaseNoteIntroductionTermsAndVersion() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AppHost.install(true);
		// A stored agreement version sends the splash straight to the thread list.
		Utils.setAgreementVersionCode(app);
		AppHost.launch(null);
		list = AppHost.followStarted();
		assertTrue(list instanceof SMSThreadSummaryActivity);
		// Clears the queue so the link from row 0 is the next started activity.
		shadowOf(app).clearNextStartedActivities();

		choose(0);
		Intent link = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(app.getString(R.string.others_dialog_link_0), link.getDataString());

		choose(1);
		// followStarted builds the activity row 1 started and finishes its pages.
		NewMessageActivity newMessage = (NewMessageActivity) AppHost.followStarted();
		EmojiEditText editor = newMessage.findViewById(R.id.sms_editor_edit_text_message);
		assertEquals("I am sending you this with DecoMessage, an SMS app that decorates messages with pictures.\nGive it a try!",
				editor.getPlainText(false));

		AlertDialog terms = choose(2);
		assertEquals(app.getString(R.string.agreement_dialog_title), shadowOf(terms).getTitle().toString());
		WebView page = find(shadowOf(terms).getView(), WebView.class);
		assertEquals(app.getString(R.string.agreement_rules_url), shadowOf(page).getLastLoadedUrl());
		// The positive button closes the terms dialog.
		terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(Duration.ofMillis(10));
		assertFalse(terms.isShowing());

		AlertDialog version = choose(3);
		assertEquals(app.getString(R.string.others_version_info_title), shadowOf(version).getTitle().toString());
		// The version dialog's view is a single TextView holding the name and version on two
		// lines.
		assertEquals("DecoMessage\nVersion 1.0", ((TextView) shadowOf(version).getView()).getText().toString());
	}
}
