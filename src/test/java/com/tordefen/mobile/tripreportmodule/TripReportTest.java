package com.tordefen.mobile.tripreportmodule;

import static com.tordefen.mobile.tripreportmodule.ScreenTestSupport.*;
import static org.junit.Assert.*;

import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import com.tordefen.mobile.cobraserverlibrary.models.Trip;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TripReportTest.RomeGeocoder.class)
public class TripReportTest {

    /** The phone's geocoder: every position is in Via del Corso. */
    @Implements(Geocoder.class)
    public static class RomeGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ITALY);
            address.setThoroughfare("Via del Corso");
            address.setFeatureName("101");
            address.setLocality("Roma");
            address.setAddressLine(0, "Via del Corso 101, Roma");
            return List.of(address);
        }
    }

    /** The SI driver's complete trips in the seed (device D-2001): days ago and UTC start minute. */
    private static final int[][] DRIVER_TRIPS = {{1, 600}, {5, 1065}, {33, 410}, {62, 1360}};
    /** The trip in progress started 20 minutes ago. */
    private static final long IN_PROGRESS_MINUTES = 20;

    private final AtomicInteger loads = new AtomicInteger();

    public void onEvent(TripReportActivity.TripsLoadedEvent e) {
        loads.incrementAndGet();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        closeAll();
    }

    /** The days of the month with a trip, as the seed makes them (the trip in progress included). */
    private static Set<LocalDate> tripDays(YearMonth month) {
        long now = System.currentTimeMillis(), midnight = now - now % 86400000L;
        List<Long> starts = new ArrayList<>();
        for (int[] t : DRIVER_TRIPS) starts.add(midnight - t[0] * 86400000L + t[1] * 60000L);
        starts.add(now - IN_PROGRESS_MINUTES * 60000L);
        Set<LocalDate> days = new TreeSet<>();
        for (long s : starts) {
            LocalDate d = Instant.ofEpochMilli(s).atZone(ZoneId.systemDefault()).toLocalDate();
            if (YearMonth.from(d).equals(month)) days.add(d);
        }
        return days;
    }

    private static Set<LocalDate> enabledCalendarDays(ViewGroup calendar) {
        Set<LocalDate> days = new TreeSet<>();
        List<View> all = new ArrayList<>();
        all.add(calendar);
        for (int i = 0; i < all.size(); i++) {
            View v = all.get(i);
            if (v instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) all.add(((ViewGroup) v).getChildAt(c));
            if (v.getTag() instanceof org.threeten.bp.LocalDate && v.isEnabled() && v.getVisibility() == View.VISIBLE)
                days.add(LocalDate.parse(v.getTag().toString()));
        }
        return days;
    }

    /**
     * Each day row lists its trips: times (start only while in progress), the geocoded start and
     * stop addresses (a trip that ends on its start latitude shows the fallback), distance and score.
     */
    private static boolean tripRowsShown(TripReportActivity report) {
        for (int d = 0; d < report.adapter.getCount(); d++) {
            ViewGroup trips = report.adapter.getView(d, null, report.binding.list).findViewById(R.id.list);
            if (trips.getChildCount() == 0) return false;
            for (int i = 0; i < trips.getChildCount(); i++) {
                View v = trips.getChildAt(i);
                Trip t = (Trip) v.getTag();
                String where = t.getStartLatitude() != t.getStopLatitude() ? "Via del Corso, 101, Roma" : "Unknown address";
                String time = "\\d\\d:\\d\\d:\\d\\d";
                if (!text(v, R.id.address_start_text).equals(where) || !text(v, R.id.address_stop_text).equals(where)
                        || !text(v, R.id.time_text).matches(t.isIncomplete() ? time : time + " - " + time)
                        || !t.isIncomplete() && !(text(v, R.id.distance_text).matches("\\d+[.,]\\d Km")
                        && text(v, R.id.score_value).matches("\\d+/100")))
                    return false;
            }
        }
        return true;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private TripReportActivity openReport() throws Exception {
        logIn("driver", "Dr1ver!pw");
        EventBus.getDefault().register(this);
        return openFromMenu("TripReportModule");
    }

    @Test
    public void tripsOfTheMonthByDayAndMonthChange() throws Exception {
        TripReportActivity report = openReport();
        YearMonth[] m = {YearMonth.now()};
        for (int back = 0; back <= 4; back++) {
            int before = back;
            waitFor("trips of " + m[0], () -> loads.get() > before);
            Set<LocalDate> expected = tripDays(m[0]);
            if (expected.isEmpty()) {
                assertEquals(View.VISIBLE, report.binding.txtNoTripMessage.getVisibility());
                assertEquals(View.GONE, report.binding.list.getVisibility());
            } else {
                assertEquals(View.GONE, report.binding.txtNoTripMessage.getVisibility());
                assertEquals(expected, enabledCalendarDays(report.binding.calendar));
                assertEquals(expected.size(), report.adapter.getCount());
                waitFor("trip rows of " + m[0], () -> tripRowsShown(report));
            }
            // the calendar's previous-month arrow loads the month before
            m[0] = m[0].minusMonths(1);
            ViewGroup header = (ViewGroup) report.binding.calendar.getChildAt(0);
            report.binding.calendar.setVisibility(View.VISIBLE);
            header.getChildAt(0).performClick();
        }
    }
}
