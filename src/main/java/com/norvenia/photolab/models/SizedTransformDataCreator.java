/*
 * Parcelable creator for SizedTransformData: createFromParcel uses its Parcel constructor, and
 * newArray returns an array of nulls of the given size.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

final class SizedTransformDataCreator implements Parcelable.Creator<SizedTransformData> {
    public SizedTransformData createFromParcel(Parcel source) {
        return new SizedTransformData(source);
    }
    public SizedTransformData[] newArray(int size) {
        return new SizedTransformData[size];
    }
}
