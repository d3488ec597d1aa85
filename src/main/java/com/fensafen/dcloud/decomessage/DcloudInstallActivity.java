/*
 * Shows a full-screen WebView page asking the user to install the Dcloud app, and moves on to
 * SMSThreadSummaryActivity once EmojiUtil.isInstalledDcloudApp reports the app installed. The page
 * calls back into the activity through AppJavaScriptObject, registered under the name
 * jsDcloudStartObj, whose methods either open the install link or go to the thread list. An
 * analytics session starts in onCreate, records a page view on each resume, dispatches on pause
 * and stops on destroy, so the tracker field must be set before onResume runs.
 */
package com.fensafen.dcloud.decomessage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TableLayout;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.fensafen.dcloud.decomessage.sms.SMSThreadSummaryActivity;
import com.fensafen.dcloud.decomessage.util.Log;
import com.fensafen.dcloud.sdk.EmojiUtil;

public class DcloudInstallActivity extends Activity {
	public GoogleAnalyticsTracker tracker;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		Log.i(DcloudInstallActivity.this.getClass().getName(), 
				String.format("onCreate savedInstanceState=%s", savedInstanceState));
		// Google Analytics(トラッカーを開始)
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession(getString(R.string.analytics_cd), this);
		
		super.onCreate(savedInstanceState);
		
		// WebViewを作成して画面に設定する
		WebView webview = new WebView(this);
		webview.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT));
		setContentView(webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);
		
		// スクロールバーをコンテンツの外側に重ねて表示する
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		
		// AndroidとJavaScriptを相互利用するためのインタフェースを追加
	    webview.addJavascriptInterface(new AppJavaScriptObject(), "jsDcloudStartObj");
		
	    // HTMLを読み込む
	    webview.loadUrl(getResources().getString(R.string.installcheck_html));
	}
	
	
	@Override
	protected void onResume() {
		// Google Analytics(画面遷移を記録)
		tracker.trackPageView("onResume_" + getClass().getCanonicalName());
		
		super.onResume();
		
		// This check runs on every resume, so a user who installs the app from the link opened by
		// installApp and then comes back goes straight to the thread list.
		if (EmojiUtil.isInstalledDcloudApp(getApplicationContext())) {
			DcloudInstallActivity.this.finish();
			final Intent intent = new Intent(getApplicationContext(), SMSThreadSummaryActivity.class);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onPause() {
		// トラッキングデータを送信する
		tracker.dispatch();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// トラッカーを停止する
		tracker.stopSession();
		super.onDestroy();
	}
	
	
	/**
	 * JavaScriptのオブジェクトとしてこのクラスが参照される。
	 */
	public class AppJavaScriptObject {
		/**
		 *  Dcloudアプリのインストールページを開く
		 */
		public void installApp() {
			// The install state is checked again when the call is made. If the app is already
			// installed, this screen closes instead of opening the link, and the thread list is
			// not started.
			if (!EmojiUtil.isInstalledDcloudApp(getApplicationContext())) {
				Uri uri = Uri.parse(getResources().getString(R.string.others_dialog_link_3));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				DcloudInstallActivity.this.startActivity(intent);
			} else {
				// インストール済である場合は画面を閉じる
				DcloudInstallActivity.this.finish();
			}
		}

		/**
		 *  スレッド一覧画面に遷移してこの画面を閉じる
		 */
		public void closeActivity() {
			
			final Intent intent = new Intent(getApplicationContext(), SMSThreadSummaryActivity.class);
			DcloudInstallActivity.this.startActivity(intent);
			DcloudInstallActivity.this.finish();
		}

	}
	
}
