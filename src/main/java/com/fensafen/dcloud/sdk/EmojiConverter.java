package com.fensafen.dcloud.sdk;

import android.text.Spanned;

/**
 * 各データ（Plain, HTML, ParsedHTML）の相互コンバートを担当
 */
class EmojiConverter {

    // ParsedHTML --> PlainText
    /**
     * ParsedHTML --> PlainText
     *
     * @param parsedHtml
     *            ParsedHTML String
     * @return プレーンテキスト
     */
    public static String multi2plain(byte[] parsedHtml) {
        String ret;
        // Both null and an empty array give "", never null.
        if( (parsedHtml == null) || (parsedHtml.length < 1)) {
            ret = "";
        } else {
            String html = multi2html(parsedHtml);
            ret = html2plain(html);
        }
        return ret;
    }

    // ParsedHTML --> HTML
    /**
     * ParsedHTML --> HTML
     *
     * @param parsedHtml
     *            ParsedHTML String
     * @return HTML
     */
    public static String multi2html(byte[] parsedHtml) {
        String ret;
        if( (parsedHtml == null) || (parsedHtml.length < 1)) {
            ret = "";
        } else {
            EmojiMimeMulti emmm = new EmojiMimeMulti(parsedHtml);
            ret = emmm.getHtml();
        }
        return ret;
    }

    // ParsedHTML --> ParsedHTML
    public static byte[] multi2multi(byte[] parsedHtml) {
        byte[] ret;

        // Unlike multi2plain and multi2html, empty or null input gives null rather than an empty
        // value, so callers must check for null.
        if( (parsedHtml == null) || (parsedHtml.length < 1)) {
            ret = null;
        } else {
            String html = multi2html(parsedHtml);
            // Re-encodes by way of HTML. If the decoded HTML is empty, html2multi also yields
            // null.
            ret = html2multi(html);
        }

        return ret;
    }

    // HTML --> PlainText
    /**
     * HTML --> PlainText
     *
     * @param html
     *            HTMLデータ
     * @return プレーンテキスト
     */
    public static String html2plain(String html) {
        String ret;
        // An empty string is not special-cased and still goes through fromHtml.
        if(html != null) {
            Spanned styledText;
            // Only the plain characters of the styled result are kept. All span styling is dropped
            // by toString(), and the object character of a rule is dropped too.
            styledText = EmojiHtml.fromHtml(html, EmojiEditText.TEXT_SIZE_TABLE, 1.0f,
                    false);
            ret = styledText.toString().replaceAll(String.valueOf((char)0xFFFC), "");
        } else {
            ret = "";
        }
        return ret;
    }

    // HTML --> ParsedHTML --> Binary
    public static byte[] html2multi(String html) {
        byte[] ret;
        if((html == null) || (html.length() < 1)) {
            ret = null;
        } else {
            EmojiMimeMulti emmm = new EmojiMimeMulti(html);
            ret = emmm.getMime();
        }
        return ret;
    }

    // HTML --> HTML
    public static String html2html(String html) {
        String ret;
        if( html == null) {
            ret = "";
        } else {
            ret = html;
        }
        return ret;
    }

    // PlainText --> ParsedHTML
    public static byte[] plain2multi(String plain) {
        // null becomes "", plain2html keeps it "", and html2multi turns that into null. So null or
        // empty text always yields null.
        String text = (plain == null) ? "" : plain;
        String ret = plain2html(text);
        return html2multi(ret);
    }

    // PlainText --> HTML
    /**
     * PlainText --> HTML
     *
     * @param plain
     *            Raw Text
     * @return HTML String
     */
    public static String plain2html(String plain) {
        String ret;
        if( (plain == null) || (plain.length() <= 0)) {
            ret = "";
        } else {
            ret = plain;
            // & must be escaped first. Otherwise the & inside the &lt; and &gt; produced below
            // would be escaped again into &amp;lt;.
            ret = ret.replaceAll("&", "&amp;");
            ret = ret.replaceAll("<", "&lt;");
            ret = ret.replaceAll(">", "&gt;");
            // \r\n is replaced before \n so a CRLF becomes one <br>. Doing \n first would leave a
            // stray \r before each <br>.
            ret = ret.replaceAll("\r\n", "<br>");
            ret = ret.replaceAll("\n", "<br>");
            ret = "<html><body>" + ret + "</body></html>"; // 体裁を整えておく
        }
        return ret;
    }

    // PlainText --> PlainText
    public static String plain2plain(String plain) {
        String ret;
        if( plain == null) {
            ret = "";
        } else {
            ret = plain;
        }
        return ret;
    }
}
