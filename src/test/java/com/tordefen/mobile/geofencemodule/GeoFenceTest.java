/*
 * Tests the geofence list and detail screens. setUp resets the app, starts a backend and logs in
 * for each test, and tearDown stops that backend. Tests open the list through the module's first
 * menu entry, find rows by their shown name and press their switches or buttons. They then check
 * both the screen and what the server reports through CobraServerLibrary for device D-1001. A
 * fence is stored as a configuration whose C_ZONE1_* properties hold two corners and a type.
 * Activating a fence copies its zone onto the contract, and turning it off clears the contract's
 * zone.
 */
package com.tordefen.mobile.geofencemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Configuration;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.Property;
import com.tordefen.mobile.cobraserverlibrary.models.PropertyList;
import com.tordefen.svr.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;


import stubs.server.BackendServer;

/** Geofences, opened from the menu item after logging in as "user" (car D-1001, fence "Home"). */
@RunWith(RobolectricTestRunner.class)
public class GeoFenceTest {

    /**
     * Application context, used to build intents, the module's widget and resource strings.
     */
    private Application app;
    /**
     * Backend started in setUp; each test gets its own and stops it in tearDown.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The reset comes before the backend starts and the login runs, so every test begins from
        // the same stored state.
        AppTestSupport.resetAppState();
        server = AppTestSupport.startBackend();
        AppTestSupport.logIn("user", "Passw0rd!");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 600 times, idling the main looper and sleeping 25 ms between checks (about 15 s
     * plus idle time). It then asserts the condition, so a timeout fails the test instead of
     * hanging it.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            AppTestSupport.idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    private GeoFenceActivity openList() throws Exception {
        MenuItem item = new GeoFenceModule().getMenuItems(app)[0];
        // Resolves the activity class the way the app does, by looking up the module named in the
        // menu item.
        Intent i = new Intent(app, CobraAppLib.getInstance(app).getModuleWithName(item.getModuleName()).getActivityClass());
        GeoFenceActivity a = (GeoFenceActivity) AppTestSupport.launch(i);
        // Waits until the fences are loaded and the fragment tagged "progress_dialog" has gone, so
        // rows can be read at once.
        await(() -> a.geoFences != null && a.getSupportFragmentManager().findFragmentByTag("progress_dialog") == null);
        return a;
    }

    /**
     * Scans only the ListView's current child views and throws AssertionError when no row shows
     * the name. active relies on that exception.
     */
    private static View row(GeoFenceActivity a, String name) {
        ListView list = a.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString()))
                return row;
        }
        throw new AssertionError("no row " + name);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void job1_listsFencesOrTheEmptyState() throws Exception {
        GeoFenceActivity a = openList();
        View home = row(a, "Home");
        assertEquals(a.getString(R.string.geofence_both), text(home, R.id.geofence_type_name));
        assertEquals(a.getString(R.string.geofence_inactive), text(home, R.id.geofence_status_name));
        // The map preview image is set later than the row text, so it gets its own wait.
        await(() -> ((ImageView) home.findViewById(R.id.map_image)).getDrawable() != null);   // the static map preview
        // the fence's box is 2.2 km high: its map shows a circle of 1.1 km around (45.07, 7.685)
        assertEquals(1, a.geoFences.size());
        // A tolerance of 1e-9 allows for rounding in the stored centre coordinates.
        assertEquals(45.07, a.geoFences.get(0).centerLat, 1e-9);
        assertEquals(7.685, a.geoFences.get(0).centerLng, 1e-9);
        assertEquals(View.GONE, a.findViewById(R.id.empty_message).getVisibility());

        // The second contract has no fences, so a freshly opened list must show the empty message
        // and hide the list.
        Prefs.getAppPrefs().setCurrrentContractIndex(1).save();   // the OBD car has no fences
        GeoFenceActivity empty = openList();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_message).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.list).getVisibility());
    }

    private static CobraServerLibrary lib() {
        return CobraServerLibrary.getInstance();
    }

    /** The current contract as device/{dev}/data reports it now. */
    private static Contract reloaded() throws Exception {
        return lib().loadUserContracts(false, false).get(0);
    }

    /**
     * Writes a fence straight to the server, not through the screen, so it already exists when the
     * list opens. Corner 1 is the north-west corner and corner 2 the south-east one, as job3 shows
     * by comparing nwLatitude with C_ZONE1_LAT_1 and seLongitude with C_ZONE1_LON_2.
     */
    private static void addFence(String name, double lat1, double lon1, double lat2, double lon2) throws Exception {
        PropertyList props = new PropertyList();
        props.addProperty(new Property("C_ZONE1_LAT_1", "" + lat1));
        props.addProperty(new Property("C_ZONE1_LON_1", "" + lon1));
        props.addProperty(new Property("C_ZONE1_LAT_2", "" + lat2));
        props.addProperty(new Property("C_ZONE1_LON_2", "" + lon2));
        props.addProperty(new Property("C_ZONE1_TYPE", "INPUT"));
        lib().addConfiguration("D-1001", new Configuration(0, name, false, false, props));
    }

    private static boolean active(GeoFenceActivity a, String name) {
        try {
            return a.getString(R.string.geofence_active).equals(text(row(a, name), R.id.geofence_status_name));
        } catch (AssertionError notListedYet) {
            return false;
        }
    }

    private static void toggle(GeoFenceActivity a, String name) {
        // The switch id comes from the app framework's resources, not from this module's own R.
        row(a, name).findViewById(com.tordefen.mobile.appframework.R.id.switch_view).performClick();
    }

    @Test
    public void job2_switchesOneFenceOnAtATime() throws Exception {
        addFence("Work", 45.10, 7.60, 45.09, 7.62);
        GeoFenceActivity a = openList();
        toggle(a, "Home");
        // Turning Home on must leave Work off: only one fence is active at a time.
        await(() -> active(a, "Home") && !active(a, "Work"));
        Contract c = reloaded();
        // Home's north-west latitude 45.08 and south-east longitude 7.70 enclose its centre
        // (45.07, 7.685). Its BOTH type also reached the contract.
        assertEquals(45.08, c.zone1Lat1, 1e-9);
        assertEquals(7.70, c.zone1Lon2, 1e-9);
        assertEquals("BOTH", c.zone1Type);

        toggle(a, "Work");
        await(() -> active(a, "Work") && !active(a, "Home"));
        assertEquals(45.10, reloaded().zone1Lat1, 1e-9);
        // Every configuration of the device is activated only when it is Work; the label is the
        // message when one fails.
        for (Configuration cfg : lib().loadConfigurations("D-1001"))
            assertEquals(cfg.label, cfg.label.equals("Work"), cfg.isActivated);

        // Switching off the active fence clears the list's current fence and removes the zone from
        // the contract.
        toggle(a, "Work");
        await(() -> !active(a, "Work") && a.currentGeoFence == null);
        assertNull(reloaded().zoneDefinitionExp);
    }

    private static GeoFenceDetailActivity follow(GeoFenceActivity list) throws Exception {
        // Takes the intent the list activity started, launches it and waits until its map is
        // ready.
        GeoFenceDetailActivity d = (GeoFenceDetailActivity) AppTestSupport.launch(shadowOf(list).getNextStartedActivity());
        await(() -> d.map != null);
        return d;
    }

    /** Moves and zooms the map as a gesture would; the fence follows once the camera rests. */
    private static void moveMap(GeoFenceDetailActivity d, double lat, double lng, float zoom) throws Exception {
        d.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
        // Idles twice so the fence has followed the camera before the caller reads its centre or
        // radius.
        AppTestSupport.idle();
        AppTestSupport.idle();
    }

    private static Configuration config(String name) throws Exception {
        for (Configuration c : lib().loadConfigurations("D-1001"))
            if (c.label.equals(name))
                return c;
        // Null means no configuration of the device has that label; job5 uses this to check a
        // deletion.
        return null;
    }

    private static String dialogText(GeoFenceDetailActivity d, String tag) {
        DialogFragment f = (DialogFragment) d.getSupportFragmentManager().findFragmentByTag(tag);
        MaterialDialog dialog = (MaterialDialog) f.getDialog();
        // Reads the message text of the MaterialDialog held by the dialog fragment with the given
        // tag.
        return ((TextView) dialog.getView().findViewById(com.afollestad.materialdialogs.R.id.md_text_message)).getText().toString();
    }

    @Test
    public void job3_createsAFence() throws Exception {
        GeoFenceActivity a = openList();
        a.findViewById(R.id.addgeofence).performClick();
        GeoFenceDetailActivity d = follow(a);
        // a new fence starts where the car is
        await(() -> d.carPosition != null && Math.abs(d.geoFence.centerLat - 45.0703) < 1e-6);

        moveMap(d, 45.10, 7.70, 21);   // zoomed in as far as allowed: 100 m
        assertEquals(100, d.geoFence.radius, 0.5);
        moveMap(d, 45.10, 7.70, 2);    // zoomed out as far as allowed: 2500 m
        assertEquals(2500, d.geoFence.radius, 0.5);
        // At zoom 14 the fence sits on the camera's target, and its radius falls strictly between
        // the two limits.
        moveMap(d, 45.10, 7.70, 14);
        assertEquals(45.10, d.geoFence.centerLat, 1e-9);
        assertTrue(d.geoFence.radius > 100 && d.geoFence.radius < 2500);

        EditText name = d.findViewById(R.id.name);
        // A blank name and a 21-character name are both rejected with the same toast.
        for (String bad : new String[] {" ", "A name of 21 letters!"}) {
            name.setText(bad);
            d.findViewById(R.id.save_btn).performClick();
            assertEquals(d.getString(R.string.geofence_provide_valid_name), ShadowToast.getTextOfLatestToast());
        }
        // "HOME" clashes with the existing "Home", so the duplicate check ignores case.
        name.setText("HOME");
        d.findViewById(R.id.save_btn).performClick();
        AppTestSupport.idle();
        assertEquals(d.getString(R.string.geofence_already_exists), dialogText(d, "alert_dialog"));

        name.setText("Office");
        d.findViewById(R.id.save_btn).performClick();
        // A successful save finishes the detail screen, so waiting for that means the server call
        // has ended.
        await(d::isFinishing);
        Configuration office = config("Office");
        // The saved corners are the ones the detail screen computed. A new fence is stored with
        // type BOTH and is not activated.
        assertEquals(d.geoFence.nwLatitude, office.propertyList.getProperty("C_ZONE1_LAT_1").getDoubleValue(), 1e-9);
        assertEquals(d.geoFence.seLongitude, office.propertyList.getProperty("C_ZONE1_LON_2").getDoubleValue(), 1e-9);
        assertEquals("BOTH", office.propertyList.getProperty("C_ZONE1_TYPE").value);
        assertFalse(office.isActivated);
    }

    @Test
    public void job4_editsAnActiveFence() throws Exception {
        GeoFenceActivity a = openList();
        toggle(a, "Home");
        await(() -> active(a, "Home"));
        row(a, "Home").performClick();
        GeoFenceDetailActivity d = follow(a);
        assertEquals("Home", ((EditText) d.findViewById(R.id.name)).getText().toString());

        moveMap(d, 45.05, 7.65, 15);
        ((EditText) d.findViewById(R.id.name)).setText("Home 2");
        ((Spinner) d.findViewById(R.id.type)).setSelection(0);
        d.findViewById(R.id.save_btn).performClick();
        await(d::isFinishing);
        Configuration home = config("Home 2");
        assertEquals("INPUT", home.propertyList.getProperty("C_ZONE1_TYPE").value);
        // the active fence's new zone went to the car
        Contract c = reloaded();
        assertEquals(d.geoFence.nwLatitude, c.zone1Lat1, 1e-9);
        assertEquals(d.geoFence.seLongitude, c.zone1Lon2, 1e-9);
        assertEquals("INPUT", c.zone1Type);
        // The edited zone encloses latitude 45.05: corner 1 lies north of it and corner 2 south.
        assertTrue(c.zone1Lat1 > 45.05 && c.zone1Lat2 < 45.05);
    }

    @Test
    public void job5_deletesAnActiveFenceAfterClearingIt() throws Exception {
        GeoFenceActivity a = openList();
        toggle(a, "Home");
        await(() -> active(a, "Home"));
        row(a, "Home").performClick();
        GeoFenceDetailActivity d = follow(a);
        d.findViewById(R.id.delete_btn).performClick();
        AppTestSupport.idle();
        // Delete first shows a confirmation dialog under the tag "confirm_delete_dialog"; its
        // positive button performs the deletion.
        DialogFragment confirm = (DialogFragment) d.getSupportFragmentManager().findFragmentByTag("confirm_delete_dialog");
        DialogActionExtKt.getActionButton((MaterialDialog) confirm.getDialog(), WhichButton.POSITIVE).performClick();
        await(d::isFinishing);
        assertEquals(d.getString(R.string.geofence_deleted), ShadowToast.getTextOfLatestToast());
        // The deleted fence was active, so its configuration and the contract's zone are both
        // gone.
        assertNull(config("Home"));
        assertNull(reloaded().zoneDefinitionExp);
    }

    @Test
    public void job6_widgetShowsTheActiveFence() throws Exception {
        TextView state = new GeoFenceModule().getWidget().getView(app, 0, 0).findViewById(R.id.state);
        // With no fence active, the widget shows the no_geofence_active text.
        await(() -> app.getString(R.string.no_geofence_active).equals(state.getText().toString()));

        GeoFenceActivity a = openList();
        toggle(a, "Home");
        await(() -> active(a, "Home"));
        // Builds a new widget view after the activation and waits for it to read the name, " - "
        // and the localized type.
        TextView now = new GeoFenceModule().getWidget().getView(app, 0, 0).findViewById(R.id.state);
        await(() -> ("Home - " + app.getString(R.string.geofence_both)).equals(now.getText().toString()));
    }
}
