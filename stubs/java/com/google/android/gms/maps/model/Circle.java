// Stand-in for the Google Play services maps host (absent here): only the members this app calls.
package com.google.android.gms.maps.model;

/** A circle kept by the map, copied from its options when it was added. */
public final class Circle {

    private final LatLng center;
    private final double radius;
    private final int fillColor;
    private final int strokeColor;
    private final float strokeWidth;
    private final boolean visible;

    public Circle(CircleOptions options) {
        if (options.getCenter() == null) {
            throw new IllegalArgumentException("no center in CircleOptions");
        }
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.fillColor = options.getFillColor();
        this.strokeColor = options.getStrokeColor();
        this.strokeWidth = options.getStrokeWidth();
        this.visible = options.isVisible();
    }

    public LatLng getCenter() {
        return center;
    }

    /** Radius in metres. */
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
