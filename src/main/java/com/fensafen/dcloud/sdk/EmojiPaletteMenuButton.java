/*
 * Builds a square control from three stacked layers, each a full-size background view under an
 * image button: index 0 opens, index 1 closes and index 2 locks. Children are added in index
 * order, so the close layer covers the open layer and the lock layer covers both. The close
 * handler hides layer 1 to uncover the open button, and the open handler brings it back; each
 * handler reports its click to the listener. setEnabled shows or hides the lock layer, and a GIF
 * sync indicator at the bottom centre is redrawn by a self-reposting handler while a sync runs.
 */
package com.fensafen.dcloud.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

class EmojiPaletteMenuButton extends FrameLayout {

	/**
	 * Called as soon as the matching click starts its animations, not when they end.
	 */
	public interface OnDcloudToggleAnimationButtonActionListener {
		void onClickOpen();

		void onClickClose();

		void onClickLock();
	}

	private final static String ID_LIBRARY = "com.fensafen.dcloud.sdk.emojipalette";
	private static final int ANIMATION_DURATION = 100;
	private Context mContext = null;
	private OnDcloudToggleAnimationButtonActionListener mListener = null;

	/**
	 * Indexed 0 open, 1 close, 2 lock, with mBackGround holding the matching backgrounds at the
	 * same indices; the visibility of mButton[1] is the menu state, GONE after a close and VISIBLE
	 * otherwise.
	 */
	private ImageButton[] mButton = new ImageButton[3];
	private View[] mBackGround = new View[3];
	/**
	 * Has three states: GONE when no sync runs, INVISIBLE while syncing with layer 1 hidden, and
	 * VISIBLE while syncing with layer 1 shown.
	 */
	private ImageView mSyncImg = null;

	public EmojiPaletteMenuButton(Context context,
			OnDcloudToggleAnimationButtonActionListener listener) {
		super(context);
		mContext = context;
		mListener = listener;
		prepareLayout();
	}

	/**
	 * レイアウト
	 */
	private void prepareLayout() {

		// レイアウトの生成
		ExternalResourcesManager exResManager = new ExternalResourcesManager(
				mContext);
		// Each row pairs the background and foreground drawables for one layer; an id of 0 means
		// the lookup failed, and the same cell of resIdDef is used instead.
		int[][] resId = {
				{
						exResManager
								.getDrawableResourceId("dcloud_menu_open_background"),
						exResManager
								.getDrawableResourceId("dcloud_menu_open_normal") },
				{
						exResManager
								.getDrawableResourceId("dcloud_menu_close_background"),
						exResManager
								.getDrawableResourceId("dcloud_menu_close_normal") },
				{
						exResManager
								.getDrawableResourceId("dcloud_menu_locked_background"),
						exResManager.getDrawableResourceId("dcloud_menu_lock") }, };
		int[][] resIdDef = {
				{ android.R.drawable.btn_default,
						android.R.drawable.ic_menu_add },
				{ android.R.drawable.btn_default,
						android.R.drawable.ic_menu_add },
				{ android.R.drawable.btn_default,
						android.R.drawable.ic_lock_lock }, };
		for (int i = 0; i < resId.length; i++) {
			// Background
			View v = new View(mContext);
			v.setBackgroundResource(resId[i][0] != 0 ? resId[i][0]
					: resIdDef[i][0]);
			v.setLayoutParams(new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// Button
			ImageButton ib = new ImageButton(mContext);
			ib.setBackgroundColor(Color.TRANSPARENT);
			ib.setImageResource(resId[i][1] != 0 ? resId[i][1] : resIdDef[i][1]);
			ib.setPadding(0, 0, 0, 0);
			ib.setScaleType(ScaleType.FIT_CENTER);
			ib.setLayoutParams(new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			ib.setVisibility(View.VISIBLE);
			final int id = i;
			ib.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					OnClickCtrlbarButton(v, id);
				}
			});

			// Each background is added before its button so the button draws above it; the lock
			// pair, added last, sits on top and takes touches while visible.
			addView(v);
			addView(ib);
			mBackGround[i] = v;
			mButton[i] = ib;
		}

