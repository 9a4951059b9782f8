// Stand-in for the Google Play services maps host (absent here): only the members this app calls.
package com.google.android.gms.maps.model;

/** A drawn stretch of a polyline pattern, length in pixels. */
public final class Dash extends PatternItem {

    public final float length;

    public Dash(float length) {
        this.length = Math.max(0f, length);
    }
}
