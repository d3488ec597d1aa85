/*
 * Copies received and sent SMS rows from the phone's system message store into the app's own
 * ShortMessage provider on a background thread, linking each copied row to its system _id through
 * base_id. sync starts a SyncThread, which reads the highest base_id already linked and fetches
 * newer system rows in date order. For each row it either links a matching unlinked app row or
 * inserts a new row whose text has gone through EmojiUtil conversion, brackets the batch with
 * transaction and commit inserts on SMSContentProvider, then broadcasts a screen refresh. When
 * nothing is new, it removes the app row holding the highest base_id if its system row is gone.
 * The static mLock keeps isDuplicate and every sync from overlapping, and a sync that brings in a
 * single received row calls notifyReceived.
 */
package com.fensafen.dcloud.decomessage.sms.provider;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.fensafen.dcloud.decomessage.R;
import com.fensafen.dcloud.decomessage.SplashActivity;
import com.fensafen.dcloud.decomessage.sms.ReceiptNotificationActivity;
import com.fensafen.dcloud.decomessage.sms.SMSSettings;
import com.fensafen.dcloud.decomessage.util.Log;
import com.fensafen.dcloud.decomessage.util.Utils;
import com.fensafen.dcloud.sdk.EmojiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * SMSContentProviderに未作成ショートメッセージを保存する
 */
public class SyncSmsDb {
    // SMSデータベースへのアクセスツールへの定数群
    public final static Uri SMS_URI = Uri.parse("content://sms/");
    /**
     * Queried only by isDuplicate, so that check sees received system messages and nothing in the
     * app's own table.
     */
    public final static Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");
    
    /**
     * In SQLite a bare column next to MAX() takes its value from the row holding the maximum,
     * which is how run gets the _id of the app row with the highest base_id in one query.
     */
    private final static String[] MAX_BASEID_PROJECTION = {
        "MAX(base_id)",
        "_id",
    };
    /**
     * Holds only _id, because callers either count the matches or read the first match's id.
     */
    private final static String[] OVERLAP_PROJECTION = {
        "_id",
    };
    private final static String[] MAX_OVERLAP_PROJECTION = {
        "MAX(_id)",
    };
    
    /**
     * Static, so it is shared by all instances: isDuplicate and every SyncThread run one at a time
     * across the whole process.
     */
    public static Object mLock = new Object();
    
    /**
     * 同期処理をする。
     * 
     * @param context Context
     */
    public void sync(Context context) {
        // Returns at once; each call starts a new thread, and threads started close together wait
        // on mLock and run one after another.
        SyncThread thread = new SyncThread(context);
        thread.start();
    }
    
    /**
     * 重複しているかどうかチェックをする
     * 
     * @param context Context
     * @param address 送信元アドレス
     * @param message メッセージ
     */
    public boolean isDuplicate(Context context, String address, String message){
        // Checks the system inbox, not the app table, for a row with exactly the same address and
        // body; holding mLock stops the check from running in the middle of a sync.
        boolean ret =false;
        
        synchronized(mLock){
            StringBuffer selectionBuffer = new StringBuffer();
            List<String> selectionArgs = new ArrayList<String>();
            
            // 送信元アドレス
            selectionBuffer.append("address").append(" = ? ");
            selectionArgs.add(address);
            
            // メッセージ
            selectionBuffer.append(" AND ").append("body").append(" = ? ");
            selectionArgs.add(message);
            
            Cursor orgCursor = context.getContentResolver().query(SMS_INBOX_URI, OVERLAP_PROJECTION,selectionBuffer.toString(), selectionArgs.toArray(new String[0]), null);
            // One or several exact matches both give true, and no match gives false.
            int getCount = orgCursor.getCount();
            orgCursor.close();
            if(0 < getCount){
                ret= true;
            }
           
            Log.d(this.getClass().getName(), "isDuplicate:" + ret);
            return ret;
        }
    }
    
    /**
     * 通知をする。
     * 
     * @param context Context
     * @param uri Uri
     */
    private void notifyReceived(Context context, Uri uri) {
        // Loads the app row just inserted, adds a contact name, counts unread received rows and
        // posts one notification under the fixed id R.string.app_name, so each call replaces the
        // previous notification rather than adding another.
        Log.i(this.getClass().getName(), String.format("notifyReceived context=%s, uri=%s", context, uri));
        
        // ShortMessageの作成をする
        ShortMessage msg = null;
        Cursor cursor = context.getContentResolver().query(uri, ShortMessage.Columns.PROJECTION, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() == true) {
                msg = new ShortMessage(cursor);
            }
            cursor.close();
            cursor = null;
        }
        
