/*
 * Tests the speed alert list, its detail editor and the module's widget against a BackendServer
 * with device D-1001 and its configurations. Each alert is a configuration whose C_ALERT_SPEED
 * property holds the speed in mph, while the screens show and step speeds in the Prefs unit, so
 * tests find alerts by the stored mph value through alert(). The device reports one alert speed,
 * read as speedLimitSpeed after loadUserContracts, so switching alerts is checked on both the
 * configuration and the device. start either uses the default seed or writes an edited copy to a
 * temp file and points the app's stored server addresses at it, and stop ends the server after
 * each test.
 */
package com.tordefen.mobile.speedalertmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.VodafoneSwitch;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Configuration;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.Property;
import com.tordefen.mobile.cobraserverlibrary.models.PropertyList;
import com.tordefen.svr.AppTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import stubs.server.BackendServer;

/** Speed alerts, from a logged-in start against the back-end stand-in (user: C-1001, device D-1001, alert "Motorway" 80 mph). */
@RunWith(RobolectricTestRunner.class)
public class SpeedAlertTest {

    /**
     * The device every configuration call targets.
     */
    private static final String DEVICE = "D-1001";
    /**
     * Set by start, so every test must call start before stop runs.
     */
    private BackendServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void listsAlertsBySpeedInTheSettingsUnit() throws Exception {
        startWithCityAlert();
        // Rows are ordered by speed and converted from the stored mph: 31 mph shows as 50 km/h and
        // 80 mph as 130 km/h.
        assertEquals(List.of("50 km/h", "130 km/h"), rows(open()));

        Prefs.getAppPrefs().setDistanceUnits(Prefs.UNITS_MILES).save();
        // With miles set, the same alerts show their stored mph values.
        assertEquals(List.of("30 mph", "80 mph"), rows(open()));

        Prefs.getAppPrefs().setCurrrentContractIndex(1).save();   // the OBD contract has no alerts
        SpeedAlertActivity empty = open();
        // The empty state shows its text and the list has no rows.
        assertTrue(empty.findViewById(R.id.txtNoSpeedAlertPresent).isShown());
        assertEquals(0, ((ListView) empty.findViewById(R.id.listView)).getCount());
    }

    @Test
    public void addsAnActiveAlertOrRefusesAnExistingSpeed() throws Exception {
        start(null);
        SpeedAlertActivityDetail d = add(4);   // 50 + 4 steps of 5 = 70 km/h
        // Switching on in the detail before saving makes the new alert active.
        d.findViewById(com.tordefen.mobile.appframework.R.id.switch_view).performClick();
        d.findViewById(R.id.speed_alert_save).performClick();
        // The detail finishes once the save has completed.
        waitUntil(d::isFinishing);
        Configuration added = alert(43);   // 70 km/h kept as 43 mph
        assertTrue(added.isActivated);
        // The device takes the speed of the alert just switched on, 43.
        assertEquals(43, deviceAlertSpeed(), 0);

        // The same four steps give 70 km/h again, the 43 mph that already exists, so the save is
        // refused with speed_exists and nothing is added.
        SpeedAlertActivityDetail again = add(4);
        again.findViewById(R.id.speed_alert_save).performClick();
        waitUntil(() -> dialog(again, "alert_dialog") != null);
        assertEquals(again.getString(R.string.speed_exists), dialog(again, "alert_dialog").getArguments().getString(CobraDialogFragment.ARG_CONTENT));
        assertEquals(3, lib().loadConfigurations(DEVICE).size());   // Motorway, the fence Home, the new one
    }

    @Test
    public void theCarGetsTheAddedAlertBesideOneOfTheSameLabel() throws Exception {
        start(null);
        PropertyList pl = new PropertyList();
        pl.addProperty(new Property("C_ALERT_SPEED", "45"));   // 45 mph, labelled "70" as the screen labels it
        // An inactive alert labelled "70" at 45 mph; the new alert with the same label must be
        // added beside it and not replace it.
        lib().addConfiguration(DEVICE, new Configuration(0, "70", false, false, pl));
        SpeedAlertActivityDetail d = add(4);   // 70 km/h, kept as 43 mph, labelled "70" too
        d.findViewById(com.tordefen.mobile.appframework.R.id.switch_view).performClick();
        d.findViewById(R.id.speed_alert_save).performClick();
        waitUntil(d::isFinishing);
        // Only the new 43 mph alert is on; the 45 mph one keeps its off state.
        assertEquals(List.of(true, false), List.of(alert(43).isActivated, alert(45).isActivated));
    }

    @Test
    public void switchesAndEditsAnAlertFromTheList() throws Exception {
        start(null);
        SpeedAlertActivity list = open();
        // Row 0 is the seeded Motorway alert; switching it on makes the device take 80.
        toggle(list, 0);
        waitUntil(() -> alert(80).isActivated && deviceAlertSpeed() == 80);

        SpeedAlertActivityDetail d = openRow(list, 0);
        // Each step is 5 km/h, so two steps down from 130 km/h give 120 km/h.
        d.findViewById(R.id.triangle_down).performClick();
        d.findViewById(R.id.triangle_down).performClick();   // 120 km/h, kept as 74 mph
        d.findViewById(R.id.speed_alert_save).performClick();
        waitUntil(d::isFinishing);
        assertTrue(alert(74).isActivated);
        assertEquals(74, deviceAlertSpeed(), 0);
        // The list now shows only the edited alert, in km/h.
        assertEquals(List.of("120 km/h"), rows(open()));

        // Switching the edited alert off also sets the device speed to 0.
        toggle(list, 0);
        waitUntil(() -> !alert(74).isActivated && deviceAlertSpeed() == 0);
    }

