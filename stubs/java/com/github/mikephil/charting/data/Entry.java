// Stand-in for MPAndroidChart 2.x API (not served here): only the members this app calls.
package com.github.mikephil.charting.data;

/** One value of a data set, placed at an x index (a slot of the chart's x labels). */
public class Entry {

    private float mVal;
    private int mXIndex;

    public Entry(float val, int xIndex) {
        this.mVal = val;
        this.mXIndex = xIndex;
    }

    public int getXIndex() {
        return mXIndex;
    }

    public void setXIndex(int xIndex) {
        this.mXIndex = xIndex;
    }

    public float getVal() {
        return mVal;
    }

    @Override
    public String toString() {
        return "Entry, xIndex: " + mXIndex + " val: " + mVal;
    }
}
