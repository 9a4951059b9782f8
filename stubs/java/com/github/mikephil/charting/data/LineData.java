// Stand-in for MPAndroidChart 2.x API (not served here): only the members this app calls.
package com.github.mikephil.charting.data;

import java.util.List;

/** One line over a list of x labels. */
public class LineData extends ChartData<LineDataSet> {

    public LineData(List<String> xVals, LineDataSet dataSet) {
        super(xVals, listOf(dataSet));
    }
}
