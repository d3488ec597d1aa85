/*
 * Shows a horizontally scrolling row of tabs, one per page of a ViewPager, and keeps the selected
 * tab in step with the pager. setViewPager must come first: it requires an adapter, registers the
 * indicator as the pager's page-change listener and builds the tabs through notifyDataSetChanged.
 * Tab clicks and page selections both end in selectTab, which marks one tab selected and posts a
 * scroll that centres it. Page events are passed on to the listener from setOnPageChangeListener,
 * and tab titles, icons and backgrounds come only when the adapter also implements
 * ImportPiTitleProvider.
 */
package com.fensafen.dcloud.sdk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ViewPagerのページをタブで並べて表示するインジケータ
 * <p>
 * タイトル・アイコン・背景はページャのアダプタ(ImportPiTitleProvider)から得る。
 * ページャのOnPageChangeListenerになり、setOnPageChangeListenerで設定したリスナへ転送する。
 */
public class ImportPiTabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
	/** タブの並び */
	private final LinearLayout mTabLayout;

	/**
	 * Null until setViewPager, so every path that touches the pager checks it first.
	 */
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;

	/** 選択中のタブ */
	private int mSelectedIndex = 0;

	/** インジケータの幅（タブの最大幅の元） */
	private int mTabWidth = 0;

	/** 文字色（mTextColorListが優先）。既定は選択中が濃い青、他が濃い灰色 */
	private Integer mTextColor = null;
	/**
	 * Used whenever non-null; setTextColor clears it so the single colour applies, while
	 * setTextColorResource replaces it and leaves mTextColor set but ignored.
	 */
	private ColorStateList mTextColorList = new ColorStateList(
			new int[][] { { android.R.attr.state_selected }, {} }, new int[] { 0xff0d47a1, 0xff455a64 });

	/** 選択タブへのスクロール */
	private Runnable mTabSelector;

	private final OnClickListener mTabClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// Only TabViews are given this listener, so the cast holds.
			int index = ((TabView)view).getIndex();
			if (mViewPager != null) {
				mViewPager.setCurrentItem(index);
			}
			// The pager is already at index here, so this call skips the pager and only selects
			// and scrolls to the tab.
			setCurrentItem(index);
		}
	};

	/** タブの長押しはインジケータ自身の長押しとして扱う */
	private final OnLongClickListener mTabLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			// performLongClick runs the indicator's own long-click listener, so a long press on
			// any tab is reported as the indicator's.
			return performLongClick();
		}
	};

	public ImportPiTabPageIndicator(Context context) {
		super(context);
		setHorizontalScrollBarEnabled(false);

		mTabLayout = new LinearLayout(context);
		mTabLayout.setOrientation(LinearLayout.HORIZONTAL);
		// WRAP_CONTENT width lets the row grow wider than the scroll view, which is what makes it
		// scroll.
		addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * ページャを結びつける
	 */
	public void setViewPager(ViewPager view, int initialPosition) {
		if (view.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		mViewPager = view;
		// This replaces any listener set on the pager directly; other code must listen through
		// setOnPageChangeListener instead.
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
		setCurrentItem(initialPosition);
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	/**
	 * アダプタの内容からタブを作り直す
	 */
	public void notifyDataSetChanged() {
		// Tabs are cleared before the checks, so an indicator with no pager or adapter ends up
		// with no tabs.
		mTabLayout.removeAllViews();
		if (mViewPager == null || mViewPager.getAdapter() == null) {
			return;
		}

		PagerAdapter adapter = mViewPager.getAdapter();
		ImportPiTitleProvider provider = null;
		if (adapter instanceof ImportPiTitleProvider) {
			provider = (ImportPiTitleProvider)adapter;
		}

		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			TabView tab = new TabView(getContext(), i);
			tab.setFocusable(true);
			tab.setOnClickListener(mTabClickListener);
			tab.setOnLongClickListener(mTabLongClickListener);
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setEllipsize(TextUtils.TruncateAt.END);
			int pad = (int)(8 * getResources().getDisplayMetrics().density);
			tab.setPadding(pad, 0, pad, 0);
			if (provider != null) {
				tab.setText(provider.getTitle(i));
				Drawable icon = provider.getIcon(i);
				if (icon != null) {
					tab.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
				}
				int resid = provider.getBackGroundResId();
				if (resid != 0) {
					tab.setBackgroundResource(resid);
				}
			}
			applyTextColor(tab);
			mTabLayout.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		// Keeps the selection in range after the page count shrinks: 5 with 3 pages becomes 2, and
		// with 0 pages it becomes 0, which selectTab then matches to no tab.
		if (mSelectedIndex > count - 1) {
			mSelectedIndex = Math.max(count - 1, 0);
		}
		// Must follow the tab loop, because it sets the limit on each existing TabView.
		updateMaxTabWidth();
		selectTab(mSelectedIndex);
		requestLayout();
	}

	/**
	 * 表示するページを変える
	 */
	public void setCurrentItem(int item) {
		// The pager is moved only when it differs, so a call made after the pager has already
		// moved does not set it again.
		if (mViewPager != null && mViewPager.getCurrentItem() != item) {
			mViewPager.setCurrentItem(item);
		}
		selectTab(item);
	}

	/**
	 * インジケータの幅を設定する（タブの最大幅に使う）
	 */
	public void setTabWidth(int width) {
		if (mTabWidth != width) {
			mTabWidth = width;
			updateMaxTabWidth();
			mTabLayout.requestLayout();
		}
	}

	public void setTextColor(int color) {
		mTextColor = color;
		mTextColorList = null;
		applyTextColorAll();
	}

	public void setTextColorResource(int resid) {
		mTextColorList = getResources().getColorStateList(resid);
		applyTextColorAll();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		selectTab(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops a pending centring scroll so it does not run after the view has left the window.
		if (mTabSelector != null) {
			removeCallbacks(mTabSelector);
		}
	}

	private void selectTab(int item) {
		mSelectedIndex = item;
		int count = mTabLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = mTabLayout.getChildAt(i);
			boolean selected = (i == item);
			child.setSelected(selected);
			if (selected) {
				animateToTab(child);
			}
		}
	}

	/**
	 * 選択したタブが中央に来るようにスクロールする
	 */
	private void animateToTab(final View tab) {
		// Cancels an earlier pending scroll, so only the latest selection is centred.
		if (mTabSelector != null) {
			removeCallbacks(mTabSelector);
		}
		mTabSelector = new Runnable() {
			public void run() {
				// Centres the tab: left 300, width 100 in a 400-wide indicator gives 300 - 150 =
				// 150, putting the tab at 150 to 250 on screen. Posting lets this run after layout
				// has placed the tab.
				int scrollPos = tab.getLeft() - (getWidth() - tab.getWidth()) / 2;
				smoothScrollTo(scrollPos, 0);
				mTabSelector = null;
			}
		};
		post(mTabSelector);
	}

	/**
	 * タブの最大幅：ページが2つ以下なら幅の半分、それより多ければ4割
	 */
	private void updateMaxTabWidth() {
		// Uses the provider's total count when it exceeds the number of tabs, so the limit follows
		// the total.
		int pages = mTabLayout.getChildCount();
		if (mViewPager != null && mViewPager.getAdapter() instanceof ImportPiTitleProvider) {
			pages = Math.max(pages, ((ImportPiTitleProvider)mViewPager.getAdapter()).getTotalCount());
		}
		// With mTabWidth 1000, three or more pages give 400 and two or fewer give 500; mTabWidth 0
		// gives 0, which TabView treats as no limit.
		int max = (pages > 2) ? (int)(mTabWidth * 0.4f) : mTabWidth / 2;
		int count = mTabLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			((TabView)mTabLayout.getChildAt(i)).setMaxTabWidth(max);
		}
	}

	private void applyTextColorAll() {
		int count = mTabLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			applyTextColor((TextView)mTabLayout.getChildAt(i));
		}
	}

	private void applyTextColor(TextView tab) {
		if (mTextColorList != null) {
			tab.setTextColor(mTextColorList);
		} else if (mTextColor != null) {
			tab.setTextColor(mTextColor);
		}
	}

	/**
	 * タブ一つ分のView（最大幅を超えない）
	 */
	private static class TabView extends TextView {
		private final int mIndex;
		private int mMaxTabWidth = 0;

		TabView(Context context, int index) {
			super(context);
			mIndex = index;
		}

		int getIndex() {
			return mIndex;
		}

		void setMaxTabWidth(int width) {
			mMaxTabWidth = width;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			// Measures a second time at exactly the limit when the text is wider, and the end
			// ellipsis set on each tab shortens its title.
			if (mMaxTabWidth > 0 && getMeasuredWidth() > mMaxTabWidth) {
				super.onMeasure(MeasureSpec.makeMeasureSpec(mMaxTabWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
		}
	}
}
