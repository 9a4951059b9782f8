// Stand-in for the Google Play services maps host (absent here): only the members this app calls.
package com.google.android.gms.maps.model;

/** What a new circle looks like: centre, radius in metres, fill and outline. */
public final class CircleOptions {

    private LatLng center;
    private double radius;
    private int fillColor = 0x00000000;
    private int strokeColor = 0xff000000;
    private float strokeWidth = 10f;
    private boolean visible = true;

    public CircleOptions() {
    }

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /** Radius in metres. */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public CircleOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public boolean isVisible() {
        return visible;
    }
}
