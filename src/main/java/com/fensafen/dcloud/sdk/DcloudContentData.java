/*
 * Holds a content id with its width and height and turns it into and out of a Parcel, so lists of
 * these can cross the Binder to the D-Cloud service; CREATOR rebuilds each entry through the
 * private Parcel constructor.
 */
package com.fensafen.dcloud.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One content (id and size) carried through a Parcel. The field order in writeToParcel and the
 * Parcel constructor must stay identical.
 */
public class DcloudContentData implements Parcelable {
    public String id; //コンテンツID（英数字16桁）
    public int width; //コンテンツ幅
    public int height; //コンテンツ高さ

    /**
     * width and height stay 0 with this constructor.
     */
    public DcloudContentData(String id) {
        this.id = id;
    }

    public DcloudContentData(String id, int width, int height) {
        this.id = id;
        this.width = width;
        this.height = height;
    }

    /**
     * Reads id, width and height, the order in which writeToParcel writes them.
     */
    private DcloudContentData(Parcel parcel) {
        id = parcel.readString();
        width = parcel.readInt();
        height = parcel.readInt();
    }

    @Override
    public int describeContents() {
        // 0: the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int index) {
        parcel.writeString(id);
        parcel.writeInt(width);
        parcel.writeInt(height);
    }

    /**
     * Parcelable needs this creator to read single objects and typed arrays of this class.
     */
    public static final Parcelable.Creator<DcloudContentData> CREATOR = new Parcelable.Creator<DcloudContentData>() {
        @Override
        public DcloudContentData[] newArray(int size) {
            return new DcloudContentData[size];
        }

        @Override
        public DcloudContentData createFromParcel(Parcel parcel) {
            return new DcloudContentData(parcel);
        }
    };
}
