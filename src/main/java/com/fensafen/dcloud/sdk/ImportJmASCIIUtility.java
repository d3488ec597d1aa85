package com.fensafen.dcloud.sdk;

import com.sun.mail.util.ASCIIUtility;

/**
 * ASCII helpers, handed on to JavaMail's ASCIIUtility.
 */
class ImportJmASCIIUtility {

    static int parseInt(byte[] b, int start, int end, int radix) throws NumberFormatException {
        return ASCIIUtility.parseInt(b, start, end, radix);
    }
}
