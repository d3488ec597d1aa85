/*
 * Shows HTML messages in a WebView after rewriting them. setHtmlText keeps the caller's HTML
 * unchanged in mHtmlSource. It then turns each [;D plus 16-character ID] token into an inline
 * base64 GIF fetched through EmojiApiHelper, wraps text that matches the registered link patterns
 * in anchors, adds blink and marquee scripts, and loads the result. While contents clicks are
 * enabled, each image is wrapped in an anchor to a dummy URL and its data URI is recorded. This
 * lets the WebViewClient and the long-click listener map a touch back to a content ID for the
 * listener. Changing the scale or the contents-click flag reloads the stored HTML.
 */
package com.fensafen.dcloud.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * EmojiWebViewクラス<br>
 *　WebViewを継承し、HTML形式のEmojiメッセージを表示できるView<br>
 *
 */
public class EmojiWebView  extends WebView {

	/**
	 * EmojiWebViewアクション管理用リスナー
	 */
	public interface OnEmojiWebViewActionListener{
		/**
		 * リンククリック時に呼び出されるメソッド。
		 * 戻り値:trueの場合はイベントを消費し、デフォルトアクションを行わない。<br>
		 * @param index リンクパターンの位置（常に-1が渡される）
		 * @param url クリックされたURL
		 * @return アクションを消費する場合はtrue、そうでないならfalse
		 */
		public boolean onLinkClick(int index, String url);

		/**
		 * リンク長押し時に呼び出されるメソッド。
		 * @param index リンクパターンの位置（常に-1が渡される）
		 * @param url 長押しされたURL
		 * @return アクションを消費する場合はtrue、そうでないならfalse
		 */
		public boolean onLinkLongClick(int index, String url);

		/**
		 * コンテンツクリック時に呼び出される
		 * @param content コンテンツ情報(DcloudContentData)
		 * @return アクションを消費する場合はtrue、そうでないならfalse
		 */
		public boolean onContentsClick(DcloudContentData content);

		/**
		 * コンテンツ長押し時に呼び出される
		 * @param content コンテンツ情報(DcloudContentData)
		 * @return アクションを消費する場合はtrue、そうでないならfalse
		 */
		public boolean onContentsLongClick(DcloudContentData content);
	}

	/**
	 * Passed with each content ID to EmojiApiHelper.getContentsData when tokens are resolved.
	 */
	private static final String ID_LIBRARY = "com.fensafen.dcloud.sdk.emojiwebview";

	/**
	 * Fragments joined by convertId2Data and addLinkPattern: an image becomes <img
	 * src="data:image/gif;base64,DATA"> and a link becomes <a href="TEXT">TEXT</a>.
	 */
	private static final String IMG_HEADER = "<img src=\"data:image/gif;base64,";
	private static final String IMG_FOOTER = "\">";
	private static final String A_HEADER = "<a href=\"";
	private static final String A_FOOTER = "\">";
	private static final String A_FOOTER2 = "</a>";

	/**
	 * Anchor target for clickable content images. checkDummyUrl matches this prefix followed by a
	 * 16-character ID, so a click on it goes to onContentsClick instead of being loaded.
	 */
	private static final String DUMMY_URL = "http://emojimadummylink/";

	/**
	 * Caller's HTML before any rewriting. The getters, the multipart export and every reload work
	 * from this copy, not from the rendered page.
	 */
	private String mHtmlSource = "";

	/**
	 * Scale stored as a percentage for setInitialScale, e.g. density 2.0 is stored as 200.
	 */
	private int				mDefaultScale;
	private boolean			mEnableContentsClick;
	/**
	 * Null until setLinkPattern first receives a non-null array. addLinkPattern treats null and
	 * empty the same way: no link processing.
	 */
	private ArrayList<LinkPattern>	mLinkPattern = null;
	/**
	 * Maps each embedded image's data URI to its content ID. It is rebuilt on every render and
	 * filled only while contents clicks are enabled, so a long press on an image can be resolved
	 * from the hit-test URL.
	 */
	private final Map<String, String>	mContentIdByImage = new HashMap<String, String>();

