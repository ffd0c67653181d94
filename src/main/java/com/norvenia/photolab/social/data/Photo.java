/*
 * Carries a social photo across a Parcel: writeToParcel and the Parcel constructor must write and
 * read the six fields in the same order, or every field after a mismatch is read wrong.
 */
package com.norvenia.photolab.social.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo of a social source. Two photos are the same photo when their ids are equal.
 */
public class Photo implements Parcelable {

    protected String id;

    protected String name;

    protected String fullUrl;

    protected String thumbnailUrl;

    protected int width;

    protected int height;

    protected Photo() {
    }

    protected Photo(Parcel in) {
        id = in.readString();
        name = in.readString();
        fullUrl = in.readString();
        thumbnailUrl = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    public String getFullUrl() {
        return fullUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Photo)) {
            return false;
        }
        // Only the id counts, so name, URLs and size are ignored, and two photos with null ids are
        // equal.
        return id == null ? ((Photo) o).id == null : id.equals(((Photo) o).id);
    }

    @Override
    public int hashCode() {
        // Uses the id alone, matching equals.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, hence 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(fullUrl);
        dest.writeString(thumbnailUrl);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel source) {
            // Always rebuilds a plain Photo, so a subclass such as InstagramPhoto comes back from
            // a Parcel as a Photo with the same fields.
            return new Photo(source);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
