/*
 * Parcelable creator for CropNRotateBase: createFromParcel defers to its Parcel constructor, and
 * newArray returns an array of nulls of the given size.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

final class CropNRotateBaseCreator implements Parcelable.Creator<CropNRotateBase> {
    public CropNRotateBase createFromParcel(Parcel source) {
        return new CropNRotateBase(source);
    }
    public CropNRotateBase[] newArray(int size) {
        return new CropNRotateBase[size];
    }
}
