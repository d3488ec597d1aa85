package com.fensafen.dcloud.sdk;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ReplacementSpan;
import android.text.style.UpdateAppearance;
import android.view.View;

import java.util.regex.Pattern;

/**
 * Spans of the rich text. Editor objects (placeholders, D contents, images, marquee tags, rules)
 * each cover one U+FFFC and are ReplacementSpans but not ImageSpans, so EmojiEditText can count
 * them apart from ImageSpans. The Disp* types are made by EmojiHtml in display mode for
 * EmojiTextView.
 */
public class EmojiSpans {

	/**
	 * Draws a drawable on the baseline; its bounds give the size. The parent view, when set, is
	 * invalidated after each draw so that animated frames keep coming.
	 */
	abstract static class DrawableReplacementSpan extends ReplacementSpan {
		View mParent;

		abstract Drawable getSpanDrawable();

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			Drawable d = getSpanDrawable();
			int height = (d == null) ? 0 : d.getBounds().height();
			if (fm != null) {
				Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
				fm.ascent = Math.min(pfm.ascent, -height);
				fm.top = Math.min(pfm.top, fm.ascent);
				fm.descent = pfm.descent;
				fm.bottom = pfm.bottom;
			}
			return (d == null) ? 0 : d.getBounds().right;
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
			Drawable d = getSpanDrawable();
			if (d == null) {
				return;
			}
			canvas.save();
			canvas.translate(x, y - d.getBounds().bottom);
			d.draw(canvas);
			canvas.restore();
			if (mParent != null) {
				mParent.postInvalidateDelayed(GifDrawable.MINIMUM_DELAY);
			}
		}
	}

	/**
	 * Zero-width placeholder that carries the style chosen at the caret until text is typed.
	 */
	public static class SpaceSpan extends ReplacementSpan {
		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			if (fm != null) {
				paint.getFontMetricsInt(fm);
			}
			return 0;
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
		}
	}

	/**
	 * Size in pixels: a TEXT_SIZE_TABLE entry times the scale. The table and scale are kept so the
	 * size can be written back as a font size 1 to 7.
	 */
	public static class EmojiAbsoluteSizeSpan extends AbsoluteSizeSpan {
		private final float[] mSizeTable;
		private final float mScale;

		public EmojiAbsoluteSizeSpan(float sizePx, float[] sizeTable, float scale) {
			super((int) sizePx);
			mSizeTable = sizeTable;
			mScale = scale;
		}

		public float[] getSizeTable() {
			return mSizeTable;
		}

		public float getScale() {
			return mScale;
		}
	}

	/**
	 * Blinking text: hidden in every other BLINK_INTERVAL. The owner view redraws periodically.
	 * Hiding uses a DST transfer mode, so colour spans applied after this one cannot show it.
	 */
	public static class BlinkSpan extends CharacterStyle implements UpdateAppearance {
		static final int BLINK_INTERVAL = 500;
		private static final PorterDuffXfermode HIDE = new PorterDuffXfermode(PorterDuff.Mode.DST);

		@Override
		public void updateDrawState(TextPaint tp) {
			if ((SystemClock.uptimeMillis() / BLINK_INTERVAL) % 2 == 1) {
				tp.setXfermode(HIDE);
			}
		}
	}

	/**
	 * A D-cloud content, drawn from its animated frame set. Its plain form is "[;D" + id + "]".
	 */
	public static class DCloudImageSpan extends DrawableReplacementSpan {
		private final String mDcloudId;
		private GifDrawableWrapper mFrameSet;

		public DCloudImageSpan(String dcloudId, GifDrawableWrapper frameSet, View parent) {
			mDcloudId = dcloudId;
			mFrameSet = frameSet;
			mParent = parent;
		}

		public String getImageId() {
			return mDcloudId;
		}

		public Drawable getDrawable() {
			return mFrameSet;
		}

		public void setFrameSet(GifDrawableWrapper frameSet) {
			mFrameSet = frameSet;
		}

		public void setParent(View parent) {
			mParent = parent;
		}

		@Override
		Drawable getSpanDrawable() {
			return mFrameSet;
		}
	}

	/**
	 * An &lt;img&gt; in the editor. The source (file://, data:image/...;base64, or a URL) is kept for
	 * EmojiHtml.toHtml. The frame set may be null.
	 */
	public static class FrameImageSpan extends DrawableReplacementSpan {
		private final GifDrawableWrapper mFrameSet;
		private final String mSource;

		public FrameImageSpan(GifDrawableWrapper frameSet, String src) {
			mFrameSet = frameSet;
			mSource = src;
		}

		public String getSource() {
			return mSource;
		}

		@Override
		Drawable getSpanDrawable() {
			return mFrameSet;
		}
	}

	/**
	 * One tag of a marquee pair in the editor: tag type 1 starts it, 2 ends it. Style "alternate" is
	 * a swing and anything else a telop; the marker is picked from tagDrawables, indexed telop
	 * start, telop end, swing start, swing end. The array is read at each draw, so markers replaced
	 * later by the editor show up. The markers do not animate, so the parent is not kept.
	 */
	public static class EditMarqueeSpan extends DrawableReplacementSpan {
		static final int TAG_END = 2;
		static final String STYLE_SWING = "alternate";

		private int mTagType;
		private String mStyle;
		private final Drawable[] mTagDrawables;
		private EditMarqueeSpan mRelativeTag;

		public EditMarqueeSpan(int tagType, String style, Drawable[] tagDrawables, View parent) {
			mTagType = tagType;
			mStyle = style;
			mTagDrawables = tagDrawables;
		}

		public int getTagType() {
			return mTagType;
		}

		public void setTagType(int tagType) {
			mTagType = tagType;
		}

		public String getMarqueeStyle() {
			return mStyle;
		}

		public void setMarqueeStyle(String style) {
			mStyle = style;
		}

		public EditMarqueeSpan getRelativeTag() {
			return mRelativeTag;
		}

		public void setRelativeTag(EditMarqueeSpan relativeTag) {
			mRelativeTag = relativeTag;
		}

		@Override
		Drawable getSpanDrawable() {
			if (mTagDrawables == null) {
				return null;
			}
			int index = (STYLE_SWING.equalsIgnoreCase(mStyle) ? 2 : 0) + (mTagType == TAG_END ? 1 : 0);
			return mTagDrawables[index];
		}
	}

	/**
	 * A horizontal rule across the parent's text width in the editor.
	 */
	public static class HrSpan extends ReplacementSpan {
		private final View mParent;
		private final Paint mPaint = new Paint();

		public HrSpan(View parent, int color) {
			mParent = parent;
			mPaint.setColor(color);
		}

		public void setColor(int color) {
			mPaint.setColor(color);
		}

		public int getColor() {
			return mPaint.getColor();
		}

		private int getWidth(Canvas canvas) {
			if (mParent == null) {
				return (canvas == null) ? 0 : canvas.getWidth();
			}
			return Math.max(0, mParent.getWidth() - mParent.getPaddingLeft() - mParent.getPaddingRight());
		}

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			if (fm != null) {
				paint.getFontMetricsInt(fm);
			}
			return getWidth(null);
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
			float density = (mParent == null) ? 1.0f : mParent.getResources().getDisplayMetrics().density;
			float half = Math.max(1.0f, EmojiHtml.HR_SIZE * density) / 2;
			float center = (top + bottom) / 2.0f;
			canvas.drawRect(x, center - half, x + getWidth(canvas), center + half, mPaint);
		}
	}

	/**
	 * Display-mode marquee over its text; the type is an EmojiMarqueeView type.
	 */
	public static class DispMarqueeSpan {
		private final int mType;

		public DispMarqueeSpan(int type) {
			mType = type;
		}

		public int getType() {
			return mType;
		}
	}

	/**
	 * Display-mode rule over one U+FFFC: line thickness in pixels and colour.
	 */
	public static class DispHrSpan {
		private final int mSize;
		private final int mColor;

		public DispHrSpan(int size, int color) {
			mSize = size;
			mColor = color;
		}

		public int getSize() {
			return mSize;
		}

		public int getColor() {
			return mColor;
		}
	}

	/**
	 * A clickable D-cloud content in display mode.
	 */
	public static class DispClickableSpan extends ClickableSpan {
		private final String mDcloudId;
		private final ClickWatcher mWatcher;

		public DispClickableSpan(String dcloudId, ClickWatcher watcher) {
			mDcloudId = dcloudId;
			mWatcher = watcher;
		}

		@Override
		public void onClick(View widget) {
			mWatcher.onContentsClick(widget, mDcloudId);
		}

		public void onLongClick(View widget) {
			mWatcher.onContentsLongClick(widget, mDcloudId);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// The image itself is drawn unchanged.
		}
	}

	/**
	 * Text matched by a LinkPattern in display mode; the pattern goes to the watcher with the url.
	 */
	public static class DispLinkableSpan extends ClickableSpan {
		private final String mUrl;
		private final LinkWatcher mWatcher;
		private final boolean mUnderline;
		private final int mColor;
		private final Pattern mPattern;

		public DispLinkableSpan(String url, LinkWatcher watcher, boolean underline, int color, Pattern pattern) {
			mUrl = url;
			mWatcher = watcher;
			mUnderline = underline;
			mColor = color;
			mPattern = pattern;
		}

		@Override
		public void onClick(View widget) {
			mWatcher.onLinkClick(widget, mUrl, mPattern);
		}

		public void onLongClick(View widget) {
			mWatcher.onLinkLongClick(widget, mUrl, mPattern);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(mColor);
			ds.setUnderlineText(mUnderline);
		}
	}

	public interface ClickWatcher {
		void onContentsClick(View v, String dcloudId);
		void onContentsLongClick(View v, String dcloudId);
	}

	public interface LinkWatcher {
		void onLinkClick(View v, String url, Object o);
		void onLinkLongClick(View v, String url, Object o);
	}
}
