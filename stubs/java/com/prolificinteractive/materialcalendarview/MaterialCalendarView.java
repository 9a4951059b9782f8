// Stand-in for material-calendarview 2.x API on threetenbp (not served here): only the members this app calls.
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.TextStyle;
import org.threeten.bp.temporal.WeekFields;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A month view: a title row with arrows to the previous and next month (kept within the minimum
 * and maximum dates), a row of weekday names and six rows of seven day cells. Decorators can
 * disable days and give them a background; a tap on an enabled day selects it and tells the
 * date listener, and showing another month tells the month listener.
 */
public class MaterialCalendarView extends LinearLayout {

    /** Show the days that decorators disabled (drawn greyed, not selectable). */
    public static final int SHOW_DECORATED_DISABLED = 4;

    private static final int CELLS = 42;

    private TextView title;
    private TextView prev;
    private TextView next;
    private final TextView[] weekdays = new TextView[7];
    private final TextView[] cells = new TextView[CELLS];

    private LocalDate currentMonth = LocalDate.now().withDayOfMonth(1);
    private CalendarDay selected;
    private int showOtherDates = SHOW_DECORATED_DISABLED;
    private int selectionColor = Color.GRAY;
    private final List<DayViewDecorator> decorators = new ArrayList<>();
    private OnDateSelectedListener dateListener;
    private OnMonthChangedListener monthListener;
    private State state = new State(null, null);

    public MaterialCalendarView(Context context) {
        super(context);
        init();
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private TextView cell(float textSp) {
        TextView tv = new TextView(getContext());
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp);
        tv.setTextColor(Color.BLACK);
        return tv;
    }

