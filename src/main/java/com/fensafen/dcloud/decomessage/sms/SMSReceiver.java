/*
 * Handles three broadcasts: an incoming SMS, a delivery report for a message sent by SMSSender,
 * and a request to retry converting a stored message. Incoming PDUs are joined into one text, the
 * "-deco-" marker is expanded to the hosting base URL, and EmojiUtil converts the result. The text
 * is then inserted into the ShortMessage provider unless a row with the same destination and raw
 * text already exists, and a status-bar notification and an optional receipt activity follow. Rows
 * saved with msg_convert set to 1 can later be reconverted by the retry action. Changes are
 * announced with ACTION_REFRESH_SCREEN or ACTION_REFRESH_TARGET_MSG broadcasts so open screens can
 * reload.
 */
package com.fensafen.dcloud.decomessage.sms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.widget.Toast;

import com.fensafen.dcloud.decomessage.R;
import com.fensafen.dcloud.decomessage.SplashActivity;
import com.fensafen.dcloud.decomessage.sms.provider.ShortMessage;
import com.fensafen.dcloud.decomessage.sms.provider.SyncSmsDb;
import com.fensafen.dcloud.decomessage.util.Log;
import com.fensafen.dcloud.decomessage.util.Utils;
import com.fensafen.dcloud.sdk.EmojiUtil;

import java.util.ArrayList;
import java.util.List;

public class SMSReceiver extends BroadcastReceiver {

	public static final String ACTION_REFRESH_SCREEN = "com.fensafen.dcloud.decomessage.sms.SMSReceiver.ACTION_REFRESH_SCREEN";
	/**
	 * Receivers of this action read the extra intent_key_update_id; kind 1 carries
	 * intent_key_update_isDelivered after a delivery report, and kind 2 carries the new text in
	 * intent_key_update_message after a successful retry.
	 */
	public static final String ACTION_REFRESH_TARGET_MSG = "com.fensafen.dcloud.decomessage.sms.SMSReceiver.ACTION_REFRESH_TARGET_MSG";
	public static final String ACTION_RETRY_DECOMESSAGE = "com.fensafen.dcloud.decomessage.sms.SMSReceiver.ACTION_RETRY_DECOMESSAGE";