    @Test
    public void theCarHoldsOneSpeedSoOnlyTheAlertSwitchedOnLastIsOn() throws Exception {
        startWithCityAlert();
        toggle(open(), 0);   // City, 50 km/h
        waitUntil(() -> alert(31).isActivated);
        toggle(open(), 1);   // Motorway, 130 km/h
        // Switching Motorway on sends 80 to the device.
        waitUntil(() -> deviceAlertSpeed() == 80);
        SpeedAlertActivity list = open();
        // Read from a freshly opened list: City shows off once Motorway is on, because the device
        // holds one speed.
        assertEquals(List.of(false, true), List.of(switchOn(list, 0), switchOn(list, 1)));
    }

    @Test
    public void failedCommandAfterASpeedEditKeepsTheAlertOn() throws Exception {
        // The seed marks configuration 0 active and sets gsmOff on the second device entry, after
        // which the save ends in an alert dialog.
        start(seed -> {
            seed.getAsJsonArray("configurations").get(0).getAsJsonObject().addProperty("isActivated", true);
            seed.getAsJsonArray("devices").get(1).getAsJsonObject().addProperty("gsmOff", true);
        });
        SpeedAlertActivityDetail d = openRow(open(), 0);
        // One step up from the alert's speed, so the save sends a change.
        d.findViewById(R.id.triangle_up).performClick();
        d.findViewById(R.id.speed_alert_save).performClick();
        waitUntil(() -> dialog(d, "alert_dialog") != null);
        // After the failed command the stored configuration is still active.
        assertTrue(lib().loadConfigurations(DEVICE).get(0).isActivated);
    }

    @Test
    public void deletesOnlyAnAlertThatIsOff() throws Exception {
        start(null);
        SpeedAlertActivity list = open();
        toggle(list, 0);
        waitUntil(() -> alert(80).isActivated);
        SpeedAlertActivityDetail active = openRow(open(), 0);
        // Delete on an active alert asks to switch it off first and leaves the detail open.
        active.findViewById(R.id.speed_alert_delete).performClick();
        AppTestSupport.idle();
        assertEquals(active.getString(R.string.spd_ask_disable_before_delete), dialog(active, "alert").getArguments().getString(CobraDialogFragment.ARG_CONTENT));
        assertFalse(active.isFinishing());

        // list is reassigned to a new list screen so the toggle acts on current rows.
        toggle(list = open(), 0);
        waitUntil(() -> !alert(80).isActivated);
        SpeedAlertActivityDetail off = openRow(open(), 0);
        off.findViewById(R.id.speed_alert_delete).performClick();
        // Deleting the inactive alert removes its configuration and closes the detail.
        waitUntil(() -> alert(80) == null);
        assertTrue(off.isFinishing());
    }

    @Test
    public void widgetShowsTheActiveAlertSpeed() throws Exception {
        start(null);
        Context ctx = RuntimeEnvironment.getApplication();
        TextView state = widgetState(ctx);
        // The widget fills its state text asynchronously, so the test waits for any text first.
        waitUntil(() -> state.getText().length() > 0);
        assertEquals(ctx.getString(R.string.sa_no_set), state.getText().toString());

        // Switched on through the library rather than the screen; a new widget view then shows 130
        // Km/h for the 80 mph alert.
        Configuration c = alert(80);
        c.isActivated = true;
        lib().updateConfiguration(DEVICE, c);
        TextView active = widgetState(ctx);
        waitUntil(() -> active.getText().length() > 0);
        assertEquals("130 Km/h", active.getText().toString());
    }

    private static TextView widgetState(Context ctx) throws Exception {
        // Builds a fresh widget view on each call and returns its state text view.
        View v = CobraAppLib.getInstance(null).getModuleWithName("SpeedAlertModule").getWidget().getView(ctx, 0, 0);
        return v.findViewById(R.id.state);
    }

    /** Starts the stand-in (from its seed, changed by edit when given) and logs in as the login screen does. */
    private void start(Consumer<JsonObject> edit) throws Exception {
        if (edit == null) {
            server = AppTestSupport.startBackend();
        } else {
            // The seed path is relative, so it resolves against the working directory the tests
            // run in.
            JsonObject seed = JsonParser.parseString(Files.readString(Paths.get("stubs/server/seed.json"))).getAsJsonObject();
            edit.accept(seed);
            Path file = Files.createTempFile("seed", ".json");
            Files.writeString(file, seed.toString());
            // The server runs on the edited copy written to the temp file.
            server = BackendServer.start(0, file);
            Context ctx = RuntimeEnvironment.getApplication();   // the addresses as AppTestSupport.startBackend stores them
            // commit writes the addresses synchronously, so the configure call below already reads
            // them.
            ctx.getSharedPreferences("env_prefs", 0).edit().putString("SVR", server.svrUrl()).putString("SI", server.siUrl())
                    .putString("SI_STATAPI", server.statApiUrl()).putString("OAUTH", server.oauthUrl()).putString("env", "STUB").commit();
            lib().configure(ctx, false, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);
        }
        AppTestSupport.logIn("user", "Passw0rd!");
        // Every test begins in km/h, whatever unit an earlier test stored.
        Prefs.getAppPrefs().setDistanceUnits(Prefs.UNITS_KM).save();
    }

