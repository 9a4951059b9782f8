package com.tordefen.mobile.obdwizardmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.svr.AppTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import stubs.server.BackendServer;

/** The pairing wizard from its terms to discovery; no dongle in range ends on the error step, and the log goes to the log address. */
@RunWith(RobolectricTestRunner.class)
public class PairingWizardTest {

    private BackendServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void dongleNotFoundShowsErrorStepAndSendsLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = AppTestSupport.startBackend();
        app.getSharedPreferences("env_prefs", 0).edit().putString("LOG", server.logUrl()).commit();
        CobraServerLibrary.getInstance().configure(app, false, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);
        android.provider.Settings.Secure.putString(app.getContentResolver(), "bluetooth_address", "02:00:00:00:10:02");
        DiagnosisTest.choose(AppTestSupport.logIn("user", "Passw0rd!"), "C-1002");
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        Intent i = new Intent(app, CobraAppLib.getInstance(app).getModuleWithName("OBDWizardModule").getActivityClass());
        i.putExtra("mode_wizard", true);
        FragmentActivity a = (FragmentActivity) AppTestSupport.launch(i);
        a.findViewById(R.id.btAcceptTerms).performClick();
        a.findViewById(R.id.btProceed1).performClick();           // the guide pages
        for (int page = 2; page <= 7; page++)
            a.findViewById(R.id.btProceed1b).performClick();      // past the last page: discovery
        AppTestSupport.idle();
        assertTrue(bt.isDiscovering());
        // each discovery ends with nothing found; the wizard tries again, then gives up
        for (int run = 0; run < 20 && bt.isDiscovering(); run++) {
            bt.cancelDiscovery();
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            AppTestSupport.idle();
        }
        DiagnosisTest.await(a, 4);
        assertEquals(a.getString(R.string.pairing_error1), ((TextView) a.findViewById(R.id.txtErrorCode)).getText().toString());
        for (int n = 0; n < 100 && server.logUploads().isEmpty(); n++) Thread.sleep(50);
        Map<String, String> log = server.logUploads().get(0);
        assertEquals("D-1002", log.get("serialnumber"));
    }
}
