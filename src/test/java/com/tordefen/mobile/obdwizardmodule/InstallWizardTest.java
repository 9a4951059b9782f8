/*
 * Drives the install wizard end to end under Robolectric against a local backend. Each test resets
 * app state, starts the backend, logs in through the login screen, launches the wizard that screen
 * leads to and checks which wizard fragment it hosts. The shared toGuide helper stops on guide
 * screen 1, after asserting the number of fitting images. Each test then clicks through the guide
 * and waits on the guide container's displayed child, because the installation status only arrives
 * through polling. The backend that toGuide starts is the one tearDown stops, so every test must
 * go through toGuide.
 */
package com.tordefen.mobile.obdwizardmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.tordefen.mobile.cobraobdlibrary.ObdTestSupport;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.svr.AppTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.BackendServer;

/**
 * The OBD-E and box installation wizards, opened by the login for a self-install contract not activated yet: the
 * fitting images from the compatibility portal, the installation requested and its status polled (every 16 s, as
 * the wizard does) until activated or failed.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallWizardTest {

    /**
     * Assigned in toGuide and stopped after each test.
     */
    private BackendServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /** Logs in through the login screen, which opens the install wizard; the installation is requested and its guide shown. */
    private FragmentActivity toGuide(String user, String password, Class<?> wizard, int images) throws Exception {
        // Reset before the backend starts, so the login begins from a fresh app state in every
        // test.
        AppTestSupport.resetAppState();
        server = AppTestSupport.startBackend();
        // The login returns the intent of the next screen instead of starting it. The assertion
        // pins that this contract leads to the wizard activity.
        Intent next = AppTestSupport.logInThroughScreen(user, password);
        assertEquals(OBDWizardActivity.class.getName(), next.getComponent().getClassName());
        FragmentActivity a = (FragmentActivity) AppTestSupport.launch(next);
        // The wizard activity hosts its fragment under the tag obd_wizard, and that fragment's
        // class shows which wizard the contract picked.
        assertEquals(wizard, a.getSupportFragmentManager().findFragmentByTag("obd_wizard").getClass());
        // Proceeding from the first screen requests the installation. The guide then gets up to 20
        // s to reach screen 1, where the images are counted.
        a.findViewById(R.id.btProceed1).performClick();
        await(a, 1, 20);
        assertEquals(images, ((ViewPager) a.findViewById(R.id.imagesPager)).getAdapter().getCount());
        return a;
    }

    /**
     * Polls until the guide container's displayed child equals screen, or until the time runs out.
     * In these tests, 3 is the screen after activation and 4 the screen after a failed check.
     */
    private static void await(FragmentActivity a, int screen, int seconds) throws InterruptedException {
        ViewAnimator guide = a.findViewById(R.id.guideContainer);
        // The seconds are scaled to a long count of milliseconds, so 50 becomes 50000.
        ObdTestSupport.waitFor("screen " + screen, seconds * 1000L, () -> guide.getDisplayedChild() == screen);
    }

    private static String text(FragmentActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void obdeInstalledStepByStepUntilActivatedThenMainScreen() throws Exception {
        FragmentActivity a = toGuide("obde", "0bdE!pw", OBDEWizardFragment.class, 2);   // Fiat Panda: two fitting images
        a.findViewById(R.id.btProceed1b).performClick();
        await(a, 2, 5);
        // The progress title moves to the key-on step only after a status poll, so this waits up
        // to 20 s instead of asserting at once.
        ObdTestSupport.waitFor("the key-on step", 20000, () -> text(a, R.id.txtProgressTitle).equals(a.getString(R.string.install_title_key_on)));
        assertEquals(a.getString(R.string.install_status_key_on), text(a, R.id.txtProgressMessage));
        // A one-element array lets the lambda keep the started intent, because locals captured by
        // a lambda must be effectively final.
        Intent[] main = new Intent[1];
        ObdTestSupport.waitFor("the main screen", 50000, () -> (main[0] = shadowOf(a).getNextStartedActivity()) != null);   // key off, then activated
        assertEquals(com.tordefen.mobile.navigationmodule.MainActivity.class.getName(), main[0].getComponent().getClassName());
        // An activation date on the first contract shows that the user's contracts were fetched
        // again after activation.
        assertNotNull(CobraServerLibrary.getInstance().getUser().getContracts().get(0).activationDate);   // contracts reloaded
    }

    @Test
    public void boxInstalledThroughBothGuidePagesUntilActivated() throws Exception {
        FragmentActivity a = toGuide("box", "B0x!inst", BFDWizardFragment.class, 3);    // Alfa Romeo Giulia: three images
        a.findViewById(R.id.btProceed1b).performClick();
        // The second guide page of the box wizard is checked by its title before the next click
        // leaves the guide.
        assertEquals(a.getString(R.string.bfd_proc_title_13), text(a, R.id.txtPairTitle1));
        a.findViewById(R.id.btProceed1b).performClick();
        await(a, 3, 50);                                            // key on, key off, activated
        // On the done screen, proceeding leads back to the login screen, not to the main screen as
        // in the OBD-E test. The idle call lets the click's work run first.
        a.findViewById(R.id.btProceed3).performClick();
        AppTestSupport.idle();
        assertEquals(com.tordefen.mobile.loginmodule.LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void boxInstallationFailureListsItsFailures() throws Exception {
        FragmentActivity a = toGuide("box2", "B0x!fail", BFDWizardFragment.class, 1);
        a.findViewById(R.id.btProceed1b).performClick();
        a.findViewById(R.id.btProceed1b).performClick();
        await(a, 4, 30);                                            // key on, then the check failed
        // The failure screen joins the reported failures with a newline in this order: no GPS fix
        // first, then no vehicle data.
        assertEquals(a.getString(R.string.install_error_no_gps_fix) + "\n" + a.getString(R.string.install_error_no_vehicle_data),
                text(a, R.id.txtErrorCode));
    }
}
