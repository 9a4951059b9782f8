/*
 * Tests the car finder screen against the test backend. Before each test, setUp resets app state,
 * starts the backend, logs in and grants location permission, and tearDown stops the backend
 * afterwards. Screens are opened with the intent the menu entry leads to, and await() runs the
 * looper until a condition holds. The tests cover the car and user markers with their addresses,
 * asking the car for a fresh fix and centring the map. They also cover directions handed to a maps
 * app or drawn in the app, a route kept across recreation, the horn command and the map type
 * toggle.
 */
package com.tordefen.mobile.carfindermodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.svr.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Locale;
import java.util.function.BooleanSupplier;


import stubs.server.BackendServer;

/** The car finder, opened from its menu item after logging in as "user" (car D-1001). */
@RunWith(RobolectricTestRunner.class)
public class CarFinderTest {

    /**
     * CAR is where the screen is expected to place this login's car; USER is the device fix the
     * tests simulate.
     */
    static final LatLng CAR = new LatLng(45.0703, 7.6869);
    static final LatLng USER = new LatLng(45.0650, 7.6800);

    private Application app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.resetAppState();
        server = AppTestSupport.startBackend();
        AppTestSupport.logIn("user", "Passw0rd!");
        // Granted by default; job1 denies them first so it can follow the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A GPS fix at USER with 10 m accuracy, timestamped now.
     */
    private Location userLocation() {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(USER.latitude);
        l.setLongitude(USER.longitude);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * Mirrors the drawer: the menu entry names a module, and that module's activity class is
     * started.
     */
    private Intent menuIntent() throws Exception {
        MenuItem item = new CarFinderModule().getMenuItems(app)[0];
        return new Intent(app, CobraAppLib.getInstance(app).getModuleWithName(item.getModuleName()).getActivityClass());
    }

    private CarFinderActivity open() throws Exception {
        CarFinderActivity a = (CarFinderActivity) AppTestSupport.launch(menuIntent());
        // The car marker appears only once the car's position has loaded, so every test starts
        // from a drawn car.
        await(() -> a.carMarker != null);
        return a;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 600 rounds of idle plus a 25 ms sleep, about 15 s, then asserts the
        // condition, so a timeout fails as a plain assertion.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            AppTestSupport.idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    static void assertNear(LatLng expected, LatLng actual) {
        // 1e-6 degrees is about a tenth of a metre of latitude.
        assertEquals(expected.latitude, actual.latitude, 1e-6);
        assertEquals(expected.longitude, actual.longitude, 1e-6);
    }

    private static String dialogText(CarFinderActivity a, String tag) {
        // Reads the message text from the MaterialDialog held by the DialogFragment under the tag;
        // a missing fragment fails with the tag as its message.
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        MaterialDialog d = (MaterialDialog) f.getDialog();
        return ((TextView) d.getView().findViewById(com.afollestad.materialdialogs.R.id.md_text_message)).getText().toString();
    }

    @Test
    public void job1_showsCarAndUserWithAddresses() throws Exception {
        // Without permission the screen must still show the car, and the user marker must stay
        // absent until permission is given.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, userLocation());
        Address address = new Address(Locale.ITALY);
        address.setAddressLine(0, "Via Roma 12, Torino");
        // Only create() runs here, so the geocoder can be swapped before start() and the later
        // lifecycle steps trigger the address lookups.
        ActivityController<CarFinderActivity> c = Robolectric.buildActivity(CarFinderActivity.class, menuIntent()).create();
        CarFinderActivity a = c.get();
        a.geocoder = new Geocoder(a);   // Android's geocoder, answering as its provider would
        // The shadow returns this one address for any lookup, so the car and the user get the same
        // snippet.
        shadowOf(a.geocoder).setFromLocation(Collections.singletonList(address));
        c.start().postCreate(null).resume().visible();
        await(() -> a.carMarker != null && "Via Roma 12, Torino".equals(a.carMarker.getSnippet()));
        assertNear(CAR, a.carMarker.getPosition());
        assertEquals("Giulia TO 123 AR", a.carMarker.getTitle());
        assertNear(CAR, a.map.getCameraPosition().target);
        assertNull(a.userMarker);

        // the user allows the location permission the screen asked for
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Grants the permissions in the shadow first, then calls the callback directly, as if the
        // user had accepted the screen's request.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        await(() -> a.userMarker != null && "Via Roma 12, Torino".equals(a.userMarker.getSnippet()));
        assertNear(USER, a.userMarker.getPosition());
        assertEquals(a.getString(R.string.carfinder_user_baloon), a.userMarker.getTitle());
    }

    @Test
    public void job2_reloadAsksTheCarForItsPosition() throws Exception {
        CarFinderActivity a = open();
        long before = a.carPositionUpdateDate.getTime();
        assertTrue(System.currentTimeMillis() - before > 10 * 60000);   // the cached fix is 30 minutes old

        // Reload is checked by the fix time, which must move to within the last minute while the
        // position stays at CAR.
        a.findViewById(R.id.button_reload).performClick();
        // GET_GPS_DATA makes the device report a fresh fix
        await(() -> System.currentTimeMillis() - a.carPositionUpdateDate.getTime() < 60000);
        assertNear(CAR, a.carMarker.getPosition());
    }

    @Test
    public void job3_centresOnCarOrUserAndWarnsWhenUnknown() throws Exception {
        CarFinderActivity a = open();
        a.findViewById(R.id.button_center).performClick();
        // With no user fix yet, centring on the user brings up the enable-GPS alert instead of
        // moving the map.
        a.findViewById(R.id.button_center_man).performClick();
        AppTestSupport.idle();
        assertEquals(a.getString(R.string.user_position_unknown_enable_gps), dialogText(a, "dialog"));

        // A simulated fix creates the user marker and shows the acquired toast; after that, both
        // centring buttons move the camera.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(userLocation());
        await(() -> a.userMarker != null);
        assertEquals(a.getString(R.string.user_position_acquired), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.button_center_man).performClick();
        assertNear(USER, a.map.getCameraPosition().target);
        a.findViewById(R.id.button_center_car).performClick();
        assertNear(CAR, a.map.getCameraPosition().target);
    }

    /**
     * Opens directions with the given travel-mode button and answers the ask_directions_dialog. In
     * these tests, POSITIVE hands the route to a maps app and NEUTRAL draws it in the app.
     */
    private static void chooseDirections(CarFinderActivity a, int foot, WhichButton choice) {
        a.findViewById(R.id.button_directions).performClick();
        a.findViewById(foot).performClick();
        AppTestSupport.idle();
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("ask_directions_dialog");
        DialogActionExtKt.getActionButton((MaterialDialog) f.getDialog(), choice).performClick();
        AppTestSupport.idle();
    }

    private static void routeOnFoot(CarFinderActivity a) throws Exception {
        chooseDirections(a, R.id.button_directions_foot, WhichButton.NEUTRAL);
        await(() -> a.directions != null && a.findViewById(R.id.directions_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void job4_directionsInMapsAppOrInTheApp() throws Exception {
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, userLocation());
        CarFinderActivity a = open();
        await(() -> a.userMarker != null);

        chooseDirections(a, R.id.button_directions_foot, WhichButton.POSITIVE);
        Intent maps = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The maps link carries the user as start, the car as destination and dirflg=w for
        // walking. 45.0650 prints as 45.065 because the coordinate is a double.
        assertTrue(maps.getDataString(), maps.getDataString().contains("saddr=45.065,7.68&daddr=45.0703,7.6869&dirflg=w"));

        routeOnFoot(a);
        // 801 m on foot at 5 km/h
        TextView time = a.findViewById(R.id.label_directions_time), step = a.findViewById(R.id.direction_name);
        assertTrue(time.getText().toString(), time.getText().toString().startsWith("10 mins - "));
        // The estimate shows whole kilometres, so 801 m reads as 0.
        assertEquals("0  Km", ((TextView) a.findViewById(R.id.label_directions_estimate)).getText().toString());
        assertEquals("Head  north-east ", step.getText().toString());
        // The route has three steps: back is hidden on the first, next is hidden on the third, and
        // back from the third shows the second again.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.direction_back).getVisibility());
        a.findViewById(R.id.direction_next).performClick();
        a.findViewById(R.id.direction_next).performClick();
        assertEquals("Continue to the  destination ", step.getText().toString());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.direction_next).getVisibility());
        a.findViewById(R.id.direction_back).performClick();
        assertEquals("Continue  north-east ", step.getText().toString());

        a.findViewById(R.id.button_directions_mode_walk).performClick();   // switch to driving
        // The mode switch asks for a new route, so the test waits for both the new mode and the
        // shorter driving time.
        await(() -> "driving".equals(a.currentDirectionsMode) && time.getText().toString().startsWith("1 mins - "));
        assertEquals(View.VISIBLE, a.findViewById(R.id.button_directions_mode_car).getVisibility());

        a.findViewById(R.id.button_close_directions).performClick();
        assertNull(a.directions);
        assertEquals(View.GONE, a.findViewById(R.id.directions_view).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.logintoolbar).getVisibility());
        // Closing clears the route, hides the panel, brings back the toolbar and leaves the user
        // marker with its user title.
        assertEquals(a.getString(R.string.carfinder_user_baloon), a.userMarker.getTitle());
    }

