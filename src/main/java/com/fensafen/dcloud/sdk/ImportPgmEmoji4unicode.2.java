package com.fensafen.dcloud.sdk;

import android.content.Context;
import android.telephony.TelephonyManager;

class ImportPgmEmoji4unicode {
    private static final int[][] MNC;
    private static final short[][] emoji_convert;
    private static final short[][] emoji_fallback;
    private static final String[] text_fallback;

    /**
     * Maps the current network to a platform column: 1, 2 or 3, defaulting to 1 for an
     * unrecognised carrier.
     */
    public static int setNetworkOperator(Context context) {
        TelephonyManager tel = (TelephonyManager) context.getSystemService("phone");
        int iPlat;
        String NetworkOpeId = tel.getNetworkOperator();
        // Only a five-digit operator code under country code 440 is read from the table; anything
        // else falls back to the SIM operator name.
        if (NetworkOpeId.length() != 5 || !NetworkOpeId.substring(0, 3).equals("440")) {
            String SimOperatorName = tel.getSimOperatorName();
            if (SimOperatorName.equals("KDDI")) {
                iPlat = 2;
            } else if (SimOperatorName.equals("NTT DoCoMo")) {
                iPlat = 1;
            } else if (SimOperatorName.equals("SoftBank")) {
                iPlat = 3;
            } else {
                iPlat = 1;
            }
        } else {
            // The last two digits (00 to 99) index MNC directly.
            iPlat = MNC[Integer.parseInt(NetworkOpeId.substring(3))][1];
        }
        return iPlat;
    }

    private static String byteToString(byte[] g_code) {
        String s = "";
        try {
            // Java reads BOM-less "UTF-16" as big-endian, so callers pass the high byte first.
            // Returns "" if decoding fails.
            s = new String(g_code, "UTF-16");
        } catch (Exception ec) {
            ec.printStackTrace();
        }
        return s;
    }

    private static String loopPlat(short unicode, int iPlat, boolean bHtml, int thisPlat) {
        for (int i = 0; i < emoji_convert.length; i++) {
            // Column iPlat holds the source code, column thisPlat the target code.
            if (emoji_convert[i][iPlat] == unicode) {
                if (emoji_convert[i][thisPlat] == 0) {
                    // Column 4 is a 1-based index into text_fallback; 0 there emits the original
                    // unit unchanged.
                    if (emoji_convert[i][4] > 0) {
                        String sRetText = text_fallback[emoji_convert[i][4] - 1];
                        if (bHtml) {
                            return sRetText.replaceAll("[ ]", "&nbsp;");
                        }
                        return sRetText;
                    }
                    break;
                } else if ((emoji_convert[i][thisPlat] & 65535) < 53248) {
                    StringBuffer sReturn = new StringBuffer();
                    for (int j = 0; j < emoji_fallback[emoji_convert[i][thisPlat] - 1].length; j++) {
                        // Each fallback code is already a target code, so it is looked up in the
                        // thisPlat column.
                        sReturn.append(loopPlat(emoji_fallback[emoji_convert[i][thisPlat] - 1][j], thisPlat, bHtml, thisPlat));
                    }
                    return sReturn.toString();
                } else if ((emoji_convert[i][thisPlat] & 65535) < 57344) {
                    return loopPlat((short) (emoji_convert[i][thisPlat] + 4096), thisPlat, bHtml, thisPlat);
                } else {
                    // Adding 0xFE000 to column 0 gives a supplementary code point. For example,
                    // 0xFE000 encodes as 0xDBB8 0xDC00.
                    int igCode = emoji_convert[i][0] + 1040384;
                    if (igCode == 1043363) {
                        igCode = 1043300;
                    }
                    // encode the code point as a UTF-16 surrogate pair (high unit in the upper 16 bits)
                    int imgCode = igCode - 65536;
                    igCode = ((imgCode >> 10) | 55296) << 16;
                    igCode |= (imgCode & 1023) | 56320;
                    if (bHtml) {
                        String sRetText = "";
                        sRetText = new StringBuilder(String.valueOf(sRetText)).append("&#").append(Integer.toString((igCode >> 16) & 65535)).append(";").toString();
                        return new StringBuilder(String.valueOf(sRetText)).append("&#").append(Integer.toString(igCode & 65535)).append(";").toString();
                    }
                    return byteToString(new byte[]{(byte) ((igCode >> 24) & 255), (byte) ((igCode >> 16) & 255), (byte) ((igCode >> 8) & 255), (byte) (igCode & 255)});
                }
            }
        }
        return byteToString(new byte[]{(byte) ((unicode >> 8) & 255), (byte) (unicode & 255)});
    }

    public static String convert_to_Unicode(String eMailText, int plat, boolean bHtml, int thisPlat) {
        int iLoopPlat = plat;
        // Platform 0, or any failure, returns the text unchanged.
        if (iLoopPlat != 0) {
            try {
                byte[] unicode = eMailText.getBytes("UTF-16");
                StringBuffer sRetText = new StringBuffer();
                for (int i = 0; i < unicode.length; i += 2) {
                    sRetText.append(loopPlat((short) ((unicode[i + 1] << 8) | (unicode[i] & 255)), iLoopPlat, bHtml, thisPlat));
                }
                return sRetText.toString();
            } catch (Exception ec) {
                ec.printStackTrace();
            }
        }
        return eMailText;
    }
}
