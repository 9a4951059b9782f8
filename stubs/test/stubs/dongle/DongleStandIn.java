/*
 * Stand-in for the OBD Bluetooth dongle (a device these machines lack). It is paired with the phone
 * through Robolectric's Bluetooth shadows (a bonded device on the adapter) and reached over the RFCOMM
 * socket that ShadowDongleDevice hands out. It answers the frames the app's OBD library sends (0x80,
 * frame, 0xFF; a frame is start byte 0x77 or 0x76, length, command id, body, sum checksum) from a
 * small state of its own: memory (serial number, versions, VIN, key, service mode, bond table), the
 * PIN of the login write, live values for the polls and the recorded trip records, removed one by
 * one as the app deletes them. Each reply goes out in one write: frame with its status byte before
 * the checksum, then the 0xFF pad byte. Sync lines tell the app when to log in and when the dongle
 * is ready for commands.
 */
package stubs.dongle;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public final class DongleStandIn {

    // memory of the dongle
    static final long SERIAL = 0xFFFF0014L, HW_VERSION = 0xFFFF0028L, KEY = 0xFFFF0100L;
    static final long FW_VERSION = 0xF8000000L, BL_VERSION = 0xF8000010L, ER_VERSION = 0xF8000030L,
            ER_BL_VERSION = 0xF8000040L, BT_VERSION = 0xF8000050L, BT_BL_VERSION = 0xF8000060L;
    static final long CONFIG = 0xF8000300L, VIN = 0xF8000317L, SERVICE_MODE = 0xF800032BL, PROTOCOL = 0xF8000344L;
    static final long BOND_TABLE = 0xF8000400L, BT_ADDRESS = 0xF8000F00L, BOND_INDEX = 0xF8000F0CL;
    static final long LOGIN = 0xF0000000L;

    // reply status
    static final int OK = 0, FAILED = 1, NOT_LOGGED_IN = 3, WRONG_PIN = 5, EMPTY = 7;

    // 125 ms ticks of the dongle's clock count from 2010-01-01 UTC
    private static final long EPOCH = 1262304000000L;

    private static final Map<String, DongleStandIn> DONGLES = new ConcurrentHashMap<>();

    public final String name, address;
    private final String pin;
    private final Map<Long, Byte> memory = new HashMap<>();
    private final Deque<byte[]> records = new ArrayDeque<>();
    private int readIndex;
    private int tripId, tripRecordIndex, tripMileage, tripMaxSpeed, speed;
    private int mileage = 81500;
    private int batteryMillivolts = 12400;
    private boolean ignition;
    private volatile Session session;

    // what the dongle saw
    public volatile int logins, polls, deletedRecords;

    private DongleStandIn(String name, String address, String serial, String pin, byte[] key) {
        this.name = name;
        this.address = address;
        this.pin = pin;
        put(SERIAL, text(serial, 20));
        put(HW_VERSION, text("3M1070ADA2", 20));
        put(FW_VERSION, text("3M1070APP0V315", 16));
        put(BL_VERSION, text("3M1070BL0V102", 16));
        put(ER_VERSION, text("2.1.07", 16));
        put(ER_BL_VERSION, text("1.0.03", 16));
        put(BT_VERSION, text("BT4.2.11", 16));
        put(BT_BL_VERSION, text("BTBL1.0.2", 16));
        put(VIN, text("WVWZZZAUZHW123456", 20));
        put(SERVICE_MODE, new byte[] {1});
        put(PROTOCOL, new byte[] {1});
        put(KEY, key);
        put(BT_ADDRESS, text(address.replace(":", ""), 12));
        put(BOND_INDEX, new byte[] {0});
    }

    /**
     * A dongle in range of the phone and paired with it: the adapter is on and lists it among its
     * bonded devices. Its key is the one it shares with the back-end.
     */
    public static DongleStandIn install(String name, String address, String serial, String pin, byte[] key) {
        DongleStandIn d = new DongleStandIn(name, address, serial, pin, key);
        DONGLES.put(address, d);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // the phone in the first entry of the dongle's bond table
        byte[] entry = new byte[32];
        System.arraycopy(text("Phone", 16), 0, entry, 0, 16);
        System.arraycopy(text("020000000000", 12), 0, entry, 16, 12);
        entry[28] = 1;
        d.put(BOND_TABLE, entry);
        return d;
    }

    static DongleStandIn at(String address) {
        return DONGLES.get(address);
    }

    /** Takes every dongle out of range, ending their links. */
    public static void removeAll() {
        for (DongleStandIn d : DONGLES.values()) {
            Session s = d.session;
            if (s != null) s.end();
        }
        DONGLES.clear();
    }

    public synchronized int queuedRecords() {
        return records.size();
    }

    /** The car driven at this speed with the engine on (0 km/h: ignition off), as the next polls report it. */
    public synchronized void drive(int kmh) {
        speed = kmh;
        ignition = kmh > 0;
    }

    public String serialNumber() {
        return new String(get(SERIAL, 20), StandardCharsets.US_ASCII).trim();
    }

    /**
     * Records a trip as the dongle does while driving: a departure, an update every step and an
     * arrival record, each at its time, position and totals. Returns the trip id.
     */
    public synchronized int recordTrip(long startMillis, double lat, double lon, int steps, int metersPerStep, int secondsPerStep, int kmh) {
        tripId++;
        tripRecordIndex = 0;
        tripMileage = 0;
        tripMaxSpeed = 0;
        int idle = 0;
        for (int i = 0; i <= steps + 1; i++) {
            int type = i == 0 ? 0 : i == steps + 1 ? 2 : 1;
            if (i > 0 && type == 1) {
                tripMileage += metersPerStep / 100;  // hundreds of meters
                mileage += metersPerStep / 1000;
                lat += metersPerStep / 111_320.0;
                tripMaxSpeed = Math.max(tripMaxSpeed, kmh);
            }
            long time = startMillis + (long) i * secondsPerStep * 1000L;
            records.add(record(type, time, type == 1 ? kmh : 0, tripRecordIndex++, idle, i * secondsPerStep, lat, lon));
        }
        return tripId;
    }

    // ------------------------------------------------------------------------------------------
    // records

    private byte[] record(int type, long time, int kmh, int recordIndex, int idle, int engineSeconds, double lat, double lon) {
        byte[] r = new byte[128];
        r[0] = 2;                                   // format 2: 32 bits of validity flags
        le(r, 1, 0x1FEFFL, 4);                      // every field valid but the crash index
        r[5] = (byte) type;
        le(r, 6, ticks(time), 4);
        r[10] = (byte) status();
        r[11] = (byte) kmh;
        le(r, 12, mileage, 3);
        le(r, 15, tripId, 3);
        le(r, 18, recordIndex, 2);
        r[20] = (byte) tripMaxSpeed;
        r[22] = 0;                                  // max speed step
        le(r, 23, idle, 2);
        le(r, 25, engineSeconds, 3);
        le(r, 28, tripMileage, 2);
        System.arraycopy(compactNav(time, lat, lon, kmh), 0, r, 30, 19);
        le(r, 69, ticks(time), 4);
        System.arraycopy(get(VIN, 17), 0, r, 75, 17);
        return r;
    }

    /** A GPS fix in the compact layout: 152 bits, most significant first. */
    private static byte[] compactNav(long time, double lat, double lon, int kmh) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(time);
        long[][] fields = {
                {1, 1}, {c.get(Calendar.DAY_OF_MONTH), 5}, {c.get(Calendar.MONTH) + 1, 4}, {c.get(Calendar.YEAR) - 2000, 7},
                {c.get(Calendar.HOUR_OF_DAY), 5}, {c.get(Calendar.MINUTE), 6}, {c.get(Calendar.SECOND), 6},
                {Math.round(lat * 100000) + 9000000, 25}, {Math.round(lon * 100000) + 18000000, 26},
                {Math.round(kmh / 1.609 * 2), 9}, {0, 9}, {120 + 1000, 14}, {0, 24}, {0, 1}, {8, 5}, {1, 1}, {1, 1}, {1, 1}, {0, 2}};
        byte[] out = new byte[19];
        int bit = 0;
        for (long[] f : fields) {
            for (int i = (int) f[1] - 1; i >= 0; i--, bit++) {
                if (((f[0] >> i) & 1) != 0) out[bit / 8] |= (byte) (0x80 >> (bit % 8));
            }
        }
        return out;
    }

    private static long ticks(long millis) {
        return (millis - EPOCH) / 125;
    }

    private int status() {
        int s = 0;
        if (ignition) s |= 0x03;                    // key on, engine on
        if ((get(SERVICE_MODE, 1)[0] & 1) != 0) s |= 0x04;   // service active
        return s;                                   // plugged, OBD, ER, link, battery, memory ok
    }

    // ------------------------------------------------------------------------------------------
    // frames

    private synchronized byte[] answer(int start, int id, byte[] f, Session s) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int result = OK;
        if (start == 0x76) {
            if (!s.loggedIn) result = NOT_LOGGED_IN;
            else if (id == 0x20 || id == 0x22) body.write(new byte[87], 0, 87);  // attitude and snapshot all zero
            else result = FAILED;
            return frame(0x76, id, body.toByteArray(), result);
        }
        long address = f.length >= 7 ? (f[3] & 0xFFL) | (f[4] & 0xFFL) << 8 | (f[5] & 0xFFL) << 16 | (f[6] & 0xFFL) << 24 : 0;
        if (id == 5 && address == LOGIN) {
            int n = f[7] & 0xFF;
            String user = new String(f, 8, 16, StandardCharsets.US_ASCII).trim();
            String code = new String(f, 8 + 16, n - 16, StandardCharsets.US_ASCII).trim();
            if (user.equals("user") && code.equals(pin)) {
                s.loggedIn = true;
                logins++;
            } else {
                result = WRONG_PIN;
            }
            body.write(f, 3, 4);
            body.write(0);
            return frame(0x77, id, body.toByteArray(), result);
        }
        if (!s.loggedIn) return frame(0x77, id, new byte[0], NOT_LOGGED_IN);
        switch (id) {
            case 1: {   // poll
                polls++;
                byte[] p = new byte[64];
                le(p, 0, readIndex, 2);
                le(p, 2, readIndex + records.size(), 2);
                le(p, 4, tripId, 4);
                le(p, 8, tripRecordIndex, 2);
                le(p, 10, tripMileage, 2);
                p[12] = (byte) tripMaxSpeed;
                le(p, 13, mileage, 4);
                p[17] = (byte) speed;
                le(p, 18, batteryMillivolts, 2);
                System.arraycopy(get(VIN, 20), 0, p, 20, 20);
                le(p, 40, status(), 2);
                return frame(0x77, id, p, OK);
            }
            case 2: {   // get record
                if (records.isEmpty()) return frame(0x77, id, new byte[0], EMPTY);
                byte[] p = new byte[132];
                le(p, 0, readIndex, 2);
                le(p, 2, readIndex + records.size(), 2);
                System.arraycopy(records.peekFirst(), 0, p, 4, 128);
                return frame(0x77, id, p, OK);
            }
            case 3: {   // delete record
                if (records.pollFirst() != null) {
                    readIndex = (readIndex + 1) & 0xFFFF;
                    deletedRecords++;
                }
                byte[] p = new byte[4];
                le(p, 0, readIndex, 2);
                le(p, 2, readIndex + records.size(), 2);
                return frame(0x77, id, p, OK);
            }
            case 4: {   // read memory
                int n = f[7] & 0xFF;
                body.write(f, 3, 5);
                body.write(get(address, n), 0, n);
                return frame(0x77, id, body.toByteArray(), OK);
            }
            case 5: {   // write memory
                int n = f[7] & 0xFF;
                byte[] data = new byte[n];
                System.arraycopy(f, 8, data, 0, n);
                put(address, data);
                body.write(f, 3, 4);
                body.write(0);
                return frame(0x77, id, body.toByteArray(), OK);
            }
            case 6: {   // erase memory
                long count = (f[7] & 0xFFL) | (f[8] & 0xFFL) << 8 | (f[9] & 0xFFL) << 16 | (f[10] & 0xFFL) << 24;
                for (long a = 0; a < count; a++) memory.remove((address + a) & 0xFFFFFFFFL);
                body.write(f, 3, 8);
                return frame(0x77, id, body.toByteArray(), OK);
            }
            default:
                return frame(0x77, id, new byte[0], FAILED);
        }
    }

    /** start, length, id, body, status, checksum, then the pad byte. */
    private static byte[] frame(int start, int id, byte[] body, int status) {
        byte[] r = new byte[body.length + 6];
        r[0] = (byte) start;
        r[1] = (byte) (body.length + 2);
        r[2] = (byte) id;
        System.arraycopy(body, 0, r, 3, body.length);
        r[body.length + 3] = (byte) status;
        int sum = 0;
        for (int i = 0; i < body.length + 4; i++) sum += r[i] & 0xFF;
        r[body.length + 4] = (byte) sum;
        r[body.length + 5] = (byte) 0xFF;
        return r;
    }

    // ------------------------------------------------------------------------------------------
    // the link

    /** Called when the app connects its socket to the dongle: the dongle starts talking on it. */
    synchronized void connected(ByteQueue fromApp, ByteQueue toApp) {
        if (session != null) session.end();
        session = new Session(fromApp, toApp);
        session.start();
    }

    private final class Session extends Thread {
        final ByteQueue fromApp, toApp;
        boolean loggedIn;

        Session(ByteQueue fromApp, ByteQueue toApp) {
            super("dongle-" + address);
            setDaemon(true);
            this.fromApp = fromApp;
            this.toApp = toApp;
        }

        void end() {
            fromApp.close();
            toApp.close();
        }

        @Override
        public void run() {
            try {
                send("Wait for authentication\r\n".getBytes(StandardCharsets.US_ASCII));
                while (true) {
                    int b = next();
                    if (b < 0) return;
                    if (b != 0x80) continue;               // wait for a command
                    int start = next(), len = next();
                    if (start < 0 || len < 0) return;
                    byte[] f = new byte[len + 3];
                    f[0] = (byte) start;
                    f[1] = (byte) len;
                    for (int i = 2; i < f.length; i++) {
                        int x = next();
                        if (x < 0) return;
                        f[i] = (byte) x;
                    }
                    int sum = 0;
                    for (int i = 0; i < f.length - 1; i++) sum += f[i] & 0xFF;
                    if ((byte) sum != f[f.length - 1] || (start != 0x77 && start != 0x76)) continue;  // not a frame
                    boolean wasLoggedIn = loggedIn;
                    send(answer(start, f[2] & 0xFF, f, this));
                    if (loggedIn && !wasLoggedIn) {
                        Thread.sleep(100);
                        send("Wait for command\r\n".getBytes(StandardCharsets.US_ASCII));
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the link is gone
            } finally {
                end();
            }
        }

        private int next() throws IOException {
            byte[] one = new byte[1];
            int n;
            while ((n = fromApp.read(one, 0, 1, 1000)) == 0) {
                if (DONGLES.get(address) != DongleStandIn.this) return -1;   // out of range
            }
            return n < 0 ? -1 : one[0] & 0xFF;
        }

        private void send(byte[] b) throws IOException {
            toApp.write(b, 0, b.length);
        }
    }

    // ------------------------------------------------------------------------------------------
    // memory

    private void put(long address, byte[] data) {
        for (int i = 0; i < data.length; i++) memory.put((address + i) & 0xFFFFFFFFL, data[i]);
    }

    private byte[] get(long address, int n) {
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            Byte b = memory.get((address + i) & 0xFFFFFFFFL);
            out[i] = b == null ? (byte) 0xFF : b;
        }
        return out;
    }

    private static byte[] text(String s, int size) {
        byte[] out = new byte[size];
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, out, 0, Math.min(size, b.length));
        return out;
    }

    private static void le(byte[] a, int off, long v, int n) {
        for (int i = 0; i < n; i++) a[off + i] = (byte) (v >> (8 * i));
    }
}
