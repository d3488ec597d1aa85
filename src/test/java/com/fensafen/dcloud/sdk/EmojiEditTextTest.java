/*
 * Robolectric tests for EmojiEditText covering insert limits, HTML round trips, saved state, image
 * sizing, paste tracking and style clearing. Each test builds its editors through editor(), whose
 * listener records every size-over report in over and every change mode in changes, so the tests
 * can check the order of those callbacks. setUp installs the companion host on the test
 * application and starts the SDK. It then drains the main looper, so the start-up work posted
 * there has run before any test touches an editor.
 */
package com.fensafen.dcloud.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.style.ImageSpan;

import com.fensafen.dcloud.standin.CompanionAppStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmojiEditTextTest {
    /**
     * Content id used for every content these tests insert.
     */
    private static final String SMILE = "Smile00000000001";

    private Application app;
    /**
     * Input types passed to onInputSizeOver, in call order; shared by every editor made within one
     * test.
     */
    private final List<Integer> over = new ArrayList<Integer>();
    /**
     * Modes passed to onChangedText, in call order; the last entry is the mode of the most recent
     * edit.
     */
    private final List<Integer> changes = new ArrayList<Integer>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CompanionHost.install(app);
        EmojiUtil.startDcloud(app, "app-id", null);
        idle();
    }

    private static void idle() {
        // Runs only the tasks already due on the paused main looper; it does not move the clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EmojiEditText editor() {
        EmojiEditText editor = new EmojiEditText(app, 1.0f);
        editor.setOnEmojiEditTextActionListener(new EmojiEditText.OnEmojiEditTextActionListener() {
            @Override
            public boolean onInputSizeOver(int inputType) {
                // ArrayList.add always returns true, so every over-size report is answered with
                // true.
                return over.add(inputType);
            }

            @Override
            public void onChangedText(int inputMode) {
                changes.add(inputMode);
            }
        });
        return editor;
    }

    @Test
    public void localImagesContentsAndTextKeepTheirLimits() throws Exception {
        File gif = new File(app.getFilesDir(), "star.gif");
        FileOutputStream out = new FileOutputStream(gif);
        out.write(CompanionAppStandIn.gif("star.gif"));
        out.close();
        EmojiEditText editor = editor();
        // With a limit of one for each kind, the second insert of each kind is refused with -1 and
        // reported through onInputSizeOver.
        editor.setLContentsLimit(1);
        editor.setDContentsLimit(1);

        // The test expects 1 for the first image, 2 for the content that follows it, and -1 for
        // each refusal.
        assertEquals(1, editor.insertlContents(gif.getPath()));
        assertEquals(-1, editor.insertlContents(gif.getPath()));
        idle();
        assertEquals(2, editor.insertDContents(new DcloudContentData(SMILE, 20, 20)));
        assertEquals(-1, editor.insertDContents(new DcloudContentData(SMILE, 20, 20)));
        idle();
        editor.setTextLimit(5);
        // Two object characters are already in place, so under a limit of 5 only "abc" of "abcdef"
        // is kept: 2 + 3 = 5, which is why the text count below reads 5.
        editor.getText().append("abcdef");
        idle();
        assertEquals(Arrays.asList(EmojiEditText.INPUT_CHAR_TYPE_LCONTENTS, EmojiEditText.INPUT_CHAR_TYPE_DCONTENTS,
                EmojiEditText.INPUT_CHAR_TYPE_TEXT), over);
        // Each inserted image or content appears in the plain text as the object replacement
        // character U+FFFC.
        assertEquals("\uFFFC\uFFFCabc", editor.getText().toString());
        assertEquals(Arrays.asList(5, 1, 1, 0, 0, 0), Arrays.asList(editor.getTextCurrentInputCount(),
                editor.getDContentsCurrentInputCount(), editor.getlContentsCurrentInputCount(),
                editor.getTextRemainInputCount(), editor.getDContentsRemainInputCount(), editor.getlContentsRemainInputCount()));

        String html = editor.getHtmlText(false);
        assertTrue(html, html.contains("<img src=\"file://" + gif.getPath() + "\">"));
        EmojiEditText copy = editor();
        // Reading the HTML into a second editor must rebuild the image span and give the same
        // text.
        copy.setHtmlText(html);
        assertEquals(1, copy.getlContentsCount(copy.getText()));
        assertEquals(editor.getText().toString(), copy.getText().toString());

        // A limit of -1 lifts the text cap, so all five letters go in after the earlier three.
        editor.setTextLimit(-1);
        editor.getText().append("defgh");
        assertEquals("\uFFFC\uFFFCabcdefgh", editor.getText().toString());
    }

    @Test
    public void backgroundTextAndSelectionSurviveSavedState() {
        EmojiEditText editor = editor();
        editor.setHtmlText("<p><font color=\"#FF0000\">red</font> [;D" + SMILE + "]</p>");
        editor.setBackColor("#FFEEDD");
        // 0xFFFFEEDD is "#FFEEDD" with full alpha.
        assertEquals(0xFFFFEEDD, ((ColorDrawable) editor.getBackground()).getColor());
        editor.setSelection(1, 3);

        // Writing the state through a real Parcel and reading it back with the class's loader
        // checks that it survives parceling, not just holding in memory.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(editor.onSaveInstanceState(), 0);
        parcel.setDataPosition(0);
        Parcelable state = parcel.readParcelable(EmojiEditText.class.getClassLoader());
        EmojiEditText restored = editor();
        restored.onRestoreInstanceState(state);
        assertEquals(editor.getHtmlText(false), restored.getHtmlText(false));
        assertEquals("#FFEEDD", restored.getBackColor());
        assertEquals(0xFFFFEEDD, ((ColorDrawable) restored.getBackground()).getColor());
        assertEquals(Arrays.asList(1, 3), Arrays.asList(restored.getSelectionStart(), restored.getSelectionEnd()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void localPngGoesInAtItsSize() throws Exception {
        File png = new File(app.getFilesDir(), "bar.png");
        FileOutputStream out = new FileOutputStream(png);
        // Native graphics mode makes Bitmap encode real pixels, so this PNG truly measures 30 by
        // 10.
        Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        EmojiEditText editor = editor();
        assertEquals(1, editor.insertlContents(png.getPath()));
        // The span's drawable bounds must be the image's own 30-pixel width.
        assertEquals(30, editor.getText().getSpans(0, 1, ImageSpan.class)[0].getDrawable().getBounds().width());
    }

    @Test
    public void savingTheDraftReportsNoUse() {
        EmojiEditText editor = editor();
        editor.insertDContents(new DcloudContentData(SMILE, 20, 20));
        // Saving state with a content in the draft must not add it to the "use" palette, which a
        // fresh EmojiContents reads below.
        editor.onSaveInstanceState();
        ArrayList<DcloudContentData> history = new ArrayList<DcloudContentData>();
        new EmojiContents(app).getDcloudIdFromPaletteId("use", history);
        assertEquals(0, history.size());
    }

    @Test
    public void typingAfterAPasteIsNormalInput() {
        EmojiEditText editor = editor();
        idle();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "pasted"));
        // The paste goes through the context-menu item, the same path a user's paste takes.
        editor.onTextContextMenuItem(android.R.id.paste);
        idle();
        // The paste must be reported as TEXT_INPUT_PASTE, and the next typed character as
        // TEXT_INPUT_NORMAL, so paste mode does not carry over.
        assertEquals(Integer.valueOf(EmojiEditText.TEXT_INPUT_PASTE), changes.get(changes.size() - 1));
        editor.getText().append("x");
        idle();
        assertEquals("pastedx", editor.getPlainText(false));
        assertEquals(Integer.valueOf(EmojiEditText.TEXT_INPUT_NORMAL), changes.get(changes.size() - 1));
    }

    @Test
    public void clearingStylesRemovesMarquees() {
        EmojiEditText editor = editor();
        editor.setHtmlText("<p>ab<br><marquee>go</marquee>c</p>");
        editor.clearAllTextStyles();
        // After clearing, the marquee's words stay as plain text on their own line between the
        // break and "c".
        assertEquals("ab\ngo\nc", editor.getText().toString());
    }
}
