package com.tordefen.mobile.geofencemodule;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Helpers of the geofence screens. The detail screen stores the display metrics of its window in
 * currentDisplayMetrics, and dpToPx converts with them.
 */
public class Utils {

    /**
     * Metrics of the display the detail screen runs on, set in GeoFenceDetailActivity.initViews;
     * until then the system metrics are used.
     */
    public static DisplayMetrics currentDisplayMetrics;

    /**
     * Converts density-independent pixels to pixels, rounded to the nearest pixel: 150 dp at
     * density 2.0 gives 300 px.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics metrics = currentDisplayMetrics != null ? currentDisplayMetrics : Resources.getSystem().getDisplayMetrics();
        return (int) (dp * metrics.density + 0.5f);
    }
}
