// Stand-in for rey material 1.2.5's DatePickerDialog (see Dialog.java): on the platform's DatePicker.
package com.rey.material.app;

import android.content.Context;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.util.Calendar;

/** A dialog for picking one day between a first and a last day. */
public class DatePickerDialog extends Dialog {

    private final DatePicker mDatePicker;

    public DatePickerDialog(Context context, int style) {
        super(context, style);
        mDatePicker = new DatePicker(context);
        contentView(mDatePicker);
    }

    public DatePickerDialog dateRange(long minTime, long maxTime) {
        mDatePicker.setMinDate(minTime);
        mDatePicker.setMaxDate(maxTime);
        return this;
    }

    public DatePickerDialog date(int day, int month, int year) {
        mDatePicker.updateDate(year, month, day);
        return this;
    }

    /** The picked day, at its start. */
    public Calendar getCalendar() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
        return c;
    }

    public String getFormattedDate(DateFormat formatter) {
        return formatter.format(getCalendar().getTime());
    }

    /** Day, month (0-based, may run past 11 into the next year) and year of the range and of the shown day. */
    public static class Builder extends Dialog.Builder {

        protected int mMinDay, mMinMonth, mMinYear, mMaxDay, mMaxMonth, mMaxYear, mDay, mMonth, mYear;

        public Builder(int styleId, int minDay, int minMonth, int minYear, int maxDay, int maxMonth, int maxYear,
                int day, int month, int year) {
            super(styleId);
            mMinDay = minDay;
            mMinMonth = minMonth;
            mMinYear = minYear;
            mMaxDay = maxDay;
            mMaxMonth = maxMonth;
            mMaxYear = maxYear;
            mDay = day;
            mMonth = month;
            mYear = year;
        }

        @Override
        protected Dialog onBuild(Context context, int styleId) {
            DatePickerDialog dialog = new DatePickerDialog(context, styleId);
            dialog.dateRange(dayStart(mMinDay, mMinMonth, mMinYear), dayStart(mMaxDay, mMaxMonth, mMaxYear))
                    .date(mDay, mMonth, mYear);
            return dialog;
        }

        private static long dayStart(int day, int month, int year) {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(year, month, day);
            return c.getTimeInMillis();
        }
    }
}
