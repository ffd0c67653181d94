package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.utils.DeviceUtils;

public class TemplateModel implements Parcelable {
    public final long templateId;
    public final String name;
    public final boolean isEnabled;
    public final boolean hasText;
    public final float[] weights;
    public final boolean isFeatured;
    public final int category;

    /**
     * weights must be non-empty. Note that the parameter order differs from the parcel order.
     */
    public TemplateModel(long templateId, String name, boolean isEnabled, boolean hasText, int category, float[] weights, boolean isFeatured) {
        DeviceUtils.assertTrue(weights.length > 0);
        this.templateId = templateId;
        this.name = name;
        this.isEnabled = isEnabled;
        this.hasText = hasText;
        this.weights = weights;
        this.isFeatured = isFeatured;
        this.category = category;
    }

    /**
     * Read order must mirror writeToParcel. Booleans travel as ints, and only 1 means true.
     */
    public TemplateModel(Parcel source) {
        this.templateId = source.readLong();
        this.name = source.readString();
        this.isEnabled = source.readInt() == 1 ? true : false;
        this.hasText = source.readInt() == 1 ? true : false;
        this.category = source.readInt();
        this.weights = source.createFloatArray();
        this.isFeatured = source.readInt() == 1 ? true : false;
        DeviceUtils.assertTrue(weights.length > 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field sequence is the parcel format read by the Parcel constructor. Change both
        // together.
        dest.writeLong(templateId);
        dest.writeString(name);
        dest.writeInt(isEnabled ? 1 : 0);
        dest.writeInt(hasText ? 1 : 0);
        dest.writeInt(category);
        dest.writeFloatArray(weights);
        dest.writeInt(isFeatured ? 1 : 0);
    }

    public static final Creator<TemplateModel> CREATOR = new TemplateModelCreator();
}
