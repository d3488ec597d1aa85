/*
 * Builds a palette menu bar with four icon buttons (search, sync, add, setting) on top of a
 * background strip, animates the bar in and out, and passes taps to an
 * OnEmojiPaletteMenuBarActionListener. prepareLayout creates both layers hidden, and
 * showControlLayout and hideControlLayout then switch them with slide and fade animations. A touch
 * listener scales each button up on press and back down on release. Its click listener posts a
 * delayed message, and mHandler later calls the listener. mSyncAnim is shared state: while it
 * holds the rotation of the second button, sync taps are not forwarded and press animations leave
 * that button alone.
 */
package com.fensafen.dcloud.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

class EmojiPaletteController extends FrameLayout
{
	// メニュー
	final static int PALETTEMENU_SEARCH = 0;
	/**
	 * These values are both indexes into the icon arrays and child positions in mFGLayout, because
	 * buttons are added in index order, so they must stay 0 to 3 in display order.
	 */
	final static int PALETTEMENU_SYNC = 1;
	final static int PALETTEMENU_ADD = 2;
	final static int PALETTEMENU_SETTING = 3;

	/**
	 * 表示切り替え時のアニメーション時間
	 */
	private static final int ANIMATION_DURATION = 50;

	/**
	 * クリック時アニメーション時間
	 */
	private static final int ANIMATION_DURATION_CLICK = 50;

	/**
	 * 回転アニメーション時間
	 */
	private static final int ANIMATION_SYNC_DURATION = 2000;

	/**
	 * クリック時アニメーション 大
	 */
	private static final float ANIMATION_BIG = 1.35f;

	/**
	 * クリック時アニメーション 小
	 */
	private static final float ANIMATION_SMALL = 1.0f;

	/**
	 * Delays the click before the listener is called. It equals ANIMATION_DURATION_CLICK, so the
	 * shrink animation started on ACTION_UP has run for its whole duration by the time the
	 * callback fires.
	 */
	private static final int MSG_CLICK_CTRBAR_BUTTON_DELAY = 50;
	private static final int MSG_CLICK_CTRBAR_BUTTON = 0;

	/**
	 * 編集機能ボタン（背景）のレイアウト
	 */
	private LinearLayout mBGLayout;

	/**
	 * 編集機能ボタン（前景）のレイアウト
	 */
	private LinearLayout mFGLayout;

	/**
	 * コンテキスト
	 */
	private Context mContext;

	/**
	 * OnClickダウンアニメーション
	 */
	private ScaleAnimation mClickBig = null;
	
	/**
	 * OnClickアップアニメーション
	 */
	private ScaleAnimation mClickSmall = null;
		
	/**
	 * ScaledDensity
	 */
	private float mScaledDensity = 1.0f;
	
	/**
	 * ボタン押下時のリスナ
	 */
	private OnEmojiPaletteMenuBarActionListener mListener;

	/**
	 * メニューアクションリスナ
	 *
	 */
	public interface OnEmojiPaletteMenuBarActionListener
	{
		/**
		 * Each callback runs from mHandler after a button click. OnClickSync is not called while
		 * the sync rotation is active.
		 */
		void OnClickSearch();
		void OnClickSync();
		void OnClickAdd();
		void OnClickSetting();
	};
	