    /**
     * コンストラクタ 受け取ったコンテキストをこのViewの父Viewのコンテキストとする。
     *
     * @param context ViewのActivityContext
     */
	public EmojiWebView(Context context){
		// initialize runs after the superclass constructor because it configures settings and
		// listeners on the constructed WebView; the other constructors do the same.
		super(context);
		initialize();
	}

    /**
     * コンストラクタ 受け取ったコンテキストをこのViewの父Viewのコンテキストとする。<p/>
     * 引数に指定されたXMLパラメタのインフレーションも実行する。
     *
     * @param context ViewのActivityContext
     * @param attrs   設定XML
     */
	public EmojiWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

    /**
     * コンストラクタ 受け取ったコンテキストをこのViewの父Viewのコンテキストとする。<p/>
     * 引数に指定されたXMLパラメタのインフレーションも実行する。
     *
     * @param context   ViewのActivityContext
     * @param attrs     設定XML
     * @param defStyle  追加スタイル
     */
	public EmojiWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * MultiPart形式のデータを設定する
	 * @param mime MultiPart形式のDCLOUDオリジナルデータ
	 */
	public void setMultiPartData(byte[] mime){
		// The converted HTML goes through setHtmlText, so it is stored as given and rendered with
		// the same content, link and script rewriting.
		final String htmlSource = EmojiConverter.multi2html(mime);
		setHtmlText(htmlSource);
	}

	/**
	 * 現在設定されているHTMLテキストをMultiPart形式に変換して返す
	 * @return 変換したMultiPart形式データ
	 */
	public byte[] getMultiPartData(){
		// Converts the stored source rather than the rendered page, so injected anchors, images
		// and scripts are not part of the result.
		return EmojiConverter.html2multi(mHtmlSource);
	}

	/**
	 * HTMLテキストを設定する
	 * @param html HTML形式のテキスト
	 */
	public void setHtmlText(String html){
		// Null is stored as an empty string, so getHtmlText does not return null after this call.
		if( html == null ){
			html = "";
		}
		mHtmlSource = html;

		// Content tokens are replaced first so that their img tags and anchors already exist when
		// addLinkPattern checks whether a match lies inside a tag or an anchor.
		String htmlWithData = convertId2Data( html );
		htmlWithData = addLinkPattern( htmlWithData );
		htmlWithData = addBlinkScript( htmlWithData );

		// Loaded with no base URL or history URL, and declared as UTF-8 HTML.
		loadDataWithBaseURL(null, htmlWithData , "text/html", "utf-8", null);
	}

	/**
	 * 現在設定されているHTMLテキストを返す
	 * @return HTML形式のテキスト
	 */
	public String getHtmlText(){
		return mHtmlSource;
	}

	/**
	 * プレーンなテキストを設定する。HTMLエンコード
	 * 文字コードはUTF8 で設定されます。<br>
	 * <b>注意：改行(\n やCR,LFなど)、タブ(\t)などはHTMLのタグに変換しません！</b><br>
	 * 改行などを区別して表示したい場合には、<BR>タグを手動挿入する必要があります。
	 * @param text 表示したい文字列
	 */
	public void setPlainText(String text){
		// Null or empty text clears the view through setHtmlText.
		if( text == null || text.length() <= 0 ){
			setHtmlText("");
		}
		else{
			// & is escaped first so that the entities produced by the later replacements are not
			// escaped again, e.g. a<b becomes a&lt;b, not a&amp;lt;b.
			final String htmlSource = "<HTML><head><meta http-equiv=\"content-type\" content=\"text/html;charset=UTF-8\"></head><body>"
										+ text.replaceAll("&", "&amp;")
										.replaceAll(">", "&gt;")
										.replaceAll("<", "&lt;")
										.replaceAll("\"", "&quot;")
										+ "</body></html>";
			setHtmlText(htmlSource);
		}
	}

