/*
 * Stand-in for Google Play services' maps model (not served in this form): a street-view
 * orientation, its tilt and bearing. It travels in a parcel in that order; a.a(Parcel) reads one
 * back.
 */
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class StreetViewPanoramaOrientation implements Parcelable {
    public static final Reader a = new Reader();

    public final float tilt;
    public final float bearing;

    public StreetViewPanoramaOrientation(float tilt, float bearing) {
        this.tilt = tilt;
        this.bearing = bearing;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeFloat(tilt);
        out.writeFloat(bearing);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StreetViewPanoramaOrientation))
            return false;
        StreetViewPanoramaOrientation other = (StreetViewPanoramaOrientation) o;
        return Float.compare(tilt, other.tilt) == 0 && Float.compare(bearing, other.bearing) == 0;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(tilt) * 31 + Float.hashCode(bearing);
    }

    public static final class Reader {
        /** Reads an orientation written by writeToParcel. */
        public StreetViewPanoramaOrientation a(Parcel in) {
            float tilt = in.readFloat();
            return new StreetViewPanoramaOrientation(tilt, in.readFloat());
        }
    }
}
