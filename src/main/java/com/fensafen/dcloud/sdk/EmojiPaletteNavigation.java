/*
 * Places navigation arrows at the left, right and bottom of a horizontal row made of a left
 * column, a weighted centre column and a right column. Each arrow is an AnimImageView that fades
 * in when shown and fades out when hidden, using one pair of fade animations shared by all the
 * arrows. An arrow can also be scheduled to reappear after a fixed delay. Callers address arrows
 * by index: 0 left, 1 top, 2 right, 3 bottom; index 1 holds no view and is skipped.
 */
package com.fensafen.dcloud.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

class EmojiPaletteNavigation extends LinearLayout {

	private static final int ANIMATION_DURATION = 500;
	/**
	 * Delay in ms before a scheduled arrow reappears; the fade-in then adds its own 1000 ms offset
	 * and 500 ms duration.
	 */
	private static final int ANIMATION_STARTOFFSET = 3000;
	private Context mContext = null;
	private AnimImageView mTop = null;
	private AnimImageView mLeft = null;
	private AnimImageView mRight = null;
	private AnimImageView mBottom = null;
	private AlphaAnimation mFadeOut = null;
	private AlphaAnimation mFadeIn = null;

	public EmojiPaletteNavigation(Context context) {
		super(context);
		mContext = context;
		prepareLayout();
	}

	private void prepareLayout() {

		ExternalResourcesManager exResManager = new ExternalResourcesManager(
				mContext);

		setOrientation(LinearLayout.HORIZONTAL);
		setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		// left
		LinearLayout left = new LinearLayout(mContext);
		left.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		left.setGravity(Gravity.CENTER_VERTICAL);
		// right
		LinearLayout right = new LinearLayout(mContext);
		right.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		right.setGravity(Gravity.CENTER_VERTICAL);
		// center
		LinearLayout center = new LinearLayout(mContext);
		// Weight 1 gives the centre column whatever width the side columns leave.
		center.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1));
		// center top
		center.setOrientation(LinearLayout.VERTICAL);
		LinearLayout top = new LinearLayout(mContext);
		top.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		LinearLayout bottom = new LinearLayout(mContext);
		bottom.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		bottom.setGravity(Gravity.CENTER_HORIZONTAL);
		// center middle
		LinearLayout center2 = new LinearLayout(mContext);
		// Because this middle part is weighted, the bottom container is pushed to the foot of the
		// centre column.
		center2.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		// attach
		center.addView(top);
		center.addView(center2);
		center.addView(bottom);
		addView(left);
		addView(center);
		addView(right);
		// image
		AnimImageView imageLeft = new AnimImageView(mContext);
		int rid = exResManager.getDrawableResourceId("dcloud_palette_arrow_left");
		if (rid != Resources.ID_NULL)
			imageLeft.setImageResource(rid);
		left.addView(imageLeft);
		// These calls happen before the fade animations exist, so the null check in setVisibility
		// hides the arrows without animating.
		imageLeft.setVisibility(View.INVISIBLE);
		mLeft = imageLeft;
		AnimImageView imageRight = new AnimImageView(mContext);
		rid = exResManager.getDrawableResourceId("dcloud_palette_arrow_right");
		if (rid != Resources.ID_NULL)
			imageRight.setImageResource(rid);
		right.addView(imageRight);
		imageRight.setVisibility(View.INVISIBLE);
		mRight = imageRight;
		AnimImageView imageBottom = new AnimImageView(mContext);
		rid = exResManager.getDrawableResourceId("dcloud_palette_arrow_down");
		if (rid != Resources.ID_NULL)
			imageBottom.setImageResource(rid);
		bottom.addView(imageBottom);
		imageBottom.setVisibility(View.INVISIBLE);
		mBottom = imageBottom;
		// fade out
		mFadeOut = new AlphaAnimation(1.0f, 0.0f);
		mFadeOut.setDuration(ANIMATION_DURATION);
		mFadeOut.setInterpolator(new DecelerateInterpolator());
		// fade in
		mFadeIn = new AlphaAnimation(0f, 1.0f);
		mFadeIn.setDuration(ANIMATION_DURATION);
		mFadeIn.setStartOffset(1000);
		mFadeIn.setInterpolator(new AccelerateInterpolator());
	}

	/**
	 * flg is indexed like views, needs at least four entries, and flg[1] is ignored. Example:
	 * {true,false,false,true} with now false hides the right arrow and schedules left and bottom
	 * to appear after 3000 ms.
	 */
	public void setEnabled(boolean[] flg, boolean now) {

		AnimImageView[] views = { mLeft, null, mRight, mBottom };
		for (int i = 0; i < views.length; i++) {
			if (views[i] != null) {
				// Set before the visibility change, so a disabled arrow hides without a fade and
				// loses any pending reveal.
				views[i].setAnimationEnabled(flg[i]);
				if (flg[i]) {
					if (now)
						views[i].setVisibility(View.VISIBLE);
					else
						views[i].setVisibleDelay();
				} else
					views[i].setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * i must be 0 to 3, and 1 does nothing. An arrow already in the requested state is left alone,
	 * so a visible arrow is not rescheduled.
	 */
	public void setEnabled(int i, boolean flg, boolean now) {
		AnimImageView[] views = { mLeft, null, mRight, mBottom };
		if (views[i] != null) {
			views[i].setAnimationEnabled(flg);
			if (flg) {
				if (views[i].getVisibility() != View.VISIBLE) {
					if (now)
						views[i].setVisibility(View.VISIBLE);
					else
						views[i].setVisibleDelay();
				}
			} else {
				if (views[i].getVisibility() != View.INVISIBLE)
					views[i].setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Disabled arrows stay hidden, because setVisibleDelay schedules nothing for them.
	 */
	public void timerReset() {
		AnimImageView[] views = { mLeft, null, mRight, mBottom };
		for (int i = 0; i < views.length; i++) {
			if ( views[i] != null ) {
				views[i].setVisibility(View.INVISIBLE);
				views[i].setVisibleDelay();
			}
		}
	}

	private class AnimImageView extends ImageView {

		private boolean mEnable = true;
		
		public AnimImageView(Context context) {
			super(context);
		}

		public void setAnimationEnabled(boolean b) {
			mHandler.removeMessages(0);
			mEnable = b;
		}
		
		public void setVisibleDelay() {
			if ( mEnable ) {
				// Clearing first keeps only one reveal pending, so repeated calls push it back
				// instead of stacking.
				mHandler.removeMessages(0);	
				mHandler.sendEmptyMessageDelayed(0, ANIMATION_STARTOFFSET);
			}
		}

		@Override
		public void setVisibility(int visibility) {
			int old = getVisibility();
			super.setVisibility(visibility);
			if ( mFadeIn != null && mFadeOut != null && old != visibility && mEnable ) {
				if ( visibility == View.VISIBLE && !mFadeIn.equals(getAnimation()) ) {
					setAnimation(mFadeIn);
					startAnimation(mFadeIn);					
				}
				// A fade-out that is still running is left alone; a finished one is reset so it
				// can play again.
				if ( visibility == View.INVISIBLE && (!mFadeOut.equals(getAnimation()) || mFadeOut.hasEnded() ) ) {
					mFadeOut.reset();
					setAnimation(mFadeOut);
					startAnimation(mFadeOut);					
				}
			}
		}
		
		/**
		 * Overrides dispatchMessage, so any message clears the queue and shows the arrow.
		 */
		private Handler mHandler = new Handler() {
			public void dispatchMessage(Message msg) {
				removeMessages(0);
				setVisibility(View.VISIBLE);
			}
		};
	}
}