    private void init() {
        setOrientation(VERTICAL);

        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(HORIZONTAL);
        prev = cell(20f);
        prev.setText("\u2039");
        title = cell(16f);
        next = cell(20f);
        next.setText("\u203A");
        header.addView(prev, new LayoutParams(dp(48), dp(48)));
        header.addView(title, new LayoutParams(0, dp(48), 1f));
        header.addView(next, new LayoutParams(dp(48), dp(48)));
        prev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonth(currentMonth.minusMonths(1));
            }
        });
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonth(currentMonth.plusMonths(1));
            }
        });
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout names = new LinearLayout(getContext());
        names.setOrientation(HORIZONTAL);
        for (int i = 0; i < 7; i++) {
            weekdays[i] = cell(12f);
            weekdays[i].setTextColor(Color.GRAY);
            names.addView(weekdays[i], new LayoutParams(0, dp(32), 1f));
        }
        addView(names, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        OnClickListener dayClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                onDayClicked(v);
            }
        };
        for (int r = 0; r < CELLS / 7; r++) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            for (int c = 0; c < 7; c++) {
                TextView tv = cell(14f);
                tv.setOnClickListener(dayClick);
                cells[r * 7 + c] = tv;
                row.addView(tv, new LayoutParams(0, dp(40), 1f));
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        refresh();
    }

    public void setShowOtherDates(int showOtherDates) {
        this.showOtherDates = showOtherDates;
        refresh();
    }

    /** Colour of the circle behind the selected day. */
    public void setSelectionColor(int color) {
        this.selectionColor = color;
        refresh();
    }

    /** Marks the day as selected (null clears it); the shown month stays. */
    public void setSelectedDate(LocalDate date) {
        this.selected = CalendarDay.from(date);
        refresh();
    }

    /** Shows the month of the day (within the minimum and maximum dates). */
    public void setCurrentDate(CalendarDay day, boolean useSmoothScroll) {
        if (day != null) showMonth(day.getDate());
    }

    /** Decorators apply in the order they are added. */
    public void addDecorator(DayViewDecorator decorator) {
        if (decorator != null) decorators.add(decorator);
        refresh();
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        this.dateListener = listener;
    }

    public void setOnMonthChangedListener(OnMonthChangedListener listener) {
        this.monthListener = listener;
    }

    public State state() {
        return state;
    }

    /** The settings of the calendar: the first and last day that can be shown. */
    public class State {
        private final LocalDate minimumDate;
        private final LocalDate maximumDate;

        private State(LocalDate minimumDate, LocalDate maximumDate) {
            this.minimumDate = minimumDate;
            this.maximumDate = maximumDate;
        }

        /** A builder starting from these settings; commit applies it to the calendar. */
        public StateBuilder edit() {
            return new StateBuilder(this);
        }
    }

    public class StateBuilder {
        private LocalDate minimumDate;
        private LocalDate maximumDate;

        private StateBuilder(State from) {
            this.minimumDate = from.minimumDate;
            this.maximumDate = from.maximumDate;
        }

        /** First day that can be shown; null for no limit. */
        public StateBuilder setMinimumDate(LocalDate date) {
            this.minimumDate = date;
            return this;
        }

        /** Last day that can be shown; null for no limit. */
        public StateBuilder setMaximumDate(LocalDate date) {
            this.maximumDate = date;
            return this;
        }

        public void commit() {
            state = new State(minimumDate, maximumDate);
            showMonth(currentMonth);
        }
    }

    /**
     * Moves to the month of the date, kept within the minimum and maximum dates, and tells the
     * month listener when the month changed.
     */
    private void showMonth(LocalDate date) {
        LocalDate month = date.withDayOfMonth(1);
        if (state.minimumDate != null && month.isBefore(state.minimumDate.withDayOfMonth(1)))
            month = state.minimumDate.withDayOfMonth(1);
        if (state.maximumDate != null && month.isAfter(state.maximumDate.withDayOfMonth(1)))
            month = state.maximumDate.withDayOfMonth(1);
        boolean changed = !month.equals(currentMonth);
        currentMonth = month;
        refresh();
        if (changed && monthListener != null) monthListener.onMonthChanged(this, CalendarDay.from(month));
    }

    private void onDayClicked(View v) {
        if (!v.isEnabled() || !(v.getTag() instanceof LocalDate)) return;
        selected = CalendarDay.from((LocalDate) v.getTag());
        refresh();
        if (dateListener != null) dateListener.onDateSelected(this, selected, true);
    }

    private boolean inRange(LocalDate d) {
        return (state.minimumDate == null || !d.isBefore(state.minimumDate))
                && (state.maximumDate == null || !d.isAfter(state.maximumDate));
    }

    /** Redraws title, arrows and day cells from the current month, range, decorators and selection. */
    private void refresh() {
        if (title == null) return;
        Locale locale = Locale.getDefault();
        title.setText(DateTimeFormatter.ofPattern("MMMM yyyy", locale).format(currentMonth));
        boolean hasPrev = state.minimumDate == null || !currentMonth.minusDays(1).isBefore(state.minimumDate);
        boolean hasNext = state.maximumDate == null || !currentMonth.plusMonths(1).isAfter(state.maximumDate);
        prev.setEnabled(hasPrev);
        prev.setVisibility(hasPrev ? VISIBLE : INVISIBLE);
        next.setEnabled(hasNext);
        next.setVisibility(hasNext ? VISIBLE : INVISIBLE);

        DayOfWeek firstDay = WeekFields.of(locale).getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            weekdays[i].setText(firstDay.plus(i).getDisplayName(TextStyle.SHORT, locale));
        }

        // Each decorator says once what it sets; the days it applies to get that, in order.
        List<DayViewFacade> facades = new ArrayList<>();
        for (DayViewDecorator d : decorators) {
            DayViewFacade f = new DayViewFacade();
            d.decorate(f);
            facades.add(f);
        }

        int offset = (currentMonth.getDayOfWeek().getValue() - firstDay.getValue() + 7) % 7;
        LocalDate start = currentMonth.minusDays(offset);
        for (int i = 0; i < CELLS; i++) {
            LocalDate date = start.plusDays(i);
            CalendarDay day = CalendarDay.from(date);
            TextView tv = cells[i];
            tv.setTag(date);
            tv.setText(String.valueOf(date.getDayOfMonth()));

            boolean disabled = false;
            Drawable background = null;
            for (int d = 0; d < decorators.size(); d++) {
                if (!decorators.get(d).shouldDecorate(day)) continue;
                DayViewFacade f = facades.get(d);
                if (f.daysDisabled != null) disabled = f.daysDisabled;
                if (f.backgroundDrawable != null) background = f.backgroundDrawable;
            }

            boolean inMonth = date.getMonthValue() == currentMonth.getMonthValue() && date.getYear() == currentMonth.getYear();
            boolean visible = inMonth && inRange(date) && (!disabled || (showOtherDates & SHOW_DECORATED_DISABLED) != 0);
            boolean enabled = visible && !disabled;
            tv.setVisibility(visible ? VISIBLE : INVISIBLE);
            tv.setEnabled(enabled);
            tv.setClickable(enabled);

            if (visible && day.equals(selected)) {
                ShapeDrawable circle = new ShapeDrawable(new Shape() {
                    @Override
                    public void draw(Canvas canvas, Paint paint) {
                        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
                    }
                });
                circle.getPaint().setColor(selectionColor);
                tv.setBackground(circle);
                tv.setTextColor(Color.WHITE);
            } else {
                // Each cell gets its own copy, as one drawable cannot sit behind several views.
                Drawable copy = background == null ? null
                        : background.getConstantState() != null ? background.getConstantState().newDrawable(getResources()).mutate()
                        : background;
                tv.setBackground(copy);
                tv.setTextColor(enabled ? Color.BLACK : Color.argb(97, 0, 0, 0));
            }
        }
    }
}
