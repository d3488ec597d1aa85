/*
 * Holds a palette's id and name and writes them to and reads them from a Parcel; CREATOR builds
 * instances through the private Parcel constructor when a list of palettes comes back across a
 * Binder.
 */
package com.fensafen.dcloud.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One palette (id and name) carried through a Parcel. The field order in writeToParcel and the Parcel
 * constructor must stay identical.
 */
public class DcloudPaletteData implements Parcelable {
    public String id;
    public String name;

    public DcloudPaletteData(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * id first, then name, as writeToParcel writes them.
     */
    private DcloudPaletteData(Parcel parcel) {
        id = parcel.readString();
        name = parcel.readString();
    }

    @Override
    public int describeContents() {
        // 0: the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int index) {
        parcel.writeString(id);
        parcel.writeString(name);
    }

    /**
     * Creator used when typed lists and arrays of palettes are read from a Parcel.
     */
    public static final Parcelable.Creator<DcloudPaletteData> CREATOR = new Parcelable.Creator<DcloudPaletteData>() {
        @Override
        public DcloudPaletteData[] newArray(int size) {
            return new DcloudPaletteData[size];
        }

        @Override
        public DcloudPaletteData createFromParcel(Parcel parcel) {
            return new DcloudPaletteData(parcel);
        }
    };
}
