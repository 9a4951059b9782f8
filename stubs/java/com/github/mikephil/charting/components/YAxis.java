// Stand-in for MPAndroidChart 2.x API (not served here): only the members this app calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

/** A value axis: labelled steps between the lowest and highest value (starting at zero). */
public class YAxis extends AxisBase {

    private ValueFormatter mValueFormatter;
    private float mCustomAxisMin = Float.NaN;
    private int mLabelCount = 6;

    /** Fixes the lowest value of the axis instead of taking it from the data. */
    public void setAxisMinValue(float min) {
        this.mCustomAxisMin = min;
    }

    public boolean hasCustomAxisMin() {
        return !Float.isNaN(mCustomAxisMin);
    }

    public float getAxisMinValue() {
        return mCustomAxisMin;
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    public void setValueFormatter(ValueFormatter f) {
        this.mValueFormatter = f;
    }

    /** The set formatter, or null for the chart's own number format. */
    public ValueFormatter getValueFormatter() {
        return mValueFormatter;
    }
}
