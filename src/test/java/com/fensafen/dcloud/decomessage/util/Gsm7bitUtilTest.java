package com.fensafen.dcloud.decomessage.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Gsm7bitUtilTest {

	@Test
	public void gsmAlphabetAndExtensionTableAreSevenBitOthersAreNot() {
		assertTrue(Gsm7bitUtil.isGsm7bitString(""));
		assertTrue(Gsm7bitUtil.isGsm7bitString("Hello @home, 50\u00a3 \u00e9t\u00e9 \u00dc\u00df \u03a9\n"));
		assertTrue(Gsm7bitUtil.isGsm7bitString("{[10\u20ac]} ^~|\\"));
		assertFalse(Gsm7bitUtil.isGsm7bitString("abc\u3042"));
		assertFalse(Gsm7bitUtil.isGsm7bitString("caf\u00e1"));
		assertFalse(Gsm7bitUtil.isGsm7bitString("`"));
	}
}
