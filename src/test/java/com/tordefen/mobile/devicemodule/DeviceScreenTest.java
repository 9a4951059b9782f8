package com.tordefen.mobile.devicemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.cobraobdlibrary.ObdTestSupport;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.obdwizardmodule.OBDWizardFragment;
import com.tordefen.svr.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.BackendServer;

/** Job 1: the device screen, each contract's device with its data; reload; install now. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest {

    private BackendServer server;
    private Activity screen;
    private ViewGroup list;

    @Before
    public void openScreen() throws Exception {
        server = AppTestSupport.startBackend();
        AppTestSupport.logIn("user", "Passw0rd!");
        // The activity class comes from the module registered as "DeviceModule", not from a fixed
        // class.
        Class<?> cls = CobraAppLib.getInstance(null).getModuleWithName("DeviceModule").getActivityClass();
        screen = AppTestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), cls));
        list = screen.findViewById(R.id.car_list_container);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsEachContractsDeviceAndReloads() throws Exception {
        // Two contracts give two rows: the box first, then the dongle.
        assertEquals(2, list.getChildCount());
        View box = list.getChildAt(0), dongle = list.getChildAt(1);
        assertEquals("Telematic Box", text(box, R.id.device_name));
        assertEquals("ID: D-1001", text(box, R.id.id_value));
        // Values are found by their label within each info container, not by their position.
        assertEquals("12.4 V", value(box, R.id.device_info_container, "Battery"));
        assertEquals("45.0703", value(box, R.id.gps_info_container, "Latitude"));
        assertEquals("Armed", value(box, R.id.device_status_container, "System"));
        assertEquals("No", value(box, R.id.engine_info_container, "Engine lock"));
        assertEquals("OBD Dongle", text(dongle, R.id.device_name));
        assertEquals("ID: D-1002", text(dongle, R.id.id_value));
        assertEquals("The OBD dongle is not installed yet", text(dongle, R.id.txtOBDTitle));
        assertTrue(dongle.findViewById(R.id.btShowOBDInfos).isShown());

        // the engine is locked meanwhile; reload shows it
        CobraServerLibrary lib = CobraServerLibrary.getInstance();
        Contract c = lib.getUser().getContract(0);
        // Waits up to 20 s for the lock command to complete, so the reload reads the new state.
        lib.waitForCommandCompleted(lib.setEngineLock(c, true), 20000);
        ((AppToolbar) screen.findViewById(R.id.device_toolbar)).getReloadButton().performClick();
        // Reads the first row again on each check, since the reload may rebuild the rows.
        ObdTestSupport.waitFor("the reloaded list", 15000, () -> "Yes".equals(value(list.getChildAt(0), R.id.engine_info_container, "Engine lock")));
        // The reload replaces the rows instead of adding to them.
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void installNowOpensThePairingWizard() {
        list.getChildAt(1).findViewById(R.id.btShowOBDInfos).performClick();   // with the SCD car current
        Intent wizard = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.tordefen.mobile.obdwizardmodule.OBDWizardActivity", wizard.getComponent().getClassName());
        // The wizard's intent is launched as a real activity to check it shows its fragment tagged
        // "obd_wizard".
        FragmentActivity w = (FragmentActivity) AppTestSupport.launch(wizard);
        assertTrue(w.getSupportFragmentManager().findFragmentByTag("obd_wizard") instanceof OBDWizardFragment);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The value of the field row with that label in the container of the row. */
    private static String value(View row, int container, String label) {
        ViewGroup c = row.findViewById(container);
        // Searches the rows in order and returns the value of the first one whose label matches;
        // if none matches, the test fails with the missing label.
        for (int i = 0; i < c.getChildCount(); i++) {
            View item = c.getChildAt(i);
            if (label.equals(text(item, R.id.info_item_field))) return text(item, R.id.info_item_value);
        }
        throw new AssertionError("no " + label);
    }
}