    /** The route is kept in the saved state (parcelled, as Android does) and drawn again by the new activity. */
    @Test
    public void routeSurvivesRecreation() throws Exception {
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, userLocation());
        CarFinderActivity a = open();
        await(() -> a.userMarker != null);
        routeOnFoot(a);
        Bundle saved = new Bundle();
        // The bundle is saved, parcelled and read back as Android does when it recreates an
        // activity, so only state that survives a Parcel reaches the new activity. It is read back
        // with the test class loader.
        a.onSaveInstanceState(saved);
        Parcel p = Parcel.obtain();
        saved.writeToParcel(p, 0);
        p.setDataPosition(0);
        // setup() with the bundle runs the full lifecycle with that saved state, and the route
        // must reappear with the same 10-minute walk.
        CarFinderActivity r = Robolectric.buildActivity(CarFinderActivity.class, menuIntent()).setup(p.readBundle(getClass().getClassLoader())).get();
        await(() -> r.findViewById(R.id.directions_view).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) r.findViewById(R.id.label_directions_time)).getText().toString().startsWith("10 mins - "));
    }

    @Test
    public void job5_hornIsSentAndItsResultShown() throws Exception {
        CarFinderActivity a = open();
        View horn = a.findViewById(R.id.button_horn);
        assertEquals(View.VISIBLE, horn.getVisibility());
        horn.performClick();
        // The horn command's result is shown in the dialog tagged error_dialog, here with the
        // completed message.
        await(() -> a.getSupportFragmentManager().findFragmentByTag("error_dialog") != null);
        assertEquals(a.getString(R.string.operation_completed), dialogText(a, "error_dialog"));
    }

    @Test
    public void job6_switchesMapType() throws Exception {
        CarFinderActivity a = open();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, a.map.getMapType());
        // Each press toggles between the normal and satellite map types.
        a.findViewById(R.id.button_change_type).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, a.map.getMapType());
        a.findViewById(R.id.button_change_type).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, a.map.getMapType());
    }
}
