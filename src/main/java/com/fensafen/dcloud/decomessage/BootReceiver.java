/*
 * Listens for broadcasts and, for the boot-completed action only, starts SyncService on a new
 * thread if Utils.isServiceRunning finds no service under SyncService's canonical name. Any other
 * action is only logged.
 */
package com.fensafen.dcloud.decomessage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fensafen.dcloud.decomessage.util.Log;
import com.fensafen.dcloud.decomessage.util.Utils;

/**
 * 起動待ち受け用のReceiverクラス
 */
public class BootReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.i(BootReceiver.this.getClass().getName(), 
				String.format("onReceive contest=%s, intent=%s, action=%s", context, intent, intent.getAction()));
		if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			new Thread(new Runnable() {	
				@Override
				public void run() {
					// タイムアウトが起きないように別スレッドに
					bootCompleteAction(context, intent);
				}
			}).start();
		}
	}
	
	private void bootCompleteAction(final Context context, final Intent intent) {
		Log.d(BootReceiver.this.getClass().getName(), "BOOT_COMPLETED");
		// サービスを開始
		if (!Utils.isServiceRunning(context, SyncService.class.getCanonicalName())) {
			// An explicit intent naming SyncService by class, so no intent filter is needed to
			// resolve it.
			final Intent SyncServiceIntent = new Intent(context, SyncService.class);
			context.startService(SyncServiceIntent);
		} 
	}

}
