/*
 * Describes a template: its id, name, face detection and text flags, photo limit, list of aspects
 * and whether it is animated. It passes between components as a Parcelable, with booleans written
 * as 1 or 0 and read back as true only when equal to 1. Both constructors check through
 * DeviceUtils.assertTrue that the aspect list is not empty.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.utils.DeviceUtils;

public class TemplateModel implements Parcelable {
    public final long templateId;
    public final String name;
    public final boolean faceDetection;
    public final boolean hasText;
    public final float[] aspects;
    public final boolean isAnimated;
    public final int maxPhotos;

    /**
     * aspects must be non-empty. Note that the parameter order differs from the parcel order.
     */
    public TemplateModel(long templateId, String name, boolean faceDetection, boolean hasText, int maxPhotos, float[] aspects, boolean isAnimated) {
        // A null aspects array throws NullPointerException here, before any field is set.
        DeviceUtils.assertTrue(aspects.length > 0);
        this.templateId = templateId;
        this.name = name;
        this.faceDetection = faceDetection;
        this.hasText = hasText;
        this.aspects = aspects;
        this.isAnimated = isAnimated;
        this.maxPhotos = maxPhotos;
    }

    /**
     * Reads in writeToParcel's order, which puts maxPhotos before aspects and isAnimated last; any
     * int other than 1 reads as false.
     */
    public TemplateModel(Parcel source) {
        this.templateId = source.readLong();
        this.name = source.readString();
        this.faceDetection = source.readInt() == 1;
        this.hasText = source.readInt() == 1;
        this.maxPhotos = source.readInt();
        this.aspects = source.createFloatArray();
        this.isAnimated = source.readInt() == 1;
        DeviceUtils.assertTrue(aspects.length > 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(templateId);
        dest.writeString(name);
        dest.writeInt(faceDetection ? 1 : 0);
        dest.writeInt(hasText ? 1 : 0);
        dest.writeInt(maxPhotos);
        // Writing the array before isAnimated is what lets the reader take aspects sixth;
        // inserting fields here needs the same change in the Parcel constructor.
        dest.writeFloatArray(aspects);
        dest.writeInt(isAnimated ? 1 : 0);
    }

    public static final Creator<TemplateModel> CREATOR = new TemplateModelCreator();
}
