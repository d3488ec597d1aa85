/*
 * Sends a user's message as SMS after converting it through EmojiUtil. The text is HTML-escaped
 * and converted, and the hosting base URL in the result is shortened to the "-deco-" marker that
 * SMSReceiver expands on receipt. A row is inserted into the ShortMessage provider before sending.
 * Its id becomes the request code and the INTENT_KEY_MESSAGE_ID extra of the sent and delivery
 * PendingIntents, which SMSReceiver.deliveryAction uses to mark that row delivered. Failures are
 * reported through OnSMSSenderListener and by dismissing the progress dialog.
 */
package com.fensafen.dcloud.decomessage.sms;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;

import com.fensafen.dcloud.decomessage.R;
import com.fensafen.dcloud.decomessage.sms.provider.ShortMessage;
import com.fensafen.dcloud.decomessage.util.Log;
import com.fensafen.dcloud.sdk.EmojiUtil;

import java.util.ArrayList;

public class SMSSender {

	public static final String ACTION_SMS_SENT = "com.fensafen.dcloud.decomessage.sms.SMS_SENT_ACTION";
	public static final String ACTION_SMS_DELIVERY = "com.fensafen.dcloud.decomessage.sms.SMS_DELIVERY_ACTION";
	public static final String INTENT_KEY_MESSAGE_ID = "intent_key_message_id";

	/** リスナー */
	public interface OnSMSSenderListener {

		public void onError(String message);

	}

	/** コンストラクタ */
	public SMSSender() {

	}

	/**
	 * メッセージをDコードに変換してから送信する。
	 * @param context
	 * @param progressDialog
	 * @param destination
	 * @param message
	 * @param listener
	 */
	public void sendShortMessage(final Context context, final ProgressDialog progressDialog, final String destination, final String message, final OnSMSSenderListener listener) {
		Log.i(getClass().getName(), String.format("sendShortMessage context=%s, progressDialog=%s, destination=%s, message=%s", context, progressDialog, destination, message));
		// All work, including the listener.onError and progressDialog.dismiss calls, runs on this
		// new thread rather than the caller's.
		new Thread(new Runnable() {
			public void run() {

				//電話番号からハイフン削除
				String stripDestination = PhoneNumberUtils.stripSeparators(destination);
				StringBuilder sendMessage = new StringBuilder();


				//DコードのAPI送信時にはHTMLタグのエスケープが必須
				String HtmlMsg = new String(message).replaceAll("&","&amp;").replaceAll(">","&gt;")
						.replaceAll("<","&lt;").replaceAll("\"","&quot;").replaceAll("\r\n","<br>").replaceAll("\n","<br>");
				//第一引数のappkey入れてちょ
				int result = EmojiUtil.setDcloudMessage("APP_KEY_PLACEHOLDER", HtmlMsg, sendMessage);
				// Code 1 sends the converted text and -2 sends the original unescaped message. Any
				// other code sends nothing and reports the connection-error string.
				if(result == 1){
					//success
					Log.i(getClass().getName(), String.format("MSG converted:%s -> %s", message, sendMessage));
					String tmp = sendMessage.toString().replace(EmojiUtil.getHostingBaseUrl(),"-deco-");
					// The provider stores the user's original text, while the shortened converted
					// text is what goes over SMS.
					_sendShortMessage(context, progressDialog, stripDestination, message, tmp, listener);
				}else if(result == -2){
					//絵文字はないと思われる
					Log.i(getClass().getName(), String.format("MSG no need convert:%s", message));
					_sendShortMessage(context, progressDialog, stripDestination, message, message, listener);
				}else{
					//通信エラー/サロゲートペア中断
					Log.i(getClass().getName(), String.format("MSG convert error:%s", message));
					if (listener != null)
						listener.onError(context.getResources().getString(R.string.sms_sender_connect_error)); //絵文字送信がでけません。

					if (progressDialog != null)
						progressDialog.dismiss();
				}

			}
		}).start();
	}

