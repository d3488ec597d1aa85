/*
 * Provides a rich-text editor widget whose content is plain characters plus spans: picture
 * characters (DCloudImageSpan, FrameImageSpan, ImageSpan), paired marquee tags, horizontal rules,
 * blink, color, size and paragraph alignment. Content comes in as HTML (parsed by
 * EmojiHtml.fromHtml with mImageGetter and mExternalHandle), as plain text, as multipart bytes or
 * as single inserts, and it goes out as HTML, plain text or multipart bytes. A style chosen with
 * no selection is anchored to an inserted U+FFFC placeholder carrying a SpaceSpan, which later
 * text or cursor processing deletes again. The flags mProcessTextChange, mProcessCursorChange and
 * mProcessClear decide whether onTextChanged and onSelectionChanged run that clean-up, so the
 * widget's own edits clear and then restore them. EmojiLengthFilter enforces the text limit and is
 * switched off around internal inserts, and listener callbacks are posted through mListenHandler
 * rather than called inline.
 */
package com.fensafen.dcloud.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.Annotation;
import android.text.DynamicLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.Layout.Alignment;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.ReplacementSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.fensafen.dcloud.sdk.EmojiSpans.BlinkSpan;
import com.fensafen.dcloud.sdk.EmojiSpans.DCloudImageSpan;
import com.fensafen.dcloud.sdk.EmojiSpans.EditMarqueeSpan;
import com.fensafen.dcloud.sdk.EmojiSpans.EmojiAbsoluteSizeSpan;
import com.fensafen.dcloud.sdk.EmojiSpans.FrameImageSpan;
import com.fensafen.dcloud.sdk.EmojiSpans.HrSpan;
import com.fensafen.dcloud.sdk.EmojiSpans.SpaceSpan;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * Field initializers of this class run only after the EditText constructor returns, so any call
 * that super's constructor makes into an overridden method sees mListenHandler and mDefaultParams
 * still null; setFilters and onTextChanged both test for that null.
 */
public class EmojiEditText extends EditText {
	
	// テキスト入力用の文字列タグ
	static public final String	IMAGE_BASE64_TAG	= "data:image/";
	/**
	 * Both prefixes are matched against the lower-cased src of an img tag: a file prefix is cut
	 * off to leave the path, while the data prefix selects the base64 branch, which then takes the
	 * payload after IMGSRC_KIND_BASE64.
	 */
	static public final String	IMAGE_FILE_TAG		= "file://";

	// キンドのグループタグ
	public static final String	IMGSRC_KIND_BASE64 = "base64,";
	/**
	 * Compared with the lower-cased text after the last dot of a path in insertlContents; only
	 * such files become a FrameImageSpan directly, while any other picture file goes through the
	 * HTML img path.
	 */
	public static final String	GIF_FILE_EXT		= "gif";
	/**
	 * Passed to every GifDrawableWrapper built here and with each usage report sent through
	 * EmojiApiHelper.
	 */
	private static final String ID_LIBRARY			= "com.fensafen.dcloud.sdk.emojiedittext";
	
	// テキストサイズテーブル
	public final static float[] TEXT_SIZE_TABLE = { 10, 13, 16, 18, 24, 32, 48 };

	// インプットタイプを指定
	public static final int		TEXT_INPUT_NORMAL = 0;
	/**
	 * These modes arrive as the argument of onChangedText; TEXT_INPUT_PASTE is reported only while
	 * the paste menu action holds mPaste true.
	 */
	public static final int		TEXT_INPUT_PASTE = 1;

	// 入力フラグ
	public static final int		INPUT_CHAR_TYPE_TEXT = 0;
	/**
	 * The input kind picks the counter in getCurrentInputCount and the limit in getMaxInputCount:
	 * TEXT counts characters, DCONTENTS counts DCloudImageSpans, and LCONTENTS counts
	 * FrameImageSpans plus ImageSpans. The same value is passed in arg1 to onInputSizeOver.
	 */
	public static final int		INPUT_CHAR_TYPE_DCONTENTS = 1;
	public static final int		INPUT_CHAR_TYPE_LCONTENTS = 2;
	public static final int		INPUT_CHAR_TYPE_NUM = 3;
	
	// デフォルト値のパラメータ
	private EmojiEditTextDefaultParams 	mDefaultParams = new EmojiEditTextDefaultParams();

	// 本文を飾るテロップ・スィングのビットマップ一覧
	private final static int	TAG_DRAWABLE_TELOP_START	= 0;
	private final static int	TAG_DRAWABLE_TELOP_END		= 1;
	private final static int	TAG_DRAWABLE_SWING_START	= 2;
	private final static int	TAG_DRAWABLE_SWING_END		= 3;
	private final static int	TAG_DRAWABLE_TYPE_NUM		= 4;
	/**
	 * Indexed by the TAG_DRAWABLE_* constants and handed to each EditMarqueeSpan it creates. An
	 * entry is null when its bitmap is absent; insertSwing and insertTelop act only when both
	 * entries of their pair are set.
	 */
	private EmojiSwingTelopDrawable[] mSTDrawables = new EmojiSwingTelopDrawable[TAG_DRAWABLE_TYPE_NUM];

	// テキストの文字数制限クラス
	private EmojiLengthFilter 	mLengthFilter = null;

	// リスナークラス
	private OnEmojiEditTextActionListener	mEmojiListener = null;
	/**
	 * Message codes for mListenHandler; arg1 carries the input kind for a size-over report and the
	 * input mode for a text change.
	 */
	private final static int MSG_LISTEN_INPUT_SIZE_OVER	= 0;
	private final static int MSG_LISTEN_TEXT_CHANGED	= 1;
	
	/**
	 * Tag types of EditMarqueeSpan: each start tag is linked to its end tag through
	 * setRelativeTag, and the text-change clean-up deletes a tag whose partner is no longer in the
	 * text.
	 */
	private final static int TAG_PREFIX = 1;
	private final static int TAG_END	= 2;
	
	// コンテキストメニューの項目
	public static final int TEXT_CONTEXT_MENU_ITEM_TYPE_COPY 			= android.R.id.copy;
	public static final int TEXT_CONTEXT_MENU_ITEM_TYPE_CUT 			= android.R.id.cut;
	public static final int TEXT_CONTEXT_MENU_ITEM_TYPE_PASTE			= android.R.id.paste;
	public static final int TEXT_CONTEXT_MENU_ITEM_TYPE_SELECT_START 	= android.R.id.startSelectingText;
	public static final int TEXT_CONTEXT_MENU_ITEM_TYPE_SELECT_END		= android.R.id.stopSelectingText;

	// 背景
	private String					mBackColor = DEFAULT_BACKGROUND_COLOR;

	// インプットコンテキスト
	private InputConnection 	mInputConnection = null;
	
	// 状態フラグ
	private boolean				mProcessTextChange = true;
	/**
	 * While false, onNativeSelectionChanged does nothing. It is cleared around internal edits,
	 * batch edits and focus changes, so caret moves made there are not snapped off tags or used to
	 * delete placeholders.
	 */
	private boolean				mProcessCursorChange = true;
	/**
	 * While false, a caret move keeps placeholders and pushes a caret standing on one forward by a
	 * character; touch handling and the content inserts hold it false around their own selection
	 * changes.
	 */
	private boolean				mProcessClear = true;
	/**
	 * While true, text-change notifications report TEXT_INPUT_PASTE. The paste menu action sets
	 * it for its own insert.
	 */
	private boolean				mPaste = false;
	/**
	 * True while the text holds an UnderlineSpan or BackgroundColorSpan, which this class treats
	 * as IME composition in progress; text processing waits until both are gone.
	 */
	private boolean				mCurrentInput = false;
	/**
	 * Set by setSelectInputChar; when the composition ends, onTextChanged selects the committed
	 * characters once and then clears this flag.
	 */
	private boolean				mSelectInputChar = false;
	/**
	 * True while the current selection was made for the IME; clearInputMethodSelection collapses
	 * it to its end and clears the flag.
	 */
	private	boolean				mInputmethodSelectFlag = false;
	/**
	 * Read by mAnimationHandler on every tick; while true, each tick schedules the next one.
	 */
	private boolean				mIsAnimation = false;
	
	
	// ライン計算
	private float mLineSpacingAdd = 0;
	/**
	 * setLineSpacing folds the multiplier into the extra spacing, so this multiplier stays 1 and
	 * mLineSpacingAdd holds the whole gap.
	 */
	private float mLineSpacingMulti = 1;
	
	// 設定用のスタイルリストなど
	HashMap<Object, Integer> 	mCurrentStyle = new HashMap<Object, Integer>();

	private final static int MSG_ANIMATION_REQUEST		= 0;
	/**
	 * The first redraw comes 2000 ms after startAnimation, then one every ANIMATION_DELAY (500 ms)
	 * while mIsAnimation stays true.
	 */
	private final static int ANIMATION_START_DELAY		= 2000;
	private final static int ANIMATION_DELAY			= 500;
	
	// 背景色の初期値
	private static final String	DEFAULT_BACKGROUND_COLOR	= "#FFFFFF";		

	// 入力制限個数の初期値
	private static final int DEFAULT_INPUT_TEXT_LIMIT		= 5000;		// テキストの制限文字数
	/**
	 * A negative text limit means no limit, because the filter and getRemainInputCount both turn
	 * it into Integer.MAX_VALUE; a negative content limit makes checkAndEnsureImageSpan skip its
	 * check.
	 */
	private static final int DEFAULT_INPUT_DCONTENTS_LIMIT	= 200;		// Dコンテンツ制限数
	private static final int DEFAULT_INPUT_LCONTENTS_LIMIT	= 5;		// Lコンテンツ制限数
	
	// テキストサイズ初期値
	private static final int DEFAULT_TEXT_SIZE_TYPE			= 4;
	
	// テキストカラーの初期値
	private static final String DEFAULT_TEXT_COLOR			= "#000000";		

	/**
	 * Each name is resolved at run time as an "attr" resource of the application's package, and
	 * its position here is the index read from the TypedArray, so the order must match the
	 * EMOJI_EDIT_TEXT_ATTR_* indices below.
	 */
	private static final String[] EMOJI_EDIT_TEXT_ATTR_TYPE_NAMES = {
		"defaultBgColor",
		"defaultTextColor",
		"alignment",
		"textLimit",
		"dContentsLimit",
		"lContentsLimit",
		"textSizeDefaultType",
		"scaleSize",
		"resTelopStart",
		"resTelopEnd",
		"resSwingStart",
		"resSwingEnd",
	};
	
	private static final int	EMOJI_EDIT_TEXT_ATTR_BG_COLOR					= 0;
	private static final int	EMOJI_EDIT_TEXT_ATTR_TXT_COLOR					= 1;
	private static final int	EMOJI_EDIT_TEXT_ATTR_ALIGNMENT					= 2;
	private static final int	EMOJI_EDIT_TEXT_ATTR_LIMIT_TEXT					= 3;
	private static final int	EMOJI_EDIT_TEXT_ATTR_LIMIT_DC					= 4;
	private static final int	EMOJI_EDIT_TEXT_ATTR_LIMIT_LC					= 5;
	private static final int	EMOJI_EDIT_TEXT_ATTR_TXT_SIZE_TYPE				= 6;
	private static final int	EMOJI_EDIT_TEXT_ATTR_SCALE_SIZE					= 7;
	private static final int	EMOJI_EDIT_TEXT_ATTR_TELOP_START_RES_ID			= 8;
	private static final int	EMOJI_EDIT_TEXT_ATTR_TELOP_END_RES_ID			= 9;
	private static final int	EMOJI_EDIT_TEXT_ATTR_SWING_START_RES_ID			= 10;
	private static final int	EMOJI_EDIT_TEXT_ATTR_SWING_END_RES_ID			= 11;
	
	/**
	 * Values of the alignment attribute; anything other than 2 or 3, including a missing
	 * attribute, gives ALIGN_NORMAL.
	 */
	private static final int	EMOJI_EDIT_TEXT_ATTR_ALIGNMENT_LEFT				= 1;
	private static final int	EMOJI_EDIT_TEXT_ATTR_ALIGNMENT_CENTER			= 2;
	private static final int	EMOJI_EDIT_TEXT_ATTR_ALIGNMENT_RIGHT			= 3;

	// アニメーション
	private Handler		mAnimationHandler = new Handler() {
		// Removing pending messages with the same code first keeps at most one tick queued. While
		// mIsAnimation is true each tick queues the next in 500 ms and redraws; otherwise the
		// chain ends here.
		@Override
		public void handleMessage(Message msg) {
            int iMsg = msg.what;
            removeMessages(iMsg);
            if (iMsg == MSG_ANIMATION_REQUEST) {
    			if (mIsAnimation) {
    				Message msgAgain = obtainMessage(MSG_ANIMATION_REQUEST);
    				sendMessageDelayed(msgAgain, ANIMATION_DELAY);
                    invalidate();
    			} else {
    				removeMessages(MSG_ANIMATION_REQUEST);
    			}
            }
		}
	};
	
