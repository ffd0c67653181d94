/*
 * Parcelable creator for TemplateModel: createFromParcel uses its Parcel constructor; newArray
 * returns a null-filled array of the given size.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

final class TemplateModelCreator implements Parcelable.Creator<TemplateModel> {
    public TemplateModel createFromParcel(Parcel source) {
        return new TemplateModel(source);
    }

    public TemplateModel[] newArray(int size) {
        return new TemplateModel[size];
    }
}
