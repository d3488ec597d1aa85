/*
 * Saves a view's text as a string together with its selection start and end. writeToParcel stores
 * them after the superclass state as selStart, selEnd, htmltext, and the private Parcel
 * constructor reads them back in that same order, so the two must stay in step.
 */
package com.fensafen.dcloud.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * テキストと選択範囲を保持する保存状態クラス
 */
public class EmojiSavedState extends View.BaseSavedState {
	String htmltext;
	int selStart;
	int  selEnd;
	
	EmojiSavedState(Parcelable superState, String htmltext, int selStart, int selEnd){
		super(superState);
		this.htmltext = htmltext;
        this.selStart = selStart;
        this.selEnd   = selEnd;
	}

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(selStart);
        out.writeInt(selEnd);
        out.writeString(htmltext);
    }

    /**
     * Android uses CREATOR to rebuild the state from a Parcel through the private constructor.
     */
    public static final Parcelable.Creator<EmojiSavedState> CREATOR =
               new Parcelable.Creator<EmojiSavedState>() {
           public EmojiSavedState createFromParcel(Parcel in) {
               return new EmojiSavedState(in);
           }

           public EmojiSavedState[] newArray(int size) {
               return new EmojiSavedState[size];
           }
    };

    private EmojiSavedState(Parcel in) {
        super(in);
        selStart = in.readInt();
        selEnd   = in.readInt();
        htmltext = in.readString();
    }

}
