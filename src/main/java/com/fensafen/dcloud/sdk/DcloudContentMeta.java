/*
 * Carries metadata about one content item (id, category, owner type, size, a click flag and four
 * string lists) across Android Parcel boundaries. writeToParcel, the private parcel constructor
 * and readFromParcel must all use the same field order: the id, then five ints, then the four
 * lists. CREATOR rebuilds instances through the private constructor.
 */
package com.fensafen.dcloud.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DcloudContentMeta implements Parcelable {
    public DcloudContentMeta() {
    }

    /**
     * The read order must match writeToParcel exactly; any change to one needs the same change in
     * the others.
     */
    private DcloudContentMeta(Parcel parcel) {
        this();
        id = parcel.readString();
        contentsCategory = parcel.readInt();
        ownerType = parcel.readInt();
        width = parcel.readInt();
        height = parcel.readInt();
        clickEmojiFlag = parcel.readInt();
        parcel.readStringList(kanaList);
        parcel.readStringList(hinshiList);
        parcel.readStringList(hyoukiList);
        parcel.readStringList(categoryList);
    }

    
    public String id; //コンテンツID
    public int clickEmojiFlag; //クリック絵文字対象フラグ
    /**
     * The lists start non-null because readStringList fills an existing list.
     */
    public ArrayList<String> kanaList = new ArrayList();
    public ArrayList<String> hinshiList = new ArrayList();
    public ArrayList<String> hyoukiList = new ArrayList();
    public int contentsCategory; //コンテンツカテゴリ
    public int ownerType; //所有者種別コード
    public int width; //コンテンツ幅
    public int height; //コンテンツ高さ
    public ArrayList<String> categoryList = new ArrayList();

    /**
     * Android Parcelable
     *
     * @return int
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Android Parcelable
     *
     * @param parcel パーセルデータ
     * @param index フラグ
     */
    @Override
    public void writeToParcel(Parcel parcel, int index) {
        // The written order is id, category, owner type, width, height, flag, then kana, hinshi,
        // hyouki and category lists.
        parcel.writeString(id);
        parcel.writeInt(contentsCategory);
        parcel.writeInt(ownerType);
        parcel.writeInt(width);
        parcel.writeInt(height);
        parcel.writeInt(clickEmojiFlag);
        parcel.writeStringList(kanaList);
        parcel.writeStringList(hinshiList);
        parcel.writeStringList(hyoukiList);
        parcel.writeStringList(categoryList);

    }
    /**
     * Refills an existing instance with the same field order as the private constructor.
     */
    public void readFromParcel(Parcel parcel) {
        id = parcel.readString();
        contentsCategory = parcel.readInt();
        ownerType = parcel.readInt();
        width = parcel.readInt();
        height = parcel.readInt();
        clickEmojiFlag = parcel.readInt();
        parcel.readStringList(kanaList);
        parcel.readStringList(hinshiList);
        parcel.readStringList(hyoukiList);
        parcel.readStringList(categoryList);

    }
    
    /**
     * Entry point the Parcel machinery uses to rebuild single instances and typed arrays.
     */
    public static final Parcelable.Creator<DcloudContentMeta> CREATOR = new Parcelable.Creator<DcloudContentMeta>() {
        @Override
        public DcloudContentMeta[] newArray(int size) {
            return new DcloudContentMeta[size];
        }

        @Override
        public DcloudContentMeta createFromParcel(Parcel parcel) {
            return new DcloudContentMeta(parcel);
        }
    };
}
