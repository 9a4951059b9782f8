/*
 * Runs the dongle pairing wizard from the login screen up to discovery, then plays the Bluetooth
 * side through broadcasts. The helper toDiscovery enables the shadow Bluetooth adapter and the GPS
 * provider, logs in and accepts the offer to configure a dongle. It then clicks through the terms
 * and the guide pages until discovery runs. One test feeds found devices, bond-state changes and
 * diagnosis broadcasts, then checks the stored PIN, the started services and the progress bar. The
 * other lets every discovery end empty until the wizard shows its error step and uploads a log.
 */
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

import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.svr.AppTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import stubs.server.BackendServer;

/** From the login screen's offer to configure the dongle ("yes"): the pairing wizard from its terms to discovery; no dongle in range ends on the error step, and the log goes to the log address. */
@RunWith(RobolectricTestRunner.class)
public class PairingWizardTest {

    private BackendServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    private FragmentActivity toDiscovery(BluetoothAdapter bt) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth and the GPS provider are both switched on before the wizard is launched.
        shadowOf(bt).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // from the login screen, whose offer to configure the dongle is answered "yes"
        android.app.Activity login = AppTestSupport.startFromLauncher();
        ((android.widget.EditText) login.findViewById(com.tordefen.mobile.loginmodule.R.id.txtUsername)).setText("user");
        ((android.widget.EditText) login.findViewById(com.tordefen.mobile.loginmodule.R.id.txtPassword)).setText("Passw0rd!");
        login.findViewById(com.tordefen.mobile.loginmodule.R.id.btLogin).performClick();
        // The login panels are passed with the positive button, which accepts the offer to
        // configure the dongle. The intent this returns must lead to the wizard activity.
        Intent i = AppTestSupport.passLoginPanels(login, com.afollestad.materialdialogs.WhichButton.POSITIVE);
        assertEquals(OBDWizardActivity.class.getName(), i.getComponent().getClassName());
        FragmentActivity a = (FragmentActivity) AppTestSupport.launch(i);
        assertEquals("C-1002", ((OBDWizardActivity) a).getCurrentContract().contractId);    // the contract with the dongle's PIN
        // After the terms and the first proceed, six more clicks cover pages 2 to 7. The last of
        // them leaves the guide and starts discovery, which the idle call lets run.
        a.findViewById(R.id.btAcceptTerms).performClick();
        a.findViewById(R.id.btProceed1).performClick();           // the guide pages
        for (int page = 2; page <= 7; page++)
            a.findViewById(R.id.btProceed1b).performClick();      // past the last page: discovery
        AppTestSupport.idle();
        assertTrue(bt.isDiscovering());
        return a;
    }

    @Test
    public void dongleMatchedBondedRegisteredAndPairedToMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.resetAppState();
        server = AppTestSupport.startBackend();
        // the OBD libraries are process singletons: configure them for this test's app, as the app does
        for (java.lang.reflect.Field lib : new java.lang.reflect.Field[] {
                com.tordefen.mobile.cobraobdlibrary.CobraOBDLibrary.class.getDeclaredField("_libraryInstance"),
                com.tordefen.mobile.cobraobdserverlibrary.CobraOBDServerLibrary.class.getDeclaredField("_instance")}) {
            // Each static instance field is made accessible and set to null, so the following
            // getInstance calls build new instances bound to this test's application.
            lib.setAccessible(true);
            lib.set(null, null);
        }
        com.tordefen.mobile.cobraobdlibrary.CobraOBDLibrary.getInstance().configure(app);
        // Both libraries are configured before toDiscovery, so they are ready before the wizard is
        // reached.
        com.tordefen.mobile.cobraobdserverlibrary.CobraOBDServerLibrary.getInstance().configure(app, "app");
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        FragmentActivity a = toDiscovery(bt);
        // the contract's serial OBD100200010 names its dongle 1070_OBD10020001; another dongle is ignored
        android.bluetooth.BluetoothDevice other = bt.getRemoteDevice("00:1A:7D:10:70:09"), dongle = bt.getRemoteDevice("00:1A:7D:10:70:02");
        shadowOf(other).setName("1070_OBD99990001");
        shadowOf(dongle).setName("1070_OBD10020001");
        // Both devices are reported through ACTION_FOUND, the other one first, so the match has to
        // pass over a device with a different name.
        for (android.bluetooth.BluetoothDevice d : new android.bluetooth.BluetoothDevice[] {other, dongle})
            app.sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_FOUND).putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, d));
        // Discovery is cancelled on the adapter and its end is broadcast, as a real adapter would
        // report it.
        bt.cancelDiscovery();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        AppTestSupport.idle();
        // Up to 100 checks, 20 ms apart (about 2 s), until a receiver for bond-state changes is
        // registered. Bond broadcasts sent before that would reach no receiver.
        for (int n = 0; n < 100 && shadowOf(app).getReceiversForIntent(new Intent(android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED)).isEmpty(); n++) Thread.sleep(20);  // pairing starts on its own thread
        // Bonding and then bonded are sent for the dongle, in that order.
        for (int state : new int[] {android.bluetooth.BluetoothDevice.BOND_BONDING, android.bluetooth.BluetoothDevice.BOND_BONDED})
            app.sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, dongle).putExtra(android.bluetooth.BluetoothDevice.EXTRA_BOND_STATE, state));
        AppTestSupport.idle();
        assertTrue(com.tordefen.mobile.cobraobdlibrary.CobraOBDLibrary.getInstance().hasDefaultOBDDongleConfigured(app));
        // The PIN is stored in secure preferences under the dongle's address followed by _pinCode.
        assertEquals("4821", new com.securepreferences.SecurePreferences(app).getString("00:1A:7D:10:70:02_pinCode", null));
        // Started services are read in start order: the OBD main service first, then the server
        // library's main service.
        assertEquals("com.tordefen.mobile.cobraobdlibrary.CobraMainService", shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("com.tordefen.mobile.cobraobdserverlibrary.CobraServerMainService", shadowOf(app).getNextStartedService().getComponent().getClassName());
        // the libraries' diagnosis broadcasts, as DoDiagIntentService sends them, move the bar
        android.widget.ProgressBar bar = a.findViewById(R.id.diagnosisProgress);
        // These assertions pin the bar's value for each broadcast: diagnosis status 0x4 gives 60,
        // pairing status 144 gives 90, and a finished diagnosis with status 0 gives 100.
        app.sendBroadcast(new Intent("com.tordefen.mobile.cobraobdserverlibrary.ACTION_DIAG_PROGRESS_UPDATE").putExtra("EXTRA_STATUS", 0x4));
        AppTestSupport.idle();
        assertEquals(60, bar.getProgress());
        app.sendBroadcast(new Intent("com.tordefen.mobile.cobraobdlibrary.ACTION_DONGLE_PAIRING_EVENTS").putExtra("EXTRA_PAIRING_STATUS", 144));
        AppTestSupport.idle();
        assertEquals(90, bar.getProgress());
        app.sendBroadcast(new Intent("com.tordefen.mobile.cobraobdserverlibrary.ACTION_DIAG_FINISHED").putExtra("EXTRA_STATUS", 0));
        // The finished broadcast may need more than one pass to reach the bar, so the loop idles
        // and sleeps up to 100 times 50 ms until the bar reads 100.
        for (int n = 0; n < 100 && bar.getProgress() != 100; n++) {
            AppTestSupport.idle();
            Thread.sleep(50);
        }
        // Six seconds of main-looper time let delayed work run before the done screen is awaited.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        DiagnosisTest.await(a, 3);                                // done
        a.findViewById(R.id.btProceed3).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(a.isFinishing());                              // on to the navigation module's main screen
    }

    @Test
    public void dongleNotFoundShowsErrorStepAndSendsLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.resetAppState();
        server = AppTestSupport.startBackend();
        // The log address is written into env_prefs under LOG before the server library is
        // configured again, so the log upload goes to the local backend.
        app.getSharedPreferences("env_prefs", 0).edit().putString("LOG", server.logUrl()).commit();
        CobraServerLibrary.getInstance().configure(app, false, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        FragmentActivity a = toDiscovery(bt);
        // each discovery ends with nothing found; the wizard tries again, then gives up
        for (int run = 0; run < 20 && bt.isDiscovering(); run++) {
            bt.cancelDiscovery();
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            AppTestSupport.idle();
        }
        DiagnosisTest.await(a, 4);
        assertEquals(a.getString(R.string.pairing_error1), ((TextView) a.findViewById(R.id.txtErrorCode)).getText().toString());
        // The upload arrives asynchronously, so this waits up to 5 s for the first one, which must
        // carry D-1002 in its serialnumber field.
        for (int n = 0; n < 100 && server.logUploads().isEmpty(); n++) Thread.sleep(50);
        Map<String, String> log = server.logUploads().get(0);
        assertEquals("D-1002", log.get("serialnumber"));
    }
}
