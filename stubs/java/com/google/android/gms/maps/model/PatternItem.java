// Stand-in for the Google Play services maps host (absent here): only the members this app calls.
package com.google.android.gms.maps.model;

/** One element of a polyline stroke pattern: a {@link Dash}, a {@link Gap} or a {@link Dot}. */
public class PatternItem {

    PatternItem() {
    }
}
