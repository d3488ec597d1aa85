/*
 * Robolectric tests of the SDK's link to the companion app. setUp calls CompanionHost.install,
 * which installs the companion package and answers the service bind with a CompanionAppStandIn.
 * start() must run before any linked call: it calls EmojiUtil.startDcloud and then idles the main
 * looper so the bind and the listener callback run before the assertions. The tests cover sign-in
 * state, stopping, logout, searches, palettes, tags, metadata and GIF data served by the
 * companion, GIF drawing and sizing, clipboard HTML kept across copy and paste, the login intent,
 * use history and a version check on palette sync.
 */
package com.fensafen.dcloud.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.text.SpannableString;
import android.util.Base64;

import com.fensafen.dcloud.standin.CompanionAppStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DcloudLinkTest {
    /**
     * SMILE matches the free word にこ, STAR and SUNSET carry the tag sky, and SUNSET is a picture.
     */
    private static final String SMILE = "Smile00000000001";
    private static final String STAR = "Star000000000001";
    private static final String SUNSET = "Sunset0000000001";

    private Application app;
    private CompanionAppStandIn companion;
    /**
     * The slots hold login state, library update and base-app update (0 or 1). The initial values
     * show that the listener never fired.
     */
    private final int[] started = {Integer.MIN_VALUE, -1, -1};

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test gets a fresh companion object, and the install drops any link left by an
        // earlier test.
        companion = CompanionHost.install(app);
    }

    private void start() {
        // Fails early if the installed companion package is not seen.
        assertTrue(EmojiUtil.isInstalledDcloudApp(app));
        EmojiUtil.startDcloud(app, "app-id", new EmojiUtil.OnDcloudEventListener() {
            @Override
            public void onFinishStartDcloud(int loginState, boolean isUpdateLibrary, boolean isUpdateBaseApp) {
                started[0] = loginState;
                started[1] = isUpdateLibrary ? 1 : 0;
                started[2] = isUpdateBaseApp ? 1 : 0;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> ids(List<DcloudContentData> list) {
        List<String> ids = new ArrayList<String>();
        for (DcloudContentData d : list) {
            ids.add(d.id);
        }
        return ids;
    }

    @Test
    public void startReportsFreeSignInAndStopUnlinks() {
        start();
        assertArrayEquals(new int[] {EmojiUtil.DCLOUD_LOGINSTATE_FREE, 0, 0}, started);
        assertEquals(EmojiUtil.DCLOUD_LOGINSTATE_FREE, EmojiUtil.getDcloudLoginState());

        EmojiUtil.stopDcloud();
        // Once stopped, the state query returns the not-connected error code, logout fails, and a
        // free-word search returns the same code instead of a count.
        assertEquals(EmojiUtil.DCLOUD_ERROR_NOT_CONNECT_DCLOUDAPP, EmojiUtil.getDcloudLoginState());
        assertFalse(EmojiUtil.logoutDcloud());
        assertEquals(EmojiUtil.DCLOUD_ERROR_NOT_CONNECT_DCLOUDAPP,
                new EmojiContents(app).getDcloudIdFromFreeWord("star", 0, new ArrayList<DcloudContentData>()));
    }

    @Test
    public void logoutEndsSignIn() {
        start();
        assertTrue(EmojiUtil.logoutDcloud());
        assertEquals(EmojiUtil.DCLOUD_LOGINSTATE_NOT_LOGIN, EmojiUtil.getDcloudLoginState());
        // A second start still reports not signed in, so the logout outlasts relinking.
        start();
        assertEquals(EmojiUtil.DCLOUD_LOGINSTATE_NOT_LOGIN, started[0]);
    }

    @Test
    public void searchesAnswerWithTheCompanionsContents() {
        start();
        EmojiContents contents = new EmojiContents(app);
        ArrayList<DcloudContentData> out = new ArrayList<DcloudContentData>();

        // Returns the match count and fills out in the order STAR, SUNSET.
        assertEquals(2, contents.getDcloudIdFromCloudTag("sky", EmojiContents.CONTENTS_CATEGORY_ALL, 0, out));
        assertEquals(Arrays.asList(STAR, SUNSET), ids(out));
        // out is cleared before each reuse so each check sees one call's results only.
        out.clear();
        contents.getDcloudIdFromCloudTag("sky", EmojiContents.CONTENTS_CATEGORY_PICTURE, 0, out);
        assertEquals(Arrays.asList(SUNSET), ids(out));
        // The width comes from the companion's data for SUNSET.
        assertEquals(40, out.get(0).width);

        out.clear();
        assertEquals(1, contents.getDcloudIdFromFreeWord("にこ", EmojiContents.CONTENTS_CATEGORY_ALL, out));
        assertEquals(Arrays.asList(SMILE), ids(out));
        // A free-word search records its word in the helper's history.
        assertEquals(Arrays.asList("にこ"), EmojiApiHelper.getInstance().getFreeWordSearchHistory());
    }

    @Test
    public void palettesTagsMetaAndDataComeFromTheCompanion() {
        // Registered before start, so the palette exists when the link is made.
        companion.addPalette("p1", "Weather", STAR, SUNSET);
        start();
        EmojiContents contents = new EmojiContents(app);

        ArrayList<DcloudPaletteData> palettes = new ArrayList<DcloudPaletteData>();
        contents.getUserPaletteList(0, palettes);
        // The user's palette is the fifth entry, after four entries that come first.
        assertEquals("p1", palettes.get(4).id);
        assertEquals("Weather", palettes.get(4).name);
        ArrayList<DcloudContentData> inPalette = new ArrayList<DcloudContentData>();
        assertEquals(2, contents.getDcloudIdFromPaletteId("p1", inPalette));
        assertEquals(Arrays.asList(STAR, SUNSET), ids(inPalette));

        ArrayList<DcloudTagData> tags = new ArrayList<DcloudTagData>();
        contents.getDcloudTagList(0, tags);
        assertEquals("sky", tags.get(1).name);

        ArrayList<DcloudContentMeta> metas = new ArrayList<DcloudContentMeta>();
        contents.getContentsMeta(new ArrayList<String>(Arrays.asList(SUNSET)), metas);
        assertEquals(EmojiContents.CONTENTS_CATEGORY_PICTURE, metas.get(0).contentsCategory);
        assertEquals(30, metas.get(0).height);

        ArrayList<String> data = new ArrayList<String>();
        contents.getContentsData(new ArrayList<String>(Arrays.asList(SMILE)), data);
        // Content data arrives as Base64 text; decoding it gives back the bytes of smile.gif.
        assertArrayEquals(CompanionAppStandIn.gif("smile.gif"), Base64.decode(data.get(0), Base64.DEFAULT));
    }

    /** Colour at the middle of what the drawable draws, at the GIF's own size. */
    static int middle(GifDrawableWrapper drawable) {
        // The bitmap matches the 20×20 GIF, so (10, 10) is its middle.
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // DENSITY_NONE keeps the canvas from scaling what the drawable draws.
        canvas.setDensity(Bitmap.DENSITY_NONE);
        drawable.draw(canvas);
        return bitmap.getPixel(10, 10);
    }

    /**
     * NATIVE graphics mode makes the pixels real drawn colours, which middle reads.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gifOfAContentIsDrawnAtOnceAndThroughTheCallback() {
        start();
        GifDrawableWrapper atOnce = new GifDrawableWrapper(20, 20, 160, 1f, "test");
        // The synchronous setter draws at once and caches the decoded bytes under the id.
        atOnce.setGifDataById(SMILE);
        assertEquals(Color.rgb(255, 238, 0), middle(atOnce));
        assertTrue(EmojiApiHelper.getInstance().isChashBase64decode(SMILE));

        GifDrawableWrapper later = new GifDrawableWrapper(20, 20, 160, 1f, "test");
        later.setGifDataAsyncById(STAR);
        // The async setter fills the drawable only after the looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.WHITE, middle(later));
        assertArrayEquals(CompanionAppStandIn.gif("star.gif"), EmojiApiHelper.getInstance().chashBase64decode(STAR));
    }

    @Test
    public void autoSizedPictureKeepsItsShape() {
        // -1 asks for that side to be derived from the picture's shape: with height 15 the width
        // comes out 20, and with width 20 the height comes out 15.
        GifDrawable autoWidth = new GifDrawable(-1, 15, 160, 1f);
        autoWidth.setGifImage(CompanionAppStandIn.gif("picture.gif"));
        assertEquals(20, autoWidth.getBounds().width());
        GifDrawable autoHeight = new GifDrawable(20, -1, 160, 1f);
        autoHeight.setGifImage(CompanionAppStandIn.gif("picture.gif"));
        assertEquals(15, autoHeight.getBounds().height());
    }

    @Test
    public void copyKeepsTheFullHtmlForPaste() throws Exception {
        start();
        EmojiEditText editor = new EmojiEditText(app);
        editor.setHtmlText("<blink>hi</blink> there");
        editor.setSelection(0, editor.getText().length());
        // Copy keeps the full HTML with the helper, while the system clipboard gets only plain
        // text.
        editor.onTextContextMenuItem(android.R.id.copy);

        // Paste asks with the HTML of the system clipboard's text, which has lost the blink.
        CharSequence clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText();
        // The full HTML is looked up by the HTML of the clipboard text. Text that was never copied
        // here gives null.
        String full = EmojiApiHelper.getInstance().getClipBoard(EmojiHtml.toHtml(new SpannableString(clip)));
        assertTrue(full, full.contains("<blink>"));
        assertNull(EmojiApiHelper.getInstance().getClipBoard(EmojiHtml.toHtml(new SpannableString("other"))));

        editor.setSelection(editor.getText().length());
        editor.onTextContextMenuItem(android.R.id.paste);
        // Pasting at the end appends, giving 16 characters with one BlinkSpan in each half.
        assertEquals("hi therehi there", editor.getText().toString());
        assertEquals(2, editor.getText().getSpans(0, 16, EmojiSpans.BlinkSpan.class).length);
        // Another app of the companion left HTML that nests one colour for the same text.
        companion.setClipBoard("<p>yo</p>", "<p><font color=\"#FF0000\"><blink><font color=\"#FF0000\">yo</font></blink></font></p>");
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setText("yo");
        editor.onTextContextMenuItem(android.R.id.paste);
        String html = editor.getHtmlText(false);
        // The nested same-colour fonts collapse into one font tag that also carries size 4.
        assertTrue(html, html.endsWith("<font size=\"4\" color=\"#FF0000\"><blink>yo</blink></font></p>\n</body>"));
    }

    @Test
    public void loginOpensTheCompanion() {
        start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The request code reaches the companion's LoginActivity unchanged.
        EmojiUtil.loginDcloud(activity, 7);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CommonDef.DCLOUD_PACKAGE_NAME + ".LoginActivity", login.intent.getComponent().getClassName());
        assertEquals(7, login.requestCode);
    }

    @Test
    public void usedContentsReachTheCompanionsHistory() {
        start();
        EmojiEditText editor = new EmojiEditText(app);
        editor.insertDContents(new DcloudContentData(STAR, 20, 20));
        // The inserted content is followed by getHtmlText(true); afterwards the companion's "use"
        // palette lists STAR.
        editor.getHtmlText(true);

        ArrayList<DcloudContentData> history = new ArrayList<DcloudContentData>();
        new EmojiContents(app).getDcloudIdFromPaletteId("use", history);
        assertEquals(Arrays.asList(STAR), ids(history));
    }

    @Test
    public void syncNeedsCompanionOneOneZero() {
        start();
        PackageInfo old = new PackageInfo();
        old.packageName = CommonDef.DCLOUD_PACKAGE_NAME;
        old.versionName = "1.0.9";
        shadowOf(app.getPackageManager()).installPackage(old);
        // Reinstalling the package as 1.0.9 after start makes palette sync return -2.
        assertEquals(-2, EmojiApiHelper.getInstance().requestPaletteSync());
    }
}
