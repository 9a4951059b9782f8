/*
 * Checks that the wizard module's activity picks its fragment from the boolean extra mode_wizard,
 * once contract C-1002 is made current: true gives the pairing wizard and false the diagnosis
 * screen. The activity class is looked up by module name in the module registry, as the app does
 * it, instead of being referenced directly.
 */
package com.tordefen.mobile.obdwizardmodule;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.svr.AppTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.BackendServer;

/** The module's activity picks its screen as the device screen's "install now" and the widget open it. */
@RunWith(RobolectricTestRunner.class)
public class OBDWizardActivityTest {

    private BackendServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each call launches a new activity and returns the fragment under the tag obd_wizard.
     */
    private Fragment open(boolean wizard) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent i = new Intent(app, CobraAppLib.getInstance(app).getModuleWithName("OBDWizardModule").getActivityClass());
        i.putExtra("mode_wizard", wizard);
        FragmentActivity a = (FragmentActivity) AppTestSupport.launch(i);
        return a.getSupportFragmentManager().findFragmentByTag("obd_wizard");
    }

    @Test
    public void pinContractGetsPairingWizardElseDiagnosis() throws Exception {
        server = AppTestSupport.startBackend();
        User u = AppTestSupport.logIn("user", "Passw0rd!");
        // Stores the index of C-1002 as the current contract. If no contract has that id, the
        // preference stays as it was.
        for (int i = 0; i < u.getContracts().size(); i++)
            if ("C-1002".equals(u.getContracts().get(i).contractId)) Prefs.getAppPrefs().setCurrrentContractIndex(i).save();
        assertTrue(open(true) instanceof OBDWizardFragment);
        assertTrue(open(false) instanceof DiagnosisFragment);
    }
}
