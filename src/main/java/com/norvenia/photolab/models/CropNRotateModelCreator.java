/*
 * Parcelable creator for CropNRotateModel: createFromParcel defers to its Parcel constructor, and
 * newArray returns an array of nulls of the given size.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

final class CropNRotateModelCreator implements Parcelable.Creator<CropNRotateModel> {
    public CropNRotateModel createFromParcel(Parcel source) {
        return new CropNRotateModel(source);
    }

    public CropNRotateModel[] newArray(int size) {
        return new CropNRotateModel[size];
    }
}
