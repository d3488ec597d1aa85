/*
 * Shows a one-time guide overlay in the activity's window, sized from a reference view, until the
 * user closes it. The constructor does nothing if the stored preference flag is already true.
 * Otherwise it inflates the guide, picks the guide image by login state and starts a 500 ms poll
 * on the handler. Each poll measures the reference view: the first positive height adds the
 * overlay through show(), later ones resize it, and it is removed when the height drops to zero,
 * the reference is missing or the activity finishes. Tapping close stores the flag, removes the
 * overlay and cancels the poll.
 */
package com.fensafen.dcloud.decomessage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fensafen.dcloud.sdk.EmojiUtil;

@SuppressLint("HandlerLeak")
public class FirstDcloudLayout extends LinearLayout {

	public static final String PREFERENCE_KEY_INITIALIZED_PALETTE = "preference_key_initialized_palette";

	private Activity mActivity = null;
	private View mRefView = null;

	private int mCircleHeight = 0;

	/** ハンドラ */
	@SuppressLint("HandlerLeak")
	private Handler mFirstDcloudHandler = new Handler() {
		// Removing queued messages with the same what first keeps a single poll chain alive even
		// if several were posted.
		@Override
		public void dispatchMessage(Message msg) {
			removeMessages(msg.what);
			if (mActivity != null && mActivity.isFinishing()) {
				// The activity is going away, so the overlay is removed and polling stops.
				if (getParent() != null) {
					mActivity.getWindowManager().removeView(FirstDcloudLayout.this);
				}
				return;
			}
			if (mRefView != null) {
				// The palette area fills the reference view's height minus the circle's height;
				// for example, a 600 px reference and an 80 px circle give 520 px. A reference
				// that is not visible counts as zero.
				int Height = mRefView.getHeight() - mCircleHeight;
				if (mRefView.getVisibility() != View.VISIBLE) {
					Height = 0;
				}
				FrameLayout flayout = (FrameLayout)findViewById(R.id.firstdcloud_palettearea);
				ViewGroup.LayoutParams lp = flayout.getLayoutParams();
				if (Height > 0) {
					// A zero layout height is taken to mean the overlay has not been added yet, so
					// show() runs only on the first positive measurement.
					if (lp.height == 0) {
						lp.height = Height;
						show();
					} else {
						lp.height = Height;
					}
					flayout.setLayoutParams(lp);
					FirstDcloudLayout.this.invalidate();
					mFirstDcloudHandler.sendEmptyMessageDelayed(0, 500L);
				} else if (lp.height > 0) {
					mActivity.getWindowManager().removeView(FirstDcloudLayout.this);
				} else {
					mFirstDcloudHandler.sendEmptyMessageDelayed(0, 500L);
				}
			} else if (mActivity != null) {
				mActivity.getWindowManager().removeView(FirstDcloudLayout.this);
			}
		}
	};

	public FirstDcloudLayout(Activity activity, View refView) {
		super(activity);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		boolean initializedPalette = preferences.getBoolean(PREFERENCE_KEY_INITIALIZED_PALETTE, false);
		if (!initializedPalette) {
			mActivity = activity;
			mRefView = refView;
			LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.firstdcloud, null);
			this.addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// Login states 1 and 2 switch to the logged-in guide image; any other value keeps the
			// image set in the layout.
			int loginState = EmojiUtil.getDcloudLoginState();
			if (loginState == 2 || loginState == 1) {
				((ImageView)v.findViewById(R.id.firstdcloud_gudemessage)).setImageResource(R.drawable.guide_main_login);
			}
			mCircleHeight = findViewById(R.id.firstdcloud_circle).getLayoutParams().height;
			ImageButton close = (ImageButton)v.findViewById(R.id.firstdcloud_close);
			close.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Disabling the button makes repeated taps do nothing while the view is being
					// removed.
					if (v.isEnabled()) {
						v.setEnabled(false);
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext());
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean(PREFERENCE_KEY_INITIALIZED_PALETTE, true);
						// commit writes synchronously, so a layout built right after this already
						// sees the flag and stays empty.
						editor.commit();
						mActivity.getWindowManager().removeView(FirstDcloudLayout.this);
						mFirstDcloudHandler.removeMessages(0);
					}
				}
			});
			mFirstDcloudHandler.sendEmptyMessageDelayed(0, 500L);
		}
	}

	/**
	 * Relies on mActivity, which is set only when the flag was false. Adds this view at the top,
	 * as wide as the display and full height, in a translucent format with no window animation.
	 */
	public void show() {
		WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		layoutParams.width = display.getWidth();
		layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.windowAnimations = 0;
		layoutParams.x = 0;
		layoutParams.y = 0;
		mActivity.getWindowManager().addView(this, layoutParams);
	}
}
