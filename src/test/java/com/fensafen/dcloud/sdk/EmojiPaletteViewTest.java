/*
 * Robolectric tests that drive EmojiPaletteView the way a user does, with native graphics so
 * rendered pixels and decoded images are real. setUp installs the companion app object on the test
 * application and gives it one palette, "p01" named Faces. Each test may change the companion's
 * data (login state, palettes, bookmarks, pending uploads) before or after open(), which starts
 * the SDK, builds an activity and shows the palette in it with a recording listener. Work runs
 * both on the paused main looper and on background threads, so the helpers move the looper forward
 * in 50 ms steps with short real sleeps between them. Lookup helpers walk the view tree to find
 * tabs, pages, cells, buttons and pop-ups, and the assertions compare what is on screen with what
 * EmojiApiHelper reports.
 */
package com.fensafen.dcloud.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fensafen.dcloud.standin.CompanionAppStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmojiPaletteViewTest {
    /**
     * Content ids used across the palettes; SUNSET only appears through added palettes and search
     * results.
     */
    private static final String SMILE = "Smile00000000001";
    private static final String STAR = "Star000000000001";
    private static final String SUNSET = "Sunset0000000001";

    private Application app;
    private CompanionAppStandIn companion;
    private ActivityController<Activity> controller;
    private Activity activity;
    private EmojiPaletteView palette;
    /**
     * Ids passed to onContentsClick, in order; tests use it to check that a long press does not
     * count as a click.
     */
    private final List<String> clicked = new ArrayList<String>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // install returns the companion object, which is kept so tests can change its data later.
        companion = CompanionHost.install(app);
        // Added before open(), so Faces follows the four built-in tabs in every first tab list.
        companion.addPalette("p01", "Faces", SMILE, STAR);
    }

    /** Links to the companion, then shows the palette in an activity, as the message screens do. */
    private void open() {
        EmojiUtil.startDcloud(app, "app-id", new EmojiUtil.OnDcloudEventListener() {
            @Override
            public void onFinishStartDcloud(int loginState, boolean isUpdateLibrary, boolean isUpdateBaseApp) {
            }
        });
        idle(100);
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        palette = new EmojiPaletteView(activity, 0, 3, 6, 20, 20, new EmojiPalettePadding(-1, -1, -1, -1));
        palette.setOnEmojiPaletteViewActionListener(new EmojiPaletteView.OnEmojiPaletteViewActionListener() {
            public boolean onContentsClick(DcloudContentData contentData) {
                clicked.add(contentData.id);
                return false;
            }
            public boolean onContentsLongClick(DcloudContentData contentData) {
                return false;
            }
            public boolean onPaletteChange(DcloudPaletteData paletteData) {
                return false;
            }
            public boolean onTagChange(DcloudTagData tagData) {
                return false;
            }
            public boolean onIntentDcloudApp(Activity[] activity, Integer[] requestCode) {
                // Sets the request code through the one-element array; the register and add tests
                // expect 7 on the started intent.
                requestCode[0] = 7;
                return false;
            }
        });
        LinearLayout root = new LinearLayout(activity);
        root.addView(palette, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        // A second of looper time lets the pages and tabs build before the test looks at them.
        idle(1000);
    }

    /** Runs the main looper for ms of clock time, letting background tasks finish in between. */
    private static void idle(int ms) {
        // Example: idle(1000) runs 20 steps of 50 ms looper time with a 10 ms real sleep after
        // each, about 200 ms of wall time; idle(0) does nothing.
        for (int t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The real sleep gives background threads time to finish and post their results to
                // the looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The views of a type under root that are shown. */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        return views(root, type, true);
    }

    private static <T extends View> List<T> views(View root, Class<T> type, boolean shownOnly) {
        List<T> out = new ArrayList<T>();
        // With shownOnly, isShown requires the view and all its ancestors to be visible and
        // attached; the root itself is counted too.
        if (type.isInstance(root) && (!shownOnly || root.isShown())) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                // Depth-first, parent before children, so the list follows child order; tabTitles
                // relies on this for tab order.
                out.addAll(views(g.getChildAt(i), type, shownOnly));
            }
        }
        return out;
    }

    private List<String> tabTitles() {
        List<String> titles = new ArrayList<String>();
        // Every shown TextView under the first ImportPiTabPageIndicator is taken as a tab label.
        for (TextView tab : find(find(palette, ImportPiTabPageIndicator.class).get(0), TextView.class)) {
            titles.add(tab.getText().toString());
        }
        return titles;
    }

    private TextView tab(String title) {
        for (TextView tab : find(find(palette, ImportPiTabPageIndicator.class).get(0), TextView.class)) {
            if (tab.getText().toString().equals(title)) {
                return tab;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /** The content cells of the page showing a palette. */
    private List<ContentsView> cells(String paletteId) {
        List<ContentsView> cells = new ArrayList<ContentsView>();
        // Several pages can exist at once; only the shown pages whose current palette id matches
        // add their cells.
        for (EmojiPaletteContentsView page : find(palette, EmojiPaletteContentsView.class)) {
            if (page.getCurrentPaletteId().equals(paletteId)) {
                cells.addAll(find(page, ContentsView.class));
            }
        }
        return cells;
    }

    private List<String> cellIds(String paletteId) {
        List<String> ids = new ArrayList<String>();
        for (ContentsView c : cells(paletteId)) {
            ids.add(c.getDcloudId());
        }
        return ids;
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are the same and meta state is 0; the event is recycled after
        // dispatch.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
        touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
        // The idle after the up lets click handlers and the work they post run.
        idle(200);
    }

    private static void longPress(View v) {
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
        // The press is held for a second of looper time, longer than the platform's default
        // long-press timeout, before the up.
        idle(1000);
        touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
        idle(500);
    }

    /** The image of a content cell, which takes the touches. */
    private static View image(ContentsView cell) {
        // The first child of a cell is the view that takes the touches.
        return cell.getChildAt(0);
    }

    /** The pop-up shown last (DcloudAlertPopup), which must be showing. */
    private PopupWindow popup() {
        // The most recent pop-up of the application; the assertion fails the test if none is
        // showing.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup != null && popup.isShowing());
        return popup;
    }

    private static Button button(View root, String text) {
        for (Button b : find(root, Button.class)) {
            if (b.getText().toString().equals(text)) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Presses the menu button (its top layer: lock, or open/close). */
    private void pressMenuButton() {
        List<ImageButton> layers = find(find(palette, EmojiPaletteMenuButton.class).get(0), ImageButton.class);
        // find returns buttons in child order, so the last one is the top layer.
        layers.get(layers.size() - 1).performClick();
        idle(300);
    }

    /** Opens the menu bar with the menu button and presses its button index (0 search, 1 sync). */
    private void menu(int index) {
        pressMenuButton();
        // The index counts shown ImageButtons in the controller bar; tests pass the PALETTEMENU
        // constants as that index.
        find(find(palette, EmojiPaletteController.class).get(0), ImageButton.class).get(index).performClick();
        idle(500);
    }

    /** The first-use description pop-up leads on to the action. */
    private void startFromDescription() {
        // Finds the start button by its localized label in the current pop-up.
        button(popup().getContentView(), text(CommonString.BASEAPP_DIALOG_DESCRIPTION_START)).performClick();
        idle(500);
    }

    private List<String> palette(String paletteId) {
        ArrayList<DcloudContentData> out = new ArrayList<DcloudContentData>();
        // Reads the palette's contents from the EmojiApiHelper singleton, apart from what the view
        // shows.
        EmojiApiHelper.getInstance().getDcloudIdFromPaletteId(paletteId, out);
        List<String> ids = new ArrayList<String>();
        for (DcloudContentData d : out) {
            ids.add(d.id);
        }
        return ids;
    }

    private static String text(String[] localized) {
        // getLocalIndex picks which entry of the localized array is used.
        return localized[CommonString.getLocalIndex()];
    }

    private static Bitmap render(View v) {
        // The view must already be laid out: createBitmap throws on a zero width or height.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    @Test
    public void showsThePalettesAsTabbedPagesWithAnimatedContents() throws Exception {
        open();
        // Four built-in tabs come before the companion's palette.
        assertEquals(Arrays.asList("History", "Favourite emoji", "Favourite pictures", "My pictures", "Faces"), tabTitles());

        tab("Faces").performClick();
        idle(1500);
        assertEquals(Arrays.asList(SMILE, STAR), cellIds("p01"));
        ContentsView smile = cells("p01").get(0);
        assertTrue(smile.getWidth() > 0);
        boolean moved = false;
        // Up to 20 tries, each comparing two renders taken at least 250 ms apart.
        for (int k = 0; k < 20 && !moved; k++) {
            Bitmap before = render(smile);
            Thread.sleep(250); // the GIF's frames follow the wall clock
            idle(100);
            moved = !before.sameAs(render(smile));
        }
        assertTrue("the two-frame GIF moves on", moved);
    }

    @Test
    public void tapReachesTheListenerAndTheUseHistory() {
        open();
        tab("Faces").performClick();
        idle(1500);
        tap(image(cells("p01").get(1)));
        assertEquals(Arrays.asList(STAR), clicked);
        // The tapped content is also recorded in the "use" palette.
        assertEquals(Arrays.asList(STAR), palette("use"));
    }

    @Test
    public void longPressAddsAFavouriteOnlyForAPaidUser() {
        open();
        tab("Faces").performClick();
        idle(1500);
        longPress(image(cells("p01").get(0)));
        // Without a paid login the long press adds nothing to bookmark01.
        assertEquals(Arrays.asList(), palette("bookmark01"));

        companion.loginState = CompanionAppStandIn.LOGINSTATE_PAID;
        longPress(image(cells("p01").get(0)));
        assertEquals(Arrays.asList(SMILE), palette("bookmark01"));
        assertEquals(text(CommonString.PALETTE_ADD_FAVORITE_COMPLETE), ShadowToast.getTextOfLatestToast());
        // Neither long press reaches onContentsClick.
        assertEquals(Arrays.asList(), clicked);
    }

    @Test
    public void longPressOnAFavouriteDeletesIt() {
        companion.loginState = CompanionAppStandIn.LOGINSTATE_PAID;
        // The bookmark exists before open(), so the favourite page shows it from the start.
        companion.addBookmark(SMILE, 20, 20);
        open();
        tab("Favourite emoji").performClick();
        idle(1500);
        longPress(image(cells("bookmark01").get(0)));
        button(popup().getContentView(), text(CommonString.PALETTE_DELETE_FAVORITE_OK)).performClick();
        idle(1500);
        assertEquals(Arrays.asList(), palette("bookmark01"));
        assertEquals(text(CommonString.PALETTE_DELETE_FAVORITE_COMPLETE), ShadowToast.getTextOfLatestToast());
        // The page view must be emptied as well as the stored palette.
        assertEquals(Arrays.asList(), cellIds("bookmark01"));
    }

    @Test
    public void freeWordSearchOpensAPageOfTheHits() {
        open();
        menu(0);
        startFromDescription();
        View search = popup().getContentView();
        find(search, EditText.class).get(0).setText("sky");
        // The first ImageButton in the search pop-up submits the typed word.
        find(search, ImageButton.class).get(0).performClick();
        idle(1500);
        // The hits open as a new first tab titled with the word, under palette id "searchword".
        assertEquals("sky", tabTitles().get(0));
        assertEquals(Arrays.asList(STAR, SUNSET), cellIds("searchword"));
        // The submitted word is kept in the free-word search history.
        assertEquals(Arrays.asList("sky"), EmojiApiHelper.getInstance().getFreeWordSearchHistory());
    }

    @Test
    public void syncRefreshesThePages() {
        open();
        // Added after open(), so the Sky tab only appears once the sync has run.
        companion.addPalette("p02", "Sky", STAR, SUNSET);
        menu(1);
        startFromDescription();
        idle(1500);
        assertEquals(Arrays.asList("History", "Favourite emoji", "Favourite pictures", "My pictures", "Faces", "Sky"), tabTitles());
        tab("Sky").performClick();
        idle(1500);
        assertEquals(Arrays.asList(STAR, SUNSET), cellIds("p02"));
    }

    @Test
    public void syncThatReordersThePalettesRefillsTheBuiltPages() {
        open();
        // the user moves Faces first in the companion app, then syncs
        companion.sortPalette(Arrays.asList("p01"));
        menu(EmojiPaletteController.PALETTEMENU_SYNC);
        startFromDescription();
        idle(1500);
        assertEquals("Faces", tabTitles().get(0));
        assertEquals(Arrays.asList(SMILE, STAR), cellIds("p01"));
    }

    @Test
    public void syncBehindASearchTabSeesAChangeInTheLastPalette() {
        open();
        menu(EmojiPaletteController.PALETTEMENU_SEARCH);
        startFromDescription();
        View search = popup().getContentView();
        find(search, EditText.class).get(0).setText("sky");
        find(search, ImageButton.class).get(0).performClick();
        idle(1500);
        // in the companion app the user swaps Faces for a new palette
        companion.removePalette("p01");
        companion.addPalette("p02", "Night", STAR);
        menu(EmojiPaletteController.PALETTEMENU_SYNC);
        startFromDescription();
        idle(1500);
        // The search tab stays in front of the refreshed tabs after the sync.
        assertEquals(Arrays.asList("sky", "History", "Favourite emoji", "Favourite pictures", "My pictures", "Night"), tabTitles());
    }

    @Test
    public void emptyPaletteOnAReusedPageIsRefreshedBySync() {
        // Favourite emoji's page comes fourth and takes over the view Faces filled
        companion.sortPalette(Arrays.asList("p01", "use", "bookmark02", "bookmark01"));
        open();
        tab("Favourite emoji").performClick();
        idle(1500);
        // Added after the page was built empty, so only the sync can fill it.
        companion.addBookmark(SMILE, 20, 20);
        menu(EmojiPaletteController.PALETTEMENU_SYNC);
        startFromDescription();
        idle(1500);
        assertEquals(Arrays.asList(SMILE), cellIds("bookmark01"));
    }

    @Test
    public void hidingOneOfTwoSameNamedPalettesKeepsTheOtherAndOutlastsASync() {
        companion.addPalette("p02", "Mine", SMILE);
        companion.addPalette("p03", "Mine", STAR);
        open();
        // Hiding goes by id, so p03 of the same name keeps its tab while p02 is dropped.
        palette.setInvisiblePaletteList(new ArrayList<String>(Arrays.asList("p02")));
        idle(1500);
        assertEquals(Arrays.asList("History", "Favourite emoji", "Favourite pictures", "My pictures", "Faces", "Mine"), tabTitles());
        tab("Mine").performClick();
        idle(1500);
        assertEquals(Arrays.asList(STAR), cellIds("p03"));

        companion.addPalette("p04", "Trips", SUNSET);
        menu(EmojiPaletteController.PALETTEMENU_SYNC);
        startFromDescription();
        idle(1500);
        // The hidden p02 stays hidden after a sync that adds another palette.
        assertEquals(Arrays.asList("History", "Favourite emoji", "Favourite pictures", "My pictures", "Faces", "Mine", "Trips"), tabTitles());
    }

    @Test
    public void alertShownAtALocationShowsItsCard() {
        open();
        DcloudAlertPopup alert = new DcloudAlertPopup(activity, palette);
        alert.setMessage("Saved.");
        alert.showAtLocation(Gravity.BOTTOM, 0, 0);
        idle(500);
        assertTrue(hasText(popup().getContentView(), "Saved."));
    }

    @Test
    public void tabLabelsStandOutFromTheStrip() {
        open();
        View strip = (View) find(palette, ImportPiTabPageIndicator.class).get(0).getParent();
        // The top-left pixel of the rendered strip is taken as the background. The ratio (L1 +
        // 0.05) / (L2 + 0.05) must reach 4.5; for example, a white background (1.0) over text of
        // luminance 0.18 gives 1.05 / 0.23 ≈ 4.57 and passes.
        double background = Color.luminance(render(strip).getPixel(0, 0));
        for (String title : tabTitles()) {
            assertTrue(title, (background + 0.05) / (Color.luminance(tab(title).getCurrentTextColor()) + 0.05) >= 4.5);
        }
        // Built-in and companion palette tabs must use different text colours.
        assertTrue(tab("History").getCurrentTextColor() != tab("Faces").getCurrentTextColor());
    }

    @Test
    public void sortDialogReordersThePalettes() {
        open();
        tab("Faces").performLongClick();
        idle(500);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first SortableListView in the dialog's window lists the palettes in tab order.
        SortableListView list = find(dialog.getWindow().getDecorView(), SortableListView.class).get(0);
        // drag History (row 0) down to row 2
        View first = list.getChildAt(0);
        float x = first.getWidth() / 2f;
        // The press is held for a second before moving; the two moves then pass over row 1 and end
        // on row 2.
        touch(list, MotionEvent.ACTION_DOWN, x, first.getTop() + 10);
        idle(1000);
        touch(list, MotionEvent.ACTION_MOVE, x, list.getChildAt(1).getTop() + 10);
        touch(list, MotionEvent.ACTION_MOVE, x, list.getChildAt(2).getTop() + 10);
        touch(list, MotionEvent.ACTION_UP, x, list.getChildAt(2).getTop() + 10);
        idle(200);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1500);
        // History moved from first to third; the others keep their relative order.
        assertEquals(Arrays.asList("Favourite emoji", "Favourite pictures", "History", "My pictures", "Faces"), tabTitles());
    }

    @Test
    public void uploadDialogReportsItsResult() {
        // The pending upload sits in the companion, so the "sd" page stays empty until the upload
        // runs.
        companion.addPendingUpload("Upload0000000001", 40, 30, CompanionAppStandIn.gif("picture.gif"));
        open();
        tab("My pictures").performClick();
        idle(1500);
        assertEquals(Arrays.asList(), cellIds("sd"));
        tapInformation("sd");
        button(popup().getContentView(), text(CommonString.BASEAPP_DIALOG_NOCONTENTS_SD_OK)).performClick();
        idle(500);
        Dialog upload = ShadowDialog.getLatestDialog();
        // views is called without shownOnly because the dismissed dialog's views are no longer
        // shown; its bar must stand at 1 for the one picture.
        assertEquals(1, views(upload.getWindow().getDecorView(), ProgressBar.class, false).get(0).getProgress());
        assertTrue(!upload.isShowing());

        PopupWindow result = popup();
        assertTrue(hasText(result.getContentView(), "1 picture(s) uploaded."));
        button(result.getContentView(), text(CommonString.BASEAPP_DIALOG_NOCONTENTS_SD_OK)).performClick();
        idle(1500);
        // After the result is confirmed, the page shows the uploaded picture.
        assertEquals(Arrays.asList("Upload0000000001"), cellIds("sd"));
    }

    @Test
    public void uploadNeedsCompanionAppOneOneOne() {
        PackageInfo info = new PackageInfo();
        info.packageName = CommonDef.DCLOUD_PACKAGE_NAME;
        info.versionName = "1.1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = CommonDef.DCLOUD_PACKAGE_NAME;
        // Records the companion package at version 1.1.0, below the 1.1.1 that the message below
        // names.
        shadowOf(app.getPackageManager()).installPackage(info);
        companion.addPendingUpload("Upload0000000001", 40, 30, CompanionAppStandIn.gif("picture.gif"));
        open();
        tab("My pictures").performClick();
        idle(1500);
        tapInformation("sd");
        button(popup().getContentView(), text(CommonString.BASEAPP_DIALOG_NOCONTENTS_SD_OK)).performClick();
        idle(500);
        // The upload dialog must be closed, and the message must name 1.1.1 as the version needed.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertTrue(hasText(popup().getContentView(), String.format(text(CommonString.BASEAPP_DIALOG_NOTSUPORT_MESSAGE), "1.1.1")));
        idle(1500);
        // No upload took place, so the page stays empty.
        assertEquals(Arrays.asList(), cellIds("sd"));
    }

    @Test
    public void cursorKeypadMovesTheCursorAndDeletes() {
        open();
        EmojiEditText editor = new EmojiEditText(activity);
        ((ViewGroup) palette.getParent()).addView(editor, 0);
        editor.setText("abc");
        editor.setSelection(3);
        palette.setEditor(editor);
        palette.showEditorController();
        idle(300);
        List<ImageButton> keys = find(find(palette, EmojiPaletteEditorController.class).get(0), ImageButton.class);
        // LEFT moves the cursor from 3 to 2; DEL then removes the "b" before it, leaving "ac" with
        // the cursor at 1.
        tap(keys.get(EmojiPaletteEditorController.PALETTEMENU_LEFT));
        assertEquals(2, editor.getSelectionStart());
        tap(keys.get(EmojiPaletteEditorController.PALETTEMENU_DEL));
        assertEquals("ac", editor.getText().toString());
        assertEquals(1, editor.getSelectionStart());
    }

    @Test
    public void cursorKeypadReopensAfterLeavingAndComingBack() {
        open();
        palette.showEditorController();
        idle(300);
        // the user leaves the screen and comes back: the system hides and shows its window
        activity.getWindow().getDecorView().setVisibility(View.INVISIBLE);
        activity.getWindow().getDecorView().setVisibility(View.VISIBLE);
        idle(300);
        palette.showEditorController();
        idle(300);
        // All six keypad buttons must be shown again after the window is hidden and shown.
        assertEquals(6, find(find(palette, EmojiPaletteEditorController.class).get(0), ImageButton.class).size());
    }

    @Test
    public void lockedMenuOffersRegisterAndLogin() throws Exception {
        // Without a login the menu button's top layer is the lock, which opens the
        // register-or-login pop-up.
        companion.loginState = CompanionAppStandIn.LOGINSTATE_NOT_LOGIN;
        open();
        pressMenuButton();
        button(popup().getContentView(), text(CommonString.BASEAPP_DIALOG_INSTRUCTION_REGIST)).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        Intent register = started.intent;
        assertEquals(CommonDef.DCLOUD_TOP_CLASS_NAME, register.getComponent().getClassName());
        // The test expects view URI 9 for registering and 10 for logging in.
        assertEquals(9, register.getIntExtra(EmojiApiHelper.EXTRA_VIEW_URI, 0));

        pressMenuButton();
        button(popup().getContentView(), text(CommonString.BASEAPP_DIALOG_INSTRUCTION_LOGIN)).performClick();
        assertEquals(10, shadowOf(activity).getNextStartedActivity().getIntExtra(EmojiApiHelper.EXTRA_VIEW_URI, 0));
    }

    @Test
    public void addInTheCompanionAppRefreshesThePalettesOnReturn() {
        open();
        menu(EmojiPaletteController.PALETTEMENU_ADD);
        startFromDescription();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals(CommonDef.DCLOUD_TOP_CLASS_NAME, started.intent.getComponent().getClassName());
        assertEquals(CommonDef.DCLOUD_VIEWURI_VAL_TOP, started.intent.getIntExtra(EmojiApiHelper.EXTRA_VIEW_URI, 0));

        // the user adds a palette in the companion app, then comes back
        controller.windowFocusChanged(false);
        companion.addPalette("p02", "Sky", STAR, SUNSET);
        controller.windowFocusChanged(true);
        idle(1500);
        assertEquals(Arrays.asList("History", "Favourite emoji", "Favourite pictures", "My pictures", "Faces", "Sky"), tabTitles());

        // the menu bar is still open: its edit entry opens the palette screen
        find(find(palette, EmojiPaletteController.class).get(0), ImageButton.class).get(EmojiPaletteController.PALETTEMENU_SETTING).performClick();
        idle(500);
        startFromDescription();
        assertEquals(CommonDef.DCLOUD_VIEWURI_VAL_PALETT, shadowOf(activity).getNextStartedActivity().getIntExtra(EmojiApiHelper.EXTRA_VIEW_URI, 0));
    }

    @Test
    public void arrowHintsShowMorePagesAndRows() {
        // One hundred copies of one content fill more rows than a page shows.
        String[] many = new String[100];
        Arrays.fill(many, SMILE);
        companion.addPalette("p02", "Many", many);
        open();
        // On the first tab only the right hint shows, as more tabs lie to the right.
        assertEquals(Arrays.asList("right"), arrows());

        tab("Many").performClick();
        idle(1500);
        // Many is the last tab, so left shows, and down shows because its rows overflow.
        assertEquals(Arrays.asList("left", "down"), arrows());
        for (EmojiPaletteContentsView page : find(palette, EmojiPaletteContentsView.class)) {
            if (page.getCurrentPaletteId().equals("p02")) {
                // At a scroll offset of 100 pixels the test expects the down hint to be gone.
                page.scrollTo(0, 100);
            }
        }
        idle(100);
        assertEquals(Arrays.asList("left"), arrows());

        tab("Faces").performClick();
        idle(1500);
        // Faces sits between other tabs, so both side hints show.
        assertEquals(Arrays.asList("left", "right"), arrows());

        // a touch hides the hints until the palette has been left alone for a while
        tap(image(cells("p01").get(0)));
        assertEquals(Arrays.asList(), arrows());
        // After three seconds with no touch the hints come back.
        idle(3000);
        assertEquals(Arrays.asList("left", "right"), arrows());

        tab("History").performClick();
        idle(1500);
        // History is the first tab, so only the right hint shows again.
        assertEquals(Arrays.asList("right"), arrows());
    }

    /** The arrow hints shown, as the ends of their drawable names. */
    private List<String> arrows() {
        List<String> shown = new ArrayList<String>();
        // Hidden ImageViews are included here; visibility is checked one view at a time below.
        for (ImageView arrow : views(find(palette, EmojiPaletteNavigation.class).get(0), ImageView.class, false)) {
            if (arrow.getVisibility() == View.VISIBLE) {
                // The shadow gives the resource id the drawable was loaded from, which maps back
                // to its entry name.
                String name = app.getResources().getResourceEntryName(shadowOf(arrow.getDrawable()).getCreatedFromResId());
                // For example, "dcloud_palette_arrow_left" gives "left".
                shown.add(name.substring("dcloud_palette_arrow_".length()));
            }
        }
        return shown;
    }

    /** Taps the notice a page shows while it has no contents. */
    private void tapInformation(String paletteId) {
        for (EmojiPaletteContentsView page : find(palette, EmojiPaletteContentsView.class)) {
            if (page.getCurrentPaletteId().equals(paletteId)) {
                // The first shown ImageButton on the page is taken as the notice.
                find(page, ImageButton.class).get(0).performClick();
                idle(300);
                return;
            }
        }
        throw new AssertionError("no page " + paletteId);
    }

    private static boolean hasText(View root, String text) {
        // Matches the whole text exactly, against shown TextViews only.
        for (TextView t : find(root, TextView.class)) {
            if (t.getText().toString().equals(text)) {
                return true;
            }
        }
        return false;
    }
}
