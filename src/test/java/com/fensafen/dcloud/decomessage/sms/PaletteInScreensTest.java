/*
 * Robolectric tests of the D-Cloud emoji palette in the new-message and conversation screens. The
 * first test starts with the companion missing, closes the install page through its JavaScript
 * object and reaches the new-message screen from the list; there the palette toggle must bring up
 * an install dialog whose button opens the store link. The second test starts with the companion
 * present and one palette registered. It opens the palette in a conversation, dismisses the
 * first-use guide, inserts a picture by a real touch, hides the palette again and sends, expecting
 * the SMS text to be a deco link. The helpers guide(), idle() and tap() find the guide among
 * window-level views, step the looper in small slices and send touch events.
 */
package com.fensafen.dcloud.decomessage.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fensafen.dcloud.decomessage.AppHost;
import com.fensafen.dcloud.decomessage.DcloudInstallActivity;
import com.fensafen.dcloud.decomessage.FirstDcloudLayout;
import com.fensafen.dcloud.decomessage.PhoneHost;
import com.fensafen.dcloud.decomessage.R;
import com.fensafen.dcloud.decomessage.util.Utils;
import com.fensafen.dcloud.sdk.ContentsView;
import com.fensafen.dcloud.sdk.EmojiPaletteView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/** The D-Cloud palette inside the message screens. */
@RunWith(RobolectricTestRunner.class)
public class PaletteInScreensTest {
	private static final String SMILE = "Smile00000000001";

