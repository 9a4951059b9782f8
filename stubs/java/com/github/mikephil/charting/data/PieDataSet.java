// Stand-in for MPAndroidChart 2.x API (not served here): only the members this app calls.
package com.github.mikephil.charting.data;

import java.util.List;

/** Slices of a pie, one per entry, coloured in entry order. */
public class PieDataSet extends DataSet<Entry> {

    /** How far a selected slice moves out from the centre, in dp. */
    private float mShift = 12f;

    public PieDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void setSelectionShift(float shift) {
        this.mShift = shift;
    }

    public float getSelectionShift() {
        return mShift;
    }
}