	@Override
	public void onReceive(Context contest, final Intent intent) {
		Log.i(getClass().getName(), String.format("onReceive contest=%s, intent=%s, action=%s", contest, intent, intent.getAction()));

		// SMS_RECEIVED is an ordered broadcast, so abortBroadcast keeps receivers of lower
		// priority from getting it.
		if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
			final Context context = contest;
			// イベント中止
			abortBroadcast();
			// goAsync keeps the broadcast pending while the worker thread runs; finish sits in a
			// finally block so the broadcast is released even if reciveAction throws.
			final PendingResult pendingResult = goAsync();
			new Thread(new Runnable() { public void run() { try { reciveAction(context, intent); } finally { pendingResult.finish(); } } }).start();
		} else if (SMSSender.ACTION_SMS_DELIVERY.equals(intent.getAction())) {
			// Unlike the other two actions, the delivery report is handled directly on the thread
			// that called onReceive.
			deliveryAction(contest, intent);
		} else if (ACTION_RETRY_DECOMESSAGE.equals(intent.getAction())) {
			final Context context = contest;
			// Retry runs on a plain background thread and onReceive returns at once without
			// goAsync.
			new Thread(new Runnable() { public void run() { retryAction(context, intent); } }).start();
		}

	}

	/**
	 * synchronized only serializes calls on this receiver instance; the duplicate check and the
	 * insert are also guarded by the shared SyncSmsDb.mLock.
	 */
	private synchronized void reciveAction(Context context, Intent intent) {
		Log.d(getClass().getName(), "SMS_RECEIVED");

		// Intentのエクストラ情報取得
		Bundle extras = intent.getExtras();
		if (extras != null) {

			// message starts as "" so the loop can append each PDU body to it.
			ShortMessage msg = new ShortMessage();
			msg.destination = "";
			msg.timestamp = -1;
			msg.message = "";
			msg.isUnread = true;

			// ショートメッセージのPDU形式取得
			Object pdus[] = (Object[]) extras.get("pdus");
			// A long SMS arrives as several PDUs whose bodies are appended in order, for example
			// "Hello " and "world" become "Hello world". Destination and timestamp are overwritten
			// on each pass, so the last PDU's values are kept.
			for (int i = 0; i < pdus.length; i++) {

				// ショートメッセージを分析
				SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdus[i]);
				msg.destination = smsMessage.getOriginatingAddress();
				msg.timestamp = smsMessage.getTimestampMillis();
				msg.message += smsMessage.getMessageBody();

				Log.d(getClass().getName(), String.format("destination=%s, timestamp=%d, message=%s", smsMessage.getOriginatingAddress(), smsMessage.getTimestampMillis(), smsMessage.getMessageBody()));

			}

			// タイムスタンプが0の場合は端末の時刻に補正
			if (msg.timestamp == 0) {
				msg.timestamp = System.currentTimeMillis();
				Log.d(getClass().getName(), String.format("TimeStamp updated!!　timestamp=%d", msg.timestamp ));
			}

			//ここで各キャリアの絵文字をDコードに変換
			StringBuilder outMessage = new StringBuilder();
			boolean isMsgConvert = false;
			String writeMessage;
			// SMSSender replaces the hosting base URL with "-deco-" before sending; this expands
			// the marker back so EmojiUtil sees full URLs.
			String tmp = msg.message.replace("-deco-", EmojiUtil.getHostingBaseUrl());
			int result;
			try{
				// With automatic acquisition off and splitDcloudMessage returning true, result is
				// 0. That code is not in the accepted set below, so the text is stored unconverted
				// with msg_convert set to 1 for retryAction to pick up later.
				if(!new SMSSettings().getAutomaticAcquisition(context) && EmojiUtil.splitDcloudMessage(tmp, new StringBuilder(), new StringBuilder())){
					// 自動取得OFF: 未変換で保存し、一覧・スレッド表示時のリトライで取得する
					result = 0;
				}else{
					//第一引数のappkey入れてちょ
					result = EmojiUtil.getDcloudMessage("APP_KEY_PLACEHOLDER", tmp, outMessage);
				}
			}catch(Exception e){
				e.printStackTrace();
				// After an exception, outMessage is reset to the unconverted text and result is
				// forced to -2. The message is therefore stored as is, but msg_convert stays 0.
				if(outMessage.length() > 0){
					outMessage.delete( 0, outMessage.length() );
				}
				outMessage.append(tmp);
				result = -2;
			}
			// Codes 1, -2, -3 and -4 take EmojiUtil's output. Any other code, such as 0 from the
			// branch above, keeps the unconverted text and flags the row for a retry.
			if (result == 1 || result == -2 || result == -3 || result == -4) {
				// 正常
				writeMessage = outMessage.toString();
			}else{
				// 通信エラー
				writeMessage = tmp;//元のメッセージを採用
				isMsgConvert = true;
			}


			// The duplicate check uses the raw joined text (msg.message), not the converted
			// writeMessage, so a redelivered SMS matches however its conversion turned out.
			synchronized (SyncSmsDb.mLock) { // SyncSmsDBクラスから、データベースの重複チェックを行う
				SyncSmsDb smsDb = new SyncSmsDb();
				// SMSデータベースにデータが存在しているかをチェック
				boolean isisDuplicate = smsDb.isDuplicate(context, msg.destination, msg.message);
				if (!isisDuplicate) {
					// まだ登録されていなければ データベースに登録

					// データ保存
					ContentValues values = new ContentValues();
					values.put("message_type", ShortMessage.MESSAGE_TYPE_RECEIVED);
					values.put("destination", msg.destination);
					values.put("timestamp", msg.timestamp);
					// message holds the converted text that screens show, while org_message below
					// keeps the raw joined PDU text from before the marker was expanded.
					values.put("message", writeMessage);
					values.put("delivered", 0);
					values.put("draft", 0);
					values.put("unread", msg.isUnread ? 1 : 0);
					values.put("protection", 0);
					values.put("base_id", 0);
					values.put("registered_date", System.currentTimeMillis());
					values.put("last_updated", System.currentTimeMillis());

					// msg_convert = 1 marks a row whose emoji conversion is still pending for
					// retryAction.
					values.put("msg_convert", isMsgConvert ? 1 : 0);
					values.put("org_message", msg.message);

					Uri uri = context.getContentResolver().insert(ShortMessage.CONTENT_URI, values);
					Log.d(getClass().getName(), "Save to the database");

					// notifyReceived rereads the row through this uri, so it runs only when the
					// insert returned one.
					if (uri == null) {
						Log.e(getClass().getName(), "Failure to register with the database.");
					} else {
						// 通知のタイミングを保留にするなど必要ですね。少し考える
						// 通知
						notifyReceived(context, uri);
					}
				}

				// この処理のタイミングが悪い気もする。通知処理より前にやるべきか...
				Intent i = new Intent( SMSReceiver.ACTION_REFRESH_SCREEN);
				// The refresh broadcast is sent even when the message was a duplicate and nothing
				// was inserted.
				context.sendBroadcast(i);

			}
		} else {
			Log.w(getClass().getName(), "Intent Extras is null.");
		}
	}

	private void deliveryAction(Context context, Intent intent) {
		Log.d(getClass().getName(), "SMS_DELIVERY");

		Bundle extras = intent.getExtras();
		if (extras == null) {
			Log.w(getClass().getName(), "Intent Extras is null.");
		} else {

			Object pdu = extras.get("pdu");
			SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdu);
			smsMessage.getTimestampMillis();

			// SMSSender put the provider row id under this key when it built the delivery
			// PendingIntent; -1 is used if the extra is absent.
			long msgId = intent.getLongExtra(SMSSender.INTENT_KEY_MESSAGE_ID, -1L);
			Log.d(getClass().getName(), String.format("onReceive msgId=%d", msgId));

			ShortMessage msg = null;
			Uri uri = ContentUris.withAppendedId(ShortMessage.CONTENT_URI, msgId);
			Cursor cursor = context.getContentResolver().query(uri, ShortMessage.Columns.PROJECTION, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					msg = new ShortMessage(cursor);
				}
				cursor.close();
			}

			// 配信情報DBへ登録
			if(msg != null) {
				ContentValues values = new ContentValues();
				values.put("delivered", 1);
				values.put("last_updated", System.currentTimeMillis());
				context.getContentResolver().update(uri, values, null, null);
			}

			// 配信通知とか処理とか
			notifyDelivery(context, uri);

			//画面を更新するためのBroadCast
			Intent i = new Intent( ACTION_REFRESH_TARGET_MSG);
			i.putExtra("intent_key_update_id", msgId);
			i.putExtra("intent_key_update_kind", 1);
			i.putExtra("intent_key_update_isDelivered", true);
			context.sendBroadcast(i);
		}

	}

	private void retryAction(Context context, Intent intent) {
		Log.d(getClass().getName(), "ACTION_RETRY_DECOMESSAGE");

		Bundle extras = intent.getExtras();
		if (extras == null) {
			Log.w(getClass().getName(), "Intent Extras is null.");
		} else {

			// The row id is read from the extra "id", not from INTENT_KEY_MESSAGE_ID.
			long msgId = intent.getLongExtra("id", -1L);

			ShortMessage msg = null;
			Uri uri = ContentUris.withAppendedId(ShortMessage.CONTENT_URI, msgId);
			Cursor cursor = context.getContentResolver().query(uri, ShortMessage.Columns.PROJECTION, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					msg = new ShortMessage(cursor);
				}
				cursor.close();
			}

			if(msg != null) {
				//再度絵文字のDcode化を試み
				StringBuilder outMessage = new StringBuilder();
				// Conversion uses the stored message column, with the same marker expansion as on
				// receipt.
				String tmp = msg.message.replace("-deco-", EmojiUtil.getHostingBaseUrl());
				int result = EmojiUtil.getDcloudMessage("APP_KEY_PLACEHOLDER", tmp, outMessage);
				// For an accepted code the stored message is replaced and msg_convert is cleared,
				// but only code 1 broadcasts the new text. For any other code the row is left
				// unchanged and keeps its retry flag.
				if(result == 1 || result == -2 ||
						result == -3 || result == -4) {
					// 禁止文字を含んでたとしてもDB登録、その後の判断は変換フラグに依存
					ContentValues values = new ContentValues();
					values.put("message", outMessage.toString());
					values.put("msg_convert", 0);
					context.getContentResolver().update(uri, values, null, null);

					if(result == 1 ){//成功
						Intent i = new Intent( ACTION_REFRESH_TARGET_MSG);
						i.putExtra("intent_key_update_id", msgId);
						i.putExtra("intent_key_update_kind", 2);
						i.putExtra("intent_key_update_message", outMessage.toString());
						context.sendBroadcast(i);
					}

				}
			}
		}

	}

	// 受信通達
	private void notifyReceived(Context context, Uri uri) {
		// Rereads the inserted row, resolves a contact name, counts unread received rows and posts
		// one status-bar notification under a fixed id.
		Log.i(getClass().getName(), String.format("notifyReceived context=%s, uri=%s", context, uri));

		ShortMessage msg = null;
		Cursor cursor = context.getContentResolver().query(uri, ShortMessage.Columns.PROJECTION, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				msg = new ShortMessage(cursor);
			}
			cursor.close();
		}

		if (msg == null) {
			Log.w(getClass().getName(), "ShortMessage is NULL.");
		} else {
			// アドレス帳から表示名を取得する
			String displayName = "";
			// PhoneLookup matches the encoded number against contacts. If nothing matches,
			// displayName stays "" and the notification falls back to the raw destination.
			Uri uri1 = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(msg.destination));
			cursor = context.getContentResolver().query(uri1, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					displayName = cursor.getString(0);
				} else {
					Log.w(getClass().getName(), "Is not in your address book.");
				}
				cursor.close();
			}
			msg.displayName = displayName;

			// 未読件数を取得
			StringBuffer selection = new StringBuffer();
			List<String> selectionArgs = new ArrayList<String>();
			// 選択条件をつくる（受信ボックス）
			selection.append("message_type").append(" = ? ");
			selectionArgs.add(String.valueOf(2));
			// 選択条件をつくる（未読のみ）
			selection.append(" AND ").append("unread").append(" = ? ");
			selectionArgs.add(String.valueOf(1));

			int unreadCount = 0;
			cursor = context.getContentResolver().query(ShortMessage.CONTENT_URI, ShortMessage.Columns.PROJECTION, selection.toString(), selectionArgs.toArray(new String[0]), null);
			if (cursor != null) {
				unreadCount = cursor.getCount();
				cursor.close();
			}
			Log.d(getClass().getName(), String.format("notifyNotification unreadCount=%d", unreadCount));

			String contentTitle;
			String contentText;

			// ステータス・バーに通知を表示
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			String name = TextUtils.isEmpty(msg.displayName) ? msg.destination : msg.displayName;

			@SuppressWarnings("deprecation")
			// バージョン16より下の環境では、新関数使えないのでleintをOFF
			Notification notification = new Notification(R.drawable.home_icon, String.format("%s:%s", name, Utils.replaceAllDcloudCode(msg.message)), msg.timestamp);

			Intent notificationIntent = new Intent(context, SplashActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The destination extra is added only when exactly one unread message exists.
			if (unreadCount == 1) {
				notificationIntent.putExtra("intent_key_destination", msg.destination);
			}

			// The request code is the current time cast to int; FLAG_UPDATE_CURRENT replaces the
			// extras of any matching PendingIntent.
			PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			if (unreadCount == 1) {
				// 未読が１件の場合
				contentTitle = name;
				contentText = Utils.replaceAllDcloudCode(msg.message);
				notification = new Notification.Builder(context).setSmallIcon(R.drawable.home_icon).setTicker(notification.tickerText).setWhen(msg.timestamp).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
			} else if (1 < unreadCount) {
				// 未読が２件以上の場合
				contentTitle = context.getResources().getString(R.string.app_name);
				contentText = context.getResources().getString(R.string.notification_message);
				// notification_message is a format string that receives the count, so three unread
				// messages pass 3.
				contentText = String.format(contentText, unreadCount);
				notification = new Notification.Builder(context).setSmallIcon(R.drawable.home_icon).setTicker(notification.tickerText).setWhen(msg.timestamp).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.number = unreadCount;
			}

			// アプリを起動するためのIntentを設定
			notification.contentIntent = contentIntent;

			// 通知メッセージ
			notificationManager.notify(R.string.app_name, notification);

			// 受信通達設定の値を見て通達するか決定
			SMSSettings set_ = new SMSSettings();
			// getReceiptNotification defaults to true, so the receipt activity opens for each
			// newly stored message unless the user turned it off.
			if (set_.getReceiptNotification(context)) {

				// 受信通達
				Intent i = new Intent(context, ReceiptNotificationActivity.class);
				// アクティビティへ引数を設定
				i.putExtra("intent_key_short_message", msg);
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);

			}
		}
	}

	// 配信通達
	private void notifyDelivery(Context context, Uri uri) {
		// Shows a toast only when the read-receipt preference is on and the row behind uri can
		// still be read.
		Log.i(getClass().getName(), String.format("notifyDelivery context=%s, uri=%s", context, uri));

		// 読み込み確認設定の値を見て通達するか決定
		SMSSettings set = new SMSSettings();
		boolean readReceipt = set.getReadReceipt(context);
		if (readReceipt) {

			ShortMessage msg = null;
			Cursor cursor = context.getContentResolver().query(uri, ShortMessage.Columns.PROJECTION, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					msg = new ShortMessage(cursor);
				}
				cursor.close();
			}
			if (msg == null) {
				Log.w(getClass().getName(), "ShortMessage is NULL.");
			} else {

				// トースト
				Toast.makeText(context, R.string.read_receipt_message, Toast.LENGTH_LONG).show();

			}
		}

	}
}
