// Stand-in for material-calendarview 2.x API on threetenbp (not served here): only the members this app calls.
package com.prolificinteractive.materialcalendarview;

import android.graphics.drawable.Drawable;

/**
 * What decorators set on a day. Decorators run in the order they were added; a later one
 * overrides what an earlier one set.
 */
public class DayViewFacade {

    Boolean daysDisabled;
    Drawable backgroundDrawable;

    DayViewFacade() {
    }

    public void setDaysDisabled(boolean daysDisabled) {
        this.daysDisabled = daysDisabled;
    }

    public void setBackgroundDrawable(Drawable drawable) {
        this.backgroundDrawable = drawable;
    }
}
