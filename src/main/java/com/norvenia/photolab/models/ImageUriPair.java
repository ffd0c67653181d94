/*
 * Holds a source and a result URI and parcels them as two strings, source first. A URI that
 * DeviceUtils.isEmptyUri reports as empty is written as a null string, and both strings are turned
 * back into Uri values by DeviceUtils.parseUri.
 */
package com.norvenia.photolab.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.utils.DeviceUtils;

public class ImageUriPair implements Parcelable {

    public final Uri sourceUri;
    public final Uri resultUri;

    public ImageUriPair(Uri sourceUri, Uri resultUri) {
        this.sourceUri = sourceUri;
        this.resultUri = resultUri;
    }

    /**
     * Reads source, then result, matching writeToParcel; swapping either order would exchange the
     * two URIs.
     */
    public ImageUriPair(Parcel source) {
        this.sourceUri = DeviceUtils.parseUri(source.readString());
        this.resultUri = DeviceUtils.parseUri(source.readString());
    }

    public static final Creator<ImageUriPair> CREATOR = new ImageUriPairCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // source
        if (DeviceUtils.isEmptyUri(this.sourceUri)) {
            dest.writeString(null);
        } else {
            dest.writeString(String.valueOf(sourceUri));
        }

        // result
        if (DeviceUtils.isEmptyUri(this.resultUri)) {
            dest.writeString(null);
        } else {
            dest.writeString(String.valueOf(resultUri));
        }
    }
}
