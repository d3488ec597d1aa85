/*
 * Shows the terms-of-use screen and moves the user on only after they agree. onCreate inflates the
 * layout and scales the title, web body and button area by the screen density. The button area
 * stays hidden until the SimpleWebView reports that the terms page has finished loading; at that
 * point one shared click listener is attached to both buttons. Button clicks and the back key all
 * become Handler messages: agreeing records the agreement and opens either the install screen or
 * the thread summary, while declining or pressing back returns RESULT_CANCELED. The analytics
 * tracker session starts in onCreate, is dispatched in onPause and is stopped in onDestroy.
 */
package com.fensafen.dcloud.decomessage.sms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.fensafen.dcloud.decomessage.DcloudInstallActivity;
import com.fensafen.dcloud.decomessage.DecoMessageApplication;
import com.fensafen.dcloud.decomessage.R;
import com.fensafen.dcloud.decomessage.SimpleWebView;
import com.fensafen.dcloud.decomessage.util.Utils;
import com.fensafen.dcloud.sdk.EmojiUtil;

public class AgreementActivity extends Activity {

    /**
     * Obtained in onCreate before super.onCreate, then used by the handler and by every lifecycle
     * method below, so it must exist before any of them runs.
     */
    public GoogleAnalyticsTracker tracker;

    /**
     * Message code for the back key, kept apart from the two button codes below.
     */
    private static final int MSG_APP_FINISH = 0;
    /**
     * Button message codes reuse the view ids, so a click can post v.getId() directly with no
     * mapping table.
     */
    private static final int MSG_BTN_NOT_AGREE = R.id.btn_agreement_not_agree;
    private static final int MSG_BTN_AGREE = R.id.btn_agreement_agree;

    /**
     * Top spacer view that takes focus on every onResume.
     */
    private View mClearView = null;
    /**
     * Created in adjustBodyArea; the null checks in the lifecycle methods cover any call made
     * before it exists.
     */
    private SimpleWebView mSimpleWebView = null;

