package com.fensafen.dcloud.sdk;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * HTML in and out for the rich text, parsed with TagSoup. The dialect: &lt;p&gt; paragraphs
 * (a blank line between two, written "&lt;/p&gt;\n&lt;p&gt;"), &lt;br&gt;, &lt;div align&gt;,
 * &lt;font color size&gt; (size 1 to 7 picks an entry of the size table, times the scale),
 * &lt;blink&gt;, &lt;marquee behavior="scroll|alternate"&gt;, &lt;hr color size&gt;,
 * &lt;img src&gt; and &lt;body bgcolor&gt; (left to the handler). "[;D" + id + "]" stays text.
 * In edit mode marquee and hr are left to the MultiMediaHandler; in display mode they become
 * DispMarqueeSpan and DispHrSpan.
 */
public class EmojiHtml {
	/** Thickness of a rule, in HTML pixels. */
	static final int HR_SIZE = 2;
	private static final char OBJECT_CHAR = '\uFFFC';
	private static final String SWING = "alternate";
	private static final String TELOP = "scroll";

	private static HTMLSchema sSchema = null;

	public interface ImageGetter {
		Drawable getDrawable(String source);
	}

	/**
	 * Sees every tag before the built-in handling; true means the tag is consumed. Closing tags
	 * come with null attributes.
	 */
	public interface MultiMediaHandler {
		boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes);
	}

	/**
	 * Marker for one marquee tag character outside the editor.
	 */
	public static class EditMarquee {
		private final String mBehavior;
		private final boolean mOpening;

		public EditMarquee(String behavior, boolean opening) {
			mBehavior = behavior;
			mOpening = opening;
		}

		public String getBehavior() {
			return mBehavior;
		}

		public boolean isOpening() {
			return mOpening;
		}
	}

	/**
	 * Marker for one rule character outside the editor.
	 */
	public static class Hr {
		private final int mColor;

		public Hr(int color) {
			mColor = color;
		}

		public int getColor() {
			return mColor;
		}
	}

	public static Spanned fromHtml(String source, float[] sizeTable, float scale, boolean isEdit) {
		return fromHtml(source, null, null, null, null, null, sizeTable, scale, isEdit);
	}

	/**
	 * Returns a SpannableStringBuilder. A null parser gets a new TagSoup parser, so handlers may
	 * call fromHtml again while a parse is running. The click watcher is not needed here:
	 * DCloudImageConverter adds the click spans to the "[;D" + id + "]" texts.
	 */
	public static Spanned fromHtml(String source, ImageGetter imageGetter, Html.TagHandler tagHandler,
			MultiMediaHandler handler, EmojiSpans.ClickWatcher clickWatcher, XMLReader parser,
			float[] sizeTable, float scale, boolean isEdit) {
		Converter converter = new Converter(imageGetter, tagHandler, handler, sizeTable, scale, isEdit);
		try {
			if (parser == null) {
				Parser tagSoup = new Parser();
				tagSoup.setProperty(Parser.schemaProperty, getSchema());
				parser = tagSoup;
			}
			converter.mReader = parser;
			parser.setContentHandler(converter);
			parser.parse(new InputSource(new StringReader(source)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return converter.finish();
	}

	private static synchronized HTMLSchema getSchema() {
		if (sSchema == null) {
			sSchema = new HTMLSchema();
		}
		return sSchema;
	}

	public static String toHtml(Spanned text) {
		return toHtml(text, EmojiEditText.TEXT_SIZE_TABLE);
	}

	/**
	 * Lines of equal alignment go into one &lt;div align&gt;, each as &lt;p&gt; paragraphs. Every
	 * newline is written (a rule's own line end excepted), so fromHtml gives the same text back.
	 * Characters outside printable ASCII are written as character references.
	 */
	public static String toHtml(Spanned text, float[] sizeTable) {
		StringBuilder out = new StringBuilder();
		int len = text.length();
		int start = 0;
		while (start < len) {
			Layout.Alignment align = getAlignment(text, start);
			int end = lineEnd(text, start);
			while (end < len && getAlignment(text, end) == align) {
				end = lineEnd(text, end);
			}
			if (align != null) {
				out.append("<div align=\"").append(alignName(align)).append("\">");
			}
			writeParagraphs(out, text, start, end, sizeTable);
			if (align != null) {
				out.append("</div>");
			}
			start = end;
		}
		return out.toString();
	}

	/**
	 * Sets every span of the kind again with the flags. Paragraph flags need whole lines, so the
	 * range is widened to them first.
	 */
	public static void changeSpanClusive(Spanned text, Class<?> kind, int flags, float[] sizeTable, float scale) {
		Spannable spannable = (Spannable) text;
		for (Object span : spannable.getSpans(0, spannable.length(), kind)) {
			int start = spannable.getSpanStart(span);
			int end = spannable.getSpanEnd(span);
			if ((flags & Spanned.SPAN_POINT_MARK_MASK) == Spanned.SPAN_PARAGRAPH) {
				while (start > 0 && spannable.charAt(start - 1) != '\n') {
					start--;
				}
				if (end > 0 && spannable.charAt(end - 1) != '\n') {
					end = lineEnd(spannable, end);
				}
			}
			spannable.setSpan(span, start, end, flags);
		}
	}

	/**
	 * Merges blink spans that overlap or touch into the first of them; spans inside another are
	 * removed.
	 */
	public static void unionBlinkSpan(Spanned text) {
		final Spannable spannable = (Spannable) text;
		EmojiSpans.BlinkSpan[] spans = spannable.getSpans(0, spannable.length(), EmojiSpans.BlinkSpan.class);
		Arrays.sort(spans, new Comparator<EmojiSpans.BlinkSpan>() {
			@Override
			public int compare(EmojiSpans.BlinkSpan a, EmojiSpans.BlinkSpan b) {
				return spannable.getSpanStart(a) - spannable.getSpanStart(b);
			}
		});
		EmojiSpans.BlinkSpan current = null;
		for (EmojiSpans.BlinkSpan span : spans) {
			int end = spannable.getSpanEnd(span);
			if (current != null && spannable.getSpanStart(span) <= spannable.getSpanEnd(current)) {
				if (end > spannable.getSpanEnd(current)) {
					spannable.setSpan(current, spannable.getSpanStart(current), end, spannable.getSpanFlags(current));
				}
				spannable.removeSpan(span);
			} else {
				current = span;
			}
		}
	}

	//---------------------------------------------------------------------
	// toHtml

	private static int lineEnd(CharSequence text, int start) {
		int i = start;
		while (i < text.length() && text.charAt(i) != '\n') {
			i++;
		}
		return Math.min(i + 1, text.length());
	}

	private static Layout.Alignment getAlignment(Spanned text, int lineStart) {
		Layout.Alignment align = null;
		for (AlignmentSpan span : text.getSpans(lineStart, lineEnd(text, lineStart), AlignmentSpan.class)) {
			if (text.getSpanStart(span) <= lineStart && text.getSpanEnd(span) > lineStart) {
				align = span.getAlignment();
			}
		}
		return align;
	}

	private static String alignName(Layout.Alignment align) {
		if (align == Layout.Alignment.ALIGN_CENTER) {
			return "center";
		} else if (align == Layout.Alignment.ALIGN_OPPOSITE) {
			return "right";
		}
		return "left";
	}

	private static void writeParagraphs(StringBuilder out, Spanned text, int start, int end, float[] sizeTable) {
		out.append("<p>");
		int i = start;
		while (i < end) {
			int lineEnd = i;
			while (lineEnd < end && text.charAt(lineEnd) != '\n') {
				lineEnd++;
			}
			writeLine(out, text, i, lineEnd, sizeTable);
			int next = lineEnd;
			int count = 0;
			while (next < end && text.charAt(next) == '\n') {
				count++;
				next++;
			}
			// A rule ends its own line; the reader adds that newline back.
			if (count > 0 && lineEnd > i && getRuleTag(text, lineEnd - 1) != null) {
				count--;
			}
			if (count >= 2 && next < end) {
				appendRepeated(out, "<br>", count - 2);
				out.append("</p>\n<p>");
			} else {
				appendRepeated(out, "<br>", count);
			}
			i = next;
		}
		out.append("</p>\n");
	}

	private static void appendRepeated(StringBuilder out, String s, int count) {
		for (int i = 0; i < count; i++) {
			out.append(s);
		}
	}

	private static void writeLine(StringBuilder out, Spanned text, int start, int end, float[] sizeTable) {
		int next;
		for (int i = start; i < end; i = next) {
			next = text.nextSpanTransition(i, end, Object.class);
			// Marquee tags and rules are block markup, written outside the inline tags.
			String blockTag = (next == i + 1) ? getRuleTag(text, i) : null;
			if (blockTag == null && next == i + 1) {
				blockTag = getMarqueeTag(text, i);
			}
			if (blockTag != null) {
				out.append(blockTag);
				continue;
			}
			Object[] spans = text.getSpans(i, next, Object.class);
			for (Object span : spans) {
				if (span instanceof EmojiSpans.DispMarqueeSpan && text.getSpanStart(span) == i) {
					out.append(marqueeOpen(((EmojiSpans.DispMarqueeSpan) span).getType() == EmojiDisplayViews.EmojiMarqueeView.TYPE_SWING ? SWING : TELOP));
				}
			}
			// Of overlapping colours or sizes the one set last counts, as the editor draws it over
			// the others.
			ForegroundColorSpan color = shown(text, spans, ForegroundColorSpan.class);
			EmojiSpans.EmojiAbsoluteSizeSpan size = shown(text, spans, EmojiSpans.EmojiAbsoluteSizeSpan.class);
			boolean blink = shown(text, spans, EmojiSpans.BlinkSpan.class) != null;
			if (color != null || size != null) {
				out.append("<font");
				if (size != null) {
					out.append(" size=\"").append(fontSize(size, sizeTable)).append('"');
				}
				if (color != null) {
					out.append(" color=\"").append(colorName(color.getForegroundColor())).append('"');
				}
				out.append('>');
			}
			if (blink) {
				out.append("<blink>");
			}
			writeText(out, text, i, next, start, end);
			if (blink) {
				out.append("</blink>");
			}
			if (color != null || size != null) {
				out.append("</font>");
			}
			for (Object span : spans) {
				if (span instanceof EmojiSpans.DispMarqueeSpan && (text.getSpanEnd(span) == next || (next == end && text.getSpanEnd(span) > end))) {
					out.append("</marquee>");
				}
			}
		}
	}

	/**
	 * getSpans gives spans in the order they were set, the order they are drawn in.
	 */
	private static <T> T shown(Spanned text, Object[] spans, Class<T> kind) {
		T best = null;
		for (Object span : spans) {
			if (kind.isInstance(span) && text.getSpanStart(span) < text.getSpanEnd(span)) {
				best = kind.cast(span);
			}
		}
		return best;
	}

		private static Object getSpanAt(Spanned text, int pos, Class<?> kind) {
		for (Object span : text.getSpans(pos, pos + 1, kind)) {
			if (text.getSpanStart(span) <= pos && text.getSpanEnd(span) > pos) {
				return span;
			}
		}
		return null;
	}

	private static String getRuleTag(Spanned text, int pos) {
		if (text.charAt(pos) != OBJECT_CHAR) {
			return null;
		}
		Object span = getSpanAt(text, pos, EmojiSpans.HrSpan.class);
		if (span != null) {
			return ruleTag(((EmojiSpans.HrSpan) span).getColor());
		}
		span = getSpanAt(text, pos, Hr.class);
		if (span != null) {
			return ruleTag(((Hr) span).getColor());
		}
		span = getSpanAt(text, pos, EmojiSpans.DispHrSpan.class);
		if (span != null) {
			return ruleTag(((EmojiSpans.DispHrSpan) span).getColor());
		}
		return null;
	}

	private static String getMarqueeTag(Spanned text, int pos) {
		if (text.charAt(pos) != OBJECT_CHAR) {
			return null;
		}
		Object span = getSpanAt(text, pos, EmojiSpans.EditMarqueeSpan.class);
		if (span != null) {
			EmojiSpans.EditMarqueeSpan marquee = (EmojiSpans.EditMarqueeSpan) span;
			return marquee.getTagType() == EmojiSpans.EditMarqueeSpan.TAG_END ? "</marquee>" : marqueeOpen(marquee.getMarqueeStyle());
		}
		span = getSpanAt(text, pos, EditMarquee.class);
		if (span != null) {
			EditMarquee marquee = (EditMarquee) span;
			return marquee.isOpening() ? marqueeOpen(marquee.getBehavior()) : "</marquee>";
		}
		return null;
	}

	private static String marqueeOpen(String behavior) {
		if (behavior == null || behavior.length() == 0) {
			return "<marquee>";
		}
		return "<marquee behavior=\"" + behavior + "\">";
	}

	private static String ruleTag(int color) {
		return "<hr color=\"" + colorName(color) + "\" size=\"" + HR_SIZE + "\">";
	}

	private static String colorName(int color) {
		return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
	}

	private static int fontSize(EmojiSpans.EmojiAbsoluteSizeSpan span, float[] sizeTable) {
		float size = span.getSize() / (span.getScale() > 0 ? span.getScale() : 1.0f);
		int best = 0;
		for (int i = 1; i < sizeTable.length; i++) {
			if (Math.abs(sizeTable[i] - size) < Math.abs(sizeTable[best] - size)) {
				best = i;
			}
		}
		return best + 1;
	}

	private static void writeText(StringBuilder out, Spanned text, int start, int end, int lineStart, int lineEnd) {
		for (int i = start; i < end; i++) {
			char c = text.charAt(i);
			if (c == OBJECT_CHAR) {
				Object span = getSpanAt(text, i, EmojiSpans.DCloudImageSpan.class);
				if (span != null) {
					out.append(DCloudImageConverter.getDCloudIdName(((EmojiSpans.DCloudImageSpan) span).getImageId()));
				} else if ((span = getSpanAt(text, i, EmojiSpans.FrameImageSpan.class)) != null) {
					appendImage(out, ((EmojiSpans.FrameImageSpan) span).getSource());
				} else if ((span = getSpanAt(text, i, ImageSpan.class)) != null) {
					appendImage(out, ((ImageSpan) span).getSource());
				}
				// Placeholders and bare object characters are not written.
			} else if (c == ' ') {
				// A space that HTML would drop is written as &nbsp;.
				boolean kept = i > lineStart && text.charAt(i - 1) != ' ' && i + 1 < lineEnd && text.charAt(i + 1) != OBJECT_CHAR;
				out.append(kept ? " " : "&nbsp;");
			} else if (c == '<') {
				out.append("&lt;");
			} else if (c == '>') {
				out.append("&gt;");
			} else if (c == '&') {
				out.append("&amp;");
			} else if (c < ' ' || c > '~') {
				int codePoint = Character.codePointAt(text, i);
				out.append("&#").append(codePoint).append(';');
				i += Character.charCount(codePoint) - 1;
			} else {
				out.append(c);
			}
		}
	}

	private static void appendImage(StringBuilder out, String src) {
		if (src != null) {
			out.append("<img src=\"").append(src.replace("&", "&amp;").replace("\"", "&quot;")).append("\">");
		}
	}

	//---------------------------------------------------------------------
	// fromHtml

	/**
	 * SAX events to spans. Line breaks are added lazily: mPendingBreaks newlines (two for a new
	 * paragraph) and, with mSoftBreak, one if the text does not end a line, both just before the
	 * next content. So block ends at the end of the text add nothing.
	 */
	private static class Converter extends DefaultHandler {
		private final SpannableStringBuilder mOut = new SpannableStringBuilder();
		private final ImageGetter mImageGetter;
		private final Html.TagHandler mTagHandler;
		private final MultiMediaHandler mHandler;
		private final float[] mSizeTable;
		private final float mScale;
		private final boolean mIsEdit;
		XMLReader mReader;

		private final ArrayDeque<Element> mStack = new ArrayDeque<Element>();
		private final ArrayList<Element> mAligns = new ArrayList<Element>();
		private int mPendingBreaks = 0;
		private boolean mSoftBreak = false;
		private boolean mSpace = false;
		private int mBlockStart = 0;
		/**
		 * The length just past a marquee's own line end. A &lt;br&gt; right after it is that line
		 * end, and a paragraph right after it adds only its empty line.
		 */
		private int mMarqueeEnd = -1;

		private static class Element {
			String tag;
			boolean consumed;
			int start;
			Object value;
			Object value2;
		}

		Converter(ImageGetter imageGetter, Html.TagHandler tagHandler, MultiMediaHandler handler,
				float[] sizeTable, float scale, boolean isEdit) {
			mImageGetter = imageGetter;
			mTagHandler = tagHandler;
			mHandler = handler;
			mSizeTable = sizeTable;
			mScale = scale;
			mIsEdit = isEdit;
		}

		private void flush() {
			for (; mPendingBreaks > 0; mPendingBreaks--) {
				mOut.append('\n');
			}
			int len = mOut.length();
			if (mSoftBreak && len > 0 && mOut.charAt(len - 1) != '\n') {
				mOut.append('\n');
			}
			mSoftBreak = false;
			len = mOut.length();
			if (mSpace && len > 0 && mOut.charAt(len - 1) != '\n' && mOut.charAt(len - 1) != ' ') {
				mOut.append(' ');
			}
			mSpace = false;
		}

		/**
		 * Tells whether the tag is a block boundary; whitespace just before one is dropped.
		 */
		private boolean blockBoundary(String tag) {
			if (tag.equals("p") || tag.equals("div") || tag.equals("br") || tag.equals("hr") || tag.equals("marquee")) {
				mSpace = false;
				return true;
			}
			return false;
		}

		/**
		 * Tags that handlers may turn into an object character.
		 */
		private boolean isObject(String tag) {
			return tag.equals("img") || tag.equals("marquee") || tag.equals("hr");
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			Element element = new Element();
			element.tag = localName.toLowerCase(Locale.ROOT);
			mStack.push(element);
			if (mHandler != null) {
				blockBoundary(element.tag);
				if (isObject(element.tag)) {
					flush();
				}
				element.consumed = mHandler.handleTag(true, element.tag, mOut, attributes);
				if (element.consumed) {
					return;
				}
			}
			startTag(element, attributes);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			Element element = mStack.pop();
			if (mHandler != null) {
				blockBoundary(element.tag);
				if (isObject(element.tag)) {
					flush();
				}
				boolean consumed = mHandler.handleTag(false, element.tag, mOut, null);
				if (element.tag.equals("marquee") && mOut.length() > 0 && mOut.charAt(mOut.length() - 1) == '\n') {
					mMarqueeEnd = mOut.length();
				}
				if (consumed || element.consumed) {
					return;
				}
			}
			endTag(element);
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			for (int i = start; i < start + length; i++) {
				char c = ch[i];
				if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f') {
					// Whitespace collapses to one space before the next content.
					mSpace = true;
				} else {
					flush();
					mOut.append(c == '\u00A0' ? ' ' : c);
				}
			}
		}

		private void startTag(Element element, Attributes attributes) {
			String tag = element.tag;
			blockBoundary(tag);
			if (tag.equals("br")) {
				flush();
				if (mOut.length() != mMarqueeEnd) {
					mOut.append('\n');
				}
				mMarqueeEnd = -1;
			} else if (tag.equals("p")) {
				if (mOut.length() > mBlockStart) {
					mPendingBreaks = mOut.length() == mMarqueeEnd ? 1 : 2;
				}
			} else if (tag.equals("div")) {
				mSoftBreak = true;
				mBlockStart = mOut.length();
				element.start = mOut.length();
				element.value = parseAlign(attributes.getValue("", "align"));
			} else if (tag.equals("font")) {
				flush();
				element.start = mOut.length();
				element.value = parseColor(attributes.getValue("", "color"));
				String size = attributes.getValue("", "size");
				if (size != null && mSizeTable != null) {
					try {
						int index = Math.max(1, Math.min(mSizeTable.length, Integer.parseInt(size.trim())));
						element.value2 = new EmojiSpans.EmojiAbsoluteSizeSpan(mSizeTable[index - 1] * mScale, mSizeTable, mScale);
					} catch (NumberFormatException e) {
						// A size that is not a number is left out.
					}
				}
			} else if (tag.equals("blink")) {
				flush();
				element.start = mOut.length();
			} else if (tag.equals("marquee")) {
				if (!mIsEdit) {
					mSoftBreak = true;
					flush();
					element.start = mOut.length();
					element.value = SWING.equalsIgnoreCase(attributes.getValue("", "behavior"))
							? EmojiDisplayViews.EmojiMarqueeView.TYPE_SWING : EmojiDisplayViews.EmojiMarqueeView.TYPE_TELOP;
				}
			} else if (tag.equals("hr")) {
				if (!mIsEdit) {
					mSoftBreak = true;
					flush();
					Integer color = parseColor(attributes.getValue("", "color"));
					int size = HR_SIZE;
					try {
						String sizeValue = attributes.getValue("", "size");
						if (sizeValue != null) {
							size = Integer.parseInt(sizeValue.trim());
						}
					} catch (NumberFormatException e) {
						// The default thickness stays.
					}
					int len = mOut.length();
					mOut.append(OBJECT_CHAR);
					mOut.setSpan(new EmojiSpans.DispHrSpan(Math.max(1, (int) (size * mScale)), color == null ? Color.BLACK : color),
							len, len + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSoftBreak = true;
				}
			} else if (tag.equals("img")) {
				String src = attributes.getValue("", "src");
				Drawable d = (mImageGetter == null || src == null) ? null : mImageGetter.getDrawable(src);
				if (d != null) {
					flush();
					int len = mOut.length();
					mOut.append(OBJECT_CHAR);
					mOut.setSpan(new ImageSpan(d, src), len, len + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			} else if (mTagHandler != null) {
				mTagHandler.handleTag(true, tag, mOut, mReader);
			}
		}

		private void endTag(Element element) {
			String tag = element.tag;
			int len = mOut.length();
			boolean block = blockBoundary(tag);
			if (tag.equals("div")) {
				if (element.value != null) {
					element.value2 = len;
					mAligns.add(element);
				}
				mSoftBreak = true;
				mBlockStart = len;
			} else if (tag.equals("font")) {
				// A space at the end belongs to the font.
				if (mSpace) {
					flush();
				}
				if (element.value != null) {
					setSpan(new ForegroundColorSpan((Integer) element.value), element.start);
				}
				if (element.value2 != null) {
					setSpan(element.value2, element.start);
				}
			} else if (tag.equals("blink")) {
				setSpan(new EmojiSpans.BlinkSpan(), element.start);
			} else if (tag.equals("marquee")) {
				if (!mIsEdit) {
					setSpan(new EmojiSpans.DispMarqueeSpan((Integer) element.value), element.start);
					mSoftBreak = true;
					mMarqueeEnd = mOut.length() + 1;
				}
			} else if (!block && !tag.equals("img") && mTagHandler != null) {
				mTagHandler.handleTag(false, tag, mOut, mReader);
			}
		}

		private void setSpan(Object span, int start) {
			if (mOut.length() > start) {
				mOut.setSpan(span, start, mOut.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		private Integer parseColor(String color) {
			if (color != null && color.trim().length() > 0) {
				try {
					return Color.parseColor(color.trim());
				} catch (IllegalArgumentException e) {
					// A colour that cannot be read is left out.
				}
			}
			return null;
		}

		private Layout.Alignment parseAlign(String align) {
			if ("center".equalsIgnoreCase(align)) {
				return Layout.Alignment.ALIGN_CENTER;
			} else if ("right".equalsIgnoreCase(align)) {
				return Layout.Alignment.ALIGN_OPPOSITE;
			} else if ("left".equalsIgnoreCase(align)) {
				return Layout.Alignment.ALIGN_NORMAL;
			}
			return null;
		}

		/**
		 * Alignment goes on whole lines: a div that begins inside a line starts at the next line,
		 * and one that ends inside a line takes in the rest of it.
		 */
		SpannableStringBuilder finish() {
			int len = mOut.length();
			for (Element element : mAligns) {
				int start = element.start;
				int end = (Integer) element.value2;
				if (start > 0 && start < len && mOut.charAt(start - 1) != '\n') {
					start = lineEnd(mOut, start);
				}
				if (end > 0 && end < len && mOut.charAt(end - 1) != '\n') {
					end = lineEnd(mOut, end);
				}
				if (start < end) {
					mOut.setSpan(new AlignmentSpan.Standard((Layout.Alignment) element.value), start, end, Spanned.SPAN_PARAGRAPH);
				}
			}
			return mOut;
		}
	}
}