	/**
	 * setHtmlTextでロードされたHTMLテキストのプレーン表現を返します。
	 * <b>注意：改行(\n やCR,LFなど)、タブ(\t)などはHTMLのタグに変換しません！</b>
	 * @return プレーンな表現/テキスト
	 */
	public String getPlainText(){
		return EmojiConverter.html2plain(mHtmlSource);
	}

	/**
	 * Viewの表示スケールを設定する
	 * @param scale スケール倍率(0以下なら端末の表示密度を使用する)
	 */
	@SuppressWarnings("deprecation")
	public void setScale( float scale ){
		// Zero or a negative value falls back to screen density, e.g. density 1.5 gives 150.
		if( scale <= 0 ){
	        //DisplayMetricsを取得
	        DisplayMetrics metrics = getResources().getDisplayMetrics();
			scale = metrics.density;
		}

		// Truncated to whole percent, so 1.234 is stored as 123 and getScale then returns 1.23.
		int iScale = (int)( scale * 100f );
		// Reloads only when the percentage changes, because setHtmlText reloads the whole page.
		if( mDefaultScale != iScale ){
			mDefaultScale = iScale;
			setInitialScale( mDefaultScale );
			setHtmlText( getHtmlText() );
		}
	}

	/**
	 * Viewの表示スケールを取得する
	 * @return 表示スケール倍率
	 */
	@Override
	public float getScale(){
		// Derived from the stored percentage, not from the WebView's current zoom.
		return (float)mDefaultScale / 100f;
	}

	/**
	 * View背景の色を変更する
	 * @param color 色
	 */
	@Override
	public void setBackgroundColor(int color){
		super.setBackgroundColor(color);
	}

	/**
	 * View背景の色を変更する
	 * @param d 色、ドローイング
	 */
	@Override
	public void setBackgroundDrawable(Drawable d){
		setBackgroundColor( Color.TRANSPARENT );
		super.setBackgroundDrawable( d );
	}

	/**
	 * View背景の色を変更する
	 * @param resid 色、ドローイング
	 */
	@Override
	public void setBackgroundResource(int resid){
		setBackgroundColor( Color.TRANSPARENT );
		super.setBackgroundResource( resid );
	}

	/**
	 * View背景の色を取得する
	 * @return 色、ドローイング
	 */
	@Override
	public Drawable getBackground(){
		return super.getBackground();
	}

	/**
	 * コンテンツ領域をクリック可能にするか設定する
	 * @param bEnable 有効/無効指定
	 */
	public void setEnableContentsClick(boolean bEnable){
		// Reloads only on a real change, because convertId2Data decides at render time whether
		// images are wrapped in dummy-URL anchors.
		if(mEnableContentsClick != bEnable){
			mEnableContentsClick = bEnable;
			setHtmlText(mHtmlSource);
		}
	}

	/**
	 * コンテンツ領域のクリックが可能かを取得する
	 * @return 有効/無効指定
	 */
	public boolean getEnableContentsClick(){
		return mEnableContentsClick;
	}

	/**
	 * 指定されたパターンリストのリンク処理を追加する。
	 * 既存処理は破棄される。<br>
	 * listに指定されたインデックスが優先して処理されるので、取捨選択したい場合は末尾に add しない方がよい。
	 * @param patternList リンク処理対象画パターンのリスト
	 */
	public void setLinkPattern( LinkPattern[] patternList ){
		// A null array leaves the current list untouched, and an array containing only null
		// entries empties it. The page is not reloaded here, so the change applies from the next
		// setHtmlText call.
		if( patternList != null ){
			if( mLinkPattern == null ){
				mLinkPattern = new ArrayList<LinkPattern>();
			}
			else{
				mLinkPattern.clear();
			}

			////////////////////////
			//リンク処理パターン抽出
			final int size = patternList.length;
			for( int i = 0; i < size; i++ ){
				// Entries that are null or have no pattern are dropped, so addLinkPattern can use
				// link.pattern without checking it.
				if( patternList[i] != null &&  patternList[i].pattern != null){
					mLinkPattern.add( patternList[i] );
				}
			}
		}
	}

