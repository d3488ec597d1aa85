/*
 * Shows HTML or plain text with emoji, images, links, marquees and horizontal rules as a vertical
 * stack of child views. The string setters store the source with its type, clear the current
 * children and parse the text into spans with EmojiHtml.fromHtml, while setText takes spans
 * directly and regenerates the HTML source from them. assembleInsideViewWithSpanned then cuts the
 * spans at marquee and rule blocks into plain, marquee and rule children. Changing scale, line
 * spacing or content-click permission re-runs the matching setter on the stored source. One
 * Handler drives redraw ticks and child refreshes, and taps reach the registered listener through
 * span watchers and LinkTouchMovementMethod.
 */
package com.fensafen.dcloud.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * テキストを表示するViewです。
 * 
 * マルチパートデータを入力することにより、絵文字などを含んだ文字列を表示することができます。
 */
public class EmojiTextView extends LinearLayout {
	// ハンドラーメッセージ
	private final static int MSG_EMOJIDISPLAY_INVALIDATE = 1;
    /**
     * Handler message codes: invalidate is the 100 ms redraw tick, set-image is the code handed to
     * each GifDrawableWrapper along with the handler and refreshes every text child, and marquee
     * refreshes marquee children only.
     */
    private final static int MSG_EMOJIDISPLAY_SETIMG = 2;
    private final static int MSG_EMOJIDISPLAY_MARQUEE = 3;

