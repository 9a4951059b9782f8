package com.tordefen.mobile.cobraobdlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.securepreferences.SecurePreferences;
import com.tordefen.mobile.cobraobdserverlibrary.params.Params;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.dongle.ShadowDongleDevice;
import stubs.dongle.ShadowDongleSocket;

/** Job 2: a session with the paired dongle, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PairedDongleApp.class, shadows = {ShadowDongleDevice.class, ShadowDongleSocket.class})
public class DongleSessionTest {

    // A new support object for each test instance; stop in tearDown also clears the singletons, so
    // the next test's app sets up its own.
    private final ObdTestSupport obd = new ObdTestSupport();

    @After
    public void tearDown() {
        obd.stop();
    }

    @Test
    public void connectsLogsInReadsDetailsPollsAndServerPollsCommands() throws Exception {
        obd.start().runStartedServices();
        SecurePreferences prefs = new SecurePreferences(RuntimeEnvironment.getApplication());

        // The key is "dongleinfos_" plus the serial; the wait ends as soon as any value is stored
        // there, and the login count is checked only after that.
        ObdTestSupport.waitFor("the dongle's details", 20000, () -> prefs.getString("dongleinfos_OBD10020001", null) != null);
        assertEquals(1, obd.dongle.logins);
        JSONObject infos = new JSONObject(prefs.getString("dongleinfos_OBD10020001", null));
        assertEquals(ObdTestSupport.SERIAL, infos.getString("sn"));
        assertEquals("3M1070APP0V315", infos.getString("fw"));
        assertEquals("WVWZZZAUZHW123456", infos.getString("vin"));

        // The last assertion needs a poll beyond these two, which can happen during the up to 45 s
        // wait for the command check.
        ObdTestSupport.waitFor("polls", 10000, () -> obd.dongle.polls >= 2);
        ObdTestSupport.waitFor("the ready state at the server library", 10000, () -> ObdTestSupport.SERIAL.equals(Params.getString("AF")));
        assertEquals("WVWZZZAUZHW123456", Params.getString("AX"));
        // the first check for commands comes 30 s after the ready state
        ObdTestSupport.waitFor("a check for commands", 45000, () -> obd.server.commandChecks(ObdTestSupport.DEVICE) > 0);
        // A third poll shows polling goes on after the ready state.
        assertTrue(obd.dongle.polls > 2);
    }
}
