/*
 * Holds app-wide state shared by the activities: whether the Dcloud install check has been shown,
 * whether the first palette update has run, and a marker for whether the Dcloud SDK was started.
 * startDcloud starts the SDK at most once until stopDcloud clears the marker.
 * clearInstallCheckedFlgIfBackGround resets all three when another package's activity is on top of
 * the most recent task.
 */
package com.fensafen.dcloud.decomessage;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;

import com.fensafen.dcloud.decomessage.util.Log;
import com.fensafen.dcloud.sdk.EmojiUtil;

import java.util.List;

public class DecoMessageApplication extends Application {
	/** アプリの発信元識別情報 */
	public  static final String ID_APP = "YOUR_DCLOUD_APP_ID";
	/** 送信メッセージの最大文字数(GSM7 エンコード使用時) */
	public static final int MESSAGE_LENGTH_MAX_GSM7 = 135;
	/** 送信メッセージの最大文字数(UCS2 エンコード使用時) */
	public static final int MESSAGE_LENGTH_MAX_UCS2 = 45;
	
	/** Dcloud インストールをチェックしたかのフラグ（一回のみチェックする）*/
	private boolean mIsInstallCheckShowed = false;
	/**
	 * Non-null while the SDK counts as started. Only its null-ness is ever tested.
	 */
	private Object DcloudObj = null;
	/** 最初に更新を完了すると true */
	private boolean misFinishUpdate = false; 
	
	@Override
	public void onCreate() {
		Log.i(DecoMessageApplication.this.getClass().getName(), "onCreate");
		super.onCreate();
	}
	
	
	@Override
	public void onTerminate() {
		Log.i(DecoMessageApplication.this.getClass().getName(), "onTerminate");
		misFinishUpdate = false;
		super.onTerminate();
	}


	/**
	 * DcloudSDKを起動する
	 */
	public void startDcloud() {
		Log.i(DecoMessageApplication.this.getClass().getName(), "startDcloud");
		if (EmojiUtil.isInstalledDcloudApp(this) && DcloudObj == null) {
			Log.i(DecoMessageApplication.this.getClass().getName(), "startDcloud call SDK");
			// The marker is set before the SDK call, so a second startDcloud made before the
			// listener fires does not start the SDK again.
			DcloudObj = new Object();
			EmojiUtil.startDcloud(this, ID_APP, new EmojiUtil.OnDcloudEventListener() {
				@Override
				// 取得した更新情報に応じて処理を記載する
				public void onFinishStartDcloud(final int loginState, final boolean isUpdateLibrary, final boolean isUpdateBaseApp) {
					Log.i(getClass().getName(), "startDcloud onFinishStartDcloud");
					// 初回起動完了時のみ
					if (!misFinishUpdate) {
						// パレットの内容を更新する
						EmojiUtil.updatePaletteContents();
						// After this, later start callbacks (for example after a stop and restart)
						// skip the palette update until onTerminate, setFinishUpdateFlg or the
						// background reset clears the flag.
						misFinishUpdate = true;
					}
				}
			});
		}
	}
	
	/**
	 * DcloudSDKを停止する
	 */
	public void stopDcloud() {
		Log.i(DecoMessageApplication.this.getClass().getName(), "stopDCloud");
		DcloudObj = null;
		EmojiUtil.stopDcloud();
	}
	
	public boolean isInstallCheckShowed() {
		return mIsInstallCheckShowed;
	}
	
	public void setInstallCheckedFlg() {
		mIsInstallCheckShowed = true;
	}
	
	/**
	 * 更新完了フラグを設定する
	 * @param isFinish 更新完了済みなら true
	 */
	public void setFinishUpdateFlg(boolean isFinish) {
		misFinishUpdate = isFinish;
	}

	public void clearInstallCheckedFlgIfBackGround() {
		final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(1);
		final ActivityManager.RunningTaskInfo topTask = list.get(0);
		final ComponentName topActivity = topTask.topActivity;
		final String topPackageName = topActivity.getPackageName();
		// Only the single most recent task is inspected. If its top activity belongs to another
		// package, the app is treated as being in the background.
		if (!getPackageName().equals(topPackageName)) {
			misFinishUpdate = false;
			mIsInstallCheckShowed = false;
			stopDcloud();
		}
	}
}
