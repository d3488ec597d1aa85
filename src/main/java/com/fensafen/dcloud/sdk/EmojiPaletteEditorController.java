/*
 * Shows a row of six buttons (left, up, down, right, delete, enter) over a transparent background
 * and turns presses into key events for the EmojiEditText given through setEditor. Each button's
 * touch listener drives mHandler: a press schedules a first repeat after 400 ms, the handler
 * repeats every 50 ms while the button is held, and release cancels the repeat and fires once
 * more. mShowing guards showControlLayout and hideControlLayout so each one animates only on a
 * real change of state; hideControlLayoutNoAnim also resets it. Until an editor is set, presses do
 * nothing.
 */
package com.fensafen.dcloud.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

class EmojiPaletteEditorController extends FrameLayout
{
	// カーソルキー設定
	final static int PALETTEMENU_LEFT = 0;
	/**
	 * The values index both the icon arrays and the buttons' child positions in mFGLayout, in
	 * display order 0 to 5.
	 */
	final static int PALETTEMENU_UP = 1;
	final static int PALETTEMENU_DOWN = 2;
	final static int PALETTEMENU_RIGHT = 3;
	final static int PALETTEMENU_DEL = 4;
	final static int PALETTEMENU_ENTER = 5;

	/**
	 * 表示アニメーション時間
	 */
	private static final int ANIMATION_DURATION = 50;

	/** 連続入力時待ち時間 */
	private static final int MSG_CLICK_CTRBAR_BUTTON_REPEAT_DELAY = 50;

	/** 連続入力開始までの待ち時間 */
	private static final int MSG_CLICK_CTRBAR_BUTTON_FIRST_DELAY = 400;

	/**
	 * クリック時アニメーション時間
	 */
	private static final int ANIMATION_DURATION_CLICK = 50;

	/**
	 * クリック時アニメーション 大
	 */
	private static final float ANIMATION_BIG = 1.35f;

	/**
	 * クリック時アニメーション 小
	 */
	private static final float ANIMATION_SMALL = 1.0f;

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
	 * ボタン押下時にカーソルを動かすテキスト
	 */
	private EmojiEditText mEditer = null;

	/**
	 * 表示中ならtrue
	 */
	private boolean mShowing = false;

	/**
	 * ScaledDensity
	 */
	private float mScaledDensity = 1.0f;
	
