/*
 * Tests the special modes screen and its dashboard widget from a logged-in start against a
 * BackendServer that setUp starts and tearDown stops. Tests open SpecialModesActivity with the
 * intent the menu item builds, reach a mode's row by index in modes_list, 0 for garage and 1 for
 * transport, and drive the date picker and hour/minute dialog that Start opens. startOnServer sets
 * a mode straight through CobraServerLibrary, to check that the screen or widget picks it up after
 * a reload. Since commands and the rows' one-second timer run asynchronously, checks go through
 * waitUntil, which idles the main looper and polls for up to about six seconds.
 */
package com.tordefen.mobile.specialmodesmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.DialogFragment;
import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import stubs.server.BackendServer;

/** Special modes from the app's start: the screen the menu opens, and the dashboard widget. */
@RunWith(RobolectricTestRunner.class)
public class SpecialModesTest {

    /**
     * One hour in milliseconds, used for mode end times and expected remaining times.
     */
    private static final long HOUR = 3600_000L;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final CobraServerLibrary lib = CobraServerLibrary.getInstance();
    private BackendServer server;
    /**
     * Controller of the last opened screen; open replaces it and tearDown destroys it when set.
     */
    private ActivityController<SpecialModesActivity> screen;

    @Before
    public void setUp() throws Exception {
        // Sticky pending and completion events left by an earlier test could otherwise reach this
        // test's screen.
        EventBus.getDefault().removeAllStickyEvents();
        server = AppTestSupport.startBackend();
        AppTestSupport.logIn("user", "Passw0rd!");
    }

    @After
    public void tearDown() {
        // screen is null when a test never opened a screen.
        if (screen != null) screen.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void startModeUntilDateAndTime() throws Exception {
        SpecialModesActivity a = open();
        View garage = mode(a, 0);
        // Taken before the picker opens, so the time prefilled in the dialog is at or after this
        // value.
        long now = System.currentTimeMillis();

        // today at the time shown (now): less than a minute ahead
        DatePickerDialog picker = pickDate(garage);
        DatePicker days = find(picker.getWindow().getDecorView(), DatePicker.class);
        // The picker must allow at least the range from now to 27 days ahead.
        assertTrue(days.getMinDate() <= now && days.getMaxDate() >= now + 27 * 24 * HOUR);
        // Confirming today at the prefilled time gives an end less than a minute away, which the
        // screen refuses with invalid_date_dialog.
        confirmTime(picker);
        waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag("invalid_date_dialog") != null);
        // The message is found in the string form of the dialog's arguments bundle.
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("invalid_date_dialog").getArguments().toString()
                .contains(a.getString(R.string.invalid_date_selected)));

