/*
 * Tests the navigation module's main screen. Most tests start with MainScreen.open, which starts
 * the back-end, logs in, stores the chosen contract index, adds ProbeModule to the available
 * modules and launches the activity. MainScreen.stop then runs after every test. The tests cover
 * the drawer menu, the contract picker with its analytic sub-contracts, the toolbar's unread badge
 * and bell, the handling of push bundles passed to FirebaseMessaging.deliver, and the theft
 * layout. Results that the app computes on background threads are awaited with MainScreen.waitFor
 * or checked after AppTestSupport.idle.
 */
package com.tordefen.mobile.navigationmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.tordefen.mobile.navigationmodule.MainScreen.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.FirebaseMessaging;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.events.TheftEvent;
import com.tordefen.mobile.appframework.ui.SplashActivity;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.svr.AppTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void stopBackend() {
        // MainScreen.stop skips a null server and clears the static field, so the next test starts
        // without a stale server.
        MainScreen.stop();
    }

    /**
     * Reads a view inside a contract row by adapter position; the row must already be laid out, or
     * findViewHolderForAdapterPosition returns null and the call fails.
     */
    private static View contractRow(MainActivity main, int position, int id) {
        RecyclerView list = main.findViewById(R.id.contractList);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void menuRowOpensItsModuleWithTheItemsExtras() throws Exception {
        MainActivity main = MainScreen.open("user", "Passw0rd!", 0);
        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START);
        // Idling lets the drawer finish opening and the menu list fill before a row is clicked.
        AppTestSupport.idle();

        // ProbeModule's menu item is labelled "Probe" and carries a bundle with probe=true, so the
        // started intent shows that the item's extras are passed to the module's activity.
        shadowOf((ListView) main.findViewById(R.id.menuList)).clickFirstItemContainingText("Probe");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ProbeModule.ProbeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("probe", false));

        // the OBD contract lacks the module's privilege and device type: no row
        Prefs.getAppPrefs().setCurrrentContractIndex(1).save();
        // Relaunching applies the new contract index; -1 from the shadow means no row contains
        // "Probe".
        MainActivity obd = MainScreen.launch();
        assertEquals(-1, shadowOf((ListView) obd.findViewById(R.id.menuList)).findIndexOfItemContainingText("Probe"));
    }

    @Test
    public void contractChoiceReloadsDashboardAndToolbarAndAnInactiveOneShowsAnAlert() throws Exception {
        MainActivity main = MainScreen.open("fleet", "Fl33t!pw", 0);
        View toolbar = main.findViewById(R.id.dashboard_toolbar);
        // The dashboard fragment is kept so the test can later check that a contract change
        // replaces it rather than reusing it.
        Fragment dashboard = main.getSupportFragmentManager().findFragmentByTag("main_fragment");
        assertEquals("FL 301 PV - Company use", text(toolbar, R.id.vehicle_plate));
        toolbar.findViewById(R.id.toolbar_dropdown).performClick();
        AppTestSupport.idle();
        // Only the current contract's row has a background set.
        assertTrue(contractRow(main, 0, R.id.container).getBackground() != null);
        assertNull(contractRow(main, 1, R.id.container).getBackground());

        contractRow(main, 1, R.id.card).performClick();   // not activated yet
        AppTestSupport.idle();
        // Tapping an inactive contract shows an alert and leaves the stored index at 0.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(main.getString(R.string.nav_contract_not_active), text(alert.getWindow().getDecorView(), R.id.message));
        assertEquals(0, Prefs.getAppPrefs().getCurrentContractIndex());

        // Contract 0 holds two analytic contracts in a nested list; picking the second one stores
        // analytic index 1, closes the contract list, rebuilds the dashboard and changes the plate
        // text.
        RecyclerView analytic = (RecyclerView) contractRow(main, 0, R.id.sublist);
        assertEquals(2, analytic.getAdapter().getItemCount());
        analytic.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.container).performClick();
        AppTestSupport.idle();
        assertEquals(1, Prefs.getAppPrefs().getCurrentAnalyticContractIndex());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("contract_list"));
        assertNotSame(dashboard, main.getSupportFragmentManager().findFragmentByTag("main_fragment"));
        assertEquals("FL 301 PV - Private use", text(toolbar, R.id.vehicle_plate));
    }

    @Test
    public void toolbarShowsTheUnreadBadgeAndTheBellOpensMessages() throws Exception {
        MainActivity main = MainScreen.open("user", "Passw0rd!", 0);
        View toolbar = main.findViewById(R.id.dashboard_toolbar);
        assertEquals("Alfa Romeo Giulia", text(toolbar, R.id.vehicle_model));
        assertEquals("TO 123 AR", text(toolbar, R.id.vehicle_plate));
        TextView badge = toolbar.findViewById(R.id.badge_icon);
        // The badge is waited for because the unread count arrives from a background call.
        MainScreen.waitFor(() -> badge.isShown());
        assertEquals("1", badge.getText().toString());   // one unread event of D-1001 in the stand-in

        // read by a swipe on the messages screen: back on the main screen the badge stays as the back-end counts
        CobraServerLibrary.getInstance().updateEventStatus("E-1", false);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("message_read").putExtra("messages", 0));
        AppTestSupport.idle();
        assertTrue(!badge.isShown());
        // Pausing and resuming lets the screen reload the count; the 500 ms sleep and the idle
        // give that reload time to finish before the badge is checked again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        Thread.sleep(500);
        AppTestSupport.idle();
        assertTrue(!badge.isShown());

        toolbar.findViewById(R.id.notification_button).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // activityIfInBuild returns null when the MessagesModule class cannot be loaded, and in
        // that case the bell is expected to start no activity.
        assertEquals(MainScreen.activityIfInBuild(
                "com.tordefen.mobile.messagesmodule.MessagesModule", "com.tordefen.mobile.messagesmodule.MessagesActivity"),
                started == null ? null : started.getComponent().getClassName());
    }

    @Test
    public void noBadgeForAContractWithoutMessages() throws Exception {
        MainActivity main = MainScreen.open("obde", "0bdE!pw", 0);   // an unread event, no MOB_MESSAGE_ACCESS
        // Waits until the contract's last events are loaded, so the badge check runs after the
        // data that could have shown it.
        MainScreen.waitFor(() -> main.getCurrentContract().lastEvents != null && !main.getCurrentContract().lastEvents.isEmpty());
        AppTestSupport.idle();
        assertTrue(!main.findViewById(R.id.dashboard_toolbar).findViewById(R.id.badge_icon).isShown());
    }

    @Test
    public void pushesNotifyReloadContractsAndWakeTheObdService() throws Exception {
        // This test does not open the main screen, so it starts the back-end itself and stores it
        // in MainScreen.server for the @After stop.
        MainScreen.server = AppTestSupport.startBackend();
        AppTestSupport.logIn("user", "Passw0rd!");
        Application app = RuntimeEnvironment.getApplication();

        Bundle message = new Bundle();
        message.putString("evt_msg", "Speed alert");
        message.putString("evt_code", "spd");
        FirebaseMessaging.deliver("sender", message);
        AppTestSupport.idle();
        // The "spd" push must show exactly one notification, and that notification's content
        // intent must open SplashActivity.
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(SplashActivity.class.getName(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        Contract before = CobraServerLibrary.getInstance().getUser().getContract(0);
        message.putString("evt_code", "tha");
        FirebaseMessaging.deliver("sender", message);
        AppTestSupport.idle();
        // A push with code "tha" makes the library reload contracts, so contract 0 becomes a new
        // object.
        assertNotSame(before, CobraServerLibrary.getInstance().getUser().getContract(0));

        List<Intent> wakeUps = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                wakeUps.add(intent);
            }
        }, new IntentFilter("com.tordefen.obd.wakeup_message_received"), Context.RECEIVER_NOT_EXPORTED);
        Bundle obd = new Bundle();
        obd.putString("evt_code", "new_command");
        obd.putString("device", "D-1002");
        FirebaseMessaging.deliver("sender", obd);
        AppTestSupport.idle();
        assertEquals(1, wakeUps.size());
        assertEquals("D-1002", wakeUps.get(0).getBundleExtra("notify").getString("device"));
    }

    @Test
    public void theftLayoutShowsAndATheftEventRestartsAtTheSplash() throws Exception {
        // Contract index 2 of the fleet user shows the theft layout instead of the dashboard,
        // which is why no "main_fragment" exists.
        MainActivity main = MainScreen.open("fleet", "Fl33t!pw", 2);
        assertTrue(main.findViewById(R.id.btShowMenu).isShown());
        assertEquals("FL 303 PV", text(main.getWindow().getDecorView(), R.id.txtTheftVin));
        assertEquals("Green", text(main.getWindow().getDecorView(), R.id.txtTheftColor));
        assertTrue(text(main.getWindow().getDecorView(), R.id.txtTheftDate).length() > 0);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("main_fragment"));

        Application app = RuntimeEnvironment.getApplication();
        EventBus.getDefault().post(new TheftEvent());
        // The wait uses peek so that the intent is not consumed before getNextStartedActivity
        // reads it; the restart is started from the application, not the activity.
        MainScreen.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
    }
}
