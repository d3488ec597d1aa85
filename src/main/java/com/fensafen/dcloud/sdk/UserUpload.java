/*
 * Builds the progress dialog in code: a title, a horizontal bar, a count line and a cancel button.
 * It asks the companion app to run the upload, passing a binder callback. Progress and finish
 * reports are posted to the main thread, where they update the bar or hand the result to the
 * listener. mClosed is set by dismiss and cleared by show, which turns late reports and repeated
 * cancels into no-ops. With a listener set, neither cancelling nor finishing closes the dialog
 * here; something has to call dismiss.
 */
package com.fensafen.dcloud.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fensafen.dcloud.baseapp.ICallbackUserUploadInterface;

/**
 * ユーザのデコメ（端末のDOWNLOADフォルダ）をDｸﾗｳﾄﾞアプリ経由でアップロードするダイアログ
 * <p>
 * startUploadでDｸﾗｳﾄﾞアプリに依頼し、進捗を表示する。終了はOnUserUploadActionListener.onCompleteで通知する。
 */
public class UserUpload {

	/**
	 * リスナ
	 */
	public interface OnUserUploadActionListener {
		/** アップロード終了（結果コード、結果のタイトルとメッセージ） */
		public void onComplete(int resultCode, String title, String message);

		/** キャンセルされた */
		public void onCancel();

		/** ダイアログがタッチされた（true:処理済み） */
		public boolean OnTouch();
	}

	private final Context mContext;
	/**
	 * Bound to the main looper so callbacks arriving on binder threads touch the views only on the
	 * UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Dialog mDialog;
	private final ProgressBar mProgressBar;
	private final TextView mCountView;
	private OnUserUploadActionListener mListener;

	/** 閉じた後の通知は無視する */
	private boolean mClosed = false;

	public UserUpload(Context context) {
		mContext = context;
		// scaledDensity turns the 13 below into pixels; at a scale of 2.0 the padding is 26 px.
		float scale = context.getResources().getDisplayMetrics().scaledDensity;
		int localIndex = CommonString.getLocalIndex();

		// The anonymous subclass offers each touch to the listener first; a true return skips the
		// dialog's default touch handling.
		mDialog = new Dialog(context) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				if (mListener != null && mListener.OnTouch()) {
					return true;
				}
				return super.onTouchEvent(event);
			}
		};
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Taps outside the dialog do nothing, so only the back key and the button can cancel.
		mDialog.setCanceledOnTouchOutside(false);
		// The back key takes the same cancel() path as the button, so mClosed and the listener
		// rules apply to both.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel();
			}
		});

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		int pad = (int)(13 * scale);
		layout.setPadding(pad, pad, pad, pad);

		TextView title = new TextView(context);
		title.setText(CommonString.BASEAPP_DIALOG_NOCONTENTS_SD_TITLE[localIndex]);
		title.setTextSize(20);
		title.setTextColor(0xFF352B29);
		layout.addView(title);

		//進捗バー
		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// The bar stays indeterminate until the first progress report brings a total.
		mProgressBar.setIndeterminate(true);
		// If the drawable is not found, the null return leaves the platform's horizontal style in
		// place.
		Drawable progress = new ExternalResourcesManager(context).getDrawable("dcloud_base_userupload_progress");
		if (progress != null) {
			mProgressBar.setProgressDrawable(progress);
		}
		LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		barLp.topMargin = pad;
		layout.addView(mProgressBar, barLp);

		mCountView = new TextView(context);
		mCountView.setGravity(Gravity.RIGHT);
		mCountView.setTextColor(0xFF6F6F6F);
		layout.addView(mCountView);

		Button cancelButton = new Button(context);
		cancelButton.setText(CommonString.BASEAPP_DIALOG_NOCONTENTS_SD_CANCEL[localIndex]);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		layout.addView(cancelButton);

		mDialog.setContentView(layout);
	}

	public void setOnUserUploadActionListener(OnUserUploadActionListener listener) {
		mListener = listener;
	}

	public void show() {
		// For a finishing activity it returns before clearing mClosed or showing anything.
		if (mContext instanceof Activity && ((Activity)mContext).isFinishing()) {
			return;
		}
		// Reopening clears the flag so reports are handled again.
		mClosed = false;
		mDialog.show();
	}

	/**
	 * 閉じる（何度呼んでもよい）
	 */
	public void dismiss() {
		// Set before closing so reports already posted to the handler find the flag and are
		// dropped.
		mClosed = true;
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	/**
	 * アップロードをDｸﾗｳﾄﾞアプリに依頼する
	 * @return -1:失敗 -2:Dｸﾗｳﾄﾞアプリが未対応(1.1.1より前) それ以外:開始
	 */
	public int startUpload() {
		// The value from EmojiApiHelper is passed back unchanged; every report for this request
		// arrives through mCallback.
		return EmojiApiHelper.getInstance().userUploadProgress(mCallback);
	}

	private void cancel() {
		if (mClosed) {
			return;
		}
		// With a listener, the dialog is not closed here; the listener decides.
		if (mListener != null) {
			mListener.onCancel();
		} else {
			dismiss();
		}
	}

	/**
	 * Dｸﾗｳﾄﾞアプリからの通知（バインダのスレッドから来るのでメインスレッドへ回す）
	 */
	private final ICallbackUserUploadInterface mCallback = new ICallbackUserUploadInterface.Stub() {
		// Runs on the main thread. For example, count 3 and total 10 set the bar to 3 of 10 and
		// the text to "3 / 10".
		@Override
		public void onProgress(final int count, final int total) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mClosed) {
						return;
					}
					mProgressBar.setIndeterminate(false);
					mProgressBar.setMax(total);
					mProgressBar.setProgress(count);
					mCountView.setText(count + " / " + total);
				}
			});
		}

		// Ignored once closed. Without a listener, finishing just closes the dialog and the result
		// is dropped.
		@Override
		public void onFinished(final int resultCode, final String title, final String message) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mClosed) {
						return;
					}
					if (mListener != null) {
						mListener.onComplete(resultCode, title, message);
					} else {
						dismiss();
					}
				}
			});
		}
	};
}
