/*
 * Parcelable creator for TransformData: createFromParcel uses its Parcel constructor; newArray
 * returns a null-filled array of the given size.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

final class TransformDataCreator implements Parcelable.Creator<TransformData> {
    public TransformData createFromParcel(Parcel source) {
        return new TransformData(source);
    }
    public TransformData[] newArray(int size) {
        return new TransformData[size];
    }
}
