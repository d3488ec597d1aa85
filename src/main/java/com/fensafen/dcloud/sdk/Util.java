/*
 * Shows an AlertDialog or a DcloudAlertPopup only once the parent view has a window token,
 * reposting itself onto the parent until it has one. Each attempt first checks that the context is
 * not a finishing activity.
 */
package com.fensafen.dcloud.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/**
 * SDK内の共通処理
 */
class Util {

	/**
	 * 親ビューがウィンドウに付いてから（ウィンドウトークンを得てから）ダイアログを表示する
	 */
	static void showDialog(final Context context, final View parent, final AlertDialog dialog) {
		if (isFinishing(context)) {
			return;
		}
		// Every retry checks both the finishing state and the token again, so the call may repost
		// several times before it shows anything.
		if (parent.getWindowToken() != null) {
			dialog.show();
		} else {
			//ウィンドウに付いたときに実行される
			parent.post(new Runnable() {
				@Override
				public void run() {
					showDialog(context, parent, dialog);
				}
			});
		}
	}

	/**
	 * 親ビューがウィンドウに付いてから（ウィンドウトークンを得てから）ポップアップを表示する
	 */
	static void showDialog(final Context context, final View parent, final DcloudAlertPopup popup) {
		if (isFinishing(context)) {
			return;
		}
		if (parent.getWindowToken() != null) {
			popup.show();
		} else {
			parent.post(new Runnable() {
				@Override
				public void run() {
					showDialog(context, parent, popup);
				}
			});
		}
	}

	/**
	 * A context that is not an Activity is never treated as finishing.
	 */
	private static boolean isFinishing(Context context) {
		return (context instanceof Activity) && ((Activity)context).isFinishing();
	}
}
