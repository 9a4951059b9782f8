// Stand-in for the Google Play services maps host (absent here): only the members this app calls.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** What a new polyline looks like: its points, width in pixels, colour and stroke pattern. */
public final class PolylineOptions {

    private final List<LatLng> points = new ArrayList<>();
    private float width = 10f;
    private int color = 0xff000000;
    private List<PatternItem> pattern;

    public PolylineOptions() {
    }

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    /** A null pattern draws a solid line. */
    public PolylineOptions pattern(List<PatternItem> pattern) {
        this.pattern = pattern;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public List<PatternItem> getPattern() {
        return pattern;
    }
}
