/*
 * Provides three text views. EmojiPlainView is a TextView that attaches each DCloudImageSpan in
 * its text to itself and remembers its added line spacing. EmojiMarqueeView puts one
 * EmojiPlainView inside a HorizontalScrollView and moves its scroll position on a Handler tick to
 * make a swinging or ticker-style display. The widths the tick reads are written by the inner
 * view's onSizeChanged, so no movement happens until the first layout. EmojiHrView draws a
 * horizontal rule as a band of one-pixel lines.
 */
package com.fensafen.dcloud.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.Spanned;
import android.text.method.MovementMethod;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

class EmojiDisplayViews {
    static public class EmojiPlainView extends TextView {
        public EmojiPlainView(Context context) {
            super(context);

            setTextColor(Color.BLACK);
        }

        @Override
        public void setTextSize(float size) {
            // Treats every size given through the one-argument form as raw pixels, not scaled
            // units, so a value of 24 gives 24 px text.
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }

        public void setCharSequence(CharSequence cs) {
            // cs must not be null, and non-empty text is cast to Spanned so that its image spans
            // can be found.
            if(0 < cs.length()) {
                Spanned sp = (Spanned) cs;
                EmojiSpans.DCloudImageSpan[] spans = sp.getSpans(0, sp.length(), EmojiSpans.DCloudImageSpan.class);
                for (EmojiSpans.DCloudImageSpan span : spans) {
                    // Each image span gets this view as its parent before the text is shown.
                    span.setParent(this);
                }
            }
            super.setText(cs);
        }

        /**
         * Holds only the additive part of the spacing, because the multiplier passed to the
         * superclass is always 1.0.
         */
        private float mLineSpace = 0.0f;

        public void setLineSpacing(float add) {
            mLineSpace = add;
            super.setLineSpacing(add, 1.0f);
        }

        public float getLineSpaceing() {
            return mLineSpace;
        }
    }

    static public class EmojiMarqueeView extends HorizontalScrollView {
        public static final int TYPE_SWING = 1;
        public static final int TYPE_TELOP = 2;

        private static final int MESSAGE_ID_KOUSHIN = 1;

        /**
         * true moves the scroll position to larger X values, false to smaller ones.
         */
        boolean mDirection = true;

        int mType = 0;

        /**
         * Delay between ticks in milliseconds. The tick handler stops rescheduling itself when
         * this is zero or negative.
         */
        int mRedarawInterval = INITIAL_REDRAW_INTERVAL;
        int mRedarawStep = INITIAL_MOVE_STEP;
        private static final int INITIAL_REDRAW_INTERVAL = 100; // msec
        private static final int INITIAL_MOVE_STEP = 10; // pixel

        /**
         * Both widths stay 0 until the inner view is first sized, and the tick handler does not
         * move anything while the body width is below 1.
         */
        int mBodyWidth = 0;
        int mParentWidth = 0;

        boolean mAnimation = true;

        EmojiPlainView mTextView = null;

        // もっとも単純で最小限な画面装飾遷移用 Colckを実装
        Handler mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                int msg_id = msg.what;
                // Several paths can queue a tick (constructor, attach, setAnimating,
                // setRedrawInterval). Clearing the pending ones here lets each tick leave only the
                // single delayed message it sends below.
                removeMessages(msg_id);