	/**
	 * 現在設定されているリンク処理を取得する<br>
	 * @return 現在設定されているリンク処理のパターンリスト（未設定ならnull）
	 */
	public LinkPattern[] getLinkPattern(){
		// Returns null both when no list was ever set and when the list is empty, never an empty
		// array.
		LinkPattern[] patternList = null;
		if( mLinkPattern != null ){
			final int size = mLinkPattern.size();
			if( size >= 1 ){
				patternList = new LinkPattern[size];
				for( int i = 0; i < size; i ++ ){
					patternList[i] = mLinkPattern.get(i);
				}
			}
		}

		return patternList;
	}

	/**
	 * コンテンツ、リンクのクリック時に呼ばれる処理を登録する。
	 * @param listener コンテンツ、リンククリックのイベントハンドリング
	 */
	public void setOnEmojiWebViewActionListener(OnEmojiWebViewActionListener listener){
		mOnEmojiWebViewActionListener = listener;
	}

	/**
	 * While this is null, link clicks fall back to the base WebViewClient and long presses are not
	 * consumed.
	 */
	private OnEmojiWebViewActionListener	mOnEmojiWebViewActionListener;

	/**
	 * WebView破棄時に呼ばれる
	 */
    @Override
    public void destroy() {
        // After the WebView is destroyed, the source, scale and contents-click flag return to
        // their defaults; the listener and link patterns are not cleared.
        super.destroy();
        initializeValues();
    }


