package com.tordefen.mobile.appframework.ui;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

/**
 * Dashboard widget of a module. The dashboard adds the view returned by getView and calls
 * updateWidgetView to refresh it, on resume and when a ModuleDataUpdatedEvent names the module.
 */
public interface UIWidget {

    /**
     * Returns the widget view, built for the given preferred size; 0 means no preference.
     */
    View getView(Context ctx, int width, int height);

    /**
     * Refreshes the data shown by the view returned from getView.
     */
    void updateWidgetView(Context ctx);

    String getTitle();

    /**
     * Preferred size of the widget, or null when the widget has no preference.
     */
    default Point getPreferredSize() {
        return null;
    }
}
