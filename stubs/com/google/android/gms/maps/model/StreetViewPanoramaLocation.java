/*
 * Stand-in for Google Play services' maps model (not served in this form): where a street-view
 * panorama is, its position and its panorama id. It travels in a parcel as the position then the
 * id; a.a(Parcel) reads one back.
 */
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class StreetViewPanoramaLocation implements Parcelable {
    public static final Reader a = new Reader();

    public final LatLng position;
    public final String panoId;

    public StreetViewPanoramaLocation(LatLng position, String panoId) {
        this.position = position;
        this.panoId = panoId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        position.writeToParcel(out, flags);
        out.writeString(panoId);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StreetViewPanoramaLocation))
            return false;
        StreetViewPanoramaLocation other = (StreetViewPanoramaLocation) o;
        return position.equals(other.position) && java.util.Objects.equals(panoId, other.panoId);
    }

    @Override
    public int hashCode() {
        return position.hashCode() * 31 + java.util.Objects.hashCode(panoId);
    }

    public static final class Reader {
        /** Reads a location written by writeToParcel. */
        public StreetViewPanoramaLocation a(Parcel in) {
            LatLng position = LatLng.a.a(in);
            return new StreetViewPanoramaLocation(position, in.readString());
        }
    }
}
