package com.fensafen.dcloud.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One cloud tag (id and name) carried through a Parcel. The field order in writeToParcel and the Parcel
 * constructor must stay identical.
 */
public class DcloudTagData implements Parcelable {
    public String id;
    public String name;

    public DcloudTagData(String id, String name) {
        this.id = id;
        this.name = name;
    }

    private DcloudTagData(Parcel parcel) {
        id = parcel.readString();
        name = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int index) {
        parcel.writeString(id);
        parcel.writeString(name);
    }

    public static final Parcelable.Creator<DcloudTagData> CREATOR = new Parcelable.Creator<DcloudTagData>() {
        @Override
        public DcloudTagData[] newArray(int size) {
            return new DcloudTagData[size];
        }

        @Override
        public DcloudTagData createFromParcel(Parcel parcel) {
            return new DcloudTagData(parcel);
        }
    };
}
