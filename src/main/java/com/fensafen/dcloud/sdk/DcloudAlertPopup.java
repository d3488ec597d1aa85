/*
 * Builds and shows a full-screen modal alert with an optional title, a message or a
 * caller-supplied view, a spinner, and up to three buttons (positive, negative, close). The inner
 * CustomAlertPopupView creates the whole view tree once, and the outer class keeps direct
 * references to its parts. Setters only record state or change those parts. applyButtons turns the
 * recorded button flags into visibility and margins right before display. Because of this, button
 * setters must be called before show or showAtLocation. Back-key handling goes from the content
 * view's dispatchKeyEvent to a listener, which either dismisses the popup or cancels a registered
 * AsyncTask.
 */
package com.fensafen.dcloud.sdk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * アラートポップアップ
 */
public class DcloudAlertPopup extends PopupWindow {
	private final Context mContext;
	private final View mParent;
	/**
	 * Holds the wrapper around the ScrollView, so a view set here replaces the scrolling area
	 * entirely.
	 */
	private LinearLayout mUserViewNoScroll;
	/**
	 * Holds the scrolled row that contains the spinner and the message text.
	 */
	private LinearLayout mUserView;
	private ProgressBar mProgressBar; // シンプルプログレスバー

	public static final int CLICK_POSITIVE = 1;
	public static final int CLICK_NEGATIVE = 2;
	private Button mPositiveButton;
	private Button mNegativeButton;
	/**
	 * Read only by applyButtons, so changes take effect at the next show.
	 */
	private boolean mExistsNegativeButton = false; // ネガティブボタンがあるか
	private ImageButton mCloseButton;
	private boolean mExistsCloseButton = false; // 閉じるボタンがあるか
	private LinearLayout mButtonContainer;

	private TextView mTitleView;
	private TextView mMessageView;

	/**
	 * Root content view; every other view field points into its tree.
	 */
	private CustomAlertPopupView mDialogView;

	/**
	 * Width in pixels of the visible dialog box. It is also halved to size a lone positive button.
	 */
	private int mWidth;

	public static interface OnClickButtonListener {
		public void onClickButton(int which);
	}

	private boolean mCancelable = false; // バックキーでのキャンセルを受け付けるか

	/**
	 * キャンセル時に呼ばれるAsyncTaskリスナ
	 */
	private AsyncTask mAsyncTaskCancelListener;

	/**
	 * コンストラクタ
	 *
	 * @param context Context
	 * @param parent 親ビュー
	 */
	public DcloudAlertPopup(Context context, View parent) {
		// The parent view is passed to the superclass first, and setupView then replaces the
		// content with the custom view tree.
		super(parent);
		mParent = parent;
		mContext = parent.getContext();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The dialog box takes 90% of the display width, rounded; a 1080 px wide display gives 972
		// px.
		mWidth = Math.round(display.getWidth() * 0.9f);
		setupView();
	}

	/**
	 * Cancellable / キャンセル可能かい？
	 *
	 * @param canCancel true:可能 / false:不可
	 */
	public void setCancelable(boolean canCancel) {
		mCancelable = canCancel;
	}

	/**
	 * タイトルを設定する
	 *
	 * @param title タイトル
	 */
	public void setTitle(CharSequence title) {
		// The title starts as GONE, so it takes no space until this is called.
		mTitleView.setText(title);
		mTitleView.setVisibility(View.VISIBLE);
	}

	/**
	 * メッセージを設定する
	 *
	 * @param message メッセージ
	 */
	public void setMessage(String message) {
		// After setView or setViewNoScroll the message view is no longer shown or attached, so
		// text set here does not appear.
		mMessageView.setText(message);
	}

	/**
	 * ポジティブボタンのテキストを設定する
	 *
	 * @param positiveButtonText プラスボタン
	 */
	public void setPositiveButtonText(CharSequence positiveButtonText) {
		mPositiveButton.setText(positiveButtonText);
	}