        startUntilTomorrow(garage);
        waitUntil(() -> text(garage, R.id.mode_status).equals(a.getString(R.string.special_mode_active))
                && garage.findViewById(R.id.remaining_time_text).isShown());
        Contract c = contract();
        assertTrue(c.garageModeActive);
        // The stored expiry must lie within two minutes of now plus 24 hours, that is now +
        // 86,400,000 ms give or take 120,000 ms.
        assertTrue(Math.abs(c.garageModeExp.getTime() - (now + 24 * HOUR)) < 2 * 60_000L);
        // Just under 24 hours remain once the seconds spent have passed, so the hours part reads
        // 23.
        assertTrue(text(garage, R.id.remaining_time_text).startsWith(a.getString(R.string.special_modes_remaining_time) + " 23:"));
    }

    @Test
    public void unreachableBackEndAlertsAndTheRowStopsWaiting() throws Exception {
        SpecialModesActivity a = open();
        // The server stops after the screen has loaded, so only the start command fails.
        server.stop();
        startUntilTomorrow(mode(a, 0));
        waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag("login_failed_dialog") != null);
        // No pending event stays sticky after the failure, so a reopened screen has nothing
        // telling it the row is still waiting.
        assertNull(EventBus.getDefault().getStickyEvent(SpecialModeItem.ModeGaragePendingEvent.class));
        afterATick();
        // One tick of the row timer must pass before the status view shows the row's state.
        assertFalse(mode(a, 0).findViewById(R.id.mode_status).isShown());

        screen.pause().stop().destroy();   // the screen opened again
        View garage = mode(open(), 0);
        afterATick();
        assertFalse(garage.findViewById(R.id.mode_status).isShown());
    }

    @Test
    public void stopActiveMode() throws Exception {
        startOnServer("GARAGE", 2 * HOUR);
        // Reloads the contracts so the screen built next sees garage mode active.
        lib.loadUserContracts(true, true);
        SpecialModesActivity a = open();
        View garage = mode(a, 0);
        waitUntil(() -> garage.findViewById(R.id.remaining_time_text).isShown());

        // Records the contract's garage state at the moment the completion event arrives, showing
        // the contract is already updated then.
        Completion done = new Completion();
        EventBus.getDefault().register(done);
        // With the mode active, the row's button stops it rather than opening the date picker.
        garage.findViewById(R.id.button).performClick();
        waitUntil(() -> !garage.findViewById(R.id.mode_status).isShown());
        EventBus.getDefault().unregister(done);
        assertFalse(garage.findViewById(R.id.remaining_time_text).isShown());
        assertEquals(Boolean.FALSE, done.garageActive);
    }

    /** What the contract says when the completion of a command is announced. */
    public static class Completion {
        /**
         * Stays null when no ModeChangeCompleteEvent reaches the subscriber.
         */
        Boolean garageActive;

        /**
         * Called by EventBus for each posted ModeChangeCompleteEvent while registered; it reads
         * contract 0 at that moment.
         */
        public void onEvent(SpecialModeItem.ModeChangeCompleteEvent e) {
            garageActive = CobraServerLibrary.getInstance().getUser().getContract(0).garageModeActive;
        }
    }

    @Test
    public void remainingTimeCountsDownAndReloadFetchesState() throws Exception {
        startOnServer("GARAGE", 2 * HOUR);
        lib.loadUserContracts(true, true);
        SpecialModesActivity a = open();
        View garage = mode(a, 0), transport = mode(a, 1);
        // Two hours ahead reads 1:59: once the first seconds pass; the text changing again
        // afterwards shows the countdown ticks.
        waitUntil(() -> text(garage, R.id.remaining_time_text).contains(" 1:59:"));
        String first = text(garage, R.id.remaining_time_text);
        waitUntil(() -> !text(garage, R.id.remaining_time_text).equals(first));

        // set on the car behind the app's back: the screen shows it after a reload
        startOnServer("TRANSPORT", HOUR);
        // The transport row stays inactive because the screen has not fetched the change yet.
        assertFalse(transport.findViewById(R.id.mode_status).isShown());
        // The toolbar's reload button refetches the modes' state.
        a.binding.specialmodesLogintoolbar.getReloadButton().performClick();
        waitUntil(() -> transport.findViewById(R.id.remaining_time_text).isShown());
        // One hour ahead reads 0:59:.
        assertTrue(text(transport, R.id.remaining_time_text).contains(" 0:59:"));
    }

    @Test
    public void widgetShowsNoneOneOrCount() throws Exception {
        CobraUIModule module = CobraAppLib.getInstance(ctx).getModuleWithName("SpecialModesModule");
        // With no mode active, the widget view shows the specialmodes_noset text.
        View v = module.getWidget().getView(ctx, 0, 0);
        assertEquals(ctx.getString(R.string.specialmodes_noset), text(v, R.id.state));

        startOnServer("GARAGE", 2 * HOUR);
        lib.loadUserContracts(true, true);
        // The widget is updated after the reload and its view is then built again to read the new
        // state.
        module.getWidget().updateWidgetView(ctx);
        v = module.getWidget().getView(ctx, 0, 0);
        assertEquals(ctx.getString(R.string.sm_garage_mode_active), text(v, R.id.state));
        assertTrue(text(v, R.id.states_list).startsWith(ctx.getString(R.string.special_modes_active_until) + " "));

        startOnServer("TRANSPORT", HOUR);
        lib.loadUserContracts(true, true);
        v = module.getWidget().getView(ctx, 0, 0);
        // With garage and transport both active, the state shows the count string formatted with
        // 2.
        assertEquals(ctx.getString(R.string.special_mode_count_active_android, 2), text(v, R.id.state));
    }

    /** A completion that arrives while the screen is not resumed (paused, then starting again) still reaches it. */
    @Test
    public void completionArrivingWhileNotResumedReachesTheScreen() throws Exception {
        SpecialModesActivity a = open();
        View garage = mode(a, 0);
        // Starts the garage command directly with an end an hour ahead, without the pickers.
        EventBus.getDefault().post(new SpecialModeItem.ModeChangeEvent(garage, true, 1, new Date(System.currentTimeMillis() + HOUR)));
        // Paused straight away so the completion arrives while the screen is not resumed.
        screen.pause();
        // The completion is held as a sticky event until the screen takes it.
        waitUntil(() -> EventBus.getDefault().getStickyEvent(SpecialModeItem.ModeChangeCompleteEvent.class) != null);

        // Stop then start before resuming, the order the lifecycle runs when the screen comes
        // back.
        screen.stop().start();
        AppTestSupport.idle();
        screen.resume();
        waitUntil(() -> garage.findViewById(R.id.remaining_time_text).isShown());
        assertEquals(a.getString(R.string.special_mode_active), text(garage, R.id.mode_status));
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** The intent the drawer builds from the module's menu item. */
    private Intent menuIntent() throws Exception {
        // Only the module's first menu item is used.
        MenuItem item = new SpecialModesModule().getMenuItems(ctx)[0];
        // The activity class comes from the module the item names; extras are copied only when the
        // item has some.
        Intent i = new Intent(ctx, CobraAppLib.getInstance(ctx).getModuleWithName(item.getModuleName()).getActivityClass());
        if (item.getExtras() != null) i.putExtras(item.getExtras());
        return i;
    }

    private SpecialModesActivity open() throws Exception {
        // setup runs the lifecycle up to a resumed, visible activity; idling then lets posted work
        // finish.
        screen = Robolectric.buildActivity(SpecialModesActivity.class, menuIntent()).setup();
        AppTestSupport.idle();
        return screen.get();
    }

    private static View mode(SpecialModesActivity a, int index) {
        return ((ViewGroup) a.findViewById(R.id.modes_list)).getChildAt(index);
    }

    /** Presses Start and returns the date picker it opens. */
    private DatePickerDialog pickDate(View mode) throws Exception {
        mode.findViewById(R.id.button).performClick();
        AppTestSupport.idle();
        // The picker is the dialog of the first showing DialogFragment; if none shows, the test
        // fails with an error.
        for (Fragment f : screen.get().getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog().isShowing())
                return (DatePickerDialog) ((DialogFragment) f).getDialog();
        throw new AssertionError("no date picker");
    }

    /** Start, then tomorrow at the time shown. */
    private void startUntilTomorrow(View mode) throws Exception {
        DatePickerDialog picker = pickDate(mode);
        // Calendar.MONTH is zero-based, the same as DatePicker.updateDate expects, so the values
        // pass through unchanged.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        find(picker.getWindow().getDecorView(), DatePicker.class)
                .updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        confirmTime(picker);
    }

    /** Past a tick of the rows' one-second timer, which shows their state. */
    private static void afterATick() throws InterruptedException {
        // 1.5 s covers one full one-second tick even if a tick has only just passed.
        Thread.sleep(1500);
        AppTestSupport.idle();
    }

    /** OK on the date picker, then OK on the hour/minute dialog it opens (prefilled with now). */
    private void confirmTime(DatePickerDialog picker) {
        // The OK button is found by its text anywhere in the picker's view tree.
        clickText(picker.getWindow().getDecorView(), ctx.getString(R.string.picker_ok));
        AppTestSupport.idle();
        AlertDialog time = (AlertDialog) ShadowDialog.getLatestDialog();
        // The latest dialog must be the newly opened time dialog, not the picker.
        assertNotEquals(picker, time);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    /** Sends a special mode to the car through the app's server library, as another phone would. */
    private void startOnServer(String mode, long millis) throws Exception {
        Contract c = contract();
        Date end = new Date(System.currentTimeMillis() + millis);
        // Blocks for up to 10 s until the command completes; any mode other than GARAGE is sent as
        // transport.
        lib.waitForCommandCompleted(mode.equals("GARAGE") ? lib.setGarageMode(c, end) : lib.setTransportMode(c, end), 10_000);
    }

    private Contract contract() {
        return lib.getUser().getContract(0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search that returns the first view of the type, the root included, or null when
     * there is none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    private static void clickText(View v, String text) {
        // Clicks every shown TextView whose text matches exactly and keeps searching all child
        // groups, so duplicates are all clicked.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) v.performClick();
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) clickText(((ViewGroup) v).getChildAt(i), text);
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of idle plus 20 ms, about 6 s; the final assert fails the test if the
        // condition still does not hold.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            AppTestSupport.idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
