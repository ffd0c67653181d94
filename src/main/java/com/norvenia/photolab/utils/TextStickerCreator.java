/*
 * Rebuilds TextStickers for the Parcelable system: createFromParcel calls the Parcel constructor
 * through createSticker, and newArray returns an array of nulls of the requested size.
 */
package com.norvenia.photolab.utils;

import android.os.Parcel;
import android.os.Parcelable;

final class TextStickerCreator implements Parcelable.Creator<TextSticker> {

    public TextSticker createSticker(final Parcel src) {
        return new TextSticker(src);
    }

    public TextSticker[] newStickerArray(final int size) {
        return new TextSticker[size];
    }

    @Override
    public TextSticker createFromParcel(Parcel parcel) {
        return createSticker(parcel);
    }

    @Override
    public TextSticker[] newArray(int i) {
        return newStickerArray(i);
    }
}
