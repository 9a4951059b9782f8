/*
 * Tests the realtime module's menu, screen and widget. The first test runs under the paired-dongle
 * application with shadowed Bluetooth device and socket. It records a trip on the test dongle and
 * drives it at 57 and then at 83, following the values the screen shows as its polls pick them up.
 * The other two tests log in against a local backend: one checks the widget of the OBD contract,
 * the other that demo mode offers neither widget nor menu. tearDown always stops the OBD support,
 * and stops the backend only when a test started one.
 */
package com.tordefen.mobile.realtimemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.cobraobdlibrary.CobraOBDLibrary;
import com.tordefen.mobile.cobraobdlibrary.ObdTestSupport;
import com.tordefen.mobile.cobraobdlibrary.PairedDongleApp;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.svr.AppTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.dongle.ShadowDongleDevice;
import stubs.dongle.ShadowDongleSocket;
import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RealtimeTest {

    /**
     * A new support object for each test; its start and stop bracket the dongle and the services
     * it runs.
     */
    private final ObdTestSupport obd = new ObdTestSupport();
    private BackendServer server;

    @After
    public void tearDown() {
        obd.stop();
        // The first test starts no backend and leaves server null.
        if (server != null) server.stop();
    }

    /**
     * Saves the index of the matching contract as the current one. With duplicate ids the last
     * match wins; with no match the preference stays unchanged.
     */
    static void selectContract(User u, String contractId) {
        for (int i = 0; i < u.getContracts().size(); i++)
            if (contractId.equals(u.getContracts().get(i).contractId)) Prefs.getAppPrefs().setCurrrentContractIndex(i).save();
    }

    /** Job 1: the menu item opens the screen, which starts the services and shows the dongle's live speed. */
    @Test
    @Config(application = PairedDongleApp.class, shadows = {ShadowDongleDevice.class, ShadowDongleSocket.class})
    public void menuOpensLiveValues() throws Exception {
        obd.start();
        selectContract(CobraServerLibrary.getInstance().getUser(), "C-1002");
        obd.dongle.recordTrip(System.currentTimeMillis() - 30 * 60000, 45.4642, 9.19, 2, 1500, 560, 60);   // 28 minutes
        obd.dongle.drive(57);
        // the app's start has started the OBD service for the paired dongle
        obd.runStartedServices();
        ObdTestSupport.waitFor("the active dongle", 20000, () -> CobraOBDLibrary.getInstance().getActiveDongle() != null);
        Application app = RuntimeEnvironment.getApplication();
        CobraUIModule module = CobraAppLib.getInstance(app).getModuleWithName("RealtimeModule");
        // The module offers exactly one menu item while the OBD contract is current.
        assertEquals(1, module.getMenuItems(app).length);

        Activity screen = AppTestSupport.launch(new Intent(app, module.getActivityClass()));
        obd.runStartedServices();
        TextView speed = screen.findViewById(R.id.realtimeCurrentSpeedText);
        // The speed text must be visible and show the speed set with drive, 57.
        ObdTestSupport.waitFor("the live speed", 30000, () -> speed.getVisibility() == View.VISIBLE && "57".contentEquals(speed.getText()));
        assertEquals("Km/h", ((TextView) screen.findViewById(R.id.realtimeCurrentSpeedUnitText)).getText().toString());
        assertTrue(screen.findViewById(R.id.ivEngineState).isEnabled());

        // the poll that shows 83 reads the trip's latest event from the database: wait for the arrival there
        ObdTestSupport.waitFor("the arrival stored", 30000, () -> CobraOBDLibrary.getInstance().getTripEvents(0, 1).stream().anyMatch(e -> "A".equals(e.getTripEventType())));
        obd.dongle.drive(83);
        ObdTestSupport.waitFor("the next poll", 30000, () -> "83".contentEquals(speed.getText()));
        // The circle view shows the same reading as the text.
        assertEquals(83, ((CircleView) screen.findViewById(R.id.speedView)).getCurrentValue());
        TextView duration = screen.findViewById(R.id.txtCurrentTripDuration);
        // The trip duration is shown in the form 00h:28m.
        ObdTestSupport.waitFor("the trip's duration", 30000, () -> "00h:28m".contentEquals(duration.getText()));
    }

    /** Job 2: the dashboard widget of the OBD contract, with no dongle connected. */
    @Test
    public void widgetShowsWithoutConnection() throws Exception {
        server = AppTestSupport.startBackend();
        selectContract(AppTestSupport.logIn("user", "Passw0rd!"), "C-1002");
        CobraUIModule module = CobraAppLib.getInstance(null).getModuleWithName("RealtimeModule");
        assertTrue(module.hasWidget());
        // The widget view is built for the application context, with 0 passed for both size
        // arguments.
        View view = module.getWidget().getView(RuntimeEnvironment.getApplication(), 0, 0);
        assertNotNull(view.findViewById(R.id.imgView));
        assertEquals("Realtime", module.getWidget().getTitle());
    }

    /** Job 3: in demo mode neither the menu item nor the widget. */
    @Test
    public void demoModeHidesMenuAndWidget() throws Exception {
        server = AppTestSupport.startBackend();
        Application app = RuntimeEnvironment.getApplication();
        // The server library is configured again with demo mode on before the demo login.
        CobraServerLibrary.getInstance().configure(app, true, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);
        AppTestSupport.logIn("demo", "demo");
        CobraUIModule module = CobraAppLib.getInstance(null).getModuleWithName("RealtimeModule");
        assertFalse(module.hasWidget());
        // In demo mode the menu items are null, not an empty array.
        assertNull(module.getMenuItems(app));
    }
}
