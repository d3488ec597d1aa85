/*
 * Shows an incoming-message notification as a full-width window. onCreate and onNewIntent both
 * pass their intent to showDialog. showDialog reads the ShortMessage stored under
 * INTENT_KEY_SHORT_MESSAGE, fills four text views and rebinds three buttons. The close button only
 * finishes. The other two buttons open SplashActivity with the sender's destination (reply also
 * sets intent_key_reply) and then finish. The view lookups in onCreate must run before showDialog,
 * because showDialog writes into those fields.
 */
package com.fensafen.dcloud.decomessage.sms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.fensafen.dcloud.decomessage.DecoMessageBaseActivity;
import com.fensafen.dcloud.decomessage.R;
import com.fensafen.dcloud.decomessage.SplashActivity;
import com.fensafen.dcloud.decomessage.sms.provider.ShortMessage;
import com.fensafen.dcloud.decomessage.util.Log;
import com.fensafen.dcloud.decomessage.util.Utils;

/**
 * 着信通知 アクティビティ
 */
public class ReceiptNotificationActivity extends DecoMessageBaseActivity {

    /**
     * 着信通知メッセージインテント キー
     */
    public static final String INTENT_KEY_SHORT_MESSAGE = "intent_key_short_message";

    /**
     * Looked up once in onCreate and reused each time showDialog fills in a message.
     */
    private TextView mTvDestination = null;
    private TextView mTvDisplayName = null;
    private TextView mTvTimestamp = null;
    private TextView mTvMessage = null;
    private Button mBtnDelete = null;
    private Button mBtnIndication = null;
    private Button mBtnReply = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(this.getClass().getName(), String.format("onCreate savedInstanceState=%s", savedInstanceState));
        super.onCreate(savedInstanceState);

        // タイトルバー領域を非表示にする。
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.receipt_notification);
        // Applied after setContentView: full width, with height wrapping the content.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        mTvDestination = (TextView) findViewById(R.id.receipt_notification_destination);
        mTvDisplayName = (TextView) findViewById(R.id.receipt_notification_display_name);
        mTvTimestamp = (TextView) findViewById(R.id.receipt_notification_timestamp);
        mTvMessage = (TextView) findViewById(R.id.receipt_notification_message);

        mBtnDelete = (Button) findViewById(R.id.receipt_notification_delete);
        mBtnIndication = (Button) findViewById(R.id.receipt_notification_indication);
        mBtnReply = (Button) findViewById(R.id.receipt_notification_reply);

        showDialog(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.i(this.getClass().getName(), String.format("onNewIntent intent=%s", intent));
        super.onNewIntent(intent);
        // A later intent redisplays the screen with the new message, replacing both the texts and
        // the button listeners.
        showDialog(intent);
    }

    @Override
    public void onDestroy() {
        Log.i(this.getClass().getName(), "onDestroy");
        super.onDestroy();

        // Runs after super.onDestroy on the layout's root view.
        cleanupView(findViewById(R.id.receipt_notification));
    }

    /**
     * 着信通知ダイアログの表示/操作処理です。
     * @param intent 着信通知ダイアログを表す Intent
     */
    private void showDialog(Intent intent) {
        Log.i(this.getClass().getName(), String.format("showDialog intent=%s", intent));
        // Each listener below captures this message, so after a new intent the buttons act on the
        // newest sender.
        final ShortMessage msg = intent.getParcelableExtra(INTENT_KEY_SHORT_MESSAGE);
        Log.d(this.getClass().getName(), String.format("showDialog msg=%s", msg));

        // 着信通知メッセージを表示します。
        mTvDestination.setText(msg.destination);
        mTvDisplayName.setText(msg.displayName);
        mTvTimestamp.setText(Utils.getTimestamp(msg.timestamp));
        // The body passes through replaceAllDcloudCode before display, while the timestamp is
        // formatted by Utils.getTimestamp.
        mTvMessage.setText(Utils.replaceAllDcloudCode(msg.message));

        // 「閉じる」ボタン押下処理
        mBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inside the listener, this.getClass() names the anonymous listener class, so that
                // class name is the log tag.
                Log.i(this.getClass().getName(), String.format("onClick v=%s", v));
                finish();
            }
        });
        // 「お知らせ」ボタン押下処理
        mBtnIndication.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(this.getClass().getName(), String.format("onClick v=%s", v));
                Intent intent = new Intent(/*packageContext*/ ReceiptNotificationActivity.this, SplashActivity.class);
                intent.putExtra("intent_key_destination", msg.destination);
                // SINGLE_TOP reuses a SplashActivity already on top instead of stacking a new one;
                // PREVIOUS_IS_TOP treats this finishing screen as not being the top.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                              | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                startActivity(intent);
                finish();
            }
        });
        // 「返信」ボタン押下処理
        mBtnReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(this.getClass().getName(), String.format("onClick v=%s", v));
                Intent intent = new Intent(/*packageContext*/ ReceiptNotificationActivity.this, SplashActivity.class);
                intent.putExtra("intent_key_destination", msg.destination);
                // The reply path adds this flag, which is the only difference from the notice
                // button.
                intent.putExtra("intent_key_reply", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                              | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                startActivity(intent);
                finish();
            }
        });
    }
}
