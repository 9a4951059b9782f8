// Stand-in for the Google Play services maps host (absent here): only the members this app calls.
package com.google.android.gms.maps.model;

/** A marker kept by the map; changing or removing it redraws the map. */
public final class Marker {

    private LatLng position;
    private final BitmapDescriptor icon;
    private final String title;
    private String snippet;
    private final float anchorU;
    private final float anchorV;
    private final Runnable onChange;
    private final Runnable onRemove;

    /** Made by the map: onChange redraws it, onRemove takes this marker off it. */
    public Marker(MarkerOptions options, Runnable onChange, Runnable onRemove) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in MarkerOptions");
        }
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
        this.onChange = onChange;
        this.onRemove = onRemove;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        if (latlng == null) {
            throw new IllegalArgumentException("latlng cannot be null");
        }
        this.position = latlng;
        onChange.run();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
        onChange.run();
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public void remove() {
        onRemove.run();
    }
}