	/**
	 * Set anew by setUp before each test.
	 */
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Runs before either test calls AppHost.launch, so its effect is in place when the app
		// starts.
		Utils.setAgreementVersionCode(app);
	}

	@Test
	public void paletteToggleAsksToInstallWhenCompanionIsMissing() throws Exception {
		AppHost.install(false);
		AppHost.launch(null);
		Activity install = AppHost.followStarted();
		// The first screen started is the install page; calling closeActivity on its
		// "jsDcloudStartObj" interface stands in for the page's own close button, and the 100 ms
		// idle lets the next screen be started.
		WebView page = SMSThreadActivityTest.find(install.getWindow().getDecorView(), WebView.class).get(0);
		((DcloudInstallActivity.AppJavaScriptObject) shadowOf(page).getJavascriptInterface("jsDcloudStartObj")).closeActivity();
		AppHost.idle(Duration.ofMillis(100));
		Activity list = AppHost.followStarted();
		// The list screen runs background work behind a progress dialog, so the title-bar button
		// is tapped only after that dialog is gone; the button is expected to start
		// NewMessageActivity, or the cast fails.
		SMSThreadActivityTest.waitBusy();
		list.findViewById(R.id.sms_titlebar_image_button_right).performClick();
		NewMessageActivity screen = (NewMessageActivity) AppHost.followStarted();

		screen.findViewById(R.id.sms_editor_image_button_chenge_ime).performClick();
		AppHost.idle(Duration.ofMillis(100));
		assertEquals(View.GONE, screen.findViewById(R.id.sms_editor_emoji_palette_view).getVisibility());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.installcheck_title), shadowOf(dialog).getTitle().toString());
		// The install button must both dismiss the dialog and start an ACTION_VIEW intent whose
		// data is the others_dialog_link_3 string.
		dialog.findViewById(R.id.install).performClick();
		assertFalse(dialog.isShowing());
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(app.getString(R.string.others_dialog_link_3), store.getDataString());
	}

	@Test
	public void paletteToggleGuideAndContentSentAsDeco() throws Exception {
		// Companion installed, with a palette "p01" titled "Faces" that holds the single picture
		// SMILE.
		AppHost.install(true);
		AppHost.companion.addPalette("p01", "Faces", SMILE);
		Intent extras = new Intent();
		extras.putExtra(SMSThreadActivity.INTENT_KEY_DESTINATION, SMSThreadActivityTest.BOB);
		AppHost.launch(extras);
		// Launching with a destination extra makes the first started screen the conversation for
		// BOB rather than the list.
		SMSThreadActivity thread = (SMSThreadActivity) AppHost.followStarted();
		SMSThreadActivityTest.waitBusy();
		ImageButton toggle = thread.findViewById(R.id.sms_editor_image_button_chenge_ime);
		EmojiPaletteView palette = thread.findViewById(R.id.sms_editor_emoji_palette_view);

		toggle.performClick();
		// 1500 ms of looper time gives the palette time to load before its visibility is checked.
		AppHost.idle(Duration.ofMillis(1500));
		assertEquals(View.VISIBLE, palette.getVisibility());
		assertEquals(R.drawable.icn_keyboad, shadowOf(toggle.getDrawable()).getCreatedFromResId());
		// The first opening of the palette adds the guide as a window-level view; closing it must
		// set PREFERENCE_KEY_INITIALIZED_PALETTE to true and remove the view, so guide() then
		// returns null.
		FirstDcloudLayout guide = guide(thread);
		guide.findViewById(R.id.firstdcloud_close).performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(FirstDcloudLayout.PREFERENCE_KEY_INITIALIZED_PALETTE, false));
		assertEquals(null, guide(thread));

		// find returns only shown views, so the click reaches only a visible tab whose text is
		// exactly "Faces".
		for (TextView tab : SMSThreadActivityTest.find(palette, TextView.class)) {
			if (tab.getText().toString().equals("Faces")) {
				tab.performClick();
			}
		}
		// Uses the local idle, which also sleeps for real, so the background loading of the
		// palette contents can finish: 1500 ms gives 30 rounds.
		idle(1500);
		ContentsView smile = SMSThreadActivityTest.find(palette, ContentsView.class).get(0);
		assertEquals(SMILE, smile.getDcloudId());
		// Sends a touch down/up pair to the picture's first child, not performClick; the picture's
		// markup is expected to land in the editor.
		tap(smile.getChildAt(0));
		ExEmojiEditText editor = thread.findViewById(R.id.sms_editor_edit_text_message);
		// The inserted picture shows in the editor's plain text as "[;D" + id + "]", for example
		// "[;DSmile00000000001]".
		assertEquals("[;D" + SMILE + "]", editor.getPlainText(false));

		toggle.performClick();
		AppHost.idle(Duration.ofMillis(100));
		assertEquals(View.GONE, palette.getVisibility());
		assertEquals(R.drawable.icn_dcloud, shadowOf(toggle.getDrawable()).getCreatedFromResId());

		thread.findViewById(R.id.sms_editor_image_button_send_message).performClick();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Sending runs off the main thread, so the test polls until the SmsManager shadow records
		// a message.
		PhoneHost.waitFor(() -> sms.getLastSentTextMessageParams() != null);
		// The text put on the radio must be "=-deco-" followed by exactly 10 letters or digits,
		// not the "[;D…]" markup; on failure the actual text is the assertion message.
		assertTrue(sms.getLastSentTextMessageParams().getText(), sms.getLastSentTextMessageParams().getText().matches("=-deco-[0-9a-zA-Z]{10}"));

	}

	/** The first-use guide over the palette, or null when it is not shown. */
	private static FirstDcloudLayout guide(Activity activity) {
		// The guide is not part of the activity's layout, so it is looked up among all views added
		// to the activity's WindowManager as recorded by ShadowWindowManagerImpl; the first
		// FirstDcloudLayout found wins.
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
		for (View v : views) {
			if (v instanceof FirstDcloudLayout) {
				return (FirstDcloudLayout) v;
			}
		}
		return null;
	}

	/** Runs the main looper for ms of clock time, letting background work finish in between. */
	private static void idle(int ms) throws InterruptedException {
		// Steps in 50 ms slices and rounds up: ms = 1500 gives 30 slices; ms = 120 runs t = 0, 50
		// and 100, which is 150 ms.
		for (int t = 0; t < ms; t += 50) {
			AppHost.idle(Duration.ofMillis(50));
			// The short real sleep between slices gives background threads time to post their
			// results to the main looper.
			Thread.sleep(5);
		}
	}

	/**
	 * Sends ACTION_DOWN and then ACTION_UP at the view's centre, each with the current uptime as
	 * both down and event time and meta state 0, recycling each event after dispatch; it then
	 * idles for 200 ms, which is 4 slices.
	 */
	private static void tap(View v) throws InterruptedException {
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
		idle(200);
	}
}