    /**
     * Shared by both buttons; any id other than the two button ids falls through to the handler's
     * default case and is ignored.
     */
    private View.OnClickListener mOcl = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            Message msg = mHandler.obtainMessage(id);
            mHandler.sendMessage(msg);
        }
    };

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            int what = msg.what;
            // Drops queued duplicates of the same code. For example, a double tap queues two agree
            // messages; handling the first removes the second, so the next screen starts only
            // once.
            mHandler.removeMessages(what);
            switch (what) {
            case MSG_APP_FINISH:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case MSG_BTN_NOT_AGREE:
                tracker.trackEvent(getString(R.string.analytics_terms), "not_agree", "", 0);
                setResult(RESULT_CANCELED);
                finish();
                break;
            case MSG_BTN_AGREE:
                tracker.trackEvent(getString(R.string.analytics_terms), "agree", "", 0);
                // Saved before navigating, because this activity finishes right afterwards.
                Utils.setAgreementVersionCode(getApplicationContext());
                Intent intent = null;
                // Picks the next screen: if the check reports the app as not installed, the
                // install-checked flag is set and the install screen opens; otherwise the SMS
                // thread summary opens.
                if (!EmojiUtil.isInstalledDcloudApp(getApplicationContext())) {
                    DecoMessageApplication application = (DecoMessageApplication)getApplication();
                    application.setInstallCheckedFlg();
                    intent = new Intent(getApplicationContext(), DcloudInstallActivity.class);
                } else {
                    intent = new Intent(getApplicationContext(), SMSThreadSummaryActivity.class);
                }
                startActivity(intent);
                // Finishing removes the terms screen from the back stack, so pressing back on the
                // next screen does not return here.
                finish();
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.startNewSession(getString(R.string.analytics_cd), this);
        super.onCreate(savedInstanceState);
        // Must be called before setContentView, because the window feature can't be changed once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Every size below is the resource dimension times this factor, truncated by an int cast;
        // for example, 40.0 at density 1.5 gives 60 pixels.
        float density = Utils.getDensity(this);
        ViewGroup agreement_window =
            (ViewGroup)getLayoutInflater().inflate(R.layout.agreement, null);
        adjustTitle(agreement_window, density);
        adjustBodyArea(agreement_window, density);
        // Hides the button area; it becomes visible only from the page-finished callback set up in
        // adjustBodyArea.
        adjustBtnArea(agreement_window, density);
        mClearView = agreement_window.findViewById(R.id.agreement_top_space_area);
        setContentView(agreement_window);
    }

    /**
     * 利用規約画面タイトルパラメータ設定処理
     * @param agreement_window 背景
     * @param density 水平方向密度
     */
    private void adjustTitle(ViewGroup agreement_window, float density) {
        TextView agreement_title =
            (TextView)agreement_window.findViewById(R.id.agreement_title);
        int height = (int)(getResources().getDimension(R.dimen.agreement_title_height) * density);
        agreement_title.setHeight(height);
        int padding = (int)(getResources().getDimension(R.dimen.agreement_title_padding_left)
                                             * density);
        agreement_title.setPadding(padding, 0, 0, 0);
    }

    /**
     * 利用規約本文領域パラメータ設定処理
     * @param agreement_window 背景
     * @param density 水平方向密度
     */
    private void adjustBodyArea(final ViewGroup agreement_window, float density) {
        // Listeners are attached only when the terms page finishes loading, so the user can't
        // agree or decline before the text has appeared.
        mSimpleWebView = new SimpleWebView(this, getResources().getString(R.string.agreement_rules_url), new SimpleWebView.onPageAction() {
            @Override
            public void onPageFinished() {
                View btn = agreement_window.findViewById(R.id.btn_agreement_agree);
                btn.setOnClickListener(mOcl);
                btn = agreement_window.findViewById(R.id.btn_agreement_not_agree);
                btn.setOnClickListener(mOcl);
                LinearLayout btns_area =
                    (LinearLayout)agreement_window.findViewById(R.id.agreement_btns_area);
                btns_area.setVisibility(View.VISIBLE);
            }
         });
        LinearLayout body_title_web = 
            (LinearLayout)agreement_window.findViewById(R.id.agreement_body_web);
        // The web view is added into the body container inside the inflated layout.
        body_title_web.addView(mSimpleWebView);
    }

    /**
     * 利用規約ボタン領域パラメータ設定処理
     * @param agreement_window 背景
     * @param density 水平方向密度
     */
    private void adjustBtnArea(ViewGroup agreement_window, float density) {
        /* ボタン領域全体のレイアウト */
        LinearLayout btns_area =
            (LinearLayout)agreement_window.findViewById(R.id.agreement_btns_area);
        int height = (int)(getResources().getDimension(R.dimen.agreement_btns_area_height)
                                                       * density);
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(
                      LinearLayout.LayoutParams.FILL_PARENT,
                      height);
        btns_area.setLayoutParams(params);
        // ページ読込完了まではGONEにする
        btns_area.setVisibility(View.GONE);

        /* [同意]ボタン全体のレイアウト */
        int width = (int)(getResources().getDimension(R.dimen.agreement_btn_area_width)
                                                      * density);
        height = (int)(getResources().getDimension(R.dimen.agreement_btn_area_height)
                                                       * density);
        LinearLayout btn = (LinearLayout)
                           agreement_window.findViewById(R.id.btn_agreement_agree);
        // The two buttons share this one params object, so both get the same width and height.
        params =
            new LinearLayout.LayoutParams(
                      width,
                      height);
        btn.setLayoutParams(params);
        /* [同意しない]ボタン全体のレイアウト */
        btn = (LinearLayout)
                agreement_window.findViewById(R.id.btn_agreement_not_agree);
        btn.setLayoutParams(params);

        /* [同意]ボタンアイコンのレイアウト */
        width = (int)(getResources().getDimension(R.dimen.agreement_btn_ok_icon_width)
                                                  * density);
        height = (int)(getResources().getDimension(R.dimen.agreement_btn_ok_icon_height)
                                                   * density);
        View icon = agreement_window.findViewById(R.id.btn_agreement_agree_icon);
        params =
            new LinearLayout.LayoutParams(
                      width,
                      height);
        // The agree icon gets its own width and height.
        icon.setLayoutParams(params);

        /* [同意しない]ボタンアイコンのレイアウト */
        width = (int)(getResources().getDimension(R.dimen.agreement_btn_ng_icon_width)
                                                  * density);
        height = (int)(getResources().getDimension(R.dimen.agreement_btn_ng_icon_height)
                                                   * density);
        icon = agreement_window.findViewById(R.id.btn_agreement_not_agree_icon);
        params =
            new LinearLayout.LayoutParams(
                      width,
                      height);
        // The decline icon's size is set separately from the agree icon's.
        icon.setLayoutParams(params);

    }

    @Override
    protected void onDestroy() {
        // Closes the session opened in onCreate.
        tracker.stopSession();
        if(mSimpleWebView != null){
            mSimpleWebView.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Sends queued analytics events whenever the screen leaves the foreground.
        tracker.dispatch();
        if(mSimpleWebView != null){
            // Paired with pauseEnd in onResume.
            mSimpleWebView.pauseStart();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        tracker.trackPageView("onResume_" + this.getClass().getCanonicalName());
        super.onResume();
        if(mClearView != null) {
            // Moves focus to the top spacer each time the screen resumes.
            mClearView.requestFocus();
        }
        if(mSimpleWebView != null){
            mSimpleWebView.pauseEnd();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Back goes through the handler rather than super.onBackPressed, so it takes the same
        // cancel-and-finish path as the decline button.
        Message msg = mHandler.obtainMessage(MSG_APP_FINISH);
        mHandler.sendMessage(msg);
    }
}