		// 正方形を取得
		final ViewTreeObserver vto = getViewTreeObserver();
		// Runs on every layout pass and is never removed; the early return skips it before the
		// first measurement or once height equals width. Example: with height 48 and width 120,
		// every layer becomes 48 wide.
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				int hight = EmojiPaletteMenuButton.this.getHeight();
				if ((hight == 0) || (hight == getWidth()))
					return;
				for (int i = 0; i < mBackGround.length; i++) {
					ViewGroup.LayoutParams lp = mBackGround[i]
							.getLayoutParams();
					lp.width = hight;
					mBackGround[i].setLayoutParams(lp);
				}
				for (int i = 0; i < mButton.length; i++) {
					ViewGroup.LayoutParams lp = mButton[i].getLayoutParams();
					lp.width = hight;
					mButton[i].setLayoutParams(lp);
				}
			}
		});
		// 同期ステータス
		mSyncImg = new ImageView(mContext);
		mSyncImg.setPadding(0, 0, 0, 0);
		mSyncImg.setBackgroundColor(Color.TRANSPARENT);
		DisplayMetrics dispMetrics = getResources().getDisplayMetrics();
		byte[] data = EmojiApiHelper.getResourceByteArray(mContext,
				exResManager.getDrawableResourceId("dcloud_sync_menu_close"));
		if (data != null && data.length > 0) {
			Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			// Scales the decoded size from a 320 dpi baseline to the screen density using integer
			// division: 64 px becomes 96 at densityDpi 480 and 32 at 160.
			int w = (bmp.getWidth() * dispMetrics.densityDpi / 320);
			int h = (bmp.getHeight() * dispMetrics.densityDpi / 320);
			GifDrawableWrapper drawable = new GifDrawableWrapper(
					w, h, dispMetrics.densityDpi, dispMetrics.scaledDensity, ID_LIBRARY);
			drawable.setGifDataByByte(data);
			mSyncImg.setImageDrawable(drawable);
		}
		LayoutParams syncImgLp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		syncImgLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		mSyncImg.setLayoutParams(syncImgLp);
		mSyncImg.setVisibility(View.GONE);
		addView(mSyncImg);
	}

	private void OnClickCtrlbarButton(View v, int id) {
		switch (id) {
		case 0:
			OnClickCtrlbarButtonOpen();
			break;
		case 1:
			OnClickCtrlbarButtonClose();
			break;
		case 2:
			OnClickCtrlbarButtonLock();
			break;
		}
	}

	/**
	 * Spins the close button half a turn while fading it and its background, and sets both GONE
	 * only when those animations end, so the menu still reads as open for those 100 ms. At the
	 * same time the open button underneath spins back from -180 degrees.
	 */
	private void OnClickCtrlbarButtonClose() {
		// close
		AnimationSet animset = new AnimationSet(true);
		animset.addAnimation(new RotateAnimation(0, 180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f));
		animset.addAnimation(new AlphaAnimation(1.0f, 0.0f));
		animset.setDuration(ANIMATION_DURATION);
		animset.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				mButton[1].setVisibility(View.GONE);
			}
		});
		mButton[1].startAnimation(animset);
		// open
		RotateAnimation openAnim = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		openAnim.setDuration(ANIMATION_DURATION);
		mButton[0].startAnimation(openAnim);
		// background
		AlphaAnimation bganim = new AlphaAnimation(1f, 0f);
		bganim.setDuration(ANIMATION_DURATION);
		bganim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				mBackGround[1].setVisibility(View.GONE);
			}
		});
		mBackGround[1].startAnimation(bganim);
		// listener
		mListener.onClickClose();
		// INVISIBLE rather than GONE keeps the indicator marked as syncing, so a later open can
		// show it again.
		if (mSyncImg.getVisibility() == View.VISIBLE)
			mSyncImg.setVisibility(View.INVISIBLE);
	}

	/**
	 * Reverses the close step: layer 1 becomes VISIBLE at once while its button spins in from 180
	 * degrees and fades in, and its background fades in with it.
	 */
	private void OnClickCtrlbarButtonOpen() {

		// open
		AnimationSet openAnim = new AnimationSet(true);
		openAnim.addAnimation(new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f));
		openAnim.setDuration(ANIMATION_DURATION);
		mButton[0].startAnimation(openAnim);
		// close
		AnimationSet closeAnim = new AnimationSet(true);
		closeAnim.addAnimation(new RotateAnimation(180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f));
		closeAnim.addAnimation(new AlphaAnimation(0f, 1f));
		closeAnim.setDuration(ANIMATION_DURATION);
		mButton[1].startAnimation(closeAnim);
		mButton[1].setVisibility(View.VISIBLE);
		// background
		AlphaAnimation bganim = new AlphaAnimation(0f, 1f);
		bganim.setDuration(ANIMATION_DURATION);
		bganim.setFillBefore(true);
		// Made visible before the fade starts, because a GONE view draws nothing, animated or not.
		mBackGround[1].setVisibility(View.VISIBLE);
		mBackGround[1].startAnimation(bganim);
		// listener
		mListener.onClickOpen();
		// 同期ステータス
		if (mSyncImg.getVisibility() == View.INVISIBLE)
			mSyncImg.setVisibility(View.VISIBLE);
	}

	/**
	 * While visible, the lock layer covers the other buttons, so this is then the only button that
	 * can receive a click.
	 */
	private void OnClickCtrlbarButtonLock() {
		// OnClick listener
		mListener.onClickLock();
	}

	/**
	 * Enabled here means the lock layer is hidden. The layers start out visible, so the control
	 * stays locked until this is called with true.
	 */
	@Override
	public void setEnabled(boolean b) {
		if (b) {
			mButton[2].setVisibility(View.GONE);
			mBackGround[2].setVisibility(View.GONE);
		} else {
			mButton[2].setVisibility(View.VISIBLE);
			mBackGround[2].setVisibility(View.VISIBLE);
		}
	}

	public boolean getEnabled() {
		return (mButton[2].getVisibility() == View.GONE);
	}

	/**
	 * Runs the animated open step only when layer 1 is hidden, then shows an indicator that was
	 * parked as INVISIBLE.
	 */
	public void closeMenuIfOpend() {
		// メニュー
		if (mButton[1].getVisibility() == View.GONE)
			OnClickCtrlbarButtonOpen();
		// 同期ステータス
		if (mSyncImg.getVisibility() == View.INVISIBLE)
			mSyncImg.setVisibility(View.VISIBLE);
	}

	public void closeMenuIfOpendNoAnim() {
		// メニュー
		if (mButton[1].getVisibility() == View.GONE) {
			mButton[1].setVisibility(View.VISIBLE);
			mBackGround[1].setVisibility(View.VISIBLE);
		}
		// 同期ステータス
		if (mSyncImg.getVisibility() == View.INVISIBLE)
			mSyncImg.setVisibility(View.VISIBLE);
	}

	/* sync status */
	static private final int MSG_REDRAW_SYNCANIM = 0;
	private int ANIMATION_TIMER = 100;

	/**
	 * Picks INVISIBLE or VISIBLE to match the menu state, then starts the redraw loop. Calling it
	 * twice does not create a second loop, because the handler clears queued messages first.
	 */
	public void startSyncAnimation() {
		if (mButton[1].getVisibility() == View.GONE)
			mSyncImg.setVisibility(View.INVISIBLE);
		else
			mSyncImg.setVisibility(View.VISIBLE);
		mRedrawHandler.sendEmptyMessage(MSG_REDRAW_SYNCANIM);
	}

	public void stopSyncAnimation() {
		mSyncImg.setVisibility(View.GONE);
		mRedrawHandler.removeMessages(MSG_REDRAW_SYNCANIM);
	}

	/**
	 * Each message invalidates the sync image so the GIF drawable draws its next frame, then
	 * queues the next message ANIMATION_TIMER ms later. The loop runs until stopSyncAnimation
	 * removes the pending message.
	 */
	private Handler mRedrawHandler = new Handler() {
		public void handleMessage(Message msg) {
			int event = msg.what;
			removeMessages(event);
			switch (event) {
			case MSG_REDRAW_SYNCANIM:
				mSyncImg.invalidate();
				Message message = obtainMessage(MSG_REDRAW_SYNCANIM);
				sendMessageDelayed(message, ANIMATION_TIMER);
				break;
			}
		}
	};
}
