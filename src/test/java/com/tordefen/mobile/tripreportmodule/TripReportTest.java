/*
 * Robolectric tests of the trip report screen and the trip detail screen, run against a back-end
 * started by logIn. The shadows give every position the same Rome address and let PdfDocument
 * write a minimal PDF. Each test registers itself on the default EventBus, and loads counts the
 * TripsLoadedEvent posts. waitFor conditions use that count to know when a month's trips have
 * arrived. Expected trip days come from startOf and DRIVER_TRIPS, and tearDown unregisters the
 * test and closes every screen and the back-end.
 */
package com.tordefen.mobile.tripreportmodule;

import static com.tordefen.mobile.tripreportmodule.ScreenTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.pdf.PdfDocument;
import android.location.Address;
import android.net.Uri;
import android.location.Geocoder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.cobraserverlibrary.models.Trip;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TripReportTest.RomeGeocoder.class, TripReportTest.PlainPdfDocument.class})
public class TripReportTest {

    /** The phone's geocoder: every position is in Via del Corso. */
    @Implements(Geocoder.class)
    public static class RomeGeocoder {
        /**
         * The coordinates and maxResults are ignored, so every trip start and stop gets the same
         * one-element list.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ITALY);
            address.setThoroughfare("Via del Corso");
            address.setFeatureName("101");
            address.setLocality("Roma");
            // tripRowsShown expects "Via del Corso, 101, Roma", which is thoroughfare, feature
            // name and locality joined by commas, not this address line.
            address.setAddressLine(0, "Via del Corso 101, Roma");
            return List.of(address);
        }
    }

    /** The SI driver's complete trips in the seed (device D-2001): days ago and UTC start minute; 302 is the second. */
    private static final int[][] DRIVER_TRIPS = {{1, 600}, {5, 1065}, {33, 410}, {62, 1360}};
    /** The trip in progress started 20 minutes ago. */
    private static final long IN_PROGRESS_MINUTES = 20;

    /**
     * The phone's PDF writer, whose native part Robolectric lacks: the document is written as a
     * plain PDF with its pages (their drawing is not kept).
     */
    @Implements(PdfDocument.class)
    public static class PlainPdfDocument {
        @RealObject private PdfDocument real;

        @Implementation
        protected long nativeCreateDocument() {
            // Any non-zero handle will do, since the shadowed natives here never read it back.
            return 1;
        }

        @Implementation
        protected static long nativeStartPage(long doc, int width, int height, int left, int top, int right, int bottom) {
            return 1;
        }

