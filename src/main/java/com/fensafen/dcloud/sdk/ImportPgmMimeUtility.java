package com.fensafen.dcloud.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Decodes the text of a MIME part for ImportPgmEmoji4unicode. For a carrier (1 docomo, 2 KDDI,
 * 3 SoftBank) Shift_JIS and ISO-2022-JP are read so that the carrier's emoji come out as the
 * private-use units of its column in the conversion table: docomo and KDDI codes as windows-31j
 * maps them, SoftBank codes from its own Shift_JIS rows. Everything else decodes as the charset
 * says.
 */
class ImportPgmMimeUtility {

	private static final String WINDOWS_31J = "windows-31j";

	static String decodeString(byte[] b, int len, String charset, int carrier) throws IOException {
		if (carrier >= ImportPgmEmoji4unicode.DOCOMO_PLAT && carrier <= ImportPgmEmoji4unicode.SOFTBANK_PLAT) {
			if (charset.equalsIgnoreCase("iso-2022-jp")) {
				b = jisToShiftJis(b, len, carrier);
				return decodeShiftJis(b, b.length, carrier);
			}
			String name = charset.toLowerCase();
			if (name.equals("shift_jis") || name.equals("shift-jis") || name.equals("sjis") || name.equals("x-sjis")
					|| name.equals(WINDOWS_31J) || name.equals("cp932") || name.equals("ms932")) {
				return decodeShiftJis(b, len, carrier);
			}
		}
		return new String(b, 0, len, charset);
	}

	private static boolean isLeadByte(int c) {
		return (c >= 0x81 && c <= 0x9F) || (c >= 0xE0 && c <= 0xFC);
	}

	private static String decodeShiftJis(byte[] b, int len, int carrier) throws IOException {
		StringBuilder sb = new StringBuilder();
		ByteArrayOutputStream run = new ByteArrayOutputStream();
		int i = 0;
		while (i < len) {
			int c = b[i] & 0xFF;
			if (isLeadByte(c) && i + 1 < len) {
				int unit = (carrier == ImportPgmEmoji4unicode.SOFTBANK_PLAT) ? softBankUnit(c, b[i + 1] & 0xFF) : -1;
				if (unit > 0) {
					sb.append(run.toString(WINDOWS_31J)).append((char) unit);
					run.reset();
				} else {
					run.write(b, i, 2);
				}
				i += 2;
			} else {
				run.write(c);
				i++;
			}
		}
		return sb.append(run.toString(WINDOWS_31J)).toString();
	}

	/**
	 * SoftBank rows: F7, F9 and FB, trail bytes 41-9B and A1-FA, give E001, E201, E401 and E101,
	 * E301, E501 onwards. For example F78B is E04A.
	 */
	private static int softBankUnit(int lead, int trail) {
		int base = (lead == 0xF7) ? 0xE000 : (lead == 0xF9) ? 0xE200 : (lead == 0xFB) ? 0xE400 : -1;
		if (base < 0) {
			return -1;
		}
		if (trail >= 0x41 && trail <= 0x9B && trail != 0x7F) {
			return base + 1 + trail - 0x41 - (trail > 0x7F ? 1 : 0);
		}
		if (trail >= 0xA1 && trail <= 0xFA) {
			return base + 0x101 + trail - 0xA1;
		}
		return -1;
	}

	/**
	 * Rewrites ISO-2022-JP as Shift_JIS. KDDI puts its emoji in JIS rows 75-78 and 79-7B, which
	 * stand for its Shift_JIS rows F640-F7FC and F340-F493.
	 */
	private static byte[] jisToShiftJis(byte[] b, int len, int carrier) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 0: ASCII or JIS-Roman, 1: JIS X 0208, 2: half-width katakana
		int mode = 0;
		int i = 0;
		while (i < len) {
			int c = b[i] & 0xFF;
			if (c == 0x1B && i + 2 < len) {
				int c1 = b[i + 1] & 0xFF;
				int c2 = b[i + 2] & 0xFF;
				mode = (c1 == '$') ? 1 : (c1 == '(' && c2 == 'I') ? 2 : 0;
				i += 3;
			} else if (mode == 1 && c >= 0x21 && c <= 0x7E && i + 1 < len) {
				int j2 = b[i + 1] & 0xFF;
				int s1 = ((c + 1) >> 1) + (c <= 0x5E ? 0x70 : 0xB0);
				int s2 = j2 + ((c & 1) == 1 ? (j2 < 0x60 ? 0x1F : 0x20) : 0x7E);
				if (carrier == ImportPgmEmoji4unicode.KDDI_PLAT && c >= 0x75 && c <= 0x7B) {
					s1 += (c <= 0x78) ? 0x0B : 0x06;
				}
				out.write(s1);
				out.write(s2);
				i += 2;
			} else {
				out.write((mode == 2 && c >= 0x21 && c <= 0x5F) ? c + 0x80 : c);
				i++;
			}
		}
		return out.toByteArray();
	}
}
