/*
 * Builds and drives a paged emoji palette widget: a header holding a tab indicator, a menu bar
 * controller and a menu button, placed above or below a body that stacks a ViewPager of palette
 * content views, shadows, an arrow navigation overlay and an editor controller. Palette lists
 * arrive asynchronously from the EmojiApiHelper singleton, either through mUserPaletteHandler or
 * through the binder callback mPaletteInterface. They land in the shared mPaletteData and reach
 * the pager through setEmojiPaletteViewAdapter. Rendering of each page is requested with
 * MSG_SHOW_PALETTE messages that retry until the content view is ready. Window focus and
 * visibility changes recheck login state and schedule reloads, and destroy, run on detach, clears
 * pending messages, the callback and all views.
 */
package com.fensafen.dcloud.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fensafen.dcloud.baseapp.EmojiPaletteData;
import com.fensafen.dcloud.baseapp.ICallbackPaletteInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * ただ単純に絵文字コンテンツを表示するだけの（取捨選択ができる）
 *
 */
public class EmojiPaletteView extends LinearLayout {
	/** パレット影の高さ */
	static final int PALETTE_SHADOW_SPACE = 4;

	/** ヘッダの高さ */
	static final int DEFAULT_HEADER_HIGHT = 48;

	/** 検索ダイアログの高さ */
	static final int SEARCHDIALOG_SEARCH_HIGHT = 36;

	/**
	 * ボタンタイプ
	 */
	public static final int BUTTON_TYPE_SETTINGS = 0; // 設定ﾎﾞﾀﾝ
	public static final int BUTTON_TYPE_SEARCH = 1; // 連想検索ﾎﾞﾀﾝ
	public static final int BUTTON_TYPE_DCLOUD_NOT_LOGIN = 2; // Dｸﾗｳﾄﾞﾎﾞﾀﾝ(未ﾛｸﾞｲﾝ)
	public static final int BUTTON_TYPE_DCLOUD_FREE = 3; // Dｸﾗｳﾄﾞﾎﾞﾀﾝ(ﾌﾘｰｺｲﾝ)
	public static final int BUTTON_TYPE_DCLOUD_PAID = 4; // Dｸﾗｳﾄﾞﾎﾞﾀﾝ(有料ｺｲﾝ)

	/**
	 * パレットID
	 */
	public static final String PALETTE_ID_BOOKMARK_EMOJI = "bookmark01";
	/**
	 * Palette ids as kept in mPaletteData.idList; most checks here compare them with
	 * equalsIgnoreCase, but the bookmark and history checks in the long-click and setPrimaryItem
	 * paths use equals, so only an exact-case id matches there.
	 */
	public static final String PALETTE_ID_BOOKMARK_PICTURE = "bookmark02";
	public static final String PALETTE_ID_BUY = "buy";
	public static final String PALETTE_ID_NONE = "none";
	public static final String PALETTE_ID_PREIN_EMOJI = "prein01";
	public static final String PALETTE_ID_PREIN_PICTURE = "prein02";
	public static final String PALETTE_ID_ROTATE = "rotate";
	public static final String PALETTE_ID_SD = "sd";
	public static final String PALETTE_ID_SEARCH_WORD = "searchword";
	public static final String PALETTE_ID_SORT_PALETTE = "sortPalette";
	public static final String PALETTE_ID_USEHISTORY = "use";

	/**
	 * パレットタイプ
	 */
	public static final int PALETTE_TYPE_ALL = 0;
	public static final int PALETTE_TYPE_PREIN_EMOJI = 1;
	public static final int PALETTE_TYPE_PREIN_PICTURE = 2;
	public static final int PALETTE_TYPE_USE = 3;
	public static final int PALETTE_TYPE_SD = 4;
	public static final int PALETTE_TYPE_BUY = 5;
	public static final int PALETTE_TYPE_ROTATE = 6;
	public static final int PALETTE_TYPE_BOOKMARK_EMOJI = 7;
	public static final int PALETTE_TYPE_BOOKMARK_PICTURE = 8;
	public static final int PALETTE_TYPE_MYPALETTE = 9;

	/**
	 * お気に入り登録結果
	 */
	private static final int BOOKMARK_RESULT_SUCCESS = 0;
	/**
	 * Return codes of EmojiApiHelper.addBookmark that onContentsLongClick maps to toast messages;
	 * any other value shows no toast.
	 */
	private static final int BOOKMARK_RESULT_ERROR = -1;
	private static final int BOOKMARK_RESULT_CONTAIN = -2;
	private static final int BOOKMARK_RESULT_MAX_COUNT = -3;

	/**
	 * View id given to every recycled EmojiPaletteContentsView in instantiateItem; the loops that
	 * walk mViewPager children pass it to findViewById to reach the content view inside each page
	 * wrapper.
	 */
	private static final int EMOJI_PALETTE_CONTENTS_VIEW_ID = 2;

	//Handlerメッセージ
	/** メッセージ：リロードインジケータ */
	private static final int MSG_RELOAD_INDICATOR = 0;

	/** メッセージ：パレット表示 */
	private static final int MSG_SHOW_PALETTE = 1;

	/** メッセージ：パレット設定 */
	private static final int MSG_SET_USER_PALETTE = 2;

	/** メッセージ：Dｸﾗｳﾄﾞパレット設定 */
	private static final int MSG_SET_DCLOUD_PALETTE = 3;

	/** メッセージ：パレット設定ﾘﾄﾗｲ */
	private static final int MSG_SET_USER_PALETTE_RETRY = 4;

	/** メッセージ：Dｸﾗｳﾄﾞパレット設定ﾘﾄﾗｲ */
	private static final int MSG_SET_DCLOUD_PALETTE_RETRY = 5;

	/** メッセージ：ユーザパレット取得 */
	private static final int MSG_GET_USER_PALETTE = 6;

	/** メッセージ：Dｸﾗｳﾄﾞパレット取得 */
	static final int MSG_GET_DCLOUD_PALETTE = 7;

	/** メッセージ：パレット再読み込み */
	static final int MSG_RELOAD_PALETTE = 8;

	/** メッセージ：使用履歴更新 */
	static final int MSG_UPDATE_HISTORY_PALETTE = 9;

	/** メッセージ：パレットデータ変更 */
	static final int MSG_PALETTE_DATA_CHANGE = 10;

	/** メッセージ：パレットデータ同期開始 */
	static final int MSG_PALETTE_DATA_SYNC_START = 11;

	/** メッセージ：パレットデータ同期終了 */
	static final int MSG_PALETTE_DATA_SYNC_STOP = 12;

	/** メッセージ：現在のパレットデータ更新 */
	static final int MSG_CURRENT_PALETTE_RELOAD = 13;

	/** メッセージ：ボタンのIME連動モードに移行 */
	static final int MSG_DISABLENAVI_INCONTROLSHOW = 14;

	/** ユーザパレットのロード最大リトライ回数 */
	private static final int MAX_RELOAD_COUNT = 10;

	/** パレットのリロードタイミング */
	private static final int MSG_PALETTE_RELOAD_TIME = 500;
	/** ユーザパレットセットのリトライタイミング(msec) */
	private static final int MSG_RETRY_TIME = 100;

	//パレットリストタイプ
	/** パレットリストタイプ：ユーザ */
	private static final int PALETTE_LIST_TYPE_USER = 0;
	/** パレットリストタイプ：Dｸﾗｳﾄﾞ */
	private static final int PALETTE_LIST_TYPE_CLOUD = 1;

	//リソースが存在するライブラリ名
	private final static String ID_LIBRARY = "com.fensafen.dcloud.sdk.emojipalette";

	/** リスナ */
	private OnEmojiPaletteViewActionListener mOnEmojiPaletteViewActionListener;
	/**
	 * When null, or when its onSearchButtonClick returns false, the search menu item falls back to
	 * the built-in introduction and search dialog flow.
	 */
	private OnEmojiPaletteViewButtonActionListener mOnEmojiPaletteViewButtonActionListener = null;

	/** パレット名文字サイズ */
	private float mPaletteNameTextSize = 0;

	/** パレット名文字色 */
	private int mPaletteNameColor = 0;

	/** パレット名文字色 */
	private int mPaletteNameColorResources = 0;

	/** パレット名文字色変更フラグ */
	private boolean mIsPaletteNameColorChange = false;

	/** パレットコンテンツの縦・横デフォルト表示数 */
	private int mDefaultShowNumberVertical = 0;
	private int mDefaultShowNumberHorizontal = 0;

	/** パレットコンテンツの縦・横デフォルト表示サイズ */
	private int mDefaultDisplaySizeVertical = 0;
	private int mDefaultDisplaySizeHorizontal = 0;

	/** パレットコンテンツの表示サイズ調整 */
	private EmojiPalettePadding mContentsPadding = null;

	/** タイトル表示位置 */
	private int mTitlePosition = 0;

	/** ワード検索ダイアログ */
	private DcloudAlertPopup mWordSearchDialog = null;

	/** ログイン状態 */
	private int mLoginState = 0;

	/** ユーザパレット再読み込みリトライカウント */
	private int mReloadCount;

	/** 表示不可能なパレットリスト */
	ArrayList<String> mInvisiblePaletteList = null;

	/** パレットデータ */
	EmojiPaletteData mPaletteData = new EmojiPaletteData();

	/** 現在のパレット位置*/
	private int mCurrentPosition = 0;

	/** 表示しているパレット位置 */
	private int mSelectPage = 0;

	/** カバー色 */
	private int mCoverColor = Color.argb(50, 50, 50, 50);

	/** スケールド密度 */
	private float mScaledDensity = 1.0f;

	//ユーザパレット表示に必要なクラス/変数

	private EmojiApiHelper mEmojiApiHelper;

	/**
	 * Its adapter reads mPaletteData directly, so a change to idList has to be followed by
	 * notifyDataSetChanged or setEmojiPaletteViewAdapter before the pager lays out pages again, as
	 * ViewPager checks the count against what it last saw.
	 */
	private ViewPager mViewPager;
	/**
	 * Tab strip bound to mViewPager; it takes titles, icons and the background from
	 * EmojipaletteViewAdapter through ImportPiTitleProvider and carries the page-change listener
	 * set in initialize.
	 */
	private ImportPiTabPageIndicator mTabIndicator;

	/**
	 * Non-null only while a progress task started by mUserPaletteHandler is running; case 2 of
	 * that handler cancels it and ProgressTask.onCancel also clears it.
	 */
	private ProgressTask mProgressTask;

	/**
	 * Returned to the indicator by getBackGroundResId; setting it does not itself refresh an
	 * indicator that is already bound.
	 */
	private int mIndicatorImgResId;

	private int[] mButtonImgAry;

	private LinearLayout mIndicatorLayout;
	private LinearLayout mHeaderLayout;
	private FrameLayout mBodyLayout;

	/**
	 * Its enabled state follows mLoginState, which is refreshed in initialize,
	 * onWindowFocusChanged and onVisibilityChanged.
	 */
	private EmojiPaletteMenuButton mMenuButton;
	private EmojiPaletteController mController;
	private EmojiPaletteEditorController mEditorController;

	/**
	 * Arrow overlay in the body; its arrow flags are indexed 0 for left, 2 for right and 3 for
	 * down, as filled in setEmojiPaletteViewAdapter and onPageSelected.
	 */
	private EmojiPaletteNavigation mNavigation;

	/**
	 * Selects whether loaded entries are reported to the host as palettes (onPaletteChange) or
	 * tags (onTagChange) and whether the indicator shows icons; every path in this class that
	 * loads data sets it to PALETTE_LIST_TYPE_USER.
	 */
	private int mPaletteListType;

	private ExternalResourcesManager mExResManager;

	private EmojiPaletteSortView mEmojiPaletteSortView;

	//データ用変数
	private int mHeight = 0;
	/**
	 * mWidth and mHeight cache the pixel size of the palette body; PaletteLinearLayout.onMeasure
	 * overwrites them with the content view's real size, while the outer onMeasure only fills them
	 * while they are 0 (and lets mHeight shrink).
	 */
	private int mWidth = 0;

	//同期フラグ
	private Boolean mIsLoading = false;

	//パレット再読み込みフラグ
	private Boolean mPaletteReload = false;

	//パレットデータ再読み込みフラグ
	private boolean mGotUserPalette = false;