	/**
	 * ##############################################
	 * 以下WebViewとEmojiWebViewのインターフェースを合わせるための
	 * サプレッサ処理
	 * #############################################
	 */
    @Override
    public void loadDataWithBaseURL(String baseUrl, String data,
                                    String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
	public void loadUrl( String url, Map<String, String> additionalHttpHeaders ){
	    super.loadUrl(url, additionalHttpHeaders);
	}

    @Override
	public void loadData(String data, String mimeType, String encoding){
	    super.loadData(data, mimeType, encoding);
	}

    @Override
	public void loadUrl(String url){
	    super.loadUrl(url);
	}


    /**
     * 以下、内部用メソッドリスト<br>
     * ************************
     */

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void initialize(){
		///////////////////////////////////
		//generic settings
		getSettings().setJavaScriptEnabled(true);
	    getSettings().setSupportZoom(false);
	    // The click listener does nothing; taps on links and content images are handled in
	    // EmojiWebViewClient.shouldOverrideUrlLoading.
	    setOnClickListener( mClickListener );
	    setOnLongClickListener( mLongClickListener );
	    setWebViewClient(new EmojiWebViewClient());
	    setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	    if(CommonDef.ASYNC_TASK_EXEC_SERIAL){
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    }

		//////////////////////
		// initialize values
		initializeValues();

		//////////////////////////
		//defaultScale RESET
		setInitialScale( mDefaultScale );
	}

	private void initializeValues(){
		mHtmlSource = "";
		// The default scale is screen density as a percentage, the same fallback setScale uses for
		// non-positive input.
		mDefaultScale = (int)(getResources().getDisplayMetrics().density * 100);
		// Contents clicks start enabled, so by default images are wrapped in dummy-URL anchors.
		mEnableContentsClick = true;
	}


	/**
	 * コンテンツID → バイナリ埋め込み置換
	 * @param srcHtml
	 * @return
	 */
	private String convertId2Data(String srcHtml){
		// A token is [;D followed by exactly 16 letters or digits, then ]; anything else is left
		// as text.
		final Pattern pattern = Pattern.compile("\\[;D([0-9a-zA-Z]{16})\\]"); //IDは英数字16桁
		final Matcher matcher = pattern.matcher(srcHtml);

		// Replacements go into a copy while the matcher scans the unchanged source, so match
		// positions stay valid.
		String htmlWithData = srcHtml;
		final EmojiApiHelper helper = EmojiApiHelper.getInstance();
		// Cleared on every render so that image mappings from the previous page cannot resolve a
		// long press.
		mContentIdByImage.clear();

		if(mEnableContentsClick){
			while(matcher.find()){
				final String id = matcher.group(1); //"[;D" + id + "]"の形式で取得
				final String data = helper.getContentsData(id, ID_LIBRARY);
				// Keyed by the full data URI because a long press on the image can report the
				// image source instead of the dummy link.
				mContentIdByImage.put("data:image/gif;base64," + data, id);
				// String.replace substitutes every occurrence, so an ID that appears twice is
				// fully replaced on its first match. The second match fetches the data again but
				// finds nothing left to replace.
				htmlWithData = htmlWithData.replace("[;D" + id + "]", A_HEADER + DUMMY_URL + id + A_FOOTER + IMG_HEADER + data + IMG_FOOTER + A_FOOTER2);
			}
		}
		else{
			while(matcher.find()){
				final String id = matcher.group(1); //"[;D" + id + "]"の形式で取得
				final String data = helper.getContentsData(id, ID_LIBRARY);
				htmlWithData = htmlWithData.replace("[;D" + id + "]", IMG_HEADER + data + IMG_FOOTER);
			}
		}
		return htmlWithData;
	}

	/**
	 * リンク処理としてのアクションパターンを追加する。
	 * 全ての処理は置換方式で行う
	 * @param srcHtml コンテンツ置換したHTML
	 * @return リンク処理パターンのアクションを追加したHTML
	 */
	private String addLinkPattern(String srcHtml){
		// Without patterns the input is returned unchanged.
		if( mLinkPattern == null || mLinkPattern.size() < 1 ){
			return srcHtml;
		}

		////////////////////////
		//リンク処理パターン抽出
		String htmlWithData = srcHtml;

		// Patterns run in list order, each over the previous one's output. Text linked by an
		// earlier pattern then sits inside an anchor and is skipped by later patterns.
		for( LinkPattern link : mLinkPattern ){
			final Pattern pattern = link.pattern;
			final Matcher matcher = pattern.matcher(htmlWithData);
			final StringBuffer linked = new StringBuffer();
			while(matcher.find()){
				// Text inside a tag or an anchor (an emoji's own link too) is left as it is.
				final String before = htmlWithData.substring(0, matcher.start()).toLowerCase();
				// Example: in <a href="x">go</a> go, the first go has <a after the last </a> in
				// its prefix and is skipped, and the second is linked. A match on x inside the
				// href is skipped because an open < follows the last >.
				if( before.lastIndexOf('<') > before.lastIndexOf('>') || before.lastIndexOf("<a ") > before.lastIndexOf("</a>") ){
					continue;
				}
				// The matched text serves as both href and link text, e.g. abc becomes <a
				// href="abc">abc</a>.
				String hitText =  matcher.group(0); //マッチングした文字列全体
				// quoteReplacement keeps any $ or backslash in the match literal instead of
				// reading it as a group reference.
				matcher.appendReplacement(linked, Matcher.quoteReplacement(
								A_HEADER + hitText + A_FOOTER + hitText + A_FOOTER2));
			}
			// appendTail adds the text after the last replaced match; with no matches the result
			// equals the input.
			htmlWithData = matcher.appendTail(linked).toString();
		}
		return htmlWithData;
	}

	/**
	 * コンテントのダミーURLからコンテントIDを抜き出す
	 * @param url
	 * @return コンテントID or null
	 */
    private String checkDummyUrl(String url){
    	// Returns null for a null URL or for one without the dummy prefix plus a 16-character ID.
    	// find is used, so the prefix may appear anywhere in the URL.
    	String dcloudId = null;
    	if( url == null ){
    		return dcloudId;
    	}
		final Pattern pattern =  Pattern.compile(DUMMY_URL + "([0-9a-zA-Z]{16})"); //IDは英数字16桁
		Matcher matcher = pattern.matcher(url);
		if( matcher.find() ){
			dcloudId = matcher.group(1);
		}
		return dcloudId;
    }


    private View.OnClickListener mClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {

		}
    };

