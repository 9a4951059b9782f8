// Stand-in for MPAndroidChart 2.x API (not served here): only the members this app calls.
package com.github.mikephil.charting.data;

import java.util.List;

/** Bars of one series; each series gets its own bar inside an x slot. */
public class BarDataSet extends DataSet<BarEntry> {

    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }
}
