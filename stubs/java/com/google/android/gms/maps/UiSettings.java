// Stand-in for the Google Play services maps host (absent here): only the members this app calls.
package com.google.android.gms.maps;

/** The map's user controls: whether touch gestures move the camera. */
public final class UiSettings {

    private boolean gesturesEnabled = true;

    UiSettings() {
    }

    /** Turns the drag, pinch and double-tap gestures on or off. */
    public void setAllGesturesEnabled(boolean enabled) {
        this.gesturesEnabled = enabled;
    }

    boolean gesturesEnabled() {
        return gesturesEnabled;
    }
}
