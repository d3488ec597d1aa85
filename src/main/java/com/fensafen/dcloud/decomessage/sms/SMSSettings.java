package com.fensafen.dcloud.decomessage.sms;

import android.content.Context;
import android.preference.PreferenceManager;

import com.fensafen.dcloud.decomessage.R;
import com.fensafen.dcloud.decomessage.util.Log;

public class SMSSettings {

	public static final int SMS_DISPLAY_METHOD_BALLOON = 0;
	public static final int SMS_DISPLAY_METHOD_BALLOON_WITH_IMAGE = 1;
	public static final int SMS_DISPLAY_METHOD_THREAD_WITH_IMAGE = 2;

	public static final int SMS_TEXT_FONT_SIZE_LARGE = 0;
	public static final int SMS_TEXT_FONT_SIZE_MEDIUM = 1;
	public static final int SMS_TEXT_FONT_SIZE_SMALL = 2;

	public SMSSettings() {
	}

	// 配信確認
	public boolean getDeliveryConfirmed(Context context){
		Log.i(getClass().getName(), String.format("getDeliveryConfirmed context=%s", context));

		// TODO 戻り値を実装 //デフォルトでOn
		return true;
	}

	// 読み込み確認
	public boolean getReadReceipt(Context context) {
		Log.i(getClass().getName(), String.format("readReceipt context=%s", context));

		String key = context.getResources().getString(R.string.preferences_read_receipt_key);
		boolean readReceipt = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
		Log.i(getClass().getName(), String.format("readReceipt return=%s", readReceipt));
		return readReceipt;
	}

	// 自動取得
	public boolean getAutomaticAcquisition(Context context) {
		Log.i(getClass().getName(), String.format("automaticAcquisition context=%s", context));

		String key = context.getResources().getString(R.string.preferences_automatic_acquisition_key);
		boolean value = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true);
		Log.i(getClass().getName(), String.format("automaticAcquisition return=%s", value));
		return value;

	}

	// 受信通達
	public boolean getReceiptNotification(Context context) {
		Log.i(getClass().getName(), String.format("receiptNotification context=%s", context));
		
		String key = context.getResources().getString(R.string.preferences_receipt_notification_key);
		boolean value = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true);
		Log.i(getClass().getName(), String.format("receiptNotification return=%s", value));
		return value;
	}

	// 表示方法
	public int getDisplayMethod(Context context) {
		Log.i(getClass().getName(), String.format("getDisplayMethod context=%s", context));

		String key = context.getResources().getString(R.string.preferences_display_method_key);
		String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "1");
		Log.i(getClass().getName(), String.format("getDisplayMethod return=%s", value));

		return Integer.parseInt(value);
	}

	// 文字サイズ
	public int getTextFontSize(Context context) {
		Log.i(getClass().getName(), String.format("getTextFontSize context=%s", context));

		String key = context.getResources().getString(R.string.preferences_text_font_size_key);
		String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "2");
		Log.i(getClass().getName(), String.format("getTextFontSize return=%s", value));

		return Integer.parseInt(value);
	}

	// 残り文字数
	public boolean getRemainingCharactersDisplayed(Context context) {
		Log.i(getClass().getName(), String.format("getRemainingCharactersDisplayed context=%s", context));

		String key = context.getResources().getString(R.string.preferences_remaining_characters_displayed_key);
		boolean value = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
		Log.i(getClass().getName(), String.format("getRemainingCharactersDisplayed return=%s", value));

		return value;
	}

}