        /**
         * The chunk buffer is unused. The catalog is object 1, the page tree object 2, and page i
         * is object i+3. For two pages this gives "/Kids [3 0 R 4 0 R ] /Count 2 >>", which
         * exportMonthAsPdf matches as "/Count 2 ".
         */
        @Implementation
        protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
            int n = real.getPages().size();
            StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Kids [");
            for (int i = 0; i < n; i++) pdf.append(i + 3).append(" 0 R ");
            pdf.append("] /Count ").append(n).append(" >> endobj\n");
            for (int i = 0; i < n; i++) pdf.append(i + 3).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >> endobj\n");
            // The same charset as read(), so the bytes and the text compared there agree.
            out.write(pdf.append("trailer << /Root 1 0 R >>\n%%EOF\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    // Read by waitFor conditions. After the first month loads it is 1, and each month change adds
    // one.
    private final AtomicInteger loads = new AtomicInteger();

    // A public onEvent method is what EventBus 2 registers for this event type.
    public void onEvent(TripReportActivity.TripsLoadedEvent e) {
        loads.incrementAndGet();
    }

    @After
    public void tearDown() {
        // The default bus outlives the test, so this instance must stop counting before the next
        // test registers its own.
        EventBus.getDefault().unregister(this);
        closeAll();
    }

    /** The days of the month with a trip, as the seed makes them (the trip in progress included). */
    private static long startOf(int[] trip) {
        long now = System.currentTimeMillis();
        // Midnight UTC today, minus the days, plus the minutes. For {5, 1065}, that is 17:45 UTC
        // five days ago.
        return now - now % 86400000L - trip[0] * 86400000L + trip[1] * 60000L;
    }

    // Each start is converted to a date in the system zone, so a UTC start near midnight can fall
    // on a neighbouring local day. Only dates in the given month are kept, and the TreeSet merges
    // days with several trips.
    private static Set<LocalDate> tripDays(YearMonth month) {
        List<Long> starts = new ArrayList<>();
        for (int[] t : DRIVER_TRIPS) starts.add(startOf(t));
        // The trip in progress counts too, although it has no end.
        starts.add(System.currentTimeMillis() - IN_PROGRESS_MINUTES * 60000L);
        Set<LocalDate> days = new TreeSet<>();
        for (long s : starts) {
            LocalDate d = Instant.ofEpochMilli(s).atZone(ZoneId.systemDefault()).toLocalDate();
            if (YearMonth.from(d).equals(month)) days.add(d);
        }
        return days;
    }

    // Breadth-first walk: children are appended to the list being iterated, so the whole view tree
    // is visited without recursion.
    private static Set<LocalDate> enabledCalendarDays(ViewGroup calendar) {
        Set<LocalDate> days = new TreeSet<>();
        List<View> all = new ArrayList<>();
        all.add(calendar);
        for (int i = 0; i < all.size(); i++) {
            View v = all.get(i);
            if (v instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) all.add(((ViewGroup) v).getChildAt(c));
            // Day cells carry the calendar library's threeten LocalDate as tag. Its ISO toString
            // parses straight into java.time, and only enabled, visible cells count.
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
        // Each day view is built fresh (null convertView). An empty day returns false, so waitFor
        // retries until the rows are filled.
        for (int d = 0; d < report.adapter.getCount(); d++) {
            ViewGroup trips = report.adapter.getView(d, null, report.binding.list).findViewById(R.id.list);
            if (trips.getChildCount() == 0) return false;
            for (int i = 0; i < trips.getChildCount(); i++) {
                View v = trips.getChildAt(i);
                Trip t = (Trip) v.getTag();
                // Latitudes are compared exactly. A trip whose stop latitude equals its start
                // expects the fallback text in both address fields.
                String where = t.getStartLatitude() != t.getStopLatitude() ? "Via del Corso, 101, Roma" : "Unknown address";
                String time = "\\d\\d:\\d\\d:\\d\\d";
                // Incomplete trips show one time and skip distance and score. Complete ones need
                // "start - stop", a distance such as "12.3 Km" or "12,3 Km", and a score such as
                // "87/100".
                if (!text(v, R.id.address_start_text).equals(where) || !text(v, R.id.address_stop_text).equals(where)
                        || !text(v, R.id.time_text).matches(t.isIncomplete() ? time : time + " - " + time)
                        || !t.isIncomplete() && !(text(v, R.id.distance_text).matches("\\d+[.,]\\d Km")
                        && text(v, R.id.score_value).matches("\\d+/100")))
                    return false;
            }
        }
        return true;
    }

    private static String read(File f) {
        try {
            // An absent file reads as "", so polling before the PDF is written returns false
            // instead of throwing.
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1) : "";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private TripReportActivity openReport() throws Exception {
        logIn("driver", "Dr1ver!pw");
        // Registered before the screen opens, so the first month's load is counted.
        EventBus.getDefault().register(this);
        return openFromMenu("TripReportModule");
    }

    @Test
    public void tripsOfTheMonthByDayAndMonthChange() throws Exception {
        TripReportActivity report = openReport();
        // An array so the waitFor lambdas can read the month the loop keeps changing.
        YearMonth[] m = {YearMonth.now()};
        // The current month and four earlier ones. Iteration back waits for back+1 loads; for
        // example, back=2 waits until loads reaches 3.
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
                // One adapter item per day with trips.
                assertEquals(expected.size(), report.adapter.getCount());
                waitFor("trip rows of " + m[0], () -> tripRowsShown(report));
            }
            // the calendar's previous-month arrow loads the month before
            m[0] = m[0].minusMonths(1);
            // After five clicks the sixth load is pending, which the wait above the next call
            // checks for.
            previousMonth(report);
        }

        // the month a year back (shown for contracts older than a year) has the number of the
        // month with the trip in progress, not its trip
        waitFor("trips of " + m[0], () -> loads.get() > 5);
        // Loads from local midnight a year ago. It is the seventh load, hence the wait for more
        // than 6.
        report.loadTrips(null, Date.from(LocalDate.now().minusYears(1).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        waitFor("trips of a year back", () -> loads.get() > 6);
        assertEquals(View.VISIBLE, report.binding.txtNoTripMessage.getVisibility());
    }

    private static void previousMonth(TripReportActivity report) {
        // The arrow is found by position: first child of the calendar's first child.
        report.binding.calendar.setVisibility(View.VISIBLE);
        ((ViewGroup) report.binding.calendar.getChildAt(0)).getChildAt(0).performClick();
    }

    // Searches every day's rows by the Trip tag's id. With no match the test fails naming the id.
    private static View tripItem(TripReportActivity report, long tripId) {
        for (int d = 0; d < report.adapter.getCount(); d++) {
            ViewGroup trips = report.adapter.getView(d, null, report.binding.list).findViewById(R.id.list);
            for (int i = 0; i < trips.getChildCount(); i++)
                if (((Trip) trips.getChildAt(i).getTag()).getTripId() == tripId) return trips.getChildAt(i);
        }
        throw new AssertionError("no row for trip " + tripId);
    }

    private TripDetailActivity openTrip302(TripReportActivity report, boolean snapToRoads) throws Exception {
        // the settings' snap-to-roads switch
        Prefs.getAppPrefs().setBoolean(Prefs.SNAP_TO_ROADS_KEY, snapToRoads).save();
        tripItem(report, 302).performClick();
        // Under Robolectric the click only records the intent. start() builds the screen and adds
        // it to the ones closed in tearDown.
        TripDetailActivity detail = (TripDetailActivity) start(shadowOf(report).getNextStartedActivity());
        // The route is done once the map exists, a polyline is on it and the progress dialog
        // fragment is gone.
        waitFor("route", () -> detail.map != null && !onMap(detail.map, "shapes").isEmpty()
                && detail.getSupportFragmentManager().findFragmentByTag("progress_dialog") == null);
        return detail;
    }

    private TripReportActivity openMonthOf302() throws Exception {
        TripReportActivity report = openReport();
        // Exactly one load: the current month.
        waitFor("trips", () -> loads.get() == 1);
        // Trip 302 starts five days ago. Early in a month, for example on the 3rd, that day is in
        // the previous month, so the report goes back one month and waits for the second load.
        if (!YearMonth.from(Instant.ofEpochMilli(startOf(DRIVER_TRIPS[1])).atZone(ZoneId.systemDefault())).equals(YearMonth.now())) {
            previousMonth(report);
            waitFor("trips", () -> loads.get() == 2);
        }
        return report;
    }

    @Test
    public void tripDetailPanelRouteAndEvents() throws Exception {
        TripReportActivity report = openMonthOf302();

        TripDetailActivity detail = openTrip302(report, true);
        assertFalse(text(detail.getWindow().getDecorView(), R.id.trip_date).isEmpty());
        View panel = detail.getWindow().getDecorView();
        assertTrue(text(panel, R.id.trip_time).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(text(panel, R.id.duration_value).length() > 0);
        assertTrue(text(panel, R.id.distance_value).matches("\\d+[.,]\\d Km"));
        // Only a maximum speed from 100.0 to 199.9 km/h passes.
        assertTrue(text(panel, R.id.max_speed_value).matches("1\\d\\d[.,]\\d km/h"));
        assertTrue(text(panel, R.id.average_speed_value).matches("\\d+[.,]\\d km/h"));
        assertTrue(text(panel, R.id.kpi_score).matches("\\d+/100"));
        ViewGroup kpis = panel.findViewById(R.id.list);
        assertEquals(3, kpis.getChildCount());   // speeding, braking, night: the overall score is the row above
        assertTrue(((DotsView) kpis.getChildAt(0).findViewById(R.id.kpi_dots)).getScore() > 0);
        List<Polyline> snapped = onMap(detail.map, "shapes");
        List<Marker> ends = onMap(detail.map, "markers");
        // The first two markers must be Start then End, in that order.
        assertEquals(List.of("Start", "End"), List.of(ends.get(0).getTitle(), ends.get(1).getTitle()));

        // The report screen is still open, so the same trip is opened again, this time with the
        // switch off.
        TripDetailActivity raw = openTrip302(report, false);
        List<Polyline> track = onMap(raw.map, "shapes");
        // the stand-in snaps each point onto itself and adds the midpoint of each leg
        assertEquals(2 * track.get(0).getPoints().size() - 1, snapped.get(0).getPoints().size());
        // Before the events button is tapped, only the two end markers are on the map.
        assertEquals(2, onMap(raw.map, "markers").size());
        Button events = raw.findViewById(R.id.btEventMap);
        assertEquals(View.VISIBLE, events.getVisibility());
        events.performClick();
        waitFor("event markers", () -> onMap(raw.map, "markers").stream().anyMatch(mk -> "Overspeeding Events".equals(((Marker) mk).getTitle())));
    }

    @Test
    public void exportMonthAsPdf() throws Exception {
        TripReportActivity report = openMonthOf302();
        // a cancelled picker leaves nothing open: the next export asks again
        report.binding.tripToPdfButton.performClick();
        // The picker is started asynchronously, hence the polling.
        waitFor("document picker", () -> shadowOf(report).peekNextStartedActivityForResult() != null);
        Intent pick = shadowOf(report).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        shadowOf(report).receiveResult(pick, Activity.RESULT_CANCELED, null);
        report.binding.tripToPdfButton.performClick();
        waitFor("document picker", () -> shadowOf(report).peekNextStartedActivityForResult() != null);
        pick = shadowOf(report).getNextStartedActivityForResult().intent;
        // The suggested file name is checked only for its extension.
        assertTrue(pick.getStringExtra(Intent.EXTRA_TITLE).endsWith(".pdf"));

        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.pdf");
        // A file Uri in the cache dir, so read() can see what the screen writes through it.
        shadowOf(report).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        // "%%EOF\n" is the last text PlainPdfDocument writes, so the file is complete.
        waitFor("PDF written", () -> read(pdf).endsWith("%%EOF\n"));
        // ten trips a page
        int trips = 0;
        for (int d = 0; d < report.adapter.getCount(); d++)
            trips += ((ViewGroup) report.adapter.getView(d, null, report.binding.list).findViewById(R.id.list)).getChildCount();
        // Ceiling of trips/10: 3 trips give (3+9)/10 = 1 page, and 11 trips give 2.
        assertTrue(read(pdf).startsWith("%PDF-") && read(pdf).contains("/Count " + (trips + 9) / 10 + " "));

        // a month whose trips all lack their dates offers no export
        EventBus.getDefault().post(new TripReportActivity.TripsLoadedEvent(List.of(new Trip())));
        // Asserted straight after post with no idle, so the screen's handling must run within
        // post.
        assertEquals(View.GONE, report.binding.tripToPdfButton.getVisibility());
    }
}
