// Stand-in for the Google Play services maps host (absent here): only the members this app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Makes the camera moves that {@link GoogleMap#moveCamera} and {@link GoogleMap#animateCamera} apply. */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Centres on latLng, keeping the zoom. */
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, Float.NaN, null, 0);
    }

    /** Centres on latLng at the given zoom level. */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom, null, 0);
    }

    /** Centres on the bounds at the largest zoom that shows them whole inside padding pixels of each edge. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, Float.NaN, bounds, padding);
    }
}
