/*
 * Displays one content image in a frame with a hidden delete overlay above it, and reports taps on
 * that image. The owner sets the ID, size, drawables and listener. A tap or long tap builds a
 * DcloudContentData from the current ID and size and passes it to the listener. A tap the listener
 * does not consume, or made with no listener, increments the history count. Pressing tints the
 * frame with the cover color until the touch ends, and destroy releases both drawables and removes
 * the children.
 */
package com.fensafen.dcloud.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ContentsView extends FrameLayout {

    private ImageView mContentsImage;
    private ImageView mDeleteImage;

    /**
     * Translucent gray (alpha 50 of 255) shown behind the image while it is pressed; setCoverColor
     * replaces it.
     */
    private int mCoverColor = Color.argb(50, 50, 50, 50);

    private String mDcloudId;
    private EmojiPaletteContentsView.OnEmojiPaletteContentsViewActionListener mOnEmojiPaletteContentsViewActionListener;

    private final LayoutParams LAYOUT_PARAMS = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    private int mWidth = 0;
    private int mHeight = 0;

    public ContentsView(final Context context) {
        super(context);
        initialize(context);
    }

    /**
     * Stored only to be copied into the DcloudContentData on tap or long tap; it does not change
     * the layout.
     */
    public void setSize(int widthIn, int heightIn) {
        mWidth = widthIn;
        mHeight = heightIn;
    }

    public void setCoverColor(final int color) {
        mCoverColor = color;
    }

    private void initialize(final Context context) {
        // Color.alpha(0) is 0, so the frame starts fully transparent.
        setBackgroundColor(Color.alpha(0));

        ImageView contentsView = new ImageView(context);
        contentsView.setClickable(true);
        contentsView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_MOVE keeps the cover while the finger moves; up, cancel and every other
                // action clear it back to transparent.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ContentsView.this.setBackgroundColor(mCoverColor);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Do nothing
                        break;
                    default:
                        ContentsView.this.setBackgroundColor(Color.argb(0, 0, 0, 0));
                }
                // Forwarding to the image's own onTouchEvent keeps click and long-click detection
                // working even though this listener runs first.
                return mContentsImage.onTouchEvent(event);
            }
        });

        contentsView.setScaleType(ImageView.ScaleType.FIT_XY);
        contentsView.setLayoutParams(LAYOUT_PARAMS);
        contentsView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The data is built at tap time, so it reflects the latest setDcloudId and setSize
                // values.
                DcloudContentData contentData = new DcloudContentData(mDcloudId, mWidth, mHeight);
                if (mOnEmojiPaletteContentsViewActionListener != null) {
                    // Returning true from onContentsClick marks the tap as handled and skips the
                    // history increment.
                    if (!mOnEmojiPaletteContentsViewActionListener.onContentsClick(contentData)) {
                        incrementHistoryCount(contentData);
                    }
                } else {
                    incrementHistoryCount(contentData);
                }
            }
        });
        contentsView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DcloudContentData contentData = new DcloudContentData(mDcloudId, mWidth, mHeight);
                if (mOnEmojiPaletteContentsViewActionListener != null) {
                    // The listener's result is ignored; a long tap never touches the history
                    // count.
                    if (!mOnEmojiPaletteContentsViewActionListener.onContentsLongClick(contentData)) {
                        // Do nothing
                    }
                }
                // Not work click after long click event.
                return true;
            }
        });
        mContentsImage = contentsView;
        addView(mContentsImage);

        ImageView deleteImgView = new ImageView(context);
        deleteImgView.setLayoutParams(LAYOUT_PARAMS);
        // Added after the contents image, so when setDeleteMode(true) shows it, it is drawn on
        // top.
        deleteImgView.setVisibility(View.GONE);
        deleteImgView.setScaleType(ImageView.ScaleType.FIT_XY);
        mDeleteImage = deleteImgView;
        addView(mDeleteImage);
    }

    /**
     * 破棄処理
     */
    public void destroy() {
        // Drawableを破棄。
        mContentsImage.setTag(null);
        // Detaching before recycling means the view no longer holds the recycled drawable; other
        // drawable types are only detached.
        Drawable imgDrawable = mContentsImage.getDrawable();
        mContentsImage.setImageDrawable(null);
        if (imgDrawable != null) {
            if (imgDrawable instanceof GifDrawableWrapper) {
                ((GifDrawableWrapper) imgDrawable).recycle();
            }
        }

        mDeleteImage.setTag(null);
        imgDrawable = mDeleteImage.getDrawable();
        mDeleteImage.setImageDrawable(null);
        if (imgDrawable != null) {
            if (imgDrawable instanceof GifDrawableWrapper) {
                ((GifDrawableWrapper) imgDrawable).recycle();
            }
        }

        removeAllViews();
    }

    public void setDcloudId(final String dcloudIdIn) {
        mDcloudId = dcloudIdIn;
    }

    public String getDcloudId() {
        return mDcloudId;
    }

    public void setDeleteMode(boolean isDeleteModeIn) {
        if (isDeleteModeIn) {
            mDeleteImage.setVisibility(View.VISIBLE);
        } else {
            mDeleteImage.setVisibility(View.GONE);
        }
    }

    /*
     * コンテンツビューのアクションリスナーを設定します。
     */
    public void setOnEmojiPaletteContentsViewActionListener(final EmojiPaletteContentsView.OnEmojiPaletteContentsViewActionListener listenerIn) {
        mOnEmojiPaletteContentsViewActionListener = listenerIn;
    }

    public void setImageDrawable(final Drawable drawableIn) {
        mContentsImage.setImageDrawable(drawableIn);
    }

    public void setDeleteImageDrawable(final Drawable drawableIn) {
        mDeleteImage.setImageDrawable(drawableIn);
    }

    /**
     * Delegates to the shared EmojiApiHelper instance.
     */
    void incrementHistoryCount(DcloudContentData contentData) {
        EmojiApiHelper.getInstance().incrementHistoryCount(contentData);
    }
}
