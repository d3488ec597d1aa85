/*
 * Runs SyncSmsDb.sync on every start command, and while the service exists keeps an SmsObserver
 * registered on the SMS URI so that each change to the store also triggers a sync.
 */
package com.fensafen.dcloud.decomessage;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fensafen.dcloud.decomessage.sms.provider.SmsObserver;
import com.fensafen.dcloud.decomessage.sms.provider.SyncSmsDb;
import com.fensafen.dcloud.decomessage.util.Log;

/**
 * Keeps SMSContentProvider in step with the phone's SMS store: syncs on each start and whenever
 * the store changes while the service runs.
 */
public class SyncService extends Service {

	/**
	 * Created in onCreate and unregistered in onDestroy.
	 */
	private SmsObserver mObserver = null;

	@Override
	public void onCreate() {
		Log.i(getClass().getName(), "onCreate");
		super.onCreate();
		// A null Handler makes onChange run on a binder thread, not on the main thread.
		mObserver = new SmsObserver(null, getApplicationContext());
		getContentResolver().registerContentObserver(SmsObserver.URI, true, mObserver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(getClass().getName(), String.format("onStartCommand intent=%s", intent));
		new SyncSmsDb().sync(getApplicationContext());
		// If the process is killed, the system restarts the service with a null intent, and that
		// start runs another sync.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i(getClass().getName(), "onDestroy");
		// Unregistered before super.onDestroy so no more change events reach the observer once the
		// service is gone.
		getContentResolver().unregisterContentObserver(mObserver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