	/**
	 * ボタン押下時のハンドラ
	 */
	private final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// msg.obj carries the clicked button and arg1 carries its PALETTEMENU_* index, as
			// filled in by the click listener in prepareLayout.
			switch (msg.what)
			{
				case MSG_CLICK_CTRBAR_BUTTON:
					View v = (View)msg.obj;
					int id = msg.arg1;
					onClickCtrlbarButton(v, id);
					break;
			}
		}
	};

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param listener
	 */
	public EmojiPaletteController(Context context, OnEmojiPaletteMenuBarActionListener listener)
	{
		super(context);
		mContext = context;
		mListener = listener;
		DisplayMetrics dispMetrics = getResources().getDisplayMetrics();
		mScaledDensity = dispMetrics.scaledDensity;
		// prepareLayout uses mScaledDensity for button padding, so it must run after that field is
		// read.
		prepareLayout();
		
		// for OnClick
		mClickBig = new ScaleAnimation(1.0f, ANIMATION_BIG, 1.0f, ANIMATION_BIG, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mClickBig.setDuration(ANIMATION_DURATION_CLICK);
    	mClickBig.setFillAfter(true);
		mClickSmall = new ScaleAnimation(ANIMATION_BIG, ANIMATION_SMALL, ANIMATION_BIG, ANIMATION_SMALL, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mClickSmall.setDuration(ANIMATION_DURATION_CLICK);
		mClickSmall.setFillAfter(true);
	}
	
	/**
	 * 編集機能ボタンの表示を準備する
	 */
	private void prepareLayout()
	{
		// Icons are looked up by name through ExternalResourcesManager. An id of 0 means the name
		// was not found, and the platform icon in resIdDef at the same index is used instead.
		ExternalResourcesManager exResManager = new ExternalResourcesManager(mContext);
		int[] resId = new int[4];
		resId[PALETTEMENU_SEARCH] = exResManager.getDrawableResourceId("dcloud_menu_search");
		resId[PALETTEMENU_SYNC]   = exResManager.getDrawableResourceId("dcloud_menu_sync");
		resId[PALETTEMENU_ADD]    = exResManager.getDrawableResourceId("dcloud_menu_more");
		resId[PALETTEMENU_SETTING]  = exResManager.getDrawableResourceId("dcloud_menu_edit");
		
		int[] resIdDef = new int[4];
		resIdDef[PALETTEMENU_SEARCH] = android.R.drawable.ic_menu_search;
		resIdDef[PALETTEMENU_SYNC]   = android.R.drawable.ic_menu_rotate;
		resIdDef[PALETTEMENU_ADD]    = android.R.drawable.ic_menu_edit;
		resIdDef[PALETTEMENU_SETTING]  = android.R.drawable.ic_menu_info_details;

		// mBGLayout only paints the background strip and mFGLayout holds the buttons. Both fill
		// this frame, and mFGLayout is added last so it draws on top.
		mBGLayout = new LinearLayout(mContext);
		mBGLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mFGLayout = new LinearLayout(mContext);
		mFGLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mFGLayout.setPadding(0, 0, 0, 0);

		for (int i = 0 ; i < resId.length ; i++)
		{
			// Copied into a final local so each listener captures its own button index rather than
			// the loop variable.
			final int id = i;
			ImageButton ib = new ImageButton(mContext);
			ib.setBackgroundColor(Color.TRANSPARENT);
			ib.setImageResource(resId[i] != 0 ? resId[i] : resIdDef[i]);
			// 7 units of padding scaled by the display's scaled density; for example, a
			// scaledDensity of 2.0 gives 14 px on each side.
			int padding = (int)(7.0f * mScaledDensity);
			ib.setPadding(padding, padding, padding, padding);
			ib.setScaleType(ImageView.ScaleType.FIT_CENTER);
			ib.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Message msg = new Message();
					msg.what = MSG_CLICK_CTRBAR_BUTTON;
					msg.obj = v;
					msg.arg1 = id;
					// The listener is not called here; the message reaches handleMessage after
					// MSG_CLICK_CTRBAR_BUTTON_DELAY ms.
					mHandler.sendMessageDelayed(msg, MSG_CLICK_CTRBAR_BUTTON_DELAY);
				}
			});
			ib.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					// The current animation is checked so that a press never replaces the sync
					// rotation. When mSyncAnim is null, any other running animation may be
					// replaced.
					Animation anim = v.getAnimation();
					if (action == MotionEvent.ACTION_DOWN) {
						if (anim == null || (anim != null && !anim.equals(mSyncAnim))) {
							ScaleAnimation big = new ScaleAnimation(ANIMATION_SMALL, ANIMATION_BIG, ANIMATION_SMALL, ANIMATION_BIG, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							big.setDuration(ANIMATION_DURATION_CLICK);
							// Fill-after keeps the button at 1.35x until the release animation
							// scales it from 1.35 back to 1.0.
							big.setFillAfter(true);
							v.setAnimation(big);
							v.startAnimation(big);
						}
					} else if (action == MotionEvent.ACTION_UP) {
						if (anim == null || (anim != null && !anim.equals(mSyncAnim))) {
							ScaleAnimation small = new ScaleAnimation(ANIMATION_BIG, ANIMATION_SMALL, ANIMATION_BIG, ANIMATION_SMALL, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							small.setDuration(ANIMATION_DURATION_CLICK);
							small.setFillAfter(true);
							v.setAnimation(small);
							v.startAnimation(small);
						}
					}
					// Returning false leaves the touch unconsumed, so the button still gets the
					// click that triggers onClick.
					return false;
				}
			});
			// Giving every button weight 1.0 splits the bar's width evenly among the four.
			ib.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f));
			mFGLayout.addView(ib);
		}
		
		int bgResId = exResManager.getDrawableResourceId("dcloud_menu_background");
		if (bgResId != 0) {
			mBGLayout.setBackgroundResource(bgResId);
		} else {
			mBGLayout.setBackgroundColor(Color.WHITE);				
		}

		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		addView(mBGLayout);
		addView(mFGLayout);
		
		// Both layers start invisible; showControlLayout makes them visible.
		mBGLayout.setVisibility(INVISIBLE);
		mFGLayout.setVisibility(INVISIBLE);
	}
	
	/**
	 * 各編集機能ボタンが押された際の処理
	 * 
	 * @param v 押されたボタンのView
	 * @param id 押されたボタンのID
	 */
	private void onClickCtrlbarButton(View v, int id)
	{
		switch (id)
		{
		case PALETTEMENU_SEARCH:
			onClickCtrlbarButtonSearch();
			break;
		case PALETTEMENU_ADD:
			onClickCtrlbarButtonAdd();
			break;
		case PALETTEMENU_SETTING:
			onClickCtrlbarButtonSetting();
			break;
		case PALETTEMENU_SYNC:
			onClickCtrlbarButtonSync(v);
			break;
		}
	}

	/**
	 * 絵文字編集ボタン　検索モードへ
	 */
	private void onClickCtrlbarButtonSearch()
	{
		if(mListener!=null){
			mListener.OnClickSearch();
		}
	}
	/**
	 * 絵文字編集ボタン　同期
	 */
	private void onClickCtrlbarButtonSync(View v)
	{
		// A non-null mSyncAnim means a rotation is running, so sync taps during it do not reach
		// the listener until stopSyncAnimation clears the field.
		if (mSyncAnim == null && mListener != null) {
			mListener.OnClickSync();
		}
	}
	/**
	 * 絵文字編集ボタン　追加
	 */
	private void onClickCtrlbarButtonAdd()
	{
		if(mListener!=null){
			mListener.OnClickAdd();
		}
	}
	/**
	 * 絵文字編集ボタン　設定
	 */
	private void onClickCtrlbarButtonSetting()
	{
		if(mListener!=null){
			mListener.OnClickSetting();
		}
	}

	/**
	 * 編集機能ボタンに表示アニメーションを付けて表示
	 */
	public void showControlLayout()
	{
		// Each button gets its own staggered entrance. The background strip then slides in from
		// 0.75 of its width while fading from 0.3 to 1.0 opacity.
		for (int i = 0 ; i < 4 ; i++) {
			showControlLayoutSub(i);
		}
		mBGLayout.setVisibility(VISIBLE);
		mFGLayout.setVisibility(VISIBLE);
		TranslateAnimation trans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.75f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		AlphaAnimation alp = new AlphaAnimation(0.3f, 1.0f);
		AnimationSet as = new AnimationSet(true);
		as.addAnimation(trans);
		as.addAnimation(alp);
		as.setDuration(ANIMATION_DURATION);
		as.setInterpolator(new AccelerateInterpolator());
		mBGLayout.startAnimation(as);
	}

	/**
	 * 個々の編集機能ボタンのアニメーションを表示
	 * 
	 * @param pos 位置
	 */
	private void showControlLayoutSub(int pos)
	{
		View v = mFGLayout.getChildAt(pos);
		v.setVisibility(View.VISIBLE);
		// Start offsets are in button widths: pos 0 starts 2 widths to the right of its slot and
		// pos 3 starts at its slot. Every button ends 0.05 widths to the left.
		float tpos[] = {2, 1.5f, 1, 0};
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, tpos[pos] ,
				Animation.RELATIVE_TO_SELF, -0.05f,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0);
		
		// The scale grows from 1.0 to 1.35, but the set has no fill-after, so the button returns
		// to normal size when the set ends.
		ScaleAnimation scale = new ScaleAnimation(ANIMATION_SMALL, ANIMATION_BIG, ANIMATION_SMALL, ANIMATION_BIG, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		
		AlphaAnimation alpha = new AlphaAnimation(0, 1);
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(animation);
		set.addAnimation(alpha);
		set.addAnimation(scale);
		// Integer arithmetic gives (3 - pos) * 50 / 50 = 3 - pos ms, so pos 0 starts 3 ms after
		// pos 3.
		set.setStartOffset((3-pos) * ANIMATION_DURATION / 50);
		set.setInterpolator(new AccelerateInterpolator());
		set.setDuration(ANIMATION_DURATION);
		// pos 1 is the sync button, and starting this set replaces its rotation. The end callback
		// therefore clears mSyncAnim and calls startSyncAnimation so the button rotates again.
		if (pos == 1)
		{
			set.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					if (mSyncAnim != null) {
						mSyncAnim = null;
						startSyncAnimation();
					}
				}
			});
		}
		v.startAnimation(set);
	}

	/**
	 * 編集機能ボタンの非表示アニメーションを表示
	 */
	public void hideControlLayout()
	{
		// Buttons slide right and fade out, while the background slides 0.75 widths right and
		// fades to 0.3. Both layers become invisible in the translate's end callback.
		for (int i = 0 ; i < 4 ; i++) {
			hideControlLayoutSub(i);
		}
		TranslateAnimation trans = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.75f,
				Animation.RELATIVE_TO_SELF, 0,  Animation.RELATIVE_TO_SELF, 0);


		trans.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mBGLayout.setVisibility(INVISIBLE);
				mFGLayout.setVisibility(INVISIBLE);
			}
		});
		AnimationSet set = new AnimationSet(true);
		AlphaAnimation alp = new AlphaAnimation(1.0f, 0.3f);
		set.addAnimation(alp);
		set.addAnimation(trans);
		set.setDuration(ANIMATION_DURATION);
		mBGLayout.startAnimation(set);
	}

	/**
	 * 編集機能ボタン毎に非表示アニメーションを行う
	 * 
	 * @param pos 位置
	 */
	private void hideControlLayoutSub(int pos)
	{
		View v = mFGLayout.getChildAt(pos);
		// Exit distance shrinks with position: pos 0 moves 4 widths to the right and pos 3 moves
		// 1.
		TranslateAnimation trans = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, (4-pos)*1.0f,
				Animation.RELATIVE_TO_SELF, 0,  Animation.RELATIVE_TO_SELF, 0);
		AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(trans);
		set.addAnimation(alpha);
		set.setFillBefore(false);
		set.setDuration(ANIMATION_DURATION);
		v.startAnimation(set);
	}
	
	/**
	 * Holds the running sync rotation, or null when none is running. startSyncAnimation,
	 * stopSyncAnimation and the pos 1 entrance callback all read or reset it.
	 */
	private RotateAnimation mSyncAnim = null;
	public void stopSyncAnimation()
	{
		if (mSyncAnim != null) {
			// Cancelling stops the rotation on the sync button. Clearing the field lets sync taps
			// reach the listener again.
			mSyncAnim.cancel();
			mSyncAnim = null;
		}
	}
	public void startSyncAnimation() 
	{
		if (mSyncAnim == null) {
			// Child 1 is the sync button, matching PALETTEMENU_SYNC.
			View v = mFGLayout.getChildAt(1);
			RotateAnimation animation = new RotateAnimation(0, -360, 
					Animation.RELATIVE_TO_SELF, 0.5f, 
					Animation.RELATIVE_TO_SELF, 0.5f);
			animation.setDuration(ANIMATION_SYNC_DURATION);
			// Infinite repeats with a linear interpolator give a steady counter-clockwise turn
			// every 2000 ms, which continues until stopSyncAnimation cancels it.
			animation.setRepeatCount(Animation.INFINITE);
			animation.setInterpolator(new LinearInterpolator());
			v.startAnimation(animation);
			// Because of the null check above, calling this again while a rotation is stored does
			// nothing.
			mSyncAnim = animation;
		}
	}

	/**
	 * 編集機能ボタンを非表示（アニメーション無し）で隠す
	 */
	public void hideControlLayoutNoAnim()
	{
		// No button animations are started here, so both layers disappear straight away.
		mBGLayout.setVisibility(INVISIBLE);
		mFGLayout.setVisibility(INVISIBLE);
	}
}
