package com.fensafen.dcloud.decomessage.util;

/**
 * GSM 03.38 (7-bit default alphabet) check used to pick the message length limit.
 */
public class Gsm7bitUtil {

    /** Default alphabet, without the escape code 0x1B. */
    private static final String GSM7BIT_BASIC =
            "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
            + "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u00c6\u00e6\u00df\u00c9"
            + " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
            + "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
            + "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";

    /** Extension table (sent as escape + code). */
    private static final String GSM7BIT_EXTENSION = "\f^{}\\[~]|\u20ac";

    /**
     * @return true when every character is in the default alphabet or its extension table
     *         (an empty string is true)
     */
    public static boolean isGsm7bitString(String str) {
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (GSM7BIT_BASIC.indexOf(c) < 0 && GSM7BIT_EXTENSION.indexOf(c) < 0) {
                return false;
            }
        }
        return true;
    }
}
