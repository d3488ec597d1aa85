package com.fensafen.dcloud.sdk;

import android.graphics.Color;

import java.util.regex.Pattern;

/**
 * A pattern whose matches EmojiTextView and EmojiWebView show as links, with the link's colour
 * and underline.
 */
public class LinkPattern {
	public Pattern pattern;
	public int color;
	public boolean under;

	public LinkPattern(Pattern pattern) {
		this(pattern, Color.BLUE, true);
	}

	public LinkPattern(Pattern pattern, int color, boolean under) {
		this.pattern = pattern;
		this.color = color;
		this.under = under;
	}
}