	/**
	 * ポジティブボタンのテキストとリスナを設定する
	 *
	 * @param positiveButtonText プラスボタン
	 * @param btnListener 押された際のリスナ
	 */
	public void setPositiveButton(CharSequence positiveButtonText,
			View.OnClickListener btnListener) {
		mPositiveButton.setText(positiveButtonText);
		mPositiveButton.setOnClickListener(btnListener);
	}

	/**
	 * 任意で内容物を設定する
	 *
	 * @param view 設定するビュー
	 */
	public void setView(View view) {
		// removeAllViews also detaches the spinner and the message view from this row, so
		// setMessage and setProgress have no visible effect afterwards.
		mMessageView.setVisibility(View.GONE);
		mUserView.removeAllViews();
		mUserView.addView(view);
		mUserView.setVisibility(View.VISIBLE);
	}

	/**
	 * アラートポップアップにスクロールなしで任意のビューを設定する
	 *
	 * @param view Viewオブジェクト
	 */
	public void setViewNoScroll(View view) {
		mMessageView.setVisibility(View.GONE);
		// The only child here is the ScrollView, so removing it drops scrolling together with the
		// message, the spinner and any view given to setView.
		mUserViewNoScroll.removeAllViews();
		mUserViewNoScroll.addView(view);
		mUserViewNoScroll.setVisibility(View.VISIBLE);
	}

	/**
	 * Enabled close / 閉じるボタン有効化
	 *
	 * @param enabled true : 有効化する
	 */
	public void setEnabledClose(boolean enabled) {
		// Only records the flag; applyButtons shows the button and attaches its dismiss handler.
		mExistsCloseButton = enabled;
	}

	/**
	 * 2ボタン時などキャンセルボタンのテキストを設定
	 *
	 * @param negativeButtonText 文字列
	 */
	public void setNegativeButtonText(CharSequence negativeButtonText) {
		// A null or empty text clears the flag and keeps the button hidden; the previous text is
		// left unchanged.
		mExistsNegativeButton = !TextUtils.isEmpty(negativeButtonText);
		if (mExistsNegativeButton) {
			mNegativeButton.setText(negativeButtonText);
		}
	}

	/**
	 * 2ボタン時などキャンセルボタンが押された際のイベントを設定する
	 *
	 * @param negativeButtonText マイナスボタン
	 * @param btnListener ボタンリスナ
	 */
	public void setNegativeButton(CharSequence negativeButtonText,
			View.OnClickListener btnListener) {
		// With empty text the listener is not attached either.
		mExistsNegativeButton = !TextUtils.isEmpty(negativeButtonText);
		if (mExistsNegativeButton) {
			mNegativeButton.setText(negativeButtonText);
			mNegativeButton.setOnClickListener(btnListener);
		}
	}

	/**
	 * バックキーでキャンセルするAsyncTaskを設定する
	 *
	 * @param asyncTask AsyncTaskクラス
	 */
	public void setOnCancelListener(AsyncTask asyncTask) {
		// Cancelled with interruption when back is pressed while the popup is not cancelable.
		mAsyncTaskCancelListener = asyncTask;
	}

	/**
	 * 何もしない
	 */
	public void setIndeterminate(boolean indeterminate) {

	}

