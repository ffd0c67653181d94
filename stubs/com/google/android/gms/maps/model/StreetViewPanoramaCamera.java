/*
 * Stand-in for Google Play services' maps model (not served in this form): a street-view camera,
 * its zoom, tilt and bearing. It travels in a parcel in that order; a.a(Parcel) reads one back.
 */
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class StreetViewPanoramaCamera implements Parcelable {
    public static final Reader a = new Reader();

    public final float zoom;
    public final float tilt;
    public final float bearing;

    public StreetViewPanoramaCamera(float zoom, float tilt, float bearing) {
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeFloat(zoom);
        out.writeFloat(tilt);
        out.writeFloat(bearing);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StreetViewPanoramaCamera))
            return false;
        StreetViewPanoramaCamera other = (StreetViewPanoramaCamera) o;
        return Float.compare(zoom, other.zoom) == 0 && Float.compare(tilt, other.tilt) == 0
                && Float.compare(bearing, other.bearing) == 0;
    }

    @Override
    public int hashCode() {
        return (Float.hashCode(zoom) * 31 + Float.hashCode(tilt)) * 31 + Float.hashCode(bearing);
    }

    public static final class Reader {
        /** Reads a camera written by writeToParcel. */
        public StreetViewPanoramaCamera a(Parcel in) {
            float zoom = in.readFloat();
            float tilt = in.readFloat();
            return new StreetViewPanoramaCamera(zoom, tilt, in.readFloat());
        }
    }
}
