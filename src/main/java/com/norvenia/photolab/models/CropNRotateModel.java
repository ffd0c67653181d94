/*
 * Pairs a source and result URI with crop and rotation settings, and can be parcelled or turned
 * into an ImageItem. The parcel form is the ImageUriPair followed by the CropNRotateBase, in that
 * order for both writing and reading.
 */
package com.norvenia.photolab.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photo.opeapi.ImageItem;

public class CropNRotateModel implements Parcelable, UriProvider {

    // uri's
    public final ImageUriPair imageUriPair;

    // values
    public CropNRotateBase cropNRotate;

    /**
     * Starts with no rotation, no crop rectangle and an aspect of 1.
     */
    public CropNRotateModel(ImageUriPair imageUriPair) {
        this.imageUriPair = imageUriPair;
        this.cropNRotate = new CropNRotateBase();
    }

    public CropNRotateModel(Parcel source) {
        this.imageUriPair = ImageUriPair.CREATOR.createFromParcel(source);
        cropNRotate = CropNRotateBase.CREATOR.createFromParcel(source);
    }

    @Override
    public Uri getUri() {
        // Callers asking a UriProvider get the source URI, not the result.
        return imageUriPair.sourceUri;
    }

    /**
     * Uses the result URI, passes the crop rectangle as is (null when not set) and turns an unset
     * rotation into 0.
     */
    public ImageItem toApiModel() {
        return new ImageItem(imageUriPair.resultUri,
                cropNRotate.cropRect,
                (cropNRotate.rotation != null) ? cropNRotate.rotation : 0);
    }

    public static final Creator<CropNRotateModel> CREATOR = new CropNRotateModelCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        this.imageUriPair.writeToParcel(dest, flags);
        cropNRotate.writeToParcel(dest, flags);
    }
}
