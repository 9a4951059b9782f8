// Stand-in for MPAndroidChart 2.x API (not served here): only the members this app calls.
package com.github.mikephil.charting.data;

import java.util.List;

/** Points of one line, joined straight or by a smoothed curve. */
public class LineDataSet extends DataSet<Entry> {

    private boolean mDrawCircles = true;
    private boolean mDrawCubic = false;
    private float mCubicIntensity = 0.2f;

    public LineDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void setDrawCircles(boolean enabled) {
        this.mDrawCircles = enabled;
    }

    public boolean isDrawCirclesEnabled() {
        return mDrawCircles;
    }

    public void setDrawCubic(boolean enabled) {
        this.mDrawCubic = enabled;
    }

    public boolean isDrawCubicEnabled() {
        return mDrawCubic;
    }

    /** How far the curve's control points reach, kept within 0.05..1. */
    public void setCubicIntensity(float intensity) {
        this.mCubicIntensity = Math.max(0.05f, Math.min(1f, intensity));
    }

    public float getCubicIntensity() {
        return mCubicIntensity;
    }
}