        // A null or empty cursor for the row URI ends the call with no notification and no popup.
        if (msg == null) {
            Log.w(this.getClass().getName(), "ShortMessage is NULL.");
            return;
        }
        
        // 受信時の表示に使用する表示名を取得する
        String displayName = "";
        // Looks up contacts by the message's number and takes the first match's display name; with
        // no match displayName stays empty and the number is shown instead.
        Uri uri1 = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(msg.destination));
        cursor = context.getContentResolver().query(uri1, new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}
                                                         , null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() == true) {
                displayName = cursor.getString(0);
            }
            else {
                // アドレス帳に登録されていない番号からのメッセージ
                Log.w(this.getClass().getName(), "Is not in your address book.");
            }
            cursor.close();
            cursor = null;
        }
        msg.displayName = displayName;
        
        // 未読の受信メッセージの件数を取得する
        StringBuffer selection = new StringBuffer();
        List<String> selectionArgs = new ArrayList<String>();
        // Counts every unread received row in the app table, including the one just inserted, so a
        // count of 1 means this message is the only unread one.
        selection.append("message_type").append(" = ? ");
        selectionArgs.add(String.valueOf(ShortMessage.MESSAGE_TYPE_RECEIVED));
        selection.append(" AND ").append("unread").append(" = ? ");
        selectionArgs.add(String.valueOf(1));
        
        int unreadCount = 0;
        cursor = context.getContentResolver().query(ShortMessage.CONTENT_URI, ShortMessage.Columns.PROJECTION, selection.toString(), selectionArgs.toArray(new String[0]), null);
        if(cursor != null){
            unreadCount = cursor.getCount();
            cursor.close();
            cursor = null;
        }
        Log.d(this.getClass().getName(), String.format("notifyNotification unreadCount=%d", unreadCount));
        
        // 通知エリアを取得する
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        String destination;
        if (TextUtils.isEmpty(msg.displayName)) {
            destination = msg.destination;
        }
        else {
            destination = msg.displayName;
        }
        
        // 通知の作成をする
        Notification notification = new Notification(R.drawable.home_icon
                                                        , String.format("%s:%s", destination, Utils.replaceAllDcloudCode(msg.message))
                                                        , msg.timestamp);
        Intent startActivity = new Intent(context, SplashActivity.class);
        startActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only when this is the sole unread message does the intent carry the sender, so a tap
        // opens that conversation; otherwise the splash screen opens with no extra.
        if (unreadCount == 1) {
            // スレッド部分へ遷移させる
            startActivity.putExtra("intent_key_destination", msg.destination);
        }
        // The current time cast to int is the request code, giving each call its own
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras if a code repeats.
        PendingIntent pendingIntent =  PendingIntent.getActivity(context, (int)System.currentTimeMillis(), startActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        if (unreadCount == 1) {
            // Title is the sender and text is the message with codes replaced, so "Hi
            // [;abcdefghijklmnopq]" shows as "Hi =".
            notification = new Notification.Builder(context).setSmallIcon(R.drawable.home_icon).setTicker(notification.tickerText).setWhen(msg.timestamp).setContentTitle(destination).setContentText(Utils.replaceAllDcloudCode(msg.message)).setContentIntent(pendingIntent).build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }
        else if (1 < unreadCount) {
            String title = context.getResources().getString(R.string.app_name);
            String message = context.getResources().getString(R.string.notification_message);
            notification = new Notification.Builder(context).setSmallIcon(R.drawable.home_icon).setTicker(notification.tickerText).setWhen(msg.timestamp).setContentTitle(title).setContentText(String.format(message, unreadCount)).setContentIntent(pendingIntent).build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.number = unreadCount;
        }
        // Set again here so the fallback notification for a count of 0 also opens the app when
        // tapped.
        notification.contentIntent = pendingIntent;
        
        // 通知を表示する
        notificationManager.notify(R.string.app_name , notification);
        
        SMSSettings settings = new SMSSettings();
        // The popup activity starts only when the receipt-notification setting is on; it receives
        // the whole ShortMessage as an extra.
        if(settings.getReceiptNotification(context)){
            // 受信時通知表示
            Intent popup = new Intent(context, ReceiptNotificationActivity.class);
            popup.putExtra("intent_key_short_message", msg);
            popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(popup);
        }
    }
    
    /**
     * Keeps the Context passed to sync and uses it for every provider query and broadcast during
     * its single run.
     */
    private class SyncThread extends Thread {
        private Context mContext;
        
        SyncThread(Context context) {
            mContext = context;
        }
        
        @Override
        public void run() {
            Log.d(this.getClass().getName(), "SyncThread Start");
            // The whole read-compare-write cycle holds mLock, so a second sync cannot read the
            // same maxBaseId and insert the same rows twice.
            synchronized (mLock) {
                ContentResolver contentResolver = mContext.getContentResolver();
                
                // SMSContentProviderの中で、BASE_IDの最大値を取得する
                Cursor cursor = contentResolver.query(ShortMessage.CONTENT_URI, MAX_BASEID_PROJECTION, null, null, null);
                cursor.moveToFirst();
                // With no linked rows the maximum reads as 0, so every system row with a positive
                // _id qualifies; with maxBaseId 40, only system rows 41 and up are fetched.
                int maxBaseId = cursor.getInt(0); // BASE_IDの最大値
                int maxId = cursor.getInt(1);     // BASE_IDが最大の行の_ID
                cursor.close();
                cursor = null;
                
                // BASE_ID以降のショートメッセージを取得する
                String selection = "_id > " + maxBaseId
                                    + " AND (type = 1 OR type = 2)" ;
                // 日時順、ID順にソートして取得する
                StringBuffer orderBy = new StringBuffer();
                // Oldest first, with _id breaking ties, so rows are inserted in arrival order.
                orderBy.append("date").append(" ASC, ");
                orderBy.append("_id").append(" ASC ") ;
                cursor = contentResolver.query(SMS_URI
                                                    , new String[] {
                                                        "_id",
                                                        "type",
                                                        "address",
                                                        "date",
                                                        "body",
                                                        "read",
                                                    }
                                                    , selection
                                                    , null
                                                    , orderBy.toString());
                
                // Positions on the first row; each pass of the loop below reads the current row
                // and moves on at its end.
                cursor.moveToFirst();
                int count = cursor.getCount();
                if (0 < count) {
                    // 同期開始
                    contentResolver.insert(SMSContentProvider.TRANSACTION_URI, new ContentValues());
                    for (int i = 0; i < count; i++) {
                        int id = cursor.getInt(0); // _Id
                        int type = cursor.getInt(1);
                        String address = cursor.getString(2);
                        long date = cursor.getLong(3);
                        String body = cursor.getString(4);
                        int read = cursor.getInt(5);
                        boolean isUpdate = false;
                        // For a received row, looks for an app row with base_id 0, the same
                        // sender, type received and the same original text. The newest such row by
                        // timestamp, then _id, gets base_id set to the system _id and no new row
                        // is inserted.
                        if(type == 1){
                            StringBuffer selectionBuffer = new StringBuffer();
                            List<String> selectionArgs = new ArrayList<String>();
                            
                            // 送信元アドレス
                            selectionBuffer.append("destination").append(" = ? ");
                            selectionArgs.add(address);
                            // BASE_ID
                            selectionBuffer.append(" AND ").append("base_id").append(" = ? ");
                            selectionArgs.add(String.valueOf(0));
                            // メッセージ種別
                            selectionBuffer.append(" AND ").append("message_type").append(" = ? ");
                            selectionArgs.add(String.valueOf(ShortMessage.MESSAGE_TYPE_RECEIVED));
                            // メッセージ
                            selectionBuffer.append(" AND ").append("org_message").append(" = ? ");
                            selectionArgs.add(body);
                            
                            StringBuffer orderByBuffer = new StringBuffer();
                            orderByBuffer.append("timestamp").append(" DESC, ");
                            orderByBuffer.append("_id").append(" DESC ") ;
                            Cursor orgCursor = contentResolver.query(ShortMessage.CONTENT_URI, OVERLAP_PROJECTION,selectionBuffer.toString(), selectionArgs.toArray(new String[0]), orderByBuffer.toString());
                            orgCursor.moveToFirst();
                            int getCount = orgCursor.getCount();
                            if(0 < getCount){
                                // ショートメッセージの更新
                                int targetId = orgCursor.getInt(0);
                                Uri uri = ContentUris.withAppendedId(ShortMessage.CONTENT_URI, targetId);
                                ContentValues values = new ContentValues();
                                values.put("base_id", id);
                                contentResolver.update(uri, values, null, null);
                                
                                Log.d(this.getClass().getName(), "Update to the database BASE_ID:" + id);
                                isUpdate = true;
                            }
                            orgCursor.close();
                        }
                        
                        if(!isUpdate){
                            // DCloud変換
                            boolean isMsgConvert = false;
                            StringBuilder outMessage = new StringBuilder();
                            int result;
                            // "-deco-" in the body is replaced by the hosting base URL before
                            // conversion; this expanded text is also what gets stored when
                            // conversion does not succeed.
                            String expanded = body.replace("-deco-", EmojiUtil.getHostingBaseUrl());
                            try {
                                result = EmojiUtil.getDcloudMessage("YOUR_DCLOUD_APP_KEY", expanded, outMessage);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // On an exception the output is reset to the raw body, without the
                                // "-deco-" expansion, and -2 routes it to the branch that stores
                                // it as both message and org_message.
                                result = -2;
                                if(0 < outMessage.length()){
                                    outMessage.delete(0, outMessage.length());
                                    
                                }
                                outMessage.append(body);
                            }
                            // Results 1, -2, -3 and -4 overwrite body with the converted text, so
                            // message and org_message end up equal and msg_convert is 0. Any other
                            // result stores the original body, with -deco- expanded, as message for the
                            // retry, keeps it in org_message and sets msg_convert to 1.
                            if(result != 1
                                    && result != -2
                                    && result != -3
                                    && result != -4){
                                isMsgConvert = true;
                                outMessage.replace(0, outMessage.length(), expanded);
                                
                            }else{
                                // body now holds the converted text, so org_message receives the
                                // same value as message.
                                body = outMessage.toString();
                            }
                            ContentValues values = new ContentValues();
                            // 新規追加をする
                            values.put("message_type", (type == 1) ? ShortMessage.MESSAGE_TYPE_RECEIVED : ShortMessage.MESSAGE_TYPE_SEND);
                            values.put("destination", address);
                            values.put("timestamp", date);
                            values.put("message", outMessage.toString());
                            values.put("delivered", 0);
                            values.put("draft", 0);
                            // The system read flag is inverted: read 0 becomes unread 1.
                            values.put("unread", (read == 0) ? 1 : 0);
                            values.put("protection", 0);
                            values.put("registered_date", System.currentTimeMillis());
                            values.put("last_updated", System.currentTimeMillis());
                            values.put("msg_convert", isMsgConvert ? 1 : 0);
                            // Linking the row to its system _id moves the next sync's maxBaseId
                            // past it, so it is not copied again.
                            values.put("base_id", id);
                            values.put("org_message", body);
                            // ショートメッセージの登録をする
                            Uri uri = contentResolver.insert(ShortMessage.CONTENT_URI, values);
                            
                            Log.d(this.getClass().getName(), "Save to the database BASE_ID:" + id);
                            
                            // count is the number of new system rows, so a notification is raised
                            // only when exactly one arrived, was received and was inserted. Sent
                            // rows, bulk imports and linked rows raise none.
                            if (count == 1 && type == 1) {
                                // 1件の時は通知を送信する
                                notifyReceived(mContext, uri);
                            }
                        }
                        
                        // Advances for both the linked and the inserted case, keeping the cursor
                        // in step with the loop counter.
                        cursor.moveToNext();
                    }
                    // 同期終了
                    contentResolver.insert(SMSContentProvider.COMMIT_URI, new ContentValues());
                    cursor.close();
                    cursor = null;
                    
                    // メッセージ一覧画面の更新をする
                    Intent broadcast = new Intent("com.fensafen.dcloud.decomessage.sms.SMSReceiver.ACTION_REFRESH_SCREEN");
                    // Sent after every non-empty batch, even one where every row was only linked
                    // to an existing row.
                    mContext.sendBroadcast(broadcast);
                }
                else {
                    // No system row is newer than maxBaseId, so this path only checks whether the
                    // latest linked system row still exists.
                    cursor.close();
                    cursor = null;
                    
                    // 新しいメッセージがない場合、最大ベースIDのメッセージが端末から削除されていれば、アプリのDBからも削除する
                    String selection2 = "_id = " + maxBaseId
                                        + " AND (type = 1 OR type = 2)" ;
                    // Looks up the one system row whose _id equals maxBaseId, still limited to
                    // types 1 and 2.
                    cursor = contentResolver.query(SMS_URI
                                                        , new String[] {
                                                            "_id",
                                                            "type",
                                                            "address",
                                                            "date",
                                                            "body",
                                                            "read",
                                                        }
                                                        , selection2
                                                        , null
                                                        , null);
                    cursor.moveToFirst();
                    
                    // maxBaseId 0 means no row is linked to the phone's store yet, so there is nothing to mirror.
                    if(0 < maxBaseId && cursor.getCount() == 0 ){
                        // 削除
                        Uri uri = ContentUris.withAppendedId(ShortMessage.CONTENT_URI, maxId);
                        // maxId comes from the first query: the _id of the app row that holds the
                        // highest base_id. Only that row is checked on each run.
                        contentResolver.delete(uri, null, null);
                         
                        // アプリDBから削除したため、一覧画面を更新する
                        Intent broadcast = new Intent("com.fensafen.dcloud.decomessage.sms.SMSReceiver.ACTION_REFRESH_SCREEN");
                        // Refreshes the list only when a row was deleted.
                        mContext.sendBroadcast(broadcast);
                    }
                    
                    cursor.close();
                    cursor = null;
                }
            }
        }
    }
}
