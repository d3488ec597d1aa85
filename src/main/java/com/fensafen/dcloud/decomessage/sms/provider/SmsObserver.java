package com.fensafen.dcloud.decomessage.sms.provider;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.fensafen.dcloud.decomessage.util.Log;

/**
 * Watches the phone's SMS store and runs a sync into SMSContentProvider on every change.
 */
public class SmsObserver extends ContentObserver {

	public static final Uri URI = SyncSmsDb.SMS_URI;

	private Context mContext;

	public SmsObserver(Handler handler, Context context) {
		super(handler);
		mContext = context;
	}

	@Override
	public void onChange(boolean selfChange) {
		Log.i(getClass().getName(), String.format("onChange selfChange=%s", selfChange));
		// sync starts its own thread and serializes on SyncSmsDb.mLock
		new SyncSmsDb().sync(mContext);
	}
}