	/**
	 * Simpleプログレスを表示する
	 *
	 * @param indeterminate true : 有効化する
	 */
	public void setProgress(boolean indeterminate) {
		// Passing false does not hide a spinner that is already visible.
		if (indeterminate) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 表示する
	 */
	public void show() {
		// Buttons are laid out before the window appears. Making the view visible afterwards
		// starts the zoom-in animation, because the view was created INVISIBLE.
		applyButtons();
		super.showAtLocation(mParent, Gravity.CENTER, 0, 0);
		mDialogView.setVisibility(View.VISIBLE);
	}

	/**
	 * Same sequence as show, but uses the caller's gravity and offsets relative to the parent
	 * view.
	 */
	public void showAtLocation(int gravity, int x, int y) {
		applyButtons();
		super.showAtLocation(mParent, gravity, x, y);
		mDialogView.setVisibility(View.VISIBLE);
	}

	private void setupView() {
		// The custom view's width argument fixes the width of the inner dialog box, not of the
		// window.
		mDialogView = new CustomAlertPopupView(mContext, mWidth);
		setContentView(mDialogView);
		// キーイベントリスナの登録
		mDialogView.setKeyEventListener(new onLayoutEventListener() {
			@Override
			public boolean onDispachKeyEvent(KeyEvent event) {
				// バックキー押下時
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						// When cancelable, the popup closes and the event is consumed. Otherwise a
						// registered task is cancelled, and false lets the event continue to the
						// default dispatch.
						if (mCancelable) {
							// 閉じる
							dismiss();
							return true;
						} else {
							// AsyncTaskをキャンセルする
							if (mAsyncTaskCancelListener != null) {
								mAsyncTaskCancelListener.cancel(true);
							}
							return false;
						}
					}
				}
				return false;
			}
		});
		// The window covers the whole screen so the outer layer can cover the screen behind the
		// centred box.
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// These references let setters and applyButtons change the views directly without looking
		// them up.
		mTitleView = mDialogView.alertTitleView;
		mMessageView = mDialogView.alertMessageView;
		mUserView = mDialogView.alertUserView;
		mUserViewNoScroll = mDialogView.alertUserViewNoScroll;
		mPositiveButton = mDialogView.alertButtonPositive;
		mNegativeButton = mDialogView.alertButtonNegative;
		mCloseButton = mDialogView.alertButtonClose;
		mButtonContainer = mDialogView.alertBtnContainer;
		mProgressBar = mDialogView.alertProgress;
		// A focusable popup receives key events, which the back-key listener above depends on.
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(false);
	}

	/**
	 * Apply buttons / 表示するボタンを設定する
	 */
	private void applyButtons() {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		// scaledDensity from these metrics converts the 3-unit gap between two buttons into
		// pixels.
		wm.getDefaultDisplay().getMetrics(metrics);
		// ボタンの状態適用
		if (mExistsCloseButton) {
			// 閉じるボタン
			mCloseButton.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams lpClose = (LinearLayout.LayoutParams) mCloseButton
					.getLayoutParams();
			LinearLayout.LayoutParams lpPositive = (LinearLayout.LayoutParams) mPositiveButton
					.getLayoutParams();
			// With the close button shown, the positive button's left margin copies the close
			// button's right margin (20 units converted to pixels).
			lpPositive.leftMargin = lpClose.rightMargin;
			mPositiveButton.setLayoutParams(lpPositive);
			mCloseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DcloudAlertPopup.this.dismiss();
				}
			});
		} else {
			mCloseButton.setVisibility(View.GONE);
		}
		// The negative button is hidden here unless text was set, because it stays GONE from
		// construction otherwise.
		if (!mExistsNegativeButton) {
			mNegativeButton.setVisibility(View.GONE);
		}
		if (mExistsNegativeButton) {
			// ２つボタン
			mNegativeButton.setVisibility(View.VISIBLE);
			// positive
			LinearLayout.LayoutParams lpPositive = (LinearLayout.LayoutParams) mPositiveButton
					.getLayoutParams();
			// Each of the two buttons gets a 3-unit margin on the inner side; a scaledDensity of
			// 3.0 gives (int)(9 + 0.5) = 9 px.
			lpPositive.rightMargin = (int) (metrics.scaledDensity * 3 + 0.5f);
			mPositiveButton.setLayoutParams(lpPositive);
			// negative
			LinearLayout.LayoutParams lpNegative = (LinearLayout.LayoutParams) mNegativeButton
					.getLayoutParams();
			lpNegative.leftMargin = (int) (metrics.scaledDensity * 3 + 0.5f);
			mNegativeButton.setLayoutParams(lpNegative);
		} else if (!mExistsCloseButton) {
			// １つボタン
			mNegativeButton.setVisibility(View.GONE);
			// A lone positive button is fixed at half the box width, for example 972 / 2 = 486 px.
			// Weight 0 stops it from stretching to fill the row.
			int oneBtnWidth = mWidth / 2;
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mPositiveButton
					.getLayoutParams();
			lp.weight = 0;
			lp.width = oneBtnWidth;
			mPositiveButton.setLayoutParams(lp);
		}
	}

	/**
	 * 描画処理を行う部分のクラス
	 */
	class CustomAlertPopupView extends LinearLayout {
		/**
		 * Text sizes are passed to TextView.setTextSize(float) and are therefore in sp; the stroke
		 * width goes through dp2pix.
		 */
		private static final int ALERT_TEXTSIZE_TITLE = 20;
		private static final int ALERT_TEXTSIZE_MESSAGE = 16;
		private static final int ALERT_TEXTSIZE_BUTTON = 16;
		private static final int ALERT_COLOR_TRANCE = 0x00000000;
		private static final int ALERT_COLOR_WHITE = 0xFFFFFFFF;
		private static final int ALERT_COLOR_BUTTONAREA = 0xFF999999;
		private static final int ALERT_COLOR_STROKE = 0xFF656565;
		private static final int ALERT_WIDTH_STROKE = 2;
		/**
		 * mBg fills the screen behind the dialog, and mFg is the visible dialog box centred inside
		 * it; mFg is the view that gets animated.
		 */
		private LinearLayout mBg;
		private LinearLayout mFg;

		public TextView alertTitleView;
		public TextView alertMessageView;
		public LinearLayout alertUserView;
		public ProgressBar alertProgress;
		public LinearLayout alertUserViewNoScroll;
		public LinearLayout alertBtnContainer;
		public Button alertButtonPositive;
		public Button alertButtonNegative;
		public ImageButton alertButtonClose;

		/**
		 * scaledDensity of the default display, used by dp2pix for every size in this tree.
		 */
		float mSclae = 1.0f;

		/**
		 * コンストラクタ
		 *
		 * @param context Context クラス
		 * @param contentsWidth WIDTH
		 */
		public CustomAlertPopupView(Context context, int contentsWidth) {
			super(context);
			// The superclass setter is called directly so that the animating override below does
			// not run during construction.
			super.setVisibility(INVISIBLE);
			// 解像度取得
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			mSclae = metrics.scaledDensity;
			ExternalResourcesManager exResManager = new ExternalResourcesManager(mContext);
			// A result of 0 is treated as no resource, and each button then falls back to the
			// drawable built by getButtonDrawable.
			int bkresid = exResManager.getDrawableResourceId("dcloud_dialog_button");
			{
				setOrientation(LinearLayout.VERTICAL);
				setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				setBackgroundColor(ALERT_COLOR_TRANCE);
				setGravity(Gravity.CENTER);
			}
			{
				// 背景レイヤ（透過用）
				mBg = new LinearLayout(mContext);
				{
					mBg.setOrientation(LinearLayout.VERTICAL);
					mBg.setLayoutParams(new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
					// The background layer tints the area around the dialog box.
					mBg.setBackgroundColor(0xAAAAAAAA);
					mBg.setGravity(Gravity.CENTER);
				}
				// 前面レイヤ
				mFg = new LinearLayout(mContext);
				{
					mFg.setLayoutParams(new LinearLayout.LayoutParams(
							contentsWidth, LayoutParams.WRAP_CONTENT));
					mFg.setOrientation(LinearLayout.VERTICAL);
					// Equal start and end colours give a solid fill with a corner radius of 4 px
					// and a stroke converted from 2 units.
					mFg.setBackgroundDrawable(getGradientDrawable(
							GradientDrawable.Orientation.LEFT_RIGHT,
							ALERT_COLOR_WHITE, ALERT_COLOR_WHITE, 4,
							dp2pix(ALERT_WIDTH_STROKE), ALERT_COLOR_STROKE));
					mFg.setGravity(Gravity.CENTER);
				}

				{
					int textColor = 0xFF352B29;
					int messageTextColor = 0xFF6F6F6F;
					alertTitleView = new TextView(context);
					LinearLayout.LayoutParams alertTitleViewLp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					alertTitleViewLp.setMargins(dp2pix(20), dp2pix(10),
							dp2pix(20), 0);
					alertTitleView.setLayoutParams(alertTitleViewLp);
					alertTitleView.setSingleLine(true);
					alertTitleView.setTextSize(ALERT_TEXTSIZE_TITLE);
					alertTitleView.setTextColor(textColor);
					alertTitleView.setEllipsize(TextUtils.TruncateAt.END);
					alertTitleView.setVisibility(View.GONE);
					mFg.addView(alertTitleView);
					ImageView titleDivider = new ImageView(context);
					titleDivider.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, dp2pix(1)));
					titleDivider.setPadding(dp2pix(5), dp2pix(5), dp2pix(5),
							dp2pix(5));
					titleDivider.setScaleType(ImageView.ScaleType.FIT_XY);
					mFg.addView(titleDivider);
					// Weight 1 lets the scroll area take the height left over by the title and
					// buttons.
					ScrollView sv = new ScrollView(mContext);
					sv.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1));
					// /View
					alertUserView = new LinearLayout(context);
					alertUserView.setOrientation(LinearLayout.HORIZONTAL);
					alertUserView.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					alertUserView.setPadding(dp2pix(5), dp2pix(5), dp2pix(5),
							dp2pix(5));
					// /メッセージ
					alertMessageView = new TextView(context);
					LinearLayout.LayoutParams alertMessageViewLP = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					alertMessageViewLP.setMargins(dp2pix(15), dp2pix(10),
							dp2pix(15), dp2pix(10));
					alertMessageView.setLayoutParams(alertMessageViewLP);
					alertMessageView.setTextSize(ALERT_TEXTSIZE_MESSAGE);
					alertMessageView.setTextColor(messageTextColor);
					// Simpleプログレス
					alertProgress = new ProgressBar(context);
					LinearLayout.LayoutParams alertProgressLP = new LinearLayout.LayoutParams(
							dp2pix(40), dp2pix(40));
					alertProgressLP.gravity = Gravity.CENTER;
					alertProgressLP.setMargins(dp2pix(5), 0, 0, 0);
					alertProgress.setLayoutParams(alertProgressLP);
					alertProgress.setVisibility(View.GONE);
					// Viewの追加
					alertUserView.addView(alertProgress);
					alertUserView.addView(alertMessageView);

					sv.addView(alertUserView);
					// The wrapper is exposed as alertUserViewNoScroll, so setViewNoScroll can swap
					// out the entire ScrollView.
					LinearLayout svWrapLayout = new LinearLayout(context);
					svWrapLayout.addView(sv);
					alertUserViewNoScroll = svWrapLayout;
					mFg.addView(svWrapLayout);
					ImageView btnDivider = new ImageView(context);
					btnDivider
							.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									dp2pix(1)));
					btnDivider.setPadding(dp2pix(5), dp2pix(5), dp2pix(5),
							dp2pix(5));
					btnDivider.setScaleType(ImageView.ScaleType.FIT_XY);
					mFg.addView(btnDivider);
					alertBtnContainer = new LinearLayout(context);
					alertBtnContainer.setOrientation(LinearLayout.HORIZONTAL);
					alertBtnContainer.setGravity(Gravity.CENTER);
					// The button area uses a transparent stroke, so only its rounded fill is
					// visible.
					alertBtnContainer.setBackgroundDrawable(getGradientDrawable(
							GradientDrawable.Orientation.TOP_BOTTOM,
							ALERT_COLOR_BUTTONAREA, ALERT_COLOR_BUTTONAREA, 4,
							dp2pix(ALERT_WIDTH_STROKE), ALERT_COLOR_TRANCE));
					LinearLayout.LayoutParams btnContainerLp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT);
					alertBtnContainer.setPadding(dp2pix(6), dp2pix(6),
							dp2pix(6), dp2pix(6));
					alertBtnContainer.setLayoutParams(btnContainerLp);
					// Positive
					alertButtonPositive = new Button(context);
					LinearLayout.LayoutParams alertButtonPositiveLp = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1);
					alertButtonPositiveLp.gravity = Gravity.CENTER;
					alertButtonPositive.setLayoutParams(alertButtonPositiveLp);
					// The resource background uses 13 units of vertical padding and the fallback
					// uses 12.
					if (bkresid != 0) {
						alertButtonPositive.setBackgroundResource(bkresid);
						alertButtonPositive.setPadding(0, dp2pix(13), 0, dp2pix(13));
					} else {
						alertButtonPositive
								.setBackgroundDrawable(getButtonDrawable());
						alertButtonPositive.setPadding(0, dp2pix(12), 0, dp2pix(12));
					}
					alertButtonPositive
							.setTextSize(ALERT_TEXTSIZE_BUTTON);
					alertButtonPositive.setShadowLayer(1, 1, 1, 0xFF9D9D9D);
					// The pressed state is listed first because the first matching state set wins.
					alertButtonPositive.setTextColor(new ColorStateList(
							new int[][] {
									{ android.R.attr.state_pressed },
									{ -android.R.attr.state_pressed } },
							new int[] { 0xFF9D9D9D, 0xFFFFFFFF }));
					// Negative
					alertButtonNegative = new Button(context);
					LinearLayout.LayoutParams alertButtonNegativeLp = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1);
					alertButtonNegativeLp.gravity = Gravity.CENTER;
					alertButtonNegative.setLayoutParams(alertButtonNegativeLp);
					if (bkresid != 0) {
						alertButtonNegative.setBackgroundResource(bkresid);
						alertButtonNegative.setPadding(0, dp2pix(13), 0, dp2pix(13));
					} else {
						alertButtonNegative
								.setBackgroundDrawable(getButtonDrawable());
						alertButtonNegative.setPadding(0, dp2pix(12), 0, dp2pix(12));
					}
					alertButtonNegative
							.setTextSize(ALERT_TEXTSIZE_BUTTON);
					alertButtonNegative.setShadowLayer(1, 1, 1, 0xFF9D9D9D);
					alertButtonNegative.setTextColor(new ColorStateList(
							new int[][] {
									{ android.R.attr.state_pressed },
									{ -android.R.attr.state_pressed } },
							new int[] { 0xFF9D9D9D, 0xFFFFFFFF }));
					// Hidden until applyButtons finds negative text.
					alertButtonNegative.setVisibility(View.GONE);
					// Close
					alertButtonClose = new ImageButton(context);
					LinearLayout.LayoutParams alertButtonCloseLp = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.MATCH_PARENT);
					alertButtonCloseLp.gravity = Gravity.CENTER;
					alertButtonCloseLp.setMargins(dp2pix(20), 0, dp2pix(20), 0);
					alertButtonClose.setLayoutParams(alertButtonCloseLp);
					if (bkresid != 0) {
						alertButtonClose.setBackgroundResource(bkresid);
						alertButtonClose.setPadding(0, dp2pix(13), 0, dp2pix(13));
					} else {
						alertButtonClose
								.setBackgroundDrawable(getButtonDrawable());
						alertButtonClose.setPadding(0, dp2pix(12), 0, dp2pix(12));
					}
					int closeImgId = exResManager
							.getDrawableResourceId("dcloud_dialog_close");
					alertButtonClose.setImageResource(closeImgId);
					// This padding on all sides replaces the vertical padding set just above.
					alertButtonClose.setPadding(dp2pix(13), dp2pix(13),
							dp2pix(13), dp2pix(13));
					alertButtonClose.setVisibility(View.GONE);
					// Container
					alertBtnContainer.addView(alertButtonPositive);
					alertBtnContainer.addView(alertButtonNegative);
					alertBtnContainer.addView(alertButtonClose);
					mFg.addView(alertBtnContainer);
				}

				// Nesting is root, mBg, mFg, then title, divider, scroll wrapper, divider and
				// button row.
				mBg.addView(mFg);
				addView(mBg);
			}
		}

		/**
		 * グラデーションドロアブルを取得する
		 *
		 * @param orientation グラデーションの向き
		 * @param startColor 始めの色
		 * @param endColor 終わりの色
		 * @param conner 角丸の半径
		 * @param strokeSize 線のサイズ
		 * @param strokeColor 線の色
		 * @return グラデーションドロアブル
		 */
		private Drawable getGradientDrawable(
				GradientDrawable.Orientation orientation, int startColor,
				int endColor, int conner, int strokeSize, int strokeColor) {
			// The two colours are the gradient stops; passing the same colour twice gives a flat
			// fill.
			GradientDrawable gradientDraw = new GradientDrawable(orientation,
					new int[] { startColor, endColor });// Gradientの色変化のポイントを指定
			gradientDraw.setCornerRadius(conner);
			gradientDraw.setStroke(strokeSize, strokeColor);
			return gradientDraw;
		}

		/**
		 * ボタン用Drawableの取得
		 *
		 * @return ボタン用Drawable
		 */
		private Drawable getButtonDrawable() {
			// The pressed state is added first so that it matches before the catch-all not-pressed
			// state.
			StateListDrawable stateDraw = new StateListDrawable();
			stateDraw.addState(
					new int[] { android.R.attr.state_pressed },
					getGradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
							0xFF3D3E3E, 0xFF3D3E3E, 4, 0, 0));
			stateDraw.addState(
					new int[] { -android.R.attr.state_pressed },
					getGradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
							0xFF4A4A4A, 0xFF4A4A4A, 4, 0, 0));
			return stateDraw;
		}

		private int dp2pix(float dpSize) {
			// Rounds to the nearest pixel; at scaledDensity 2.0, 20 units gives (int)(40 + 0.5) =
			// 40.
			return (int) (mSclae * dpSize + 0.5f);
		}

		private onLayoutEventListener mListener = null;

		/**
		 * KeyEventリスナの登録
		 *
		 * @param listener リスナ
		 */
		public void setKeyEventListener(onLayoutEventListener listener) {
			mListener = listener;
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			boolean flag = false;
			if (mListener != null) {
				flag = mListener.onDispachKeyEvent(event);
			}
			// A listener result of true consumes the event; otherwise normal key dispatch,
			// including the popup's own handling, goes ahead.
			return flag ? true : super.dispatchKeyEvent(event);
		}

		/**
		 * 表示非表示処理タイミングをフックして表示時にアニメーション
		 */
		@Override
		public void setVisibility(int visibility) {
			super.setVisibility(visibility);
			// Each change to VISIBLE replays the entry animation on the dialog box only, leaving
			// the background layer still.
			if (visibility == VISIBLE) {
				{
					AnimationSet set = new AnimationSet(true);
					// Over 100 ms the box fades from 0.1 to full opacity while growing from 10% to
					// full size about its centre.
					AlphaAnimation fgAlph = new AlphaAnimation(0.1f, 1.0f);
					ScaleAnimation fgScale = new ScaleAnimation(0.1f, 1.0f,
							0.1f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
							ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
					fgAlph.setInterpolator(new AccelerateInterpolator());
					set.addAnimation(fgAlph);
					set.addAnimation(fgScale);
					set.setDuration(100);
					mFg.startAnimation(set);
				}
				{
					AlphaAnimation alphaAnim = new AlphaAnimation(0.5f, 1.0f);
					alphaAnim.setInterpolator(new AccelerateInterpolator());
					alphaAnim.setDuration(1000);
				}
			}
		}
	};

	/**
	 * Callback for the content view's key events; returning true marks the event as handled.
	 */
	private interface onLayoutEventListener {
		public boolean onDispachKeyEvent(KeyEvent event);
	}
}
