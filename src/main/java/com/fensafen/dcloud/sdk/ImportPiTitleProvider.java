package com.fensafen.dcloud.sdk;

import android.graphics.drawable.Drawable;

/**
 * タブインジケータ(ImportPiTabPageIndicator)がページャのアダプタから表示内容を得るためのインターフェース
 */
interface ImportPiTitleProvider {
	/** ページのタイトル */
	public String getTitle(int position);

	/** ページのアイコン（無ければnull） */
	public Drawable getIcon(int position);

	/** タブの背景リソースID（0なら背景なし） */
	public int getBackGroundResId();

	/** ページの総数 */
	public int getTotalCount();
}