    /** Started, with a second alert "City" (31 mph, 50 km/h, off) beside the seeded "Motorway". */
    private void startWithCityAlert() throws Exception {
        start(null);
        PropertyList pl = new PropertyList();
        pl.addProperty(new Property("C_ALERT_SPEED", "31"));
        lib().addConfiguration(DEVICE, new Configuration(0, "City", false, false, pl));
    }

    private static CobraServerLibrary lib() {
        return CobraServerLibrary.getInstance();
    }

    /** The device's alert speed as the back-end reports it (device data). */
    private static double deviceAlertSpeed() throws Exception {
        // Contracts are reloaded on each call so the speed comes from the back-end and not from
        // the cached contract.
        lib().loadUserContracts(true, true);
        Contract c = lib().getUser().getContract(0);
        return c.speedLimitSpeed;
    }

    /** The device's configuration with this alert speed, or null. */
    private static Configuration alert(double speed) throws Exception {
        for (Configuration c : lib().loadConfigurations(DEVICE)) {
            Property p = c.propertyList.getProperty("C_ALERT_SPEED");
            // Compares doubles exactly; the speeds used here are whole numbers.
            if (p != null && p.getDoubleValue() == speed)
                return c;
        }
        return null;
    }

    /** Opens the module's screen as its menu item does and waits for the list. */
    private static SpeedAlertActivity open() throws Exception {
        // Opens the activity class the module registers, the one its menu item opens.
        Class<?> cls = CobraAppLib.getInstance(null).getModuleWithName("SpeedAlertModule").getActivityClass();
        SpeedAlertActivity a = (SpeedAlertActivity) AppTestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), cls));
        ListView lv = a.findViewById(R.id.listView);
        // The list is ready once its adapter is set and the progress dialog has gone.
        waitUntil(() -> lv.getAdapter() != null && dialog(a, "progress_dialog") == null);
        return a;
    }

    private static List<String> rows(SpeedAlertActivity a) {
        ListView lv = a.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        // Reads the speed text of each row laid out as a child of the list, in order.
        for (int i = 0; i < lv.getChildCount(); i++)
            rows.add(((TextView) lv.getChildAt(i).findViewById(R.id.speed)).getText().toString());
        return rows;
    }

    /**
     * Clicks the inner switch_view of the given laid-out row.
     */
    private static void toggle(SpeedAlertActivity a, int row) {
        ((ListView) a.findViewById(R.id.listView)).getChildAt(row).findViewById(com.tordefen.mobile.appframework.R.id.switch_view).performClick();
    }

    private static boolean switchOn(SpeedAlertActivity a, int row) {
        return ((VodafoneSwitch) ((ListView) a.findViewById(R.id.listView)).getChildAt(row).findViewById(R.id.enable_switch)).isChecked();
    }

    /**
     * Clicking a row starts the detail, which is launched from the intent the list started.
     */
    private static SpeedAlertActivityDetail openRow(SpeedAlertActivity a, int row) {
        ((ListView) a.findViewById(R.id.listView)).getChildAt(row).performClick();
        return (SpeedAlertActivityDetail) AppTestSupport.launch(shadowOf(a).getNextStartedActivity());
    }

    /** The add button, then steps up the speed picker's arrow. */
    private static SpeedAlertActivityDetail add(int steps) throws Exception {
        SpeedAlertActivity a = open();
        a.findViewById(R.id.add_speed_alert).performClick();
        // Each triangle_up click adds 5 km/h to the new alert's starting 50 km/h.
        SpeedAlertActivityDetail d = (SpeedAlertActivityDetail) AppTestSupport.launch(shadowOf(a).getNextStartedActivity());
        for (int i = 0; i < steps; i++)
            d.findViewById(R.id.triangle_up).performClick();
        return d;
    }

    /**
     * Null when no fragment with that tag is present.
     */
    private static DialogFragment dialog(androidx.fragment.app.FragmentActivity a, String tag) {
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Up to 100 rounds of idle plus 50 ms, about 5 s; an exception from the check fails the test
     * at once.
     */
    private static void waitUntil(Check condition) throws Exception {
        for (int i = 0; i < 100 && !condition.holds(); i++) {
            AppTestSupport.idle();
            Thread.sleep(50);
        }
        assertTrue(condition.holds());
    }

    /**
     * Lets conditions call library methods that throw checked exceptions, which BooleanSupplier
     * cannot.
     */
    private interface Check {
        boolean holds() throws Exception;
    }
}
