/*
 * Extends EmojiEditText so callers can switch whether the view reports itself as a text editor
 * through a flag.
 */
package com.fensafen.dcloud.decomessage.sms;

import android.content.Context;
import android.util.AttributeSet;

import com.fensafen.dcloud.sdk.EmojiEditText;

public class ExEmojiEditText extends EmojiEditText {

    /**
     * Defaults to true, so the view behaves as an editor until setIsTextEditor(false) is called.
     */
    private boolean misTextEditor = true;

    public ExEmojiEditText(Context context) {
        super(context);
    }

    public ExEmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return misTextEditor;
    }

    public void setIsTextEditor(boolean isTextEditor) {
        misTextEditor = isTextEditor;
    }
}
