/*
 * Exercises the security screen and its dashboard widget against a local backend: engine lock and
 * arm switches, timed disarm, the horn button and reload. setUp clears sticky events on the event
 * bus, starts the backend, logs in and sets the stored timed-disarm expiry for the first contract
 * to zero. Each test opens the screen with the intent its menu item describes, acts on views, then
 * polls with waitUntil, idling the main looper between checks, because commands complete
 * asynchronously. State is read back from the logged-in user's first contract. Stopping the
 * backend during a test is how error paths are reached.
 */
package com.tordefen.mobile.securitymodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.VodafoneSwitch;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.svr.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import stubs.server.BackendServer;

/** Security commands from the app's start: the screen the menu opens, and the dashboard widget. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final CobraServerLibrary lib = CobraServerLibrary.getInstance();
    private BackendServer server;
    /**
     * Tracks whether the backend still runs, so that stopping it during a test does not lead to a
     * second stop in tearDown.
     */
    private boolean serverUp;
    /**
     * Kept so that tearDown can take the activity through pause, stop and destroy.
     */
    private ActivityController<SecurityActivity> screen;

    @Before
    public void setUp() throws Exception {
        // Sticky events stay on the default bus between tests, so they are cleared before the new
        // screen opens.
        EventBus.getDefault().removeAllStickyEvents();
        server = AppTestSupport.startBackend();
        serverUp = true;
        AppTestSupport.logIn("user", "Passw0rd!");
        // the app's settings outlive a test: no timed disarm left over
        Prefs.getAppPrefs().setLong("system_rearm_expire_time" + contract().contractId, 0).save();
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        stopServer();
    }

    @Test
    public void engineLockOnOffAndBackOnError() throws Exception {
        SecurityActivity a = open();
        VodafoneSwitch sw = a.findViewById(R.id.engineSwitch);
        assertFalse(sw.isChecked());

        toggle(sw);
        // The switch stays disabled while the command runs. Its being enabled again, together with
        // the status text, marks completion.
        waitUntil(() -> sw.isEnabled() && shown(a, R.id.engine_status));
        assertTrue(sw.isChecked() && contract().engineLockActive);
        assertEquals(ctx.getString(R.string.sec_widget_active), text(a, R.id.engine_status));

        toggle(sw);
        waitUntil(() -> sw.isEnabled() && !shown(a, R.id.engine_status));
        assertFalse(sw.isChecked() || contract().engineLockActive);

        // With the backend down the toggle fails: the error fragment appears, and the switch is
        // enabled again but left unchecked.
        stopServer();
        toggle(sw);
        waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag("errFragment") != null && sw.isEnabled());
        assertFalse(sw.isChecked());
    }

    @Test
    public void armDisarmShowsTransitionThenStateAndOldStateOnError() throws Exception {
        SecurityActivity a = open();
        VodafoneSwitch sw = a.findViewById(R.id.armSwitch);
        assertTrue(sw.isChecked());

        toggle(sw);
        boolean sawDisarming = false;
        // The main looper runs one task at a time, so the short-lived disarming label, shown while
        // the switch is disabled, can be caught. The loop makes up to 2000 passes and sleeps 5 ms
        // only when the looper is idle.
        for (int i = 0; i < 2000 && !(sw.isEnabled() && "UNSET".equals(contract().deviceStatus)); i++) {
            if (Shadows.shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
            sawDisarming |= ctx.getString(R.string.sec_system_arm_disarming_label).equals(text(a, R.id.arm_status)) && !sw.isEnabled();
        }
        AppTestSupport.idle();
        assertTrue(sawDisarming);
        assertTrue(sw.isEnabled() && !sw.isChecked() && !shown(a, R.id.arm_status));

        stopServer();
        toggle(sw);
        waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag("errFragment") != null && sw.isEnabled());
        assertFalse(sw.isChecked());
    }

    @Test
    public void timedDisarmCountsDownAndSecondPressRearms() throws Exception {
        SecurityActivity a = open();
        View button = a.findViewById(R.id.disarm_button);

        button.performClick();
        waitUntil(() -> shown(a, R.id.disarm_remaining_time_text));
        // The remaining time must read 04 or 05 minutes followed by two digits of seconds, since a
        // little time may pass before the check.
        assertTrue(text(a, R.id.disarm_remaining_time_text).matches(ctx.getString(R.string.security_remaining_time) + " 0[45]:\\d\\d "));
        assertEquals("UNSET", contract().deviceStatus);

        // A second press rearms at once: both texts hide, the device status is SET again and the
        // stored expiry is 0.
        button.performClick();
        waitUntil(() -> !shown(a, R.id.disarm_remaining_time_text) && !shown(a, R.id.disarm_status));
        assertEquals("SET", contract().deviceStatus);
        assertEquals(0, Prefs.getAppPrefs().getLong("system_rearm_expire_time" + contract().contractId, 0));
    }

    @Test
    public void timedDisarmShowsTheCarArmedOnceItsWindowIsOver() throws Exception {
        SecurityActivity a = open();
        VodafoneSwitch arm = a.findViewById(R.id.armSwitch);
        a.findViewById(R.id.disarm_button).performClick();
        waitUntil(() -> shown(a, R.id.disarm_remaining_time_text));

        server.passTime(5 * 60_000 + 5_000);   // the stand-in's clock past the five minutes
        // The reload fetches the state from after the window, which shows the arm switch checked
        // and the status SET.
        a.findViewById(com.tordefen.mobile.appframework.R.id.reload).performClick();
        waitUntil(() -> arm.isChecked() && "SET".equals(contract().deviceStatus));
        // A widget view built after the reload shows the armed state as well.
        View w = CobraAppLib.getInstance(ctx).getModuleWithName("SecurityModule").getWidget().getView(ctx, 0, 0);
        waitUntil(() -> ctx.getString(R.string.sec_system_armed).equals(text(w, R.id.state)));
    }

    @Test
    public void hornSoundsAndButtonIsLockedAWhile() throws Exception {
        SecurityActivity a = open();
        View button = a.findViewById(R.id.dissuasion_button);

        button.performClick();
        waitUntil(() -> ctx.getString(R.string.sec_dissuasion_progress).equals(text(a, R.id.dissuasion_status)));
        assertFalse(button.isEnabled());

        // Ten seconds of looper time let the button's lockout pass and the status text hide.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(button.isEnabled());
        assertFalse(shown(a, R.id.dissuasion_status));
    }

    @Test
    public void reloadAndDashboardWidget() throws Exception {
        SecurityActivity a = open();
        VodafoneSwitch engine = a.findViewById(R.id.engineSwitch);
        CobraUIModule module = CobraAppLib.getInstance(ctx).getModuleWithName("SecurityModule");
        View w = module.getWidget().getView(ctx, 0, 0);
        waitUntil(() -> ctx.getString(R.string.sec_system_armed).equals(text(w, R.id.state)));

        // changed on the car behind the app's back: the screen shows it after a reload
        lib.waitForCommandCompleted(lib.setEngineLock(contract(), true), 10_000);
        lib.waitForCommandCompleted(lib.setSystemDisarmed(contract(), true), 10_000);
        assertFalse(engine.isChecked());
        a.findViewById(com.tordefen.mobile.appframework.R.id.reload).performClick();
        waitUntil(engine::isChecked);

        // disarmed: engine lock shows; with a timed disarm running, the time it ends
        View w2 = module.getWidget().getView(ctx, 0, 0);
        // When the car is disarmed and the engine lock is on, the widget's state line reads the
        // lock label, a colon and the word for active.
        waitUntil(() -> (ctx.getString(R.string.sec_widget_inibit) + ": " + ctx.getString(R.string.sec_widget_active)).equals(text(w2, R.id.state)));
        // An expiry one minute ahead in the prefs counts as a running timed disarm. A widget view
        // built after it lists the disarmed-until line and shows the disarm label as its state.
        Prefs.getAppPrefs().setLong("system_rearm_expire_time" + contract().contractId, System.currentTimeMillis() + 60_000).save();
        View w3 = module.getWidget().getView(ctx, 0, 0);
        waitUntil(() -> text(w3, R.id.states_list).startsWith(ctx.getString(R.string.sec_system_disarmed_until_android, "")));
        assertEquals(ctx.getString(R.string.sec_system_disarm) + ": " + ctx.getString(R.string.sec_widget_active), text(w3, R.id.state));
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** Opens the screen with the intent the drawer builds from the module's menu item. */
    private SecurityActivity open() throws Exception {
        // The first menu item gives the module name and extras, and the activity class is looked
        // up in the registry by that name.
        MenuItem item = new SecurityModule().getMenuItems(ctx)[0];
        Intent i = new Intent(ctx, CobraAppLib.getInstance(ctx).getModuleWithName(item.getModuleName()).getActivityClass());
        if (item.getExtras() != null) i.putExtras(item.getExtras());
        // setup takes the activity through create, start and resume, and the idle call lets its
        // first loads settle.
        screen = Robolectric.buildActivity(SecurityActivity.class, i).setup();
        AppTestSupport.idle();
        return screen.get();
    }

    private Contract contract() {
        // Always the user's first contract, read again on each call so that state changed by
        // commands is visible.
        return lib.getUser().getContract(0);
    }

    private void stopServer() {
        if (serverUp) server.stop();
        serverUp = false;
    }

    /** A tap on the switch. */
    private static void toggle(VodafoneSwitch sw) {
        // The click goes to the inner switch view of the custom switch.
        sw.findViewById(com.tordefen.mobile.appframework.R.id.switch_view).performClick();
    }

    /**
     * isShown also requires every ancestor to be visible, not only the view itself.
     */
    private static boolean shown(SecurityActivity a, int id) {
        return a.findViewById(id).isShown();
    }

    private static String text(SecurityActivity a, int id) {
        // Searches from the decor view through the same lookup that is used for widget views; a
        // missing view fails the assertion there.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        TextView tv = root.findViewById(id);
        assertNotNull(tv);
        return tv.getText().toString();
    }

    /**
     * Up to 300 rounds of idling followed by a 20 ms sleep, then one final assertion, so a timeout
     * fails the test at this point.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            AppTestSupport.idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
