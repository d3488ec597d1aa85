/*
 * Displays a vertically scrolling grid of content images that are packed into rows fitted to the
 * view width, while only a small pool of row layouts is kept and recycled as the user scrolls.
 * Data comes either directly from showContents or showUseHistory, or through a background
 * ShowPaletteTask started by showPalette, showCloudTag or showFreeWord. Each path ends in show,
 * which sizes the view, packs rows in initializeContentsInfo and builds the pool in
 * createFirstView. Scroll changes go through loadImage_vertical, which moves pooled rows between
 * top and bottom, resizes two invisible spacers so the full scroll height is kept, and asks for
 * the next page near the end, merged by add. Two handlers repeat redraws and defer re-showing; the
 * background task writes mTotalCount, and all other state changes on the UI thread.
 */
package com.fensafen.dcloud.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * パレットのコンテンツを表示するView
 *
 */
public class EmojiPaletteContentsView extends ScrollView {
    /**
     * Library identifier passed to every GifDrawableWrapper and to the cloud-tag and free-word
     * queries.
     */
    private static final String ID_LIBRARY = "com.fensafen.dcloud.sdk.emojipalette";

    /**
     * Replaces the vertical maxOverScrollY in overScrollBy, so a pull past either end can travel
     * up to 50 px.
     */
    private static final int OVER_SCROLL_DISTANCE = 50; //オーバースクロールの距離
    /**
     * Delay in milliseconds between redraw messages; because the handler reposts itself,
     * invalidate runs about every 100 ms while the redraw loop is running.
     */
    private static final int ANIMATION_TIMER = 100;

    /**
     * Added to the number of visible rows to get the pool size; with 3 visible rows and at least 5
     * data rows, 5 row layouts are kept.
     */
    private static final int THRESHOLD_GROUPCOUNT_V = 2; //表示行数に加えて保持するLAYOUT数

    /**
     * During downward scrolling, the next page is requested once mDispBottomIdx + 2 >=
     * mLayoutMaxCount, so with 20 rows the request starts when row 18 becomes the bottom pooled
     * row.
     */
    private static final int LOAD_BEFORE_THRESHOLD = 2; //追加ロードする前のしきい値（LAYOUT数）

    /**
     * MSG_REDRAW_WINDOW is handled by mRedrawHandler; MSG_SHOW_CONTENTS and
     * MSG_SHOW_INFORMATIONVIEW are handled by mLayoutHandler.
     */
    private static final int MSG_REDRAW_WINDOW = 0;
    private static final int MSG_SHOW_CONTENTS = 1;
    private static final int MSG_SHOW_INFORMATIONVIEW = 2;

    /**
     * Retry interval for showing the information view while getWidth or getHeight still return 0.
     */
    private static final int MSG_SHOW_INFORMATIONVIEW_TIMER = 500; //getWidth/getHeightが0の時の遅延ミリ秒

    /**
     * Fraction of the scaled image size used as padding when a padding is unset (-1); an 80 px
     * image width gives 24 px left and right padding.
     */
    static final float THRESHOLD_PADDING_H = 0.3f; //並列の隣り合う画像間の距離
    static final float THRESHOLD_PADDING_V = 0.3f; //縦に並ぶ隣り合う画像間の距離

    static final int DEFAULT_PALETTE_TITLE_POSITION = 0;

    /**
     * Default count of images per row and of visible rows, used when the XML attribute is missing.
     */
    static final int DEFAULT_SHOWCONTENTSCOUNT_HORIZONTAL = 6;
    static final int DEFAULT_SHOWCONTENTSCOUNT_VERTICAL = 3;
    /**
     * With these 0 defaults, initialize leaves mImgZoomW and mImgZoomH at 0, so in the row packing
     * each item's computed size is its padding alone.
     */
    static final int DEFAULT_SHOWCONTENTSSIZE_HORIZONTAL = 0;
    static final int DEFAULT_SHOWCONTENTSSIZE_VERTICAL = 0;

    //■データ
    //表示データ
    private LinearLayout mLayout;
    /**
     * Pooled row layouts; slot k holds data row r whenever r % mLayoutHasCount == k, and the list
     * survives across show calls until destroyContents drops it.
     */
    private ArrayList<LinearLayout> mLayoutList;
    /**
     * ContentsView lists parallel to mLayoutList; when this is non-null, onScrollChanged treats
     * rows as built and runs the row recycling.
     */
    private ArrayList<ArrayList<ContentsView>> mImgGrpList;
    /**
     * Spacer params: the top spacer's height equals the total height of data rows above the pool,
     * and the bottom one the height of rows below it plus any loading allowance, so the scroll
     * range matches all rows.
     */
    private LinearLayout.LayoutParams mSpBottomParam;
    private LinearLayout.LayoutParams mSpTopParam;
    /**
     * Plain view placed as the first child of mLayout; changeSpaceHeight relies on it staying at
     * child index 0.
     */
    private View mSpaceTop; //Top用の空枠
    /**
     * ImageView placed as the last child of mLayout; it shows the page-loading GIF while more data
     * is expected.
     */
    private ImageView mSpaceBottom; //Bottom用の空枠
    // 行ごとのデータ
    private ArrayList<ArrayList<String>> mImgResIdList; //DCLOUD IDらのエントリー
    /**
     * Per-row lists, all indexed by data row and kept in step with mImgResIdList: displayed sizes
     * including padding here, and the items' base sizes below.
     */
    private ArrayList<ArrayList<Integer>> mImgWidthList; //Imgのサイズらのエントリー
    private ArrayList<ArrayList<Integer>> mImgHeightList;
    private ArrayList<ArrayList<Integer>> mContentsBaseWidthList; //画像の元サイズらのエントリー
    private ArrayList<ArrayList<Integer>> mContentsBaseHeightList;
    /**
     * Height of each data row, equal to the tallest item in the row including vertical padding;
     * the sum of all entries is mMaxScrollHeight.
     */
    private ArrayList<Integer> mLayoutHeightList; //各階層の高さ
    /**
     * Width the rows were packed for, copied from mScrollViewWidth at packing time.
     */
    private int mLayoutWidth = 0; //階層の幅
    /**
     * Total number of data rows; boxed because add locks on it.
     */
    private Integer mLayoutMaxCount; //階層の数
    /**
     * Number of ContentsViews placed in each pooled row, copied from mDispImgCountHorizontal after
     * packing.
     */
    private Integer mImgMaxCount; //列ごとの画像数
    // 画像のインデックスごとのデータ
    private ArrayList<String> mDcloudIdList;
    /**
     * Flat lists of all received items with their base sizes; add appends to them, and setProperty
     * and MSG_SHOW_CONTENTS re-show from them.
     */
    private ArrayList<Integer> mContentsWidthList; //画像の元サイズ
    private ArrayList<Integer> mContentsHeightList;
    /**
     * Item count the source reports as available; when the number loaded is below it, a loading
     * area is shown and further pages are requested.
     */
    private int mTotalCount = 0;
    //
    private boolean mShowContentDelay = true;
    /**
     * Drawable resource shown when a palette load returns no items; 0 means nothing is shown.
     */
    private int mInfomationResId = 0;

    //表示数
    private int mDispImgCountHorizontal; //横の表示画像数
    /**
     * Visible row count; initializeContentsInfo only raises it until the rows fill the view
     * height.
     */
    private int mDispImgCountVertical; //縦の表示画像数
    /**
     * Configured counts; the horizontal one is restored at each packing because packing may
     * replace a -1 with the counted maximum.
     */
    private int mDispImgCountHorizontalInitial;
    private int mDispImgCountVerticalInitial;
    /**
     * Image size in px after initialize multiplies the configured value by scaledDensity.
     */
    private int mImgWidth; //画像サイズ
    private int mImgHeight;
    /**
     * Zoom = configured size / 20, multiplied with each item's base size; a configured 40 gives
     * 2.0, so a 20-wide item becomes 40 × scaledDensity px plus padding.
     */
    private float mImgZoomW; //画像倍率
    private float mImgZoomH;
    private float mScaledDensity; //スケール
    /**
     * First data row currently held in the pool; boxed because add locks on it.
     */
    private Integer mDispTopIdx = 0; //一番上の行
    /**
     * Last data row currently held in the pool; resetDispIndex sets it to mLayoutHasCount - 1.
     */
    private Integer mDispBottomIdx; //一番下の行
    /**
     * Number of pooled row layouts: the smaller of the total row count and the visible row count +
     * 2.
     */
    private Integer mLayoutHasCount = 0; //階層の数をLayoutで設定されるScrollViewの高さから判断
    /**
     * Paddings in px; -1 until initialize replaces it with 30% of the image size.
     */
    private int mImgPaddingLeft; //余白
    private int mImgPaddingTop;
    private int mImgPaddingRight;
    private int mImgPaddingBottom;
    //スクロール用高さ
    private int mMaxScrollHeight;
    /**
     * Extra margin in px used in both comparisons of loadImage_vertical; show resets it to 0.
     */
    private int mLoadThreshold_Vertical; //次のイメージロードするポイント
    /**
     * Set while a next-page request is running so that scrolling does not start another;
     * onPostExecute clears it.
     */
    private boolean mReqesting = false;

    //パレットタイプ
    private int mCurrentPaletteType;
    /**
     * Selects which source ShowPaletteTask queries; for OTHER it fetches nothing and onPostExecute
     * drops the result.
     */
    private static final int PALETTE_TYPE_OTHER = 0;
    private static final int PALETTE_TYPE_USER = 1;
    private static final int PALETTE_TYPE_CLOUD = 2;
    private static final int PALETTE_TYPE_SEARCH = 3;
    //現在表示中のパレットID（とりあえず、CLOUDのタグもここに入れる）
    private String mCurrentPaletteId = "";
    //現在表示中の自由検索ワード
    private String mCurrentSearchWord = "";

    //このビューのサイズ
    private int mScrollViewWidth;
    /**
     * Size used for packing and row widths, taken from getWidth/getHeight in show or computed by
     * calcScrollViewSize.
     */
    private int mScrollViewHeight;
    //初期設定値（Layoutで指定された）
    private int mScrollInitialWidth;
    /**
     * Layout-param size read on first size change or focus; 0 means not read yet, and WRAP_CONTENT
     * makes the size derive from counts and image size.
     */
    private int mScrollInitialHeight;

    //コンテキスト
    private Context mContext;
    //DPI
    private int mDensityDpi;

    //Rootビューのサイズ
    private int mRootViewWidth = 0, mRootViewHeight = 0;
    //ディスプレイのサイズ
    private int mDisplayWidth = 0, mDisplayHeight = 0;

    //【このViewで管理する詳細設定】
    private int mCoverColor = Color.argb(50, 50, 50, 50);

    //コンテンツタッチ時に呼ばれるイベントリスナー
    private OnEmojiPaletteContentsViewActionListener mOnEmojiPaletteContentsViewActionListener;

    //EmojiApiHelperのインスタンス
    private EmojiApiHelper mEmojiApiHelper;

    //スクロール関係のイベントリスナー
    private OnEmojiPaletteContentsViewScrollListener onScrollListener;

    //インフォメーションリスナー
    private OnEmojiPaletteContentsViewInfomationListener mInfomationListener;

    //Loadingクラス
    private ImageView mLoadingView;

    //インフォメーションボタン
    private ImageButton mInfomationView;

    /**
     * Receives completePrepare from show and onScrolled on every scroll change.
     */
    void setOnEmojiPaletteContentsViewScrollListener(OnEmojiPaletteContentsViewScrollListener listener) {
        onScrollListener = listener;
    }

    /**
     * Receives the current palette ID when the information button is tapped.
     */
    void setOnEmojiPaletteContentsViewInfomationListener(OnEmojiPaletteContentsViewInfomationListener listener) {
        mInfomationListener = listener;
    }

    /**
     * setDispProperty must run before initialize, because initialize converts the raw sizes and
     * paddings it stores into px.
     */
    public EmojiPaletteContentsView(Context context, int defaultShowNumberVertical, int defaultShowNumberHorizontal, int defaultDisplaySizeVertical, int defaultDisplaySizeHorizontal, EmojiPalettePadding contentsPadding) {
        super(context);

        //親クラスからの表示設定値の取得
        setDispProperty(defaultShowNumberVertical, defaultShowNumberHorizontal, defaultDisplaySizeVertical, defaultDisplaySizeHorizontal, contentsPadding);

        initialize(context);
    }

    /**
     * Sizes and paddings come from XML attributes here, and are converted to px by initialize in
     * the same way.
     */
    public EmojiPaletteContentsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads show counts, image sizes and paddings from attributes with no namespace; a missing
        // padding stays -1, which initialize turns into 30% of the image size.
        getAttrValue(attrs);