	// オブジェクト文字だけが残った状態の監視
	private Handler		mViewCheckHandler = new Handler() {
		// Posted one second after each text change by afterTextChanged. When the whole text is a
		// single U+FFFC carrying no image, rule or marquee span, it posts itself again a second
		// later and keeps doing so while that holds; it changes nothing in the text.
		@Override
		public void handleMessage(Message msg) {
            int iMsg = msg.what;
            removeMessages(iMsg);
            Editable e = getText();
            if (e.length() == 1 && e.toString().equalsIgnoreCase("\uFFFC")) {
            	DCloudImageSpan[] dspans = e.getSpans(0, 1, DCloudImageSpan.class);
            	FrameImageSpan[] fspans = e.getSpans(0, 1, FrameImageSpan.class);
            	ImageSpan[] ispans = e.getSpans(0, 1, ImageSpan.class);
            	HrSpan[] hrspans = e.getSpans(0, 1, HrSpan.class);
            	EditMarqueeSpan[] mqspans = e.getSpans(0, 1, EditMarqueeSpan.class);
            	if (dspans.length + fspans.length + ispans.length + hrspans.length + mqspans.length == 0) {
            		// 再チェック
            		mViewCheckHandler.sendEmptyMessageDelayed(0, 1000);
            	}
            }
		}
	};

	
	/**
	 * Delivers listener callbacks from the handler's looper instead of inside the edit. When
	 * several messages with one code are queued, the first handled removes the rest, so a burst
	 * produces one call carrying the earliest arg1.
	 */
	private Handler mListenHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
            int iMsg = msg.what;
            removeMessages(iMsg);
            switch (iMsg) {
    		case MSG_LISTEN_INPUT_SIZE_OVER:
    			if (mEmojiListener != null) {
    				mEmojiListener.onInputSizeOver(msg.arg1);
    			}
    			break;

    		case MSG_LISTEN_TEXT_CHANGED:
    			if (mEmojiListener != null) {
    				mEmojiListener.onChangedText(msg.arg1);
    			}
    			break;
            }
		}
	};

	/**
	 * Supplies drawables for img sources during HTML parsing; it never returns null, and every
	 * failing or unsupported source yields a 1x1 ALPHA_8 bitmap drawable.
	 */
	private EmojiHtml.ImageGetter mImageGetter = new EmojiHtml.ImageGetter() {

		@Override
		public Drawable getDrawable(String source) {
			
			Drawable d = null;
			Bitmap loadBmp = null;

			try {
				// A file source is decoded in full. A 20x20 bitmap is sized as an emoji: its
				// intrinsic size times mScaleSize, so 20 at scale 3 gives 60x60 bounds; any other
				// size keeps its intrinsic bounds.
				if (source.toLowerCase().startsWith(IMAGE_FILE_TAG)) {
					// ファイル名から画像を取得
					loadBmp = BitmapFactory.decodeFile(source.substring(IMAGE_FILE_TAG.length()));
					if (loadBmp != null) {
						d = new BitmapDrawable(loadBmp); 
						((BitmapDrawable) d).setTargetDensity(getResources().getDisplayMetrics());
						if (loadBmp.getWidth() == 20 && loadBmp.getHeight() == 20) {
							d.setBounds(0, 0, (int)(d.getIntrinsicWidth() * mDefaultParams.mScaleSize * 1.0f), (int)(d.getIntrinsicHeight() * mDefaultParams.mScaleSize * 1.0f));
						} else {
							d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
						}
					} else {
						// Decoding returned null, so a 1x1 bitmap stands in; its bounds are left
						// unset here.
						Bitmap dummyBmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
						d = new BitmapDrawable(dummyBmp); 
					}
				} else if (source.toLowerCase().startsWith(EmojiEditText.IMAGE_BASE64_TAG)) {
					// Base64データはダミー画像にする
					loadBmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
					d = new BitmapDrawable(loadBmp); 
				} else {
					// その他はダミー画像にする
					loadBmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
					d = new BitmapDrawable(loadBmp); 
				}
			} catch (OutOfMemoryError e) {
				loadBmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
				d = new BitmapDrawable(loadBmp); 
			}
			return d;
		}
	};

	private EmojiHtml.MultiMediaHandler mExternalHandle = new EmojiHtml.MultiMediaHandler() {
		// Returns true when it produced content for the tag; false leaves the tag to EmojiHtml, as
		// happens for unknown tags and for img sources that yield no frame set.
		public boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes) {
			boolean checked = false;
			if (tag.toLowerCase().equals("img")) {
				if (opening) {
					// ファイルパス、Base64データ、URLのいずれかで画像を取得
					String src = attributes.getValue("", "src");
					if (src == null) {
						return checked;
					}
					if (src.toLowerCase().startsWith(IMAGE_FILE_TAG)) {
						// ファイル名から画像を取得
						String filePath = src.substring(IMAGE_FILE_TAG.length());
						// inJustDecodeBounds reads only the size of the file, without allocating
						// its pixels.
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(filePath, options);
						int width;
						int height;
						// A 20x20 file is sized to the default text size, so type index 3 (18) at
						// scale 2 gives 36x36; any other file is scaled, so 100x50 at scale 2
						// gives 200x100.
						if (options.outWidth == 20 && options.outHeight == 20) {
							width = (int)(TEXT_SIZE_TABLE[mDefaultParams.mTextSizeType] * mDefaultParams.mScaleSize * 1.0f);
							height = width;
						} else {
							width = (int)(options.outWidth * mDefaultParams.mScaleSize * 1.0f);
							height = (int)(options.outHeight * mDefaultParams.mScaleSize * 1.0f);
						}
						GifDrawableWrapper fs = EmojiEditText.this.getFrameSetByName(filePath, null, null, null, width, height);
						if (fs != null) {
							// The length is taken before the append so the span covers exactly the
							// appended placeholder character.
							int len = output.length();
							output.append(EmojiHtml.fromHtml("\uFFFC",TEXT_SIZE_TABLE, mDefaultParams.mScaleSize, true));
							FrameImageSpan changeSpanned = new FrameImageSpan(fs, src);
							output.setSpan(changeSpanned, len, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							checked = true;
						} 
					} else if (src.toLowerCase().startsWith(EmojiEditText.IMAGE_BASE64_TAG)) {
						// Base64データから画像を取得
						int pos = src.toLowerCase().indexOf(EmojiEditText.IMGSRC_KIND_BASE64);
						if (pos >= 0) {
							// The payload is everything after the first occurrence of the base64
							// marker; a data source without the marker is left to the caller.
							String base64Data = src.substring(EmojiEditText.IMGSRC_KIND_BASE64.length() + pos);
							// Sizes of -1 ask for the picture's own size.
							GifDrawableWrapper fs = EmojiEditText.this.getFrameSetByName(null, null, base64Data, null, -1, -1);
							if (fs != null) {
								int len = output.length();
								output.append(EmojiHtml.fromHtml("\uFFFC",TEXT_SIZE_TABLE, mDefaultParams.mScaleSize, true));
								FrameImageSpan changeSpanned = new FrameImageSpan(fs, src);
								output.setSpan(changeSpanned, len, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								checked = true;
							}
						}
					} else {
						// URLで取得
						GifDrawableWrapper fs = EmojiEditText.this.getFrameSetByName(null, null, null, src, -1, -1);
						if (fs != null) {
							int len = output.length();
							output.append(EmojiHtml.fromHtml("\uFFFC",TEXT_SIZE_TABLE, mDefaultParams.mScaleSize, true));
							FrameImageSpan changeSpanned = new FrameImageSpan(fs, src);
							output.setSpan(changeSpanned, len, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							checked = true;
						} 
					} 
				} 
			} else if (tag.toLowerCase().equals("body")) {
				// 背景色の設定の取得
				if (opening) {
					// A missing bgcolor re-applies the current background; an empty one restores
					// the default color; any other value goes to setBackColor, which falls back to
					// white if it cannot be parsed.
					String bgColor = attributes.getValue("", "bgcolor");
					String originBgColor = EmojiEditText.this.getBackColor();
					if (bgColor == null) {
						if (originBgColor == null || originBgColor.length() <= 0) {
							// 背景色のタグなし
						} else {
							EmojiEditText.this.setBackColor(originBgColor);
							checked = true;
						}
					} else {
						if (bgColor.length() > 0) {
							EmojiEditText.this.setBackColor(bgColor);
							checked = true;
						} else {
							EmojiEditText.this.setBackColor(mDefaultParams.mBackgroundColor);
							checked = true;
						}
					}
				}
			} else if (tag.toLowerCase().equals("marquee")) {
				// マーキー対応
				int iType = TAG_END;
				if (opening) {
					iType = TAG_PREFIX;
				}
				String sStyle = "";
				if (attributes != null) {
					// getValue returns null when behavior is absent, so the style can be null as
					// well as empty.
					sStyle = attributes.getValue("behavior");
				}
				
				int len = output.length();
				output.append(EmojiHtml.fromHtml("\uFFFC", TEXT_SIZE_TABLE, mDefaultParams.mScaleSize, true));
				EditMarqueeSpan marqueeSpan = new EditMarqueeSpan(iType, sStyle, mSTDrawables, EmojiEditText.this);
				marqueeSpan.setTagType(iType);
				if (!opening) {
					Object[] objs = output.getSpans(0, output.length(), EditMarqueeSpan.class);
					if (objs != null && objs.length > 0) {
						EditMarqueeSpan marqueeObj = (EditMarqueeSpan)objs[objs.length - 1];
						marqueeObj.setRelativeTag(marqueeSpan);
						marqueeSpan.setRelativeTag(marqueeObj);
						marqueeSpan.setMarqueeStyle(marqueeObj.getMarqueeStyle());
					}
				}
				output.setSpan(marqueeSpan, len, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (!opening) {
					// The marquee ends its own line, as a rule does.
					output.append('\n');
				}
				checked = true;
			} else if (tag.toLowerCase().equals("hr")) {
				// The color comes from the color attribute, or black by default; if
				// Color.parseColor rejects it, the placeholder stays without a rule span and
				// without the trailing newline.
				if (opening) {
					String sStyle = DEFAULT_TEXT_COLOR;
					if (attributes != null) {
						String color = attributes.getValue("color");
						if (color != null) {
							sStyle = color;
						}
					}
					int len = output.length();
					output.append(EmojiHtml.fromHtml("\uFFFC", TEXT_SIZE_TABLE, mDefaultParams.mScaleSize, true));
					try {
						HrSpan hrspan = new HrSpan(EmojiEditText.this, Color.parseColor(sStyle));
						output.setSpan(hrspan, len, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						output.append('\n');
					} catch (IllegalArgumentException e) {
						
					}
				}
			}
			return checked;
		}
	};
	
	/**
	 * Only an id whose length equals DCLOUD_ID_LENGTH is looked up; any other id gives null.
	 */
	private DCloudImageConverter.DCloudImageGetter mDCloudImageGetter =  new DCloudImageConverter.DCloudImageGetter() {
		@Override
		public GifDrawableWrapper getDrawable(String id) {
			GifDrawableWrapper d = null;
			if (id != null && id.length() == DCloudImageConverter.DCLOUD_ID_LENGTH) {
				d = getFrameSetByName(null, id, null, null, -1, -1);
			} 
			return d;
		}
	};

	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// When count characters are about to be replaced or deleted, replacement spans in that
			// range are removed first. Color and size spans starting after start and ending inside
			// the range go too, so with start 5 and count 5 a span over 6..9 is removed, while
			// spans over 5..9 or 6..12 stay.
			ReplacementSpan[] spans;
			if (count > 0) {
				spans = getText().getSpans(start, start + count, ReplacementSpan.class);
				int i = 0;
				// 変更範囲の置換スパンを削除
				for (i = 0; i < spans.length; i++) {
					getText().removeSpan(spans[i]);
				} 
				Object[] colorSpans = EmojiEditText.this.getText().getSpans(start, start + count, ForegroundColorSpan.class);
				for (i = 0; i < colorSpans.length; i++) {
					int spanStart = EmojiEditText.this.getText().getSpanStart(colorSpans[i]);
					int spanEnd = EmojiEditText.this.getText().getSpanEnd(colorSpans[i]);
					// 変更範囲に含まれる色指定を削除
					if (spanStart != spanEnd && spanStart > start && spanEnd <= start + count) {
						EmojiEditText.this.getText().removeSpan(colorSpans[i]);
					}
				}
				Object[] sizeSpans = EmojiEditText.this.getText().getSpans(start, start + count, EmojiSpans.EmojiAbsoluteSizeSpan.class);
				for (i = 0; i < sizeSpans.length; i++) {
					int spanStart = EmojiEditText.this.getText().getSpanStart(sizeSpans[i]);
					int spanEnd = EmojiEditText.this.getText().getSpanEnd(sizeSpans[i]);
					// 変更範囲に含まれるサイズ指定を削除
					if (spanStart != spanEnd && spanStart > start && spanEnd <= start + count) {
						EmojiEditText.this.getText().removeSpan(sizeSpans[i]);
					}
				}
			}
			// For a pure deletion, each color and size span touching the deletion point is
			// recorded with its start; makeCurrentStyle reads these after the change to keep the
			// style at the caret.
			if (count > 0 && after == 0) {
				mCurrentStyle.clear();

				Object[] colorSpans = EmojiEditText.this.getText().getSpans(start, start, ForegroundColorSpan.class);
				for (Object obj:colorSpans) {
					mCurrentStyle.put(obj, EmojiEditText.this.getText().getSpanStart(obj));
				}
				Object[] sizeSpans = EmojiEditText.this.getText().getSpans(start, start, EmojiSpans.EmojiAbsoluteSizeSpan.class);
				for (Object obj:sizeSpans) {
					mCurrentStyle.put(obj, EmojiEditText.this.getText().getSpanStart(obj));
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Re-arms the one-second view check, leaving at most one pending.
			mViewCheckHandler.removeMessages(0);
			mViewCheckHandler.sendEmptyMessageDelayed(0, 1000);
		}
	};
	
	//---------------------------------------------------------------------
	// インターフェース
	public interface OnEmojiEditTextActionListener {
	    public boolean onInputSizeOver(int inputType);
	    public void onChangedText(int inputMode);
	}
	
	//---------------------------------------------------------------------
	// アトリビュート対応
	public EmojiEditText(Context context, AttributeSet attrs) {
		// Order matters: input extras are set, the drawable slots emptied, then the XML attributes
		// read, which ends in initializeDefaultParams. The view renders in software when
		// CommonDef.ASYNC_TASK_EXEC_SERIAL is true.
		super(context, attrs);
		setBundleData();
		initializeParams();
		initializeDefaultParamsAttrs(context, attrs);
		if (CommonDef.ASYNC_TASK_EXEC_SERIAL) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	public EmojiEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBundleData();
		initializeParams();
		initializeDefaultParamsAttrs(context, attrs);
		if (CommonDef.ASYNC_TASK_EXEC_SERIAL) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}
	
	public EmojiEditText(Context context, String defaultBgColor, String defaultTextColor, Alignment alignment, 
			int textLimit, int dContentsLimit, int lContentsLimit, int textSizeDefaultType, float scaleSize,
			int resTelopStart, int resTelopEnd, int resSwingStart, int resSwingEnd ) {
		super(context);
		setBundleData();
		initializeParams();
		Resources res = context.getResources();
		// A failing decode gives null here, and setSwingTelopBitmap may then fall back to its
		// named drawable resources.
		Bitmap bmpTelopStart = getDecodeResourceBitmap( res, resTelopStart);
		Bitmap bmpTelopEnd = getDecodeResourceBitmap( res, resTelopEnd);
		Bitmap bmpSwingStart = getDecodeResourceBitmap( res, resSwingStart);
		Bitmap bmpSwingEnd = getDecodeResourceBitmap( res, resSwingEnd);
		initializeDefaultParams(context, defaultBgColor, defaultTextColor, alignment, textLimit, dContentsLimit, lContentsLimit,
				textSizeDefaultType, scaleSize,
				bmpTelopStart, bmpTelopEnd, bmpSwingStart, bmpSwingEnd);
	}
	
	public EmojiEditText(Context context, String defaultBgColor, String defaultTextColor, Alignment alignment, 
			int textLimit, int dContentsLimit, int lContentsLimit, int textSizeDefaultType, float scaleSize, 
			Bitmap bmpTelopStart, Bitmap bmpTelopEnd, Bitmap bmpSwingStart, Bitmap bmpSwingEnd ) {
		super(context);
		setBundleData();
		initializeParams();
		initializeDefaultParams(context, defaultBgColor, defaultTextColor, alignment, textLimit, dContentsLimit, lContentsLimit,
				textSizeDefaultType, scaleSize,
				bmpTelopStart, bmpTelopEnd, bmpSwingStart, bmpSwingEnd);
	}
	
    public EmojiEditText(Context context) {
        // A scale of -1 makes initializeDefaultParams use the display density.
        this(context, -1.0f);
    }
    
    public EmojiEditText(Context context, float scaleSize) {
        this(context, DEFAULT_BACKGROUND_COLOR, DEFAULT_TEXT_COLOR, Layout.Alignment.ALIGN_NORMAL, DEFAULT_INPUT_TEXT_LIMIT, DEFAULT_INPUT_DCONTENTS_LIMIT, DEFAULT_INPUT_LCONTENTS_LIMIT,
        		DEFAULT_TEXT_SIZE_TYPE, scaleSize, null, null, null, null );
    }
    
    @Override
    public void setLineSpacing(float add, float mult) {
    	// The multiplier is turned into pixels at the current text size: with a text size of 36,
    	// mult 1.2 and add 0, the extra becomes 43.2 and the multiplier 1.
    	mLineSpacingAdd = (getTextSize() * mult) + add;
    	mLineSpacingMulti = 1.0f;
    	super.setLineSpacing(mLineSpacingAdd, mLineSpacingMulti);
    }
    
    /**
     * Returns the folded extra line spacing computed by setLineSpacing.
     */
    float getLineSpaceing() {
    	return mLineSpacingAdd;
    }
    
	// バックグラウンドカラー/テキストカラーの設定
	public void setDefaultColor(String defaultBgColor, String defaultTextColor) {
		// The defaults stored here are what the reset paths (setHtmlText, setPlainText,
		// clearAllTextStyles) re-apply. The text color is applied through setTextColor(String),
		// which works on the selection or caret, not on the whole text.
		mDefaultParams.mBackgroundColor = defaultBgColor;
		setBackColor(defaultBgColor);
		mDefaultParams.mTextColor = defaultTextColor;
		setTextColor(defaultTextColor); 
	}
	
	public void setDefaultAlignment(Alignment alignment) {
		mDefaultParams.mAlignment = alignment;
		
    	// The gravity is kept at the top and follows the alignment horizontally: center, right for
    	// ALIGN_OPPOSITE, and left otherwise.
    	int gravity = Gravity.TOP;
    	if (alignment == Alignment.ALIGN_CENTER) {
    		gravity |= Gravity.CENTER_HORIZONTAL;
    	} else if (alignment == Alignment.ALIGN_OPPOSITE) {
    		gravity |= Gravity.RIGHT;
    	} else {
    		gravity |= Gravity.LEFT;
    	}
		setGravity(gravity);
		setAlignment(alignment);
	}
	
	// テキストのリミット制限を設定
	public void setTextLimit(int textLimit) {
		// Updates the existing EmojiLengthFilter in the filter array, or appends a new one when
		// none is present.
		mDefaultParams.mTextLimit = textLimit;
		InputFilter[] iFilters = super.getFilters();
		int checkIdx = 0;
		int setIdx = 0;
		if (iFilters != null) {
			for (checkIdx = 0; checkIdx < iFilters.length; checkIdx++) {
				if (iFilters[checkIdx] instanceof EmojiLengthFilter) {
					if (iFilters[checkIdx] == mLengthFilter) {
						mLengthFilter.setMax(textLimit);
					} else {
						mLengthFilter = new EmojiLengthFilter(textLimit);
						iFilters[checkIdx] = mLengthFilter;
					}
					super.setFilters(iFilters);
					break;
				}
			}
			if (checkIdx >= iFilters.length) {
				InputFilter[] resetIf = new InputFilter[ iFilters.length + 1 ];
				for (setIdx = 0; setIdx < iFilters.length; setIdx ++) {
					resetIf[setIdx] = iFilters[setIdx];
				}
				mLengthFilter = new EmojiLengthFilter(textLimit);
				resetIf[iFilters.length ] = mLengthFilter;
				super.setFilters(resetIf);
			}
		} else {
			mLengthFilter = new EmojiLengthFilter(textLimit);
			setFilters(new InputFilter[] { mLengthFilter } );
		}
		
		// If the counted length already exceeds the new limit, the text is replaced by its first
		// textLimit characters.
		int textLength = getTextCurrentInputCount();
		if (textLimit >= 0 && textLimit < textLength) {
			Editable text = (Editable) getText().subSequence(0, textLimit);
			setText(text);
		}
	}
	
	// Dコンテンツのリミット制限を設定
	public void setDContentsLimit(int dContentsLimit) {
		mDefaultParams.mDContentsLimit = dContentsLimit;
	}
	
	// Lコンテンツのリミット制限を設定
	public void setLContentsLimit(int ldContentsLimit) {
		mDefaultParams.mLContentsLimit = ldContentsLimit;
	}
	
	// デフォルトのテキストサイズを設定
	public void setDefaultTextSize(int sizeType) {
		// Clamps a 1-based type into 1..7, with zero or less meaning 4, then stores it 0-based: 9
		// becomes 7 and is stored as index 6 (48).
		if (sizeType > TEXT_SIZE_TABLE.length) {
			sizeType = TEXT_SIZE_TABLE.length;
		}
		if (sizeType <= 0) {
			sizeType = DEFAULT_TEXT_SIZE_TYPE;
		}
		sizeType--;
		mDefaultParams.mTextSizeType = sizeType;
		// The swing and telop drawables take their height from mTextSizeType, so they are resized
		// after it changes.
		for (int swdIdx = 0; swdIdx < TAG_DRAWABLE_TYPE_NUM; swdIdx++) {
			if (mSTDrawables[swdIdx] != null) {
				mSTDrawables[swdIdx].changeSize();
			}
		}
		// The int overload first puts a size span at the selection; the widget's base size in
		// pixels follows, so index 4 (24) at scale 1.5 gives 36 px.
		setTextSize(sizeType + 1);
		float setDefaultTextSize = TEXT_SIZE_TABLE[sizeType] * (mDefaultParams.mScaleSize * 1.0f);
		setTextSize(TypedValue.COMPLEX_UNIT_PX, setDefaultTextSize);
	}
	
	// スケールサイズの設定
	public void setScale(float scale) {
		// A scale of zero or less means the display density; an unchanged scale does nothing.
		if (scale <= 0) {
			scale = getResources().getDisplayMetrics().density;
		}
		
		if (scale != mDefaultParams.mScaleSize) {
			// The content is saved as HTML without a usage report, the defaults are rebuilt at the
			// new scale, and the HTML is parsed again so pictures are rebuilt at the new size;
			// frame-set cache keys include the scale.
			String html = getHtmlText(false);
			initializeDefaultParams(getContext(), mDefaultParams.mBackgroundColor, mDefaultParams.mTextColor, mDefaultParams.mAlignment, 
					mDefaultParams.mTextLimit, mDefaultParams.mDContentsLimit, mDefaultParams.mLContentsLimit,
					mDefaultParams.mTextSizeType + 1, scale, mDefaultParams.mBmpTelopStart, mDefaultParams.mBmpTelopEnd, 
					mDefaultParams.mBmpSwingStart, mDefaultParams.mBmpSwingEnd);
			setHtmlText(html);
		}
	}
	
	// スケールを戻す
	public float getScale() {
		return mDefaultParams.mScaleSize;
	}
	
	// リスナーの設定
	public void setOnEmojiEditTextActionListener(OnEmojiEditTextActionListener listener) {
		mEmojiListener = listener;
	}
	
	// TELOP のちかんを設定
	public void setTelopBitmap(Bitmap bmpTelopStart, Bitmap bmpTelopEnd) {
		// A stored bitmap is recycled when a different one replaces it, so callers hand over
		// ownership and must not draw the previous bitmaps afterwards.
		EmojiEditTextDefaultParams params = mDefaultParams;
		if (params.mBmpTelopStart != null && params.mBmpTelopStart != bmpTelopStart) {
			params.mBmpTelopStart.recycle();
		}
		params.mBmpTelopStart = bmpTelopStart;
		if (params.mBmpTelopEnd != null && params.mBmpTelopEnd != bmpTelopEnd) {
			params.mBmpTelopEnd.recycle();
		}
		params.mBmpTelopEnd = bmpTelopEnd;
		
		if (bmpTelopStart != null) {
			if (mSTDrawables[TAG_DRAWABLE_TELOP_START] == null) {
				mSTDrawables[TAG_DRAWABLE_TELOP_START] = new EmojiSwingTelopDrawable(bmpTelopStart);
			} else {
				mSTDrawables[TAG_DRAWABLE_TELOP_START].setBitmap(bmpTelopStart);
			}
		} else {
			if (mSTDrawables[TAG_DRAWABLE_TELOP_START] != null) {
				mSTDrawables[TAG_DRAWABLE_TELOP_START] = null;
			}
		}
		
		if (bmpTelopEnd != null) {
			if (mSTDrawables[TAG_DRAWABLE_TELOP_END] == null) {
				mSTDrawables[TAG_DRAWABLE_TELOP_END] = new EmojiSwingTelopDrawable(bmpTelopEnd);
			} else {
				mSTDrawables[TAG_DRAWABLE_TELOP_END].setBitmap(bmpTelopEnd);
			}
		} else {
			if (mSTDrawables[TAG_DRAWABLE_TELOP_END] != null) {
				mSTDrawables[TAG_DRAWABLE_TELOP_END] = null;
			}
		}
	}

	// 変わり文字のちかんを設定
	public void setSwingBitmap(Bitmap bmpSwingStart, Bitmap bmpSwingEnd) {
		EmojiEditTextDefaultParams params = mDefaultParams;
		if (params.mBmpSwingStart != null && params.mBmpSwingStart != bmpSwingStart) {
			params.mBmpSwingStart.recycle();
		}
		params.mBmpSwingStart = bmpSwingStart;
		if (params.mBmpSwingEnd != null && params.mBmpSwingEnd != bmpSwingEnd) {
			params.mBmpSwingEnd.recycle();
		}
		params.mBmpSwingEnd = bmpSwingEnd;
		
		if (bmpSwingStart != null) {
			if (mSTDrawables[TAG_DRAWABLE_SWING_START] == null) {
				mSTDrawables[TAG_DRAWABLE_SWING_START] = new EmojiSwingTelopDrawable(bmpSwingStart);
			} else {
				mSTDrawables[TAG_DRAWABLE_SWING_START].setBitmap(bmpSwingStart);
			}
		} else {
			if (mSTDrawables[TAG_DRAWABLE_SWING_START] != null) {
				mSTDrawables[TAG_DRAWABLE_SWING_START] = null;
			}
		}
		
		if (bmpSwingEnd != null) {
			if (mSTDrawables[TAG_DRAWABLE_SWING_END] == null) {
				mSTDrawables[TAG_DRAWABLE_SWING_END] = new EmojiSwingTelopDrawable(bmpSwingEnd);
			} else {
				mSTDrawables[TAG_DRAWABLE_SWING_END].setBitmap(bmpSwingEnd);
			}
		} else {
			if (mSTDrawables[TAG_DRAWABLE_SWING_END] != null) {
				mSTDrawables[TAG_DRAWABLE_SWING_END] = null;
			}
		}
		
	}
	
	/**
	 * Same ownership rule as setTelopBitmap, but a null argument is replaced by a drawable
	 * resource found by name through ExternalResourcesManager; an id of 0 leaves it null.
	 */
	public void setSwingTelopBitmap(Bitmap bmpTelopStart, Bitmap bmpTelopEnd, Bitmap bmpSwingStart, Bitmap bmpSwingEnd) {
		Resources res = getContext().getResources();
		ExternalResourcesManager exResManager = new ExternalResourcesManager(getContext());
		EmojiEditTextDefaultParams params = mDefaultParams;
		if (params.mBmpTelopStart != null && params.mBmpTelopStart != bmpTelopStart) {
			params.mBmpTelopStart.recycle();
		}
		if (bmpTelopStart == null) {
			int resid = exResManager.getDrawableResourceId("dcloud_edit_telop_start");
			if (resid != 0) {
				bmpTelopStart = getDecodeResourceBitmap( res, resid);
			}
		}
		params.mBmpTelopStart = bmpTelopStart;
		if (params.mBmpTelopEnd != null && params.mBmpTelopEnd != bmpTelopEnd) {
			params.mBmpTelopEnd.recycle();
		}
		if (bmpTelopEnd == null) {
			int resid = exResManager.getDrawableResourceId("dcloud_edit_telop_end");
			if (resid != 0) {
				bmpTelopEnd = getDecodeResourceBitmap( res, resid);
			}
		}
		params.mBmpTelopEnd = bmpTelopEnd;

		
		if (params.mBmpSwingStart != null && params.mBmpSwingStart != bmpSwingStart) {
			params.mBmpSwingStart.recycle();
		}
		if (bmpSwingStart == null) {
			int resid = exResManager.getDrawableResourceId("dcloud_edit_swing_start");
			if (resid != 0) {
				bmpSwingStart = getDecodeResourceBitmap( res, resid);
			}
		}
		params.mBmpSwingStart = bmpSwingStart;
		if (params.mBmpSwingEnd != null && params.mBmpSwingEnd != bmpSwingEnd) {
			params.mBmpSwingEnd.recycle();
		}
		if (bmpSwingEnd == null) {
			int resid = exResManager.getDrawableResourceId("dcloud_edit_swing_end");
			if (resid != 0) {
				bmpSwingEnd = getDecodeResourceBitmap( res, resid);
			}
		}
		params.mBmpSwingEnd = bmpSwingEnd;
		
        Bitmap setBitmap[] = {
        		bmpTelopStart,
        		bmpTelopEnd,
                bmpSwingStart,
                bmpSwingEnd
        };
		
        // setBitmap is in TAG_DRAWABLE_* order, so each index refreshes, creates or clears the
        // matching slot.
        for (int swdIdx = 0; swdIdx < TAG_DRAWABLE_TYPE_NUM; swdIdx++) {
    		if (setBitmap[swdIdx] != null) {
    			if (mSTDrawables[swdIdx] == null) {
    				mSTDrawables[swdIdx] = new EmojiSwingTelopDrawable(setBitmap[swdIdx]);
    			} else {
    				mSTDrawables[swdIdx].setBitmap(setBitmap[swdIdx]);
    			}
    		} else {
    			if (mSTDrawables[swdIdx] != null) {
    				mSTDrawables[swdIdx] = null;
    			}
    		}
		}
	}
	
	// TELOP のリソースIDを設定
	public void setTelopResId(int resTelopStart, int resTelopEnd) {
		// An id of zero or less gives null, which clears that drawable.
		Bitmap bmpTelopStart = null;
		Bitmap bmpTelopEnd = null;
		Resources res = getContext().getResources();
		if (resTelopStart > 0) {
			bmpTelopStart = BitmapFactory.decodeResource(res, resTelopStart);
		}
		if (resTelopEnd > 0) {
			bmpTelopEnd = BitmapFactory.decodeResource(res, resTelopEnd);
		}
		setTelopBitmap(bmpTelopStart, bmpTelopEnd);
	}
	
	// 変わり文字のリソースIDを設定
	public void setSwingResId(int resSwingStart, int resSwingEnd) {
		Bitmap bmpSwingStart = null;
		Bitmap bmpSwingEnd = null;
		Resources res = getContext().getResources();
		if (resSwingStart > 0) {
			bmpSwingStart = BitmapFactory.decodeResource(res, resSwingStart);
		}
		if (resSwingEnd > 0) {
			bmpSwingEnd = BitmapFactory.decodeResource(res, resSwingEnd);
		}
		setSwingBitmap(bmpSwingStart, bmpSwingEnd);
	}
	
	public void setSwingTelopResId(int resTelopStart, int resTelopEnd, int resSwingStart, int resSwingEnd) {
		// Ids of zero or less give null; setSwingTelopBitmap then tries its named default
		// drawables for those slots.
		Bitmap bmpTelopStart = null;
		Bitmap bmpTelopEnd = null;
		Bitmap bmpSwingStart = null;
		Bitmap bmpSwingEnd = null;
		Resources res = getContext().getResources();
		if (resTelopStart > 0) {
			bmpTelopStart = BitmapFactory.decodeResource(res, resTelopStart);
		}
		if (resTelopEnd > 0) {
			bmpTelopEnd = BitmapFactory.decodeResource(res, resTelopEnd);
		}
		if (resSwingStart > 0) {
			bmpSwingStart = BitmapFactory.decodeResource(res, resSwingStart);
		}
		if (resSwingEnd > 0) {
			bmpSwingEnd = BitmapFactory.decodeResource(res, resSwingEnd);
		}
		setSwingTelopBitmap(bmpTelopStart, bmpTelopEnd, bmpSwingStart, bmpSwingEnd);
	}
	
	// テキストサイズの設定
	public void setTextSize(int sizeType) {
		// Same 1..7 clamp as setDefaultTextSize. With no selection, the size is anchored to a
		// placeholder: one just before the caret is reused, otherwise one is inserted at the
		// caret.
		if (sizeType > TEXT_SIZE_TABLE.length) {
			sizeType = TEXT_SIZE_TABLE.length;
		}
		if (sizeType <= 0) {
			sizeType = DEFAULT_TEXT_SIZE_TYPE;
		}
		sizeType--;
		
		int iStart = getSelectionStart();
		int iEnd = getSelectionEnd();
		if (iEnd == iStart) {
			// The filter is off while the placeholder is inserted, so a full field still accepts
			// it.
			if (mLengthFilter != null) {
				mLengthFilter.setFilterEnable(false);
			}
			
			// 文字の後ろが算出用のスペースなら変更範囲を広げる
			if (iStart - 1 >= 0 && getText().getSpans(iStart - 1, iStart, EmojiSpans.SpaceSpan.class).length == 1) {
				iStart--;
			} else {
				// 範囲が無い場合、後ろに算出用のスペースを入れる
				boolean tmpProcessTextChange = mProcessTextChange;
				boolean tmpProcessCursorChange = mProcessCursorChange;
				// Text- and cursor-change processing would delete placeholders at once, so both are
				// held off here and the earlier flag values are put back afterwards.
				mProcessTextChange = false;
				mProcessCursorChange = false;
				getText().insert(iEnd, "\uFFFC");
				iEnd++;
				getText().setSpan(new EmojiSpans.SpaceSpan(), iStart, iEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
				mProcessCursorChange = tmpProcessCursorChange;
				mProcessTextChange = tmpProcessTextChange;
			}
			if (mLengthFilter != null) {
				mLengthFilter.setFilterEnable(true);
			}
		} else {
			if (iEnd < iStart) {
				int startemp = iEnd;
				iEnd = iStart;
				iStart = startemp;
			}
		}
		// Pixel size is the table entry times the scale, so type 6 (index 5, 32) at scale 2 gives
		// 64.
		float textSize = TEXT_SIZE_TABLE[sizeType] * mDefaultParams.mScaleSize;
		// EXCLUSIVE_INCLUSIVE lets characters typed at the end of the range join the span, so
		// typing after the caret keeps the new size.
		getText().setSpan(new EmojiAbsoluteSizeSpan(textSize, TEXT_SIZE_TABLE, mDefaultParams.mScaleSize), iStart, iEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		invalidate();
	}
	
	// 文字のカラー設定
	public void setTextColor(String color) {
		// Works like setTextSize(int): a placeholder carries the color when nothing is selected,
		// and with a selection any rules in it are recolored too.
		int iStart = getSelectionStart();
		int iEnd = getSelectionEnd();
		if (iEnd == iStart) {
			if (mLengthFilter != null) {
				mLengthFilter.setFilterEnable(false);
			}
			// 文字の後ろが算出用のスペースなら変更範囲を広げる
			if (iStart - 1 >= 0 && getText().getSpans(iStart - 1, iStart, EmojiSpans.SpaceSpan.class).length == 1) {
				iStart--;
			} else {
				// 範囲が無い場合、後ろに算出用のスペースを入れる
				mProcessTextChange = false;
				mProcessCursorChange = false;
				getText().insert(iEnd, "\uFFFC");
				iEnd++;
				getText().setSpan(new EmojiSpans.SpaceSpan(), iStart, iEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
				// Both flags are set back to true here rather than to their earlier values.
				mProcessCursorChange = true;
				mProcessTextChange = true;
			}
			if (mLengthFilter != null) {
				mLengthFilter.setFilterEnable(true);
			}
		} else {
			if (iEnd < iStart) {
				int startemp = iEnd;
				iEnd = iStart;
				iStart = startemp;
			}
			HrSpan[] hrspans = getText().getSpans(iStart, iEnd, HrSpan.class);
			for (HrSpan hrspan : hrspans) {
				try {
					hrspan.setColor(Color.parseColor(color));
				} catch (IllegalArgumentException e) {
					
				}
			}
		}
		// An unparsable color sets no span and prints the stack trace; a placeholder inserted
		// above stays in the text.
		try {
			getText().setSpan(new ForegroundColorSpan(Color.parseColor(color)), iStart, iEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	// 背景色の指定
	public void setBackColor(String sBackColor) {
		// A null or unparsable string is replaced by the default white, and the stored string is
		// the one actually applied, which getHtmlText writes out as bgcolor.
		mBackColor = sBackColor;
		try {
			super.setBackgroundColor(Color.parseColor(mBackColor));
		} catch(IllegalArgumentException e) {
			mBackColor = DEFAULT_BACKGROUND_COLOR;
			super.setBackgroundColor(Color.parseColor(mBackColor));
		} catch (NullPointerException e) {
			mBackColor = DEFAULT_BACKGROUND_COLOR;
			super.setBackgroundColor(Color.parseColor(mBackColor));
		}
	}
	
	// テキストライン割当の指定
	@SuppressLint("NewApi")
	public void setAlignment(Layout.Alignment alignment) {
		// Placeholders are cleared first, then the selection is widened to whole lines: start just
		// after the previous newline, end just past the next newline or at text end. In
		// "ab\ncd\nef" a caret at 4 gives 3..6.
		clearNoUseSpan();
		int iSelStart = getSelectionStart();
		int iSelEnd = getSelectionEnd();
		if (iSelEnd < iSelStart) {
			int startemp = iSelEnd;
			iSelEnd = iSelStart;
			iSelStart = startemp;
		}
		int i;
		for (i = iSelStart - 1; i >= 0 && i != getText().length(); i--) {
			if (getText().charAt(i) == '\n') {
				iSelStart = i + 1;
				break;
			}
		}
		if (i < 0) {
			iSelStart = 0;
		}

		for (i = iSelEnd; i <= getText().length(); i++) {
			iSelEnd = i;
			if (i == getText().length()) {
				break;
			}
			if (getText().charAt(i) == '\n') {
				iSelEnd++;
				break;
			}
		}
		// An empty line gets a placeholder so the paragraph span has a character to cover.
		if (iSelStart == iSelEnd) {
			if (mLengthFilter != null) {
				mLengthFilter.setFilterEnable(false);
			}
			getText().insert(iSelEnd, "\uFFFC");
			iSelEnd++;
			getText().setSpan(new EmojiSpans.SpaceSpan(), iSelStart, iSelEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
			if (mLengthFilter != null) {
				mLengthFilter.setFilterEnable(true);
			}
		}
		
		// Alignment spans lying wholly inside the widened range are replaced; spans reaching
		// outside it are kept.
		AlignmentSpan[] spans = getText().getSpans(iSelStart, iSelEnd, AlignmentSpan.class);
		for (final AlignmentSpan alignSpan : spans) {
			if (getText().getSpanStart(alignSpan) >= iSelStart && getText().getSpanEnd(alignSpan) <= iSelEnd) {
				getText().removeSpan(alignSpan);
			}
		}
		getText().setSpan(new AlignmentSpan.Standard(alignment), iSelStart, iSelEnd, Spannable.SPAN_PARAGRAPH);
		// The new span can cover several lines, so it is split into one span per line.
		splitAlignmentbyLine();
		// Build.VERSION.SDK is a string parsed as the API level; from API level 14 the selection
		// action mode is restarted.
		if (Integer.valueOf(Build.VERSION.SDK) >= 14) {
			restartSelectionActionModeAfterICS();
		}
	}
	
	// ビットマップのデコード
	private Bitmap getDecodeResourceBitmap(Resources res, int id) {
		// Any exception during decoding gives null.
		Bitmap bmp = null;
		try {
			bmp = BitmapFactory.decodeResource(res, id);
		} catch (Exception e) {
			
		}
		return bmp;
	}

	// 最大の入力残文字数を返す
	private int getRemainInputCount(int inputType){ 
		// Remaining room is the limit minus the current count, never below 0; with no limit it is
		// Integer.MAX_VALUE.
		int remainCount = Integer.MAX_VALUE;
		int inputLen = getCurrentInputCount(getText(), inputType);
		int maxLen = getMaxInputCount(getText(), inputType);
		if (maxLen >= 0) {
			remainCount = maxLen - inputLen;
		}
		if (remainCount < 0) {
			remainCount = 0;
		}
		return remainCount;
	}
	
	// 現在の最新文字数をとる
	private int getCurrentInputCount(Spanned spanned, int inputType) {
		// Text count is the length minus every U+FFFC, plus one per image or rule span, so marquee
		// tags and placeholders count 0 while pictures and rules count 1. For "ab", one ImageSpan
		// character and one placeholder: 4 - 2 + 1 = 3.
		int inputLen = 0;
		int textLen = spanned.length();
		if (inputType == INPUT_CHAR_TYPE_TEXT) {
			String org = spanned.toString();
			int dummy = org.length() - org.replaceAll(String.valueOf((char)0xFFFC),"").length();
			DCloudImageSpan[] dspans = spanned.getSpans(0, textLen, DCloudImageSpan.class);
			FrameImageSpan[] fspans = spanned.getSpans(0, textLen, FrameImageSpan.class);
			ImageSpan[] ispans = spanned.getSpans(0, textLen, ImageSpan.class);
			HrSpan[] hrspans = spanned.getSpans(0, textLen, HrSpan.class);
			inputLen = textLen - dummy + dspans.length + fspans.length + ispans.length + hrspans.length;
		} else if (inputType == INPUT_CHAR_TYPE_DCONTENTS) {
			DCloudImageSpan[] dspans = spanned.getSpans(0, textLen, DCloudImageSpan.class);
			inputLen = dspans.length;
		} else { // INPUT_CHAR_TYPE_LCONTENTS
			FrameImageSpan[] fspans = spanned.getSpans(0, textLen, FrameImageSpan.class);
			ImageSpan[] ispans = spanned.getSpans(0, textLen, ImageSpan.class);
			inputLen = fspans.length + ispans.length;
		}
		return inputLen;
	}

	/**
	 * Swing uses style "alternate" and telop "scroll". If the selection touches marquee tags or
	 * lies inside a marquee, only the style of that pair changes; otherwise a new pair is inserted
	 * around the selection on whole lines.
	 */
	private void insertSwingTelop(boolean bSwing) {
		String sStyle;
		if (bSwing) {
			sStyle = "alternate";
		} else {
			sStyle = "scroll";
		}
		int iSelStart = getSelectionStart();
		int iSelEnd = getSelectionEnd();
		if (iSelEnd < iSelStart) {
			int startemp = iSelEnd;
			iSelEnd = iSelStart;
			iSelStart = startemp;
		}

		// 選択範囲内にあるかどうかの事前チェック(範囲内ならタグを変更)
		boolean bUpdated = false;
		// Every tag within the selection gets the new style, together with its partner.
		Object[] objCurrs = getCurrentSpans(iSelStart, iSelEnd, EditMarqueeSpan.class);
		if (objCurrs != null && objCurrs.length > 0) {
			for (Object obj : objCurrs) {
				((EditMarqueeSpan)obj).setMarqueeStyle(sStyle);
				((EditMarqueeSpan)obj).getRelativeTag().setMarqueeStyle(sStyle);
			}
			bUpdated = true;
		}

		// 前方の包括、後方の包括を確認
		Object objFore = getInclosedSpan(0, iSelStart, EditMarqueeSpan.class);
		// The last marquee span before the selection being a start tag means the selection lies
		// inside a marquee.
		if (objFore != null && ((EditMarqueeSpan)objFore).getTagType() == TAG_PREFIX) {
			((EditMarqueeSpan)objFore).setMarqueeStyle(sStyle);
			((EditMarqueeSpan)objFore).getRelativeTag().setMarqueeStyle(sStyle);
			bUpdated = true;
		}

		// Likewise, the first marquee span after the selection being an end tag means the
		// selection lies inside a marquee.
		Object objBack = getDeclosedSpan(iSelEnd, getText().length(), EditMarqueeSpan.class);
		if (objBack != null && ((EditMarqueeSpan)objBack).getTagType() == TAG_END) {
			((EditMarqueeSpan)objBack).setMarqueeStyle(sStyle);
			((EditMarqueeSpan)objBack).getRelativeTag().setMarqueeStyle(sStyle);
			bUpdated = true;
		}
		
		if (bUpdated) {
			invalidate();
		} else {
			// Only the needed newlines are counted against the limit; the filter's allowance
			// already covers marquee tags.
			if (!checkIsableToInsert(iSelStart, iSelEnd, 0)) {
				Message msg = mListenHandler.obtainMessage(MSG_LISTEN_INPUT_SIZE_OVER);
				msg.arg1 = INPUT_CHAR_TYPE_TEXT;
				mListenHandler.sendMessage(msg);
				return;
			} 
			// A placeholder just before the selection is skipped when looking for the line start;
			// a newline, when needed, is still inserted at the selection start, after the
			// placeholder, shifting both ends by one.
			boolean bHasSpace = false;
			if (iSelStart > 0) {
				EmojiSpans.SpaceSpan[] spans = getText().getSpans(iSelStart - 1, iSelStart, EmojiSpans.SpaceSpan.class);
				if (spans.length == 1) {
					iSelStart--;
					bHasSpace = true;
				}
				if (iSelStart > 0) {
					if (getText().charAt(iSelStart - 1) != '\n') {
						if (bHasSpace) {
							iSelStart++;
						}
						getText().insert(iSelStart, "\n");
						iSelStart++;
						iSelEnd++;
					} else {
						if (bHasSpace) {
							iSelStart++;
						}
					}
				} else {
					if (bHasSpace) {
						iSelStart++;
					}
				}
			}
			// Processing is off so the placeholder-deleting text pass does not run between the two
			// tag inserts.
			mProcessTextChange = false;
			mProcessCursorChange = false;
			Editable editable = getText();
			// After the start tag goes in, the selected text has shifted by one, so the end tag
			// goes at iSelEnd + 1. Selecting 3..5 at a line start gives start tag at 3, text at
			// 4..6, end tag at 6, and a newline at 7 unless one is already there.
			editable.insert(iSelStart, "\uFFFC");
			EditMarqueeSpan marqueeSpan = new EditMarqueeSpan(TAG_PREFIX, sStyle, mSTDrawables, this);
			editable.setSpan(marqueeSpan, iSelStart, iSelStart + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			editable.insert(iSelEnd + 1, "\uFFFC");
			EditMarqueeSpan marqueeSpanEnd = new EditMarqueeSpan(TAG_END, sStyle, mSTDrawables, this);
			editable.setSpan(marqueeSpanEnd, iSelEnd + 1, iSelEnd + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (iSelEnd + 2 == editable.length() || editable.charAt(iSelEnd + 2) != '\n') {
				getText().insert(iSelEnd + 2, "\n");
			}
			mProcessCursorChange = true;
			mProcessTextChange = true;
			marqueeSpan.setRelativeTag(marqueeSpanEnd);
			marqueeSpanEnd.setRelativeTag(marqueeSpan);
			// With an empty selection the caret is placed between the two tags.
			if (iSelStart == iSelEnd) {
				setSelection(iSelStart + 1);
			}
			// Splits the new pair if it spans several lines.
			splitMarquee();
		}
	}
	
	/**
	 * After this, no swing or telop slot is set, so insertSwing and insertTelop do nothing until
	 * new bitmaps are supplied.
	 */
	public void destroy() {
		for (int swdIdx = 0; swdIdx < TAG_DRAWABLE_TYPE_NUM; swdIdx++) {
			mSTDrawables[swdIdx] = null;
		}
		EmojiEditTextDefaultParams params = mDefaultParams;
		if (params.mBmpTelopStart != null && !params.mBmpTelopStart.isRecycled()) {
			params.mBmpTelopStart.recycle();
			params.mBmpTelopStart = null;
		}
		if (params.mBmpTelopEnd != null && !params.mBmpTelopEnd.isRecycled()) {
			params.mBmpTelopEnd.recycle();
			params.mBmpTelopEnd = null;
		}
		if (params.mBmpSwingStart != null && !params.mBmpSwingStart.isRecycled()) {
			params.mBmpSwingStart.recycle();
			params.mBmpSwingStart = null;
		}
		if (params.mBmpSwingEnd != null && !params.mBmpSwingEnd.isRecycled()) {
			params.mBmpSwingEnd.recycle();
			params.mBmpSwingEnd = null;
		}
	}
	
	/**
	 * Selects the IME composition range, preferring the first UnderlineSpan over the first
	 * BackgroundColorSpan; with neither present the request is dropped.
	 */
	public void setSelectInputChar() {
		mSelectInputChar = true;
    	int textLen = getText().length();
	    BackgroundColorSpan[] obj = getText().getSpans(0, textLen, BackgroundColorSpan.class);
	    UnderlineSpan[] objSpan = getText().getSpans(0, textLen, UnderlineSpan.class);
	    if (objSpan.length > 0 || obj.length > 0) {
	    	int start;
	    	int stop;
	    	if (objSpan.length > 0) {
	    		start = getText().getSpanStart(objSpan[0]);
	    		stop = getText().getSpanEnd(objSpan[0]);
	    	} else {
	    		start = getText().getSpanStart(obj[0]);
	    		stop = getText().getSpanEnd(obj[0]);
	    	}
	    	super.setSelection(start , stop);
	    	mInputmethodSelectFlag = true;
	    } else {
	    	mSelectInputChar = false;
	    }
	}
	
	/**
	 * Collapses a selection made for the IME to its end; otherwise does nothing.
	 */
	public void clearInputMethodSelection() {
	    if (mInputmethodSelectFlag) {
	    	int selectionEnd = getSelectionEnd();
	    	super.setSelection(selectionEnd);
	    	mInputmethodSelectFlag = false;
	    }
	}
	
	/**
	 * Resets background, blink, alignment, color and size, marquees and rules over the whole text.
	 */
	public void clearAllTextStyles() {
		int iEnd = getText().length();
        setBackColor(mDefaultParams.mBackgroundColor);
		clearBlink(0, iEnd);
		clearAlign(0, iEnd);
		clearColorAndSize(0, iEnd);
		clearMarquee(0, iEnd);
		clearHr(0, iEnd);
	}
	
	public void clearCursorStyles() {
		int iStart = getSelectionStart();
		int iEnd = getSelectionEnd();
		if (iEnd < iStart) {
			int startemp = iEnd;
			iEnd = iStart;
			iStart = startemp;
		} 
		// When the selection covers the whole text the background is reset as well; on empty text
		// only the background is reset.
		if ((iEnd - iStart) == getText().length()) {
			setBackColor(mDefaultParams.mBackgroundColor);
			clearBlink(iStart, iEnd);
			clearAlign(iStart, iEnd);
			clearColorAndSize(iStart, iEnd);
			clearMarquee(iStart, iEnd);
			clearHr(iStart, iEnd);
		} else {
			if (getText().length() == 0) {
				setBackColor(mDefaultParams.mBackgroundColor);
			} else {
				clearBlink(iStart, iEnd);
				clearAlign(iStart, iEnd);
				clearColorAndSize(iStart, iEnd);
				clearMarquee(iStart, iEnd);
				clearHr(iStart, iEnd);
			}
		}
	}
	
	public String getBackColor() {
		return mBackColor;
	}
	
	/**
	 * Each flag is true when no room is left, that is when the remaining count is 0.
	 */
	public boolean getTextInputOverFlag() {
		return (getTextRemainInputCount() <= 0 );
	}
	
	public boolean getDContentsInputOverFlag() {
		return (getDContentsRemainInputCount() <= 0 );
	}
	
	public boolean getlContentsInputOverFlag() {
		return (getlContentsRemainInputCount() <= 0 );
	}
	
	// テキスト入力残数を返す
	public int getTextRemainInputCount(){ 
		return getRemainInputCount(INPUT_CHAR_TYPE_TEXT);
	}
	
	// Dコンテンツ入力残数を返す
	public int getDContentsRemainInputCount(){ 
		return getRemainInputCount(INPUT_CHAR_TYPE_DCONTENTS);
	}
	
	// Lコンテンツ入力残数を返す
	public int getlContentsRemainInputCount() {
		return getRemainInputCount(INPUT_CHAR_TYPE_LCONTENTS);
	}

	// テキストの現在量を返す
	public int getTextCurrentInputCount() { 
		return getCurrentInputCount(getText(), INPUT_CHAR_TYPE_TEXT);
	}
	
	// Dコンテンツの現在量を返す
	public int getDContentsCurrentInputCount() { 
		return getCurrentInputCount(getText(), INPUT_CHAR_TYPE_DCONTENTS);
	}
	
	// Lコンテンツの現在量を返す
	public int getlContentsCurrentInputCount() {
		return getCurrentInputCount(getText(), INPUT_CHAR_TYPE_LCONTENTS);
	}
	
	// 対象となるSpannedTextの文字数を返す
	public int getTextCount(Spanned spanned) {
		// Null gives 0; otherwise the count rules of getCurrentInputCount apply to the given text.
		int num = 0;
		if (spanned != null) {
			num = getCurrentInputCount(spanned, INPUT_CHAR_TYPE_TEXT);
		}
		return num;
	}
	
	// 対象となるSpannedTextのDコンテンツの数を返す
	public int getDContentsCount(Spanned spanned) {
		int num = 0;
		if (spanned != null) {
			num = getCurrentInputCount(spanned, INPUT_CHAR_TYPE_DCONTENTS);
		}
		return num;
	}

	// 対象となるSpannedTextのLコンテンツの数を返す
	public int getlContentsCount(Spanned spanned) {
		int num = 0;
		if (spanned != null) {
			num = getCurrentInputCount(spanned, INPUT_CHAR_TYPE_LCONTENTS);
		}
		return num;
	}
	
	/**
	 * Inserts only when both swing drawables are set.
	 */
	public void insertSwing() {
		if (mSTDrawables[TAG_DRAWABLE_SWING_START] != null &&
			mSTDrawables[TAG_DRAWABLE_SWING_END] != null) {
			insertSwingTelop(true);
		}
	}
	
	public void insertTelop() {
		if (mSTDrawables[TAG_DRAWABLE_TELOP_START] != null &&
			mSTDrawables[TAG_DRAWABLE_TELOP_END] != null) {
			insertSwingTelop(false);
		}
	}
	
	/**
	 * Puts a rule on its own line. With a selection it goes before the line holding the selection
	 * start: in "ab\ncd" selecting 3..5 gives "ab", newline, rule, newline, "cd". Without a
	 * selection it goes after the caret's line. The caret ends just after the rule's line break.
	 */
	public void insertHr() {
		mProcessTextChange = false;
		mProcessCursorChange = false;
		if (mLengthFilter != null) {
			mLengthFilter.setFilterEnable(false);
		}
		int selectStart = getSelectionStart();
		int selectEnd = getSelectionEnd();
		int insertPos;
		// The loop leaves selectStart on the newline before the line, or on 0.
		if (selectStart != selectEnd) {
			if (selectEnd < selectStart) {
				selectStart = selectEnd;
			}
			for (int i = selectStart - 1; i >= 0; i--) {
				selectStart = i;
				if (getText().charAt(i) == '\n') {
					break;
				}
			}
			// Inside a marquee, the point moves to the start of its start tag.
			Object objFore = getInclosedSpan(0, selectStart, EditMarqueeSpan.class);
			if (objFore != null && ((EditMarqueeSpan)objFore).getTagType() == TAG_PREFIX) {
				selectStart = getText().getSpanStart(objFore);
			}
			insertPos = selectStart;
		} else {
			// 選択範囲が無い時用の処理、マーキー内で分断されないように後方のオブジェクトを確認
			for (int i = selectEnd; i <= getText().length(); i++) {
				// Without a selection, the point is the end of the caret's line: its newline or
				// the text end.
				selectEnd = i;
				if (i == getText().length()) {
					break;
				}
				if (getText().charAt(i) == '\n') {
					break;
				}
			}
			// If the first marquee span after the point is an end tag, the point moves to that
			// tag's start.
			Object objBack = getDeclosedSpan(selectEnd, getText().length(), EditMarqueeSpan.class);
			if (objBack != null && ((EditMarqueeSpan)objBack).getTagType() == TAG_END) {
				selectEnd = getText().getSpanStart(objBack);
			}
			insertPos = selectEnd;
		}
		// One character for the rule plus any line breaks must fit in the limit; otherwise the
		// listener is told and the flags and filter are restored.
		if (!checkIsableToInsert(insertPos, insertPos, 1)) {
			Message msg = mListenHandler.obtainMessage(MSG_LISTEN_INPUT_SIZE_OVER);
			msg.arg1 = INPUT_CHAR_TYPE_TEXT;
			mListenHandler.sendMessage(msg);
			mProcessCursorChange = true;
			mProcessTextChange = true;
			if (mLengthFilter != null) {
				mLengthFilter.setFilterEnable(true);
			}
			return;
		} else {
			int color;
			// The rule takes the last color span at the point, or the default text color.
			ForegroundColorSpan[] spans = getText().getSpans(insertPos, insertPos, ForegroundColorSpan.class);
			if (spans.length > 0) {
				color = spans[spans.length - 1].getForegroundColor();
			} else {
				color = Color.parseColor(mDefaultParams.mTextColor);
			}
			// A placeholder just before the point is removed instead of adding a line break: at
			// once when it is the first character, otherwise after the rule is in place.
			boolean removeSpaceSpanLater = false;
			if (insertPos > 0) {
				if (getText().charAt(insertPos - 1) != '\n') {
					EmojiSpans.SpaceSpan[] spans2 = getText().getSpans(insertPos - 1, insertPos, EmojiSpans.SpaceSpan.class);
					if (spans2.length == 1) {
						if (insertPos > 1) {
							removeSpaceSpanLater = true;
						} else {
							getText().delete(insertPos - 1, insertPos);
							insertPos--;
						}
					} else {
						getText().insert(insertPos, "\n");
						insertPos++;
					}
				}
			}
			// The rule is one placeholder character carrying an HrSpan.
			getText().insert(insertPos, "\uFFFC");
			HrSpan hrSpan = new HrSpan(this, color);
			getText().setSpan(hrSpan, insertPos, insertPos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			insertPos++;
			if (removeSpaceSpanLater) {
				getText().delete(insertPos - 2, insertPos - 1);
				insertPos--;
			}
			// A newline is added after the rule unless one already follows.
			if (getText().length() == insertPos || getText().charAt(insertPos) != '\n') {
				getText().insert(insertPos, "\n");
			}
			// The caret goes just past the newline that ends the rule's line.
			setSelection(insertPos + 1);
			splitAlignmentbyLine();
			mProcessCursorChange = true;
			mProcessTextChange = true;
			if (mLengthFilter != null) {
				mLengthFilter.setFilterEnable(true);
			}
			return;
		}
	}
	
	/**
	 * Blinks the selection, or with no selection a placeholder at the caret, reusing one found
	 * there; the new span is then merged with overlapping blink spans.
	 */
	public void insertBlink() {
		int iStart = getSelectionStart();
		int iEnd = getSelectionEnd();
		if (iEnd == iStart) {
			mLengthFilter.setFilterEnable(false);
			boolean bAdd = true;
			if (iStart >= 1) {
				// The query covers the single point iStart - 1, so it finds a placeholder touching
				// that position.
				EmojiSpans.SpaceSpan[] spans = getText().getSpans(iStart - 1, iStart - 1, EmojiSpans.SpaceSpan.class);
				if (spans.length == 1) {
					iStart--;
					bAdd = false;
				}
			}
			if (bAdd) {
				mProcessTextChange = false;
				mProcessCursorChange = false;
				getText().insert(iEnd, "\uFFFC");
				iEnd++;
				getText().setSpan(new EmojiSpans.SpaceSpan(), iStart, iEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
				mProcessCursorChange = true;
				mProcessTextChange = true;
			}
			mLengthFilter.setFilterEnable(true);
		} else {
			if (iEnd < iStart) {
				int startemp = iEnd;
				iEnd = iStart;
				iStart = startemp;
			}
		}
		// EXCLUSIVE_INCLUSIVE lets typing at the end of the range join the blink.
		getText().setSpan(new EmojiSpans.BlinkSpan(), iStart, iEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
	    unionBlinkSpan(getText());
	}
	
	// データ登録本体
	public int insertDContents(DcloudContentData contentData) {
		// Returns -1 for null data, an id of the wrong length, a full text limit or a full
		// D-content limit; otherwise the selection is replaced and the offset after the new
		// picture is returned.
		if (contentData == null) {
			return -1;
		}
		if (contentData.id.length() != DCloudImageConverter.DCLOUD_ID_LENGTH) {
			return -1;
		}
		int selectEnd = getSelectionEnd();
		int selectStart = getSelectionStart();
		// A picture counts as one character, so any remaining room allows it.
		if (getRemainInputCount(INPUT_CHAR_TYPE_TEXT) <= 0) {
			Message msg = mListenHandler.obtainMessage(MSG_LISTEN_INPUT_SIZE_OVER);
			msg.arg1 = INPUT_CHAR_TYPE_TEXT;
        	mListenHandler.sendMessage(msg);
			return -1;
		}
		
		// A selection in either direction is deleted, and the picture goes where it began.
		int insertPos = selectStart;
		if (selectStart != selectEnd) {
			if (selectStart > selectEnd) {
				getText().delete(selectEnd, selectStart);
				insertPos = selectEnd;
			} else {
				getText().delete(selectStart, selectEnd);
				insertPos = selectStart;
			}
		}
		// A null source means checking only whether the current D-content count has already
		// reached the limit.
		if (!checkAndEnsureImageSpan(null, INPUT_CHAR_TYPE_DCONTENTS)) {
			return -1;
		}
		
		// Only a positive scale inserts the picture; otherwise the caret offset is returned
		// unchanged.
		if (mDefaultParams.mScaleSize > 0) {
			
			mProcessTextChange = false;
			mProcessCursorChange = false;
			if (mLengthFilter != null) {
				mLengthFilter.setFilterEnable(false);
			}
			getText().insert(insertPos, "\uFFFC");
			// The size is the content's size times the scale, so 20x20 at scale 2 gives 40x40. An
			// id-only content (no size) takes the picture's own size (-1).
			DCloudImageSpan changeSpanned = 
					new DCloudImageSpan(contentData.id, getFrameSetByName(null, contentData.id, null, null, contentData.width > 0 ? (int)(contentData.width * mDefaultParams.mScaleSize * 1.0f) : -1, contentData.height > 0 ? (int)(contentData.height * mDefaultParams.mScaleSize * 1.0f) : -1), this);
			getText().setSpan(changeSpanned, insertPos, insertPos + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// mProcessClear is false while the caret moves, so placeholders survive and a caret on
			// one moves forward; the caret ends after the picture.
			mProcessClear = false;
			setSelection(insertPos);
			insertPos++;
			setSelection(insertPos);
			mProcessClear = true;
			if (mLengthFilter != null) {
				mLengthFilter.setFilterEnable(true);
			}
			mProcessCursorChange = true;
			mProcessTextChange = true;
		}
		return insertPos;
	}
	
	/**
	 * Inserts a picture file at the selection and returns the offset after it, or -1 when the file
	 * is not a readable picture or the text limit or L-content limit is full.
	 */
	public int insertlContents(String filePath) {
		int selectEnd = getSelectionEnd();
		int selectStart = getSelectionStart();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		// A file that decodes to no size, or does not exist, is refused.
		if (options.outWidth <= 0) {
			return -1;
		}

		if (getRemainInputCount(INPUT_CHAR_TYPE_TEXT) <= 0) {
			Message msg = mListenHandler.obtainMessage(MSG_LISTEN_INPUT_SIZE_OVER);
        	msg.arg1 = INPUT_CHAR_TYPE_TEXT;
        	mListenHandler.sendMessage(msg);
			return -1;
		}
		
		int insertPos = selectStart;
		if (selectStart != selectEnd) {
			if (selectStart > selectEnd) {
				getText().delete(selectEnd, selectStart);
				insertPos = selectEnd;
			} else {
				getText().delete(selectStart, selectEnd);
				insertPos = selectStart;
			}
		}
		String addImageHtml = "<img src=\"file://" + filePath + "\">";

		// The extension is the text after the last dot, lower-cased; a path without a dot is
		// compared whole.
		String extText = filePath.substring(filePath.lastIndexOf(".") + 1).toLowerCase();
		boolean isGifData = extText.equals(GIF_FILE_EXT);
		if (!checkAndEnsureImageSpan(null, INPUT_CHAR_TYPE_LCONTENTS)) {
			return -1;
		}
		
		mProcessTextChange = false;
		mProcessCursorChange = false;
		if (mLengthFilter != null) {
			mLengthFilter.setFilterEnable(false);
		}

		if (mDefaultParams.mScaleSize > 0) {
			if (isGifData) {
				getText().insert(insertPos, "\uFFFC");
				int width = 0;
				int height = 0;
				// Same 20x20 emoji sizing as in mExternalHandle: 20x20 takes the default text
				// size, and anything else is scaled by mScaleSize.
				if (options.outWidth == 20 && options.outHeight == 20) {
					width = (int)(TEXT_SIZE_TABLE[mDefaultParams.mTextSizeType] * mDefaultParams.mScaleSize * 1.0f);
					height = width;
				} else {
					width = (int)(options.outWidth * mDefaultParams.mScaleSize * 1.0f);
					height = (int)(options.outHeight * mDefaultParams.mScaleSize * 1.0f);
				}
				FrameImageSpan changeSpanned = new FrameImageSpan(getFrameSetByName(filePath, null, null, null, width, height), "file://" + filePath);
				getText().setSpan(changeSpanned, insertPos, insertPos + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				// Non-GIF files go through an img tag so mImageGetter builds the drawable.
				Spanned addSpanned = EmojiHtml.fromHtml(addImageHtml, mImageGetter, null, null, null, null, TEXT_SIZE_TABLE, mDefaultParams.mScaleSize, true);
				getText().insert(insertPos, addSpanned);
			}
		} else {
			// Without a positive scale, no image getter is passed to the parser.
			Spanned addSpanned = EmojiHtml.fromHtml(addImageHtml, null, null, null, null, null, TEXT_SIZE_TABLE, mDefaultParams.mScaleSize, true);
			getText().insert(insertPos, addSpanned);
		}
		
		mProcessCursorChange = true;
		mProcessTextChange = true;
		if (mLengthFilter != null) {
			mLengthFilter.setFilterEnable(true);
		}
		
		// The two caret moves happen with mProcessClear off, ending after the inserted character.
		mProcessClear = false;
		setSelection(insertPos);
		insertPos++;
		setSelection(insertPos);
		mProcessClear = true;
		return insertPos;
	}
	
	public void setMultiPartData(byte[] mime) {
		// HTMLがあればHTMLとして、無ければプレーンテキストとして設定
		String html = EmojiConverter.multi2html(mime);
		// HTML wins when EmojiConverter yields non-empty HTML; otherwise the plain text is used,
		// and null or empty plain text clears the field.
		if (html != null && html.length() > 0) {
			setHtmlText(html);
		} else {
			String plain = EmojiConverter.multi2plain(mime);
			setPlainText(plain);
		}
	}
	
	public void insertMultiPartData(byte[] mime) {
		// HTMLがあればHTMLとして、無ければプレーンテキストとして挿入
		String html = EmojiConverter.multi2html(mime);
		if (html != null && html.length() > 0) {
			insertHtmlText(html);
		} else {
			String plain = EmojiConverter.multi2plain(mime);
			insertPlainText(plain);
		}
	}
	
	public byte[] getMultiPartData() {
		return getMultiPartData(true);
	}
	
	/**
	 * isHistorySend decides whether getHtmlText sends the usage report of the DCloud ids in the
	 * text.
	 */
	public byte[] getMultiPartData(boolean isHistorySend) {
		String html = getHtmlText(isHistorySend);
		return EmojiConverter.html2multi(html);
	}
	
	public void setHtmlText(String html) {
		getText().clear();
		// clear() keeps empty spans but numbers the next ones from 0 again, so old colors and
		// sizes would be drawn over the new ones.
		for (ForegroundColorSpan span : getText().getSpans(0, 0, ForegroundColorSpan.class)) {
			getText().removeSpan(span);
		}
		for (EmojiAbsoluteSizeSpan span : getText().getSpans(0, 0, EmojiAbsoluteSizeSpan.class)) {
			getText().removeSpan(span);
		}
		// With the text now empty, these calls apply the default size, color, alignment and
		// background before the parsed text is appended.
		setTextSize(mDefaultParams.mTextSizeType + 1);
		setTextColor(mDefaultParams.mTextColor);
		setAlignment(mDefaultParams.mAlignment);
		setBackColor(mDefaultParams.mBackgroundColor);
		// This default color span is INCLUSIVE_INCLUSIVE, the flag clearZerosizeSpan and
		// makeCurrentStyle both leave alone.
		try {
			getText().setSpan(new ForegroundColorSpan(Color.parseColor(mDefaultParams.mTextColor)), 0, getText().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		} catch (IllegalArgumentException e) {
			
		}
		// Null or empty HTML leaves just the defaults.
		if (html == null || html.length() <= 0) {
			return;
		}
        
        // Parsing runs img and custom tags through mImageGetter and mExternalHandle at the current
        // scale.
        final Spanned showText = EmojiHtml.fromHtml(html, mImageGetter, null, mExternalHandle, null, null, TEXT_SIZE_TABLE, mDefaultParams.mScaleSize, true);
		// encodeIds works through mDCloudImageGetter; the image counts are then trimmed to the D
		// and L limits.
		DCloudImageConverter.encodeIds((SpannableStringBuilder) showText , mDCloudImageGetter, null);
		checkAndEnsureImageSpanAll((SpannableStringBuilder) showText);
        // Every DCloudImageSpan is bound to this view as its parent.
        DCloudImageSpan[] imgSpans = showText.getSpans(0, showText.length(), DCloudImageSpan.class);
        for (DCloudImageSpan is : imgSpans) {
        	is.setParent(this);
        }
        // As in insertHtmlText, so the default alignment does not stretch over the new text.
        EmojiHtml.changeSpanClusive(getText(), AlignmentSpan.class, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE, TEXT_SIZE_TABLE, mDefaultParams.mScaleSize);
        EmojiHtml.changeSpanClusive(showText, AlignmentSpan.class, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE, TEXT_SIZE_TABLE, mDefaultParams.mScaleSize);
        getText().insert(getText().length(), showText);
        // After the insert, alignment spans become paragraph spans again.
        EmojiHtml.changeSpanClusive(getText(), AlignmentSpan.class, Spannable.SPAN_PARAGRAPH, TEXT_SIZE_TABLE, mDefaultParams.mScaleSize);
	}
	
	public void insertHtmlText(String html) {
		// New content goes at the selection end; a selection is not replaced.
		int insertPos = getSelectionEnd();
		
		if (html == null || html.length() <= 0) {
			return;
		}
       
        final Spanned showText = EmojiHtml.fromHtml(html, mImageGetter, null, mExternalHandle, null, null, TEXT_SIZE_TABLE, mDefaultParams.mScaleSize, true);
		DCloudImageConverter.encodeIds((SpannableStringBuilder) showText, mDCloudImageGetter, null);
		checkAndEnsureImageSpanAll((SpannableStringBuilder) showText);
        DCloudImageSpan[] imgSpans = showText.getSpans(0, showText.length(), DCloudImageSpan.class);
        for (DCloudImageSpan is : imgSpans) {
        	is.setParent(this);
        }
        
    	// 挿入位置がマーキー内の場合は挿入内容からマーキーと罫線を除去
    	boolean bHasMarquee = false;
    	// Before the caret, a start tag, or after it, an end tag, means the caret lies inside a
    	// marquee; then marquee tags and rules are cut out of the new text, characters included.
    	Object objFore = getInclosedSpan(0, insertPos, EditMarqueeSpan.class);
        if (objFore != null && ((EditMarqueeSpan)objFore).getTagType() == TAG_PREFIX) {
    		bHasMarquee = true;
        }
    	Object objBack = getDeclosedSpan(insertPos, getText().length(), EditMarqueeSpan.class);
        if (objBack != null && ((EditMarqueeSpan)objBack).getTagType() == TAG_END) {
    		bHasMarquee = true;
        }
        if (bHasMarquee) {
        	clearSpan((SpannableStringBuilder) showText, EditMarqueeSpan.class);
        	clearSpan((SpannableStringBuilder) showText, HrSpan.class);
        }
        
        // Alignment spans are exclusive on both sides during the insert, so neither side's
        // alignment stretches over the other.
        EmojiHtml.changeSpanClusive(getText(), AlignmentSpan.class, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE, TEXT_SIZE_TABLE, mDefaultParams.mScaleSize);
        EmojiHtml.changeSpanClusive(showText, AlignmentSpan.class, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE, TEXT_SIZE_TABLE, mDefaultParams.mScaleSize);
        // Unstyled stretches of the new text get the default color and the current base size, so
        // they do not inherit spans at the insert point.
        addDefualCharacter((SpannableStringBuilder) showText, ForegroundColorSpan.class);
        addDefualCharacter((SpannableStringBuilder) showText, EmojiAbsoluteSizeSpan.class);
        // Zero-width character styles left after trimming are dropped.
        clearZeroSpans((SpannableStringBuilder) showText);

        getText().insert(insertPos, showText);
        EmojiHtml.changeSpanClusive(getText(), AlignmentSpan.class, Spannable.SPAN_PARAGRAPH, TEXT_SIZE_TABLE, mDefaultParams.mScaleSize);
        
        // Inserted tags and rules are then put on lines of their own.
        reBuildMarquee();
        reBuildHr();
	}
	
	public String getHtmlText() {
		return getHtmlText(true);
	}
	
	/**
	 * Wraps non-empty HTML in a body tag carrying the background color; empty output stays empty.
	 * With isHistorySend, the ids of all DCloud pictures are reported through EmojiApiHelper.
	 */
	public String getHtmlText(boolean isHistorySend) {
		String htmlText = EmojiHtml.toHtml(getText(), TEXT_SIZE_TABLE);
		if (htmlText != null && htmlText.length() > 0) {
            String sBackgroundColor = "<body " + " bgcolor=\"" + mBackColor + "\">";
            htmlText = sBackgroundColor + htmlText;
            htmlText += "</body>";
		}
		if (isHistorySend) {
			// dcloud使用履歴送信
			sendDcloudUseHistory();
		}
		return htmlText;
	}
	
	public void setPlainText(String text) {
		// Defaults are applied first. The text is taken as it is, not read as markup, and null or
		// empty text clears the field.
		setTextSize(mDefaultParams.mTextSizeType + 1);
		// The text goes in without parsing as markup; only DCloud ids are turned into pictures by
		// encodeIds.
		setTextColor(mDefaultParams.mTextColor);
		setAlignment(mDefaultParams.mAlignment);
		setBackColor(mDefaultParams.mBackgroundColor);
		if (text == null || text.length() <= 0) {
			setText("");
			return;
		}
		
		final Spanned showText = new SpannableStringBuilder(text);
		DCloudImageConverter.encodeIds((SpannableStringBuilder) showText, mDCloudImageGetter, null);
        DCloudImageSpan[] imgSpans = showText.getSpans(0, showText.length(), DCloudImageSpan.class);
        for (DCloudImageSpan is : imgSpans) {
        	is.setParent(this);
        }
        setText(showText);
	}
	
	public void insertPlainText(String text) {
		if (text == null || text.length() <= 0) {
			return;
		}
		
		// The default size and color are applied at the caret before the text is inserted at the
		// selection end; null or empty text does nothing.
		setTextSize(mDefaultParams.mTextSizeType + 1);
		setTextColor(mDefaultParams.mTextColor);
		
		int insertPos = getSelectionEnd();
		final Spanned showText = new SpannableStringBuilder(text);
		DCloudImageConverter.encodeIds((SpannableStringBuilder) showText, mDCloudImageGetter, null);
        DCloudImageSpan[] imgSpans = showText.getSpans(0, showText.length(), DCloudImageSpan.class);
        for (DCloudImageSpan is : imgSpans) {
        	is.setParent(this);
        }
        getText().insert(insertPos, showText);
	}
	
	public String getPlainText() {
		return getPlainText(true);
	}
	
	public String getPlainText(boolean isHistorySend) {
		// Works on a copy, so the widget text is untouched.
		SpannableStringBuilder s = new SpannableStringBuilder(getText());
		DCloudImageSpan[] spans = s.getSpans(0, s.length(), DCloudImageSpan.class);
		ArrayList<String> dcloudIdList = new ArrayList<String>();
		for (int i = 0; i < spans.length; i++) {
			int start = s.getSpanStart(spans[i]);
			String dcloudId = spans[i].getImageId();
			dcloudIdList.add(dcloudId);
			String idName = DCloudImageConverter.getDCloudIdName(dcloudId);
			s.removeSpan(spans[i]);
			// Each DCloud picture character is replaced by the name getDCloudIdName gives for its
			// id; start is read afresh each time, since earlier replacements shift later spans.
			s.replace(start, (start+1), idName);
		}
		// All remaining U+FFFC characters, from other pictures, rules, marquee tags and
		// placeholders, are removed.
		String text = s.toString().replaceAll(String.valueOf((char)0xFFFC), "");
		if (isHistorySend) {
			// dcloud使用履歴送信
			sendDcloudUseHistory(dcloudIdList);
		}
		return text;
	}
	
	public void startAnimation() {
		// The first tick comes after ANIMATION_START_DELAY.
		mIsAnimation = true;
        Message msg = mAnimationHandler.obtainMessage(MSG_ANIMATION_REQUEST);
        mAnimationHandler.sendMessageDelayed(msg, ANIMATION_START_DELAY);
	}
	
	public void stopAnimation() {
		// Pending ticks are removed so no redraw follows.
		mIsAnimation = false;
        mAnimationHandler.removeMessages(MSG_ANIMATION_REQUEST);
	}
	
	private void setBundleData() {
		// Adds allowDcloud = true to the extras bundle sent to the input method.
		Bundle bundle = getInputExtras(true);
		if (bundle != null) {
			bundle.putBoolean("allowDcloud", true);
		}
	}
	
	private void initializeParams() {
		for (int swdIdx = 0; swdIdx < TAG_DRAWABLE_TYPE_NUM; swdIdx++) {
			mSTDrawables[swdIdx] = null;
		}
	}
	
	private void initializeDefaultParams(Context context, String defaultBgColor, String defaultTextColor, Alignment alignment, 
			int textLimit, int dContentsLimit, int lContentsLimit, int textSizeDefaultType, float scaleSize,
			Bitmap bmpTelopStart, Bitmap bmpTelopEnd, Bitmap bmpSwingStart, Bitmap bmpSwingEnd ) {
		
		// The scale is set first, since the size and drawable set-up below read it; zero or less
		// means the display density.
		if (scaleSize <= 0.0f) {
			mDefaultParams.mScaleSize = context.getResources().getDisplayMetrics().density;
		} else {
			mDefaultParams.mScaleSize = scaleSize; 
		}
		setLimits(textLimit, dContentsLimit, lContentsLimit);
		
		setDefaultAlignment(alignment);
		setDefaultColor(defaultBgColor, defaultTextColor);
		
		setDefaultTextSize(textSizeDefaultType);
		setSwingTelopBitmap(bmpTelopStart, bmpTelopEnd, bmpSwingStart, bmpSwingEnd);
		
		// ライン数算出用のレイアウトを用意
		new DynamicLayout("", getPaint(), 0, alignment, mLineSpacingMulti, mLineSpacingAdd, false);
		
		// The watcher is removed while placeholders and color and size spans are cleared, so
		// beforeTextChanged does not run for those edits; it is attached again at the end.
		removeTextChangedListener(mTextWatcher);
		addTextChangedListener(mTextWatcher);
		int inputType = getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		setRawInputType(inputType);
		removeTextChangedListener(mTextWatcher);
		
		// 不要なスペースタグや色サイズタグをクリアさせておく
		EmojiSpans.SpaceSpan[] ss = getText().getSpans(0, getText().length(), EmojiSpans.SpaceSpan.class);
		// Placeholder characters are deleted, not just their spans.
		for (EmojiSpans.SpaceSpan s : ss) {
			getText().delete(getText().getSpanStart(s), getText().getSpanEnd(s));
		}
		EmojiSpans.EmojiAbsoluteSizeSpan[] eas = getText().getSpans(0, getText().length(), EmojiSpans.EmojiAbsoluteSizeSpan.class);
		for (EmojiSpans.EmojiAbsoluteSizeSpan ea : eas) {
			getText().removeSpan(ea);
		}
		ForegroundColorSpan[] fgs = getText().getSpans(0, getText().length(), ForegroundColorSpan.class);
		for (ForegroundColorSpan fg : fgs) {
			getText().removeSpan(fg);
		}
		// One INCLUSIVE_INCLUSIVE default color span covers the whole text and grows with any
		// insertion.
		getText().setSpan(new ForegroundColorSpan(Color.parseColor(mDefaultParams.mTextColor)), 0, getText().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		addTextChangedListener(mTextWatcher);
	}
	
	private void initializeDefaultParamsAttrs(Context context, AttributeSet attrs) {
		Resources res = context.getResources();
		String packageName = context.getPackageName();
		// Attribute ids are looked up by name; a name not found gives 0.
		int[] attrIds = new int[EMOJI_EDIT_TEXT_ATTR_TYPE_NAMES.length];
		for (int attrIdx = 0; attrIdx < EMOJI_EDIT_TEXT_ATTR_TYPE_NAMES.length; attrIdx++) {
			attrIds[attrIdx] = res.getIdentifier(EMOJI_EDIT_TEXT_ATTR_TYPE_NAMES[attrIdx], "attr", packageName);
		}
		TypedArray ta = context.obtainStyledAttributes(attrs, attrIds);
	
		// Colors become "#RRGGBB" strings by keeping the last six hex digits, dropping alpha:
		// 0xFF336699 gives "#336699". The background is upper-cased, and the text color is not.
		int attrBgColor = ta.getColor(EMOJI_EDIT_TEXT_ATTR_BG_COLOR, Color.parseColor(DEFAULT_BACKGROUND_COLOR));
		String bgColor = Integer.toHexString(attrBgColor).toUpperCase();
		if (bgColor.length() > 6) {
			bgColor = bgColor.substring(bgColor.length() - 6);
		}
		bgColor = "#" + bgColor;
		
		int attrTxtColor = ta.getColor(EMOJI_EDIT_TEXT_ATTR_TXT_COLOR, Color.parseColor(DEFAULT_TEXT_COLOR));
		String txtColor = Integer.toHexString(attrTxtColor);
		if (txtColor.length() > 6) {
			txtColor = txtColor.substring(txtColor.length() - 6);
		}
		txtColor = "#" + txtColor;
		
		int attrAlign = ta.getInt(EMOJI_EDIT_TEXT_ATTR_ALIGNMENT, EMOJI_EDIT_TEXT_ATTR_ALIGNMENT_LEFT);
		Alignment attrAlignment;
		if (attrAlign == EMOJI_EDIT_TEXT_ATTR_ALIGNMENT_CENTER) {
			attrAlignment = Alignment.ALIGN_CENTER;
		} else if (attrAlign == EMOJI_EDIT_TEXT_ATTR_ALIGNMENT_RIGHT) {
			attrAlignment = Alignment.ALIGN_OPPOSITE;
		} else {
			attrAlignment = Alignment.ALIGN_NORMAL;
		}
		
		// Missing attributes fall back to the DEFAULT_* values, and the scale to -1 (display
		// density).
		int attrTextLimit = ta.getInt(EMOJI_EDIT_TEXT_ATTR_LIMIT_TEXT, DEFAULT_INPUT_TEXT_LIMIT);
		int attrDContentsLimit = ta.getInt(EMOJI_EDIT_TEXT_ATTR_LIMIT_DC, DEFAULT_INPUT_DCONTENTS_LIMIT);
		int attrLContentsLimit = ta.getInt(EMOJI_EDIT_TEXT_ATTR_LIMIT_LC, DEFAULT_INPUT_LCONTENTS_LIMIT);
		int attrTextSizeType = ta.getInt(EMOJI_EDIT_TEXT_ATTR_TXT_SIZE_TYPE, DEFAULT_TEXT_SIZE_TYPE);
		
		float attrScaleSize = ta.getFloat(EMOJI_EDIT_TEXT_ATTR_SCALE_SIZE, -1.0f);
		
		int telopStartResId = ta.getResourceId(EMOJI_EDIT_TEXT_ATTR_TELOP_START_RES_ID, 0);
		int telopEndResId = ta.getResourceId(EMOJI_EDIT_TEXT_ATTR_TELOP_END_RES_ID, 0);
		int swingStartResId = ta.getResourceId(EMOJI_EDIT_TEXT_ATTR_SWING_START_RES_ID, 0);
		int swingEndResId = ta.getResourceId(EMOJI_EDIT_TEXT_ATTR_SWING_END_RES_ID, 0);
		
		Bitmap bmpTelopStart;
		// A resource id of 0 or less gives no bitmap for that slot.
		if (telopStartResId > 0) {
			bmpTelopStart = getDecodeResourceBitmap(res, telopStartResId);
		} else {
			bmpTelopStart = null;
		}
		Bitmap bmpTelopEnd = null;
		if (telopEndResId > 0) {
			bmpTelopEnd = getDecodeResourceBitmap(res, telopEndResId);
		} else {
			bmpTelopEnd = null;
		}
		Bitmap bmpSwingStart = null;
		if (swingStartResId > 0) {
			bmpSwingStart = getDecodeResourceBitmap(res, swingStartResId);
		} else {
			bmpSwingStart = null;
		}
		Bitmap bmpSwingEnd = null;
		if (swingEndResId > 0) {
			bmpSwingEnd = getDecodeResourceBitmap(res, swingEndResId);
		} else {
			bmpSwingEnd = null;
		}
		
		initializeDefaultParams(context, bgColor, txtColor, attrAlignment, 
				attrTextLimit, attrDContentsLimit, attrLContentsLimit, attrTextSizeType, attrScaleSize,
				bmpTelopStart, bmpTelopEnd, bmpSwingStart, bmpSwingEnd );
	}
	
	private void setLimits(int textLimit, int dContentsLimit, int lContentsLimit) {
		// Same filter handling as setTextLimit, without cutting the current text.
		mDefaultParams.mTextLimit = textLimit;
		mDefaultParams.mDContentsLimit = dContentsLimit;
		mDefaultParams.mLContentsLimit = lContentsLimit;
		
		InputFilter[] iFilters = super.getFilters();
		int checkIdx = 0;
		int setIdx = 0;
		if (iFilters != null) { 
			for (checkIdx = 0; checkIdx < iFilters.length; checkIdx++) {
				if (iFilters[checkIdx] instanceof EmojiLengthFilter) {
					if (iFilters[checkIdx] == mLengthFilter) {
						mLengthFilter.setMax(textLimit);
					} else {
						mLengthFilter = new EmojiLengthFilter(textLimit);
						iFilters[checkIdx] = mLengthFilter;
					}
					super.setFilters(iFilters);
					break;
				}
			}
			if (checkIdx >= iFilters.length) {
				InputFilter[] resetIf = new InputFilter[ iFilters.length + 1 ];
				for (setIdx = 0; setIdx < iFilters.length; setIdx ++) {
					resetIf[setIdx] = iFilters[setIdx];
				}
				mLengthFilter = new EmojiLengthFilter(textLimit);
				resetIf[iFilters.length ] = mLengthFilter;
				super.setFilters(resetIf);
			}
		} else {
			mLengthFilter = new EmojiLengthFilter(textLimit);
			setFilters(new InputFilter[] { mLengthFilter } );
		}
	}
	
	private void setClipBoardText(CharSequence text) {
		// The clipboard class is chosen by its runtime class name and called by reflection; a
		// service of any other class is ignored, and failures are printed, not thrown.
		Object clipboard = getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		try {
			if ("android.text.ClipboardManager".equals(clipboard.getClass().getName())) {
				Class<?> clipClass = Class.forName("android.text.ClipboardManager");
				Method setText = clipClass.getMethod("setText", CharSequence.class);
				setText.invoke(clipboard, text);
			} else if ("android.content.ClipboardManager".equals(clipboard.getClass().getName())) {
				Class<?> clipClass = Class.forName("android.content.ClipboardManager");
				Method setText = clipClass.getMethod("setText", CharSequence.class);
				setText.invoke(clipboard, text);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private CharSequence getClipBoardText() {
		Object clipboard = getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		// Returns an empty string when no known clipboard class matches or the call fails.
		CharSequence clipboadString = "";
		try {
			if ("android.text.ClipboardManager".equals(clipboard.getClass().getName())) {
				Class<?> clipClass = Class.forName("android.text.ClipboardManager");
				Method getText = clipClass.getMethod("getText");
				clipboadString = (CharSequence)getText.invoke(clipboard);
			} else if ("android.content.ClipboardManager".equals(clipboard.getClass().getName())) {
				Class<?> clipClass = Class.forName("android.content.ClipboardManager");
				Method getText = clipClass.getMethod("getText");
				clipboadString = (CharSequence)getText.invoke(clipboard);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return clipboadString;
	}
		
	private void splitAlignmentbyLine() {
		// Splits each alignment span that covers several lines into one span per line. For a span
		// over 0..6 of "ab\ncd\n", the newline at 2 gives 0..3, and the rest becomes 3..6. The
		// final character is not scanned, so a line break there ends the last piece.
		AlignmentSpan[] alignSpans = getText().getSpans(0, getText().length(), AlignmentSpan.class);
		if (alignSpans != null && alignSpans.length > 0) {
			for (AlignmentSpan span : alignSpans) {
				int iPre = 0;
				int iStart = getText().getSpanStart(span);
				int iEnd = getText().getSpanEnd(span);
				boolean bSplit = false;
				Layout.Alignment alignment = span.getAlignment();
				iPre = iStart;
				for (int i = iStart; i < iEnd - 1; i++) {
					if (getText().charAt(i) == '\n') {
						int iIndex = 0;
						boolean bInSideDiv = false;
						// If another alignment span already covers the line, that span is replaced
						// with one of the current alignment instead of adding a second.
						for (AlignmentSpan spanTemp : alignSpans) {
							if (spanTemp != span) {
								int iStartTmp = getText().getSpanStart(spanTemp);
								int iEndTmp = getText().getSpanEnd(spanTemp);
								if (iStartTmp <= iPre && iEndTmp >= i + 1) {
									bInSideDiv = true;
									break;
								}
							} 
							iIndex++;
						}
						if (!bInSideDiv) {
							getText().setSpan(new AlignmentSpan.Standard(alignment), iPre, i + 1, Spannable.SPAN_PARAGRAPH);
						} else {
							getText().removeSpan(alignSpans[iIndex]);
							alignSpans[iIndex] = new AlignmentSpan.Standard(alignment);
							getText().setSpan(alignSpans[iIndex], iPre, i + 1, Spannable.SPAN_PARAGRAPH);
						}
						i++;
						iPre = i;
						bSplit = true;
					} 
				}
				// The remainder after the last split gets its own span, and the multi-line span is
				// removed.
				if (bSplit) {
					if (iPre < iEnd) {
						getText().setSpan(new AlignmentSpan.Standard(alignment), iPre, iEnd, Spannable.SPAN_PARAGRAPH);
					}
					getText().removeSpan(span);
				}
			}
		}
	}


	private void splitMarquee() {
		// Gives each line inside a marquee pair its own pair of tags, then deletes the outer pair.
		mProcessTextChange = false;
		mProcessCursorChange = false;
		if (mLengthFilter != null) {
			mLengthFilter.setFilterEnable(false);
		}
		EditMarqueeSpan[] objs = getText().getSpans(0, getText().length(), EditMarqueeSpan.class);
		if (objs != null && objs.length > 0) {
			for (EditMarqueeSpan objSpan : objs) {
				EditMarqueeSpan objSpanEnd;
				// Only start tags are walked; the end is found through the partner link.
				if (objSpan.getTagType() == TAG_PREFIX) {
					objSpanEnd = objSpan.getRelativeTag();
					int iStart = getText().getSpanEnd(objSpan);
					int iPre = iStart;
					boolean bSplited = false;
					int iLen = 0;
					for (int i = iStart; i < getText().getSpanStart(objSpanEnd); i++) {
						if ('\n' == getText().charAt(i)) {
							// createMarquee inserts two characters before the newline at i, one at
							// the segment start and one at its end, so the newline moves to i + 2
							// and the next segment starts just after it.
							if (iLen == 0) {
								if (i != iPre) {
									createMarquee(iPre, i - 1, objSpan.getMarqueeStyle());
								} else {
									createMarquee(iPre, i, objSpan.getMarqueeStyle());
								}
							} else {
								createMarquee(iPre, i, objSpan.getMarqueeStyle());
							}
							i = i + 2;
							iPre = i + 1;
							bSplited = true;
							iLen = 0;
						} else {
							iLen++;
						}
					}
					if (bSplited) {
						if ('\n' != getText().charAt(iPre + 1) || '\n' != getText().charAt(iPre - 4)) {
							createMarquee(iPre, getText().getSpanStart(objSpanEnd), objSpan.getMarqueeStyle());
						}
						Editable edit = getText();
						int spanStart = edit.getSpanStart(objSpan);
						int spanEnd = edit.getSpanEnd(objSpan);
						// The outer tags are deleted only when both offsets are above 0.
						if (spanStart > 0 && spanEnd > 0) {
							edit.delete(spanStart, spanEnd);
						}
						spanStart = edit.getSpanStart(objSpanEnd);
						spanEnd = edit.getSpanEnd(objSpanEnd);
						if (spanStart > 0 && spanEnd > 0) {
							edit.delete(spanStart, spanEnd);
						}
					}
				}
			}
		}
		mProcessCursorChange = true;
		mProcessTextChange = true;
		// The caret is moved off any tag the rebuilt pairs left it on.
		checkAndUpdateMarqueeCursor(getSelectionStart(), getSelectionEnd());
		if (mLengthFilter != null) {
			mLengthFilter.setFilterEnable(true);
		}
	}
	
    /**
     * Removes character styles that cover no characters from text not yet inserted.
     */
    private void clearZeroSpans(SpannableStringBuilder editable) {
		Object[] spans = editable.getSpans(0, editable.length(), CharacterStyle.class);
		if (spans != null && spans.length > 0) {
			for (final Object alignSpan : spans) {
				if (editable.getSpanStart(alignSpan) == editable.getSpanEnd(alignSpan)) {
					editable.removeSpan(alignSpan);
				}
			}
		}
    }
    
	/**
	 * Zero-width spans of the given kind are removed, except for color spans: the leading default
	 * keeps its place, and one at the caret is moved onto a placeholder. A non-empty alignment
	 * span is dropped when it does not start a line, and stretched to the line's end when it ends
	 * mid-line.
	 */
	private void clearZerosizeSpan(Class<?> kind) {
		
		// 幅０のスパンを整理
		boolean tmpProcessTextChange = mProcessTextChange;
		boolean tmpProcessCursorChange = mProcessCursorChange;
		mProcessTextChange = false;
		mProcessCursorChange = false;
		Object[] aligns = getText().getSpans(0, getText().length(), kind);
		if (aligns != null && aligns.length > 0) {
			for (int j = 0;j < aligns.length;j ++) {
				Object alignSpan = aligns[j];
				int start = getText().getSpanStart(alignSpan);
				if (getText().getSpanStart(alignSpan) == getText().getSpanEnd(alignSpan)) {
					if (kind.equals(ForegroundColorSpan.class)) { 
						// 先頭のデフォルト色指定は残す
						if (!(getText().getSpanStart(alignSpan) == 0 && getText().getSpanFlags(alignSpan) == Spanned.SPAN_INCLUSIVE_INCLUSIVE)) {
							// A color span at the caret is kept by giving it a placeholder: a new
							// one at the caret, or the one just before it.
							if (start == getSelectionStart()) {
								EmojiSpans.SpaceSpan[] spaceSpans = getText().getSpans(start -1, start, EmojiSpans.SpaceSpan.class);
								if (spaceSpans.length == 0) {
									// 範囲が無い場合、前に算出用のスペースを入れる
									getText().insert(start, "\uFFFC");
									getText().setSpan(new EmojiSpans.SpaceSpan(), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
								} else {
									// 範囲がある場合は一文字前に設定を適用
									start--;
								}
								getText().setSpan(alignSpan, start, start + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
							} else {
								getText().removeSpan(alignSpan);
							}
						}
					} else {
						getText().removeSpan(alignSpan);
					}
				} else {
					if (kind.equals(AlignmentSpan.class)) { 
						// 行の頭と終わりに合わせて直す
						int iStart = getText().getSpanStart(alignSpan);
						int iEnd = getText().getSpanEnd(alignSpan);
						// An alignment span not starting a line is removed rather than moved.
						if (iStart > 0 && getText().charAt(iStart - 1) != '\n') {
							// 行の頭にSpanStartがない場合は削除
							getText().removeSpan(alignSpan);
						} else if (iEnd < getText().length() && getText().charAt(iEnd - 1) != '\n') {
							// Endが行の終わりになっていない場合伸ばす
							int i;
							// The loop ends just past the next newline, or at the text end.
							for (i = iEnd; i < getText().length(); i++) {
								if (getText().charAt(i) == '\n') {
									i++;
									break;
								}
							}
							Layout.Alignment alignmnt =  ((AlignmentSpan)alignSpan).getAlignment();
							getText().removeSpan(alignSpan);
							getText().setSpan(new AlignmentSpan.Standard(alignmnt), iStart, i, Spannable.SPAN_PARAGRAPH);
						}
					}
				}
			}
		}
		
		mProcessCursorChange = tmpProcessCursorChange;
		mProcessTextChange = tmpProcessTextChange;
	}
	
	/**
	 * iEnd is an offset before the start tag goes in, so the end tag goes at iEnd + 1; the tags
	 * are paired after both are placed.
	 */
	private void createMarquee(int iStart, int iEnd, String marqueeStyle) {
		Editable editable = getText();
		boolean tmpProcessTextChange = mProcessTextChange;
		boolean tmpProcessCursorChange = mProcessCursorChange;
		mProcessTextChange = false;
		mProcessCursorChange = false;
		editable.insert(iStart, "\uFFFC");
		EditMarqueeSpan marqueeSpan = new EditMarqueeSpan(TAG_PREFIX, marqueeStyle, mSTDrawables, this);
		editable.setSpan(marqueeSpan, iStart, iStart + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		editable.insert(iEnd + 1, "\uFFFC");
		EditMarqueeSpan marqueeSpanEnd = new EditMarqueeSpan(TAG_END, marqueeStyle, mSTDrawables, this);
		editable.setSpan(marqueeSpanEnd, iEnd + 1, iEnd + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mProcessCursorChange = tmpProcessCursorChange;
		mProcessTextChange = tmpProcessTextChange;
		marqueeSpan.setRelativeTag(marqueeSpanEnd);
		marqueeSpanEnd.setRelativeTag(marqueeSpan);
	}

	// カーソル変更時の処理
	private void onNativeSelectionChanged(int selStart, int selEnd) {
		// The flag is cleared while this runs, so the caret moves made here do not trigger it
		// again.
		if (mProcessCursorChange) {
			mProcessCursorChange = false;
			checkAndUpdateMarqueeCursor(selStart, selEnd);
			if (mProcessClear) {
				// 算出用のスペース上にカーソルがあれば前に移動してからスペースを削除
				if (selStart == selEnd && selStart > 0
						&& getText().getSpans(selStart, selStart, EmojiSpans.SpaceSpan.class).length > 0) {
					// With clearing allowed, a caret touching a placeholder moves back one, and
					// every placeholder is deleted.
					setSelection(selStart - 1);
				}
				clearNoUseSpan();
			} else if (selStart == selEnd && selStart < getText().length()
					&& getText().getSpans(selStart, selStart, EmojiSpans.SpaceSpan.class).length > 0) {
				// With clearing held off, a caret touching a placeholder moves forward past it
				// instead.
				setSelection(selStart + 1);
			}
			mProcessCursorChange = true;
		}
	}

	// マーキーのタグ上にカーソルが来ないように調整
	private void checkAndUpdateMarqueeCursor(int selStart, int selEnd) {
		// A caret just before a start tag moves past it, and one just after an end tag moves
		// before it, so the caret never sits outside a tag at the marquee edge.
		if (selStart == selEnd && selStart > 0) {
			Object obj = getInclosedSpan(selStart, selStart + 1, EditMarqueeSpan.class);
			if (obj != null && ((EditMarqueeSpan)obj).getTagType() == TAG_PREFIX) {
				setSelection(selStart + 1);
			}
			Object obj1 = getInclosedSpan(selStart - 1, selStart, EditMarqueeSpan.class);
			if (obj1 != null && ((EditMarqueeSpan)obj1).getTagType() == TAG_END) {
				setSelection(selStart - 1);
			}
		}
	}

	// テキスト変更時の処理
	private void onNativeTextChanged(CharSequence text, int start, int before, int after) {
		// Cursor processing is off for the whole pass and restored afterwards.
		if (mProcessTextChange) {
			boolean tmpProcessCursorChange = mProcessCursorChange;
			mProcessCursorChange = false;
			Spannable spannableText = (Spannable) text;
			// DCloud pictures without a drawable get a frame set loaded by id.
			DCloudImageSpan[] dcloudSpan = spannableText.getSpans(0, getText().length(), DCloudImageSpan.class);
			for (DCloudImageSpan span : dcloudSpan) {
				if (span.getDrawable() == null) {
					GifDrawableWrapper frame = getFrameSetByName(null, span.getImageId(), null, null, -1, -1);
					span.setFrameSet(frame);
				}
			}
			// dcloudidのアノテーションを画像スパンに置き換え
			Annotation[] annotation = spannableText.getSpans(0, getText().length(), Annotation.class);
			// An Annotation with key "dcloudid" is replaced by a DCloudImageSpan over the same
			// range.
			for (Annotation span : annotation) {
				String dcloudid = null;
				if (span.getKey().equalsIgnoreCase("dcloudid")) {
					dcloudid = span.getValue();
				}
				if (dcloudid != null) {
					int spanStart = spannableText.getSpanStart(span);
					int spanEnd = spannableText.getSpanEnd(span);
					spannableText.removeSpan(span);
					GifDrawableWrapper frame = getFrameSetByName(null, dcloudid, null, null, -1, -1);
					DCloudImageSpan dcloudImageSpan = new DCloudImageSpan(dcloudid, frame, this);
					spannableText.setSpan(dcloudImageSpan, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			// Every placeholder is dropped on each processed text change. After a deletion,
			// makeCurrentStyle may add one back. A delete comes back into this method, which may
			// drop the later ones of obj first.
			EmojiSpans.SpaceSpan[] obj = ((Spanned) text).getSpans(0, getText().length(), EmojiSpans.SpaceSpan.class);
			for (EmojiSpans.SpaceSpan spaceSpan : obj) {
				if (getText().getSpanStart(spaceSpan) >= 0) {
					getText().delete(getText().getSpanStart(spaceSpan), getText().getSpanEnd(spaceSpan));
				}
			}
			// 対になっていないマーキーや行頭・行末にないマーキーを削除
			EditMarqueeSpan[] marquees = getText().getSpans(0, getText().length(), EditMarqueeSpan.class);
			// At most one tag is fixed per pass: each fix edits the text, which runs this method
			// again while mProcessTextChange stays true, and that later pass checks the rest.
			if (marquees != null && marquees.length > 0) {
				for (EditMarqueeSpan objSpan : marquees) {
					boolean bFind = false;
					for (EditMarqueeSpan objSearch : marquees) {
						if (objSpan.getRelativeTag().equals(objSearch)) {
							bFind = true;
							break;
						}
					}
					// A tag whose partner is no longer in the text is deleted.
					if (!bFind) {
						getText().delete(getText().getSpanStart(objSpan), getText().getSpanEnd(objSpan));
						break;
					}
					if (objSpan.getTagType() == TAG_PREFIX) {
						int iPos = getText().getSpanStart(objSpan);
						// A start tag not at a line start gets a newline before it on the first
						// line; on any later line it is deleted.
						if (iPos > 0 && getText().charAt(iPos - 1) != '\n') {
							boolean bFirstLine = true;
							for (int i = 0; i < iPos; i++) {
								if (getText().charAt(i) == '\n') {
									bFirstLine = false;
									break;
								}
							}
							if (bFirstLine) {
								getText().insert(iPos, "\n");
								setSelection(iPos);
								break;
							}
							getText().delete(getText().getSpanStart(objSpan), getText().getSpanEnd(objSpan));
							break;
						}
					} else {
						// An end tag not followed by a newline, or ending the text, is deleted.
						int iPos = getText().getSpanEnd(objSpan);
						int iLen = getText().length();
						if (iLen == iPos || getText().charAt(iPos) != '\n') {
							getText().delete(getText().getSpanStart(objSpan), getText().getSpanEnd(objSpan));
							break;
						}
					}
				}
			}
			// The structure passes follow: marquees split per line, alignment per line, blink
			// spans merged, empty alignment and blink spans removed, and then the style kept at
			// the caret after a deletion.
			splitMarquee();
			splitAlignmentbyLine();
			EmojiHtml.unionBlinkSpan(getText());
			clearZerosizeSpan(AlignmentSpan.class);
			clearZerosizeSpan(EmojiSpans.BlinkSpan.class);
			makeCurrentStyle(start, before, after, CharacterStyle.class);
			mProcessCursorChange = tmpProcessCursorChange;
		}
	}

	// 削除後のカーソル位置に直前のスタイルを引き継ぐ
	private void makeCurrentStyle(int start, int before, int after, Class<?> className) {
		// Only a pure deletion (before > 0, after 0) is handled; the entries recorded by
		// beforeTextChanged are cleared at the end.
		if (before > 0 && after == 0) {
			boolean tmpProcessTextChange = mProcessTextChange;
			boolean tmpProcessCursorChange = mProcessCursorChange;
			mProcessTextChange = false;
			mProcessCursorChange = false;
			Object[] span = getText().getSpans(start, start, className);
			boolean bAdded = false;
			for (int i = 0; i < span.length; i++) {
				// The INCLUSIVE_INCLUSIVE default color span is skipped.
				if (getText().getSpanFlags(span[i]) != Spanned.SPAN_INCLUSIVE_INCLUSIVE) {
					int spanstart = getText().getSpanStart(span[i]);
					int spanend = getText().getSpanEnd(span[i]);
					// Once a placeholder has been inserted, recorded starts at or after the point
					// are shifted by one to match.
					if (bAdded && mCurrentStyle.containsKey(span[i])
							&& mCurrentStyle.get(span[i]).intValue() >= (bAdded ? start - 1 : start)) {
						mCurrentStyle.put(span[i], mCurrentStyle.get(span[i]).intValue() + 1);
					}
					// A span that now starts at the caret, and still starts where it did before
					// the deletion, is kept for the next character typed.
					if (spanstart == getSelectionStart()) {
						if (mCurrentStyle.containsKey(span[i]) && spanstart == mCurrentStyle.get(span[i]).intValue()) {
							EmojiSpans.SpaceSpan[] spaceSpans = getText().getSpans(start - 1, start, EmojiSpans.SpaceSpan.class);
							// It is anchored to a new placeholder when none is just before the
							// caret and there is room; otherwise the span begins one character
							// earlier. Either way it becomes EXCLUSIVE_INCLUSIVE, so typing at its
							// end keeps the style.
							if (spaceSpans.length == 0 && getRemainInputCount(INPUT_CHAR_TYPE_TEXT) > 0) {
								// 算出用のスペースを入れる
								getText().insert(spanstart, "\uFFFC");
								getText().setSpan(new EmojiSpans.SpaceSpan(), spanstart, spanstart + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								spanend++;
								bAdded = true;
								start++;
							} else {
								spanstart--;
							}
							getText().setSpan(span[i], spanstart, spanend, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						}
					} else if (spanstart == spanend) {
						// Other spans left without characters are removed.
						getText().removeSpan(span[i]);
					}
				}
			}
			mCurrentStyle.clear();
			mProcessCursorChange = tmpProcessCursorChange;
			mProcessTextChange = tmpProcessTextChange;
		}
	}

	@SuppressLint("NewApi")
	private void restartSelectionActionModeAfterICS()  {
        // Reads private TextView fields and methods by reflection: when a selection action mode is
        // active, it is stopped and started again with mTextIsSelectable forced true for the
        // restart. Any failure is printed, not thrown.
        try{
            Class<?> c = Class.forName("android.widget.TextView");
            Field f = c.getDeclaredField("mSelectionActionMode");
            f.setAccessible(true);
            Object o = f.get(this);
            if(o!=null){
                Method m1 = c.getDeclaredMethod("stopSelectionActionMode");
                Method m2 = c.getDeclaredMethod("startSelectionActionMode");
                m1.setAccessible(true);
                m1.invoke(this);
                m2.setAccessible(true);
                Field f2 = c.getDeclaredField("mTextIsSelectable");
                f2.setAccessible(true);
                boolean backupValue = f2.getBoolean(this);
                f2.setBoolean(this, true);
                m2.invoke(this);
                f2.setBoolean(this, backupValue);
            }
        }catch(Exception e){
           e.printStackTrace();
        }
    }

	@Override
	public void onBeginBatchEdit() {
		// Between onBeginBatchEdit and onEndBatchEdit, caret changes are not processed, and the
		// end sets the flag back to true.
		super.onBeginBatchEdit();
		mProcessCursorChange = false;
	}

	@Override
	public void onEndBatchEdit() {
		super.onEndBatchEdit();
		mProcessCursorChange = true;
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// Kept so onTextChanged can tell whether an input method is connected.
		mInputConnection = super.onCreateInputConnection(outAttrs);
		return mInputConnection;
	}

	@Override
	public boolean onPrivateIMECommand(java.lang.String action, android.os.Bundle data) {
		// The private IME command "setDcloudContents" inserts a picture from the bundle's
		// dcloudId, width and height; every command is still passed on to super.
		if (action.equals("setDcloudContents")) {
			DcloudContentData contentData = new DcloudContentData(data.getString("dcloudId"), data.getInt("width"), data.getInt("height"));
			insertDContents(contentData);
		}
		return super.onPrivateIMECommand(action, data);
	}
	
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return super.onTrackballEvent(event);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		// Caret changes made by the focus change are not processed.
		mProcessCursorChange = false;
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		mProcessCursorChange = true;
	}

	// 変換中（下線・背景色付き）でなければカーソル変更を処理
	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
	    // While composition spans are present, the caret change is left alone; otherwise the IME
	    // selection flag is reset and the change processed.
	    BackgroundColorSpan[] obj = getText().getSpans(0, getText().length(), BackgroundColorSpan.class);
	    UnderlineSpan[] objSpan = getText().getSpans(0, getText().length(), UnderlineSpan.class);
	    if (objSpan.length <= 0 && obj.length <= 0) {
	    	mInputmethodSelectFlag = false;
	    	onNativeSelectionChanged(selStart, selEnd);
	    }
	}

	@Override
	public void setFilters(InputFilter[] filters) {
		// Ensures an EmojiLengthFilter is always in the array: one is appended with the current
		// text limit when missing. During the EditText constructor mDefaultParams is still null,
		// so the filters pass through unchanged.
		int checkIdx = 0;
		for (checkIdx = 0; checkIdx < filters.length; checkIdx++) {
			if (filters[checkIdx] instanceof EmojiLengthFilter) {
				break;
			}
		}
		if (checkIdx >= filters.length && mDefaultParams != null) {
			InputFilter[] resetIf = new InputFilter[ filters.length + 1 ];
			int setIdx = 0;
			for (setIdx = 0; setIdx < filters.length; setIdx ++) {
				resetIf[setIdx] = filters[setIdx];
			}
			mLengthFilter = new EmojiLengthFilter(mDefaultParams.mTextLimit);
			resetIf[filters.length ] = mLengthFilter;
			super.setFilters(resetIf);
		} else {
			super.setFilters(filters);
		}
	}

	@Override
	public void setBackgroundColor(int color) {
		
	}

	@Override
	public void setBackgroundResource(int resid) {

	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void setBackgroundDrawable(Drawable drawable) {
		super.setBackgroundDrawable(drawable);
	}

	@Override
	public void setTextColor(int color) {
		int iStart = getSelectionStart();
	    int iEnd = getSelectionEnd();
		if (iEnd == iStart) {
			if (mLengthFilter != null) {
				mLengthFilter.setFilterEnable(false);
			}
			// 文字の後ろが算出用のスペースなら変更範囲を広げる
			if (iStart - 1 >= 0 && getText().getSpans(iStart - 1, iStart, EmojiSpans.SpaceSpan.class).length == 1) {
				iStart--;
			} else {
				// 範囲が無い場合、後ろに算出用のスペースを入れる
				mProcessTextChange = false;
				mProcessCursorChange = false;
				getText().insert(iEnd, "\uFFFC");
				iEnd++;
				getText().setSpan(new EmojiSpans.SpaceSpan(), iStart, iEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				mProcessCursorChange = true;
				mProcessTextChange = true;
			}
			if (mLengthFilter != null) {
				mLengthFilter.setFilterEnable(true);
			}
		} else {
			if (iEnd < iStart) {
				int startemp = iEnd;
				iEnd = iStart;
				iStart = startemp;
			}
			HrSpan[] hrspans = getText().getSpans(iStart, iEnd, HrSpan.class);
			for (HrSpan hrspan : hrspans) {
				hrspan.setColor(color);
			}
		}
		getText().setSpan(new ForegroundColorSpan(color), iStart, iEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
	}
	
	@Override
	public void setTextSize(float size) {
		// Maps a size to the first table entry not below it: 17 gives 18 (type 4), and anything
		// over 48 gives type 7.
		for (int i = 0; i < TEXT_SIZE_TABLE.length; i++) {
			if (size <= TEXT_SIZE_TABLE[i]) {
				setTextSize(i + 1);
				return;
			}
		}
		setTextSize(TEXT_SIZE_TABLE.length);
	}

	
	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		// Every change posts a text-change message, marked as paste while mPaste is true; during
		// the EditText constructor mListenHandler is still null and nothing is posted.
		super.onTextChanged(text, start, before, after);
		if (mListenHandler != null) {
        	Message msg = mListenHandler.obtainMessage(MSG_LISTEN_TEXT_CHANGED);
        	if (mPaste) {
        		msg.arg1 = TEXT_INPUT_PASTE;
        	} else {
        		msg.arg1 = TEXT_INPUT_NORMAL;
        	}
        	mListenHandler.sendMessage(msg);
        	// With an input method connected, processing waits while composition spans remain;
        	// when they are gone it runs once for the change that removed them.
        	if (mInputConnection != null) {
        	    BackgroundColorSpan[] obj = getText().getSpans(0, getText().length(), BackgroundColorSpan.class);
        	    UnderlineSpan[] objSpan = getText().getSpans(0, getText().length(), UnderlineSpan.class);
        	    if (objSpan.length > 0 || obj.length > 0) {
        	    	mCurrentInput = true;
        	    } else {
        	    	// If setSelectInputChar asked for it, the committed characters are selected
        	    	// once.
        	    	if (mCurrentInput && mSelectInputChar) {
        	        	if (after > 0) {
        	        		setSelection(start, start + after);
        	        	}
                    	mInputmethodSelectFlag = true;
        	    	}
        	    	mCurrentInput = false;
        	    	mSelectInputChar = false;
        	    	onNativeTextChanged(text, start, before, after);
        	    }
        	} else {
            	onNativeTextChanged(text, start, before, after);
        	}
		}
		return;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touch-driven caret moves keep placeholders and step a caret off one instead of deleting
		// them.
		mProcessClear = false;
		boolean bOk = super.onTouchEvent(event);
		mProcessClear = true;
		return bOk;
	}
	
	@Override
	public void scrollTo(int x, int y) {
		// Horizontal scrolling is pinned at 0; only vertical scrolling takes effect.
		super.scrollTo(0, y);
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		boolean result = true;
        // The selection is put in ascending order before any menu action uses it.
        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();
        if (selectionStart > selectionEnd) {
            int temp = selectionEnd;
            selectionEnd = selectionStart;
            selectionStart = temp;
        }
        EmojiApiHelper helper = EmojiApiHelper.getInstance();
        Editable areaEditable = (Editable)getText().subSequence(selectionStart, selectionEnd);
        switch (id) {
            case android.R.id.cut: {
            	clearComposingText();
            	Editable clipText;
                // Cut with no selection takes the whole text.
                if (selectionStart == selectionEnd) {
                    areaEditable = (Editable)getText().subSequence(0, getText().length());
                    selectionStart = 0;
                	selectionEnd = getText().length();
                }
                // Two HTML versions are made: the full one before clean-up, and the cleaned one
                // after clearOriginalSpan; "</p>\n<p>" becomes "<br><br>" in both. The copy shares
                // its object with areaEditable, so the full HTML must be taken first.
                String useHtmlString = EmojiHtml.toHtml(areaEditable).replaceAll("</p>\n<p>", "<br><br>");
                clipText = areaEditable;
                // The system clipboard receives the cleaned text; EmojiApiHelper receives both
                // HTML forms.
                clearOriginalSpan(clipText);
                setClipBoardText(clipText);
                String clipHtmlText = EmojiHtml.toHtml(clipText).replaceAll("</p>\n<p>", "<br><br>");
                helper.setClipBoard(clipHtmlText,useHtmlString);
                // The cut range is deleted from the widget after copying.
                getText().delete(selectionStart, selectionEnd);
                break;
            }
            case android.R.id.copy: {
            	clearComposingText();
            	Editable clipText;
                if (selectionStart == selectionEnd) {
                    areaEditable = (Editable)getText().subSequence(0, getText().length());
                }
                String useHtmlString = EmojiHtml.toHtml(areaEditable).replaceAll("</p>\n<p>", "<br><br>");
                clipText = areaEditable;
                clearOriginalSpan(clipText);
                setClipBoardText(clipText);
                String clipHtmlText = EmojiHtml.toHtml(clipText).replaceAll("</p>\n<p>", "<br><br>");
                helper.setClipBoard(clipHtmlText,useHtmlString);
                // After copying, selection mode is ended through super.
                super.onTextContextMenuItem(android.R.id.stopSelectingText);
                break;
            }
            case android.R.id.paste: {
                // A selection is deleted before pasting, and mPaste marks the resulting text
                // changes as paste.
                if (selectionStart != selectionEnd) {
                    getText().delete(selectionStart, selectionEnd);
                }
                CharSequence clipText;
                mPaste = true;
                clipText = getClipBoardText();
                String clipHtmlText = EmojiHtml.toHtml(new SpannableString(clipText)).replaceAll("</p>\n<p>", "<br><br>");
                try {
                    // EmojiApiHelper may return stored HTML for the clipboard content; null means
                    // the clipboard's own HTML is used.
                    String setHtml = helper.getClipBoard(clipHtmlText);
                    if (setHtml == null) {
                        setHtml = clipHtmlText;
                    }
                    insertHtmlText(setHtml);
				} catch (RemoteException e) {
					// If the helper call fails remotely, the clipboard is pasted as plain text.
					insertPlainText(clipText.toString());
				}
                mPaste = false;
                break;
            }
            default:
            	// Other menu ids go to super, and exceptions from it are printed, not thrown.
            	try {
            		result = super.onTextContextMenuItem(id);
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
                break;
        }
        return result;
	}
	
	private void clearOriginalSpan(Editable text) {
        // Strips editor-only content before copying: marquee tags, DCloud and frame pictures,
        // placeholders, rules and display marquee and rule spans are deleted with their
        // characters.
        EmojiSpans.EditMarqueeSpan[] marqueeSpan = text.getSpans(0, text.length(), EmojiSpans.EditMarqueeSpan.class);
        for (EmojiSpans.EditMarqueeSpan span:marqueeSpan) {
        	int spanStart = text.getSpanStart(span);
        	int spanEnd = text.getSpanEnd(span);
        	text.delete(spanStart, spanEnd);
        }
        DCloudImageSpan[] dcloudImageSpan = text.getSpans(0, text.length(), DCloudImageSpan.class);
        for (DCloudImageSpan span:dcloudImageSpan) {
        	int spanStart = text.getSpanStart(span);
        	int spanEnd = text.getSpanEnd(span);
        	text.delete(spanStart, spanEnd);
        }
        FrameImageSpan[] frameImageSpan = text.getSpans(0, text.length(), FrameImageSpan.class);
        for (FrameImageSpan span:frameImageSpan) {
        	int spanStart = text.getSpanStart(span);
        	int spanEnd = text.getSpanEnd(span);
        	text.delete(spanStart, spanEnd);
        }
        // Blink, size, clickable and linkable spans are removed, while their text stays.
        BlinkSpan[] blinkSpan = text.getSpans(0, text.length(), EmojiSpans.BlinkSpan.class);
        for (EmojiSpans.BlinkSpan span:blinkSpan) {
        	text.removeSpan(span);
        }
        EmojiSpans.EmojiAbsoluteSizeSpan[] sizeSpan = text.getSpans(0, text.length(), EmojiSpans.EmojiAbsoluteSizeSpan.class);
        for (EmojiSpans.EmojiAbsoluteSizeSpan span:sizeSpan) {
        	text.removeSpan(span);
        }
        SpaceSpan[] spaceSpan = text.getSpans(0, text.length(), SpaceSpan.class);
        for (SpaceSpan span:spaceSpan) {
        	int spanStart = text.getSpanStart(span);
        	int spanEnd = text.getSpanEnd(span);
        	text.delete(spanStart, spanEnd);
        }
        HrSpan[] hrSpan = text.getSpans(0, text.length(), HrSpan.class);
        for (HrSpan span:hrSpan) {
        	int spanStart = text.getSpanStart(span);
        	int spanEnd = text.getSpanEnd(span);
        	text.delete(spanStart, spanEnd);
        }
        EmojiSpans.DispMarqueeSpan[] dispMarqueeSpan = text.getSpans(0, text.length(), EmojiSpans.DispMarqueeSpan.class);
        for (EmojiSpans.DispMarqueeSpan span:dispMarqueeSpan) {
        	int spanStart = text.getSpanStart(span);
        	int spanEnd = text.getSpanEnd(span);
        	text.delete(spanStart, spanEnd);
        }
        EmojiSpans.DispHrSpan[] dispHrSpan = text.getSpans(0, text.length(), EmojiSpans.DispHrSpan.class);
        for (EmojiSpans.DispHrSpan span:dispHrSpan) {
        	int spanStart = text.getSpanStart(span);
        	int spanEnd = text.getSpanEnd(span);
        	text.delete(spanStart, spanEnd);
        }
        EmojiSpans.DispClickableSpan[] dispClipSpan = text.getSpans(0, text.length(), EmojiSpans.DispClickableSpan.class);
        for (EmojiSpans.DispClickableSpan span:dispClipSpan) {
        	text.removeSpan(span);
        }
        EmojiSpans.DispLinkableSpan[] dispLinkableSpan = text.getSpans(0, text.length(), EmojiSpans.DispLinkableSpan.class);
        for (EmojiSpans.DispLinkableSpan span:dispLinkableSpan) {
        	text.removeSpan(span);
        }
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A delete with the caret just after a placeholder removes the placeholder and the
		// character before it, or only the placeholder when it is first, and consumes the key.
		if (KeyEvent.KEYCODE_DEL == keyCode) {
			int iStart = getSelectionStart();
		    int iEnd = getSelectionEnd();
			if (iEnd == iStart) {
		    	if (iStart - 1 >= 0) {
		            EmojiSpans.SpaceSpan[] spans = getText().getSpans(iStart - 1, iStart, EmojiSpans.SpaceSpan.class);
		            if (spans.length == 1) {
		            	// 算出用のスペースと直前の一文字をまとめて削除
                        if(iStart>=2){
                            --iStart; --iStart;
                        }else{
                            --iStart;
                        }
				        getText().delete(iStart, iEnd);
		                return true;
		            }
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		getText();
		super.onDraw(canvas);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		// Cursor clean-up is off while super saves. The content is then saved as HTML with the
		// selection, and a negative start is stored as 0. getHtmlText(false) sends no usage
		// report, as the draft is not sent.
		mProcessCursorChange = false;
        Parcelable superState = super.onSaveInstanceState();
        mProcessCursorChange = true;

        boolean save = false;
        int start = 0;
        int end = 0;
        
        String text = getHtmlText(false);
        if (text != null) {
        	start = getSelectionStart();
        	end = getSelectionEnd();
    		if (start < 0) {
    			start = 0;
    		}
        	save = true;
        }

        return save ? new EmojiSavedState(superState, text, start, end) : superState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only EmojiSavedState carries HTML and selection; any other state goes straight to super.
        if (!(state instanceof EmojiSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        EmojiSavedState ess = (EmojiSavedState)state;
        super.onRestoreInstanceState(ess.getSuperState());

        if (ess.htmltext != null) {
        	// The HTML is reloaded through setHtmlText, which also re-applies the defaults.
        	setHtmlText(ess.htmltext);
        }
        Editable text = getText();
        int len = 0;

        // The selection is restored only within the new text length; an end out of range gives a
        // caret at the start.
        if (ess.selStart >=0) {
        	len = text.length();
        	if (ess.selStart <= len) {
        		if (ess.selEnd >= 0 && ess.selEnd <= len) {
        			Selection.setSelection(text, ess.selStart, ess.selEnd);
        		} else {
        			Selection.setSelection(text, ess.selStart);
        		}
        	}
        }
    }

	private Object getInclosedSpan(int iStart, int iEnd, Class<?> kind) {
		// Returns the last span of the kind in the range, as ordered by getSpans, or null.
		Object[] objs = getText().getSpans(iStart, iEnd, kind);
		return objs.length == 0 ? null : objs[objs.length - 1];
	}
	
	private Object getDeclosedSpan(int iStart, int iEnd, Class<?> kind) {
		// Returns the first span of the kind in the range, as ordered by getSpans, or null.
		Object[] objs = getText().getSpans(iStart, iEnd, kind);
		return objs.length == 0 ? null : objs[0];
	}

	private void clearBlink(int iSelStart, int iSelEnd) {
		int i;
		// An empty range widens to the caret's whole line, including its newline.
		if (iSelStart == iSelEnd) {
			// 範囲が無い場合は行全体を対象にする
			for (i = iSelStart - 1; i >= 0; i--) {
				if (getText().charAt(i) == '\n') {
					iSelStart = i + 1;
					break;
				}
			}
			if (i < 0) {
				iSelStart = 0;
			}
			for (i = iSelEnd; i <= getText().length(); i++) {
				iSelEnd = i;
				if (i == getText().length()) {
					break;
				}
				if (getText().charAt(i) == '\n') {
					iSelEnd++;
					break;
				}
			}
		}
		// Each blink span is cut back to the part outside the range: trimmed on one side, removed
		// when inside, or split in two when it covers the range, so 2..10 cleared over 4..6 leaves
		// 2..4 and 6..10.
		BlinkSpan[] spans = getText().getSpans(iSelStart, iSelEnd, BlinkSpan.class);
		if (spans.length > 0) {
			for (i = 0; i < spans.length; i++) {
				int iSpanStart = getText().getSpanStart(spans[i]);
				int iSpanEnd = getText().getSpanEnd(spans[i]);
				if (iSpanStart < iSelStart && iSpanEnd < iSelEnd) {
					getText().removeSpan(spans[i]);
					getText().setSpan(new BlinkSpan(), iSpanStart, iSelStart, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				} else if (iSpanStart >= iSelStart && iSpanEnd > iSelEnd) {
					getText().removeSpan(spans[i]);
					getText().setSpan(new BlinkSpan(), iSelEnd, iSpanEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				} else if (iSpanStart >= iSelStart && iSpanEnd <= iSelEnd) {
					getText().removeSpan(spans[i]);
				} else if (iSpanStart <= iSelStart && iSpanEnd >= iSelEnd) {
					getText().removeSpan(spans[i]);
					getText().setSpan(new BlinkSpan(), iSpanStart, iSelStart, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					getText().setSpan(new BlinkSpan(), iSelEnd, iSpanEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}
			}
		}
	}

	private void clearHr(int iSelStart, int iSelEnd) {
		// Only a non-empty range removes rules.
		if (iSelStart != iSelEnd) {
			Object[] objCurrs = getCurrentSpans(iSelStart, iSelEnd, HrSpan.class);
			if (objCurrs != null && objCurrs.length > 0) {
				for (Object objSpan : objCurrs) {
					int iEnd = getText().getSpanEnd(objSpan);
					getText().delete(getText().getSpanStart(objSpan), getText().getSpanEnd(objSpan));
					// After the rule character is deleted, its old start is at iEnd - 1, so the
					// newline after it is deleted too when there.
					iEnd--;
					// 罫線の後ろの改行も削除
					if (iEnd < getText().length() && getText().charAt(iEnd) == '\n') {
						getText().delete(iEnd, iEnd + 1);
					}
				}
			}
		}
	}

	private void clearAlign(int iSelStart, int iSelEnd) {
		// Widens to whole lines, which get the default alignment. An empty line gets a placeholder
		// carrying it, and line splitting runs last.
		int i;
		for (i = iSelStart - 1; i >= 0; i--) {
			if (getText().charAt(i) == '\n') {
				iSelStart = i + 1;
				break;
			}
		}
		if (i < 0) {
			iSelStart = 0;
		}
		for (i = iSelEnd; i <= getText().length(); i++) {
			iSelEnd = i;
			if (i == getText().length()) {
				break;
			}
			if (getText().charAt(i) == '\n') {
				iSelEnd++;
				break;
			}
		}
		// An empty line gets a placeholder to carry the default alignment.
		if (iSelStart == iSelEnd) {
			if (mLengthFilter != null) {
				mLengthFilter.setFilterEnable(false);
			}
			boolean tmpProcessTextChange = mProcessTextChange;
			boolean tmpProcessCursorChange = mProcessCursorChange;
			mProcessTextChange = false;
			mProcessCursorChange = false;
			getText().insert(iSelEnd, "\uFFFC");
			iSelEnd++;
			getText().setSpan(new EmojiSpans.SpaceSpan(), iSelStart, iSelEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mProcessCursorChange = tmpProcessCursorChange;
			mProcessTextChange = tmpProcessTextChange;
			if (mLengthFilter != null) {
				mLengthFilter.setFilterEnable(true);
				// Alignment spans on the line are replaced by the default.
				AlignmentSpan[] toremove = getText().getSpans(iSelStart, iSelEnd, AlignmentSpan.class);
				for (AlignmentSpan span : toremove) {
					getText().removeSpan(span);
				}
				getText().setSpan(new AlignmentSpan.Standard(mDefaultParams.mAlignment), iSelStart, iSelEnd, Spannable.SPAN_PARAGRAPH);
			} else {
				AlignmentSpan[] alignSpans = getText().getSpans(0, getText().length(), AlignmentSpan.class);
				if (alignSpans != null && alignSpans.length > 0) {
					for (AlignmentSpan tempSpan : alignSpans) {
						if (getText().getSpanStart(tempSpan) == iSelStart && getText().getSpanEnd(tempSpan) == iSelEnd) {
							getText().removeSpan(tempSpan);
						}
					}
				}
			}
		} else {
			for (AlignmentSpan span : getText().getSpans(iSelStart, iSelEnd, AlignmentSpan.class)) {
				getText().removeSpan(span);
			}
			getText().setSpan(new AlignmentSpan.Standard(mDefaultParams.mAlignment), iSelStart, iSelEnd, Spannable.SPAN_PARAGRAPH);
		}
		// Splits the spans per line again.
		splitAlignmentbyLine();
	}

	private void clearColorAndSize(int iSelStart, int iSelEnd) {
		// Caret processing is off while spans are changed, and restored afterwards.
		boolean tmpProcessCursorChange = mProcessCursorChange;
		mProcessCursorChange = false;
		// An empty range widens to the caret's line, without its newline.
		if (iSelStart == iSelEnd) {
			int i;
			for (i = iSelStart - 1; i >= 0; i--) {
				if (getText().charAt(i) == '\n') {
					iSelStart = i + 1;
					break;
				}
			}
			if (i < 0) {
				iSelStart = 0;
			}
			for (i = iSelEnd; i <= getText().length(); i++) {
				iSelEnd = i;
				if (i == getText().length() || getText().charAt(i) == '\n') {
					break;
				}
			}
		}
		// Default color and size spans are laid over the range; spans already there are not
		// removed, and an empty line gets nothing.
		if (iSelStart != iSelEnd) {
			try {
				getText().setSpan(new ForegroundColorSpan(Color.parseColor(mDefaultParams.mTextColor)), iSelStart, iSelEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			} catch (IllegalArgumentException e) {
				
			}
			// Size is the default table entry times the scale.
			float textSize = TEXT_SIZE_TABLE[mDefaultParams.mTextSizeType] * mDefaultParams.mScaleSize;
			getText().setSpan(new EmojiAbsoluteSizeSpan(textSize, TEXT_SIZE_TABLE, mDefaultParams.mScaleSize), iSelStart, iSelEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		mProcessCursorChange = tmpProcessCursorChange;
	}

	private void clearMarquee(int iSelStart, int iSelEnd) {
		// Deletes tag characters inside the range, and also the start tag before it and the end
		// tag after it, so a marquee around the range is removed too. Deleting one tag lets the
		// text-change clean-up delete its partner, which is then skipped.
		boolean tmpProcessCursorChange = mProcessCursorChange;
		mProcessCursorChange = false;
		Object[] objCurrs = getCurrentSpans(iSelStart, iSelEnd, EditMarqueeSpan.class);
		if (objCurrs != null && objCurrs.length > 0) {
			for (Object obj : objCurrs) {
				// A negative start means the text-change clean-up has already deleted this tag
				// with its partner, so it is skipped.
				if (getText().getSpanStart(obj) >= 0) {
					getText().delete(getText().getSpanStart(obj), getText().getSpanEnd(obj));
				}
			}
		}
		// 前方の包括、後方の包括も削除
		Object objFore = getInclosedSpan(0, iSelStart, EditMarqueeSpan.class);
		if (objFore != null && ((EditMarqueeSpan)objFore).getTagType() == TAG_PREFIX) {
			getText().delete(getText().getSpanStart(objFore), getText().getSpanEnd(objFore));
		}
		// The first marquee span after the range, if an end tag, is deleted too.
		Object objBack = getDeclosedSpan(iSelEnd, getText().length(), EditMarqueeSpan.class);
		if (objBack != null && ((EditMarqueeSpan)objBack).getTagType() == TAG_END) {
			getText().delete(getText().getSpanStart(objBack), getText().getSpanEnd(objBack));
		}
		mProcessCursorChange = tmpProcessCursorChange;
	}

	private void clearSpan(SpannableStringBuilder editable, Class<?> kind) {
		// Deletes the characters under every span of the kind, not just the spans.
		boolean tmpProcessCursorChange = mProcessCursorChange;
		mProcessCursorChange = false;
		Object[] objCurrs = editable.getSpans(0, editable.length(), kind);
		if (objCurrs != null && objCurrs.length > 0) {
			for (Object obj : objCurrs) {
				editable.delete(editable.getSpanStart(obj), editable.getSpanEnd(obj));
			}
		}
		mProcessCursorChange = tmpProcessCursorChange;
	}

    private static void unionBlinkSpan(Spanned text) {
		// Merges blink spans that overlap or touch into one span, after sorting by start and then
		// end. Spans 0..3 and 2..5 become one span 0..5; a span inside another is removed.
		final SpannableStringBuilder editSpan = (SpannableStringBuilder)text;
		BlinkSpan[] spans = editSpan.getSpans(0, editSpan.length(), BlinkSpan.class);
		
	    Arrays.sort(spans, new Comparator<BlinkSpan>() {
	        @Override
	        public int compare(BlinkSpan object1, BlinkSpan object2) {
	        	int result = 0;
	        	int iSum1 = editSpan.getSpanStart(object1);
	        	int iSum2 = editSpan.getSpanStart(object2);
	        	if (iSum1 == iSum2) {
	        		iSum1 = editSpan.getSpanEnd(object1);
	            	iSum2 = editSpan.getSpanEnd(object2);
	            	result = iSum1 - iSum2;
	        	} else {
	            	result = iSum1 - iSum2;
	        	}
	            return result;
	        }
	    });

		int iPre = 0;
		int iStartPos = -1;
		int iEndPos = -1;
		for (int i = 0; i < spans.length; i++) {
			if (iStartPos == -1) {
				iStartPos = editSpan.getSpanStart(spans[i]);
				iEndPos = editSpan.getSpanEnd(spans[i]);
				iPre = i;
			} else {
				// A span starting at or before the running end joins the current group.
				if (editSpan.getSpanStart(spans[i]) <= iEndPos) {
					int iCurrSpanEnd = editSpan.getSpanEnd(spans[i]);
					if (iCurrSpanEnd <= iEndPos) {
						// 内包されているときは削除
						editSpan.removeSpan(spans[i]);
					} else {
						// The group grows to this span's end: the previous merged span and this
						// one are replaced by one new EXCLUSIVE_EXCLUSIVE span.
						iEndPos = editSpan.getSpanEnd(spans[i]);
						editSpan.removeSpan(spans[iPre]);
						editSpan.removeSpan(spans[i]);
						iPre = i;
						spans[i] = new BlinkSpan();
						editSpan.setSpan(spans[i], iStartPos, iEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				} else {
					iPre = i;
					iStartPos = editSpan.getSpanStart(spans[i]);
					iEndPos = editSpan.getSpanEnd(spans[i]);
				}
			}
		}
    }

    private void reBuildHr() {
    	// Puts each rule on a line of its own, adding a newline before it when not at a line start
    	// and after it when not followed by one; the filter is off so these newlines are always
    	// accepted.
    	if (mLengthFilter != null) {
    		mLengthFilter.setFilterEnable(false);
    	}
    	Object[] obj = getCurrentSpans(0, getText().length(), HrSpan.class);
    	if (obj != null && obj.length > 0) {
    		for (Object objSpan : obj) {
    			int iStart = getText().getSpanStart(objSpan);
    			int iEnd = getText().getSpanEnd(objSpan);
    			if (iStart > 0) {
    				if (getText().charAt(iStart - 1) != '\n') {
    					// 先頭になっていない場合の処理
    					getText().insert(iStart, "\n");
    					iEnd = iEnd + 1;
    				}
    			}
    			if (iEnd == getText().length() || getText().charAt(iEnd) != '\n') {
    				// 後方になっていない場合の処理
    				getText().insert(iEnd, "\n");
    			}
    		}
    	}
    	if (mLengthFilter != null) {
    		mLengthFilter.setFilterEnable(true);
    	}
	}
	
	private void reBuildMarquee() {
    	// Start tags get a newline before them and end tags a newline after them, so each marquee
    	// occupies whole lines.
    	if (mLengthFilter != null) {
    		mLengthFilter.setFilterEnable(false);
    	}
    	Object[] obj = getCurrentSpans(0, getText().length(), EditMarqueeSpan.class);
    	if (obj != null && obj.length > 0) {
    		for (Object objSpan : obj) {
    			EditMarqueeSpan marqueeSpan = (EditMarqueeSpan)objSpan;
    			if (marqueeSpan.getTagType() == TAG_PREFIX) {
        			int iStart = getText().getSpanStart(marqueeSpan);
        			if (iStart != 0) {
        				if (getText().charAt(iStart - 1) != '\n') {
        					// 先頭になっていない場合の処理
        					getText().insert(iStart, "\n");
        				}
        			}
    			} else {
        			int iEnd = getText().getSpanEnd(marqueeSpan);
        			if (iEnd == getText().length() || getText().charAt(iEnd) != '\n') {
        				// 後方になっていない場合の処理
        				getText().insert(iEnd, "\n");
        			}
    			}
    		}
    	}
    	if (mLengthFilter != null) {
    		mLengthFilter.setFilterEnable(true);
    	}
	}

	// スパンの無い範囲にデフォルトの色・サイズを設定
	@SuppressLint("FieldGetter")
	private void addDefualCharacter(SpannableStringBuilder showText,Class<?> kind) {
		// Gives stretches of the text with no span of the kind the default color, or the widget's
		// base size in pixels from getTextSize. Spans are grouped where they overlap, in getSpans
		// order: for length 10 with spans 2..4 and 6..8, defaults go on 0..2, 4..6 and 8..10.
		ArrayList<int[][]> chSection = new ArrayList<int[][]>();
		Object[] spans = showText.getSpans(0, showText.length(), kind);
		for (int i=0;i<spans.length;i++) {
			int iStart = showText.getSpanStart(spans[i]);
			int iEnd = showText.getSpanEnd(spans[i]);
			if (chSection.size() == 0) {
				chSection.add(new int[][] {{iStart, iEnd}});
			} else if (chSection.get(chSection.size() -1)[0][1] > iStart) {
				// Only strict overlap merges; a span starting where the last group ends starts a
				// new group.
				chSection.get(chSection.size() - 1)[0][1] = Math.max(chSection.get(chSection.size() - 1)[0][1], iEnd);
			} else {
				chSection.add(new int[][] {{iStart, iEnd}});
			}
		}
		// Text with no span of the kind gets the default over its whole length.
		if (chSection.size() == 0) {
			if (kind == ForegroundColorSpan.class) {
				try {
					showText.setSpan(new ForegroundColorSpan(Color.parseColor(mDefaultParams.mTextColor)), 0, showText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				} catch (IllegalArgumentException e) {
					
				}
			} else {
				showText.setSpan(new EmojiAbsoluteSizeSpan(getTextSize(), TEXT_SIZE_TABLE, mDefaultParams.mScaleSize), 0, showText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
		}
		for (int i=0;i<chSection.size();i++) {
			if (i == 0 && chSection.get(i)[0][0] > 0) {
				if (kind == ForegroundColorSpan.class) {
					try {
						showText.setSpan(new ForegroundColorSpan(Color.parseColor(mDefaultParams.mTextColor)), 0, chSection.get(i)[0][0], Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					} catch (IllegalArgumentException e) {
						
					}
				} else {
					showText.setSpan(new EmojiAbsoluteSizeSpan(getTextSize(), TEXT_SIZE_TABLE, mDefaultParams.mScaleSize), 0, chSection.get(i)[0][0], Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				}
			} 
			if (i == chSection.size() - 1 && chSection.get(i)[0][1] < showText.length()) {
				if (kind == ForegroundColorSpan.class) {
					try {
						showText.setSpan(new ForegroundColorSpan(Color.parseColor(mDefaultParams.mTextColor)), chSection.get(i)[0][1], showText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					} catch (IllegalArgumentException e) {
						
					}
				} else {
					showText.setSpan(new EmojiAbsoluteSizeSpan(getTextSize(), TEXT_SIZE_TABLE, mDefaultParams.mScaleSize), chSection.get(i)[0][1], showText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				}
			} 
		
			if (i > 0) {
				if (kind == ForegroundColorSpan.class) {
					try {
						showText.setSpan(new ForegroundColorSpan(Color.parseColor(mDefaultParams.mTextColor)), chSection.get(i - 1)[0][1], chSection.get(i)[0][0], Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					} catch (IllegalArgumentException e) {
						
					}
				} else {
					showText.setSpan(new EmojiAbsoluteSizeSpan(getTextSize(), TEXT_SIZE_TABLE, mDefaultParams.mScaleSize), chSection.get(i - 1)[0][1], chSection.get(i)[0][0], Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				}
			}
		}
	}

	@SuppressLint("FieldGetter")
	private void clearNoUseSpan() {
		// Deletes every placeholder character with the filter and cursor processing off; cursor
		// processing is set back to true afterwards.
		Object[] objCurrs = getCurrentSpans(0, getText().length(), SpaceSpan.class);
		if (mLengthFilter != null) {
			mLengthFilter.setFilterEnable(false);
		}
		if (objCurrs != null && objCurrs.length > 0) {
			mProcessCursorChange = false;
			for (Object obj : objCurrs) {
				getText().delete(getText().getSpanStart(obj), getText().getSpanEnd(obj));
			}
			mProcessCursorChange = true;
		}
		if (mLengthFilter != null) {
			mLengthFilter.setFilterEnable(true);
		}
	}
	
	@SuppressLint("FieldGetter")
	private Object[] getCurrentSpans(int iStart, int iEnd, Class<?> kind) {
		return getText().getSpans(iStart, iEnd, kind); 
	}

	private boolean checkIsableToInsert(int iStart, int iEnd, int iCount) {
		// Counts the needed characters: iCount, plus a newline before when not at a line start and
		// one after when not followed by a newline. Limit 100, length 98, a rule mid-line needs 3,
		// so 100 - 101 refuses it.
		int iNeedCount = iCount;
		if (iStart > 0 && getText().charAt(iStart - 1) != '\n') {
			iNeedCount++;
		} 
		if (getText().length() == iEnd || getText().charAt(iEnd) != '\n') {
			iNeedCount++;
		}
		// With no filter, any insert is allowed.
		return mLengthFilter == null || ((mLengthFilter.caluteMaxLength(getText()) - (getText().length() + iNeedCount)) >= 0);
	}

	private int getMaxInputCount(Spanned spanned, int inputType){
		// The text limit is read from the filter's own mMax, falling back to
		// DEFAULT_INPUT_TEXT_LIMIT when there is no filter.
		int maxLen = 0;
		if (inputType == INPUT_CHAR_TYPE_TEXT) {
			if (mLengthFilter != null) {
				maxLen = mLengthFilter.mMax;
			} else {
				maxLen = DEFAULT_INPUT_TEXT_LIMIT;
			}
		} else if (inputType == INPUT_CHAR_TYPE_DCONTENTS) {
			maxLen = mDefaultParams.mDContentsLimit;
		} else { // INPUT_CHAR_TYPE_LCONTENTS
			maxLen = mDefaultParams.mLContentsLimit;
		}
		return maxLen;
	}
	
	// 挿入するテキストの画像数を上限に合わせる
	private void checkAndEnsureImageSpanAll(SpannableStringBuilder sourceEditable) {
		// Trims the text to be inserted to both content limits; the result is not checked, so the
		// trimmed text is still inserted.
		checkAndEnsureImageSpan(sourceEditable, INPUT_CHAR_TYPE_DCONTENTS);
		checkAndEnsureImageSpan(sourceEditable, INPUT_CHAR_TYPE_LCONTENTS);
	}

	// 登録しようとするコンテンツが多い場合はエラーメッセージをだして切る
	private boolean checkAndEnsureImageSpan(SpannableStringBuilder sourceEditable, int inputType) {
		// Without source text, this only checks whether the current count has already reached the
		// limit. With source text that would push the total over it, the source's pictures past
		// the first (limit - current) are deleted, the listener is told, and false is returned:
		// limit 5, current 3, source 4 keeps two.
		int iCurrentCount = getCurrentInputCount(getText(), inputType);
		int iMaxCount = getMaxInputCount(getText(), inputType);
		boolean result = true;
		if (iMaxCount >= 0) {
			if (sourceEditable == null) {
				if (iCurrentCount >= iMaxCount) {
					Message msg = mListenHandler.obtainMessage(MSG_LISTEN_INPUT_SIZE_OVER);
					msg.arg1 = inputType;
					mListenHandler.sendMessage(msg);
					result = false;
				}
			} else {
				int iSourceCount = getCurrentInputCount(sourceEditable, inputType);
				if (iSourceCount + iCurrentCount > iMaxCount) {
					Object[] spans;
					if (inputType != INPUT_CHAR_TYPE_DCONTENTS) {
						Object[] framespans = sourceEditable.getSpans(0, sourceEditable.length(), FrameImageSpan.class);
						Object[] imagespans = sourceEditable.getSpans(0, sourceEditable.length(), ImageSpan.class);
						spans = new Object[framespans.length + imagespans.length];
						int idx = 0;
						int fidx = 0;
						for (fidx = 0; fidx < framespans.length; fidx ++) {
							spans[idx] = framespans[fidx];
							idx++;
						}
						int iidx = 0;
						for (iidx = 0; iidx < imagespans.length; iidx ++) {
							spans[idx] = imagespans[iidx];
							idx++;
						}
					} else {
						spans = sourceEditable.getSpans(0, sourceEditable.length(), DCloudImageSpan.class);
					}
					int ikeep = iMaxCount - iCurrentCount;
					if (ikeep < 0) {
						ikeep = 0;
					}
					// Pictures are dropped in array order: frame spans before image spans for L
					// content.
					for (int i = ikeep; i < iSourceCount;i ++) {
						sourceEditable.delete(sourceEditable.getSpanStart(spans[i]), sourceEditable.getSpanEnd(spans[i]));
					}
					Message msg = mListenHandler.obtainMessage(MSG_LISTEN_INPUT_SIZE_OVER);
					msg.arg1 = inputType;
					mListenHandler.sendMessage(msg);
					return false;
				}
			}
		}
		return result;
	}
	
	private GifDrawableWrapper getFrameSetByName(String fname, String id, String base64data, String url, int width, int height) {
		// Tries the id, file name, base64 data and URL in that order; the first non-empty key that
		// yields a frame set wins. File, base64 and URL results are cached in mAnimcache under
		// their own key with the size and scale they were built at.
		GifDrawableWrapper ret = null;
		String sizeKey = "@" + width + "x" + height + "@" + mDefaultParams.mScaleSize;
		// An id lookup uses the id alone as its key.
		if (id != null && id.length() > 0) {
			ret = mAnimcache.get(id);
			if (ret == null) {
				ret = buildFrameSetFromId(id, width, height);
				if (ret != null) {
					mAnimcache.put(fname, ret);
				}
			}
		} 
		if (ret == null && fname != null && fname.length() > 0) {
			ret = mAnimcache.get(fname + sizeKey);
			if (ret == null) {
				ret = buildFrameSetFromFile(fname, width, height);
				if (ret != null) {
					mAnimcache.put(fname + sizeKey, ret);
				}
			}
		} 
		if (ret == null && base64data != null && base64data.length() > 0) {
			ret = mAnimcache.get(base64data + sizeKey);
			if (ret == null) {
				ret = buildFrameSetFromBase64data(base64data, width, height);
				if (ret != null) {
					mAnimcache.put(base64data + sizeKey, ret);
				}
			}
		}
		if (ret == null && url != null && url.length() > 0) {
			ret = mAnimcache.get(url + sizeKey);
			if (ret == null) {
				ret = buildFrameSetFromUrl(url, width, height);
				if (ret != null) {
					mAnimcache.put(url + sizeKey, ret);
				}
			}
		} 
		return ret;
	}
	 
	/**
	 * Kept for the life of the view; spans built from the same key share one wrapper object.
	 */
	private HashMap<String, GifDrawableWrapper> mAnimcache = new HashMap<String, GifDrawableWrapper>();

	private GifDrawableWrapper buildFrameSetFromFile(String gifname, int width, int height) {
		GifDrawableWrapper ret = null;
		// The display densityDpi, truncated to int, goes to the wrapper with the scale and library
		// id.
		float setDensity = getContext().getResources().getDisplayMetrics().densityDpi;
		ret = new GifDrawableWrapper(width, height, (int) setDensity, mDefaultParams.mScaleSize * 1.0f, ID_LIBRARY);
		ret.setGifDataByFile(new File(gifname));
		return ret;
	}
	
	private GifDrawableWrapper buildFrameSetFromBase64data(String base64data, int width, int height) {
		GifDrawableWrapper ret = null;
		float setDensity = getContext().getResources().getDisplayMetrics().densityDpi;
		ret = new GifDrawableWrapper(width, height, (int) setDensity, mDefaultParams.mScaleSize * 1.0f, ID_LIBRARY);
		ret.setGifDataByBase64(base64data);
		return ret;
	}
	
	private GifDrawableWrapper buildFrameSetFromUrl(String url, int width, int height) {
		GifDrawableWrapper ret = null;
		float setDensity = getContext().getResources().getDisplayMetrics().densityDpi;
		ret = new GifDrawableWrapper(width, height, (int) setDensity, mDefaultParams.mScaleSize * 1.0f, ID_LIBRARY);
		ret.setGifDataByUrl(url);
		return ret;
	}

	private GifDrawableWrapper buildFrameSetFromId(String id, int width, int height) {
		GifDrawableWrapper ret = null;
		float setDensity = getContext().getResources().getDisplayMetrics().densityDpi;
		ret = new GifDrawableWrapper(width, height, (int)setDensity, mDefaultParams.mScaleSize * 1.0f, ID_LIBRARY);
		// With both sizes positive, data is loaded through setGifDataAsyncById; otherwise
		// setGifDataById is used.
		if (width > 0 && height > 0) {
			ret.setGifDataAsyncById(id);
		} else {
			ret.setGifDataById(id);
		}
		return ret;
	}

	private void sendDcloudUseHistory() {
		Spanned inputText = getText();
		// The report is sent only when the text holds at least one DCloud picture.
		if (inputText != null) {
			DCloudImageSpan[] dspans = getText().getSpans(0, inputText.length(), DCloudImageSpan.class);
			int dcloudContentsNum = dspans.length;
			if (dcloudContentsNum > 0) {
				ArrayList<String> dcloudIdList = new ArrayList<String>();
				for (int i = 0; i < dcloudContentsNum; i++) {
					dcloudIdList.add(dspans[i].getImageId());
				}
				sendDcloudUseHistory(dcloudIdList);
			}
		}
	}

	private void sendDcloudUseHistory(ArrayList<String> dcloudIdList) {
		// Forwards the id list to EmojiApiHelper tagged with ID_LIBRARY.
		EmojiApiHelper.getInstance().sendUseDcloudUseHistory(dcloudIdList, ID_LIBRARY);
	}
	
	// デフォルト値保持クラス
	private class EmojiEditTextDefaultParams {
		/**
		 * These values are the reset targets for the whole widget; the constructors overwrite each
		 * one through initializeDefaultParams.
		 */
		public String mBackgroundColor = DEFAULT_BACKGROUND_COLOR;
		public String mTextColor = DEFAULT_TEXT_COLOR;
		public Alignment mAlignment = Layout.Alignment.ALIGN_NORMAL;
		public int mTextLimit = DEFAULT_INPUT_TEXT_LIMIT;
		public int mDContentsLimit = DEFAULT_INPUT_DCONTENTS_LIMIT;
		public int mLContentsLimit = DEFAULT_INPUT_LCONTENTS_LIMIT;
		/**
		 * 0-based index into TEXT_SIZE_TABLE, while the public setters take 1-based types.
		 */
		public int mTextSizeType = 3;
		public float mScaleSize = 1.0f;
		public Bitmap mBmpTelopStart = null;
		public Bitmap mBmpTelopEnd = null;
		public Bitmap mBmpSwingStart = null;
		public Bitmap mBmpSwingEnd = null;
	}
	
	// 入力文字数制限クラス
	private class EmojiLengthFilter implements InputFilter {
		/**
		 * Text limit before any allowance for tags; a negative value means no limit.
		 */
		private int mMax;
		private boolean mEnable = true;
		
		public EmojiLengthFilter(int max) {
			mMax = max;
		}

		public void setMax(int max) {
			mMax = max;
		}
		
		public void setFilterEnable(boolean bEnable) {
			mEnable = bEnable;
		}
		
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			CharSequence result = null;
			if (mEnable) {
				// An empty insertion that replaces nothing always passes. The filter returns null
				// to accept, "" to refuse, or a shorter prefix.
				if (source != null && source.equals("") && dstart == dend) {
					// 空文字の挿入はそのまま通す
				} else {
					// keep is the room left after the replaced range is removed: limit 10, a
					// 9-character destination, 3 new characters inserted at the caret gives keep
					// 1, so only the first is kept.
					int realMax = caluteMaxLength(dest);
					int sourceLen = end - start;
					if (source instanceof SpannableStringBuilder) {
						// Spanned source text gets its length discounted for marquee tags and
						// placeholders, the same characters caluteMaxLength allows for.
						sourceLen = clauteSpannedTextLength((SpannableStringBuilder)source);
					}
					int keep = realMax - (dest.length() - (dend - dstart));
					if (keep <= 0) {
						result = "";
						Message msg = mListenHandler.obtainMessage(MSG_LISTEN_INPUT_SIZE_OVER);
						msg.arg1 = INPUT_CHAR_TYPE_TEXT;
			        	mListenHandler.sendMessage(msg);
					} else if (keep >= sourceLen) {
						result = null; // keep original
					} else {
						// Truncation also notifies the listener; arg1 is left 0, which is
						// INPUT_CHAR_TYPE_TEXT.
						result = source.subSequence(start, start + keep);
						Message msg = mListenHandler.obtainMessage(MSG_LISTEN_INPUT_SIZE_OVER);
						mListenHandler.sendMessage(msg);
					}
				}
			}
			return result;
		}
		
		protected int clauteSpannedTextLength(Spanned dest) {
			// Marquee tags and placeholders are subtracted one each; rules subtract nothing, so
			// each rule counts.
			int nLength = dest.length();
			EditMarqueeSpan[] marqueeSpans = dest.getSpans(0, dest.length(), EditMarqueeSpan.class);
			if (marqueeSpans != null) {
				nLength = nLength - (marqueeSpans.length * 1);
			}
			HrSpan[] hrSpans = dest.getSpans(0, dest.length(), HrSpan.class);
			if (hrSpans != null) {
				nLength = nLength - (hrSpans.length * 0);
			}
			SpaceSpan[] spaceSpans = dest.getSpans(0, dest.length(), SpaceSpan.class);
			if (spaceSpans != null) {
				nLength = nLength - spaceSpans.length;
			}
			return nLength;
		}
		
		protected int caluteMaxLength(Spanned dest) {
			// Raises the limit by one per marquee tag and placeholder in the destination, so those
			// characters are not counted: limit 100 with two tags and one placeholder gives 103. A
			// negative limit gives Integer.MAX_VALUE.
			int iRealMax = mMax;
			if (iRealMax >= 0) {
				EditMarqueeSpan[] marqueeSpans = dest.getSpans(0, dest.length(), EditMarqueeSpan.class);
				if (marqueeSpans != null) {
					iRealMax = iRealMax + (marqueeSpans.length * 1);
				}
				HrSpan[] hrSpans = dest.getSpans(0, dest.length(), HrSpan.class);
				if (hrSpans != null) {
					iRealMax = iRealMax + (hrSpans.length * 0);
				}
				SpaceSpan[] spaceSpans = dest.getSpans(0, dest.length(), SpaceSpan.class);
				if (spaceSpans != null) {
					iRealMax = iRealMax + spaceSpans.length;
				}
			} else {
				iRealMax = Integer.MAX_VALUE;
			}
			return iRealMax;
		}
	}
	
	private class EmojiSwingTelopDrawable extends Drawable {
		/**
		 * Draws a swing or telop bitmap scaled to the default text height, through the bitmap's
		 * density rather than a scaled copy.
		 */
		private Bitmap mBitmap;
		private int mBaseDensity;
		private int mBmpDensity;
		
		public EmojiSwingTelopDrawable(Bitmap bmp) {
			mBitmap = null;
			setBitmap(bmp);
		}
		
		public void setBitmap(Bitmap bmp) {
			// Height is the default text size in pixels and width keeps the bitmap's aspect ratio.
			// The density is set so the bitmap draws at that height: a 40x20 bitmap at size 18 and
			// scale 2 gives 72x36 bounds and, at 320 dpi, density 320 * 20 / 36 = 177.
			mBitmap = bmp;
			
			mBaseDensity = getContext().getResources().getDisplayMetrics().densityDpi;
			float setWidth = 0.0f;
			float setHeight = 0.0f;
			setHeight = TEXT_SIZE_TABLE[mDefaultParams.mTextSizeType] * mDefaultParams.mScaleSize * 1.0f;
			if (bmp != null) {
				float bmpHeight = bmp.getHeight();
				float bmpWidth = bmp.getWidth();
				setWidth = bmpWidth * setHeight / bmpHeight;
				// A null bitmap gives zero-height bounds.
				mBmpDensity = (int)(mBaseDensity * bmpHeight / setHeight);
			} else {
				setHeight = 0.0f;
				mBmpDensity =  mBaseDensity;
			}
			super.setBounds(0, 0, (int)setWidth, (int)setHeight);
		}
		
		public void changeSize() {
			// Recomputes the same bounds for the stored bitmap after the default size or scale
			// changes.
			Bitmap bmp = mBitmap;
			mBaseDensity = getContext().getResources().getDisplayMetrics().densityDpi;
			float setWidth = 0.0f;
			float setHeight = 0.0f;
			setHeight = TEXT_SIZE_TABLE[mDefaultParams.mTextSizeType] * mDefaultParams.mScaleSize * 1.0f;
			if (bmp != null) {
				float bmpHeight = bmp.getHeight();
				float bmpWidth = bmp.getWidth();
				setWidth = bmpWidth * setHeight / bmpHeight;
				mBmpDensity = (int)(mBaseDensity * bmpHeight / setHeight);
			} else {
				setHeight = 0.0f;
				mBmpDensity =  mBaseDensity;
			}
			super.setBounds(0, 0, (int)setWidth, (int)setHeight);
		}
		
		@Override
		public int getOpacity() {
			return 0;
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}
		
		@Override
		public void draw(Canvas canvas) {
			// The stored density is applied to the bitmap just before drawing, so the bitmap is
			// drawn at the bounds' size.
			if (mBitmap != null && !mBitmap.isRecycled()) {
				if (mBitmap.getDensity() != mBmpDensity) {
					mBitmap.setDensity(mBmpDensity);
				}
				canvas.drawBitmap(mBitmap, 0, 0, null);
			} else {
				// A missing or recycled bitmap is drawn as a grey rounded rectangle over the
				// bounds.
				Paint paint = new Paint();
				paint.setColor(0xFF7F7F7F);

				RectF rect = new RectF(getBounds());
				canvas.drawRoundRect(rect, 2, 2, paint);
			}
			return;
		}
	}
}
