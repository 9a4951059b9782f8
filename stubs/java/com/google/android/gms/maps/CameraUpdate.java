// Stand-in for the Google Play services maps host (absent here): only the members this app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move made by {@link CameraUpdateFactory}: a new target and/or zoom, or bounds to fit
 * with padding in pixels. A null target or a NaN zoom keeps the current one.
 */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