	//ハンドラ
	private final Handler mPaletteIndicatorReloadHandler = new Handler() {
		// Runs on the looper of the thread that built the view; getIcon queues
		// MSG_RELOAD_INDICATOR here once a second while a sync runs, and each one redraws the tab
		// strip so the sync icons stay current.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RELOAD_INDICATOR:
				mTabIndicator.notifyDataSetChanged();
				break;
			}
		}
	};

	/**
	 * Main message loop of the view: it renders palettes into content views, polls for a service
	 * connection, reloads lists, refreshes history and empty pages, and drives the sync
	 * animations. destroy removes everything still pending here.
	 */
	private final Handler mShowPaletteHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_PALETTE: {
				// arg1 is the adapter position and obj the content view chosen by instantiateItem;
				// the id is looked up at handling time, so it reflects mPaletteData as it is then
				// rather than when the message was sent.
				int position = msg.arg1;

				if (mPaletteData.idList.size() > 0) {
					String id = mPaletteData.idList.get(position);
					EmojiPaletteContentsView emojiPaletteContentsView = (EmojiPaletteContentsView)msg.obj;


					//表示準備できたら表示をする
					if (emojiPaletteContentsView.isPaletteShowReady()) {
						// Each branch picks the resource name shown when the palette has no
						// content; the free-word palette renders its search word, taken from
						// nameList at the same position, and the history palette uses its own show
						// call.
						if (id.equalsIgnoreCase(PALETTE_ID_SEARCH_WORD)) {
							emojiPaletteContentsView.setInfomationResId("dcloud_nocontent_search");
							emojiPaletteContentsView.showFreeWord(mPaletteData.nameList.get(position));
						} else if (id.equalsIgnoreCase(PALETTE_ID_USEHISTORY)){
							emojiPaletteContentsView.setInfomationResId(null);
							emojiPaletteContentsView.showUseHistory();
						} else if (id.equalsIgnoreCase(PALETTE_ID_BOOKMARK_EMOJI)){
							emojiPaletteContentsView.setInfomationResId("dcloud_nocontent_favoriteemoji");
							emojiPaletteContentsView.showPalette(id);
						} else if (id.equalsIgnoreCase(PALETTE_ID_BOOKMARK_PICTURE)){
							emojiPaletteContentsView.setInfomationResId("dcloud_nocontent_favoritestamp");
							emojiPaletteContentsView.showPalette(id);
						} else if (id.equalsIgnoreCase(PALETTE_ID_SD)){
							emojiPaletteContentsView.setInfomationResId("dcloud_nocontent_mydecome");
							emojiPaletteContentsView.showPalette(id);
						} else {
							emojiPaletteContentsView.setInfomationResId(null);
							emojiPaletteContentsView.showPalette(id);
						}

					} else {
						// A content view not yet ready is asked again 100 ms later with the same
						// position and view, repeating until it reports ready or destroy clears
						// the queue.
						retryShowPalette(emojiPaletteContentsView, position);

					}
				}
				break;

			}
			// MSG_SET_USER_PALETTE and its retry poll checkConnection every MSG_RETRY_TIME (100
			// ms) with no retry limit, calling showUserPalette once the service connection is up.
			case MSG_SET_USER_PALETTE: {
				if (mEmojiApiHelper.checkConnection()) {
					showUserPalette();
				} else {
					mShowPaletteHandler.sendMessageDelayed(mShowPaletteHandler.obtainMessage(MSG_SET_USER_PALETTE_RETRY), MSG_RETRY_TIME);
				}

				break;
			}
			case MSG_SET_USER_PALETTE_RETRY: {
				if (mEmojiApiHelper.checkConnection()) {
					showUserPalette();
				} else {
					mShowPaletteHandler.sendMessageDelayed(mShowPaletteHandler.obtainMessage(MSG_SET_USER_PALETTE_RETRY), MSG_RETRY_TIME);
				}

				break;
			}

			// Posted 500 ms after focus or visibility changes that need a reload, and by
			// reloadPalette itself when a request fails.
			case MSG_RELOAD_PALETTE: {
				reloadPalette();
				break;
			}

			// Re-renders every attached page that currently shows the use-history palette, so a
			// content item just used appears there; sent after an unhandled content click on any
			// other palette.
			case MSG_UPDATE_HISTORY_PALETTE: {
				int count = mViewPager.getChildCount();
				for (int i = 0; i < count; i++) {
					// Pages are reached through the wrapper returned by instantiateItem; a wrapper
					// emptied so its content view could be reused holds no such view, hence the
					// null check.
					EmojiPaletteContentsView emojiPaletteContentsView = (EmojiPaletteContentsView) ((ViewGroup)mViewPager.getChildAt(i)).findViewById(EMOJI_PALETTE_CONTENTS_VIEW_ID);
					if (emojiPaletteContentsView != null) {
						if (emojiPaletteContentsView.getCurrentPaletteId().equals(PALETTE_ID_USEHISTORY)) {
							emojiPaletteContentsView.showUseHistory();
							emojiPaletteContentsView.invalidate();
						}
					}
				}
				break;
			}

			case MSG_PALETTE_DATA_CHANGE: {
				//アダプタセット
				EmojipaletteViewAdapter adapter = (EmojipaletteViewAdapter)mViewPager.getAdapter();

				// Sync results can arrive before the first load has set an adapter, so one is
				// attached first; notifyPaletteDataSetChanged then jumps to page 0 and rebuilds
				// all pages.
				if (adapter == null) {	//アダプタがセットされていないなら先にセットする
					setEmojiPaletteViewAdapter();
				}
				notifyPaletteDataSetChanged();
				break;
			}

			// The sync state is re-read from EmojiApiHelper when the message is handled, so a
			// start message that arrives after the sync already ended does not start the
			// animation.
			case MSG_PALETTE_DATA_SYNC_START: {
				if (EmojiApiHelper.getInstance().getPaletteSyncing()) {
					mController.startSyncAnimation();
					mMenuButton.startSyncAnimation();
				}
				break;
			}

			case MSG_PALETTE_DATA_SYNC_STOP: {
				mController.stopSyncAnimation();
				mMenuButton.stopSyncAnimation();
				break;
			}

			// Sent when a sync finished without changing the id order: only cached content views
			// with zero contents are asked to load their palette again, leaving filled pages as
			// they are.
			case MSG_CURRENT_PALETTE_RELOAD: {
				//コンテンツが空のパレットを再表示
				EmojipaletteViewAdapter adapter = (EmojipaletteViewAdapter)mViewPager.getAdapter();
				if (adapter != null) {
					EmojiPaletteContentsView[] viewList = adapter.getEmojiPaletteContentsViewList();
					int size = viewList.length;
					for (int i = 0; i < size; i++) {
						EmojiPaletteContentsView view = viewList[i];
						if (view != null && view.getContentsNum() == 0) {
							view.showPalette(view.getCurrentPaletteId());
						}
					}
				}
				break;
			}

			// Reschedules itself every second while the editor controller is shown: each pass
			// resets the navigation timer, and the loop ends on the first pass after the
			// controller is hidden. showEditorController starts it.
			case MSG_DISABLENAVI_INCONTROLSHOW: {
				if (mEditorController != null && mNavigation != null && mEditorController.isShowing()) {
					mNavigation.timerReset();
					sendEmptyMessageDelayed(MSG_DISABLENAVI_INCONTROLSHOW, 1000);
				}
				break;
			}

			} //switch (msg.what)
		} //public void handleMessage(Message msg)
	}; //private Handler mShowPaletteHandler = new Handler()

	//リスナ
	private final Handler mUserPaletteHandler = new Handler() {
		// Receives replies to reqGetUserPaletteList; what values 0, 1 and 3 create or update the
		// progress task, and 2 delivers the loaded EmojiPaletteData in obj.
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// A task is created only if none is running; later progress messages reuse it through
			// messageChange.
			case 0: {
				if (mProgressTask != null) {
					mProgressTask.messageChange(CommonString.PALETTE_DB_CHECK_UPDATE[CommonString.getLocalIndex()]);
				} else {
					mProgressTask = new ProgressTask(CommonString.PALETTE_DB_CHECK_UPDATE[CommonString.getLocalIndex()], EmojiPaletteView.this);
					if (CommonDef.ASYNC_TASK_EXEC_SERIAL) {
						mProgressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						mProgressTask.execute();
					}
				}
				break;
			}

			case 1: {
				if (mProgressTask != null) {
					mProgressTask.messageChange(CommonString.PALETTE_DB_UPDATING[CommonString.getLocalIndex()]);
				}
				break;
			}

			// Both list-type branches take the same steps: store the delivered data, drop ids
			// listed in mInvisiblePaletteList, note that at least one palette was received, and
			// rebuild the pager from the result.
			case 2: {	//ﾕｰｻﾞパレット読み込み完了
				if (mProgressTask != null) {
					// Cancelling with interruption wakes the task's 120-second sleep, and the
					// reference is dropped so the next load creates a new task.
					mProgressTask.cancel(true);
					mProgressTask = null;
				}

				//アダプタセット
				if (mPaletteListType == PALETTE_LIST_TYPE_USER) {
					mPaletteData = (EmojiPaletteData)msg.obj;

					//表示不可能パレットを削除
					deleteInvisiblePalette();

					//1件以上取得できたらフラグをオンにする
					if (mPaletteData != null && mPaletteData.idList != null && mPaletteData.idList.size() > 0) {
						// Once set, showUserPalette stops forcing a reload from the service, since
						// its forceReload is the negation of this flag.
						mGotUserPalette = true;
					}
					showCurrentPaletteList();

				} else {
					mPaletteData = (EmojiPaletteData)msg.obj;

					//表示不可能パレットを削除
					deleteInvisiblePalette();

					//1件以上取得できたらフラグをオンにする
					if (mPaletteData != null && mPaletteData.idList != null && mPaletteData.idList.size() > 0) {
						mGotUserPalette = true;
					}
					showCurrentPaletteList();
				}

				//読み込みフラグオフ
				synchronized (mIsLoading) {
					// Clearing the loading flag and, just after, the retry count lets
					// showUserPalette and reloadPalette start a fresh request.
					mIsLoading = false;
				}

				//再読み込みカウント
				mReloadCount = 0;
				break;
			}
			// Same as case 0 but with the first-update message text.
			case 3: {
				if (mProgressTask != null) {
					mProgressTask.messageChange(CommonString.PALETTE_DB_CHECK_UPDATE_FIRST[CommonString.getLocalIndex()]);
				} else {
					mProgressTask = new ProgressTask(CommonString.PALETTE_DB_CHECK_UPDATE_FIRST[CommonString.getLocalIndex()], EmojiPaletteView.this);
					if (CommonDef.ASYNC_TASK_EXEC_SERIAL) {
						mProgressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						mProgressTask.execute();
					}
				}
				break;
			}
			} //switch (msg.what)
		} //public void handleMessage(Message msg)
	}; //private Handler mUserPaletteHandler = new Handler()

	/**
	 * コンストラクタ（java使用時用）
	 * @param context コンテキスト
	 */
	public EmojiPaletteView(Context context, int titlePosition, int defaultShowNumberVertical, int defaultShowNumberHorizontal, int defaultDisplaySizeVertical, int defaultDisplaySizeHorizontal, EmojiPalettePadding contentsPadding) {
		super(context);
		// mContext is assigned before initialize because initialize builds the child views and
		// dialogs from it.
		mContext = context;

		initialize(context, titlePosition, defaultShowNumberVertical, defaultShowNumberHorizontal, defaultDisplaySizeVertical, defaultDisplaySizeHorizontal, contentsPadding);
	}

	/**
	 * コンストラクタ（xml使用時用）
	 * @param context コンテキスト
	 * @param attrs アトリビュート
	 */
	public EmojiPaletteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The XML path reads the layout attributes into the same parameters and then shares the
		// same initialization.
		mContext = context;

		initialize(context, attrs);
	}

	/** コンテキスト */
	private Context mContext;

	/**
	 * Only content views created after this call get the new colour, since instantiateItem applies
	 * mCoverColor when a slot's view is first built and reused views keep theirs.
	 */
	public void setContentsClickColor(int color) {
		mCoverColor = color;
	}

	public int getContentsClickColor() {
		return mCoverColor;
	}

	public String getPaletteName() {
		// Indexes nameList with the position last set by setPrimaryItem; it throws if the list is
		// empty or shorter than that position.
		return mPaletteData.nameList.get(mCurrentPosition);
	}

	public void setIndicatorTextSize(float size) {
		mPaletteNameTextSize = size;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Because destroy runs here, the view's children and cached palette lists are gone once it
		// leaves the window.
		destroy();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	public float getIndicatorTextSize() {
		return mPaletteNameTextSize;
	}

	public void setIndicatorTextColorResource(int resid) {
		// The resource and colour are remembered and re-applied by setEmojiPaletteViewAdapter each
		// time the adapter is set; there a non-zero resource takes priority over the plain colour.
		mPaletteNameColorResources = resid;
		mIsPaletteNameColorChange = true;

		if (mTabIndicator != null) {
			mTabIndicator.setTextColorResource(resid);
		}
	}

	public void setIndicatorTextColor(int color) {
		mPaletteNameColor = color;
		mIsPaletteNameColorChange = true;

		if (mTabIndicator != null) {
			mTabIndicator.setTextColor(color);
		}
	}

	public void setIndicatorImage(int resid) {
		mIndicatorImgResId = resid;
	}

	public void setIndicatorHeight(int height) {
		// The header height is set directly in pixels and the menu button becomes a square of the
		// same size; when a view has no layout params yet, new generic ones are created.
		if (mHeaderLayout != null) {
			ViewGroup.LayoutParams params = mHeaderLayout.getLayoutParams();
			if (params != null) {
				params.height = height;
			} else {
				params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, height);
			}
			mHeaderLayout.setLayoutParams(params);
		}
		if (mMenuButton != null) {
			ViewGroup.LayoutParams params = mMenuButton.getLayoutParams();
			if (params != null) {
				params.height = height;
				params.width = height;
			} else {
				params = new ViewGroup.LayoutParams(height, height);
			}
			mMenuButton.setLayoutParams(params);
		}
	}

	public void setButtonImage(int buttonType, int resid) {
	}

	private void setButtonVisibility() {

	}

	public void setButtonVisibility(int[] visibility) {
	}

	public void setPaletteImage(int resid) {
		// Replaces the dcloud_palette_background drawable that initialize put on the pager.
		if (mViewPager != null) {
			mViewPager.setBackgroundResource(resid);
		}
	}

	public void startAnimation() {
		//各ページにも指示を出す
		int count = mViewPager.getChildCount();
		// Only pages currently attached as pager children receive the call; views that
		// instantiateItem builds later are not told.
		for (int i = 0; i < count; i++) {
			EmojiPaletteContentsView emojiPaletteContentsView = (EmojiPaletteContentsView) ((ViewGroup)mViewPager.getChildAt(i)).findViewById(EMOJI_PALETTE_CONTENTS_VIEW_ID);
			if (emojiPaletteContentsView != null) {
				emojiPaletteContentsView.startAnimation();
			}
		}
	}

	public void stopAnimation() {
		//各ページにも指示を出す
		int count = mViewPager.getChildCount();
		for (int i = 0; i < count; i++) {
			EmojiPaletteContentsView emojiPaletteContentsView = (EmojiPaletteContentsView) ((ViewGroup)mViewPager.getChildAt(i)).findViewById(EMOJI_PALETTE_CONTENTS_VIEW_ID);
			if (emojiPaletteContentsView != null) {
				emojiPaletteContentsView.stopAnimation();
			}
		}
	}

	/**
	 * リスナークラス
	 */
	public static interface OnEmojiPaletteViewActionListener {
		/** ｺﾝﾃﾝﾂをクリック時に呼び出されるﾘｽﾅｰ（true:処理済み false:無処理） */
		public boolean onContentsClick(DcloudContentData contentData);

		/** ｺﾝﾃﾝﾂを長押し時に呼び出されるﾘｽﾅｰ（true:処理済み false:無処理）*/
		public boolean onContentsLongClick(DcloudContentData contentData);

		/** パレットが切り替わった時に呼び出されるﾘｽﾅｰ（true:処理済み false:無処理）*/
		public boolean onPaletteChange(DcloudPaletteData paletteData);

		/** タグが切り替わった時に呼び出されるﾘｽﾅｰ（true:処理済み false:無処理）*/
		public boolean onTagChange(DcloudTagData tagData);

		/** Dｸﾗｳﾄﾞアプリ起動時に呼び出されるﾘｽﾅｰ（true:処理済み false:無処理）*/
		public boolean onIntentDcloudApp(Activity[] activity, Integer[] requestCode);
	}

	/**
	 * ﾎﾞﾀﾝ関連リスナークラス
	 */
	public static interface OnEmojiPaletteViewButtonActionListener {
		/** 設定ﾎﾞﾀﾝクリック時に呼び出されるﾘｽﾅｰ（true:処理済み false:無処理）*/
		public boolean onSettingButtonClick();

		/** 検索ﾎﾞﾀﾝ（連想検索）ｸﾘｯｸ時に呼び出されるﾘｽﾅｰ（true:処理済み false:無処理）*/
		public boolean onSearchButtonClick();

		/** Dｸﾗｳﾄﾞﾎﾞﾀﾝｸﾘｯｸ時に呼び出されるﾘｽﾅｰ（true:処理済み false:無処理）*/
		public boolean onDcloudButtonClick();

	}

	public void setOnEmojiPaletteViewActionListener(OnEmojiPaletteViewActionListener lisner) {
		mOnEmojiPaletteViewActionListener = lisner;
	}

	public void setOnEmojiPaletteViewButtonActionListener(OnEmojiPaletteViewButtonActionListener lisner) {
		mOnEmojiPaletteViewButtonActionListener = lisner;
	}

	/**
	 * Pending messages and the service callback go first so no late message or sync result reaches
	 * views being dismantled; then content views are destroyed, all views removed, and the id and
	 * name lists emptied.
	 */
	public void destroy() {
		mShowPaletteHandler.removeCallbacksAndMessages(null);
		mPaletteIndicatorReloadHandler.removeCallbacksAndMessages(null);
		mEmojiApiHelper.setPaletteCallback(null);

		//各ページにも指示を出す
		int count = mViewPager.getChildCount();
		for (int i = 0; i < count; i++) {
			EmojiPaletteContentsView emojiPaletteContentsView = (EmojiPaletteContentsView) ((ViewGroup)mViewPager.getChildAt(i)).findViewById(EMOJI_PALETTE_CONTENTS_VIEW_ID);
			if (emojiPaletteContentsView != null) {
				emojiPaletteContentsView.destroy();
			}
		}

		mViewPager.removeAllViews();
		removeAllViews();

		mIndicatorLayout.removeAllViews();
		mTabIndicator.removeAllViews();
		if (mPaletteData != null) {
			if (mPaletteData.idList != null) {
				mPaletteData.idList.clear();
			}
			if (mPaletteData.nameList != null) {
				mPaletteData.nameList.clear();
			}
		}
	}

	/**
	 * フリーワード検索を表示する
	 */
	public void showFreeWord(String searchWord) {
		// Keeps at most one free-word palette, at index 0: an existing one has its name replaced,
		// otherwise id and name are inserted in front. Re-setting the adapter then returns the
		// pager to page 0, so the search is shown.
		if (mPaletteData.idList.size() > 0 && mPaletteData.idList.get(0) == PALETTE_ID_SEARCH_WORD) {
			mPaletteData.nameList.set(0, searchWord);
		} else {
			mPaletteData.idList.add(0, PALETTE_ID_SEARCH_WORD);
			mPaletteData.nameList.add(0, searchWord);
		}

		setEmojiPaletteViewAdapter();
	}

	/**
	 * ユーザパレットを表示
	 * @return パレットリスト取得要求の結果
	 */
	boolean showUserPalette() {
		// Starts a request only if none is in progress: the list is cleared and shown empty first,
		// then EmojiApiHelper answers through mUserPaletteHandler, whose case 2 clears mIsLoading.
		// Returns the request result, or false when a load was already running.
		boolean ret = false;

		if (!mIsLoading) {
			synchronized (mIsLoading) {
				// Before any palette has been received the request forces a reload; afterwards it
				// does not.
				boolean forceReload = !mGotUserPalette;
				mIsLoading = true;

				mPaletteListType = PALETTE_LIST_TYPE_USER;

				//ユーザーの保存パレット名の取得とパレットの表示
				showEmptyPaletteList();

				ret =mEmojiApiHelper.reqGetUserPaletteList(mUserPaletteHandler, 0, ID_LIBRARY, forceReload);
			}	//synchronized (mIsLoading)
		}
		return ret;
	}

	@Override
	public void setVisibility(int visibility) {
		// Hiding the palette also hides the editor controller so it does not stay open over a
		// hidden view.
		if (mEditorController != null && (visibility == View.GONE || visibility == View.INVISIBLE)) {
			mEditorController.hideControlLayout();
		}

		super.setVisibility(visibility);
	}

	String getCurrentPaletteId() {
		String paletteId = "";
		// Bounds are checked against the size field rather than idList; a position at or past size
		// yields an empty string, which no palette id equals.
		if (mPaletteData != null && mCurrentPosition < mPaletteData.size) {
			paletteId = mPaletteData.idList.get(mCurrentPosition);
		}
		return paletteId;
	}
	int getCurrentPageIndex() {
		return mCurrentPosition;
	}

	int getPageNum() {
		// Throws if called before setEmojiPaletteViewAdapter has attached an adapter.
		return mViewPager.getAdapter().getCount();
	}

	int getPaletteListType() {
		return mPaletteListType;
	}

	/**
	 * パレットのリロードフラグを設定
	 */
	void setPaletteReloadFlag(boolean reload) {
		// onWindowFocusChanged consumes the flag: it schedules a reload 500 ms after focus returns
		// and clears it.
		mPaletteReload = reload;
	}


	/**
	 * WRAP_CONTENT指定時はパレットの表示サイズから大きさを決める
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With WRAP_CONTENT the size comes from the palette grid: width is the larger of the
		// cached body width and the tab strip's measured width, height is the body height plus the
		// tab strip height. Positive spec sizes also seed the caches.
		ViewGroup.LayoutParams lparams = getLayoutParams();
		int width = MeasureSpec.getSize(widthMeasureSpec);	//幅

		// calcScrollViewWidth example: display size 40, scaled density 2, padding -1 and 6 columns
		// give 80 + 24 + 24 = 128 pixels per cell and 768 in all; a result of 0 leaves the cache
		// unset.
		if (lparams.width == LayoutParams.WRAP_CONTENT && mWidth == 0) {
			int scrollViewWidth = calcScrollViewWidth();
			if (scrollViewWidth > 0 && mWidth == 0) {
				mWidth = scrollViewWidth;
			}
		}

		// The cached width is set once and never replaced in this method; only PaletteLinearLayout
		// can update it later.
		if (width > 0 && mWidth == 0) {
			mWidth = width;
		}

		if (lparams.width == LayoutParams.WRAP_CONTENT) {
			int tw = mTabIndicator.getMeasuredWidth();
			if (mWidth < tw) {
				width = tw;
			} else {
				width = mWidth;
			}
		}

		int height = MeasureSpec.getSize(heightMeasureSpec);	//高さ

		// Here the height cache can only shrink: a smaller computed or spec height replaces it,
		// while a larger one is ignored.
		if (lparams.height == LayoutParams.WRAP_CONTENT && mHeight == 0) {
			int scrollViewHeight = calcScrollViewHeight();
			if (scrollViewHeight > 0 && (mHeight == 0 || scrollViewHeight < mHeight)) {
				mHeight = scrollViewHeight;
			}
		}

		if (height > 0 && (mHeight == 0 || height < mHeight)) {
			mHeight = height;
		}

		// The tab strip sizes read here come from its previous measurement, because this view has
		// not measured its children yet in this pass.
		if (lparams.height == LayoutParams.WRAP_CONTENT) {
			int th = mTabIndicator.getMeasuredHeight();

			height = mHeight + th;
		}

		setMeasuredDimension(width, height);
		// The parent LinearLayout then measures children against the adjusted size while keeping
		// the original spec modes.
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec)), MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec)));
	}

	/**
	 * ウィンドウのフォーカスが変化したときに呼び出される。
	 * ﾛｸﾞｲﾝ状態が変わっていた場合などにﾊﾟﾚｯﾄを再読込する。
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// On regaining focus the login state is re-read, the sync callback is registered again,
		// and a reload is scheduled when the reload flag is set, nothing is loaded, or the login
		// state changed.
		super.onWindowFocusChanged(hasWindowFocus);

		if (hasWindowFocus) {
			//Dｸﾗｳﾄﾞとのログイン状態をチェック
			boolean isLoginsStateUpdate = false;
			// Login state 0 disables the menu button and hides both control layouts; any other
			// value enables the button.
			int loginState = EmojiUtil.getDcloudLoginState();
			if (mLoginState != loginState) {
				isLoginsStateUpdate = true;
				mLoginState = loginState;
				if (mMenuButton != null) {
					if (mLoginState == 0) {
						mMenuButton.setEnabled(false);
						mController.hideControlLayout();
						mEditorController.hideControlLayout();
					} else {
						mMenuButton.setEnabled(true);
					}
				}
			}

			//ﾘｽﾅが消えている場合があるのでｾｯﾄしとく
			mEmojiApiHelper.setPaletteCallback(mPaletteInterface);

			// The reload is delayed by MSG_PALETTE_RELOAD_TIME (500 ms) and the flag is cleared at
			// once, so a later focus change does not repeat it unless another condition holds.
			if (mPaletteReload || mPaletteData == null ||
					mPaletteData.idList == null || mPaletteData.idList.size() == 0 ||
					isLoginsStateUpdate) {
				mShowPaletteHandler.sendMessageDelayed
				(mShowPaletteHandler.obtainMessage(MSG_RELOAD_PALETTE), MSG_PALETTE_RELOAD_TIME);

				mPaletteReload = false;
			}

			// The animation is set from the helper's current sync state rather than from earlier
			// start or stop messages.
			if (mController != null && mMenuButton != null) {
				boolean isPaletteSyncing = EmojiApiHelper.getInstance().getPaletteSyncing();
				if (!isPaletteSyncing) {
					mController.stopSyncAnimation();
					mMenuButton.stopSyncAnimation();
				} else {
					mController.startSyncAnimation();
					mMenuButton.startSyncAnimation();
				}
			}
		}
	}

	/**
	 * onClickLock opens the external app with view code 10 when getHasLogined finds a stored
	 * login, and otherwise shows the instruction dialog.
	 */
	private EmojiPaletteMenuButton.OnDcloudToggleAnimationButtonActionListener mMenuButtonListener = new EmojiPaletteMenuButton.OnDcloudToggleAnimationButtonActionListener() {
		@Override
		public void onClickLock() {
			boolean hasLogined = getHasLogined();

			if (hasLogined) {
				Integer[] requestCode = new Integer[1];
				Activity[] activity = new Activity[1];
				intentToDcloudDirect(activity, requestCode, 10);
			} else {
				showInstructionDialog();
			}
		}

		@Override
		public void onClickOpen() {
			mController.hideControlLayout();
			mEditorController.hideControlLayout();
		}

		@Override
		public void onClickClose() {
			// Closing the menu shows the controller bar with its sync animation matched to the
			// current sync state, and hides the editor controller so the two overlays are not
			// shown together.
			EmojiApiHelper helper = EmojiApiHelper.getInstance();

			boolean isSync = helper.getPaletteSyncing();
			if (!isSync) {
				mController.stopSyncAnimation();
				mMenuButton.stopSyncAnimation();
			} else {
				mController.startSyncAnimation();
				mMenuButton.startSyncAnimation();
			}

			mController.showControlLayout();
			mEditorController.hideControlLayout();
		}
	};

    private EmojiPaletteController.OnEmojiPaletteMenuBarActionListener mMenuBarListener = new EmojiPaletteController.OnEmojiPaletteMenuBarActionListener() {
		@Override
		public void OnClickSearch() {
			// A host listener returning true takes over the search entirely; otherwise the search
			// dialog opens directly once the introduction has been opted out of, or the
			// introduction is shown with row 0 highlighted.
			if (mOnEmojiPaletteViewButtonActionListener == null ||
					!mOnEmojiPaletteViewButtonActionListener.onSearchButtonClick()) {
				boolean isShow = getShowDescriptionDialog();
				if (isShow) {
					// A new dialog is built each time unless one is already showing, so the
					// history list is re-read on each opening.
					if (mWordSearchDialog == null || !mWordSearchDialog.isShowing()) {
						mWordSearchDialog = createWordSearchDialog();
						Util.showDialog(mContext, EmojiPaletteView.this, mWordSearchDialog);
					}
				} else {
					//ﾀﾞｲｱﾛｸﾞ表示
					showDescriptionDcloudDialog(0);
				}
			}
		}

		@Override
		public void OnClickSync() {
			//紹介ﾀﾞｲｱﾛｸﾞが不要になっていれば直接実行
			boolean isShow = getShowDescriptionDialog();
			// Sync, add and setting follow the same gate as search: run directly after the
			// introduction was opted out of, else show it highlighting row 1, 2 or 3, whose
			// confirm button then performs the same action.
			if (isShow) {
				requestPaletteSync();
			} else {
				//ﾀﾞｲｱﾛｸﾞ表示
				showDescriptionDcloudDialog(1);
			}
		}

		@Override
		public void OnClickAdd() {
			//紹介ﾀﾞｲｱﾛｸﾞが不要になっていれば直接実行
			boolean isShow = getShowDescriptionDialog();
			if (isShow) {
				Integer[] requestCode = new Integer[1];
				Activity[] activity = new Activity[1];
				// The arrays are filled by the host listener, if any, inside intentToDcloudDirect;
				// the last argument is passed on to EmojiApiHelper.intentToDcloud unchanged.
				intentToDcloudDirect(activity, requestCode, 2);
			} else {
				//ﾀﾞｲｱﾛｸﾞ表示
				showDescriptionDcloudDialog(2);
			}
		}

		@Override
		public void OnClickSetting() {
			//紹介ﾀﾞｲｱﾛｸﾞが不要になっていれば直接実行
			boolean isShow = getShowDescriptionDialog();
			if (isShow) {
				Integer[] requestCode = new Integer[1];
				Activity[] activity = new Activity[1];
				intentToDcloudDirect(activity, requestCode, 3);
			} else {
				//ﾀﾞｲｱﾛｸﾞ表示
				showDescriptionDcloudDialog(3);
			}
		}
	};

	/**
	 * EmojiPaletteViewAdapter
	 */
	private class EmojipaletteViewAdapter extends PagerAdapter implements ImportPiTitleProvider {
		/**
		 * Pager adapter over mPaletteData that also supplies tab titles and icons; pages are
		 * throwaway PaletteLinearLayout wrappers around three EmojiPaletteContentsView objects
		 * reused by position modulo 3.
		 */
		private static final int MAX_HAS_PALETTE_COUNT = 3;

		/**
		 * Three slots cover the current page and one neighbour on each side, ViewPager's default
		 * offscreen limit; consecutive positions p-1, p and p+1 always map to different slots.
		 */
		private EmojiPaletteContentsView[] mPaletteList = new EmojiPaletteContentsView[MAX_HAS_PALETTE_COUNT];	//パレットリスト

		public EmojipaletteViewAdapter() {
		}

		/**
		 * 現在表示しているパレットリストを返す
		 * @return パレットコンテンツViewリスト
		 */
		public EmojiPaletteContentsView[] getEmojiPaletteContentsViewList() {
			return mPaletteList;
		}

		@Override
		public int getCount() {
			// The page count is the id list size, not mPaletteData.size; the two can differ, for
			// example after showFreeWord inserts the search palette.
			return mPaletteData.idList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == (View)object);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every notifyDataSetChanged destroy and re-instantiate all pages,
			// which is what re-sends MSG_SHOW_PALETTE for the new ids.
			return POSITION_NONE;
		}

		public EmojiPaletteContentsView getViewAtPosition(int position) {
			// Maps a position to its recycled slot, e.g. position 4 uses slot 1; the view returned
			// may belong to another position sharing that slot.
			int target = position % MAX_HAS_PALETTE_COUNT;
			return mPaletteList[target];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ViewPager pager = (ViewPager)container;
			// A fresh wrapper is made on every call; only the content view inside it is recycled.
			PaletteLinearLayout layout = new PaletteLinearLayout(getContext());
			layout.setOrientation(LinearLayout.VERTICAL);
			int target = position % MAX_HAS_PALETTE_COUNT;
			EmojiPaletteContentsView emojiPaletteContentsView;
			// A slot's content view is built and wired once, on first use, with the grid settings
			// passed to initialize; later calls reuse it as is.
			if (mPaletteList[target] == null) {
				emojiPaletteContentsView = new EmojiPaletteContentsView(getContext(), mDefaultShowNumberVertical, mDefaultShowNumberHorizontal, mDefaultDisplaySizeVertical, mDefaultDisplaySizeHorizontal, mContentsPadding);
				emojiPaletteContentsView.setId(EMOJI_PALETTE_CONTENTS_VIEW_ID);
				// The tag is the slot index, which the detach loop below looks for with
				// findViewWithTag.
				emojiPaletteContentsView.setTag(target);
				emojiPaletteContentsView.setShowContentDelay(true);

				// The size comes from this palette view's own layout params; a fixed pixel size
				// becomes MATCH_PARENT so the content fills the page, while WRAP_CONTENT and
				// MATCH_PARENT pass through unchanged.
				ViewGroup.LayoutParams params = getLayoutParams();
				int width = params.width;
				int height = params.height;
				//固定サイズ指定の場合はMATCH_PARENTにする
				if (params.width > 0) {
					width = LayoutParams.MATCH_PARENT;
				}
				if (params.height > 0) {
					height = LayoutParams.MATCH_PARENT;
				}
				emojiPaletteContentsView.setLayoutParams(new FrameLayout.LayoutParams(width, height));

				emojiPaletteContentsView.setContentsClickColor(mCoverColor);

				emojiPaletteContentsView.setOnEmojiPaletteContentsViewActionListener(mOnEmojiPaletteContentsViewActionListener);
				//タッチされたとき
				emojiPaletteContentsView.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Touching content resets the navigation timer and hides the editor
						// controller; returning false lets the content view still handle the
						// touch.
						mNavigation.timerReset();
						mEditorController.hideControlLayout();
						return false;
					}
				});

				//パレットコンテンツViewスクロール時のナビゲーションViewリスナ
				emojiPaletteContentsView.setOnEmojiPaletteContentsViewScrollListener(new EmojiPaletteContentsView.OnEmojiPaletteContentsViewScrollListener() {
					@Override
					public void onScrolled(EmojiPaletteContentsView v) {
						// Callbacks from pages other than the selected one are ignored; while the
						// selected page scrolls the down arrow (index 3) is turned off, and
						// completePrepare turns it on again.
						EmojiPaletteContentsView palette = getViewAtPosition(mSelectPage);	//スクロールしているViewが選択されているViewかどうか。
						if (v.equals(palette)){
							mNavigation.setEnabled(3, false, true);
						}
					}

					@Override
					public void completePrepare(EmojiPaletteContentsView v) {
						EmojiPaletteContentsView palette = getViewAtPosition(mSelectPage);	//スクロール完了が選択されているパレットViewかどうか
						if (v.equals(palette)){
							mNavigation.setEnabled(3, true, true);
						}
					}
				});

				//コンテンツリストがないときのお知らせリスナ
				emojiPaletteContentsView.setOnEmojiPaletteContentsViewInfomationListener(new EmojiPaletteContentsView.OnEmojiPaletteContentsViewInfomationListener() {
					@Override
					public void onClick(String paletteId) {
						// Called when the user taps the empty-content notice; only the SD palette
						// and the two bookmark palettes react, the SD one offering an upload and
						// the bookmark ones an explanatory dialog with a single close button.
						if (PALETTE_ID_SD.equalsIgnoreCase(paletteId)) {
							final DcloudAlertPopup dlg = new DcloudAlertPopup(mContext, EmojiPaletteView.this);
							dlg.setTitle(CommonString.BASEAPP_DIALOG_NOCONTENTS_SD_TITLE[CommonString.getLocalIndex()]);
							dlg.setMessage(CommonString.BASEAPP_DIALOG_NOCONTENTS_SD_MSG[CommonString.getLocalIndex()]);
							dlg.setPositiveButton(CommonString.BASEAPP_DIALOG_NOCONTENTS_SD_OK[CommonString.getLocalIndex()], new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dlg.dismiss();

									//UserUploadﾀﾞｲｱﾛｸﾞ表示
									final UserUpload up = new UserUpload(mContext);
									// When the upload result dialog is confirmed, the first cached
									// content view showing the SD palette is re-rendered so
									// uploaded items appear.
									up.setOnUserUploadActionListener(new UserUpload.OnUserUploadActionListener() {
										@Override
										public void onComplete(int resultCode, String resultTitle, String resultMessage) {
											up.dismiss();
											final DcloudAlertPopup upCompDlg = new DcloudAlertPopup(mContext, EmojiPaletteView.this);
											upCompDlg.setTitle(resultTitle);
											upCompDlg.setMessage(resultMessage);
											upCompDlg.setPositiveButton(CommonString.BASEAPP_DIALOG_NOCONTENTS_SD_OK[CommonString.getLocalIndex()], new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													upCompDlg.dismiss();

													//アップロード終了後の再描画
													if (mPaletteList != null) {
														int size = mPaletteList.length;
														for (int i = 0; i < size; i++) {
															EmojiPaletteContentsView cv = mPaletteList[i];
															if (cv != null) {
																String id = cv.getCurrentPaletteId();
																if (id.equalsIgnoreCase(PALETTE_ID_SD)) {
																	//再描画
																	cv.showPalette(id);
																	break;
																}
															}
														}
													}
												}
											});
											upCompDlg.show();
										}

										@Override
										public void onCancel() {
											up.dismiss();
										}

										@Override
										public boolean OnTouch() {
											return false;
										}
									});
									up.show();

									// startUpload returning -1 closes the upload dialog; -2 also
									// shows the not-supported dialog with the given version text;
									// other values leave the dialog open until onComplete or
									// onCancel dismisses it.
									int reqResult = up.startUpload();
									if (reqResult == -1) {
										up.dismiss();
									} else if (reqResult == -2) { //未対応
										up.dismiss();
										showNotSuportedDialog("1.1.1");
									}
								}
							});
							dlg.setNegativeButton(CommonString.BASEAPP_DIALOG_NOCONTENTS_SD_CANCEL[CommonString.getLocalIndex()], new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dlg.dismiss();
								}
							});
							dlg.show();

						} else if (PALETTE_ID_BOOKMARK_EMOJI.equalsIgnoreCase(paletteId)) {
							// The bookmark palettes only show an explanatory dialog whose button
							// dismisses it.
							final DcloudAlertPopup dlg = new DcloudAlertPopup(mContext, EmojiPaletteView.this);
							dlg.setTitle(CommonString.BASEAPP_DIALOG_NOCONTENTS_EMOJI_TITLE[CommonString.getLocalIndex()]);
							dlg.setMessage(CommonString.BASEAPP_DIALOG_NOCONTENTS_EMOJI_MSG[CommonString.getLocalIndex()]);
							dlg.setPositiveButton(CommonString.BASEAPP_DIALOG_NOCONTENTS_EMOJI_OK[CommonString.getLocalIndex()], new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dlg.dismiss();
								}
							});
							dlg.show();

						} else if (PALETTE_ID_BOOKMARK_PICTURE.equalsIgnoreCase(paletteId)) {
							final DcloudAlertPopup dlg = new DcloudAlertPopup(mContext, EmojiPaletteView.this);
							dlg.setTitle(CommonString.BASEAPP_DIALOG_NOCONTENTS_PICTURE_TITLE[CommonString.getLocalIndex()]);
							dlg.setMessage(CommonString.BASEAPP_DIALOG_NOCONTENTS_PICTURE_MSG[CommonString.getLocalIndex()]);
							dlg.setPositiveButton(CommonString.BASEAPP_DIALOG_NOCONTENTS_PICTURE_OK[CommonString.getLocalIndex()], new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dlg.dismiss();
								}
							});
							dlg.show();

						}
					}
				});

				// Stored in its slot only after full wiring, so every later position mapping here
				// reuses this configured view.
				mPaletteList[target] = emojiPaletteContentsView;
			} else {
				emojiPaletteContentsView = mPaletteList[target];
			}

			//再利用するビューが別のページに付いていたらそこから外す
			int childcount = pager.getChildCount();
			// A recycled content view can still sit in the wrapper of a page the pager has not
			// destroyed yet; that wrapper is emptied so the view can join the new one, since a
			// view may have only one parent.
			for (int i = 0; i < childcount; i++) {
				PaletteLinearLayout child = (PaletteLinearLayout)pager.getChildAt(i);
				View findView = child.findViewWithTag(target);
				if (findView != null) {
					child.removeAllViews();
					break;
				}
			}

			//パレットの表示を要求
			Message msg = new Message();
			// Rendering is handed to mShowPaletteHandler, which retries until the view is ready,
			// instead of happening inside instantiateItem.
			msg.what = MSG_SHOW_PALETTE;
			msg.arg1 = position;
			msg.obj = emojiPaletteContentsView;
			mShowPaletteHandler.sendMessage(msg);


			layout.addView(emojiPaletteContentsView);
			// The wrapper added here is also the returned key, which isViewFromObject matches by
			// identity.
			pager.addView(layout, 0);

			return layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Emptying the wrapper frees the shared content view for a later instantiateItem.
			LinearLayout linearLayout = (LinearLayout)object;
			linearLayout.removeAllViews();
			((ViewPager)container).removeView(linearLayout);

		}

		@Override
		public void startUpdate(ViewGroup container) {
			super.startUpdate(container);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			// The palette id is read before mCurrentPosition is updated, so the check concerns the
			// page being left: leaving the history palette refreshes every attached history page.
			if (mCurrentPosition != position) {
				//使用履歴ﾊﾟﾚｯﾄから切り替わったときは再描画
				if (getCurrentPaletteId().equals(PALETTE_ID_USEHISTORY)) {

					int count = mViewPager.getChildCount();
					for (int i = 0; i < count; i++) {
						EmojiPaletteContentsView emojiPaletteContentsView = (EmojiPaletteContentsView) ((ViewGroup)mViewPager.getChildAt(i)).findViewById(EMOJI_PALETTE_CONTENTS_VIEW_ID);
						if (emojiPaletteContentsView != null) {
							if (emojiPaletteContentsView.getCurrentPaletteId().equals(PALETTE_ID_USEHISTORY)) {
								emojiPaletteContentsView.showUseHistory();
								emojiPaletteContentsView.invalidate();
							}
						}
					}
				}
				mCurrentPosition = position;
			}
		}

		@Override
		public String getTitle(int position) {
			String title = "";

			// Out-of-range positions give an empty title instead of an exception.
			if (mPaletteData != null &&	mPaletteData.nameList != null && position < mPaletteData.nameList.size()) {
				title = mPaletteData.nameList.get(position);
			}

			return title;
		}

		@Override
		public Drawable getIcon(int position) {
			Drawable icon = null;
			// Each call removes a pending indicator refresh and, while any sync runs, queues one
			// for a second later, so at most one refresh is pending at a time.
			mPaletteIndicatorReloadHandler.removeMessages(MSG_RELOAD_INDICATOR);

			//同期中なら再度メッセージを呼び出し続ける
			if (mEmojiApiHelper.getPaletteSyncing()) {
				mPaletteIndicatorReloadHandler.sendMessageDelayed(mPaletteIndicatorReloadHandler.obtainMessage(MSG_RELOAD_INDICATOR), 1000);
			}


			//ﾕｰｻﾞｰﾊﾟﾚｯﾄのみアイコンを表示
			if (mPaletteListType == PALETTE_LIST_TYPE_USER) {	//ﾕｰｻﾞｰﾊﾟﾚｯﾄ
				// Icons are given only for user palettes: a palette currently syncing gets the
				// sync drawable, others the normal one, and a missing resource (id 0) gives no
				// icon.
				int resid;
				ExternalResourcesManager erm = mExResManager;
				String paletteId = mPaletteData.idList.get(position);

				//更新中のアイコンを返す
				boolean isUpdating = mEmojiApiHelper.getPaletteSyncing(paletteId);
				if (isUpdating) {
					resid = erm.getDrawableResourceId("dcloud_palette_icon_sync");
				} else {
					resid = erm.getDrawableResourceId("dcloud_palette_icon");
				}

				if (resid > 0) {
					icon = erm.getDrawable(resid);
				}
			}

			return icon;
		}

		@Override
		public int getBackGroundResId() {
			return mIndicatorImgResId;
		}

		@Override
		public int getTotalCount() {
			// The total comes from the size field stored with the list, which can differ from
			// getCount.
			return mPaletteData.size;
		}

		/**
		 * Click handling shared by all recycled content views: the host listener decides first,
		 * and only when it returns false does this view act on its own.
		 */
		private EmojiPaletteContentsView.OnEmojiPaletteContentsViewActionListener mOnEmojiPaletteContentsViewActionListener = new EmojiPaletteContentsView.OnEmojiPaletteContentsViewActionListener() {

			@Override
			public boolean onContentsClick(DcloudContentData contentData) {
				//クリックイベントのときは非表示になる
				mNavigation.timerReset();
				mEditorController.hideControlLayout();

				// When the host does not handle a click, history pages are refreshed unless the
				// click was on the history palette itself.
				boolean ret = false;
				if (mOnEmojiPaletteViewActionListener != null) {
					ret = mOnEmojiPaletteViewActionListener.onContentsClick(contentData);
				}

				if (!ret) {
					//使用履歴のパレットを更新
					if (!getCurrentPaletteId().equals(PALETTE_ID_USEHISTORY)) {
						mShowPaletteHandler.sendMessage(mShowPaletteHandler.obtainMessage(MSG_UPDATE_HISTORY_PALETTE));
					}
				}

				return ret;
			}

			@Override
			public boolean onContentsLongClick(DcloudContentData contentData) {
				//クリックイベントのときは非表示になる
				mNavigation.timerReset();
				mEditorController.hideControlLayout();

				boolean ret = false;
				if (mOnEmojiPaletteViewActionListener != null) {
					ret = mOnEmojiPaletteViewActionListener.onContentsLongClick(contentData);
				}

				// Unhandled long clicks act only when getDcloudLoginState returns 1: on a bookmark
				// palette they offer deletion, anywhere else they add the content to bookmarks.
				if (!ret) {
					//ログイン時のみ
					if (EmojiUtil.getDcloudLoginState() == 1) {

						//お気に入りﾊﾟﾚｯﾄなら削除ダイアログを表示
						if (mPaletteListType == PALETTE_LIST_TYPE_USER && (mPaletteData.idList.get(mCurrentPosition).equals(PALETTE_ID_BOOKMARK_EMOJI) || mPaletteData.idList.get(mCurrentPosition).equals(PALETTE_ID_BOOKMARK_PICTURE))) {
							final ViewGroup parent = (ViewGroup)getParent();

							int count = mViewPager.getChildCount();

							// The array is sized to all attached pages and filled only with
							// bookmark views, so trailing entries stay null;
							// createBookmarkDeleteDlg skips them.
							EmojiPaletteContentsView palettes[] = new EmojiPaletteContentsView[count];
							int k = 0;
							for (int i = 0; i < count; i++) {
								EmojiPaletteContentsView emojiPaletteContentsView = (EmojiPaletteContentsView) ((ViewGroup)mViewPager.getChildAt(i)).findViewById(EMOJI_PALETTE_CONTENTS_VIEW_ID);
								if (emojiPaletteContentsView != null) {
									String paletteId = emojiPaletteContentsView.getCurrentPaletteId();
									if (paletteId.equals(PALETTE_ID_BOOKMARK_EMOJI) || paletteId.equals(PALETTE_ID_BOOKMARK_PICTURE)) {
										palettes[k] = emojiPaletteContentsView;
										k++;
									}
								}
							}

							DcloudAlertPopup bookmarkDelDlg = createBookmarkDeleteDlg(contentData.id, palettes);
							Util.showDialog(mContext, EmojiPaletteView.this, bookmarkDelDlg);
							// Returns right after showing the dialog, so content long-pressed
							// inside a bookmark palette is never added again.
							return ret;
						}

						//お気に入りに登録する
						int res = mEmojiApiHelper.addBookmark(contentData);
						int localIndex = CommonString.getLocalIndex();

						Toast toast = null;
						// Codes are the BOOKMARK_RESULT_* values; on success every attached
						// bookmark page is re-rendered so the new entry shows.
						switch (res) {
						case BOOKMARK_RESULT_SUCCESS:
							toast = Toast.makeText(mContext, CommonString.PALETTE_ADD_FAVORITE_COMPLETE[localIndex], Toast.LENGTH_SHORT);

							final ViewGroup parent = (ViewGroup)getParent();

							//コンテンツを追加したので、お気に入りｺﾝﾃﾝﾂは再表示
							int count = mViewPager.getChildCount();
							for (int i = 0; i < count; i++) {
								EmojiPaletteContentsView emojiPaletteContentsView = (EmojiPaletteContentsView) ((ViewGroup)mViewPager.getChildAt(i)).findViewById(EMOJI_PALETTE_CONTENTS_VIEW_ID);
								if (emojiPaletteContentsView != null) {
									String paletteId = emojiPaletteContentsView.getCurrentPaletteId();
									if (paletteId.equals(PALETTE_ID_BOOKMARK_EMOJI) || paletteId.equals(PALETTE_ID_BOOKMARK_PICTURE)) {
										emojiPaletteContentsView.showPalette(paletteId);
										emojiPaletteContentsView.invalidate();
									}
								}
							}

							break;

						case BOOKMARK_RESULT_ERROR:
							toast = Toast.makeText(mContext, CommonString.PALETTE_ADD_FAVORITE_ERROR[localIndex], Toast.LENGTH_SHORT);
							break;

						case BOOKMARK_RESULT_CONTAIN:
							toast = Toast.makeText(mContext, CommonString.PALETTE_ADD_FAVORITE_CONTAIN[localIndex], Toast.LENGTH_SHORT);
							break;

						case BOOKMARK_RESULT_MAX_COUNT:
							toast = Toast.makeText(mContext, CommonString.PALETTE_ADD_FAVORITE_MAX_COUNT[localIndex], Toast.LENGTH_SHORT);
							break;
						}

						if (toast != null) {
							toast.setGravity(0, 0, 0);
							toast.show();
						}
					}
				}

				return ret;
			}
		};
	}

	private void setEmojiPaletteViewAdapter() {
		// Attaches the adapter (reusing an existing one), binds the tab strip at page 0,
		// re-applies the indicator text colour, reveals the header and body initialize left
		// hidden, and resets the arrows.
		synchronized (this) {
			//アダプタセット
			EmojipaletteViewAdapter adapter = (EmojipaletteViewAdapter)mViewPager.getAdapter();
			if (adapter == null) {
				adapter = new EmojipaletteViewAdapter();
			}

			// Setting the adapter again makes ViewPager drop and rebuild its pages, which is how a
			// new list in mPaletteData reaches the screen.
			mViewPager.setAdapter(adapter);
			mTabIndicator.setViewPager(mViewPager, 0);

			if (mIsPaletteNameColorChange) {
				if (mPaletteNameColorResources == 0) {
					mTabIndicator.setTextColor(mPaletteNameColor);
				} else {
					mTabIndicator.setTextColorResource(mPaletteNameColorResources);
				}
			}

			//ヘッダレイアウト表示
			mIndicatorLayout.setVisibility(View.VISIBLE);
			mHeaderLayout.setVisibility(View.VISIBLE);
			mBodyLayout.setVisibility(View.VISIBLE);

			//最初は右が使用可能であることだけがわかるようにする。(2枚以上ある場合)
			boolean[] arrow = new boolean[4];
			// Example: one page leaves all four arrows off; two or more light only the right arrow
			// (index 2).
			if (adapter.getCount() > 1) {
				arrow[2] = true;
			}
			mNavigation.setEnabled(arrow, true);

			mViewPager.setCurrentItem(0);
			mSelectPage = 0;

			setButtonVisibility();

			invalidate();
		}
	}

	private void showEmptyPaletteList() {
		// Empties the shared data in place, keeping the list objects but zeroing offset and size
		// and the per-palette arrays, so the pager shows no pages while a request runs.
		if (mPaletteData != null) {
			if (mPaletteData.idList == null) {
				mPaletteData.idList = new ArrayList<String>();
			}
			mPaletteData.idList.clear();

			if (mPaletteData.nameList == null) {
				mPaletteData.nameList = new ArrayList<String>();
			}
			mPaletteData.nameList.clear();

			mPaletteData.offset = 0;
			mPaletteData.size = 0;
			mPaletteData.paletteTypeList = new int[0];
			mPaletteData.publicList = new int[0];
			mCurrentPosition = 0;
		}

		showCurrentPaletteList();
	}

	private void showCurrentPaletteList() {
		//パレットリストを表示
		setEmojiPaletteViewAdapter();

		// After the rebuild the host is told about the first entry, as a palette or a tag by list
		// type; nothing is reported for an empty list or a missing listener.
		if (mPaletteData != null && mPaletteData.idList != null && mPaletteData.idList.size() > 0 &&
				mOnEmojiPaletteViewActionListener != null) {
			if (mPaletteListType == PALETTE_LIST_TYPE_USER) {
				DcloudPaletteData paletteData = new DcloudPaletteData(mPaletteData.idList.get(0), mPaletteData.nameList.get(0));
				mOnEmojiPaletteViewActionListener.onPaletteChange(paletteData);
			} else {
				DcloudTagData tagData = new DcloudTagData(mPaletteData.idList.get(0), mPaletteData.nameList.get(0));
				mOnEmojiPaletteViewActionListener.onTagChange(tagData);
			}
		}
	}

	private void initialize(Context context, AttributeSet attrs) {
		//パレットの配置情報を取得
		int titlePosition = attrs.getAttributeIntValue(null, "titlePosition", 0);
		// Attributes are read with a null namespace, so they must appear unprefixed in the layout;
		// defaults are 3 rows, 6 columns, size 0 and padding -1, where a negative padding is later
		// computed as 30 percent of the scaled image size.
		int dispImgCountVertical = attrs.getAttributeIntValue(null, "defaultShowNumberVertical", 3);
		int dispImgCountHorizontal = attrs.getAttributeIntValue(null, "defaultShowNumberHorizontal", 6);
		int imgHeight = attrs.getAttributeIntValue(null, "defaultDisplaySizeVertical", 0);
		int imgWidth = attrs.getAttributeIntValue(null, "defaultDisplaySizeHorizontal", 0);
		int imgPaddingLeft = attrs.getAttributeIntValue(null, "ImgPaddingLeft", -1); //負の場合は画像サイズから計算する
		int imgPaddingTop = attrs.getAttributeIntValue(null, "ImgPaddingTop", -1);
		int imgPaddingRight = attrs.getAttributeIntValue(null, "ImgPaddingRight", -1);
		int imgPaddingBottom = attrs.getAttributeIntValue(null, "ImgPaddingBottom", -1);

		EmojiPalettePadding contentsPadding = new EmojiPalettePadding(imgPaddingLeft, imgPaddingTop, imgPaddingRight, imgPaddingBottom);

		initialize(context, titlePosition, dispImgCountVertical, dispImgCountHorizontal, imgHeight, imgWidth, contentsPadding);
	}

	private void initialize(Context context, int titlePosition, int defaultShowNumberVertical, int defaultShowNumberHorizontal, int defaultDisplaySizeVertical, int defaultDisplaySizeHorizontal, EmojiPalettePadding contentsPadding) {
		// The child hierarchy is built only on the first call; a repeated call only re-adds header
		// and body and may request the palette list again.
		setBackgroundColor(Color.WHITE);
		mEmojiApiHelper = EmojiApiHelper.getInstance();

		//パレット配置情報のセット
		mTitlePosition = titlePosition;
		mDefaultShowNumberVertical = defaultShowNumberVertical;
		mDefaultShowNumberHorizontal = defaultShowNumberHorizontal;
		mDefaultDisplaySizeVertical = defaultDisplaySizeVertical;
		mDefaultDisplaySizeHorizontal = defaultDisplaySizeHorizontal;
		mContentsPadding = contentsPadding;

		// Scaled density converts the dp-style constants used below, e.g. a 48 header with density
		// 1.5 gives (int)(72 + 0.5) = 72 pixels.
		DisplayMetrics dispMetrics = getResources().getDisplayMetrics();
		mScaledDensity = dispMetrics.scaledDensity;

		mPaletteListType = PALETTE_LIST_TYPE_USER;	//ユーザパレットを表示

		//垂直方向へ
		setOrientation(LinearLayout.VERTICAL);

		//ボタンタイプの設定
		if (mButtonImgAry == null) {
			mButtonImgAry = new int[2];
		}

		//ソートビュー
		if (mEmojiPaletteSortView == null) {
			// The sort view is given mShowPaletteHandler, whose package-visible MSG_* codes such
			// as MSG_RELOAD_PALETTE can be posted from other classes in the package.
			mEmojiPaletteSortView = new EmojiPaletteSortView(context, mShowPaletteHandler, 2);
		}

		//パレットビュー作成
		if (mViewPager == null) {
			// The resource manager is created once and kept for icons and dialog drawables; a 0 id
			// from it means the resource was not found and the default look is kept.
			ExternalResourcesManager exResManager = new ExternalResourcesManager(context);
			mExResManager = exResManager;

			//パレット作成
			mViewPager = new ViewPager(context);
			// Weight 1 lets the pager take the space left over in its parent.
			mViewPager.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
			int resid = exResManager.getDrawableResourceId("dcloud_palette_background");
			if (resid != 0) {
				mViewPager.setBackgroundResource(resid);
			}

			//パレット周りをタッチしたときに
			mViewPager.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					mNavigation.timerReset();
					mEditorController.hideControlLayout();
					return false;
				}
			});

			//インディケータ部
			mTabIndicator = new ImportPiTabPageIndicator(context);
			mTabIndicator.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
			mTabIndicator.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Each global layout pass sets the tab width to the strip's current width, so
					// tabs follow size changes.
					int width = mTabIndicator.getWidth();
					mTabIndicator.setTabWidth(width);
				}
			});

			//タブ長押しでパレット並び替えダイアログ
			mTabIndicator.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Long-pressing the tab strip opens the sort dialog; returning true keeps the
					// press from also counting as a click.
					mEmojiPaletteSortView.showSortDialog(EmojiPaletteView.this);
					return true;
				}
			});

			mTabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int arg0) {}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {}

				@Override
				public void onPageSelected(int position) {
					// mSelectPage, read by the scroll listeners, is set here; mCurrentPosition is
					// updated separately by setPrimaryItem.
					mSelectPage = position;	//選択されたページセット
					if (mOnEmojiPaletteViewActionListener != null) {
						if (mPaletteListType == PALETTE_LIST_TYPE_USER) {
							DcloudPaletteData paletteData = new DcloudPaletteData(mPaletteData.idList.get(position), mPaletteData.nameList.get(position));
							mOnEmojiPaletteViewActionListener.onPaletteChange(paletteData);
						} else {
							DcloudTagData tagData = new DcloudTagData(mPaletteData.idList.get(position), mPaletteData.nameList.get(position));
							mOnEmojiPaletteViewActionListener.onTagChange(tagData);
						}
					}

					//全てのページのスクロールを一番上に戻しておく
					int viewCount = mViewPager.getChildCount();
					// Every attached page is scrolled to its top in a posted runnable, so the
					// scroll happens after the current page change finishes rather than during it.
					for (int i = 0; i < viewCount; i++) {
						View view = mViewPager.getChildAt(i);
						if (view != null) {
							final EmojiPaletteContentsView palette = (EmojiPaletteContentsView)view.findViewById(EMOJI_PALETTE_CONTENTS_VIEW_ID);
							if (palette != null) {
								post(new Runnable() {
									@Override
									public void run() {
										palette.fullScroll(View.FOCUS_UP);
									}
								});
							}
						}
					}

					//ナビゲーションの矢印（0:左 2:右 3:下）
					boolean[] arrow = new boolean[4];
					// Example with 5 pages: position 0 lights only right, position 4 only left,
					// and the down arrow is lit when that page's content can scroll.
					arrow[0] = true;
					arrow[2] = true;

					if (position <= 0) {
						arrow[0] = false;
					}

					if (position+1 >= getPageNum()){
						arrow[2] = false;
					}

					// getViewAtPosition picks the slot by modulo, so this checks the view
					// currently assigned to that slot.
					EmojipaletteViewAdapter ea = (EmojipaletteViewAdapter)mViewPager.getAdapter();
					EmojiPaletteContentsView ec = ea.getViewAtPosition(position);
					if (ec != null && ec.getCanScroll()){
						arrow[3] = true;
					}
					mNavigation.setEnabled(arrow, true);


					//メニューを閉じる
					mMenuButton.closeMenuIfOpend();

					//すべて隠れる
					mEditorController.hideControlLayout();
				}
			});

			//上部
			LinearLayout indicatorLayout = new LinearLayout(mContext);
			// The indicator strip stays GONE until setEmojiPaletteViewAdapter shows it; it shares
			// a FrameLayout with the controller bar, which is added after it and so drawn on top.
			indicatorLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			resid = exResManager.getDrawableResourceId("dcloud_palette_indicator_background");
			if (resid != 0) {
				indicatorLayout.setBackgroundResource(resid);
			}

			indicatorLayout.addView(mTabIndicator);
			mIndicatorLayout = indicatorLayout;

			mIndicatorLayout.setVisibility(View.GONE);

			//Dｸﾗｳﾄﾞﾎﾞﾀﾝ
			mMenuButton = new EmojiPaletteMenuButton(mContext, mMenuButtonListener);
			// The menu button is a square of the header height, e.g. 96 pixels at density 2 since
			// (int)(96 + 0.5) = 96.
			mMenuButton.setLayoutParams(new ViewGroup.LayoutParams(((int)(DEFAULT_HEADER_HIGHT * mScaledDensity + 0.5f)), (int)(DEFAULT_HEADER_HIGHT * mScaledDensity + 0.5f)));

			FrameLayout frameLayout = new FrameLayout(mContext);
			frameLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));

			//コントローラ
			mController = new EmojiPaletteController(mContext, mMenuBarListener);

			//Dｸﾗｳﾄﾞとのログイン状態をチェック
			mEmojiApiHelper.setPaletteCallback(mPaletteInterface);
			// mLoginState starts at 0, so it is read from EmojiUtil here; the button is enabled
			// only for a non-zero state.
			if (mLoginState == 0) {
				mLoginState = EmojiUtil.getDcloudLoginState();
			}
			if (mLoginState != 0) {
				mMenuButton.setEnabled(true);
			}

			frameLayout.addView(mIndicatorLayout);
			frameLayout.addView(mController);

			//ヘッダレイアウト
			mHeaderLayout = new LinearLayout(mContext);
			mHeaderLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, (int)(DEFAULT_HEADER_HIGHT * mScaledDensity + 0.5f)));

			mHeaderLayout.addView(frameLayout);
			mHeaderLayout.addView(mMenuButton);

			//ナビゲーション
			mNavigation = new EmojiPaletteNavigation(mContext);

			//ボディレイアウト
			mBodyLayout = new FrameLayout(mContext);
			// Body stack, bottom to top: the pager, optional top and bottom shadows, the
			// navigation overlay, and the editor controller pinned to the bottom.
			mBodyLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			mBodyLayout.addView(mViewPager);

			resid = exResManager.getDrawableResourceId("dcloud_palette_scroll_shadow_vertical");

			if (resid != 0) {
				//ボディ部上部の影
				LinearLayout topShadow = new LinearLayout(mContext);
				// Shadows are PALETTE_SHADOW_SPACE (4) raw pixels tall, not scaled by density, and
				// are added only when the shadow drawable exists.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, PALETTE_SHADOW_SPACE);
				lp.gravity = Gravity.TOP;
				topShadow.setLayoutParams(lp);
				topShadow.setBackgroundResource(resid);


				//ボディ部下部の影
				LinearLayout bottomShadow = new LinearLayout(mContext);
				FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, PALETTE_SHADOW_SPACE);
				lp2.gravity = Gravity.BOTTOM;
				bottomShadow.setLayoutParams(lp2);
				bottomShadow.setBackgroundResource(resid);

				mBodyLayout.addView(topShadow);
				mBodyLayout.addView(bottomShadow);
			}

			mBodyLayout.addView(mNavigation);

			//エディターコントローラー
			mEditorController = new EmojiPaletteEditorController(mContext);
			FrameLayout.LayoutParams editerControlerLp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			editerControlerLp.gravity = Gravity.BOTTOM;
			mEditorController.setLayoutParams(editerControlerLp);

			mBodyLayout.addView(mEditorController);

			//ヘッダとボディは非表示
			mHeaderLayout.setVisibility(View.INVISIBLE);
			mBodyLayout.setVisibility(View.INVISIBLE);

			//ナビゲーションの高さをボディに合わせる
			mBodyLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Keeps the navigation overlay as tall as the body; the inequality check stops
					// it from requesting layout again once the heights match.
					if (mBodyLayout.getHeight() != mNavigation.getHeight()) {
						ViewGroup.LayoutParams lp = mNavigation.getLayoutParams();
						lp.height = mBodyLayout.getHeight();
						mNavigation.setLayoutParams(lp);
					}
				}
			});
		}

		// Children are removed before re-adding so a repeated initialize does not add the header
		// and body twice.
		removeAllViews();

		//タイトル位置が0ならヘッダを上に
		if (mTitlePosition == 0) {
			// Title position 0 puts the header above the body; any other value puts it below.
			addView(mHeaderLayout);
			addView(mBodyLayout);
		} else {
			addView(mBodyLayout);
			addView(mHeaderLayout);
		}

		//ユーザーの保存パレット名の取得とパレットの表示
		if (!mIsLoading) {
			// The first request always forces a reload and is answered on mUserPaletteHandler;
			// unlike showUserPalette it does not set mIsLoading.
			mEmojiApiHelper.reqGetUserPaletteList(mUserPaletteHandler, 0, ID_LIBRARY, true);
		}
	}

	/**
	 * 同期要求を出す
	 */
	private void requestPaletteSync() {
		// The animation starts before the request; if the helper returns -2 the not-supported
		// dialog appears and the animation is stopped again, otherwise finishedSynchronize ends
		// it.
		mController.startSyncAnimation();
		mMenuButton.startSyncAnimation();

		EmojiApiHelper helper = EmojiApiHelper.getInstance();
		helper.setPaletteCallback(mPaletteInterface);

		if (helper.requestPaletteSync() == -2) {
			showNotSuportedDialog("1.1.0");

			mController.stopSyncAnimation();
			mMenuButton.stopSyncAnimation();
		}
	}

	/**
	 * 未対応ダイアログ
	 *
	 */
	private void showNotSuportedDialog(String version) {
		final DcloudAlertPopup dlg = new DcloudAlertPopup(mContext, EmojiPaletteView.this);
		dlg.setTitle(CommonString.BASEAPP_DIALOG_NOTSUPORT_TITLE[CommonString.getLocalIndex()]);
		String msg = CommonString.BASEAPP_DIALOG_NOTSUPORT_MESSAGE[CommonString.getLocalIndex()];
		// The message template receives the version text through String.format.
		dlg.setMessage(String.format(msg, version));
		dlg.setPositiveButton(CommonString.BASEAPP_DIALOG_NOTSUPORT_CLOSE[CommonString.getLocalIndex()], new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		dlg.show();
	}

	/**
	 * Dクラウド紹介ﾀﾞｲｱログ
	 * @param pos
	 */
	private void showDescriptionDcloudDialog(final int pos) {
		// Builds four description rows for search, sync, add and edit, matching the pos values 0
		// to 3 sent by the menu bar; only the row for pos gets the rounded highlight background.
		ExternalResourcesManager exResManager = new ExternalResourcesManager(mContext);

		final DcloudAlertPopup dlg = new DcloudAlertPopup(mContext, EmojiPaletteView.this);

		//ﾚｲｱｳﾄ作成
		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);

		//ｲﾒｰｼﾞ
		final int[] resId = new int[4];
		resId[0] = exResManager.getDrawableResourceId("dcloud_dialog_description_search");
		resId[1] = exResManager.getDrawableResourceId("dcloud_dialog_description_sync");
		resId[2] = exResManager.getDrawableResourceId("dcloud_dialog_description_add");
		resId[3] = exResManager.getDrawableResourceId("dcloud_dialog_description_edit");

		String[] txt = new String[4];
		txt[0] = CommonString.BASEAPP_DIALOG_DESCRIPTION_MESSAGE_SEARCH[CommonString.getLocalIndex()];
		txt[1] = CommonString.BASEAPP_DIALOG_DESCRIPTION_MESSAGE_SYNC[CommonString.getLocalIndex()];
		txt[2] = CommonString.BASEAPP_DIALOG_DESCRIPTION_MESSAGE_ADD[CommonString.getLocalIndex()];
		txt[3] = CommonString.BASEAPP_DIALOG_DESCRIPTION_MESSAGE_EDIT[CommonString.getLocalIndex()];

		for (int i = 0; i < 4; i++) {

			//背景色（ｸﾞﾗﾃﾞーｼｮﾝ）
			GradientDrawable gda = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xffd6ebf6,0xffd6ebf6});
			//角を丸みを付ける
			int r = (int)(6.5f * mScaledDensity);
			// The corner radius scales with density, e.g. (int)(6.5 * 2) = 13 pixels at density 2.
			gda.setCornerRadius(r);

			//ﾒｯｾｰｼﾞ部
			LinearLayout msg = new LinearLayout(mContext);
			LinearLayout.LayoutParams msgLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			msgLp.setMargins((int)(6.5f * mScaledDensity), (int)(3* mScaledDensity), (int)(6.5f * mScaledDensity), 0);
			msg.setLayoutParams(msgLp);

			//選択項目のみｸﾞﾗﾃﾞｰｼｮﾝを適用
			if (i == pos) {
				msg.setBackgroundDrawable(gda);
			}

			msg.setOrientation(LinearLayout.HORIZONTAL);

			ImageView iv = new ImageView(mContext);
			iv.setPadding((int)(6.5f * mScaledDensity), (int)(6.5f * mScaledDensity), (int)(6.5f * mScaledDensity), (int)(6.5f * mScaledDensity));
			TextView tv = new TextView(mContext);
			tv.setPadding(0, (int)(6.5f * mScaledDensity), (int)(6.5f * mScaledDensity), (int)(6.5f * mScaledDensity));

			iv.setImageResource(resId[i]);
			iv.setLayoutParams(new LinearLayout.LayoutParams((int)(80 * mScaledDensity), LayoutParams.WRAP_CONTENT));
			tv.setText(txt[i]);
			tv.setTextSize(12f);
			tv.setShadowLayer(1f, 2f, 2f, Color.WHITE);

			tv.setTextColor(0xff6f6f6f);

			msg.addView(iv);
			msg.addView(tv);

			ll.addView(msg);
		}

		// Ticking the box makes the confirm button store the opt-out, so later menu presses skip
		// this dialog.
		CheckBox chkbox = new CheckBox(mContext);
		chkbox.setText(CommonString.BASEAPP_DIALOG_DESCRIPTION_CHKBOX[CommonString.getLocalIndex()]);
		chkbox.setChecked(false);
		chkbox.setTextSize(14f);
		chkbox.setTextColor(0xff444444);

		ll.addView(chkbox);

		dlg.setView(ll);
		final CheckBox chkbox2 = chkbox;	//チェックﾎﾞｯｸｽ
		dlg.setPositiveButton(CommonString.BASEAPP_DIALOG_DESCRIPTION_START[CommonString.getLocalIndex()], new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();

				if (chkbox2.isChecked()) {
					//次回から表示しないようにする
					setDcloudAppOpenDialog();
				}

				//ターゲットに飛ばす
				Integer[] requestCode = new Integer[1];
				Activity[] activity = new Activity[1];

				// After dismissal the action chosen in the menu bar runs just as it would when the
				// dialog is skipped.
				switch (pos) {
					case 0:	//検索ﾀﾞｲｱﾛｸﾞ
						if (mWordSearchDialog == null || !mWordSearchDialog.isShowing()) {
							mWordSearchDialog = createWordSearchDialog();
							Util.showDialog(mContext, EmojiPaletteView.this, mWordSearchDialog);
						}
						break;
					case 1:	//同期
						requestPaletteSync();
						break;
					case 2:	//ﾊﾟﾚｯﾄ追加
						intentToDcloudDirect(activity, requestCode, 2);
						break;
					case 3:	//ﾊﾟﾚｯﾄ編集
						intentToDcloudDirect(activity, requestCode, 3);
						break;
					default:
						break;
				}
			}
		});
		dlg.setEnabledClose(true);

		dlg.show();
	}



	/**
	 * Dｸﾗｳﾄﾞへの移行処理
	 * @param requestCode
	 * @param activity
	 */
	private void intentToDcloudDirect(Activity[] activity, Integer[] requestCode, int view_uri) {
		//起動するActivityとRequestCodeをリスナに問い合わせる
		if (mOnEmojiPaletteViewActionListener != null) {
			// The host may fill activity[0] and requestCode[0]; with no activity mContext launches
			// the app, and a missing code becomes 0.
			mOnEmojiPaletteViewActionListener.onIntentDcloudApp(activity, requestCode);
		}
		Activity intentTo = null;
		int reqCode = 0;
		if (activity != null) {
			intentTo = activity[0];
		}
		if (requestCode != null && requestCode[0] != null) {
			reqCode = requestCode[0].intValue();
		}

		// Afterwards the reload flag is set so palettes are fetched again when window focus
		// returns.
		EmojiApiHelper helper = EmojiApiHelper.getInstance();
		if (intentTo == null) {
			helper.intentToDcloud(mContext, reqCode, view_uri);
		} else {
			helper.intentToDcloud(intentTo, reqCode, view_uri);
		}

		//戻ってきたときにパレットを再取得するようにする
		setPaletteReloadFlag(true);
	}

	/**
	 * Dｸﾗｳﾄﾞアプリ紹介ダイアログが不要になっているかの判定
	 * @return true 表示しない false 表示する
	 */
	private boolean getShowDescriptionDialog() {
		SharedPreferences sp = mContext.getSharedPreferences("dcloud_sdk", Context.MODE_PRIVATE);
		// Reads the opt-out stored by setDcloudAppOpenDialog: false by default, so the
		// introduction is shown until the user ticks its checkbox, and true means skip it.
		boolean isShow = sp.getBoolean("show_dialog",  false);

		return isShow;
	}

	/**
	 * Dｸﾗｳﾄﾞアプリ紹介ダイアログを以後表示しないよう保存する
	 */
	private void setDcloudAppOpenDialog() {
		SharedPreferences sp = mContext.getSharedPreferences("dcloud_sdk", Context.MODE_PRIVATE);

		SharedPreferences.Editor ppe = sp.edit();
		ppe.putBoolean("show_dialog", true);
		// commit writes synchronously, so the flag is stored before the dialog's action runs.
		ppe.commit();	//確定
	}

	/**
	 * Dｸﾗｳﾄﾞへのログイン状態を返す
	 * @return true:ログイン済み false:未ログイン
	 */
	private boolean getHasLogined() {
		boolean hasLogin = false;

		try {
			// Reads the login flag from the other package's shared preferences through a package
			// context; if that package is not installed the exception is printed and false is
			// returned.
			hasLogin = mContext.createPackageContext("com.fensafen.dcloud.baseapp", Context.CONTEXT_RESTRICTED).
					getSharedPreferences("dcloud_share", Context.MODE_WORLD_READABLE | Context.MODE_WORLD_WRITEABLE).getBoolean("hasLogin", false);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return hasLogin;
	}

	/**
	 * Dｸﾗｳﾄﾞ説明ﾀﾞｲｱログ表示
	 */
	private void showInstructionDialog() {
		int localIndex = CommonString.getLocalIndex();

		//リソースマネージャ用意
		ExternalResourcesManager exResManager = new ExternalResourcesManager(mContext);

		//説明ﾀﾞｲｱﾛｸﾞ作成
		final DcloudAlertPopup dlg = new DcloudAlertPopup(mContext, EmojiPaletteView.this);

		//ﾚｲｱｳﾄ作成
		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding((int)(9 * mScaledDensity), (int)(6 * mScaledDensity), (int)(9 * mScaledDensity), 0);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		//ﾀｲﾄﾙ
		TextView titleView = new TextView(mContext);
		titleView.setText(CommonString.BASEAPP_DIALOG_INSTRUCTION_TITLE[localIndex]);
		titleView.setGravity(Gravity.CENTER);
		titleView.setTextSize(13f);
		titleView.setTextColor(0xff352b29);

		ll.addView(titleView);

		//ﾛｺﾞ
		ImageView logo = new ImageView(mContext);
		logo.setImageResource(exResManager.getDrawableResourceId("dcloud_dialog_instruction_logo"));

		LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams((int)(150 * mScaledDensity), LayoutParams.WRAP_CONTENT);
		logoLp.gravity = Gravity.CENTER;
		logo.setLayoutParams(logoLp);

		ll.addView(logo);

		TextView textView = new TextView(mContext);
		textView.setGravity(Gravity.CENTER);
		textView.setText(CommonString.BASEAPP_DIALOG_INSTRUCTION_SUBTITLE[localIndex]);
		textView.setTextSize(13f);
		textView.setTextColor(0xff6f6f6f);

		ll.addView(textView);

		//区切り線表示
		ImageView diver = new ImageView(mContext);
		diver.setBackgroundColor(Color.TRANSPARENT);
		diver.setImageResource(exResManager.getDrawableResourceId("dcloud_dialog_instruction_line"));
		diver.setScaleType(ImageView.ScaleType.FIT_XY);

		LinearLayout.LayoutParams diverLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2);
		diverLp.setMargins((int)(3 * mScaledDensity), (int)(7.5f * mScaledDensity), (int)(3 * mScaledDensity), (int)(7.5f * mScaledDensity));

		diver.setLayoutParams(diverLp);

		ll.addView(diver);

		//ﾒｯｾｰｼﾞ部作成
		int[] resId = new int[2];

		resId[0] = exResManager.getDrawableResourceId("dcloud_dialog_instruction_icon_add");
		resId[1] = exResManager.getDrawableResourceId("dcloud_dialog_instruction_icon_search");

		String[] txt = new String[2];
		txt[0] = CommonString.BASEAPP_DIALOG_INSTRUCTION_ADD_TITLE[localIndex];
		txt[1] = CommonString.BASEAPP_DIALOG_INSTRUCTION_SEARCH_TITLE[localIndex];

		String[] txtSub = new String[2];
		txtSub[0] = CommonString.BASEAPP_DIALOG_INSTRUCTION_ADD_MSG[localIndex];
		txtSub[1] = CommonString.BASEAPP_DIALOG_INSTRUCTION_SEARCH_MSG[localIndex];

		for (int i= 0; i < 2; i++) {

			//ﾒｯｾｰｼﾞ行
			LinearLayout msg = new LinearLayout(mContext);
			msg.setOrientation(LinearLayout.HORIZONTAL);

			ImageView iv = new ImageView(mContext);
			iv.setImageResource(resId[i]);
			iv.setPadding(0, 0, (int)(5 * mScaledDensity), 0);
			iv.setLayoutParams(new LinearLayout.LayoutParams((int)(60 * mScaledDensity), LayoutParams.WRAP_CONTENT));

			LinearLayout msgmain = new LinearLayout(mContext);
			msgmain.setOrientation(LinearLayout.VERTICAL);

			//ﾀｲﾄﾙ部
			TextView tv = new TextView(mContext);
			tv.setText(txt[i]);
			tv.setTextColor(0xfff32e77);
			tv.setTextSize(11f);

			//ﾒｯｾｰｼﾞ部
			TextView tvSub = new TextView(mContext);
			tvSub.setText(txtSub[i]);
			tvSub.setTextSize(11f);
			tvSub.setTextColor(0xff6f6f6f);

			msgmain.addView(tv);
			msgmain.addView(tvSub);

			msg.addView(iv);
			msg.addView(msgmain);

			msg.setPadding(0, (int)(3 * mScaledDensity), 0, (int)(3 * mScaledDensity));

			ll.addView(msg);
		}

		//ﾎﾞﾀﾝ
		GradientDrawable rdn = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xff00ddff,0xff00aacc});
		// Pressed and normal states swap the gradient direction; the cyan button opens the app
		// with code 9, the grey one with code 10, the same code the menu button uses.
		int r = (int)(6.5f * mScaledDensity);
		rdn.setCornerRadius(r);
		GradientDrawable rdp = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xff00aacc,0xff00ddff});
		rdp.setCornerRadius(r);

		StateListDrawable rd = new StateListDrawable();
		// The first matching state wins in a StateListDrawable, so the pressed entry is added
		// before the not-pressed one.
		rd.addState(new int[]{android.R.attr.state_pressed}, rdp);
		rd.addState(new int[]{-android.R.attr.state_pressed}, rdn);

		//登録
		Button registButton = new Button(mContext);
		registButton.setText(CommonString.BASEAPP_DIALOG_INSTRUCTION_REGIST[localIndex]);
		registButton.setTextColor(Color.WHITE);
		registButton.setShadowLayer(1, 1f, 1, 0xff9d9d9d);
		registButton.setBackgroundDrawable(rd);
		registButton.setPadding(0, (int)(9 * mScaledDensity), 0, (int)(9 * mScaledDensity));
		registButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Integer[] requestCode = new Integer[1];
				Activity[] activity = new Activity[1];
				intentToDcloudDirect(activity, requestCode, 9);

				dlg.dismiss();
			}
		});

		LinearLayout.LayoutParams registLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		registLp.topMargin = (int)(6.5f * mScaledDensity);
		registButton.setLayoutParams(registLp);
		ll.addView(registButton);

		//グレーのグラデ
		GradientDrawable ldn = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xffd5d5d5,0xffa0a0a0});
		ldn.setCornerRadius(r);
		GradientDrawable ldp = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xffa0a0a0,0xffd5d5d5});
		ldp.setCornerRadius(r);

		StateListDrawable ld = new StateListDrawable();
		ld.addState(new int[]{android.R.attr.state_pressed}, ldp);
		ld.addState(new int[]{-android.R.attr.state_pressed}, ldn);

		//ログイン
		Button loginButton = new Button(mContext);
		loginButton.setText(CommonString.BASEAPP_DIALOG_INSTRUCTION_LOGIN[localIndex]);
		loginButton.setTextColor(Color.WHITE);
		loginButton.setShadowLayer(1, 1f, 1, 0xff9d9d9d);
		loginButton.setBackgroundDrawable(ld);
		loginButton.setPadding(0, (int)(9 * mScaledDensity), 0, (int)(9 * mScaledDensity));
		loginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Integer[] requestCode = new Integer[1];
				Activity[] activity = new Activity[1];
				intentToDcloudDirect(activity, requestCode, 10);
				dlg.dismiss();
			}
		});

		LinearLayout.LayoutParams loginLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		loginLp.topMargin = (int)(6.5f * mScaledDensity);
		loginButton.setLayoutParams(loginLp);
		ll.addView(loginButton);

		//ｺﾝﾃﾝﾂ設定
		dlg.setView(ll);
		dlg.setPositiveButton(CommonString.BASEAPP_DIALOG_INSTRUCTION_CLOSE[localIndex], new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		dlg.show();
	}

	/**
	 * パレットの取得リクエスト
	 */
	private void reloadPalette(){
		// Requests a forced reload; on failure it retries every 500 ms. The first failure sets
		// mIsLoading, then up to MAX_RELOAD_COUNT retries follow: counts 1 to 10 reschedule, and
		// the failure seen at count 10 clears flag and count, giving 11 attempts when starting
		// idle.
		mPaletteListType = PALETTE_LIST_TYPE_USER;

		if (mEmojiApiHelper == null) {
			mEmojiApiHelper = EmojiApiHelper.getInstance();
		}
		boolean ret = mEmojiApiHelper.reqGetUserPaletteList(mUserPaletteHandler, 0, ID_LIBRARY, true);
		if (!ret) {	//失敗したらリトライ
			synchronized (mUserPaletteHandler) {
				if (mIsLoading) {
					if (mReloadCount < MAX_RELOAD_COUNT) {
						mReloadCount++;
						mShowPaletteHandler.sendMessageDelayed(mShowPaletteHandler.obtainMessage(MSG_RELOAD_PALETTE), MSG_PALETTE_RELOAD_TIME);
					} else {
						mIsLoading = false;
						mReloadCount = 0;
					}
				} else {
					mIsLoading = true;
					mReloadCount++;
					mShowPaletteHandler.sendMessageDelayed(mShowPaletteHandler.obtainMessage(MSG_RELOAD_PALETTE), MSG_PALETTE_RELOAD_TIME);
				}
			}
		}
	}


	/**
	 * Builds, but does not show, the search dialog: a single-line field and search button above a
	 * list of past search words. Every listener dismisses through mWordSearchDialog, so callers
	 * store the result there before showing it, as both callers do.
	 */
	private DcloudAlertPopup createWordSearchDialog() {
		int localIndex = CommonString.getLocalIndex();

		LinearLayout layout = new LinearLayout(mContext);
		Context context = mContext;

		layout.setGravity(Gravity.CENTER);
		layout.setOrientation(LinearLayout.VERTICAL);

		//テキストエリア表示
		LinearLayout searchlayout = new LinearLayout(context);
		searchlayout.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams editLparam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(SEARCHDIALOG_SEARCH_HIGHT * mScaledDensity));
		editLparam.setMargins((int)(13 * mScaledDensity), (int)(3 * mScaledDensity), (int)(13 * mScaledDensity), (int)(13 * mScaledDensity));
		searchlayout.setLayoutParams(editLparam);

		//テキストエリア作成
		final EditText edit1 = new EditText(context);
		edit1.setHint(CommonString.PALETTE_SEARCH_HINT[localIndex]);

		LinearLayout.LayoutParams editparam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);

		edit1.setLayoutParams(editparam);
		edit1.setSingleLine();

		// Without the form drawable a light grey rounded box with a 2-pixel border and its own
		// padding is drawn instead.
		int resid = mExResManager.getDrawableResourceId("dcloud_dialog_form");
		if (resid != 0) {
			edit1.setBackgroundResource(resid);
		} else {
			GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xffefefef,0xffefefef});
			drawable.setCornerRadius(4);
			drawable.setStroke(2, 0xffcdcdcd);

			edit1.setPadding((int)(5* mScaledDensity), (int)(2 * mScaledDensity), (int)(2 * mScaledDensity), (int)(2 * mScaledDensity));
			edit1.setBackgroundDrawable(drawable);
		}


		//虫眼鏡ボタン作成
		ImageButton searchBtn = new ImageButton(context);
		searchBtn.setLayoutParams(new LinearLayout.LayoutParams((int)(SEARCHDIALOG_SEARCH_HIGHT * mScaledDensity), (int)(SEARCHDIALOG_SEARCH_HIGHT * mScaledDensity)));
		int searchRid = mExResManager.getDrawableResourceId("dcloud_dialog_search");
		// Falls back to the platform search icon when the library's icon is missing.
		if (searchRid == 0) {
			searchRid = android.R.drawable.ic_search_category_default;
		}

		searchBtn.setImageResource(searchRid);
		searchBtn.setBackgroundColor(Color.TRANSPARENT);
		searchBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
		searchBtn.setPadding(5, 0, 0, 0);

		searchBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blank input is ignored; otherwise the keyboard is hidden, the trimmed word
				// becomes the free-word palette, and the dialog and menu close.
				String word = edit1.getText().toString().trim();
				if (word.length() > 0) {
					InputMethodManager inputMethodManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(edit1.getWindowToken(), 0);

					showFreeWord(word);
					mWordSearchDialog.dismiss();

					//メニューを閉じる
					mMenuButton.closeMenuIfOpend();
				}
			}
		});

		ListView listView = new ListView(mContext);

		EmojiApiHelper instance = EmojiApiHelper.getInstance();
		List<String> historyList = instance.getFreeWordSearchHistory();

		// With no history the list gets no adapter and stays empty.
		if (historyList != null && historyList.size() > 0) {
			String[] string = historyList.toArray(new String[0]);
			ListAdapter adapter = new ListAdapter(string);
			listView.setAdapter(adapter);
		}

		listView.setCacheColorHint(0);
		listView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListView listView = (ListView) parent;
				// History items take the same route as typed words, without trimming.
				String item = (String) listView.getItemAtPosition(position);

				//キーボードを閉じる
				InputMethodManager inputMethodManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(edit1.getWindowToken(), 0);

				showFreeWord(item);
				mWordSearchDialog.dismiss();

				//メニューを閉じる
				mMenuButton.closeMenuIfOpend();
			}
		});

		searchlayout.addView(edit1);
		searchlayout.addView(searchBtn);

		layout.addView(searchlayout);
		layout.addView(listView);

		DcloudAlertPopup popup = new DcloudAlertPopup(context, EmojiPaletteView.this);
		String title = CommonString.PALETTE_SEARCH_TITLE[CommonString.getLocalIndex()];
		popup.setTitle(title);
		popup.setViewNoScroll(layout);
		popup.setPositiveButton(CommonString.PALETTE_SEARCH_CLOSE_BUTTON[CommonString.getLocalIndex()], new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//キーボードを閉じる
				InputMethodManager inputMethodManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(edit1.getWindowToken(), 0);

				mWordSearchDialog.dismiss();
			}
		});

		return popup;
	}

	/**
	 * パレットビューの表示
	 * @param emojiPaletteContentsView
	 * @param position
	 */
	private void retryShowPalette(
			EmojiPaletteContentsView emojiPaletteContentsView,
			int position) {
		// A new message is built instead of reusing the one being handled, because the looper
		// recycles a message once handleMessage returns.
		Message resendmsg = new Message();
		resendmsg.what = MSG_SHOW_PALETTE;
		resendmsg.obj = emojiPaletteContentsView;
		resendmsg.arg1 = position;
		mShowPaletteHandler.sendMessageDelayed(resendmsg, 100);	//0.1秒後に送信
	}

	/**
	 * Page wrapper that reports its content view's actual width and scroll-view height as its own
	 * size and copies positive values into the outer mWidth and mHeight, which
	 * EmojiPaletteView.onMeasure reuses for WRAP_CONTENT.
	 */
	private class PaletteLinearLayout extends LinearLayout {
		public PaletteLinearLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Children are measured first by LinearLayout; the spec sizes are used only when the
			// wrapper does not hold exactly one content view.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);

			if (getChildCount() == 1) {
				View child1 = getChildAt(0);
				if (child1 instanceof EmojiPaletteContentsView) {
					EmojiPaletteContentsView emojiPaletteContentsView = (EmojiPaletteContentsView)child1;
					width = emojiPaletteContentsView.getWidth();
					height = emojiPaletteContentsView.getScrollViewHeight();
					// getWidth is the size from the last layout, so it is 0 before the first
					// layout, and then the cache keeps its earlier value.
					if (width > 0) {
						mWidth = width;
					}
					if (height > 0) {
						mHeight = height;
					}
				}
			}

			setMeasuredDimension(width, height);
		}
	}

	private int calcScrollViewWidth() {
		// Width of the grid in pixels: cell width plus left and right padding, times the column
		// count. Sizes above 1 are scaled by density, positive paddings are scaled, negative ones
		// become 30 percent of the scaled width, and zero stays zero.
		int mImgWidth = mDefaultDisplaySizeHorizontal;
		//選定矩形サイズを元にサイズを割り出す
		if (mImgWidth > 1) {
			mImgWidth = (int)(mImgWidth * mScaledDensity);
		}

		int mImgPaddingLeft = mContentsPadding.left;
		int mImgPaddingRight = mContentsPadding.right;

		if (mImgPaddingLeft > 0) {
			mImgPaddingLeft = (int)(mImgPaddingLeft * mScaledDensity);
		} else if (mImgPaddingLeft < 0) {
			mImgPaddingLeft  = (int)(mImgWidth * 0.3f);
		}

		if (mImgPaddingRight > 0) {
			mImgPaddingRight = (int)(mImgPaddingRight * mScaledDensity);
		} else if (mImgPaddingRight < 0) {
			mImgPaddingRight = (int)(mImgWidth * 0.3f);
		}

		int dispCountH = mDefaultShowNumberHorizontal;
		// A negative column count is treated as 1, while 0 yields a width of 0, which onMeasure
		// ignores.
		if (dispCountH < 0) {
			dispCountH = 1;
		}

		int imgWidthWithPadding = mImgWidth + mImgPaddingLeft + mImgPaddingRight;
		int displayWidth = imgWidthWithPadding * dispCountH;

		return displayWidth;
	}

	private int calcScrollViewHeight() {
		// Same rules vertically: e.g. size 30, density 1.5 and padding -1 give 45 + 13 + 13 = 71
		// per row, times 3 rows = 213.
		int mImgHeight = mDefaultDisplaySizeVertical;
		//選定矩形サイズを元にサイズを割り出す
		if (mImgHeight > 1) {
			mImgHeight = (int)(mImgHeight * mScaledDensity);
		}

		int mImgPaddingTop = mContentsPadding.top;
		int mImgPaddingBottom = mContentsPadding.bottom;

		if (mImgPaddingTop > 0) {
			mImgPaddingTop = (int)(mImgPaddingTop * mScaledDensity);
		} else if (mImgPaddingTop < 0) {
			mImgPaddingTop  = (int)(mImgHeight * 0.3f);
		}

		if (mImgPaddingBottom > 0) {
			mImgPaddingBottom = (int)(mImgPaddingBottom * mScaledDensity);
		} else if (mImgPaddingBottom < 0) {
			mImgPaddingBottom = (int)(mImgHeight * 0.3f);
		}

		int dispCountV = mDefaultShowNumberVertical;
		if (dispCountV < 0) {
			dispCountV = 1;
		}

		int imgHeightWithPadding = mImgHeight + mImgPaddingTop + mImgPaddingBottom;
		int displayHeight = imgHeightWithPadding * dispCountV;

		return displayHeight;
	}

	/**
	 * Binder callback registered with EmojiApiHelper; its methods may run outside the UI thread,
	 * so all view work is handed to mShowPaletteHandler.
	 */
	private ICallbackPaletteInterface mPaletteInterface = new ICallbackPaletteInterface.Stub() {
		@Override
		public void startSynchronize() throws RemoteException {
			//アニメーション開始のメッセージを送信
			if (mController != null) {
				// The start message is sent only once the controller exists, i.e. after initialize
				// built the header.
				mShowPaletteHandler.sendMessage(mShowPaletteHandler.obtainMessage(MSG_PALETTE_DATA_SYNC_START));
			}
		}

		@Override
		public void finishedSynchronize(boolean success, List<String> idList, List<String> nameList, int[] paletteTypeList, int[] publicList, int offset, int size) throws RemoteException {
			//アニメーション終了のメッセージを送信
			mShowPaletteHandler.sendMessage(mShowPaletteHandler.obtainMessage(MSG_PALETTE_DATA_SYNC_STOP));

			// Only a successful sync replaces data; the comparison runs on the handler's thread
			// while holding the lock on mPaletteData.
			if (success) {
				final int[] syncPaletteTypeList = paletteTypeList;
				final int[] syncPublicList = publicList;
				mShowPaletteHandler.post(new Runnable() {
				@Override
				public void run() {
				int[] paletteTypeList = syncPaletteTypeList;
				int[] publicList = syncPublicList;
				synchronized (mPaletteData) {
					//変更されているか比較
					ArrayList<String> nowIdList = mPaletteData.idList;
					int nowSize = nowIdList.size();
					int getSize = idList.size();

					boolean update = false;

					//フリーワード検索パレットがあれば先頭に残す
					if (nowSize > 0 && nowIdList.get(0).equalsIgnoreCase(PALETTE_ID_SEARCH_WORD)) {
						// Example: current ids [searchword, A, B] and received [A, B] become
						// [searchword, A, B], with the type and public arrays shifted right by one
						// and 0 at the front; the received lists are modified in place.
						idList.add(0, PALETTE_ID_SEARCH_WORD);
						nameList.add(0, mPaletteData.nameList.get(0));

						int[] tmpPaletteTypeList = new int[getSize+1];
						int[] tmpPublicList = new int[getSize+1];

						tmpPaletteTypeList[0] = 0;
						tmpPublicList[0] = 0;

						for(int i = 0; i < getSize; i++) {
							tmpPaletteTypeList[i+1] = paletteTypeList[i];
							tmpPublicList[i+1] = publicList[i];
						}

						paletteTypeList = tmpPaletteTypeList;
						publicList = tmpPublicList;

						getSize++;
					}

					// Ids are compared position by position ignoring case, so a reorder counts as
					// a change, while the same ids in the same order only re-show empty pages.
					if (nowSize == getSize) {
						for (int i = 0; i < getSize; i++) {
							if (!nowIdList.get(i).equalsIgnoreCase(idList.get(i))) {
								update = true;
								break;
							}
						}
					} else {
						update = true;
					}

					if (update) {
						//パレット再表示
						if (isShown()) {
							// The new lists are applied only if the view is on screen; when
							// hidden, the reload flag defers a full fetch to the next focus gain.
							// The offset and size reported by the sync are stored as received.
							mPaletteData.idList = (ArrayList<String>)idList;
							mPaletteData.nameList = (ArrayList<String>)nameList;
							mPaletteData.paletteTypeList = paletteTypeList;
							mPaletteData.publicList = publicList;
							mPaletteData.offset = offset;
							mPaletteData.size = size;
							mPaletteListType = PALETTE_LIST_TYPE_USER;

							//表示不可能パレットを削除
							deleteInvisiblePalette();

							mShowPaletteHandler.sendMessage(mShowPaletteHandler.obtainMessage(MSG_PALETTE_DATA_CHANGE));
						} else {
							//表示されたとき用にパレットリロードが必要なことをレコード
							setPaletteReloadFlag(true);
						}

					} else {
						mShowPaletteHandler.sendMessage(mShowPaletteHandler.obtainMessage(MSG_CURRENT_PALETTE_RELOAD));
					}
				}
				}
				});
			}
		}
	};

	/**
	 * ワードサーチダイアログのリストアダプター
	 *
	 */
	class ListAdapter extends BaseAdapter {

		/**
		 * Adapter over a fixed array of past search words; getItem returns the word itself, which
		 * the item click listener reads.
		 */
		ListAdapter(String[] list) {
			mList = list;
		}

		String[] mList;

	    @Override
	    public int getCount() {
	        return mList.length;
	    }

	    @Override
	    public String getItem(int position) {
	        return mList[position];
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // Recycled rows are reused as TextViews; only newly created rows get layout params,
	        // padding and gravity.
	        if (convertView == null) {
	            convertView = new TextView(mContext);
	            convertView.setLayoutParams(new ListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	            convertView.setPadding(30, 10, 0, 10);
	            ((TextView)convertView).setGravity(Gravity.CENTER_VERTICAL);
	        }

	        TextView view = (TextView) convertView;
	        view.setText(mList[position]);
	        view.setTextColor(0xff6f6f6f);

	        // A fresh pressed-state background is built on each bind, with the nearly transparent
	        // 0x01000000 for the normal state.
	        StateListDrawable stateDraw = new StateListDrawable();
	        stateDraw.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xff999999));
	        stateDraw.addState(new int[]{-android.R.attr.state_pressed}, new ColorDrawable(0x01000000));

	        view.setBackgroundDrawable(stateDraw);

	        return convertView;
	    }
	}

	/**
	 * パレットデータ変更時に先頭ページへ戻して再表示する
	 */
	private void notifyPaletteDataSetChanged() {
		// Pager and tab strip jump to page 0 before notifying, and since getItemPosition returns
		// POSITION_NONE all pages are then rebuilt for the new list.
		mViewPager.setCurrentItem(0);
		mTabIndicator.setCurrentItem(0);

		//ビューのリロード
		mSelectPage = 0;
        mViewPager.getAdapter().notifyDataSetChanged();
        mTabIndicator.notifyDataSetChanged();
	}

    /**
     * 進捗表示タスク
     */
	class ProgressTask extends AsyncTask implements DialogInterface.OnCancelListener {
		/**
		 * AsyncTask whose background work is a 120-second sleep; mUserPaletteHandler cancels it
		 * with interruption when the list arrives. The given View is not stored.
		 */
		private String mMessage;

		public ProgressTask(String message, View v) {
			mMessage = message;
		}

		public void messageChange(String message) {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPostExecute(Void result) {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			try {
				TimeUnit.SECONDS.sleep(120);
			} catch (InterruptedException e) {
			}

			return null;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Dialog cancel path: drops the task and clears the loading flag so a new load can
			// start.
			mProgressTask = null;

			//読み込みフラグオフ
			synchronized (mIsLoading) {
				mIsLoading = false;
			}
		}
	}

	/**
	 * 各パレットに前景リストを設定
	 * @param lists
	 */
	public void setForegroundList(ContentsListForeground[] lists) {
		// Applies the foreground lists only to content views of currently attached pages; content
		// views created later by instantiateItem do not receive them here.
		int count = mViewPager.getChildCount();
		for (int i = 0; i < count; i++) {
			EmojiPaletteContentsView emojiPaletteContentsView = (EmojiPaletteContentsView) ((ViewGroup)mViewPager.getChildAt(i)).findViewById(EMOJI_PALETTE_CONTENTS_VIEW_ID);
			if (emojiPaletteContentsView != null) {
				emojiPaletteContentsView.setForegroundList(lists);
			}
		}
	}

	/**
	 * 表示不可能パレットリストのセット。
	 * @param paletteIdList
	 */
	public void setInvisiblePaletteList(ArrayList<String> paletteIdList) {
		mInvisiblePaletteList = paletteIdList;

		// Setting the list starts a new user palette load if none is running, and the ids are
		// filtered out when its reply arrives.
		showUserPalette();
	}

	/**
	 * 表示不可能パレットリストのパレットを削除
	 */
	private void deleteInvisiblePalette() {
		// Example: ids [use, SD, buy] with invisible list [sd]: the loop runs backwards so
		// removing name index 1 does not shift indexes still to be visited; ids are then removed
		// with removeAll and size drops by 1.
		if (mInvisiblePaletteList == null || mInvisiblePaletteList.size() == 0 || mPaletteData == null) {
			return;
		}

		ArrayList<String> removeIdList = new ArrayList<String>();

		int size = mPaletteData.idList.size();
		for (int i = size - 1; i >= 0; i--) {
			String id = mPaletteData.idList.get(i);
			for (String invisibleId : mInvisiblePaletteList) {
				if (id.equalsIgnoreCase(invisibleId)) {
					removeIdList.add(id);
					mPaletteData.nameList.remove(i);
					break;
				}
			}
		}

		int removeNum = removeIdList.size();
		if (removeNum > 0) {
			mPaletteData.idList.removeAll(removeIdList);

			// size is reduced by the number of removed ids, so it stays in step with the lists
			// when it matched them before.
			mPaletteData.size = mPaletteData.size - removeNum;
		}
	}

	public void setEditor(EmojiEditText editor) {
		if (mEditorController != null) {
			mEditorController.setEditor(editor);
		}
	}

	public void showEditorController() {
		if (mEditorController != null) {
			// Showing the controller starts the MSG_DISABLENAVI_INCONTROLSHOW loop, which resets
			// the navigation timer each second while the controller stays visible.
			mEditorController.showControlLayout();

			//表示されている間、ナビゲーションを非表示にするメッセージを流しておく。
			mShowPaletteHandler.sendEmptyMessage(MSG_DISABLENAVI_INCONTROLSHOW);
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		// Runs for visibility changes of this view or any ancestor: it closes the menu without
		// animation, rechecks login state, hides both control bars without animation, and
		// schedules a reload when the view becomes visible with no palettes loaded.
		super.onVisibilityChanged(changedView, visibility);

		if (mMenuButton != null) {
			mMenuButton.closeMenuIfOpendNoAnim();


			//Dｸﾗｳﾄﾞとのログイン状態をチェック
			int loginState = EmojiUtil.getDcloudLoginState();
			if (mLoginState != loginState) {

				mLoginState = loginState;
				if (mMenuButton != null) {
					if (mLoginState == 0) {
						mMenuButton.setEnabled(false);
						mController.hideControlLayout();
						mEditorController.hideControlLayout();
					} else {
						mMenuButton.setEnabled(true);
					}
				}
			}
		}

		if (mController != null) {
			mController.hideControlLayoutNoAnim();
			mEditorController.hideControlLayoutNoAnim();
		}


		if (visibility == View.VISIBLE &&
				(mPaletteData == null ||
				 mPaletteData.idList == null || mPaletteData.idList.size() == 0)){
			mShowPaletteHandler.sendMessageDelayed
			(mShowPaletteHandler.obtainMessage(MSG_RELOAD_PALETTE), MSG_PALETTE_RELOAD_TIME);
			mPaletteReload = false;
		}
	}

	private DcloudAlertPopup createBookmarkDeleteDlg(final String dcloudId, final EmojiPaletteContentsView[] bookmarkPalettes) {
		// The confirm button removes the content from both bookmark palettes; success of either
		// counts as success, and the bookmark pages collected by the caller are then re-rendered.
		int localIndex = CommonString.getLocalIndex();

		Context context = mContext;
		final DcloudAlertPopup builder = new DcloudAlertPopup(context, EmojiPaletteView.this);
		builder.setTitle(CommonString.PALETTE_DELETE_FAVORITE_TITLE[localIndex]);
		builder.setMessage(CommonString.PALETTE_DELETE_FAVORITE_MESSAGE[localIndex]);

		builder.setPositiveButton(CommonString.PALETTE_DELETE_FAVORITE_OK[localIndex], new OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> dcloudIdList = new ArrayList<String>();
				dcloudIdList.add(dcloudId);
				boolean ret1 = mEmojiApiHelper.removeContentsFromPalette(PALETTE_ID_BOOKMARK_EMOJI, dcloudIdList);
				boolean ret2 = mEmojiApiHelper.removeContentsFromPalette(PALETTE_ID_BOOKMARK_PICTURE, dcloudIdList);

				Toast toast;
				if (ret1 || ret2) {
					toast = Toast.makeText(mContext, CommonString.PALETTE_DELETE_FAVORITE_COMPLETE[localIndex], Toast.LENGTH_SHORT);

					//削除終わったので、お気に入りｺﾝﾃﾝﾂは再表示
					if (bookmarkPalettes != null) {
						int count = bookmarkPalettes.length;
						for (int i = 0; i < count; i++) {
							EmojiPaletteContentsView emojiPaletteContentsView = bookmarkPalettes[i];
							if (emojiPaletteContentsView != null) {
								String paletteId = emojiPaletteContentsView.getCurrentPaletteId();
								if (paletteId.equals(PALETTE_ID_BOOKMARK_EMOJI) || paletteId.equals(PALETTE_ID_BOOKMARK_PICTURE)) {
									emojiPaletteContentsView.showPalette(paletteId);
									emojiPaletteContentsView.invalidate();
								}
							}
						}
					}
				} else {
					toast = Toast.makeText(mContext, CommonString.PALETTE_DELETE_FAVORITE_ERROR[localIndex], Toast.LENGTH_SHORT);
				}

				toast.setGravity(0, 0, 0);
				toast.show();

				builder.dismiss();
			}
		});

		builder.setNegativeButton(CommonString.PALETTE_DELETE_FAVORITE_CANCEL[localIndex], new OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});

		return builder;
	}
}