	/**
	 * プライベートメソッド</br>
	 * この関数は、サービスにショートメッセージを送信するように依頼する。</br>
	 *
	 * @param context
	 * @param progressDialog
	 * @param destination
	 * @param orgMessage
	 * @param sendMessage
	 * @param listener
	 */
	private void _sendShortMessage(final Context context, final ProgressDialog progressDialog, final String destination, final String orgMessage, final String sendMessage, final OnSMSSenderListener listener) {
		Log.i(getClass().getName(), String.format("_sendShortMessage context=%s, progressDialog=%s, destination=%s, orgMessage=%s, sendMessage=%s", context, progressDialog, destination, orgMessage, sendMessage));


		//電話番号からハイフン削除
		String stripDestination = PhoneNumberUtils.stripSeparators(destination);

		// データベースに書く
		ContentValues values = new ContentValues();
		values.put("message_type", ShortMessage.MESSAGE_TYPE_SEND);
		values.put("destination", stripDestination);
		values.put("timestamp", System.currentTimeMillis());
		values.put("message", orgMessage);
		// delivered starts at 0; SMSReceiver.deliveryAction sets it to 1 when a delivery report
		// carrying this row's id arrives.
		values.put("delivered", 0);
		values.put("draft", 1);
		values.put("unread", 0);
		values.put("protection", 0);
		values.put("registered_date", System.currentTimeMillis());
		values.put("last_updated", System.currentTimeMillis());

		values.put("msg_convert", 0);
		values.put("org_message", orgMessage);

		// ContentResolverを実行
		Uri uri = context.getContentResolver().insert(ShortMessage.CONTENT_URI, values);
		// Nothing is sent unless the row was inserted, because its id tags the sent and delivery
		// intents.
		if (uri != null) {

			// INSERTされたデータのIDを取得
			long msgId = ContentUris.parseId(uri);

			// 複数の短いメッセージに分ける
			SmsManager smsManager = SmsManager.getDefault();
			// Each part returned by divideMessage fits one SMS. All parts are sent with the same
			// sentPI and deliveryPI, so each part can trigger its own report for the same row id.
			ArrayList<String> messages = smsManager.divideMessage(sendMessage);
			// リクエストコードを取得
			// TODO 必ずユニークな番号が取れるとは限らないので、対策を考える
			int requestCode = (int) msgId;
			Log.d(getClass().getName(), String.format("_sendShortMessage requestCode=%d", requestCode));

			// 送信完了通知を作成
			Intent sent = new Intent(ACTION_SMS_SENT);
			sent.putExtra(INTENT_KEY_MESSAGE_ID, msgId);
			// The sent and delivery PendingIntents share a request code but have different
			// actions, so the system keeps them as separate intents.
			PendingIntent sentPI = PendingIntent.getBroadcast(context, requestCode, sent, 0);

			// 配信通知を作成
			PendingIntent deliveryPI = null;
			SMSSettings set = new SMSSettings();
			boolean deliveryConfirmed = set.getDeliveryConfirmed(context);
			// getDeliveryConfirmed returns true unconditionally, so a delivery PendingIntent is
			// always built.
			if(deliveryConfirmed){
				Intent delivery = new Intent(ACTION_SMS_DELIVERY);
				delivery.putExtra(INTENT_KEY_MESSAGE_ID, msgId);
				deliveryPI = PendingIntent.getBroadcast(context, requestCode, delivery, 0);
			}

			// 送信処理
			for (int i = 0; i < messages.size(); i++) {
				Log.d(getClass().getName(), String.format("_sendShortMessage No.%d %s", i, messages.get(i)));
				try {
					// SMSを送信する
					smsManager.sendTextMessage(destination, null, messages.get(i), sentPI, deliveryPI);

				} catch (Exception e) {
					e.printStackTrace();
					if (listener != null)
						listener.onError(context.getResources().getString(R.string.sms_sender_radio_off));
					if (progressDialog != null)
						progressDialog.dismiss();
					// Setting i to the size ends the loop after the first failing part; parts
					// already handed to SmsManager are not recalled.
					i = messages.size(); // ループから抜ける
				}
			}

		} else {

			// 本来ならメッセージを送信できない理由を判定して文字列を変える
			if (listener != null)
				listener.onError(context.getResources().getString(R.string.sms_sender_generic_failure));

			if (progressDialog != null)
				progressDialog.dismiss();
		}
	}
}