    private View.OnLongClickListener mLongClickListener = new View.OnLongClickListener(){
		@Override
		public boolean onLongClick(View v) {
			boolean bConsumed = false;
			// The cast holds because initialize registers this listener only on this view.
			final WebView webView = (WebView)v;
			final HitTestResult hr = webView.getHitTestResult();
			final String url = hr.getExtra();
			// The hit-test extra is tried first as a dummy link, then as an image data URI
			// recorded by convertId2Data.
			String dcloudId = checkDummyUrl(url);
			if(dcloudId == null && url != null){
				dcloudId = mContentIdByImage.get(url);
			}
			if(dcloudId != null){
	    		if(mOnEmojiWebViewActionListener != null){
	    			DcloudContentData content = new DcloudContentData(dcloudId);
	    			bConsumed = mOnEmojiWebViewActionListener.onContentsLongClick( content );
	    		}
	    	}
			else{
				// Plain links are reported only for anchor hit types; a long press elsewhere
				// returns false.
				int type = hr.getType();
				if( type == HitTestResult.ANCHOR_TYPE || type == HitTestResult.SRC_ANCHOR_TYPE ){
					if(mOnEmojiWebViewActionListener != null){
						// -1 is passed because no pattern position is tracked.
						bConsumed = mOnEmojiWebViewActionListener.onLinkLongClick( -1, url );
					}
				}
			}

			return bConsumed;
		}
    };

