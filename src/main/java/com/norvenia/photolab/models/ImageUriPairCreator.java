/*
 * Parcelable creator for ImageUriPair: createFromParcel uses its Parcel constructor; newArray
 * returns a null-filled array of the given size.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

final class ImageUriPairCreator implements Parcelable.Creator<ImageUriPair> {
    public ImageUriPair createFromParcel(Parcel source) {
        return new ImageUriPair(source);
    }

    public ImageUriPair[] newArray(int size) {
        return new ImageUriPair[size];
    }
}
