// Stand-in for material-calendarview 2.x API on threetenbp (not served here): only the members this app calls.
package com.prolificinteractive.materialcalendarview;

import androidx.annotation.NonNull;

/** Told when a tap picks a day. */
public interface OnDateSelectedListener {

    void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected);
}