    private class EmojiWebViewClient extends android.webkit.WebViewClient{

    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url){
			// Starts as consumed, so a dummy URL is never loaded even without a listener; the
			// return value of onContentsClick is ignored.
			boolean bConsumed = true;
    		String dcloudId = checkDummyUrl(url);
    		if(dcloudId != null){
	    		if(mOnEmojiWebViewActionListener != null){
	    			DcloudContentData content = new DcloudContentData(dcloudId);
	    			mOnEmojiWebViewActionListener.onContentsClick( content );
	    		}
	    	}
			else{
				boolean bRet = false;
				if(mOnEmojiWebViewActionListener != null){
					bRet = mOnEmojiWebViewActionListener.onLinkClick( -1, url );
				}
				// When the listener does not consume the click, the decision goes to the base
				// WebViewClient.
				if(bRet == false){
					bConsumed = super.shouldOverrideUrlLoading( view, url );
				}
			}
    		return bConsumed;
    	}

    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon){

    	}

    	@Override
    	public void onPageFinished(WebView view, String url){

    	}

    	@Override
    	public void onFormResubmission(WebView view, Message dontResend,
    									Message resend){

    	}

    	@Override
    	public void onLoadResource(WebView view, String url){

    	}

    	@Override
    	public void onReceivedError(WebView view, int errorCode,
    									String description, String failingUrl){

    	}

    	@Override
    	public void onReceivedHttpAuthRequest(WebView view,
    									HttpAuthHandler handler, String host, String realm){

    	}

    	@Override
    	public void onReceivedSslError(WebView view, SslErrorHandler handler,
    										SslError error){

    	}

    	@SuppressLint("NewApi")
    	@Override
    	public void onScaleChanged(WebView view, float oldScale, float newScale){
    		return;
    	}

    	@Override
    	public void onTooManyRedirects(WebView view, Message cancelMsg,
    			Message continueMsg){

    	}

    	@SuppressLint("NewApi")
		@Override
    	public void onUnhandledKeyEvent(WebView view, KeyEvent event){

    	}
    }

    /**
     * Injects scripts by regex on the first body tags. HTML without a lowercase or uppercase <body
     * tag passes through unchanged.
     */
    private String addBlinkScript(String orgHtml){

    	final String blinkScript = "<script>function blinkText(){ var blinkObject=document.getElementsByTagName(\"blink\");for( var i = 0; i < blinkObject.length; i ++){   if( blinkObject[i].style.visibility != 'hidden')\tblinkObject[i].style.visibility= 'hidden';   else         blinkObject[i].style.visibility= 'visible';}}</script>";
    	final String marqueeScript = "<script>var marqueeArray = document.getElementsByTagName('marquee');if(marqueeArray != null && marqueeArray.length > 0 ){\tvar cssAnimation = document.createElement('style'); \tcssAnimation.type = 'text/css'; \tfor( var i = 0; i < marqueeArray.length; i ++ )\t{ \t\tvar parent = marqueeArray[i].parentNode; \t\tif(parent.nodeName == 'DIV' || parent.nodeName == 'div' ){ \t\t\tif(parent.hasOwnProperty('align')){ \t\t\t\tparent.align = undefined; \t\t\t} \t\t}\t   var innerHTML = marqueeArray[i].innerHTML;\t   marqueeArray[i].innerHTML = '';\t   var spanElement = document.createElement('span');\t   spanElement.innerHTML = innerHTML;\t   spanElement = marqueeArray[i].appendChild(spanElement);\t   var innerWidth = spanElement.offsetWidth;\t   var scrollWidth = marqueeArray[i].offsetWidth;\t  if( innerWidth < scrollWidth )\t  {\t\t\tvar scrollLeft = scrollWidth + 'px';\t\t\tvar scrollRight = ( - innerWidth) + 'px';\t\t\tvar behavior = 'normal';\t\t\tif( marqueeArray[i].behavior == 'alternate')\t\t\t{\t\t\t\tscrollLeft = '0px';\t\t\t\tscrollRight = (scrollWidth - innerWidth) + 'px';\t\t\t\tbehavior = 'alternate';\t\t\t}\t\t\tvar rules = document.createTextNode('@-webkit-keyframes slider'+i+' {'+ \t\t\t'0% { text-indent: '+scrollLeft+'; }'+ \t\t\t'100% { text-indent: '+scrollRight+'; }'+ \t\t\t'}'); \t\t\tcssAnimation.appendChild(rules); \t\t\tvar style = document.createTextNode('.slider'+i+' {'+ \t\t\t\t'-webkit-animation-name: slider'+i+';'+ \t\t\t\t'-webkit-animation-timing-function: linear;'+ \t\t\t\t'-webkit-animation-duration:3s;'+ \t\t\t\t'-webkit-animation-iteration-count: infinite;'+ \t\t\t\t'-webkit-animation-direction: '+behavior+';'+ \t\t\t\t'margin: 0;'+ \t\t\t\t'padding: 0;'+ \t\t\t\t'overflow: hidden;'+ \t\t\t\t'display: inline-block;'+ \t\t\t\t'white-space: nowrap;'+ \t\t\t'}'); \t \t\tcssAnimation.appendChild(style);\t\tmarqueeArray[i].className= 'slider'+i;\t  }\t}\tdocument.getElementsByTagName(\"head\")[0].appendChild(cssAnimation); }</script>";
    	String html;
    	// Rewrites the opening tag name and keeps its attributes, adding an onload that calls
    	// blinkText every 500 ms. blinkText toggles the visibility of every blink element.
    	html = orgHtml.replaceFirst("<((body)|(BODY))", "<body onload=\"setInterval('blinkText()', 500)\"");
    	// The previous line already lowercased the tag, so this match finds it and defines
    	// blinkText just before the body.
    	html = html.replaceFirst("<body", blinkScript + "<body"); //安全のため＜body＞にする

    	// Placed before the closing body tag so the marquee elements exist when the script runs.
    	// Each marquee narrower than its box becomes a looping 3-second CSS keyframe animation,
    	// which alternates direction when behavior is alternate.
    	if(Build.VERSION.SDK_INT >= 14){	///14以降マーキー対応
    		html = html.replaceFirst("</((body)|(BODY))>", marqueeScript + "</body>");
    	}
    	return html;
    }

    // add viewport tag
    @SuppressLint("DefaultLocale")
    @SuppressWarnings("unused")
	private String addViewportMeta(String orgHtml) {
    	final String viewportTag = "<meta name=\"viewport\" content=\"width=device-width, user-scalable=yes, initial-scale=1\" />";

    	if (orgHtml.contains("head")) {

    		return orgHtml.replaceFirst("</head>", viewportTag + "</head>");
    	}else{
    		return "<head>" + viewportTag + "</head>" + orgHtml;
    	}
    }
}