	/**
	 * Library identifier passed to GifDrawableWrapper at each of the three places this view
	 * creates one.
	 */
	private final static String ID_LIBRARY = "com.fensafen.dcloud.sdk.emojitextview";
	// 文字の種類 : なし
	private static final int EMOJIDISPLAY_SOURCETYPE_NONE = 0;
	// 文字の種類 : プレーン
	private static final int EMOJIDISPLAY_SOURCETYPE_PLAIN = 1;
	// 文字の種類 : html
	private static final int EMOJIDISPLAY_SOURCETYPE_HTML = 2;
	// 文字サイズ
	private final static float mFontSize = EmojiEditText.TEXT_SIZE_TABLE[3];
	// コンテキスト
	private Context mContext = null;
	// 表示内容ソース
	private String mSource = "";
	// 表示内容種類
	private int mSourceType = EMOJIDISPLAY_SOURCETYPE_NONE;
	// 拡大率
	private float mScale = (float) 1.0;
	// リンク正規表現リスト
	private ArrayList<LinkPattern> mLinkPattern = new ArrayList<LinkPattern>();
	// アニメーション
	private boolean mAnimating = true;
	// 行間
	private float mLineSpaceAdd = (float) 0.0;
	// コンテンツクリック許可
	private boolean mEnableContentsClick = true;
	// 背景色(HTML)
	private String mHtmlBGColor = null;


	
	// ---------------------- Image Handlers BEGIN -------------------------------------------
	// bodyタグの背景色取得
	private EmojiHtml.MultiMediaHandler mExternalHandle = new EmojiHtml.MultiMediaHandler() {
		// Records the bgcolor attribute of an opening body tag into mHtmlBGColor and reports the
		// tag as handled, while a closing body tag and any other tag return false.
		// assembleInsideView resets the color to null before parsing, so a document without a body
		// color leaves none behind. The color is applied to the children only at the end of
		// assembleInsideViewWithSpanned.
		public boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes) {
			boolean ret = false;
			if(tag.toLowerCase().equals("body")) {
				if ( opening ) {
					mHtmlBGColor = attributes.getValue("", "bgcolor");
					ret = true;
				}
			}
			return ret;
		}
	};
	// イメージ用ゲッター
	private EmojiHtml.ImageGetter mImageGetter = new EmojiHtml.ImageGetter() {
	    private static final String IMGSRC_KIND_BASE64 = "base64,";
		@Override
		public Drawable getDrawable(String source) {
			int densityDpi = getResources().getDisplayMetrics().densityDpi;
			GifDrawableWrapper gdw = new GifDrawableWrapper(-1, -1, densityDpi, (float) (1.0 * mScale), mEmojiDisplayHandler, MSG_EMOJIDISPLAY_SETIMG, ID_LIBRARY);
			if(source.startsWith("file://")) {
                File f = new File(source.substring(7));
                gdw.setGifDataByFile(f);
            } else if(source.startsWith("data:image/")) {
                // data:image/jpeg,base64,/9j/4AAQS...
                int pos = source.indexOf(IMGSRC_KIND_BASE64);
                String base64Data = source.substring(pos + IMGSRC_KIND_BASE64.length());
                gdw.setGifDataByBase64(base64Data);
            } else {
				gdw.setGifDataByUrl(source);
			}
			mAnimating = true;
			Message sndmsg = mEmojiDisplayHandler.obtainMessage(MSG_EMOJIDISPLAY_INVALIDATE);
			mEmojiDisplayHandler.sendMessage(sndmsg);
			return gdw;
		}
	};
	private DCloudImageConverter.DCloudImageGetter mDcloudImageGetter = new DCloudImageConverter.DCloudImageGetter() {
		@Override
		public GifDrawableWrapper getDrawable(String dcloudId) {
			GifDrawableWrapper gdw = null;
			// Returns null unless the id has exactly DCLOUD_ID_LENGTH characters. A valid id gets
			// a wrapper that starts loading through setGifDataAsyncById and also starts the redraw
			// loop.
			if(dcloudId != null && dcloudId.length() == DCloudImageConverter.DCLOUD_ID_LENGTH) {
				int densityDpi = getResources().getDisplayMetrics().densityDpi;
				gdw = new GifDrawableWrapper(-1, -1, densityDpi, (float) (1.0 * mScale), mEmojiDisplayHandler, MSG_EMOJIDISPLAY_SETIMG, ID_LIBRARY);
				gdw.setGifDataAsyncById(dcloudId);				
				mAnimating = true;
				Message sndmsg = mEmojiDisplayHandler.obtainMessage(MSG_EMOJIDISPLAY_INVALIDATE);
				mEmojiDisplayHandler.sendMessage(sndmsg);
			}
			return gdw;
		}
	};
	private EmojiSpans.ClickWatcher mClickWatcher = new EmojiSpans.ClickWatcher() {
		@Override
		public void onContentsClick(View v, String dcloudId) {
			// The listener's boolean result is not read, and with no listener set the tap is
			// dropped. The long-click path below works the same way.
			if(mOnEmojiTextActionListener != null) {
				DcloudContentData contentData = new DcloudContentData(dcloudId);
				mOnEmojiTextActionListener.onContentsClick(contentData);
			}
		}
		@Override
		public void onContentsLongClick(View v, String dcloudId) {
			if(mOnEmojiTextActionListener != null) {
				DcloudContentData contentData = new DcloudContentData(dcloudId);
				mOnEmojiTextActionListener.onContentsLongClick(contentData);
			} 
		}
	};
	private EmojiSpans.LinkWatcher mLinkWatcher = new EmojiSpans.LinkWatcher() {
		@Override
		public void onLinkClick(View v, String url, Object o) {
			if(mOnEmojiTextActionListener != null) {
				// Finds which registered pattern produced the link. The span carries the Pattern
				// object, which is compared by identity with each entry of mLinkPattern. The index
				// stays -1 when the span carries no Pattern or that Pattern is no longer
				// registered, and if the same Pattern is registered twice the last index wins.
				int index = -1;
				if(o instanceof Pattern) {
					Pattern lp  = (Pattern)o;
					for (int i=0; i<mLinkPattern.size(); i++) {
						if (lp == mLinkPattern.get(i).pattern) {
							index = i;
						}
					}
				}
				mOnEmojiTextActionListener.onLinkClick(index, url);
			} 
		}
		@Override
		public void onLinkLongClick(View v, String url, Object  o) {
			if(mOnEmojiTextActionListener != null) {
				// Same identity lookup as onLinkClick, reported as a long click.
				int index = -1;
				if(o instanceof Pattern) {
					Pattern lp  = (Pattern)o;
					for (int i=0; i<mLinkPattern.size(); i++) {
						if (lp == mLinkPattern.get(i).pattern) {
							index = i;
						}
					}
				}
				mOnEmojiTextActionListener.onLinkLongClick(index, url);
			} 
		}
	};
	// ---------------------- Image Handlers END -------------------------------------------
	// Drawableイメージ再描画用Handler
	private Handler mEmojiDisplayHandler = new Handler(){
		public void handleMessage(Message msg) {
			int what = msg.what;
			// Removing pending messages with the same code first collapses bursts. For example, if
			// three set-image messages are queued, handling the first removes the other two, so
			// the children are refreshed once instead of three times.
			removeMessages(what);
			switch (what) {
            case MSG_EMOJIDISPLAY_INVALIDATE:
				// While mAnimating is true this case re-posts itself every 100 ms and invalidates
				// this layout, forming the redraw loop. stopAnimation clears the flag, so the next
				// tick ends the loop.
				if ( mAnimating == true ) {
					Message sndmsg = mEmojiDisplayHandler.obtainMessage(MSG_EMOJIDISPLAY_INVALIDATE);
					mEmojiDisplayHandler.sendMessageDelayed(sndmsg, 100);
					EmojiTextView.this.invalidate();
				}
				break;
			case MSG_EMOJIDISPLAY_SETIMG:
				// Hands each marquee and plain child its own text again through setCharSequence so
				// it is laid out anew. Rule views hold no text and are skipped.
				for (int i=0; i<getChildCount(); i++) {
					View child = getChildAt(i);
					if(child instanceof EmojiDisplayViews.EmojiMarqueeView) {
						EmojiDisplayViews.EmojiMarqueeView t = (EmojiDisplayViews.EmojiMarqueeView) child;
						t.setCharSequence(t.getText());
					} else if(child instanceof EmojiDisplayViews.EmojiHrView) {
						// 横線は再設定不要
					} else if(child instanceof EmojiDisplayViews.EmojiPlainView) {
						EmojiDisplayViews.EmojiPlainView t = (EmojiDisplayViews.EmojiPlainView) child;
						t.setCharSequence(t.getText());
					} 
				}
				break;
			case MSG_EMOJIDISPLAY_MARQUEE:
				// Posted 500 ms after each marquee view is added; it re-sets the text of marquee
				// children only.
				for (int i=0; i<getChildCount(); i++) {
					View child = getChildAt(i);
					if(child instanceof EmojiDisplayViews.EmojiMarqueeView) {
						EmojiDisplayViews.EmojiMarqueeView t = (EmojiDisplayViews.EmojiMarqueeView) child;
						t.setCharSequence(t.getText());
					}
				}
				break;
			}
		}
	};
	// アクションリスナー
	OnEmojiTextViewActionListener mOnEmojiTextActionListener;
	
	
	
	public EmojiTextView(Context context) {
		super(context);
		// Both constructors share initilaize, which also sets the starting scale to the display
		// density.
		initilaize(context);
	}

	public EmojiTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initilaize(context);
	}

		
	/**
	 * Callbacks for taps and long presses on content images and links. linkIndex is the position
	 * of the matching pattern in the list given to setLinkPattern, or -1. The returned booleans
	 * are not read by this view.
	 */
	public interface OnEmojiTextViewActionListener {
		boolean onContentsClick(DcloudContentData dcloudContentData);
		boolean onContentsLongClick(DcloudContentData dcloudContentData);
		boolean onLinkClick(int linkIndex, String url);
		boolean onLinkLongClick(int linkIndex, String url);
	}
	
	/**
	 * マルチパートデータの設定を行います。
	 * 
	 * HTMLを含む場合はHTML形式、含まない場合はプレーン形式として保持します。
	 * 
	 * @param mime マルチパートデータ
	 */
	public void setMultiPartData(byte[] mime) {
		// HTML conversion is tried first, and only an empty HTML result falls back to plain
		// conversion. Both paths render through assembleInsideView.
		cleanupViews();
		mSource = EmojiConverter.multi2html(mime);
		if ( mSource.length() > 0 ) {
			mSourceType = EMOJIDISPLAY_SOURCETYPE_HTML;	
			assembleInsideView(mSource);
		} else {
			mSource = EmojiConverter.multi2plain(mime);
			mSourceType = EMOJIDISPLAY_SOURCETYPE_PLAIN;	
			assembleInsideView(mSource);
		}
	}
	
	/**
	 * マルチパートデータを取得します。
	 * プレーン/HTMLどちらかの形式から作成されます。
	 * 
	 * @return マルチパートデータ
	 */
	public byte[] getMultiPartData() {
		// Converts the stored source back according to its type. Before any text is set the type
		// is NONE and the result is null.
		byte[] multi = null;
		switch (mSourceType) {
		case EMOJIDISPLAY_SOURCETYPE_PLAIN:
			multi = EmojiConverter.plain2multi(mSource);
			break;
		case EMOJIDISPLAY_SOURCETYPE_HTML:
			multi = EmojiConverter.html2multi(mSource);
			break;
		}
		return multi;
	}

	/**
	 * HTML形式の文字列を設定します。
	 * HTML内に絵文字などが含まれる場合、表示が変わります。
	 * @param html HTML形式の文字列
	 */
	public void setHtmlText(String html) {
		// A null argument is treated as empty. An empty source leaves the view with no children
		// but still records the HTML type.
		String s = (html == null) ? "" : html;	
		cleanupViews();
		mSourceType = EMOJIDISPLAY_SOURCETYPE_HTML;
		mSource = new String(s);
		if ( mSource.length() > 0 ) {
			assembleInsideView(mSource);
		}
	}
	
	/**
	 * HTML形式の文字列を取得します
	 * 表示されている内容がプレーン形式であるときは、HTMLに変換されます
	 * 
	 * @return HTML形式の文字列
	 */
	public String getHtmlText() {
		// Returns "" while the type is NONE.
		String html = "";
		switch (mSourceType) {
		case EMOJIDISPLAY_SOURCETYPE_PLAIN:
			html = EmojiConverter.plain2html(mSource);
			break;
		case EMOJIDISPLAY_SOURCETYPE_HTML:
			html = EmojiConverter.html2html(mSource);
			break;
		}
		return html;
	}

	/**
	 * プレーン形式の文字列を設定します。
	 * 
	 * 表示時にはHTMLの特殊文字(&amp; &gt; &lt; &quot;)がエスケープされます。
	 * 
	 * @param text プレーン形式の文字列
	 */
	public void setPlainText(String text) {
		// The unescaped text is stored as the source, so getPlainText and later re-renders start
		// from the original; only the copy passed to the renderer is escaped. Line breaks, with or
		// without a carriage return, become br tags. Example: "a<b\r\nc" renders as "a&lt;b<br>c".
		String s = (text == null) ? "" : text;	
		cleanupViews();
		mSourceType = EMOJIDISPLAY_SOURCETYPE_PLAIN;
		mSource = new String(s);
		if ( mSource.length() > 0 ) {
			// The "&" must be escaped first. Otherwise the "&" of entities added later would be
			// escaped again: "<" would turn into "&lt;" and then into "&amp;lt;".
			s = s.replaceAll("&", "&amp;");
			s = s.replaceAll(">", "&gt;");
			s = s.replaceAll("<", "&lt;");
			s = s.replaceAll("\"", "&quot;");
			s = s.replaceAll("\r?\n", "<br>");
			assembleInsideView(s);
		}
	}
	
	/**
	 * プレーン形式の文字列を取得します。
	 * 
	 * 表示されている内容がHTML形式であった場合は、プレーン形式に変換されて取得されます。
	 * 
	 * @return プレーン形式の文字列
	 */
	public String getPlainText() {
		// With type NONE the raw source, "" initially, is returned unconverted.
		String text = mSource;
		switch (mSourceType) {
		case EMOJIDISPLAY_SOURCETYPE_PLAIN:
			text = EmojiConverter.plain2plain(mSource);
			break;
		case EMOJIDISPLAY_SOURCETYPE_HTML:
			text = EmojiConverter.html2plain(mSource);
			break;
		}
		return text;
	}
	
	public void setText(CharSequence text) {
		// Renders an already styled sequence without parsing a string. The stored source is
		// regenerated as HTML from these spans, so getters and later re-renders treat it as HTML.
		// Plain input is wrapped in a SpannableStringBuilder first. mHtmlBGColor is cleared so a
		// color from an earlier HTML document is not applied.
		cleanupViews();
		// DCloudImageSpan内でnull Drawableとなっているものはインスタンスを作成しておく
		if (!(text instanceof Spannable)) {
			text = new SpannableStringBuilder(text);
		}
		Spannable spannableText = (Spannable)text;
		EmojiSpans.DCloudImageSpan[] dcloudSpan = spannableText.getSpans(0, text.length(), EmojiSpans.DCloudImageSpan.class);
		for(EmojiSpans.DCloudImageSpan span: dcloudSpan) {
			// Image spans without a drawable get an empty wrapper at the current scale, wired to
			// the display handler, before the text is serialized to HTML.
			if(span.getDrawable() == null) {
				int densityDpi = getResources().getDisplayMetrics().densityDpi;
				GifDrawableWrapper frame = new GifDrawableWrapper(-1, -1, densityDpi, (float) (1.0 * mScale), mEmojiDisplayHandler, MSG_EMOJIDISPLAY_SETIMG, ID_LIBRARY);
				span.setFrameSet(frame);
			}
		}
		mSource = EmojiHtml.toHtml((Spanned)text, EmojiEditText.TEXT_SIZE_TABLE);
		mSourceType = EMOJIDISPLAY_SOURCETYPE_HTML;
		mHtmlBGColor = null;
		assembleInsideViewWithSpanned(text);			
	}
	
	public CharSequence getText() {
		// Builds a new spanned copy on each call by parsing mSource with the same reader and image
		// getter used for display. Images it meets start the redraw loop just as a render does.
		CharSequence text = EmojiHtml.fromHtml(
				mSource, mImageGetter, null, mExternalHandle, mClickWatcher, 
				EmojiApiHelper.getInstance().getHtmlParser(), 
				EmojiEditText.TEXT_SIZE_TABLE, mScale, false);
		return text;
	}
	/**
	 * 文字サイズの拡大率を設定します。
	 * 
	 * @param scale 拡大率
	 */
	public void setScale(float scale) {
		// A zero or negative scale falls back to the display density, the same default set at
		// construction. An unchanged value skips the re-render.
		if(scale <= (float)0.0) {
			scale = getResources().getDisplayMetrics().density;
		}
		if (mScale != scale) {
			mScale = scale;
			if ( mSourceType == EMOJIDISPLAY_SOURCETYPE_HTML ) {
				setHtmlText(mSource);
			} else if ( mSourceType == EMOJIDISPLAY_SOURCETYPE_PLAIN ) {
				setPlainText(mSource);	
			}
		}
	}
	
	/**
	 * 文字サイズの拡大率を取得します。
	 * 
	 * @return 拡大率
	 */
	public float getScale() {
		return mScale;
	}
	
	/**
	 * 背景色を設定します。
	 */
	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
	}
	
	/**
	 * 背景を設定します。
	 */
	@Override
	public void setBackgroundDrawable(Drawable d) {
		super.setBackgroundDrawable(d);
	}
	
	/**
	 * 背景を設定します。
	 */
	@Override
	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
	}
	
	/**
	 * 背景を取得します。
	 */
	@Override
	public Drawable getBackground() {
		return super.getBackground();
	}

	/**
	 * 行間を設定します。
	 * 
	 * @param add 設定値(pixel)
	 * @param mult 設定値(文字高さ × mult)
	 */
	public void setLineSpacing(float add, float mult) {
		// The stored spacing is one added amount: add plus mult times the scaled font size,
		// clamped at zero. Example: with a scaled font size of 30, add 2 and mult 0.5 give 17,
		// while add -20 and mult 0.5 give -5, stored as 0. Only a changed value re-renders the
		// current source.
		float sum = add + mFontSize * mScale * mult;
		if (sum <(float) 0.0) {
			sum = (float)0.0;
		}
		if (mLineSpaceAdd != sum) {
			mLineSpaceAdd = sum;
			if ( mSourceType == EMOJIDISPLAY_SOURCETYPE_HTML ) {
				setHtmlText(mSource);
			} else if ( mSourceType == EMOJIDISPLAY_SOURCETYPE_PLAIN ) {
				setPlainText(mSource);	
			}
		}
	}
	/**
	 * コンテンツクリックを有効にします。
	 * 
	 * @param enabled true で有効 / false で無効
	 */
	public void setEnableContentsClick(boolean enabled) {
		// Re-renders only on change. With clicks disabled, assembleInsideViewWithSpanned strips
		// content click spans, and when no link patterns exist either, getLinkTouchMM gives the
		// children no movement method.
		if (mEnableContentsClick != enabled) {
			mEnableContentsClick = enabled;
			if ( mSourceType == EMOJIDISPLAY_SOURCETYPE_HTML ) {
				setHtmlText(mSource);
			} else if ( mSourceType == EMOJIDISPLAY_SOURCETYPE_PLAIN ) {
				setPlainText(mSource);	
			}
		}
	}
	
	/**
	 * コンテンツクリック許可設定を取得します。
	 * 
	 * @return true で有効 / false で無効
	 */
	public boolean getEnableContentsClick() {
		return mEnableContentsClick;
	}
	
	/**
	 * インサートリンクの正規表現パターン設定を行います。
	 * 表示されるリンクの色/下線などをパターン別に設定できます。
	 * 
	 * @param patternList パターン リスト
	 */
	public void setLinkPattern(LinkPattern[] patternList) {
		// Each entry is copied into a new LinkPattern, skipping null entries and entries without a
		// pattern, while the Pattern object itself is shared so link clicks can find their index
		// by identity. The list is read only at the next render, so set it before the text.
		mLinkPattern.clear();
		if (patternList != null) {
			int max = patternList.length;
			for(int i=0; i<max; i++) {
				if(patternList[i] != null && patternList[i].pattern != null) {
					LinkPattern lpi = new LinkPattern(patternList[i].pattern,
							patternList[i].color, patternList[i].under);
					mLinkPattern.add(lpi);
				}
			}
		}
	}
	
	/**
	 * インサートリンクの正規表現パターン取得をします。
	 * 
	 * @return パターン リスト
	 */
	public LinkPattern[] getLinkPattern() {
		// Returns null when no patterns are registered; otherwise returns a new array holding the
		// stored LinkPattern objects themselves.
		LinkPattern[] patternList = null;
		int cnt = mLinkPattern.size();
		if(cnt > 0) {
			patternList = new LinkPattern[cnt];
			for(int i=0; i<cnt; i++) {
				patternList[i] = mLinkPattern.get(i); 
			}
			return patternList;
		}
		return patternList;
	}
	/**
	 * アニメーション有効を再開します。
	 */
	public void startAnimation() {
		// Restarts the redraw loop at once and resumes every marquee child.
		mAnimating = true;			
		Message sndmsg = mEmojiDisplayHandler.obtainMessage(MSG_EMOJIDISPLAY_INVALIDATE);
		mEmojiDisplayHandler.sendMessage(sndmsg);
		setMarqueeAnimation(true);			
	}
	
	/**
	 * アニメーション無効にします。
	 */
	public void stopAnimation() {
		// Clearing the flag ends the redraw loop at its next tick, and marquee children are paused
		// directly.
		mAnimating = false;	
		setMarqueeAnimation(false);			
	}
	
	/**
	 * 内部アクションのリスナーを設定します。
	 * プレーン/HTMLどちらに対しても、リンクタグや画像タグに動作が割りあてられている場合、
	 * 動作イベントが伝播されます。
	 * 
	 *@see {@link OnEmojiTextViewActionListener OnEmojiTextViewActionListener}
	 */
	public void setOnEmojiTextViewActionListener(OnEmojiTextViewActionListener listener) {
		// A null listener drops taps.
		mOnEmojiTextActionListener = listener;
	}

	/**
	 * インスタンスを無効にします。
	 * 利用しなくなったインスタンスを削除するために呼び出してください。
	 */
	public void destroy() {
		// After this the type is NONE, so getMultiPartData returns null, getHtmlText returns ""
		// and getPlainText returns "".
		cleanupViews();
		mContext = null;
		mSource = "";
		mSourceType = EMOJIDISPLAY_SOURCETYPE_NONE;
	}

    
	/**
	 * フレームワークからの呼び出しです。
	 * ライフサイクルまたはOS再起動の兼ね合いで呼ばれます。
	 */
	@Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        boolean save = false;
        String text = getHtmlText();
        return save ? new EmojiSavedState(superState, text, 0, 0) : superState;
    }

	/**
	 * フレームワークからの呼び出しです。
	 * ライフサイクルまたはOS再起動の兼ね合いで呼ばれます。
	 */
	@Override
    public void onRestoreInstanceState(Parcelable state) {
        // Text is restored only from an EmojiSavedState whose html text is non-null; any other
        // state goes straight to the superclass.
        if (!(state instanceof EmojiSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        EmojiSavedState ess = (EmojiSavedState) state;
        super.onRestoreInstanceState(ess.getSuperState());
        if ( ess.htmltext != null ) {
        	setHtmlText(ess.htmltext);
        }
    }

    
    
    private void initilaize(Context context) {
		// Vertical, so the plain, marquee and rule children stack in the order they are added; the
		// view itself never takes focus. The software layer is set only when
		// CommonDef.ASYNC_TASK_EXEC_SERIAL is true.
		setOrientation(LinearLayout.VERTICAL);
		setFocusable(false);
		setFocusableInTouchMode(false);
		setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    if (CommonDef.ASYNC_TASK_EXEC_SERIAL) {
			setLayerType(LAYER_TYPE_SOFTWARE, null);
	    }
  	
  		mContext = context;
  		mScale = getResources().getDisplayMetrics().density;
    }
    
    /**
     * Stopping animation before removing children ends the redraw loop and pauses the marquees of
     * the discarded views. Each text setter calls this before rebuilding.
     */
    private void cleanupViews() {
    	stopAnimation();
		removeAllViews();
    }
    
	private void setMarqueeAnimation(boolean animation) {
		for (int i=0; i<getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof EmojiDisplayViews.EmojiMarqueeView) {
				((EmojiDisplayViews.EmojiMarqueeView) child).setAnimating(animation);
			}
		}
	}

    /**
     * Builds the children in steps: it converts content ids into image spans, adds link spans for
     * each registered pattern, optionally strips content click spans, then cuts the text at
     * marquee and rule spans. Text between blocks becomes plain views, and each block becomes a
     * marquee or rule view, all added in the order of the merged block list. Blink spans start the
     * redraw loop, and the body color found while parsing is applied last.
     */
    private void assembleInsideViewWithSpanned(CharSequence text) {
		class point {
			int s;
			int e;
			Object o;
		}
		int start;
		ArrayList<point> list = new ArrayList<point>();
		list.clear();
		
		Spanned spanned = (Spanned)text;
		SpannableStringBuilder ss = new SpannableStringBuilder(spanned);
		
		// DCloudIdをDCloudImageSpanに変換
		spanned = DCloudImageConverter.encodeIds(ss, mDcloudImageGetter, mClickWatcher);
					
		// インサートリンク
		for (LinkPattern lpi:mLinkPattern) {
			Pattern ptn = lpi.pattern;
			// Every match becomes a link span carrying the matched text, the pattern's color and
			// underline flag, and the Pattern itself for the index lookup in mLinkWatcher. Matches
			// of different patterns are not checked for overlap.
			Matcher mt = ptn.matcher(spanned);
			while(mt.find()) {
				int s = mt.start();
				int e = mt.end();
				EmojiSpans.DispLinkableSpan span = 
						new EmojiSpans.DispLinkableSpan(
						ss.subSequence(s, e).toString(), mLinkWatcher,
						lpi.under, lpi.color, ptn);
				ss.setSpan(span, s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		
		// コンテンツクリック無効
		if (mEnableContentsClick == false) {
			// With content clicks disabled, every content click span is removed, so those images
			// cannot be tapped.
			EmojiSpans.DispClickableSpan[] clickspans = 
						ss.getSpans(0, ss.length(), EmojiSpans.DispClickableSpan.class);
			for (EmojiSpans.DispClickableSpan cs : clickspans) {
				ss.removeSpan(cs);
			}
		}
		
		// MarqueeとHrだけ抜き出す
		EmojiSpans.DispMarqueeSpan[] marspans = 
					ss.getSpans(0, ss.length(), EmojiSpans.DispMarqueeSpan.class);
		EmojiSpans.DispHrSpan[] hrspans = 
					ss.getSpans(0, ss.length(), EmojiSpans.DispHrSpan.class);
		// Merges the marquee and rule arrays into one list by comparing the starts of the next
		// unused entry of each, and a tie goes to the rule. Example: marquees starting at 10 and
		// 40 and a rule at 25 give 10, 25, 40. Once one array is used up, the rest of the other is
		// appended.
		int imar = 0, ihr = 0, max = marspans.length + hrspans.length;
		while(imar + ihr < max) {
			point p = new point();
			if((marspans.length > imar) && (hrspans.length > ihr)) {
				EmojiSpans.DispMarqueeSpan mar = marspans[imar];
				EmojiSpans.DispHrSpan hr = hrspans[ihr];
				if(ss.getSpanStart(mar) < ss.getSpanStart(hr)) {
					p.s = ss.getSpanStart(mar);
					p.e = ss.getSpanEnd(mar);
					p.o = mar;
					imar++;
				} else {
					p.s = ss.getSpanStart(hr);
					p.e = ss.getSpanEnd(hr);
					p.o = hr;
					ihr++;
				}
			} else if(marspans.length > imar) {
				EmojiSpans.DispMarqueeSpan mar = marspans[imar];
				p.s = ss.getSpanStart(mar);
				p.e = ss.getSpanEnd(mar);
				p.o = mar;
				imar++;
			} else if(hrspans.length > ihr) {
				EmojiSpans.DispHrSpan hr = hrspans[ihr];
				p.s = ss.getSpanStart(hr);
				p.e = ss.getSpanEnd(hr);
				p.o = hr;
				ihr++;
			}
			list.add(p);
		}
		
		// Marqueeタグと横線を変換
		start = 0;
		while(list.size() > 0) {
			point p = list.get(0);
			// Text from start up to the block becomes a plain view first, leaving out the
			// character right before the block. Example: with start 0 and a block from 12 to 20,
			// the plain view shows characters 0 to 10 (subSequence end 11), then the block
			// follows, and the next run starts at 21.
			if ( p.s > start ) {
				EmojiDisplayViews.EmojiPlainView textView = new EmojiDisplayViews.EmojiPlainView(mContext);
				textView.setBackgroundColor(0x00000000);
				textView.setLineSpacing(mLineSpaceAdd);
				textView.setTextSize(mFontSize * mScale);
				textView.setMovementMethod(getLinkTouchMM());
				textView.setCharSequence(ss.subSequence(start, p.s - 1));
				addView(textView, new LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				start = p.s;
			}
			if(p.o instanceof EmojiSpans.DispMarqueeSpan) {
				// The marquee view gets the block text, its marquee type and its own movement
				// method, and a marquee refresh is posted 500 ms later.
				EmojiDisplayViews.EmojiMarqueeView textView = new EmojiDisplayViews.EmojiMarqueeView(mContext, 
						((EmojiSpans.DispMarqueeSpan)p.o).getType(), ss.subSequence(p.s, p.e), getLinkTouchMM());
				textView.setLineSpacing(mLineSpaceAdd);
				textView.setTextSize(mFontSize * mScale);
				addView(textView, new LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				Message sndmsg = mEmojiDisplayHandler.obtainMessage(MSG_EMOJIDISPLAY_MARQUEE);
				mEmojiDisplayHandler.sendMessageDelayed(sndmsg, 500);
			} else if(p.o instanceof EmojiSpans.DispHrSpan) {
				EmojiSpans.DispHrSpan hr = (EmojiSpans.DispHrSpan)p.o;
				addView(new EmojiDisplayViews.EmojiHrView(
						mContext, (int)(mFontSize * mScale), hr.getSize(), hr.getColor()),
						new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			// The next plain run starts one character past the block's end, past the line break
			// that the reader writes after a marquee or rule.
			start = p.e + 1;
			list.remove(0);
		}
		// Text after the last block, or the whole text when there are no blocks, becomes a final
		// plain view; empty text adds no child.
		if ( ss.length() > start ) {
			EmojiDisplayViews.EmojiPlainView textView = new EmojiDisplayViews.EmojiPlainView(mContext);
			textView.setBackgroundColor(0x00000000);
			textView.setLineSpacing(mLineSpaceAdd);
			textView.setTextSize(mFontSize * mScale);
			textView.setMovementMethod(getLinkTouchMM());
			textView.setCharSequence(ss.subSequence(start, ss.length()));
			addView(textView, new LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		

		// アニメーション
		EmojiSpans.BlinkSpan[] blinkspans = 
					ss.getSpans(0, ss.length(), EmojiSpans.BlinkSpan.class);
		// Blink spans need periodic redraws, so their presence starts the invalidate loop even if
		// no image did.
		if ( blinkspans.length > 0 ) {
			mAnimating = true;			
			Message sndmsg = mEmojiDisplayHandler.obtainMessage(MSG_EMOJIDISPLAY_INVALIDATE);
			mEmojiDisplayHandler.sendMessage(sndmsg);
		}
		
		// 背景色
		setBackGroundColor(mHtmlBGColor);
    }

    private void assembleInsideView(String html) {
		mHtmlBGColor = null;
		SpannableStringBuilder body = new SpannableStringBuilder(
				EmojiHtml.fromHtml(
				html, mImageGetter, null, mExternalHandle, mClickWatcher, 
				EmojiApiHelper.getInstance().getHtmlParser(), 
				EmojiEditText.TEXT_SIZE_TABLE, mScale, false));
		
		assembleInsideViewWithSpanned(body);
    }
    
    private void setBackGroundColor(String sColor) {
		// A null color leaves the children unchanged. An unparsable value keeps iColor at 0, which
		// Color treats as fully transparent. The color goes to each child rather than to this
		// layout.
		if(sColor != null) {
			int iColor = 0;
			try {
				iColor = Color.parseColor(sColor);
			} catch(Exception e) {
			}
			for (int i=0; i<getChildCount(); i++) {
				View child = getChildAt(i);
				if(child instanceof EmojiDisplayViews.EmojiMarqueeView) {
					EmojiDisplayViews.EmojiMarqueeView v = (EmojiDisplayViews.EmojiMarqueeView) child;
					v.setBackgroundColor(iColor);
				} else if(child instanceof EmojiDisplayViews.EmojiHrView) {
					EmojiDisplayViews.EmojiHrView v = (EmojiDisplayViews.EmojiHrView) child;
					v.setBackgroundColor(iColor);
				} else if(child instanceof EmojiDisplayViews.EmojiPlainView) {
					EmojiDisplayViews.EmojiPlainView v = (EmojiDisplayViews.EmojiPlainView) child;
					v.setBackgroundColor(iColor);
				} 
			}
		}
		
    }

    // リンクタッチ用 (ロングクリックでアクションを呼ぶ)
    private LinkTouchMovementMethod getLinkTouchMM() {
    	// Returns null when content clicks are off and no link pattern exists; otherwise each
    	// caller gets a new instance, so each child keeps its own touch state.
    	if(mEnableContentsClick == false && (mLinkPattern.size() < 1)) {
    		return null;
    	} else {
    		return new LinkTouchMovementMethod();
    	}
    }

    /**
     * Tells a tap from a long press on clickable spans. A press on a span records it and posts a
     * message after the system long-press timeout. If the message arrives while the span is still
     * recorded, the span's long click runs and the record is cleared, so the release does not also
     * click. Touches off any span, cancels and other actions go to LinkMovementMethod.
     */
    class LinkTouchMovementMethod extends LinkMovementMethod {
		private Handler mTouchHandler = new Handler(){
			public void handleMessage(Message msg) {
				int action = msg.what;
				removeMessages(action);
				// The long click fires only if no release, cancel or off-span touch cleared mTv
				// and mCs first. The press highlight is removed whenever a buffer is still
				// recorded.
				if ( mTv != null && mCs != null ) {
					if(mCs instanceof EmojiSpans.DispClickableSpan) {
						((EmojiSpans.DispClickableSpan) mCs).onLongClick(mTv);
					} else if(mCs instanceof EmojiSpans.DispLinkableSpan) {
						((EmojiSpans.DispLinkableSpan) mCs).onLongClick(mTv);
					}
					mTv = null;
					mCs = null;
				}
				if ( mBuf != null ) {
					Selection.removeSelection(mBuf);
				}
			}
		};
		TextView mTv = null;
		ClickableSpan mCs = null;
		Spannable mBuf = null;

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer,  MotionEvent event) {
			int action = event.getAction();
			boolean ret = true;
			
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
				// Converts the touch into layout coordinates by removing padding and adding
				// scroll, then maps it to a line and a character offset. The clickable spans at
				// that offset decide the action.
				int x = (int) event.getX();
				int y = (int) event.getY();
				
				x -= widget.getTotalPaddingLeft();
				y -= widget.getTotalPaddingTop();
				
				x += widget.getScrollX();
				y += widget.getScrollY();
				
				Layout layout = widget.getLayout();
				int line = layout.getLineForVertical(y);
				int off = layout.getOffsetForHorizontal(line, x);
				
				ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
				
				if (link.length != 0) {
					// The click runs only if a press is still recorded, and it targets the span
					// under the release point. A release after a long press finds the record empty
					// and does nothing. The still pending long-press message then finds nothing
					// recorded and has no effect.
					if (action == MotionEvent.ACTION_UP) {
						if ( mTv != null || mCs != null ) {
							mTv = null;
							mCs = null;
							mBuf = null;
							link[0].onClick(widget);
						}
					} else if (action == MotionEvent.ACTION_DOWN) {
						// Any earlier pending long-press message is dropped, so only the latest
						// press can fire. The span's range is selected as press feedback.
						mCs = link[0];
						mTv = widget;
						mBuf = buffer;
						mTouchHandler.removeMessages(0);
						mTouchHandler.sendEmptyMessageDelayed(0, ViewConfiguration.getLongPressTimeout());
						Selection.setSelection(buffer, buffer.getSpanStart(link[0]),  
								buffer.getSpanEnd(link[0]));
					}
				} else {
					// An off-span touch clears the record, so a pending long-press message does
					// nothing, and the selection is removed here.
					mCs = null;
					mTv = null;
					mBuf = null;
					Selection.removeSelection(buffer);
					ret = super.onTouchEvent(widget, buffer, event);
				}
			} else if (action == MotionEvent.ACTION_CANCEL) {
				mCs = null;
				mTv = null;
				mBuf = null;
				ret = super.onTouchEvent(widget, buffer, event);
			} else {
				ret = super.onTouchEvent(widget, buffer, event);
			}
			return ret;
		}
	}
}
