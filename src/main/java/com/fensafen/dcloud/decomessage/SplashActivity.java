/*
 * Shows a splash screen for one second, then routes the user to the next screen and finishes.
 * onCreate restarts the Dcloud connection through the application, clears the app notification,
 * applies preference defaults, registers one process-wide SMS observer and posts the routing task.
 * The task starts SyncService if it is not running, then picks, in order, the agreement screen,
 * the Dcloud install screen, the thread list, or the single thread named by the destination extra.
 * The splash bitmap is cut to the image view's size once the window gains focus.
 */
package com.fensafen.dcloud.decomessage;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.fensafen.dcloud.decomessage.sms.AgreementActivity;
import com.fensafen.dcloud.decomessage.sms.SMSThreadActivity;
import com.fensafen.dcloud.decomessage.sms.SMSThreadSummaryActivity;
import com.fensafen.dcloud.decomessage.sms.provider.SmsObserver;
import com.fensafen.dcloud.decomessage.util.Log;
import com.fensafen.dcloud.decomessage.util.Utils;
import com.fensafen.dcloud.sdk.EmojiUtil;

public class SplashActivity extends DecoMessageBaseActivity {

	/**
	 * Delay in milliseconds before the routing task runs.
	 */
	private static final long SPLASH_DISPLAY_TIME = 1000L;

	/**
	 * Extra naming the thread to open; when it is empty or absent, the thread list opens instead.
	 */
	public static final String INTENT_KEY_DESTINATION = "intent_key_destination";

	/**
	 * Extra passed through to the thread screen together with the destination.
	 */
	public static final String INTENT_KEY_REPLY = "intent_key_reply";

	private ImageView mIvSplash = null;

	/**
	 * Static, so the observer is created and registered once per process rather than on every
	 * splash launch.
	 */
	private static SmsObserver sSmsObserver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(getClass().getName(), String.format("onCreate savedInstanceState=%s", savedInstanceState));
		super.onCreate(savedInstanceState);

		DecoMessageApplication app = (DecoMessageApplication)getApplication();
		app.setFinishUpdateFlg(false);
		// Stopping before starting restarts a connection that is already running.
		app.stopDcloud();
		app.startDcloud();

		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// A notification posted with the app name resource as its id is cleared on launch.
		notificationManager.cancel(R.string.app_name);

		// With readAgain false, defaults are written only if they have not been applied before.
		PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.sms_preferences, false);
		setContentView(R.layout.splash);

		if (sSmsObserver == null) {
			sSmsObserver = new SmsObserver(null, getApplicationContext());
			getContentResolver().registerContentObserver(SmsObserver.URI , true, sSmsObserver);
		}
		
		View layout = findViewById(R.id.splash);
		layout.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.i(getClass().getName(), "run start");
				if (isFinishing()) {
					Log.w(getClass().getName(), "This activity is Finishing.");
				} else {
					// 同期サービスの起動チェック
					if (!Utils.isServiceRunning(SplashActivity.this, SyncService.class.getCanonicalName())) {
						Intent intent = new Intent(SplashActivity.this, SyncService.class);
						startService(intent);
					}

					// 遷移先の画面を決めるフラグ。
					String destination = getIntent().getStringExtra(INTENT_KEY_DESTINATION);
					boolean reply = getIntent().getBooleanExtra(INTENT_KEY_REPLY, false);
					// Order matters: the agreement check comes before the install check, and only
					// the last branch forwards the destination and reply extras, so an unaccepted
					// agreement drops them.
					if (!Utils.checkAgreementVersionCode(SplashActivity.this)) {
						// 同意しろ。
						Intent intent = new Intent(getApplicationContext(), AgreementActivity.class);
						startActivity(intent);
					} else if (!EmojiUtil.isInstalledDcloudApp(getApplicationContext())) {
						DecoMessageApplication app = (DecoMessageApplication)getApplication();
						app.setInstallCheckedFlg();
						// dcloudappをインストールしろ。
						Intent intent = new Intent(getApplicationContext(), DcloudInstallActivity.class);
						startActivity(intent);
					} else if (TextUtils.isEmpty(destination)) {
						// スレッド一覧。
						Intent intent = new Intent(getApplicationContext(), SMSThreadSummaryActivity.class);
						startActivity(intent);
					} else {
						// スレッド画面。
						Intent intent = new Intent(getApplicationContext(), SMSThreadActivity.class);
						intent.putExtra(INTENT_KEY_DESTINATION, destination);
						intent.putExtra(INTENT_KEY_REPLY, reply);
						startActivity(intent);
					}
				}
				// finish runs on every path, including when the activity was already finishing, so
				// the splash does not remain on the back stack.
				finish();
			}
		}, SPLASH_DISPLAY_TIME);
		mIvSplash = (ImageView)findViewById(R.id.splash_image_view);
		// The black background shows until onWindowFocusChanged sets the bitmap.
		mIvSplash.setBackgroundColor(getResources().getColor(android.R.color.black));
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	public void onRestart() {
		Log.i(getClass().getName(), "onRestart");
		super.onRestart();
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		Log.i(getClass().getName(), "onStart");
		super.onStart();
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		Log.i(getClass().getName(), "onResume");
		super.onResume();
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		Log.i(getClass().getName(), "onPause");
		super.onPause();
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		Log.i(getClass().getName(), "onStop");
		super.onStop();
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		Log.i(getClass().getName(), "onDestroy");
		super.onDestroy();
		cleanupView(findViewById(R.id.splash));
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.i(getClass().getName(), String.format("onWindowFocusChanged hasFocus=%s", hasFocus));
		if (hasFocus) {
	        // The image view's width and height are only known after layout, so the bitmap is cut
	        // here once the window has focus rather than in onCreate.
	        Bitmap bitmap = Utils.cutOutBitmap(this, mIvSplash.getWidth(), mIvSplash.getHeight(), 0, R.drawable.splash_background);
	        mIvSplash.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mIvSplash.setImageBitmap(bitmap);
		}
	}

	/* (非 Javadoc)
	 * @see com.fensafen.dcloud.decomessage.DecoMessageBaseActivity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(getClass().getName(), String.format("onCreateOptionsMenu menu=%s", menu));
		// Returning false means no options menu is shown for the splash.
		return false;
	}
}