	/**
	 * ボタン押下時のハンドラ（押し続けている間は繰り返し処理する）
	 */
	private final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_CLICK_CTRBAR_BUTTON:
					// Removes any other pending repeat so that at most one message is queued at a
					// time.
					removeMessages(msg.what);
					View v = (View)msg.obj;
					int id = msg.arg1;
					onClickCtrlbarButton(v, id);
					// obtainMessage copies what, arg1, arg2 and obj into a new message, because
					// the message being handled is recycled once handleMessage returns.
					Message m = obtainMessage(msg.what, msg.arg1, msg.arg2, msg.obj);
					// Worked timing: a press held for 520 ms fires at 400, 450 and 500 ms, then
					// once more on release, giving four key presses.
					mHandler.sendMessageDelayed(m, MSG_CLICK_CTRBAR_BUTTON_REPEAT_DELAY);
					break;
			}
		}
	};

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public EmojiPaletteEditorController(Context context)
	{
		super(context);
		mContext = context;
		DisplayMetrics dispMetrics = getResources().getDisplayMetrics();
		mScaledDensity = dispMetrics.scaledDensity;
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
		// A named drawable that is missing (id 0) falls back to the platform icon in resIdDef at
		// the same index.
		ExternalResourcesManager exResManager = new ExternalResourcesManager(mContext);
		int[] resId = new int[6];
		resId[PALETTEMENU_LEFT] = exResManager.getDrawableResourceId("dcloud_cursor_left");
		resId[PALETTEMENU_UP]   = exResManager.getDrawableResourceId("dcloud_cursor_up");
		resId[PALETTEMENU_DOWN]    = exResManager.getDrawableResourceId("dcloud_cursor_below");
		resId[PALETTEMENU_RIGHT]  = exResManager.getDrawableResourceId("dcloud_cursor_right");
		resId[PALETTEMENU_DEL]  = exResManager.getDrawableResourceId("dcloud_backspace");
		resId[PALETTEMENU_ENTER]  = exResManager.getDrawableResourceId("dcloud_indention");
		
		int[] resIdDef = new int[6];
		resIdDef[PALETTEMENU_LEFT] = android.R.drawable.ic_menu_search;
		resIdDef[PALETTEMENU_UP]   = android.R.drawable.ic_menu_rotate;
		resIdDef[PALETTEMENU_DOWN]    = android.R.drawable.ic_menu_edit;
		resIdDef[PALETTEMENU_RIGHT]  = android.R.drawable.ic_menu_edit;
		resIdDef[PALETTEMENU_DEL]  = android.R.drawable.ic_menu_edit;
		resIdDef[PALETTEMENU_ENTER]  = android.R.drawable.ic_menu_info_details;

		mBGLayout = new LinearLayout(mContext);
		mBGLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		mFGLayout = new LinearLayout(mContext);
		mFGLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		mFGLayout.setPadding(0, 0, 0, 0);
		// One background is shared by every button. If the id is 0, setBackgroundResource removes
		// the button's background.
		int bgres = exResManager.getDrawableResourceId("dcloud_cursor_background");

		for (int i = 0 ; i < resId.length ; i++)
		{
			final int id = i;
			ImageButton ib = new ImageButton(mContext);
			ib.setBackgroundResource(bgres);
			ib.setImageResource(resId[i] != 0 ? resId[i] : resIdDef[i]);
			ib.setPadding(0, 0, 0, 0);
			ib.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// No click listener is used here; the touch listener itself runs the action on
			// ACTION_UP, so a tap shorter than 400 ms sends exactly one key press.
			ib.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					if (action == MotionEvent.ACTION_DOWN) {
						Message msg = new Message();
						msg.what = MSG_CLICK_CTRBAR_BUTTON;
						msg.obj = v;
						msg.arg1 = id;
						mHandler.sendMessageDelayed(msg, MSG_CLICK_CTRBAR_BUTTON_FIRST_DELAY);
					} else if (action == MotionEvent.ACTION_UP) {
						// The pending repeat is removed first, so no queued action follows the
						// final one.
						mHandler.removeMessages(MSG_CLICK_CTRBAR_BUTTON);
						onClickCtrlbarButton(v, id);
					} else if (action == MotionEvent.ACTION_CANCEL) {
						// A cancelled gesture, such as one a parent view intercepts, stops
						// repeating without a final action.
						mHandler.removeMessages(MSG_CLICK_CTRBAR_BUTTON);
					}
					// Returning false leaves the touch unconsumed, so the button still handles its
					// own pressed state.
					return false;
				}
			});
			// Weight 1.0 on every button splits the width evenly among the six, and the height
			// wraps the icon.
			ib.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
			mFGLayout.addView(ib);
		}
		mBGLayout.setBackgroundColor(Color.TRANSPARENT);
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		addView(mBGLayout);
		addView(mFGLayout);
		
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
		// With no editor set there is nothing to send keys to, so every press is ignored.
		if (mEditer == null) {
			return;
		}
		mEditer.requestFocus();
		
		int keycode = 0;
		switch (id)
		{
		case PALETTEMENU_LEFT:
			keycode = KeyEvent.KEYCODE_DPAD_LEFT;
			break;
		case PALETTEMENU_RIGHT:
			// When the cursor sits at the end of the text with no selection, right sends a space
			// and down sends Enter instead of moving the cursor.
			if (!isEndOfEditCursor()) {
				keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
			} else {
				keycode = KeyEvent.KEYCODE_SPACE;
			}
			break;
		case PALETTEMENU_UP:
			keycode = KeyEvent.KEYCODE_DPAD_UP;
			break;
		case PALETTEMENU_DOWN:
			if (!isEndOfEditCursor()) {
				keycode = KeyEvent.KEYCODE_DPAD_DOWN;
			}else {
				keycode = KeyEvent.KEYCODE_ENTER;
			}
			break;
		case PALETTEMENU_DEL:
			keycode = KeyEvent.KEYCODE_DEL;
			break;
		case PALETTEMENU_ENTER:
			keycode = KeyEvent.KEYCODE_ENTER;
			break;
		}
		// A down event followed by an up event gives the editor a complete key press for the
		// chosen keycode.
		mEditer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keycode));
		mEditer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keycode));
	}

	/**
	 * カーソルが選択範囲なしでテキスト末尾にあればtrue
	 */
	private boolean isEndOfEditCursor()
	{
		boolean ret = false;
		if (mEditer != null) {
			// The text before the cursor is measured with getTextCount so it can be compared with
			// the value from getTextCurrentInputCount. For example, with textlen 5, a collapsed
			// cursor whose preceding text counts as 5 returns true. Any selection returns false.
			int textlen = mEditer.getTextCurrentInputCount();
			int curEnd = mEditer.getSelectionEnd();
			int curStart = mEditer.getSelectionStart();
			if (curStart == curEnd) {
				curEnd = mEditer.getTextCount((Spanned)mEditer.getText().subSequence(0, curEnd));
				if (textlen == curEnd) {
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * 絵文字編集パレット編集パレットを表示
	 */
	public void showControlLayout()
	{
		if (!mShowing) {
			mShowing = true;
			// The six buttons enter with staggered starts, then the background slides in from 0.75
			// widths to the right while fading from 0.3 to 1.0.
			for (int i = 0 ; i < 6 ; i++) {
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
		// Start offsets are in button widths, from 3 for pos 0 down to 0 for pos 5. Every button
		// ends 0.05 widths to the left of its slot.
		float tpos[] = {3, 2.5f, 2.0f, 1.5f, 1, 0};
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, tpos[pos] ,
				Animation.RELATIVE_TO_SELF, -0.05f,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0);
		
		ScaleAnimation scale = new ScaleAnimation(ANIMATION_SMALL, ANIMATION_BIG, ANIMATION_SMALL, ANIMATION_BIG, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		
		AlphaAnimation alpha = new AlphaAnimation(0, 1);
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(animation);
		set.addAnimation(alpha);
		set.addAnimation(scale);
		// (5 - pos) * 50 / 50 gives 5 - pos ms, so pos 0 starts 5 ms after pos 5.
		set.setStartOffset((5-pos) * ANIMATION_DURATION / 50);
		set.setInterpolator(new AccelerateInterpolator());
		set.setDuration(ANIMATION_DURATION);
		v.startAnimation(set);
	}

	/**
	 * 編集機能ボタンの非表示アニメーションを表示
	 */
	public void hideControlLayout()
	{
		if (mShowing) {
			mShowing = false;
			// All six buttons slide right and fade out, and both layers become invisible when the
			// background's translate ends.
			for (int i = 0 ; i < 6 ; i++) {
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
	}

	/**
	 * 編集機能ボタン毎に非表示アニメーションを行う
	 * 
	 * @param pos 位置
	 */
	private void hideControlLayoutSub(int pos)
	{
		View v = mFGLayout.getChildAt(pos);
		TranslateAnimation trans = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, (6-pos)*1.0f,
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
	 * 編集機能ボタンを非表示（アニメーション無し）で隠す
	 */
	public void hideControlLayoutNoAnim()
	{
		// Resetting mShowing lets the next showControlLayout call run its entrance animation
		// again.
		mShowing = false;
		mBGLayout.setVisibility(INVISIBLE);
		mFGLayout.setVisibility(INVISIBLE);
	}

	/**
	 * 編集機能
	 * 
	 * @param editer 絵文字編集パレット編集機能を使う絵文字編集パレットEditText
	 */
	public void setEditor(EmojiEditText editer)
	{
		// Later presses send their keys to this editor; passing null makes the buttons do nothing.
		mEditer = editer;
	}

	/**
	 * 絵文字編集パレット編集機能を表示中ならtrue
	 * @return 絵文字編集パレット編集機能表示中ならtrue
	 */
	public boolean isShowing()
	{
		return mShowing;
	}
}
