// Stand-in for MPAndroidChart 2.x API (not served here): only the members this app calls.
package com.github.mikephil.charting.utils;

/** Turns a chart value (bar/point value or axis label) into the text drawn for it. */
public interface ValueFormatter {
    String getFormattedValue(float value);
}