                switch (msg_id) {
                case MESSAGE_ID_KOUSHIN: // 描画更新メッセージ
                    // 実際に描画範囲を動かす
                    do {
                        int nowX = 0;
                        if (mBodyWidth < 1) {
                            // 本体幅が未確定なら移動せず次回を待つ
                            if (mAnimation) {
                                mHandler.sendEmptyMessageDelayed(MESSAGE_ID_KOUSHIN, mRedarawInterval);
                            }
                            break;
                        }

                        // 現在の移動座標を得る
                        nowX = EmojiMarqueeView.this.getScrollX();

                        // Swing moves back and forth between mBodyWidth and mParentWidth. With
                        // step 10, body 200 and parent 300, a forward move from 295 to 305 is
                        // clamped to 300 and reverses, and a backward move from 205 to 195 is
                        // clamped to 200 and turns forward again.
                        if (mType == TYPE_SWING) {
                            // 次の位置を求める
                            if (mDirection) {
                                nowX += mRedarawStep;
                                // 範囲から飛び出たら向きを変える
                                if (nowX > mParentWidth) {
                                    nowX = mParentWidth;
                                    mDirection = false; // 向きを逆に
                                }
                            } else {
                                nowX -= mRedarawStep;
                                if (nowX < 0 + mBodyWidth) {
                                    nowX = mBodyWidth;
                                    mDirection = true; // 向きを逆に
                                }
                            }

                            EmojiMarqueeView.this.scrollTo(nowX, EmojiMarqueeView.this.getScrollY());
                        }

                        // Telop wraps around instead of reversing. With parent 300 and body 200, a
                        // forward move past 500 jumps to 0, and a backward move below 0 jumps to
                        // 500.
                        if (mType == TYPE_TELOP) {
                            // 次の位置を求める
                            if (mDirection) {
                                nowX += mRedarawStep;
                                if (nowX > mParentWidth + mBodyWidth) {
                                    nowX = 0;
                                }
                            } else {
                                nowX -= mRedarawStep;
                                if (nowX < 0) {
                                    nowX = mParentWidth + mBodyWidth;
                                }
                            }

                            EmojiMarqueeView.this.scrollTo(nowX, EmojiMarqueeView.this.getScrollY());
                        }
                    } while (false);

                    // 描画中のみ次回の描画更新メッセージを遅延送信
                    if (mRedarawInterval > 0) {
                        if (mAnimation) {
                            mHandler.sendEmptyMessageDelayed(MESSAGE_ID_KOUSHIN, mRedarawInterval);
                        }
                    }
                    break;
                }
            }
        };

        public EmojiMarqueeView(Context context, int type, CharSequence cs, MovementMethod motionMethod) {
            super(context);

            // An anonymous subclass is used so the outer view's widths are updated each time the
            // inner text view is resized.
            mTextView = new EmojiPlainView(context) {
                @Override
                protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                    super.onSizeChanged(w, h, oldw, oldh);

                    View parent = (View) this.getParent();
                    // Takes the width of the view that holds this text view, which here is the
                    // scroll view.
                    mParentWidth = parent.getWidth();

                    // 本体横幅の更新
                    mBodyWidth = w - mTextView.getPaddingLeft() - mTextView.getPaddingRight();

                    // 先頭が見えなくなるまでPadding
                    mTextView.setPadding(mParentWidth, 0, mParentWidth, 0);
                }
            };
            mTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mTextView.setBackgroundColor(Color.TRANSPARENT);

            mTextView.setCharSequence(cs);
            mTextView.setMovementMethod(motionMethod);

            this.addView(mTextView);
            mType = type;

            this.setFocusableInTouchMode(false);
            this.setFocusable(false);

            this.setHorizontalScrollBarEnabled(false);
            this.setHorizontalFadingEdgeEnabled(false);
            this.setBackgroundColor(Color.TRANSPARENT);

            // 描画更新メッセージの送信を開始
            if (mRedarawInterval > 0) {
                mHandler.sendEmptyMessageDelayed(MESSAGE_ID_KOUSHIN, mRedarawInterval);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Returning false drops every touch, so the user cannot scroll the marquee by hand.
            return false;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Restarts the tick chain that onDetachedFromWindow cancelled.
            if (mRedarawInterval > 0 && mAnimation) {
                mHandler.sendEmptyMessageDelayed(MESSAGE_ID_KOUSHIN, mRedarawInterval);
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            // Stops the pending tick so the handler does not keep scrolling a view that is
            // off-screen.
            mHandler.removeMessages(MESSAGE_ID_KOUSHIN);
            super.onDetachedFromWindow();
        }

        public void setLineSpacing(float lineSpaceAdd) {
            mTextView.setLineSpacing(lineSpaceAdd);
        }

        public void setTextSize(float size) {
            mTextView.setTextSize(size);
        }

        public void setRedrawStep(int step) {
            mRedarawStep = step;
        }

        public int getLineHeight() {
            return mTextView.getLineHeight();
        }

        public void setRedrawInterval(int interval) {
            // A tick is queued only when going from a zero or negative interval to a positive one.
            // Any tick already pending keeps its old delay.
            if( (mRedarawInterval <= 0) && (interval > 0)) {
                mHandler.sendEmptyMessageDelayed(MESSAGE_ID_KOUSHIN, interval);
            }
            mRedarawInterval = interval;
        }

        public void setAnimating(boolean animation) {
            // A tick is queued only on a change from stopped to animating, because a running chain
            // already reschedules itself.
            if( (! mAnimation) && animation) {
                mHandler.sendEmptyMessageDelayed(MESSAGE_ID_KOUSHIN, mRedarawInterval);
            }
            mAnimation = animation;
        }

        public CharSequence getText() {
            return mTextView.getText();
        }

        public void setCharSequence(CharSequence cs) {
            mTextView.setCharSequence(cs);
        }
    }

    /**
     * Draws a rule across its full width, centred vertically inside the fixed height given to the
     * constructor.
     */
    static public class EmojiHrView extends EmojiPlainView {
        private int mLineHeight = 1;
        private int mLineColor = Color.GRAY;

        private int mHeight = 20;
        private int mWidth = 0;

        public EmojiHrView(Context context, int Height, int lineHeight, int lineColor) {
            super(context);

            setBackgroundColor(Color.TRANSPARENT);

            mHeight = Height;
            setHeight(mHeight);

            mLineHeight = lineHeight;
            mLineColor = lineColor;
        }

        @Override
        public void setLineHeight(int height) {
            mLineHeight = height;
        }

        public void setLineColor(int color) {
            mLineColor = color;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Stores the width only. The rule's line length is taken from this value.
            mWidth = w;
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);

            Paint pnt = new Paint();
            pnt.setColor(mLineColor);
            // Centres the band of lines. For a height of 20 and a line height of 2, startPos is 9
            // and rows 9 and 10 are drawn.
            int startPos = (mHeight - mLineHeight) / 2;
            for (int i = 0; i < mLineHeight; i++) {
                canvas.drawLine(0, startPos + i, mWidth, startPos + i, pnt);
            }
        }
    }

}
