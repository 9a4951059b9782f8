// Stand-in for the Google Play services maps host (absent here): only the members this app calls.
package com.google.android.gms.maps;

/** Told on the main thread when a map can be used. */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
