package com.fensafen.dcloud.sdk;

/**
 * パレットのコンテンツ周りの余白
 * <p>
 * 各値は -1(負) で画像サイズから自動計算、0 で余白なし、正の値は dp としてスケールして使う。
 */
public class EmojiPalettePadding {
	public int left;
	public int top;
	public int right;
	public int bottom;

	public EmojiPalettePadding(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
