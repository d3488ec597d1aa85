package com.fensafen.dcloud.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.fensafen.dcloud.standin.CompanionAppStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class RichTextTest {
    private static final String SMILE = "Smile00000000001";
    /**
     * The code form "[;D" + id + "]" that the editors turn into an image span and that plain text
     * carries back.
     */
    private static final String SMILE_CODE = "[;D" + SMILE + "]";

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The assertion that follows requires this step to make the companion app look installed
        // to EmojiUtil.
        CompanionHost.install(activity);
        assertTrue(EmojiUtil.isInstalledDcloudApp(activity));
        EmojiUtil.startDcloud(activity, "app-id", null);
        // Lets the work posted by startDcloud finish before a test builds any view.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EmojiEditText editorWithHtml(String html) {
        EmojiEditText editor = new EmojiEditText(activity, 1.0f);
        editor.setHtmlText(html);
        // setHtmlText posts image loading, so the looper is drained before a test reads the spans
        // or their drawables.
        idle();
        return editor;
    }

    /**
     * Takes the spans that cover the one character at "at" and returns the last one getSpans
     * lists, or null when there are none.
     */
    private static <T> T span(Spanned text, int at, Class<T> kind) {
        T[] spans = text.getSpans(at, at + 1, kind);
        return spans.length == 0 ? null : spans[spans.length - 1];
    }

    private static boolean hasColor(Spanned text, int start, int end, int color) {
        for (ForegroundColorSpan span : text.getSpans(start, end, ForegroundColorSpan.class)) {
            // Only a span with exactly these bounds counts, so a colour over a wider or narrower
            // range does not match.
            if (span.getForegroundColor() == color && text.getSpanStart(span) == start && text.getSpanEnd(span) == end) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void editorHtmlComesBackTheSame() {
        EmojiEditText editor = editorWithHtml("<body bgcolor=\"#FFEEDD\"><div align=\"center\"><p>"
                + "<font color=\"#FF0000\"><font size=\"5\">big</font></font>" + SMILE_CODE + "<blink>on</blink><br>"
                + "<marquee behavior=\"scroll\">telop</marquee><marquee behavior=\"alternate\">swing</marquee>"
                + "<hr color=\"#00FF00\" size=\"2\">end</p>\n</div></body>");
        Editable text = editor.getText();
        // Offsets: "big" is 0-2 and the smile image is at 3. "on" is 4-5, and the br becomes the
        // newline at 6. Each marquee is framed by two object characters and then ends its line: 7
        // to 14 for "telop", 15 to 22 for "swing". The rule is the object character at 23 plus a
        // newline, and "end" is 25-27.
        assertEquals("big\uFFFCon\n\uFFFCtelop\uFFFC\n\uFFFCswing\uFFFC\n\uFFFC\nend", text.toString());
        EmojiSpans.DCloudImageSpan image = span(text, 3, EmojiSpans.DCloudImageSpan.class);
        assertEquals(SMILE, image.getImageId());
        assertNotNull(image.getDrawable());
        assertEquals("scroll", span(text, 7, EmojiSpans.EditMarqueeSpan.class).getMarqueeStyle());
        assertEquals("alternate", span(text, 15, EmojiSpans.EditMarqueeSpan.class).getRelativeTag().getMarqueeStyle());
        assertEquals(Color.GREEN, span(text, 23, EmojiSpans.HrSpan.class).getColor());
        assertNotNull(span(text, 4, EmojiSpans.BlinkSpan.class));
        assertTrue(hasColor(text, 0, 3, Color.RED));
        // Font size 5 at scale 1.0 is read as an absolute size of 24.
        assertEquals(24, span(text, 0, EmojiSpans.EmojiAbsoluteSizeSpan.class).getSize());
        // The alignment from the enclosing div reaches the last paragraph at offset 26.
        assertEquals(Layout.Alignment.ALIGN_CENTER, span(text, 26, AlignmentSpan.class).getAlignment());
        assertEquals("#FFEEDD", editor.getBackColor());

        String html = editor.getHtmlText();
        // The writer emits two spaces after "body" and merges the nested font tags into one, with
        // size before color.
        assertTrue(html, html.startsWith("<body  bgcolor=\"#FFEEDD\"><div align=\"center\"><p><font size=\"5\" color=\"#FF0000\">big</font>"));
        // Text with no font of its own is written with an explicit default font, size 4 and
        // #000000.
        assertTrue(html, html.contains(SMILE_CODE + "</font><font size=\"4\" color=\"#000000\"><blink>on</blink></font><br>"
                + "<marquee behavior=\"scroll\">"));
        assertTrue(html, html.contains("<marquee behavior=\"alternate\">"));
        assertTrue(html, html.contains("</marquee><br><hr color=\"#00FF00\" size=\"2\"><font size=\"4\" color=\"#000000\">end"));
        // The output is a fixed point: HTML read and written again gives itself, though it differs
        // from the input above.
        assertEquals(html, editorWithHtml(html).getHtmlText());
    }

    @Test
    public void editorPlainTextKeepsContentCodes() {
        EmojiEditText editor = new EmojiEditText(activity, 1.0f);
        String plain = "a<b> " + SMILE_CODE + " &c";
        editor.setPlainText(plain);
        idle();
        // "a<b> " has five characters, so the code's image span starts at offset 5; the
        // markup-like text stays literal.
        assertEquals(SMILE, span(editor.getText(), 5, EmojiSpans.DCloudImageSpan.class).getImageId());
        assertEquals(plain, editor.getPlainText());

        editor.setPlainText("a\n&lt;b>");
        editor.insertPlainText("(>_<)\n");
        // After setPlainText the caret is at the start, so the insert lands before "a", and "&lt;"
        // is not decoded.
        assertEquals("(>_<)\na\n&lt;b>", editor.getText().toString());
    }

    @Test
    public void htmlWithoutPictureSourceOrColourStillReads() {
        // A font with an empty colour and an img with no src are skipped without failing; trim
        // drops the paragraph's line break.
        assertEquals("ab", editorWithHtml("<p><font color=\"\">a</font><img>b</p>").getText().toString().trim());
    }

    @Test
    public void editorMultipartComesBackTheSame() {
        String gif = Base64.encodeToString(CompanionAppStandIn.gif("star.gif"), Base64.NO_WRAP);
        EmojiEditText editor = editorWithHtml("<p><font color=\"#0000FF\">こんにちは</font>" + SMILE_CODE
                + "<img src=\"data:image/gif;base64," + gif + "\"></p>\n<p>二段落目</p>\n");
        byte[] mime = editor.getMultiPartData();
        String message = new String(mime);
        assertTrue(message, message.contains("Content-Type: multipart/related;"));
        assertTrue(message, message.contains("Content-Type: image/gif; name=\"DCloud_0.gif\""));
        assertTrue(message, message.contains("Content-ID: <0."));
        // multi2plain keeps the content code as text and joins the two paragraphs with a blank
        // line.
        assertEquals("こんにちは" + SMILE_CODE + "\n\n二段落目", EmojiConverter.multi2plain(mime));

        EmojiEditText copy = new EmojiEditText(activity, 1.0f);
        copy.setMultiPartData(mime);
        idle();
        assertEquals(editor.getText().toString(), copy.getText().toString());
        assertEquals(editor.getPlainText(), copy.getPlainText());
        // The five kana of こんにちは keep their blue span after going through MIME.
        assertTrue(hasColor(copy.getText(), 0, 5, Color.BLUE));
        EmojiSpans.FrameImageSpan image = span(copy.getText(), 6, EmojiSpans.FrameImageSpan.class);
        // The code's image is at 5 and the inline picture at 6. substring(22) drops the
        // 22-character "data:image/gif;base64," prefix, leaving the GIF bytes.
        assertArrayEquals(CompanionAppStandIn.gif("star.gif"), Base64.decode(image.getSource().substring(22), Base64.DEFAULT));
    }

    private static void touch(TextView view, int offset, int action) {
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        // One pixel right of the character's left edge, plus the view's padding, so the touch
        // falls inside that character.
        float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft() + 1;
        // Vertically the touch is the midpoint of the line's top and bottom.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textViewShowsMarqueeRuleAndBlinkAndReportsClicks() {
        EmojiTextView view = new EmojiTextView(activity);
        activity.setContentView(view);
        final StringBuilder log = new StringBuilder();
        view.setLinkPattern(new LinkPattern[] {new LinkPattern(Pattern.compile("http://[a-z.]+"))});
        view.setOnEmojiTextViewActionListener(new EmojiTextView.OnEmojiTextViewActionListener() {
            public boolean onContentsClick(DcloudContentData data) { log.append("content ").append(data.id).append(';'); return true; }
            public boolean onContentsLongClick(DcloudContentData data) { log.append("long content;"); return true; }
            public boolean onLinkClick(int index, String url) { log.append("link ").append(index).append(url).append(';'); return true; }
            public boolean onLinkLongClick(int index, String url) { log.append("long link ").append(index).append(';'); return true; }
        });
        view.setHtmlText("<body bgcolor=\"#FFEEDD\"><p>see http://a.example " + SMILE_CODE
                + "<br><marquee behavior=\"alternate\">swing</marquee><hr color=\"#FF0000\" size=\"2\">tail <blink>x</blink></p></body>");
        idle();

        // The view is built from four children. The first is a TextView up to the br, then the
        // marquee view, then the rule view, and last a TextView for "tail x".
        assertEquals(4, view.getChildCount());
        TextView first = (TextView) view.getChildAt(0);
        assertEquals("see http://a.example \uFFFC", first.getText().toString());
        EmojiDisplayViews.EmojiMarqueeView marquee = (EmojiDisplayViews.EmojiMarqueeView) view.getChildAt(1);
        assertEquals(EmojiDisplayViews.EmojiMarqueeView.TYPE_SWING, marquee.mType);
        assertEquals("swing", marquee.getText().toString());
        assertTrue(view.getChildAt(2) instanceof EmojiDisplayViews.EmojiHrView);
        Spanned last = (Spanned) ((TextView) view.getChildAt(3)).getText();
        assertEquals("tail x", last.toString());
        assertNotNull(span(last, 5, EmojiSpans.BlinkSpan.class));

        int link = first.getText().toString().indexOf("http") + 2;
        touch(first, link, MotionEvent.ACTION_DOWN);
        touch(first, link, MotionEvent.ACTION_UP);
        // The last character of the first child is the smile image, so this tap reports a content
        // click.
        touch(first, first.getText().length() - 1, MotionEvent.ACTION_DOWN);
        touch(first, first.getText().length() - 1, MotionEvent.ACTION_UP);
        touch(first, link, MotionEvent.ACTION_DOWN);
        // Advances the clock past the long-press timeout while the finger is down, so a long click
        // fires instead of a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
        touch(first, link, MotionEvent.ACTION_UP);
        // The log holds one entry per gesture, so the up that ends the long press adds no second
        // link click.
        assertEquals("link 0http://a.example;content " + SMILE + ";long link 0;", log.toString());
    }

    @Test
    public void marqueeEndsItsLine() {
        EmojiTextView view = new EmojiTextView(activity);
        view.setHtmlText("before<marquee>Hi</marquee>there");
        // A marquee always ends its line, so "there" gets a child view of its own even without a
        // br.
        assertEquals(3, view.getChildCount());
        assertEquals("there", ((TextView) view.getChildAt(2)).getText().toString());
        view.setHtmlText("<p>top<br><marquee>ticker</marquee><br>bottom</p>");
        // A br on each side of the marquee adds no empty children; the count is still three.
        assertEquals(3, view.getChildCount());
        assertEquals("bottom", ((TextView) view.getChildAt(2)).getText().toString());
        EmojiEditText editor = editorWithHtml("<p>sale:<br><marquee>50% off</marquee>now<br><marquee>x</marquee><br><br>end</p>");
        // The br right after a marquee is absorbed by the marquee's own line end. Of the two br
        // after "x", one gives the newline and the other the blank line.
        assertEquals("sale:\n\uFFFC50% off\uFFFC\nnow\n\uFFFCx\uFFFC\n\nend", editor.getText().toString());
        String html = editor.getHtmlText(false);
        assertTrue(html, html.contains("</marquee><br><font size=\"4\" color=\"#000000\">now"));
        assertEquals(html, editorWithHtml(html).getHtmlText(false));
    }

    @Test
    public void clearedStylesLeaveTheHtml() {
        EmojiEditText editor = editorWithHtml("<div align=\"right\"><p>ab</p></div>");
        editor.setSelection(1, 2);
        editor.setTextColor("#FF8800");
        editor.setTextSize(6);
        editor.clearAllTextStyles();
        // Clearing resets the alignment to left and the background to #FFFFFF, as well as the
        // colour and size. The earlier selection has left "a" and "b" as separate font runs.
        assertEquals("<body  bgcolor=\"#FFFFFF\"><div align=\"left\"><p><font size=\"4\" color=\"#000000\">a</font><font size=\"4\" color=\"#000000\">b</font></p>\n</div></body>",
                editor.getHtmlText(false));
    }

    @Test
    public void ruleLeavesNoObjectCharacterInPlainText() {
        EmojiTextView view = new EmojiTextView(activity);
        view.setHtmlText("above<hr>below");
        // The rule becomes line breaks in plain text, with no object character left between them.
        assertEquals("above\n\nbelow", view.getPlainText());
    }

    @Test
    public void setTextReplacesTheShownText() {
        EmojiTextView view = new EmojiTextView(activity);
        view.setHtmlText("one");
        view.setText(new SpannableString("two"));
        // setText replaces all the child views built from the HTML with a single TextView.
        assertEquals(1, view.getChildCount());
        assertEquals("two", ((TextView) view.getChildAt(0)).getText().toString());
        view.setText("three");
        assertEquals("three", ((TextView) view.getChildAt(0)).getText().toString());
        view.setPlainText("a\n<b>");
        // setPlainText shows "<b>" literally, not as markup.
        assertEquals("a\n<b>", ((TextView) view.getChildAt(0)).getText().toString());
    }

    @Test
    public void webViewBuildsPageWithContentData() {
        EmojiWebView view = new EmojiWebView(activity);
        final StringBuilder log = new StringBuilder();
        view.setOnEmojiWebViewActionListener(new EmojiWebView.OnEmojiWebViewActionListener() {
            public boolean onLinkClick(int index, String url) { return false; }
            public boolean onLinkLongClick(int index, String url) { return false; }
            public boolean onContentsClick(DcloudContentData content) { log.append(content.id); return true; }
            public boolean onContentsLongClick(DcloudContentData content) { return true; }
        });
        view.setLinkPattern(new LinkPattern[] {new LinkPattern(Pattern.compile("http://[a-z./]+"))});
        view.setHtmlText("<html><head></head><body><p>hi " + SMILE_CODE + "<blink>x</blink> http://a.example/q and http://a.example/q</p></body></html>");
        // setHtmlText hands the built page to loadDataWithBaseURL, which the shadow records.
        String page = shadowOf(view).getLastLoadDataWithBaseURL().data;
        String link = "<a href=\"http://a.example/q\">http://a.example/q</a>";
        // Both matches of the pattern become anchors, not just the first.
        assertTrue(page, page.contains(link + " and " + link + "</p>"));
        // Takes the Base64 of the first data URL on the page, which is the smile image inside its
        // dummy-link anchor.
        String data = page.substring(page.indexOf("base64,") + 7, page.indexOf("\"></a>"));
        assertTrue(page, page.contains("<a href=\"http://emojimadummylink/" + SMILE + "\"><img src=\"data:image/gif;base64,"));
        assertArrayEquals(CompanionAppStandIn.gif("smile.gif"), Base64.decode(data, Base64.DEFAULT));
        assertTrue(page, page.contains("setInterval('blinkText()', 500)"));
        // The page's own dummy link is intercepted and reported through onContentsClick with the
        // content's id.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://emojimadummylink/" + SMILE));
        assertEquals(SMILE, log.toString());
    }

    @Test
    public void setScaleKeepsDefaultSizeAndMarkerBitmaps() {
        EmojiEditText editor = new EmojiEditText(activity, 1.0f);
        Bitmap start = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        Bitmap end = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        // Setting the same bitmaps twice, and then rescaling, must not recycle them.
        editor.setTelopBitmap(start, end);
        editor.setTelopBitmap(start, end);
        editor.setScale(2.0f);
        editor.setScale(3.0f);
        // setScale replaces the scale and does not multiply it: after 2.0 then 3.0 the size is
        // entry 3 of the table times 3, not times 6.
        assertEquals(EmojiEditText.TEXT_SIZE_TABLE[3] * 3, editor.getTextSize(), 0.01f);
        assertFalse(start.isRecycled());
        assertFalse(end.isRecycled());
    }

    @Test
    public void paragraphsAndSpacesSurviveHtml() {
        String text = " a  b \n\nc<d>&\u00E9\n\n\ne\n";
        String html = EmojiHtml.toHtml(new SpannableString(text));
        // Leading, trailing and doubled spaces become &nbsp;. A blank line starts a new paragraph,
        // and a third newline becomes a br. é becomes &#233;, and the final newline after "e"
        // becomes a br.
        assertEquals("<p>&nbsp;a &nbsp;b&nbsp;</p>\n<p>c&lt;d&gt;&amp;&#233;<br></p>\n<p>e<br></p>\n", html);
        // fromHtml undoes toHtml exactly, spaces and newlines included.
        assertEquals(text, EmojiHtml.fromHtml(html, EmojiEditText.TEXT_SIZE_TABLE, 1f, true).toString());
    }

    /** The text/plain of a one-part message in the given charset, read for a phone of the same carrier. */
    private static String plainOf(byte[] body, String charset, int plat) throws Exception {
        String mime = "MIME-Version: 1.0\r\nContent-Type: text/plain; charset=\"" + charset + "\"\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\n" + Base64.encodeToString(body, Base64.NO_WRAP) + "\r\n";
        return new EmojiMimeMulti(mime.getBytes("US-ASCII"), plat, plat).getPlain();
    }

    @Test
    public void carrierEmojiDecodeToTheirTableUnits() throws Exception {
        // SoftBank's and KDDI's sun become the common U+FE000.
        byte[] softBank = {'a', (byte) 0xF7, (byte) 0x8B};
        assertEquals("a\uDBB8\uDC00", plainOf(softBank, "Shift_JIS", ImportPgmEmoji4unicode.SOFTBANK_PLAT));
        byte[] kddi = {'a', 0x1B, '$', 'B', 0x24, 0x22, 0x75, 0x41, 0x1B, '(', 'B', 'b'};
        assertEquals("aあ\uDBB8\uDC00b", plainOf(kddi, "iso-2022-jp", ImportPgmEmoji4unicode.KDDI_PLAT));
        // With an unknown carrier, plain ISO-2022-JP text is decoded unchanged.
        assertEquals("日本", plainOf("日本".getBytes("iso-2022-jp"), "iso-2022-jp", ImportPgmEmoji4unicode.UNKNOWN_PLAT));
    }

    @Test
    public void mimeTextWithoutCharsetIsRead() throws Exception {
        String mime = "MIME-Version: 1.0\r\nContent-Type: text/plain\r\n\r\nhello\r\n";
        // A text part with no charset parameter is still decoded; trim drops the part's trailing
        // CRLF.
        assertEquals("hello", new EmojiMimeMulti(mime.getBytes("US-ASCII"),
                ImportPgmEmoji4unicode.UNKNOWN_PLAT, ImportPgmEmoji4unicode.UNKNOWN_PLAT).getPlain().trim());
    }

    @Test
    public void docomoEmojiOfAMultipartMapsToTheCommonCode() throws Exception {
        // docomo's sun U+E63E in UTF-8, read for a KDDI phone: it becomes U+FE000 (gcode 0).
        String mime = "MIME-Version: 1.0\r\n"
                + "Content-Type: multipart/alternative;boundary=\"b\"\r\n\r\n"
                + "--b\r\nContent-Type: text/html; charset=\"utf-8\"\r\n"
                + "Content-Transfer-Encoding: quoted-printable\r\n\r\n"
                + "<p>Sun =\r\n=EE=98=BE</p>\r\n--b--\r\n";
        EmojiMimeMulti multi = new EmojiMimeMulti(mime.getBytes("US-ASCII"),
                ImportPgmEmoji4unicode.DOCOMO_PLAT, ImportPgmEmoji4unicode.KDDI_PLAT);
        // The soft line break "=\r\n" joins "Sun " to the encoded bytes. The result is written as
        // two decimal references for the surrogate pair: 0xDBB8 is 56248 and 0xDC00 is 56320.
        assertEquals("<p>Sun &#56248;&#56320;</p>", multi.getHtml().trim());
    }
}
