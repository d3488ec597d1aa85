/*
 * Wraps a WebView with a loading overlay and an offline retry panel, and reports each successfully
 * finished page to a listener. Children are stacked as white backdrop, WebView, retry panel and
 * loading overlay, so each one added later covers the earlier ones. The WebViewClient drives the
 * overlays: a page start shows loading, and an error shows the retry panel and sets mError. A
 * finish hides loading and, only when a network is connected and no error was seen, hides the
 * retry panel and calls the listener. The retry button clears mError and reloads, and its selected
 * state blocks further taps until the next finish.
 */
package com.fensafen.dcloud.decomessage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class SimpleWebView extends FrameLayout {

	/**
	 * Callback for a page that finished loading while online and without an error.
	 */
	public interface onPageAction {
		public void onPageFinished();
	}

	private WebView mWebView = null;
	private LinearLayout mLoading = null;
	private LinearLayout mRetry = null;
	private ImageButton mRetryButton = null;
	private Context mContext = null;
	/**
	 * Set by any received error and cleared only by a retry tap, so a finish that follows an error
	 * leaves the retry panel up and the listener uncalled.
	 */
	private boolean mError = false;
	private onPageAction mListener = null;

	private WebViewClient mWebViewClient =new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			mLoading.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mLoading.setVisibility(View.INVISIBLE);
			super.onPageFinished(view, url);
			if (isOnline() && !mError) {
				mRetry.setVisibility(View.INVISIBLE);
				if (mListener != null) mListener.onPageFinished();
			}
			// Clearing the selected state here re-arms the retry button after every finish,
			// whether the load succeeded or not.
			mRetryButton.setSelected(false);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			mRetry.setVisibility(View.VISIBLE);
			mError = true;
		}

		// Reports false when there is no active network, otherwise whether the active one is
		// connected.
		private boolean isOnline(){
			boolean online = true;
			ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if(ni != null){
				online = cm.getActiveNetworkInfo().isConnected();
			} else {
				online = false;
			}
			return online;
		}
	};

	public SimpleWebView(Context context, String url, onPageAction listener) {
		super(context);
		mListener = listener;
		setBackgroundColor(Color.TRANSPARENT);
		setFocusable(false);
		setFocusableInTouchMode(false);
		setLayoutParams(new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		View backview = new View(context);
		backview.setBackgroundColor(Color.WHITE);
		backview.setLayoutParams(new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mWebView = new WebView(context);
		mWebView.setLayoutParams(new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mLoading = new LinearLayout(context);
		ProgressBar pb = new ProgressBar(context);
		mLoading.setBackgroundColor(Color.argb(128, 0, 0, 0));
		mLoading.setGravity(Gravity.CENTER);
		mLoading.setLayoutParams(new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mLoading.addView(pb);
		mRetry = new LinearLayout(context);
		int padding = getResources().getDimensionPixelSize(R.dimen.webview_offline_Padding);
		mRetry.setPadding(padding, padding, padding, padding);
		mRetryButton = new ImageButton(context);
		mRetryButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mRetryButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mRetryButton.setImageDrawable(getResources().getDrawable(R.drawable.offline));
		mRetryButton.setBackgroundDrawable(null);
		mRetryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selected means a reload is already in flight, so the tap is ignored instead of
				// starting another reload.
				if (!mRetryButton.isSelected()) {
					mError = false;
					mRetryButton.setSelected(true);
					mLoading.setVisibility(View.VISIBLE);
					mWebView.reload();
				}
			}
		});
		mRetry.setVisibility(View.INVISIBLE);
		mRetry.setBackgroundColor(Color.WHITE);
		mRetry.setGravity(Gravity.CENTER);
		mRetry.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mRetry.addView(mRetryButton);
		addView(backview);
		addView(mWebView);
		addView(mRetry);
		addView(mLoading);
		// Loading stays visible from the start until the first onPageFinished hides it.
		mLoading.setVisibility(View.VISIBLE);
		
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.loadUrl(url);
		mContext = context;
	}

	/**
	 * WebViewへのtimer処理の一時停止。
	 */
	public void pauseStart() {
		// pauseTimers acts on every WebView in the process, not only this one.
		mWebView.pauseTimers();
	}

	/**
	 * WebViewへのtimer処理の再開。
	 */
	public void pauseEnd() {
		mWebView.resumeTimers();
	}

	/**
	 * 終了。
	 */
	public void destroy() {
		mLoading.setVisibility(View.VISIBLE);
		mWebView.clearCache(true);
		mWebView.stopLoading();
		mWebView.setWebChromeClient(null);
		// Detaching the clients before destroy keeps later callbacks from touching the overlays.
		mWebView.setWebViewClient(null);
		mWebView.destroy();
		removeView(mWebView);
		// After this, mWebView is null, so pauseStart and pauseEnd must not be called on a
		// destroyed view.
		mWebView = null;
	}

	/**
	 * サイズ変更。
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The overlays are given the exact new pixel size so they keep covering the WebView.
		mLoading.setLayoutParams(new LayoutParams(w, h));
		mRetry.setLayoutParams(new LayoutParams(w, h));
		super.onSizeChanged(w, h, oldw, oldh);
	}
}