        initialize(context);
    }

    public EmojiPaletteContentsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        getAttrValue(attrs);

        initialize(context);
    }

    /**
     * Stops the redraw loop and releases the pooled rows before detaching, so the handler no
     * longer invalidates a view that has left the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        //一応、パレットの破棄処理を抜ける前に実行しておく
        destroyContents();

        super.onDetachedFromWindow();

    }

    /**
     * レイアウトアニメーションをスタートする。
     *
     */
    public void startAnimation() {
        // Removing pending messages first keeps a single redraw chain; each scroll calls this, so
        // the first redraw comes 100 ms after the latest call.
        if (mRedrawHandler != null) {
            mRedrawHandler.removeMessages(MSG_REDRAW_WINDOW);
            Message msg = mRedrawHandler.obtainMessage(MSG_REDRAW_WINDOW);
            mRedrawHandler.sendMessageDelayed(msg, ANIMATION_TIMER);
        }
    }

    /**
     * レイアウトアニメーションを停止する。
     */
    public void stopAnimation() {
        // The loop only continues when the handler reposts while handling a message, so removing
        // the pending message ends it.
        if (mRedrawHandler != null) {
            mRedrawHandler.removeMessages(MSG_REDRAW_WINDOW);
        }
    }

    /**
     * コンテンツアクションリスナーを設定する
     *
     * @param listener コンテンツアクションリスナー
     */
    public void setOnEmojiPaletteContentsViewActionListener(OnEmojiPaletteContentsViewActionListener listener) {
        //イベント情報の登録（表示コンテンツからタップ時の通知を受け取るため）
        mOnEmojiPaletteContentsViewActionListener = listener;
    }

    /**
     * パレットにコンテンツを設定する
     *
     * @param contentDataList コンテンツ
     */
    public void showContents(ArrayList<DcloudContentData> contentDataList) {
        // データ
        ArrayList<String> dcloudIdList = new ArrayList<String>();
        // Flattens the items into three parallel lists in order; a null list shows an empty
        // palette.
        ArrayList<Integer> widthList = new ArrayList<Integer>();
        ArrayList<Integer> heightList = new ArrayList<Integer>();

        //データ詰め替え
        if (contentDataList != null) {
            int count = contentDataList.size();
            for (int i = 0; i < count; i++) {
                DcloudContentData data = contentDataList.get(i);
                dcloudIdList.add(data.id);
                widthList.add(data.width);
                heightList.add(data.height);
            }
        }

        //トータルを数のデータ件数と一致させておく
        mTotalCount = dcloudIdList.size();
        //パレットに何も設定しないため、一応、パレットIDを「none」とする
        mCurrentPaletteType = PALETTE_TYPE_OTHER;
        // mTotalCount equals the item count, so no loading area is shown and no further page is
        // requested; type OTHER makes any running task's result be dropped.
        mCurrentPaletteId = "none";

        //表示
        show(dcloudIdList, widthList, heightList);
    }

    /**
     * コンテンツタッチ時のカバーの色を設定する
     *
     * @param color 色 (ARGB)
     */
    public void setContentsClickColor(int color) {
        // Applied to each ContentsView in createFirstView; views already built keep the old color
        // until the next show.
        mCoverColor = color;
    }

    /**
     * コンテンツタッチ時のカバーの色を返す
     *
     * @return 色 (ARGB)
     */
    public int getContentsClickColor() {
        return mCoverColor;
    }

    /**
     * コンテンツをクリアする
     */
    private void destroyContents() {

        // Releases pooled layouts, their ContentsViews and the per-row ID lists while keeping the
        // flat item lists, so setProperty or onLayout can show the same data again.
        stopAnimation();

        // Detaches the spacers and pooled rows from the top layout before each row is emptied.
        if (mLayout != null) {
            mLayout.removeAllViews();
        }

        List<LinearLayout> layoutList = mLayoutList;
        if (layoutList != null) {
            int layoutListSize = layoutList.size();
            for (int i = 0; i < layoutListSize; i++) {
                LinearLayout layout = layoutList.get(i);
                if (layout != null) {
                    layout.removeAllViews();
                }
            }

            // Dropping the pool makes the next createFirstView create new row layouts.
            layoutList.clear();
            mLayoutList = null;
        }

        // Each ContentsView is destroyed before its list is cleared, and the null field tells
        // onScrollChanged to skip row recycling.
        ArrayList<ArrayList<ContentsView>> imgGrpList = mImgGrpList;
        if (imgGrpList != null) {
            int imgGrpListSize = imgGrpList.size();
            for (int i = 0; i < imgGrpListSize; i++) {
                List<ContentsView> imgList = imgGrpList.get(i);
                if (imgList != null) {
                    int sz = imgList.size();
                    for (int k = 0; k < sz; k++) {
                        ContentsView civ = imgList.get(k);
                        civ.destroy();
                    }
                    imgList.clear();
                }
            }
            imgGrpList.clear();
            mImgGrpList = null;
        }

        // Clears the per-row ID lists; the packing rebuilds them on the next show.
        releaseImgResIdList();
    }

    /**
     * Also recycles the loading GIF, so setLoadingDrawable has to run before the loading view is
     * shown again, as setProperty does.
     */
    public void destroy() {
        destroyContents();

        //Loadingフレームをリサイクル
        GifDrawableWrapper drawable = (GifDrawableWrapper) mLoadingView.getDrawable();
        // Cast to GifDrawableWrapper, the type set by setLoadingDrawable.
        if (drawable != null) {
            drawable.recycle();
            mLoadingView.setImageDrawable(null);
        }
    }

    /**
     * Only images loaded after this call use the new value.
     */
    void setShowContentDelay(boolean delay) {
        mShowContentDelay = delay;
    }

    /**
     * Order matters: release views, store new raw sizes, convert them to px in initialize (which
     * skips view creation because mLayout exists), give the loading view a new GIF, then re-show
     * the stored items.
     */
    void setProperty(int defaultShowNumberVertical, int defaultShowNumberHorizontal, int defaultDisplaySizeVertical, int defaultDisplaySizeHorizontal, EmojiPalettePadding contentsPadding) {
        destroy();
        setDispProperty(defaultShowNumberVertical, defaultShowNumberHorizontal, defaultDisplaySizeVertical, defaultDisplaySizeHorizontal, contentsPadding);
        initialize(mContext);
        setLoadingDrawable();
        show(mDcloudIdList, mContentsWidthList, mContentsHeightList);
    }

    /**
     * Returns 0 before anything has been shown.
     */
    int getContentsNum() {
        int num = 0;
        if (mDcloudIdList != null) {
            num = mDcloudIdList.size();
        }
        return num;
    }

    /**
     * Unlike showContents, this changes neither mTotalCount nor the palette type and appends
     * through add, which needs an earlier show to have created the flat lists.
     */
    void addContents(ArrayList<DcloudContentData> contentDataList) {
        // データ
        ArrayList<String> dcloudIdList = new ArrayList<String>();
        ArrayList<Integer> widthList = new ArrayList<Integer>();
        ArrayList<Integer> heightList = new ArrayList<Integer>();

        //データ詰め替え
        if (contentDataList != null) {
            int count = contentDataList.size();
            for (int i = 0; i < count; i++) {
                DcloudContentData data = contentDataList.get(i);
                dcloudIdList.add(data.id);
                widthList.add(data.width);
                heightList.add(data.height);
            }
        }

        //表示
        add(dcloudIdList, widthList, heightList);
    }

    /**
     * 指定したIDからコンテンツを設定しに行く
     *
     * @param paletteId パレットID
     */
    void showPalette(String paletteId) {
        // A null ID is ignored; otherwise the loading view replaces the contents and a task is
        // started with offset 0, which makes onPostExecute do a full show.
        if (paletteId != null) {
            mCurrentPaletteType = PALETTE_TYPE_USER;
            mCurrentPaletteId = paletteId;

            //ローディング表示（一応、スクロールエリアのたかさ以下ならリサイズする）
            if (mLoadingView.getMeasuredHeight() < mScrollViewHeight) {
                // Grows the loading view to the whole scroll area when its measured height is
                // smaller, e.g. 0 before the first measure.
                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(mScrollViewWidth, mScrollViewHeight);
                mLoadingView.setLayoutParams(param);
            }

            // Removes rows and spacers from the top layout; the pool lists themselves are kept for
            // reuse by the next createFirstView.
            mLayout.removeAllViews();
            mLayout.addView(mLoadingView);

            ShowPaletteTask task = new ShowPaletteTask(paletteId);
            // When the flag is set, tasks go to the thread-pool executor; otherwise execute uses
            // the default AsyncTask executor.
            if (CommonDef.ASYNC_TASK_EXEC_SERIAL) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
            } else {
                task.execute(new Integer[]{0});
            }
        }
    }

    /**
     * Resolves the drawable ID by key at call time; a null or empty key sets 0, which disables the
     * information view.
     */
    public void setInfomationResId(String resKey) {
        if (resKey != null && resKey.length() > 0) {
            ExternalResourcesManager erm = new ExternalResourcesManager(getContext());
            mInfomationResId = erm.getDrawableResourceId(resKey);
        } else {
            mInfomationResId = 0;
        }
    }

    /**
     * Same flow as showPalette, but the tag is stored in mCurrentPaletteId and the task queries by
     * cloud tag.
     */
    void showCloudTag(String cloudTag) {
        if (cloudTag != null) {
            mCurrentPaletteType = PALETTE_TYPE_CLOUD;
            mCurrentPaletteId = cloudTag;

            //スクロールエリアのたかさ以下ならリサイズ
            if (mLoadingView.getMeasuredHeight() < mScrollViewHeight) {
                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(mScrollViewWidth, mScrollViewHeight);
                mLoadingView.setLayoutParams(param);
            }

            mLayout.removeAllViews();
            mLayout.addView(mLoadingView);

            ShowPaletteTask task = new ShowPaletteTask(cloudTag);
            if (CommonDef.ASYNC_TASK_EXEC_SERIAL) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
            } else {
                task.execute(new Integer[]{0});
            }
        }
    }

    /**
     * Builds a zero-size GIF drawable; GIF data is set only when the resource exists and is
     * non-empty, otherwise the drawable is attached without data.
     */
    private void setLoadingDrawable() {
        GifDrawableWrapper drawable = new GifDrawableWrapper(0, 0, mDensityDpi, mScaledDensity, ID_LIBRARY);

        //ローディング画像のリソースを取得する
        int resId = new ExternalResourcesManager(getContext()).getDrawableResourceId("dcloud_palette_loading");
        // 0 means the loading resource was not found.
        if (resId != 0) {
            byte[] data = EmojiApiHelper.getResourceByteArray(getContext(), resId);

            if (data != null && data.length > 0) {
                drawable.setGifDataByByte(data);
            }
        }

        mLoadingView.setImageDrawable(drawable);
    }


    /**
     * Runs on the task's background thread: appends one page of items from the given offset into
     * the three lists and returns the total count the helper reports, or 0 for a null tag.
     */
    private int getCloudDataByTag(String cloudTag, int category, int offset, ArrayList<String> contentsList, ArrayList<Integer> widthList, ArrayList<Integer> heightList) {
        int totalCount = 0;
        if (cloudTag != null) {
            ArrayList<DcloudContentData> contentDataList = new ArrayList<DcloudContentData>();
            // category is passed through as 0 by the only caller.
            totalCount = mEmojiApiHelper.getDcloudIdFromCloudTag(cloudTag, category, offset, contentDataList, ID_LIBRARY);
            int count = contentDataList.size();
            for (int i = 0; i < count; i++) {
                DcloudContentData data = contentDataList.get(i);
                contentsList.add(data.id);
                widthList.add(data.width);
                heightList.add(data.height);
            }

            contentDataList.clear();
        }
        return totalCount;
    }

    /**
     * The ID becomes the fixed string "searchword" while the word is kept in mCurrentSearchWord,
     * which is what the task's target is compared with.
     */
    void showFreeWord(String searchWord) {
        mCurrentPaletteType = PALETTE_TYPE_SEARCH;
        mCurrentPaletteId = "searchword";
        mCurrentSearchWord = searchWord;

        //スクロールエリアのたかさ以下ならリサイズ
        if (mLoadingView.getMeasuredHeight() < mScrollViewHeight) {
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(mScrollViewWidth, mScrollViewHeight);
            mLoadingView.setLayoutParams(param);
        }

        mLayout.removeAllViews();
        mLayout.addView(mLoadingView);

        // The task target is the search word itself, so a newer search makes results of an older
        // one be dropped.
        ShowPaletteTask task = new ShowPaletteTask(searchWord);
        if (CommonDef.ASYNC_TASK_EXEC_SERIAL) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
        } else {
            task.execute(new Integer[]{0});
        }
    }

    /**
     * Reads the "use" palette synchronously on the calling thread and shows it at once; the type
     * is set to USER so later refocus goes through ShowPaletteTask with the same ID.
     */
    void showUseHistory() {

        //DCLOUD IDの配列を取得する
        ArrayList<DcloudContentData> contentDataList = new ArrayList<DcloudContentData>();
        ArrayList<String> contentsList = new ArrayList<String>();
        ArrayList<Integer> widthList = new ArrayList<Integer>();
        ArrayList<Integer> heightList = new ArrayList<Integer>();

        // The loop runs up to the returned count and indexes the list with it.
        int count = mEmojiApiHelper.getDcloudIdFromPaletteId("use", contentDataList);
        for (int i = 0; i < count; i++) {
            DcloudContentData data = contentDataList.get(i);
            contentsList.add(data.id);
            widthList.add(data.width);
            heightList.add(data.height);
        }

        contentDataList.clear();

        //トータルを数のデータ件数と一致させておく
        mTotalCount = count;


        // Set after the data is read; show then runs with mTotalCount equal to the item count, so
        // no loading area appears.
        mCurrentPaletteType = PALETTE_TYPE_USER;
        mCurrentPaletteId = "use";

        show(contentsList, widthList, heightList);
    }

    String getCurrentPaletteId() {
        return mCurrentPaletteId;
    }

    /**
     * True once getDisplaySize has found a non-zero root size in both directions.
     */
    boolean isPaletteShowReady() {
        boolean ret = false;
        if (mRootViewHeight > 0 && mRootViewWidth > 0) {
            ret = true;
        }
        return ret;
    }

    int getScrollViewWidth() {
        return mScrollViewWidth;
    }

    int getScrollViewHeight() {
        return mScrollViewHeight;
    }

    /**
     * The sign of the vertical delta selects the direction in loadImage_vertical; e.g. moving from
     * 300 to 250 gives -50 and rows are brought in at the top.
     */
    @Override
    protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
        super.onScrollChanged(horiz, vert, oldHoriz, oldVert);

        // Row recycling runs only while pooled rows exist, i.e. between a show and
        // destroyContents.
        if (mImgGrpList != null) {
            loadImage_vertical((vert - oldVert), vert);
            // Restarting the redraw loop after each scroll keeps the newly placed rows redrawn.
            startAnimation();
        }

        if (onScrollListener != null) {
            onScrollListener.onScrolled(this);
        }
    }

    /**
     * Compares content range with view height; range 1200 and height 800 gives true, and an empty
     * range of 0 always gives false.
     */
    boolean getCanScroll() {

        int sr = computeVerticalScrollRange();
        int h = getHeight();

        //「computeVerticalScrollRange() > getHeight()」ならスクロールする
        return (sr > h && sr > 0) ? true : false;
    }

    /*
     * Layoutで指定されたサイズが未取得の場合、フォーカス取得時にサイズを取得してパレットを表示する。
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Runs only while no initial layout size was read, and can run on every focus gain while
        // both layout params stay 0.
        super.onWindowFocusChanged(hasWindowFocus);

        if (hasWindowFocus && mScrollInitialWidth == 0 && mScrollInitialHeight == 0) {

            //Layoutで指定されたサイズを取得
            android.view.ViewGroup.LayoutParams param = getLayoutParams();
            // Captures the layout-param size, which may be WRAP_CONTENT or MATCH_PARENT rather
            // than pixels.
            if (param != null) {
                mScrollInitialWidth = param.width;
                mScrollInitialHeight = param.height;
            }

            //Displayのサイズを取得
            getDisplaySize();

            // The current palette is loaded again by ID, showing the loading view until the task
            // finishes.
            stopAnimation();
            showPalette(mCurrentPaletteId);
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Only the vertical over-scroll limit is replaced; the horizontal one passes through
        // unchanged.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, OVER_SCROLL_DISTANCE, isTouchEvent);
    }

    /*
     * サイズが変わった場合、コンテンツを表示し直す。
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The initial layout size is captured here as well, since this callback can come before
        // any focus change.
        super.onSizeChanged(w, h, oldw, oldh);

        //ScrollView
        if (mScrollInitialWidth == 0 && mScrollInitialHeight == 0) {
            //Layoutで指定されたサイズを取得
            android.view.ViewGroup.LayoutParams param = getLayoutParams();
            if (param != null) {
                mScrollInitialWidth = param.width;
                mScrollInitialHeight = param.height;
            }
        }

        //サイズが変わった場合のみ行う
        if (mScrollViewWidth != w || mScrollViewHeight != h) {
            //Displayのサイズを取得
            getDisplaySize();

            // Acts only when the size differs from the one used for the last packing; the redraw
            // loop stops until the re-show starts it again.
            stopAnimation();
            // With items already stored, a re-show is posted to the layout handler, which reads
            // the size again from getWidth/getHeight; otherwise, if a palette was requested, the
            // loading flow restarts.
            if (mDcloudIdList != null) { //画像を表示済みの場合のみ行う
                Message msg = new Message();
                msg.what = MSG_SHOW_CONTENTS;
                msg.arg1 = w;
                msg.arg2 = h;
                mLayoutHandler.sendMessage(msg);
            } else if (mCurrentPaletteId != "") { //パレット指定による画像表示済みの場合のみ行う
                //ローディング画像が表示されているので再呼び出し
                showPalette(mCurrentPaletteId);
            }
        }
    }

    /**
     * Keeps the last computed size when the layout size is WRAP_CONTENT, so the count-based size
     * from calcScrollViewSize is measured; for fixed sizes, MATCH_PARENT (-1), or a size not yet
     * computed, the spec size is used.
     */
    @Override
    protected void onMeasure(int wms, int hms) {
        super.onMeasure(wms, hms);

        //未計算の場合か、Layoutでサイズが指定されている場合は、指定のサイズを使う
        int width = mScrollViewWidth;
        // E.g. layout width WRAP_CONTENT and mScrollViewWidth 768 gives a measured width of 768
        // whatever the spec says.
        if (mScrollViewWidth == 0 || (mScrollInitialWidth != 0 && mScrollInitialWidth != ViewGroup.LayoutParams.WRAP_CONTENT)) {
            width = MeasureSpec.getSize(wms);
        }

        int height = mScrollViewHeight;
        if (mScrollViewHeight == 0 || (mScrollInitialHeight != 0 && mScrollInitialHeight != ViewGroup.LayoutParams.WRAP_CONTENT)) {
            height = MeasureSpec.getSize(hms);
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Refreshes the root size first; if this view's bottom edge is below the root height and items
     * are shown, the rows are released and a re-show is posted instead of laying out children.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        //サイズを再取得しにいく
        getDisplaySize();

        //このViewの下端がルートビューの高さを超えている場合のみ、高さを合わせて表示し直す
        if (mScrollViewWidth != 0 && mScrollViewHeight != 0 && mDcloudIdList != null && mRootViewHeight < b) {
            //画像を表示済みの場合のみ行う
            destroy();

            int scrollViewWidth = mScrollViewWidth;
            int scrollViewHeight = mScrollViewHeight;

            //rootViewのサイズと合わせる
            if (mRootViewHeight < b) {
                // E.g. root height 1000 and top 700 gives 300, which goes into the message as its
                // second argument.
                scrollViewHeight = mRootViewHeight - t;
            }

            Message msg = new Message();
            msg.what = MSG_SHOW_CONTENTS;
            msg.arg1 = scrollViewWidth;
            msg.arg2 = scrollViewHeight;
            mLayoutHandler.sendMessage(msg);
        } else {
            // The normal child layout runs only when no re-show was posted.
            super.onLayout(changed, l, t, r, b);
        }
    }

    /*
     * XMLの属性から表示設定値を取得する
     */
    private void getAttrValue(AttributeSet attrs) {
        //縦の表示画像数（デフォルト：３）
        mDispImgCountVertical = mDispImgCountVerticalInitial = attrs.getAttributeIntValue(null, "defaultShowNumberVertical", DEFAULT_SHOWCONTENTSCOUNT_VERTICAL);
        //横の表示画像数（デフォルト：６）
        mDispImgCountHorizontal = mDispImgCountHorizontalInitial = attrs.getAttributeIntValue(null, "defaultShowNumberHorizontal", DEFAULT_SHOWCONTENTSCOUNT_HORIZONTAL);

        //画像の高さ
        mImgHeight = attrs.getAttributeIntValue(null, "defaultDisplaySizeVertical", DEFAULT_SHOWCONTENTSSIZE_VERTICAL);
        //画像の幅
        mImgWidth = attrs.getAttributeIntValue(null, "defaultDisplaySizeHorizontal", DEFAULT_SHOWCONTENTSSIZE_HORIZONTAL);

        //左側の余白
        mImgPaddingLeft = attrs.getAttributeIntValue(null, "ImgPaddingLeft", -1); //指定がない場合、画像サイズの30%とする
        //上側の余白
        mImgPaddingTop = attrs.getAttributeIntValue(null, "ImgPaddingTop", -1); //指定がない場合、画像サイズの30%とする
        //右側の余白
        mImgPaddingRight = attrs.getAttributeIntValue(null, "ImgPaddingRight", -1); //指定がない場合、画像サイズの30%とする
        //下側の余白
        mImgPaddingBottom = attrs.getAttributeIntValue(null, "ImgPaddingBottom", -1); //指定がない場合、画像サイズの30%とする
    }

    /*
     * 各要素の初期化を行う（LinearLayoutの生成と、addViewしておく）。実データの読み込みはデータ取得後です。
     */
    private void initialize(Context context) {
        // Kept for building views later, including from setProperty where the constructor's
        // context is reused.
        mContext = context;

        // Display size is the fallback for the root size when android.R.id.content cannot be
        // found.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        mDisplayWidth = disp.getWidth();
        mDisplayHeight = disp.getHeight();

        // densityDpi goes to every GIF drawable; scaledDensity converts configured sizes and
        // paddings to px.
        DisplayMetrics dispMetrics = getResources().getDisplayMetrics();
        mDensityDpi = dispMetrics.densityDpi;
        mScaledDensity = dispMetrics.scaledDensity;

        //ハードウェアアクセラレーションの無効化
        if (CommonDef.ASYNC_TASK_EXEC_SERIAL) {
            // Forces a software layer when the executor flag is set.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Values of 0 or 1 are left unscaled and leave the zoom at its previous value; e.g. 40
        // with scaledDensity 2.0 gives zoom 2.0 and an 80 px width.
        if (mImgWidth > 1) {
            mImgZoomW = (float) mImgWidth / (float) 20;
            mImgWidth = (int) (mImgWidth * mScaledDensity);
        }
        if (mImgHeight > 1) {
            mImgZoomH = (float) mImgHeight / (float) 20;
            mImgHeight = (int) (mImgHeight * mScaledDensity);
        }
        // Positive paddings are scaled like sizes, -1 becomes 30% of the already scaled image
        // size, and 0 stays 0; so image scaling must come first.
        if (mImgPaddingLeft > 0) {
            mImgPaddingLeft = (int) (mImgPaddingLeft * mScaledDensity);
        } else if (mImgPaddingLeft < 0) { //指定されていない場合は、画像サイズの一部
            mImgPaddingLeft = (int) ((float) mImgWidth * THRESHOLD_PADDING_H);
        }
        if (mImgPaddingTop > 0) {
            mImgPaddingTop = (int) (mImgPaddingTop * mScaledDensity);
        } else if (mImgPaddingTop < 0) {
            mImgPaddingTop = (int) ((float) mImgHeight * THRESHOLD_PADDING_V);
        }
        if (mImgPaddingRight > 0) {
            mImgPaddingRight = (int) (mImgPaddingRight * mScaledDensity);
        } else if (mImgPaddingRight < 0) {
            mImgPaddingRight = (int) ((float) mImgWidth * THRESHOLD_PADDING_H);
        }
        if (mImgPaddingBottom > 0) {
            mImgPaddingBottom = (int) (mImgPaddingBottom * mScaledDensity);
        } else if (mImgPaddingBottom < 0) {
            mImgPaddingBottom = (int) ((float) mImgHeight * THRESHOLD_PADDING_V);
        }

        // Views are created only once; later calls from setProperty only redo the unit conversion
        // above.
        if (mLayout == null) {
            //最上位の親レイアウト
            LinearLayout layout = new LinearLayout(mContext);
            layout.setOrientation(LinearLayout.VERTICAL);
            // The single child of this ScrollView; it holds the top spacer, the pooled rows and
            // the bottom spacer in that order.
            mLayout = layout;

            //スクロール領域に同封
            addView(mLayout);

            //初期化しておく
            mEmojiApiHelper = EmojiApiHelper.getInstance();

            //ロード時の画像を設定
            ImageView loadingView = new ImageView(context);
            // Centered without scaling, so the GIF keeps its own size inside the full-area loading
            // view.
            loadingView.setScaleType(ImageView.ScaleType.CENTER);
            loadingView.setVisibility(View.VISIBLE);
            mLoadingView = loadingView;

            setLoadingDrawable();

            //インフォメーションViewを生成しておく
            mInfomationView = new ImageButton(context);
            // The information button sends the current palette ID, read at tap time, to the
            // information listener.
            mInfomationView.setBackgroundColor(Color.TRANSPARENT);
            mInfomationView.setScaleType(ImageView.ScaleType.CENTER);
            mInfomationView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mInfomationListener != null) {
                        mInfomationListener.onClick(mCurrentPaletteId);
                    }
                }
            });
        }
    }

    /*
     * ルートビュー（取得できない場合はディスプレイ）のサイズを取得する
     */
    private void getDisplaySize() {
        //IDを持たない親View、または最上位の親Viewまで遡る
        ViewParent parent = getParent();
        // Walks up from the parent, stopping at the first ancestor whose ID is -1 or at the top of
        // the hierarchy, then searches android.R.id.content below that point.
        ViewParent viTmp = null;
        do {
            viTmp = parent.getParent();
            if (viTmp != null) {
                parent = viTmp;
                int id = ((View) parent).getId();
                if (id == -1) {
                    break;
                }
            } else {
                break;
            }

        } while (true);
        ViewGroup rootView = (ViewGroup) ((View) parent).findViewById(android.R.id.content);
        // Root sizes only ever grow here, so a later smaller content frame does not shrink them;
        // without a content view the display size is used instead.
        if (rootView != null) {

            //rootViewサイズ
            int width = rootView.getWidth();
            if (mRootViewWidth < width) {
                mRootViewWidth = width;
            }
            int height = rootView.getHeight();
            if (mRootViewHeight < height) {
                mRootViewHeight = height;
            }

        } else {
            //ディスプレイサイズ
            mRootViewWidth = mDisplayWidth;
            mRootViewHeight = mDisplayHeight;
        }
    }

    /*
     * 表示設定値を設定する
     */
    private void setDispProperty(int defaultShowNumberVertical, int defaultShowNumberHorizontal, int defaultDisplaySizeVertical, int defaultDisplaySizeHorizontal, EmojiPalettePadding contentsPadding) {
        // Stores raw, unconverted values; initialize turns them into px.
        mDispImgCountHorizontalInitial = mDispImgCountHorizontal = defaultShowNumberHorizontal;
        mDispImgCountVerticalInitial = mDispImgCountVertical = defaultShowNumberVertical;
        mImgWidth = defaultDisplaySizeHorizontal;
        mImgHeight = defaultDisplaySizeVertical;

        // A null padding object gives -1 on all sides, which initialize turns into 30% of the
        // image size.
        if (contentsPadding != null) {
            mImgPaddingLeft = contentsPadding.left;
            mImgPaddingTop = contentsPadding.top;
            mImgPaddingRight = contentsPadding.right;
            mImgPaddingBottom = contentsPadding.bottom;
        } else {
            mImgPaddingLeft = -1;
            mImgPaddingTop = -1;
            mImgPaddingRight = -1;
            mImgPaddingBottom = -1;
        }
    }

    /*
     * コンテンツデータの初期化
     */
    private void initializeContentsInfo(String[] dcloudIdList, ArrayList<Integer> contentsWidthList, ArrayList<Integer> contentsHeightList) {
        // Greedy row packing: each item's size is base × zoom × scaledDensity + padding, items
        // fill a row until it holds mDispImgCountHorizontal items or the next one would overflow
        // the width, and a row's height is its tallest item.
        ArrayList<Integer> layoutHeightList = new ArrayList<Integer>(); //各階層の高さ

        // データ
        ArrayList<ArrayList<String>> imgResIdGrpList = new ArrayList<ArrayList<String>>(); //DCLOUD IDらのエントリー
        ArrayList<ArrayList<Integer>> imgWidthGrpList = new ArrayList<ArrayList<Integer>>(); //Imgのサイズらのエントリー
        ArrayList<ArrayList<Integer>> imgHeightGrpList = new ArrayList<ArrayList<Integer>>();

        ArrayList<ArrayList<Integer>> imgBaseWidthGrpList = new ArrayList<ArrayList<Integer>>(); //元画像のサイズらのエントリー
        ArrayList<ArrayList<Integer>> imgBaseHeightGrpList = new ArrayList<ArrayList<Integer>>();

        // A null array packs no rows and mLayoutMaxCount becomes 0.
        int contentsNum = (dcloudIdList == null ? 0 : dcloudIdList.length);

        ArrayList<String> imgResIdList = new ArrayList<String>(); //DCLOUD ID
        ArrayList<Integer> imgWidthList = new ArrayList<Integer>(); //Imgのサイズ
        ArrayList<Integer> imgHeightList = new ArrayList<Integer>();

        ArrayList<Integer> imgBaseWidthList = new ArrayList<Integer>(); //元画像のサイズ
        ArrayList<Integer> imgBaseHeightList = new ArrayList<Integer>();

        // 横の表示数を初期値に戻す
        if (mDispImgCountHorizontalInitial > 0 || mScrollInitialWidth != ViewGroup.LayoutParams.WRAP_CONTENT) {
            // Restores the configured count unless it is -1 with a WRAP_CONTENT width, in which
            // case the count from an earlier packing is kept.
            mDispImgCountHorizontal = mDispImgCountHorizontalInitial;
        }

        // 現在の列の横幅、最大の高さ
        int paddingWidth = mImgPaddingLeft + mImgPaddingRight;
        // E.g. paddings of 24 on each side give 48, which is added to every item's width.
        int paddingHeight = mImgPaddingTop + mImgPaddingBottom;
        int nowWidth = 0;
        int nowMaxHeight = 0;
        //最小サイズ（指定した画像のサイズ未満の場合、それを最小値とする）
        int minHeight = mImgHeight + paddingHeight;
        //実際の横の表示数
        int maxImgCountHorizontal = 0;

        // 表示対象の画像リストを行ごとに生成
        for (int i = 0; i < contentsNum; i++) {
            // 元画像サイズ
            int bw = contentsWidthList.get(i);
            // Base sizes are read by the same index as the ID array, so the three lists must have
            // equal length.
            int bh = contentsHeightList.get(i);
            //表示サイズ（余白込み）
            int w = (int) ((float) bw * mImgZoomW * mScaledDensity) + paddingWidth;
            // E.g. base height 20, zoom 2.0, scaledDensity 2.0 and vertical padding 48 give 128.
            int h = (int) ((float) bh * mImgZoomH * mScaledDensity) + paddingHeight;

            // 行の先頭で画像の横幅がスクロールエリアの幅を超える場合は、幅に合わせて縮小して1行に表示
            if (nowWidth == 0 && w > mScrollViewWidth) {
                //画像
                imgResIdList.add(dcloudIdList[i]);
                //表示サイズは上限までの横幅
                float per = ((float) mScrollViewWidth * 1.0f) / (float) w;
                // An item wider than the view at the start of a row gets a row of its own: width
                // clamped to the view and height scaled by the same ratio, e.g. 960 wide in a 480
                // view halves a 200 height to 100.
                h = (int) (h * per);
                //小さくなった場合は最小サイズ
                if (h < minHeight) {
                    // The height never falls below the configured image height plus vertical
                    // padding.
                    h = minHeight;
                }
                w = mScrollViewWidth;

                //画像
                imgWidthList.add(w);
                imgHeightList.add(h);
                //元画像
                imgBaseWidthList.add(bw);
                imgBaseHeightList.add(bh);

                // The oversized item alone sets the row height, and the row is closed at once.
                nowMaxHeight = h;

                //一列の表示画像数が最大となった場合は最大数を更新しておく
                int hCount = imgResIdList.size();
                if (maxImgCountHorizontal < hCount) {
                    maxImgCountHorizontal = hCount;
                }

                //列単位の画像情報
                imgResIdGrpList.add(imgResIdList);
                imgWidthGrpList.add(imgWidthList);
                imgHeightGrpList.add(imgHeightList);

                //元画像
                imgBaseWidthGrpList.add(imgBaseWidthList);
                imgBaseHeightGrpList.add(imgBaseHeightList);

                //リストの生成
                imgResIdList = new ArrayList<String>();
                imgWidthList = new ArrayList<Integer>();
                imgHeightList = new ArrayList<Integer>();

                imgBaseWidthList = new ArrayList<Integer>();
                imgBaseHeightList = new ArrayList<Integer>();

                //行ごとの高さを保存
                layoutHeightList.add(nowMaxHeight);

                //次の行に備えるため初期化
                nowWidth = 0;
                nowMaxHeight = 0;

                continue;
            }

            // 指定の表示数に達した場合、または画像が入らない場合は、行を確定して次の行に書く
            if ((nowWidth != 0 && imgResIdList.size() == mDispImgCountHorizontal) || (nowWidth != 0 && (nowWidth + w) > mScrollViewWidth)) {
                // Closes the row when it already holds the configured count or the next item would
                // overflow; e.g. in a 480 px row with 100 px items, the fifth would give 500 and
                // starts a new row.
                int hCount = imgResIdList.size();
                if (maxImgCountHorizontal < hCount) {
                    maxImgCountHorizontal = hCount;
                }

                //列単位の画像情報
                imgResIdGrpList.add(imgResIdList);
                imgWidthGrpList.add(imgWidthList);
                imgHeightGrpList.add(imgHeightList);

                //元画像
                imgBaseWidthGrpList.add(imgBaseWidthList);
                imgBaseHeightGrpList.add(imgBaseHeightList);

                //リストの生成
                imgResIdList = new ArrayList<String>();
                imgWidthList = new ArrayList<Integer>();
                imgHeightList = new ArrayList<Integer>();

                imgBaseWidthList = new ArrayList<Integer>();
                imgBaseHeightList = new ArrayList<Integer>();

                //行ごとの高さを保存
                layoutHeightList.add(nowMaxHeight);

                //次の行に備えるため初期化
                nowWidth = 0;
                nowMaxHeight = 0;

                //同じ画像を次の行で処理し直す
                i--;
                // The index is stepped back so the same item is placed at the start of the next
                // row.
                continue;
            }

            // 範囲内の場合、リストに格納して次の画像へ

            //画像
            imgResIdList.add(dcloudIdList[i]);
            imgWidthList.add(w);
            imgHeightList.add(h);

            //元画像
            imgBaseWidthList.add(bw);
            imgBaseHeightList.add(bh);

            //（次の行のために）行の横幅を加算
            nowWidth += w;
            //高さの比較
            if (nowMaxHeight < h) {
                // The row height grows to the tallest item placed so far.
                nowMaxHeight = h;
            }
        }

        // 最後の行を確定する
        if (nowWidth > 0) {
            // Closes the last partly filled row; nothing is added when no item was packed.
            int hCount = imgResIdList.size();
            if (maxImgCountHorizontal < hCount) {
                maxImgCountHorizontal = hCount;
            }
            //
            imgResIdGrpList.add(imgResIdList);
            imgWidthGrpList.add(imgWidthList);
            imgHeightGrpList.add(imgHeightList);

            //元画像
            imgBaseWidthGrpList.add(imgBaseWidthList);
            imgBaseHeightGrpList.add(imgBaseHeightList);

            //行ごとの高さを保存
            layoutHeightList.add(nowMaxHeight);
        }

        //列ごとの最大数が指定で-1だった場合、処理で変わった数値を設定
        if (mDispImgCountHorizontal < 0 && maxImgCountHorizontal > 0) {
            // A configured -1 means no count limit, so the widest packed row's count becomes the
            // per-row view count.
            mDispImgCountHorizontal = maxImgCountHorizontal;
        }

        //データを更新
        //データのクリア
        if (mImgResIdList != null) {
            // Old row lists are cleared before the fields are replaced.
            mImgResIdList.clear();
        }
        if (mImgWidthList != null) {
            mImgWidthList.clear();
        }
        if (mImgHeightList != null) {
            mImgHeightList.clear();
        }

        //元画像
        if (mContentsBaseWidthList != null) {
            mContentsBaseWidthList.clear();
        }
        if (mContentsBaseHeightList != null) {
            mContentsBaseHeightList.clear();
        }

        //更新
        mImgResIdList = imgResIdGrpList;
        mImgWidthList = imgWidthGrpList;
        mImgHeightList = imgHeightGrpList;

        //元画像
        mContentsBaseWidthList = imgBaseWidthGrpList;
        mContentsBaseHeightList = imgBaseHeightGrpList;


        //スクロールエリアの幅を保存
        mLayoutWidth = mScrollViewWidth;

        //各行の高さのデータと階層（行）数
        mLayoutHeightList = layoutHeightList;
        // Number of data rows; every pooled row index is checked against it.
        mLayoutMaxCount = layoutHeightList.size();

        //スクロールする高さの算出
        mMaxScrollHeight = 0;
        // Sum of all row heights, e.g. 20 rows of 128 give 2560.
        for (int i = 0; i < mLayoutMaxCount.intValue(); i++) {
            mMaxScrollHeight += layoutHeightList.get(i).intValue();
        }

        //各列の画像の数
        mImgMaxCount = mDispImgCountHorizontal;

        // スクロールViewの高さを埋めるまで縦の表示数を増やす
        int imgHeightWithPadding = (mImgHeight + mImgPaddingTop + mImgPaddingBottom);
        // Visible rows are estimated from the configured image height, not from packed row
        // heights.
        int layoutCount = mDispImgCountVertical;
        int scrollViewHeight = imgHeightWithPadding * layoutCount;
        // Raises the visible row count until that many default rows fill the view, e.g. 128 px
        // rows, count 3 and a 550 px view end at 5 (640); the raised value stays for later calls.
        while (imgHeightWithPadding > 0 && scrollViewHeight < mScrollViewHeight) {
            //条件にあうまで行を増やす
            ++mDispImgCountVertical;
            layoutCount = mDispImgCountVertical;
            scrollViewHeight = imgHeightWithPadding * layoutCount;
        }

        //同時に保有するLAYOUT数を決める（表示行数＋上下の予備）
        layoutCount += THRESHOLD_GROUPCOUNT_V;
        // The pool never holds more layouts than there are data rows.
        if (mLayoutMaxCount.intValue() < layoutCount) {
            //階層が少ない場合はそのまま
            mLayoutHasCount = mLayoutMaxCount;
        } else {
            //階層が足りている場合は、表示行数＋予備
            mLayoutHasCount = layoutCount;
        }

        // レイアウト内の画像全てのViewの格納領域
        {
            // View lists are created only when none exist; createFirstView appends more when the
            // pool has grown.
            if (mImgGrpList == null || mImgGrpList.size() == 0) {
                mImgGrpList = new ArrayList<ArrayList<ContentsView>>();
                for (int i = 0; i < mLayoutHasCount.intValue(); i++) {
                    mImgGrpList.add(new ArrayList<ContentsView>());
                }
            }
        }

        //
        if (mLayoutList == null) {
            mLayoutList = new ArrayList<LinearLayout>();
        }

        // 保有するLAYOUTの高さの合計
        int totalHasLayoutHeight = 0;
        // Sums the first mLayoutHasCount rows, the ones the pool holds right after a show.
        for (int i = 0; i < mLayoutHasCount.intValue(); i++) {
            totalHasLayoutHeight += layoutHeightList.get(i);
        }

        // 上下の空枠の作成
        {
            //Context
            Context context = mContext;

            //上の空枠
            if (mSpTopParam == null) {
                // The top spacer starts at height 0 because display starts with row 0.
                mSpaceTop = new View(context);
                //LayoutParams（幅、スクロールエリアの横幅いっぱい）
                mSpTopParam = new LinearLayout.LayoutParams(mScrollViewWidth, 0);

                //非表示
                mSpaceTop.setVisibility(View.INVISIBLE);
            } else {
                mSpTopParam.width = mScrollViewWidth;
                mSpTopParam.height = 0;
            }
            mSpaceTop.setLayoutParams(mSpTopParam);

            //下の空枠
            if (mSpBottomParam == null) {
                // The bottom spacer's height covers every row after the pool, e.g. 2560 total
                // minus 5 pooled rows of 128 gives 1920.
                mSpaceBottom = new ImageView(context);
                //LayoutParams（幅、スクロールエリアの横幅いっぱい）
                mSpBottomParam = new LinearLayout.LayoutParams(mScrollViewWidth, mMaxScrollHeight - totalHasLayoutHeight);

                //非表示
                mSpaceBottom.setVisibility(View.INVISIBLE);

                //画像のスケール
                mSpaceBottom.setScaleType(ImageView.ScaleType.FIT_CENTER);

                //ページ読み込み中の画像
                GifDrawableWrapper drawable = new GifDrawableWrapper(0, 0, mDensityDpi, mScaledDensity, ID_LIBRARY);

                //ローディング画像のリソースを取得する
                int resid = new ExternalResourcesManager(context).getDrawableResourceId("dcloud_palette_page_loading");
                // The page-loading GIF is set only when its resource exists.
                if (resid != 0) {
                    byte[] data = EmojiApiHelper.getResourceByteArray(context, resid);

                    drawable.setGifDataByByte(data);
                    mSpaceBottom.setImageDrawable(drawable);
                }
            } else {
                mSpBottomParam.width = mScrollViewWidth;
                // On later packings the existing params are updated in place instead of creating
                // new views.
                mSpBottomParam.height = mMaxScrollHeight - totalHasLayoutHeight;
            }

            //ここで画像がすべて取得できていない場合は、ロード画像を表示するようにする
            if (contentsNum < mTotalCount) {
                //まだデータがすべて取得できていない
                mSpaceBottom.setVisibility(View.VISIBLE);
                //高さの調整
                mSpBottomParam.height += (int) (20.0f * mImgZoomH * mScaledDensity) + mImgPaddingTop + mImgPaddingBottom;
            }
            // When more items are expected, the bottom spacer is visible and one default row
            // height (20 base units zoomed plus vertical padding) taller; onPostExecute subtracts
            // the same amount once everything is loaded.
            mSpaceBottom.setLayoutParams(mSpBottomParam);
        }

    }

    /**
     * 追加分のコンテンツ情報を行ごとに格納する
     *
     * @param dcloudIdList        追加するコンテンツのID
     * @param contentsWidthList   追加するコンテンツの幅
     * @param contentsHeightList  追加するコンテンツの高さ
     */
    private void addContentsInfo(String[] dcloudIdList, ArrayList<Integer> contentsWidthList, ArrayList<Integer> contentsHeightList) {
        // Packs only the newly received items with the same rules as initializeContentsInfo,
        // starting a new row, so the last earlier row is not filled up; the results are appended
        // to the existing row lists.
        ArrayList<Integer> layoutHeightList = new ArrayList<Integer>(); //各階層の高さ

        // データ
        ArrayList<ArrayList<String>> imgResIdGrpList = new ArrayList<ArrayList<String>>(); //DCLOUD IDらのエントリー
        ArrayList<ArrayList<Integer>> imgWidthGrpList = new ArrayList<ArrayList<Integer>>(); //Imgのサイズらのエントリー
        ArrayList<ArrayList<Integer>> imgHeightGrpList = new ArrayList<ArrayList<Integer>>();

        ArrayList<ArrayList<Integer>> imgBaseWidthGrpList = new ArrayList<ArrayList<Integer>>(); //元画像のサイズらのエントリー
        ArrayList<ArrayList<Integer>> imgBaseHeightGrpList = new ArrayList<ArrayList<Integer>>();

        // The existing row lists, mLayoutHeightList and the spacer params from an earlier
        // initializeContentsInfo are required.
        int contentsNum = (dcloudIdList == null ? 0 : dcloudIdList.length);

        ArrayList<String> imgResIdList = new ArrayList<String>(); //DCLOUD ID
        ArrayList<Integer> imgWidthList = new ArrayList<Integer>(); //Imgのサイズ
        ArrayList<Integer> imgHeightList = new ArrayList<Integer>();

        ArrayList<Integer> imgBaseWidthList = new ArrayList<Integer>(); //元画像のサイズ
        ArrayList<Integer> imgBaseHeightList = new ArrayList<Integer>();

        // 現在の列の横幅、最大の高さ
        int paddingWidth = mImgPaddingLeft + mImgPaddingRight;
        // The same padding and zoom values as the first packing are used, so new rows match
        // earlier ones as long as no size setting changed in between.
        int paddingHeight = mImgPaddingTop + mImgPaddingBottom;
        int nowWidth = 0;
        int nowMaxHeight = 0;
        //最小サイズ（指定した画像のサイズ未満の場合、それを最小値とする）
        int minHeight = mImgHeight + paddingHeight;
        //実際の横の表示数
        int maxImgCountHorizontal = 0;

        // 表示対象の画像リストを行ごとに生成
        for (int i = 0; i < contentsNum; i++) {
            // 元画像サイズ
            int bw = contentsWidthList.get(i);
            int bh = contentsHeightList.get(i);
            //表示サイズ（余白込み）
            int w = (int) ((float) bw * mImgZoomW * mScaledDensity) + paddingWidth;
            // Same example as the first packing: base height 20, zoom 2.0, density 2.0 and padding
            // 48 give 128.
            int h = (int) ((float) bh * mImgZoomH * mScaledDensity) + paddingHeight;

            // 行の先頭で画像の横幅がスクロールエリアの幅を超える場合は、幅に合わせて縮小して1行に表示
            if (nowWidth == 0 && w > mScrollViewWidth) {
                //画像
                imgResIdList.add(dcloudIdList[i]);
                //表示サイズは上限までの横幅
                float per = ((float) mScrollViewWidth * 1.0f) / (float) w;
                // Oversized items again get their own row, scaled to the view width and kept at
                // least the minimum height.
                h = (int) (h * per);
                //小さくなった場合は最小サイズ
                if (h < minHeight) {
                    h = minHeight;
                }
                w = mScrollViewWidth;

                //画像
                imgWidthList.add(w);
                imgHeightList.add(h);
                //元画像
                imgBaseWidthList.add(bw);
                imgBaseHeightList.add(bh);

                nowMaxHeight = h;

                //一列の表示画像数が最大となった場合は最大数を更新しておく
                int hCount = imgResIdList.size();
                if (maxImgCountHorizontal < hCount) {
                    maxImgCountHorizontal = hCount;
                }

                //列単位の画像情報
                imgResIdGrpList.add(imgResIdList);
                imgWidthGrpList.add(imgWidthList);
                imgHeightGrpList.add(imgHeightList);

                //元画像
                imgBaseWidthGrpList.add(imgBaseWidthList);
                imgBaseHeightGrpList.add(imgBaseHeightList);

                //リストの生成
                imgResIdList = new ArrayList<String>();
                imgWidthList = new ArrayList<Integer>();
                imgHeightList = new ArrayList<Integer>();

                imgBaseWidthList = new ArrayList<Integer>();
                imgBaseHeightList = new ArrayList<Integer>();

                //行ごとの高さを保存
                layoutHeightList.add(nowMaxHeight);

                //次の行に備えるため初期化
                nowWidth = 0;
                nowMaxHeight = 0;

                continue;
            }

            // 指定の表示数に達した場合、または画像が入らない場合は、行を確定して次の行に書く
            if ((nowWidth != 0 && imgResIdList.size() == mDispImgCountHorizontal) || (nowWidth != 0 && (nowWidth + w) > mScrollViewWidth)) {
                // Same row-closing rule: the configured count is reached or the next item
                // overflows the width.
                int hCount = imgResIdList.size();
                if (maxImgCountHorizontal < hCount) {
                    maxImgCountHorizontal = hCount;
                }

                //列単位の画像情報
                imgResIdGrpList.add(imgResIdList);
                imgWidthGrpList.add(imgWidthList);
                imgHeightGrpList.add(imgHeightList);

                //元画像
                imgBaseWidthGrpList.add(imgBaseWidthList);
                imgBaseHeightGrpList.add(imgBaseHeightList);

                //リストの生成
                imgResIdList = new ArrayList<String>();
                imgWidthList = new ArrayList<Integer>();
                imgHeightList = new ArrayList<Integer>();

                imgBaseWidthList = new ArrayList<Integer>();
                imgBaseHeightList = new ArrayList<Integer>();

                //行ごとの高さを保存
                layoutHeightList.add(nowMaxHeight);

                //次の行に備えるため初期化
                nowWidth = 0;
                nowMaxHeight = 0;

                //同じ画像を次の行で処理し直す
                i--;
                // The item is handled again as the first item of a new row.
                continue;
            }

            // 範囲内の場合、リストに格納して次の画像へ

            //画像
            imgResIdList.add(dcloudIdList[i]);
            imgWidthList.add(w);
            imgHeightList.add(h);

            //元画像
            imgBaseWidthList.add(bw);
            imgBaseHeightList.add(bh);

            //（次の行のために）行の横幅を加算
            nowWidth += w;
            //高さの比較
            if (nowMaxHeight < h) {
                nowMaxHeight = h;
            }
        }

        // 最後の行を確定する
        if (nowWidth > 0) {
            int hCount = imgResIdList.size();
            if (maxImgCountHorizontal < hCount) {
                maxImgCountHorizontal = hCount;
            }
            //
            imgResIdGrpList.add(imgResIdList);
            imgWidthGrpList.add(imgWidthList);
            imgHeightGrpList.add(imgHeightList);

            //元画像
            imgBaseWidthGrpList.add(imgBaseWidthList);
            imgBaseHeightGrpList.add(imgBaseHeightList);

            //行ごとの高さを保存
            layoutHeightList.add(nowMaxHeight);
        }

        //列ごとの最大数を超えた場合、処理で変わった数値を設定
        if (mDispImgCountHorizontal < maxImgCountHorizontal) {
            // Here the per-row count can only grow, to the widest newly packed row.
            mDispImgCountHorizontal = maxImgCountHorizontal;
        }

        //画像の情報を更新、追加
        //画像
        mImgResIdList.addAll(imgResIdGrpList);
        // New rows are appended after the existing ones, so data row indices stay valid for the
        // pool's index arithmetic.
        mImgWidthList.addAll(imgWidthGrpList);
        mImgHeightList.addAll(imgHeightGrpList);

        //元画像
        mContentsBaseWidthList.addAll(imgBaseWidthGrpList);
        mContentsBaseHeightList.addAll(imgBaseHeightGrpList);

        //スクロールエリアの幅を保存
        mLayoutWidth = mScrollViewWidth;

        //各行の高さのデータと階層（行）数
        int layoutHeightListCount = layoutHeightList.size();
        // Row count and heights grow by the new rows only.
        mLayoutHeightList.addAll(layoutHeightList);
        mLayoutMaxCount += layoutHeightListCount;

        //スクロールする高さの算出
        int addScrollHeight = 0;
        for (int i = 0; i < layoutHeightListCount; i++) {
            addScrollHeight += layoutHeightList.get(i);
        }
        // Total scroll height grows by the sum of the new row heights.
        mMaxScrollHeight += addScrollHeight;

        //各列の画像の数
        mImgMaxCount = mDispImgCountHorizontal;

        // スクロールViewの高さを埋めるまで縦の表示数を増やす
        int imgHeightWithPadding = (mImgHeight + mImgPaddingTop + mImgPaddingBottom);
        int layoutCount = mDispImgCountVertical;
        int scrollViewHeight = imgHeightWithPadding * layoutCount;
        // Same visible row estimate as in the first packing.
        while (imgHeightWithPadding > 0 && scrollViewHeight < mScrollViewHeight) {
            //条件にあうまで行を増やす
            ++mDispImgCountVertical;
            layoutCount = mDispImgCountVertical;
            scrollViewHeight = imgHeightWithPadding * layoutCount;
        }

        //同時に保有するLAYOUT数を決める（表示行数＋上下の予備）
        layoutCount += THRESHOLD_GROUPCOUNT_V;
        // The pool size may rise with the new row count, up to visible rows + 2.
        if (mLayoutMaxCount.intValue() < layoutCount) {
            //階層が少ない場合はそのまま
            mLayoutHasCount = mLayoutMaxCount;
        } else {
            //階層が足りている場合は、表示行数＋予備
            mLayoutHasCount = layoutCount;
        }

        // レイアウト内の画像全てのViewの格納領域
        {
            if (mImgGrpList == null || mImgGrpList.size() == 0) {
                mImgGrpList = new ArrayList<ArrayList<ContentsView>>();
                // This branch only runs when no view lists exist, and then creates one list per
                // new row.
                for (int i = 0; i < layoutHeightListCount; i++) {
                    mImgGrpList.add(new ArrayList<ContentsView>());
                }
            }
        }

        //
        if (mLayoutList == null) {
            mLayoutList = new ArrayList<LinearLayout>();
        }

        {
            //BottomSpaceの高さを調整する
            mSpBottomParam.width = mScrollViewWidth;
            // The new rows all lie below the pool, so their total height goes into the bottom
            // spacer.
            mSpBottomParam.height += addScrollHeight;
            mSpaceBottom.setLayoutParams(mSpBottomParam);
        }

    }

    /*
     * 表示行のインデックスを先頭に戻す
     */
    private void resetDispIndex() {
        //一番上の行
        mDispTopIdx = 0;
        //一番下の行
        mDispBottomIdx = mLayoutHasCount.intValue() - 1;
    }

    /*
     * 画像Viewを引数のdcloudIdListを元に生成して画面に表示する
     */
    private void show(ArrayList<String> dcloudIdList, ArrayList<Integer> contentsWidthList, ArrayList<Integer> contentsHeightList) {

        // Stops the redraw loop; it is restarted only if the new rows contain at least one image.
        stopAnimation();

        String[] dcloudIdAry = null;
        if (dcloudIdList != null) {
            // The lists are stored as given, so add later appends into the same list objects.
            dcloudIdAry = dcloudIdList.toArray(new String[0]);
        }

        //元のデータを保存しておく
        mDcloudIdList = dcloudIdList;
        mContentsWidthList = contentsWidthList;
        mContentsHeightList = contentsHeightList;

        // When the size is still 0 nothing is built; because the items are stored, onSizeChanged
        // re-shows them once the size is known.
        mScrollViewWidth = getWidth();
        mScrollViewHeight = getHeight();

        //WRAP_CONTENT指定時のサイズ調整
        calcScrollViewSize();

        //親のViewに同封する
        //※（画像をセットする）
        if (mScrollViewWidth > 0 && mScrollViewHeight > 0) {

            // データを更新
            initializeContentsInfo(dcloudIdAry, contentsWidthList, contentsHeightList);
            //スクロール準備完了（データは揃ったので親Viewに完成の通知）
            if (onScrollListener != null) {
                // The scroll listener hears completePrepare only when content is taller than the
                // view.
                if (mMaxScrollHeight > mScrollViewHeight) {
                    onScrollListener.completePrepare(this);
                }
            }

            // 表示行のインデックスを初期化
            resetDispIndex();

            //初期化
            mLoadThreshold_Vertical = 0;

            // Viewの作成
            boolean showContents = createFirstView();
            // Returns true when at least one image was placed.
            if (showContents) {
                //レイヤーアニメーションをスタート
                startAnimation();
            }

            //スクロールのY座標をもとに戻しておく
            scrollTo(0, 0);

            // Scroll is reset to the top because the indices restart at row 0.
            invalidate();
        }
    }

    /*
     * 画像オブジェクトを追加する
     * @param dcloudIdList ID
     * @param contentsWidthList 幅
     * @param contentsHeightList 高さ
     */
    private synchronized void add(ArrayList<String> dcloudIdList, ArrayList<Integer> contentsWidthList, ArrayList<Integer> contentsHeightList) {
        // Locks the instance and the Integer objects held by the index and count fields while the
        // lists are extended.
        synchronized (mDispBottomIdx) {
            synchronized (mLayoutMaxCount) {
                synchronized (mLayoutHasCount) {
                    // A null list gives a null array, which packs no rows.
                    String[] dcloudIdAry = null;
                    if (dcloudIdList != null) {
                        dcloudIdAry = dcloudIdList.toArray(new String[0]);
                    }

                    //元のデータを保存しておく
                    mDcloudIdList.addAll(dcloudIdList);
                    // The flat lists must already exist from show.
                    mContentsWidthList.addAll(contentsWidthList);
                    mContentsHeightList.addAll(contentsHeightList);

                    // Rows are packed only while the view has a size; otherwise the items are only
                    // stored.
                    if (mScrollViewWidth > 0 && mScrollViewHeight > 0) {

                        // データを更新
                        addContentsInfo(dcloudIdAry, contentsWidthList, contentsHeightList);

                        // The new rows enter the pool only when scrolling moves it, so only a
                        // redraw is requested here.
                        invalidate();
                    }
                }
            }
        }
    }

    /*
     * WRAP_CONTENT指定時、表示数と画像サイズからスクロールエリアのサイズを計算する。
     */
    private boolean calcScrollViewSize() {
        // Always returns false; only the fields change.
        boolean sizeChanged = false;

        //以前の幅高さ数値を保存しておく
        int mScrollViewWidth = this.mScrollViewWidth;
        int mScrollViewHeight = this.mScrollViewHeight;

        //横幅サイズの設定（WRAP_CONTENTの場合は、表示する画像の数から表示幅を設定）
        if (mScrollInitialWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // A negative count becomes 1 before it is used as a multiplier.
            if (mDispImgCountHorizontal < 0) {
                mDispImgCountHorizontal = 1;
            }
            int imgWidthWithPadding = (mImgWidth + mImgPaddingLeft + mImgPaddingRight);
            // E.g. image 80 px with 24 px padding on each side gives 128, times 6 images = 768 px.
            int scrollViewWidth = imgWidthWithPadding * mDispImgCountHorizontal;
            this.mScrollViewWidth = scrollViewWidth;
        }

        //高さサイズの設定（WRAP_CONTENTの場合は、表示する画像の縦方向の数から計算）
        if (mScrollInitialHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
            if (mDispImgCountVertical < 0) {
                mDispImgCountVertical = 1;
            }
            int imgHeightWithPadding = (mImgHeight + mImgPaddingTop + mImgPaddingBottom);
            // E.g. row 128 px times 3 rows = 384 px.
            int scrollViewHeight = imgHeightWithPadding * mDispImgCountVertical;
            this.mScrollViewHeight = scrollViewHeight;
        }

        return sizeChanged;
    }

    /*
     * 保有する行のLinearLayoutに画像を配置する、初回表示用メソッド。
     * 表示するコンテンツがあればtrue
     */
    private boolean createFirstView() {
        // Rebuilds the top layout as top spacer, then the pooled rows in slot order, then the
        // bottom spacer; showTopImg, showBottomImg and changeSpaceHeight depend on that child
        // order.
        Context context = mContext;
        boolean showContents = false;

        //LinearLayout/Layout管理用リスト/画像配置情報/画像サイズ情報
        LinearLayout topLayout = mLayout;
        ArrayList<LinearLayout> layoutList = mLayoutList;
        // View lists are reused between shows and only extended at the end.
        ArrayList<ArrayList<ContentsView>> imgGrpList = mImgGrpList; //再生成はしない。足りない場合のみ末尾にadd
        ArrayList<ArrayList<String>> imgResIdList = mImgResIdList;
        ArrayList<ArrayList<Integer>> imgWidthList = mImgWidthList;
        ArrayList<ArrayList<Integer>> imgHeightList = mImgHeightList;

        //元画像
        ArrayList<ArrayList<Integer>> contentsBaseWidthList = mContentsBaseWidthList;
        ArrayList<ArrayList<Integer>> contentsBaseHeightList = mContentsBaseHeightList;
        //各階層の高さ
        ArrayList<Integer> layoutHeightList = mLayoutHeightList;

        //一度全部削除し、Layoutで指定されたサイズを設定
        {
            topLayout.removeAllViews();

            // FrameLayout params because the parent is this ScrollView; the layout-param size,
            // possibly WRAP_CONTENT, is reused.
            android.widget.FrameLayout.LayoutParams scrAreaLayoutParams = new android.widget.FrameLayout.LayoutParams(mScrollInitialWidth, mScrollInitialHeight);
            topLayout.setLayoutParams(scrAreaLayoutParams);

            //空枠をまず最初に設定
            topLayout.addView(mSpaceTop);
        }

        //以下の操作で必要な情報をインスタンス化
        int layoutCount = layoutList.size(); //既存値を取得
        // Existing counts tell which slots must be created and which can be reused.
        int imgGrpListCount = imgGrpList.size(); //既存値を取得

        //余った行は非表示に
        for (int i = layoutCount - 1; i >= mLayoutMaxCount.intValue(); i--) {
            // Layouts beyond the current row count are hidden.
            LinearLayout layout = layoutList.get(i);
            layout.setVisibility(View.GONE);
        }

        // ■レイアウト内 横列単位の処理
        for (int i = 0; i < mLayoutHasCount.intValue(); i++) {
            //LAYOUTを取得
            LinearLayout layout;
            // New slots get a horizontal row with children centered vertically.
            if (i >= layoutCount) {
                layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setGravity(Gravity.CENTER_VERTICAL);
                layoutList.add(layout);
            } else {
                layout = layoutList.get(i);
            }

            //行の画像Viewリストを取得
            ArrayList<ContentsView> imgList;
            // New slots get their own view list.
            if (i >= imgGrpListCount) {
                imgList = new ArrayList<ContentsView>();
                imgGrpList.add(imgList);
            } else {
                imgList = imgGrpList.get(i);
            }

            //データのある行の場合
            if (i < mLayoutMaxCount.intValue()) {
                //ソース取得
                ArrayList<String> resList = imgResIdList.get(i);
                // Data row i fills slot i, matching the rule that row r lives in slot r %
                // mLayoutHasCount.
                ArrayList<Integer> widthList = imgWidthList.get(i);
                ArrayList<Integer> heightList = imgHeightList.get(i);

                //元画像
                ArrayList<Integer> cwidthList = contentsBaseWidthList.get(i);
                ArrayList<Integer> cheightList = contentsBaseHeightList.get(i);

                //サイズ
                int resCount = resList.size();

                //LAYOUTに画像を並べる（※スクロールエリアの横幅そのものを指定することで、画像の折り返しを防ぐ）
                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(mScrollViewWidth, layoutHeightList.get(i));
                layout.setLayoutParams(layoutParam);

                //一度全部削除
                layout.removeAllViews();

                // Views beyond the per-row count are hidden.
                int imgListSize = imgList.size();

                //余った列は非表示に
                for (int j = imgListSize - 1; j >= mImgMaxCount.intValue(); j--) {
                    ContentsView vi = imgList.get(j);
                    vi.setVisibility(View.GONE);
                }

                //1行に最大数の画像Viewを並べる
                for (int j = 0; j < mImgMaxCount.intValue(); j++) {

                    //ImageViewの取得と生成
                    ContentsView vi;
                    // Each row gets exactly mImgMaxCount views; missing ones are created and kept
                    // in the list for reuse.
                    if (j >= imgListSize) {
                        vi = new ContentsView(context);
                        imgList.add(vi);
                    } else {
                        vi = imgList.get(j);
                    }

                    //データがある場合は画像をセット
                    if (j < resCount) {
                        //サイズ
                        int w = widthList.get(j);
                        // Displayed sizes include padding; the drawable below gets the size
                        // without it.
                        int h = heightList.get(j);

                        //元画像サイズを設定
                        vi.setSize(cwidthList.get(j), cheightList.get(j));

                        //LayoutParams
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(w, h);
                        // Each view gets its own size, so items in one row can differ.
                        vi.setLayoutParams(param);

                        //　Onclick
                        vi.setOnEmojiPaletteContentsViewActionListener(mOnEmojiPaletteContentsViewActionListener);

                        //実データのIDを指定
                        String dcloudId = resList.get(j);

                        //ImageViewの中にGifDrawableをセットする
                        {
                            // Drawable size is the displayed size minus padding, e.g. 128 − 48 =
                            // 80 px.
                            Drawable imageDrawable = getGifDrawable(vi, dcloudId, w - mImgPaddingLeft - mImgPaddingRight, h - mImgPaddingTop - mImgPaddingBottom);

                            vi.setImageDrawable(imageDrawable);

                            //表示状態に変更
                            vi.setVisibility(View.VISIBLE);

                            //IDもセット
                            vi.setDcloudId(dcloudId);
                            // Any placed image makes show start the redraw loop.
                            showContents = true;
                        }

                    } else {
                        //非表示とID名クリア
                        vi.setVisibility(View.GONE);
                        // Views without an item are hidden and lose their ID.
                        vi.setDcloudId(null);
                    }

                    //間隔余白（px）設定
                    vi.setPadding(mImgPaddingLeft, mImgPaddingTop, mImgPaddingRight, mImgPaddingBottom);

                    //これはPaletteの設定値
                    vi.setCoverColor(mCoverColor);

                    //ViewをLAYOUTに登録
                    layout.addView(vi);
                }

                //表示状態に変更
                layout.setVisibility(View.VISIBLE);
            } else {
                //Viewの属性を再設定しておく
                for (int j = 0; j < mImgMaxCount.intValue(); j++) {
                    ContentsView vi = imgList.get(j);

                    //非表示とID名クリア
                    vi.setVisibility(View.GONE);
                    vi.setDcloudId(null);

                    //間隔余白（px）設定
                    vi.setPadding(mImgPaddingLeft, mImgPaddingTop, mImgPaddingRight, mImgPaddingBottom);

                    //これはPaletteの設定値
                    vi.setCoverColor(mCoverColor);
                }

                //LAYOUTを非表示に
                layout.setVisibility(View.GONE);
            }
            //LINEARLAYOUTを追加
            {
                // Added in slot order between the two spacers.
                topLayout.addView(layout);
            }
        }

        //空枠を次に追加。
        {
            // The bottom spacer must be the last child so showBottomImg can insert rows just
            // before it.
            topLayout.addView(mSpaceBottom);
        }

        // True when any image was placed.
        return showContents;
    }

    /*
     * 空枠の高さを変更する
     */
    private void changeSpaceHeight(LinearLayout layout, float moveTopHeight, float moveBottomHeight, boolean toTop) {
        //空枠の取得
        int layoutChildCount = layout.getChildCount();
        // The first and last children are the spacers, as createFirstView arranges them.
        View spaceTop = layout.getChildAt(0);
        View spaceBottom = layout.getChildAt(layoutChildCount - 1);

        // The spacers' params must be LinearLayout params because their parent is the vertical top
        // layout.
        LinearLayout.LayoutParams top = (LinearLayout.LayoutParams) spaceTop.getLayoutParams();
        LinearLayout.LayoutParams bottom = (LinearLayout.LayoutParams) spaceBottom.getLayoutParams();

        //移動した行の高さの分だけ空枠を調整
        if (toTop) { //上へ追加、下を削除
            // Moving up: the top spacer loses the new top row's height and the bottom spacer gains
            // the removed row's height, e.g. heights 128 and 100 give top −128 and bottom +100.
            top.height -= moveTopHeight;
            bottom.height += moveBottomHeight;
        } else { //下へ追加、上を削除
            // Moving down: the top spacer gains the removed top row's height and the bottom spacer
            // loses the new bottom row's height.
            top.height += moveTopHeight;
            bottom.height -= moveBottomHeight;
        }

        //ParamsをViewに再設定
        spaceTop.setLayoutParams(top);
        // Each spacer is removed and inserted again at its end position after its params change.
        layout.removeViewAt(0);
        layout.addView(spaceTop, 0);

        spaceBottom.setLayoutParams(bottom);
        layout.removeViewAt(layoutChildCount - 1);
        layout.addView(spaceBottom);

    }

    /*
     * ImageList内の内容を設定して保持しているLinearLayoutに配置する。
     */
    private void setImgToLayout(LinearLayout layout, List<ContentsView> imgList, List<String> resList, List<Integer> widthList, List<Integer> heightList, List<Integer> contWidthList, List<Integer> contHeightList) {

        //Contents単位の処理
        int resListSize = resList.size();
        // Sets each of the row's mImgMaxCount views from the row data and re-adds it, so the child
        // order follows the view list order.
        for (int i = 0; i < mImgMaxCount; i++) {

            // The view list must hold at least mImgMaxCount views.
            ContentsView vi = imgList.get(i);

            //設定し直すために一度削除
            layout.removeView(vi);

            // Positions past the row's items are hidden and lose their ID.
            if (i < resListSize) {
                int w = widthList.get(i);
                int h = heightList.get(i);

                String dcloudId = resList.get(i);

                //ImageViewの中にGifDrawableをセットする
                {
                    // Reuses the drawable stored in the view's tag, sized without padding, and
                    // loads the new ID into it.
                    Drawable imageDrawable = getGifDrawable(vi, dcloudId, w - mImgPaddingLeft - mImgPaddingRight, h - mImgPaddingTop - mImgPaddingBottom);

                    //ImageViewにDrawableを設定
                    vi.setImageDrawable(imageDrawable);

                    //LayoutParams
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(w, h);
                    // Each view gets its displayed size including padding.
                    vi.setLayoutParams(param);

                    //表示状態に変更
                    vi.setVisibility(View.VISIBLE);

                    //IDもセット
                    vi.setDcloudId(dcloudId);

                    //元画像サイズをセット
                    vi.setSize(contWidthList.get(i), contHeightList.get(i));

                    //　Onclick
                    vi.setOnEmojiPaletteContentsViewActionListener(mOnEmojiPaletteContentsViewActionListener);
                }
            } else {
                //非表示とID名クリア
                vi.setVisibility(View.GONE);
                // The view is re-added even when hidden, so the row keeps the same set of
                // children.
                vi.setDcloudId(null);
            }
            //Viewを戻す
            layout.addView(vi);
        }
    }

    /*
     * 一番下の行のLAYOUTを、一つ上の行として先頭に入れ替える
     */
    private void showTopImg() {

        // The whole window moves one row up; the slot that held the old bottom row is reused for
        // the new top row.
        mDispTopIdx--;
        // Callers guarantee that mDispTopIdx is still ≥ 0 after this step.
        mDispBottomIdx--;

        //LinearLayout/Layout管理用リスト/画像配置情報/画像サイズ情報
        LinearLayout topLayout = mLayout;
        // The row is detached, filled with the new data, and re-inserted right after the top
        // spacer.
        ArrayList<LinearLayout> layoutList = mLayoutList;
        ArrayList<ArrayList<ContentsView>> imgGrpList = mImgGrpList;
        ArrayList<ArrayList<String>> imgResIdList = mImgResIdList;
        ArrayList<ArrayList<Integer>> imgWidthList = mImgWidthList;
        ArrayList<ArrayList<Integer>> imgHeightList = mImgHeightList;

        //それまで一番下に表示していた行のLAYOUTを取得
        int idx = (mDispBottomIdx + 1) % mLayoutHasCount.intValue();
        // With a pool of 5 showing rows 3..7, moving up recycles slot 7 % 5 = 2 to hold row 2,
        // whose slot is also 2 % 5.
        List<ContentsView> imgList = imgGrpList.get(idx);
        LinearLayout layout = layoutList.get(idx);

        //新しく上段に持ってくる行のデータを取得
        idx = mDispTopIdx % mLayoutMaxCount.intValue();
        // Data rows stay within range, so the modulo leaves the index unchanged.
        List<String> resList = imgResIdList.get(idx);
        List<Integer> widthList = imgWidthList.get(idx);
        List<Integer> heightList = imgHeightList.get(idx);

        //LAYOUTを一旦外す
        topLayout.removeView(layout);

        //Height
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
        // The recycled layout takes the new row's height.
        params.height = mLayoutHeightList.get(idx);
        layout.setLayoutParams(params);

        //画像をLayoutにセットして、上の空枠の下に追加
        setImgToLayout(layout, imgList, resList, widthList, heightList, mContentsBaseWidthList.get(idx), mContentsBaseHeightList.get(idx));
        // Index 1 is directly after the top spacer.
        topLayout.addView(layout, 1);

        //空枠の高さを調整
        changeSpaceHeight(topLayout, mLayoutHeightList.get(idx), mLayoutHeightList.get(mDispBottomIdx + 1), true);
    }

    /*
     * 一番上の行のLAYOUTを、一つ下の行として末尾に入れ替える
     */
    private void showBottomImg() {

        // The whole window moves one row down; the slot that held the old top row is reused for
        // the new bottom row.
        mDispTopIdx++;
        mDispBottomIdx++;

        //LinearLayout/Layout管理用リスト/画像配置情報/画像サイズ情報
        LinearLayout topLayout = mLayout;
        // The row is detached, filled with the new data, and re-inserted right before the bottom
        // spacer.
        ArrayList<LinearLayout> layoutList = mLayoutList;
        ArrayList<ArrayList<ContentsView>> imgGrpList = mImgGrpList;
        ArrayList<ArrayList<String>> imgResIdList = mImgResIdList;
        ArrayList<ArrayList<Integer>> imgWidthList = mImgWidthList;
        ArrayList<ArrayList<Integer>> imgHeightList = mImgHeightList;

        //それまで一番上に表示していた行のLAYOUTを取得
        int idx = (mDispTopIdx - 1) % mLayoutHasCount.intValue();
        // With a pool of 5 showing rows 2..6, moving down recycles slot 2 % 5 = 2 to hold row 7,
        // whose slot is also 7 % 5.
        List<ContentsView> imgList = imgGrpList.get(idx);
        LinearLayout layout = layoutList.get(idx);

        //新しく下段に持ってくる行のデータを取得
        idx = mDispBottomIdx % mLayoutMaxCount.intValue();
        // Callers guarantee that mDispBottomIdx is a valid data row.
        List<String> resList = imgResIdList.get(idx);
        List<Integer> widthList = imgWidthList.get(idx);
        List<Integer> heightList = imgHeightList.get(idx);

        //LAYOUTを一旦外す
        topLayout.removeView(layout);

        //Height
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
        // The recycled layout takes the new row's height.
        params.height = mLayoutHeightList.get(idx);
        layout.setLayoutParams(params);

        //画像をLayoutにセットして、下の空枠の上に追加
        setImgToLayout(layout, imgList, resList, widthList, heightList, mContentsBaseWidthList.get(idx), mContentsBaseHeightList.get(idx));
        // childCnt − 1 places the row directly before the bottom spacer.
        int childCnt = topLayout.getChildCount();
        // Then the spacers are resized by the removed and added row heights.
        topLayout.addView(layout, childCnt - 1);

        //空枠の高さを調整
        changeSpaceHeight(topLayout, mLayoutHeightList.get(mDispTopIdx - 1), mLayoutHeightList.get(idx), false);
    }

    /*
     * スクロール量に応じて表示する行を入れ替える。下方向で残りが少なくなった場合は追加のデータを取得する。
     */
    private boolean loadImage_vertical(float scrollHeight, float scrollPos) {
        // Returns true when at least one row was moved.
        boolean updated = false;

        // Scrolling up: the y of the top pooled row is the sum of the heights of earlier rows.
        if (scrollHeight < 0) { //up
            ArrayList<Integer> layoutHeightList = mLayoutHeightList;

            //一番上の表示行の位置
            int totalHeightForTop = 0;
            // E.g. 128 px rows with top row 4 give 512.
            for (int i = 0; i < mDispTopIdx; i++) {
                totalHeightForTop += layoutHeightList.get(i);
            }

            //一番上の表示行がスクロール位置より下にあり、上に表示できる行がある間は上に追加
            while (scrollPos < (totalHeightForTop + mLoadThreshold_Vertical) && (mDispTopIdx - 1) >= 0) {
                // While the scroll position is above the top pooled row and a row 0 or later
                // exists, earlier rows are brought in; after each one, the top y drops by the new
                // top row's height.
                updated = true;
                showTopImg();

                //新しい一番上の行の位置に更新
                totalHeightForTop -= layoutHeightList.get(mDispTopIdx);
            }

        } else if (scrollHeight > 0) { //down
            // Scrolling down: the y of the bottom pooled row is the sum of the heights of earlier
            // rows.
            ArrayList<Integer> layoutHeightList = mLayoutHeightList;

            //一番下の表示行の位置
            int totalHeightForBottom = 0;
            // E.g. 100 px rows with bottom row 4 give 400.
            for (int i = 0; i < mDispBottomIdx; i++) {
                totalHeightForBottom += layoutHeightList.get(i);
            }

            //表示範囲の下端が一番下の表示行に届き、下に表示できる行がある間は下に追加
            while ((mScrollViewHeight + scrollPos) > (totalHeightForBottom - mLoadThreshold_Vertical) && mLayoutMaxCount.intValue() - (mDispBottomIdx + 1) > 0) {
                // While the view's bottom edge is past the bottom pooled row's y and more rows
                // exist, the next row is brought in; e.g. a 300 px view scrolled to 150 reaches
                // 450 > 400 and shifts to rows 1..5, making the new y 500 and ending the loop.
                updated = true;
                showBottomImg();

                //新しい一番下の行の位置に更新
                totalHeightForBottom += layoutHeightList.get(mDispBottomIdx - 1);
                //残りの行が少なくなった場合は、次のデータの取得を始める（取得中は行わない）
                if (!mReqesting && (mDispBottomIdx + LOAD_BEFORE_THRESHOLD) >= mLayoutMaxCount.intValue() && mDcloudIdList.size() < mTotalCount) {

                    //処理中に
                    mReqesting = true;

                    // When the pool is within two rows of the end and fewer items are loaded than
                    // the total, the next page is requested from offset = items loaded so far, and
                    // only one request runs at a time.
                    ShowPaletteTask task = new ShowPaletteTask(mCurrentPaletteId);
                    // Same executor choice as the palette loads.
                    if (CommonDef.ASYNC_TASK_EXEC_SERIAL) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{mDcloudIdList.size()});
                    } else {
                        task.execute(new Integer[]{mDcloudIdList.size()});
                    }
                }
            }
        }
        //処理が実行されていればtrue
        return updated;
    }

    /**
     * Clears each row's ID list and the outer list, then drops the field so the next packing
     * builds new lists.
     */
    private void releaseImgResIdList() {
        // Does nothing when the lists are already released.
        if (mImgResIdList != null) {
            ArrayList<ArrayList<String>> imgResIdList = mImgResIdList;
            if (imgResIdList != null) {
                int imgResIdListSize = imgResIdList.size();
                for (int i = 0; i < imgResIdListSize; i++) {
                    List<String> imgIdList = mImgResIdList.get(i);
                    if (imgIdList != null) {
                        imgIdList.clear();
                    }
                }
                imgResIdList.clear();
                mImgResIdList = null;
            }
        }
    }

    /*
     * DrawableをViewからTagで取得し、空の場合は新しく生成する
     */
    private Drawable getGifDrawable(View view, String dcloudId, int width, int height) {

        // Returns null when the view is null, the ID is null or empty, or the view's tag holds
        // some other object.
        GifDrawableWrapper gifDrawable = null;
        // Each view keeps one drawable in its tag, so recycled rows reuse it instead of creating a
        // new one.
        if (view != null && dcloudId != null && dcloudId.length() > 0) {

            //Tagに保持している場合は再利用する
            Object obj = view.getTag();
            // A stored drawable is resized to the new item's size before loading.
            if (obj != null && obj instanceof GifDrawable) {
                gifDrawable = (GifDrawableWrapper) obj;
                gifDrawable.setSize(width, height, mDensityDpi, mScaledDensity);
            } else if (obj == null) {
                //ビューにタグがない場合生成
                gifDrawable = new GifDrawableWrapper(width, height, mDensityDpi, mScaledDensity, ID_LIBRARY);
                // A new drawable is created only when the view has no tag yet.
                view.setTag(gifDrawable);
            }
            //データの設定は毎回行う
            if (gifDrawable != null) {
                // Data is loaded for every call, so a reused drawable switches to the new ID.
                gifDrawable.setGifDataAsyncById(dcloudId, mShowContentDelay);
            }
        }
        return gifDrawable;
    }

    /**
     * Sets of items with a foreground drawable to show over matching views.
     */
    ContentsListForeground[] mforegroundList = null;

    /**
     * Only views currently in the pool are updated; each first has its foreground cleared.
     */
    public void setForegroundList(ContentsListForeground[] lists) {
        mforegroundList = lists;

        // Does nothing before the first show or after destroyContents.
        if (mImgGrpList != null) {
            for (int h=0; h<mImgGrpList.size(); h++) {
                ArrayList<ContentsView> cvlist = mImgGrpList.get(h);
                for (int i=0; i<cvlist.size(); i++) {
                    ContentsView cv = cvlist.get(i);
                    String dcloudId = cv.getDcloudId();
                    // A later list that also matches replaces the foreground set by an earlier
                    // one, because the break leaves only the innermost loop.
                    cv.setForeground(null);

                    if (mforegroundList != null) {
                        for (ContentsListForeground list: mforegroundList) {
                            if (list.mList != null) {
                                for (DcloudContentData data: list.mList) {
                                    // IDs compare ignoring case; hidden views with a null ID never
                                    // match.
                                    if (data.id.equalsIgnoreCase(dcloudId)) {
                                        cv.setForeground(getResources().getDrawable(list.mDrawableId));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * パレットのコンテンツアクションのリスナー
     */
    public interface OnEmojiPaletteContentsViewActionListener {

        /**
         * コンテンツをタッチした時のコールバック
         *
         * @param data コンテンツに関するデータ
         */
        boolean onContentsClick(DcloudContentData data);

        /**
         * コンテンツをロングタッチした時のコールバック
         *
         * @param data コンテンツに関するデータ
         */
        boolean onContentsLongClick(DcloudContentData data);
    }

    /**
     * スクロール関係のイベントリスナー
     */
    interface OnEmojiPaletteContentsViewScrollListener {

        /**
         * スクロールエリアの準備完了時
         *
         * @param contentsView このイベントを発行しているインスタンス
         */
        void completePrepare(EmojiPaletteContentsView contentsView);

        /**
         * スクロールエリアのスクロール時に発生するイベント
         *
         * @param contentsView このイベントを発行しているインスタンス
         */
        void onScrolled(EmojiPaletteContentsView contentsView);
    }

    /**
     * インフォメーション表示のイベントリスナー
     */
    interface OnEmojiPaletteContentsViewInfomationListener {

        /**
         * インフォメーションClick時に発生するイベント
         *
         * @param paletteId 対象のパレットID
         */
        void onClick(String paletteId);
    }

    //レイアウトアニメーションの再描画を行うハンドラ
    private Handler mRedrawHandler = new Handler() {
        // Built with the no-argument constructor, so messages run on the looper of the thread that
        // created this view.
        @Override
        public void handleMessage(Message msg) {

            int event = msg.what;
            // Drops duplicate pending messages so only one redraw chain runs.
            removeMessages(event);

            switch (event) {
                case MSG_REDRAW_WINDOW:
                    // Redraws, then posts the next message 100 ms later; the loop ends only when
                    // stopAnimation removes the pending message.
                    invalidate();

                    msg = obtainMessage(MSG_REDRAW_WINDOW);
                    sendMessageDelayed(msg, ANIMATION_TIMER);
                    break;
            }
        }
    };

    //コンテンツ表示を行うハンドラ
    private Handler mLayoutHandler = new Handler() {
        // Re-shows stored items, or shows the information view once the size is known.
        @Override
        public void handleMessage(Message msg) {

            int what = msg.what;

            switch (what) {
                // Re-shows from the flat lists; the size stored in the message is not read, since
                // show reads getWidth/getHeight itself.
                case MSG_SHOW_CONTENTS:
                    //画像表示の場合
                    show(mDcloudIdList, mContentsWidthList, mContentsHeightList);
                    break;
                // Shows the information view filling the current size, or retries after 500 ms
                // while width or height is still 0.
                case MSG_SHOW_INFORMATIONVIEW:
                    //Layoutの再指定を行う
                    int w = getWidth();
                    int h = getHeight();
                    if (w > 0 && h > 0) {
                        mScrollViewWidth = w;
                        mScrollViewHeight = h;

                        // LinearLayout params because the information view goes into the vertical
                        // top layout.
                        android.widget.LinearLayout.LayoutParams param = new android.widget.LinearLayout.LayoutParams(w, h);
                        if (mInfomationView != null) {
                            //インフォメーションを表示する
                            mInfomationView.setLayoutParams(param);
                            mInfomationView.setImageResource(mInfomationResId);

                            mLayout.removeAllViews();
                            mLayout.addView(mInfomationView);
                        }
                    } else {
                        //リトライのタイマーを起動（ミリ秒）
                        mLayoutHandler.removeMessages(MSG_SHOW_INFORMATIONVIEW);
                        // Only one retry is pending at any time.
                        mLayoutHandler.sendMessageDelayed(mLayoutHandler.obtainMessage(MSG_SHOW_INFORMATIONVIEW), MSG_SHOW_INFORMATIONVIEW_TIMER);
                    }
                    break;

            }
        }
    };

    /**
     * Loads one batch for a target in the background and hands it to the UI thread; both phases
     * compare the target with the current palette ID or search word, so results of a superseded
     * request are dropped.
     */
    private class ShowPaletteTask extends AsyncTask<Integer, Void, Integer> {

        /**
         * Filled on the background thread and read in onPostExecute, where they may become the
         * view's flat lists.
         */
        private ArrayList<String> contentsList = new ArrayList<String>();
        private ArrayList<Integer> widthList = new ArrayList<Integer>();
        private ArrayList<Integer> heightList = new ArrayList<Integer>();

        /**
         * Palette ID, cloud tag or search word the request was made for.
         */
        private String mTarget;

        public ShowPaletteTask(String target) {
            mTarget = target;
        }

        @Override
        protected Integer doInBackground(Integer... params) {

            // 0 for a first load, or the number of items loaded so far for a next page.
            int offset = params[0];

            // Reads the palette type at run time, so a type changed after the request decides
            // which query runs.
            switch (mCurrentPaletteType) {
                case PALETTE_TYPE_CLOUD:
                    // クラウドタグからコンテンツを取得
                    if (mTarget.equals(mCurrentPaletteId)) {
                        // Cloud tags are paged by offset; the result is the total the service
                        // reports.
                        int count = getCloudDataByTag(mTarget, 0, offset, contentsList, widthList, heightList);
                        // A first load always takes the reported total, while a next page only
                        // raises it, e.g. totals 50 then 40 keep 50.
                        if (offset == 0 || mTotalCount < count) { //countが上回っている場合のみ更新する
                            mTotalCount = count;
                        }
                    }
                    break;
                // User palettes come in one call; the total equals the item count, so no next page
                // is ever requested.
                case PALETTE_TYPE_USER:
                    //DCLOUD IDの配列を取得する
                    if (mTarget.equals(mCurrentPaletteId)) {
                        ArrayList<DcloudContentData> contentDataList = new ArrayList<DcloudContentData>();

                        //パレットのコンテンツを取得
                        int count = mEmojiApiHelper.getDcloudIdFromPaletteId(mTarget, contentDataList);

                        // The count is clamped to the list size and to at least 0 before indexing,
                        // e.g. count 12 with 10 items becomes 10.
                        if (contentDataList.size() < count) {
                            count = contentDataList.size();
                        }

                        if (count < 0) {
                            count = 0;
                        }
                        for (int i = 0; i < count; i++) {
                            DcloudContentData data = contentDataList.get(i);

                            contentsList.add(data.id);
                            widthList.add(data.width);
                            heightList.add(data.height);
                        }

                        contentDataList.clear();

                        //トータルを数のデータ件数と一致させておく
                        mTotalCount = count;
                    }
                    break;
                // Free-word search always queries from offset 0, and its total equals the returned
                // count.
                case PALETTE_TYPE_SEARCH:
                    if (mTarget.equals(mCurrentSearchWord)) {
                        ArrayList<DcloudContentData> freeWords = new ArrayList<DcloudContentData>();
                        // The loop below indexes the result list up to the returned count.
                        int count = mEmojiApiHelper.getDcloudIdFromFreeWord(mTarget, 0, freeWords, ID_LIBRARY);

                        for (int i = 0; i < count; i++) {
                            DcloudContentData data = freeWords.get(i);
                            contentsList.add(data.id);
                            widthList.add(data.width);
                            heightList.add(data.height);
                        }
                        freeWords.clear();

                        //トータルを数のデータ件数と一致させておく
                        mTotalCount = count;
                    }
                    break;
            }

            // The offset passes through unchanged so onPostExecute can tell a first load from a
            // next page.
            return offset;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // OTHER type or a changed target leaves this false, and then the batch is ignored.
            boolean accept = false;
            int offset = result;
            switch (mCurrentPaletteType) {
                case PALETTE_TYPE_USER:
                case PALETTE_TYPE_CLOUD:
                    //一応、現在のターゲットと一致するかを調べる
                    accept = mTarget.equals(mCurrentPaletteId);
                    break;
                case PALETTE_TYPE_SEARCH:
                    accept = mTarget.equals(mCurrentSearchWord);
                    break;
            }

            // Offset 0 replaces the contents; any other offset appends.
            if (accept) {

                //offsetが0の場合はSHOW
                if (offset == 0) {

                    // Removes the loading view.
                    mLayout.removeAllViews();

                    if (contentsList.size() > 0) {
                        show(contentsList, widthList, heightList);
                    } else { //画像がないケースはインフォメーションを表示
                        // An empty result still stores an empty list, so onSizeChanged later takes
                        // the re-show path rather than the loading one.
                        mDcloudIdList = contentsList;
                        if (mInfomationResId != 0) {
                            // When the information view measures smaller than the area (e.g. 0
                            // before its first measure), it is sized and shown now; otherwise the
                            // handler shows it once the view has a size.
                            if (mInfomationView.getMeasuredHeight() < mScrollViewHeight) {
                                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(mScrollViewWidth, mScrollViewHeight);

                                mInfomationView.setLayoutParams(param);
                                mInfomationView.setImageResource(mInfomationResId);

                                mLayout.addView(mInfomationView);
                            } else { //ハンドラ経由でサイズを取得して表示する
                                mLayoutHandler.removeMessages(MSG_SHOW_INFORMATIONVIEW);
                                mLayoutHandler.sendMessageDelayed(mLayoutHandler.obtainMessage(MSG_SHOW_INFORMATIONVIEW), MSG_SHOW_INFORMATIONVIEW_TIMER);
                            }
                        }
                    }
                } else {
                    //追加分を表示する
                    add(contentsList, widthList, heightList);

                    //最大値に達した場合、BottomSpaceの高さを調整する
                    if (mDcloudIdList.size() >= mTotalCount) {
                        // All items are loaded, so the loading allowance added in
                        // initializeContentsInfo is taken off the bottom spacer.
                        mSpBottomParam.height -= (int) (20.0f * mImgZoomH * mScaledDensity) + mImgPaddingTop + mImgPaddingBottom;
                        mSpaceBottom.setLayoutParams(mSpBottomParam);
                    } else {
                        //1pxスクロールさせるとイベントリスナーが呼び出されるのでそれをキッカケに取得
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // Scrolling by 1 px runs onScrollChanged, which brings in the new
                                // rows and may request the next page.
                                scrollBy(0, 1);
                            }
                        });
                    }
                }
            }

            // Cleared even for ignored batches, so a later scroll can make a new request.
            mReqesting = false;
        }
    }
}
