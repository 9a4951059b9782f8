// Stand-in for material-calendarview 2.x API on threetenbp (not served here): only the members this app calls.
package com.prolificinteractive.materialcalendarview;

import org.threeten.bp.LocalDate;

/** One day of the calendar; equal when the dates are equal. */
public final class CalendarDay {

    private final LocalDate date;

    private CalendarDay(LocalDate date) {
        this.date = date;
    }

    /** The day for a date, or null for null. */
    public static CalendarDay from(LocalDate date) {
        return date == null ? null : new CalendarDay(date);
    }

    public static CalendarDay today() {
        return new CalendarDay(LocalDate.now());
    }

    public LocalDate getDate() {
        return date;
    }

    public boolean isAfter(CalendarDay other) {
        return date.isAfter(other.date);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CalendarDay && date.equals(((CalendarDay) o).date);
    }

    @Override
    public int hashCode() {
        return date.hashCode();
    }

    @Override
    public String toString() {
        return "CalendarDay{" + date + "}";
    }
}
