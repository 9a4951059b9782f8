// Stand-in for MPAndroidChart 2.x API (not served here): only the members this app calls.
package com.github.mikephil.charting.components;

/** The row under the chart naming each data set (or pie slice) next to its colour. */
public class Legend extends ComponentBase {
}
