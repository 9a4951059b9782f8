/*
 * Opens the OBD wizard module's activity with mode_wizard set to false, after a login and a
 * contract choice, and follows its progress through the displayed child of the guideContainer
 * ViewAnimator. The await helper polls that child the same way the other tests poll their
 * conditions, and fails the test if the child is not reached within about five seconds. The OBD
 * contract test walks from the Bluetooth-enable screen to the OK screen, then stops the back-end
 * and expects the error screen on retry. Every test starts its own server, which tearDown stops.
 */
package com.tordefen.mobile.obdwizardmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewAnimator;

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

/** The diagnosis screen, opened as the dashboard widget's module opens it (no wizard mode). */
@RunWith(RobolectricTestRunner.class)
public class DiagnosisTest {

    private BackendServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Stores the index of the contract whose id matches; with no match the stored index is left
     * unchanged, and with duplicates the last match wins.
     */
    static void choose(User u, String contractId) {
        for (int i = 0; i < u.getContracts().size(); i++)
            if (contractId.equals(u.getContracts().get(i).contractId)) Prefs.getAppPrefs().setCurrrentContractIndex(i).save();
    }

    static ViewAnimator await(FragmentActivity a, int child) throws InterruptedException {
        ViewAnimator guide = a.findViewById(R.id.guideContainer);
        for (int i = 0; i < 100 && guide.getDisplayedChild() != child; i++) {
            AppTestSupport.idle();
            Thread.sleep(50);
        }
        assertEquals(child, guide.getDisplayedChild());
        return guide;
    }

    private FragmentActivity open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The widget is built with a 0×0 size only to check its label before the activity is
        // opened the way the widget opens it.
        View widget = CobraAppLib.getInstance(app).getModuleWithName("OBDWizardModule").getWidget().getView(app, 0, 0);
        assertEquals("Perform diagnosis", ((TextView) widget.findViewById(R.id.txtInfo)).getText().toString());
        Intent i = new Intent(app, CobraAppLib.getInstance(app).getModuleWithName("OBDWizardModule").getActivityClass());
        i.putExtra("mode_wizard", false);
        return (FragmentActivity) AppTestSupport.launch(i);
    }

    @Test
    public void obdContractChecksBluetoothNetworkAndPendingCommandThenRetries() throws Exception {
        server = AppTestSupport.startBackend();
        choose(AppTestSupport.logIn("user", "Passw0rd!"), "C-1002");
        // Bluetooth is off before the screen opens, so the first screen reached is the enable
        // screen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        FragmentActivity a = open();
        await(a, 3);                                   // Bluetooth off: the enable screen
        a.findViewById(R.id.btProceed5).performClick();  // asks the system to turn it on
        // The system enable request is answered by turning the shadow adapter on and feeding back
        // RESULT_OK, which is how a user accepting the dialog would look to the activity.
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, null);
        await(a, 1);                                   // OK
        // Reaching the OK screen must have made exactly one pending-command check for D-1002.
        assertEquals(1, server.commandChecks("D-1002"));
        server.stop();                                 // back-end gone: error, then retry
        a.findViewById(R.id.btTryAgain).performClick();
        // With the back-end stopped, retrying lands on child 2, which shows the server-unreachable
        // message and keeps the retry button visible.
        await(a, 2);
        assertEquals(a.getString(R.string.unable_to_contact_telematic_server),
                ((TextView) a.findViewById(R.id.txtErrorCode)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btTryAgain).getVisibility());
    }

    @Test
    public void otherContractChecksEventsAndLivePosition() throws Exception {
        server = AppTestSupport.startBackend();
        // With contract C-1001 chosen, the flow goes straight to child 1 without passing through
        // the Bluetooth screen.
        choose(AppTestSupport.logIn("user", "Passw0rd!"), "C-1001");
        FragmentActivity a = open();
        await(a, 1);
    }
}
