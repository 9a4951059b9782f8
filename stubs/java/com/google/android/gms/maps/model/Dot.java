// Stand-in for the Google Play services maps host (absent here): only the members this app calls.
package com.google.android.gms.maps.model;

/** A round dot of a polyline pattern, as wide as the line. */
public final class Dot extends PatternItem {

    public Dot() {
    }
}
