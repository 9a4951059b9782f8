// Stand-in for material-calendarview 2.x API on threetenbp (not served here): only the members this app calls.
package com.prolificinteractive.materialcalendarview;

/** Changes how some days look or whether they can be picked. */
public interface DayViewDecorator {

    /** Whether decorate applies to this day. */
    boolean shouldDecorate(CalendarDay day);

    /** Sets what the decorated days get. */
    void decorate(DayViewFacade view);
}
