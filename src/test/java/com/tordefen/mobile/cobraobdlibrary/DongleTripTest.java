package com.tordefen.mobile.cobraobdlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.tordefen.mobile.cobraobdlibrary.models.Record;
import com.tordefen.mobile.cobraobdlibrary.models.Trip;
import com.tordefen.mobile.cobraobdlibrary.models.TripEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.dongle.ShadowDongleDevice;
import stubs.dongle.ShadowDongleSocket;

/** Job 3: a trip the dongle recorded is read record by record, kept as Trip and uploaded. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PairedDongleApp.class, shadows = {ShadowDongleDevice.class, ShadowDongleSocket.class})
public class DongleTripTest {

    private final ObdTestSupport obd = new ObdTestSupport();

    @After
    public void tearDown() {
        obd.stop();
    }

    @Test
    public void recordedTripIsReadDeletedKeptAndUploaded() throws Exception {
        obd.start();
        // departure, two updates of 1.5 km each 5 minutes, arrival
        long start = System.currentTimeMillis() - 20 * 60000;
        int tripId = obd.dongle.recordTrip(start, 45.4642, 9.19, 2, 1500, 300, 60);
        obd.runStartedServices();

        // Four records: departure, two updates and arrival; four deletions and an empty queue mean
        // each record was read and removed from the dongle.
        ObdTestSupport.waitFor("the records read", 20000, () -> obd.dongle.deletedRecords == 4);
        assertEquals(0, obd.dongle.queuedRecords());
        ObdTestSupport.waitFor("the trip uploaded", 30000, () -> tripMessages().size() == 4);

        List<String> sent = tripMessages();
        String[] types = {"D", "t", "t", "A"};
        // Each message needs "tri" as its fourth field, then the trip id in lower-case hex (a trip
        // id of 26 would appear as 1a), one more field, then the event type, in the order D, t, t,
        // A.
        for (int i = 0; i < 4; i++)
            assertTrue(sent.get(i), sent.get(i).matches("e=[^,]+,[^,]+,tri," + Integer.toHexString(tripId) + ",[^,]+," + types[i] + ",.*"));

        Trip trip = CobraOBDLibrary.getInstance().getTripRecord(tripId, 0, false);
        // 30 is 3000 m, twice the 1500 m per update; 900 s is three 300 s intervals from departure
        // to arrival.
        assertEquals(30, trip.getTotalDistance());   // hundreds of meters
        assertEquals(900, trip.getTotalTime());      // seconds
        List<TripEvent> events = new Select().from(TripEvent.class).where("trip_id = ?", tripId).orderBy("Id").execute();
        assertEquals(4, events.size());
        assertEquals("A", events.get(3).getTripEventType());
        // The first event's time may differ from start by up to 125 ms.
        assertEquals(start, events.get(0).getTrip_timestamp(), 125);   // the dongle's clock counts past 2^31 ticks
        assertTrue(new Select().from(Record.class).execute().isEmpty());

        // the dongle unpowered before the arrival: the current trip is terminated once
        new Delete().from(TripEvent.class).where("event_type = 'A'").execute();
        // With its arrival event deleted, the trip is expected to be the current one, so
        // terminateTrip can end it.
        Trip current = CobraOBDLibrary.getInstance().getCurrentTrip();
        assertTrue(CobraOBDLibrary.getInstance().terminateTrip(current));
        assertFalse(CobraOBDLibrary.getInstance().terminateTrip(current));
        // clearing the trips removes them all
        CobraOBDLibrary.getInstance().deleteAllTrips();
        assertTrue(new Select().from(Trip.class).execute().isEmpty());
    }

    // Keeps the back-end's messages for the serial that contain ",tri,", in their order, which the
    // type checks rely on.
    private List<String> tripMessages() {
        List<String> trips = new ArrayList<>();
        for (String m : obd.server.obdMessages(ObdTestSupport.SERIAL)) if (m.contains(",tri,")) trips.add(m);
        return trips;
    }
}
