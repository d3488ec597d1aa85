package com.fensafen.dcloud.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.fensafen.dcloud.standin.CompanionAppStandIn;
import com.fensafen.dcloud.standin.HostingServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.regex.Pattern;

/** The hosting server of deco messages (through EmojiUtil) and images by URL (through WebUtil). */
@RunWith(RobolectricTestRunner.class)
public class HostingMessageTest {
	/**
	 * A content code; in the short text each such code becomes a single equals sign.
	 */
	private static final String ID = "[;DSmile00000000001]";

	private HostingServerStandIn server;

	@Before
	public void setUp() throws Exception {
		// The server is started before the property is set, so the base URL it publishes is live.
		server = HostingHost.install();
	}

	@After
	public void tearDown() {
		// The property is cleared as well, so a later test cannot reach a server that has been
		// stopped.
		HostingHost.uninstall(server);
	}

	@Test
	public void decoHtmlIsHostedAndRestored() {
		StringBuilder sms = new StringBuilder();
		assertEquals(EmojiUtil.DCLOUD_OK, EmojiUtil.setDcloudMessage("key",
				"<marquee behavior=\"alternate\">Hi " + ID + "</marquee>you", sms));
		// The markup is dropped and the code becomes "=", so "Hi [code]" inside the marquee plus
		// "you" reads "Hi =you". The hosted link follows with no space: base URL plus a
		// 10-character alphanumeric key.
		assertTrue(sms.toString(), sms.toString().matches("Hi =you" + Pattern.quote(server.getBaseUrl()) + "[0-9a-zA-Z]{10}"));

		StringBuilder html = new StringBuilder();
		assertEquals(EmojiUtil.DCLOUD_OK, EmojiUtil.getDcloudMessage("key", sms.toString(), html));
		// The marquee tag and the code come back from the server; only the HTML from the server
		// restores them.
		assertTrue(html.toString(), html.toString().contains("<marquee behavior=\"alternate\">Hi " + ID + "</marquee>you"));
	}

	@Test
	public void splitSeparatesTextAndTrailingUrl() {
		String url = server.getBaseUrl() + "a1B2c3D4e5";
		StringBuilder body = new StringBuilder();
		StringBuilder link = new StringBuilder();
		assertTrue(EmojiUtil.splitDcloudMessage("Hi =" + url, body, link));
		assertEquals("Hi =", body.toString());
		assertEquals(url, link.toString());

		body.setLength(0);
		// A hosted URL that is followed by more text is not cut, so the split fails and body keeps
		// the whole input.
		assertFalse(EmojiUtil.splitDcloudMessage(url + " later", body, new StringBuilder()));
		assertEquals(url + " later", body.toString());
	}

	@Test
	public void onlyTheTrailingUrlIsCut() {
		String earlier = server.getBaseUrl() + "AAAAAAAAAA";
		StringBuilder sms = new StringBuilder();
		assertEquals(EmojiUtil.DCLOUD_OK, EmojiUtil.setDcloudMessage("key", "see " + earlier + " " + ID, sms));
		StringBuilder body = new StringBuilder();
		assertTrue(EmojiUtil.splitDcloudMessage(sms.toString(), body, new StringBuilder()));
		// The earlier hosted URL stays as literal text; only the link that setDcloudMessage
		// appended is taken off.
		assertEquals("see " + earlier + " =", body.toString());
		StringBuilder restored = new StringBuilder();
		assertEquals(EmojiUtil.DCLOUD_OK, EmojiUtil.getDcloudMessage("key", sms.toString(), restored));
		assertEquals("see " + earlier + " " + ID, restored.toString());
	}

	@Test
	public void unknownIdGivesNoDataAndUnreachableServerNoResult() {
		StringBuilder out = new StringBuilder();
		// Ten zeros form a key the server does not hold, yet out still gets the text before the
		// link.
		assertEquals(EmojiUtil.DCLOUD_ERROR_HOSTING_NODATA, EmojiUtil.getDcloudMessage("key", "Hi =" + server.getBaseUrl() + "0000000000", out));
		assertEquals("Hi =", out.toString());

		server.stop();
		// With the server stopped, both calls return 0 rather than DCLOUD_OK or the no-data code.
		assertEquals(0, EmojiUtil.setDcloudMessage("key", "Hi " + ID, out));
		assertEquals(0, EmojiUtil.getDcloudMessage("key", "Hi =" + server.getBaseUrl() + "0000000000", out));
		// out is shared by all three calls and ends as just "Hi =", so the expected result is not
		// an append to earlier output.
		assertEquals("Hi =", out.toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imageByUrlIsDownloadedAndDrawn() throws Exception {
		String url = server.putFile("smile.gif", CompanionAppStandIn.gif("smile.gif"));
		// As EmojiTextView and EmojiEditText do for an <img> whose src is a URL.
		GifDrawableWrapper drawable = new GifDrawableWrapper(20, 20, 160, 1f, "test");
		drawable.setGifDataByUrl(url);
		long end = System.currentTimeMillis() + 10000;
		// Polls for up to 10 s, idling the main looper between tries so the posted download result
		// is applied, until the middle pixel turns this colour.
		while (DcloudLinkTest.middle(drawable) != Color.rgb(255, 238, 0)) {
			assertTrue("not drawn", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue(EmojiApiHelper.getInstance().isChashDownloadData(url));
	}
}
