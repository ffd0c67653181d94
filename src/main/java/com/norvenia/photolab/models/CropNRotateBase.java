package com.norvenia.photolab.models;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

public class CropNRotateBase implements Parcelable {

    public Integer rotation;
    public RectF cropRect;
    public float aspect;

    /**
     * A null rotation or cropRect means "not set". An aspect of 1 is a square frame.
     */
    public CropNRotateBase() {
        this.rotation = null;
        this.cropRect = null;
        this.aspect = 1;
    }

    /**
     * Must read in the order writeToParcel writes: presence flags, aspect, then rotation and rect
     * only if flagged.
     */
    public CropNRotateBase(Parcel source) {
        boolean[] bools = source.createBooleanArray();
        this.aspect = source.readFloat();
        boolean hasRotation = bools[0];
        boolean hasCropRect = bools[1];

        if(hasRotation) {
            this.rotation = source.readInt();
        }

        if(hasCropRect) {
            this.cropRect = RectF.CREATOR.createFromParcel(source);
        }
    }

    public boolean hasRotation() {
        return rotation != null;
    }

    public boolean hasCropRect() {
        return cropRect != null;
    }

    public static final Creator<CropNRotateBase> CREATOR = new CropNRotateBaseCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Presence flags go first so the reader knows which optional fields follow. Keep this
        // order in step with the Parcel constructor.
        dest.writeBooleanArray(new boolean[] {
                hasRotation(),
                hasCropRect()
        });

        dest.writeFloat(aspect);

        if(hasRotation()) {
            dest.writeInt(rotation);
        }

        if(hasCropRect()){
            cropRect.writeToParcel(dest, flags);
        }
    }
}
