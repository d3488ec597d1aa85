/*
 * Builds and parses inline tags made of "[;D", a 16-character alphanumeric ID and "]". encodeIds
 * turns each tag into one U+FFFC character carrying an image span, plus a clickable span when a
 * watcher is given.
 */
package com.fensafen.dcloud.sdk;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DCloudImageConverter {

    private static final String DCLOUD_START_TAG_NAME = "[;D";
    private static final char DCLOUD_END_TAG_CODE = ']';
    public static final int DCLOUD_ID_LENGTH = 16;

    /*
     * DcloudIDの名前を取得
     */
    public static String getDCloudIdName(final String dCloundIdIn) {
        //[;DXXXXXXXXXXXXXXXX]
        StringBuilder sb = new StringBuilder();
        // The ID is not checked, so one that is not 16 alphanumerics yields a tag encodeIds never
        // matches.
        sb.append(DCLOUD_START_TAG_NAME);
        sb.append(dCloundIdIn);
        sb.append(DCLOUD_END_TAG_CODE);
        return sb.toString();
    }

    /*
     * 文字列中のDcloudIdを含む文字列を、Drawableに変換する
     */
    public static Spanned encodeIds(SpannableStringBuilder srcText, DCloudImageGetter getter,
            final EmojiSpans.ClickWatcher clickWatcher) {
        // 正規表現で [;D[0-9a-zA-Z]{16}] を抽出する。replaceしていくこと
        Pattern pattern = Pattern.compile("(\\[;D([0-9a-zA-Z]{" + DCLOUD_ID_LENGTH + "})\\])");
        String replace = "\uFFFC";
        int rLen = replace.length();

        while (true) {
            // The text is rescanned each pass because replacements shorten it; replaced tags
            // cannot match again, so the loop ends.
            Matcher matcher = pattern.matcher(srcText.toString());
            if (!matcher.find()) {
                break;
            }
            String id = matcher.group(2);
            int start = matcher.start();
            int end = matcher.end();

            // [;D[0-9a-zA-Z]{16}] を \uFFFC(0xFFFC)にreplaceTextする
            srcText.replace(start, end, replace);
            // For example, a tag at index 2 spans 2 to 22 (20 characters); after replacement the
            // span range is 2 to 3, the single U+FFFC.
            end = start + rLen;

            // Without a getter, or with a null drawable below, the tag is still replaced but gets
            // no span.
            if (getter == null) {
                continue;
            }
            GifDrawableWrapper d = getter.getDrawable(id);

            if (d == null) {
                continue;
            }

            EmojiSpans.DCloudImageSpan imageSpan = new EmojiSpans.DCloudImageSpan(id, d, null);
            srcText.setSpan(imageSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (clickWatcher == null) {
                continue;
            }
            srcText.setSpan(new EmojiSpans.DispClickableSpan(id, clickWatcher), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return srcText;
    }

    /*
     * IDから変換したDrawableを返す
     */
    public interface DCloudImageGetter {
        public GifDrawableWrapper getDrawable(final String dcloudIdIn);
    }
}
