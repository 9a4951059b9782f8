/*
 * Tests the dashboard on the main screen that MainScreen opens. One test checks the car model,
 * address and last update, then the probe widget's count across resume, pull-to-refresh and a
 * module-data event, and what the find button starts. Another checks that a shadowed geocoder
 * supplies the address when the server gives none. A third checks that the help sheet lists four
 * entries and places a call only after its dialog is confirmed. MainScreen.stop runs after each
 * test.
 */
package com.tordefen.mobile.dashboardmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.tordefen.mobile.navigationmodule.MainScreen.text;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.dialogs.BaseDialog;
import com.tordefen.mobile.appframework.events.ModuleDataUpdatedEvent;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.dashboardmodule.bottomsheet.HelpBottomSheetFragment;
import com.tordefen.mobile.navigationmodule.MainActivity;
import com.tordefen.mobile.navigationmodule.MainScreen;
import com.tordefen.mobile.navigationmodule.ProbeModule;
import com.tordefen.svr.AppTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /** The platform geocoder, which needs a network service: it knows one street in Rome. */
    @Implements(Geocoder.class)
    public static class RomeGeocoder {
        /**
         * Ignores the coordinates and maxResults and always returns one address with two lines.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address a = new Address(Locale.ITALY);
            a.setAddressLine(0, "Via del Corso 101");
            a.setAddressLine(1, "00186 Roma RM");
            return Collections.singletonList(a);
        }
    }

    @After
    public void stopBackend() {
        MainScreen.stop();
    }

    /**
     * The dashboard is the view of the fragment tagged "main_fragment".
     */
    private static View dashboard(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("main_fragment").getView();
    }

    /** The widget views of the probe module on the dashboard. */
    private static List<TextView> probeWidgets(View dashboard) {
        // Rows whose tag is a ProbeModule belong to the probe module; the first child of each row
        // is taken as its TextView.
        ViewGroup items = dashboard.findViewById(R.id.dashboard_items);
        List<TextView> found = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++)
            if (items.getChildAt(i).getTag() instanceof ProbeModule)
                found.add((TextView) ((ViewGroup) items.getChildAt(i)).getChildAt(0));
        return found;
    }

    @Test
    public void dashboardShowsTheCarAndItsWidgetsAndRefreshesThem() throws Exception {
        MainActivity main = MainScreen.open("user", "Passw0rd!", 0);
        View dashboard = dashboard(main);
        assertEquals("Alfa Romeo Giulia", text(dashboard, R.id.vehicle_model));
        assertEquals("Via Roma 12, Torino", text(dashboard, R.id.address));
        // The expected time is formatted from the first contract's GPS date with the same helper,
        // so locale or time zone cannot make them differ.
        assertEquals(Utils.formatDateTime(CobraServerLibrary.getInstance().getUser().getContract(0).gpsPositionInfo.gpsDate, false),
                text(dashboard, R.id.last_update));

        List<TextView> probe = probeWidgets(dashboard);
        assertEquals(1, probe.size());
        assertEquals("Probe widget 1", probe.get(0).getText().toString());   // updated once on resume

        // pull to refresh: the layout calls its listener once its spinner has run, which needs drawing
        SwipeRefreshLayout swipe = dashboard.findViewById(R.id.swipe_refresh);
        // mListener is private, so it is read through reflection; calling it directly skips the
        // spinner.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // setRefreshing(true) first, so the assertion below shows the handler itself turns
        // refreshing off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Each update raises the number by one: 1 on resume, 2 after the refresh, 3 after the
        // event below.
        assertEquals("Probe widget 2", probe.get(0).getText().toString());
        assertTrue(!swipe.isRefreshing());

        // The event names ProbeModule.NAME; idle lets it be handled before the widget is read.
        EventBus.getDefault().post(new ModuleDataUpdatedEvent(ProbeModule.NAME));
        AppTestSupport.idle();
        assertEquals("Probe widget 3", probe.get(0).getText().toString());

        dashboard.findViewById(R.id.find_button).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // When no activity is started, the expected value must be null, since started is mapped to
        // null.
        String carFinder = MainScreen.activityIfInBuild(
                "com.tordefen.mobile.carfindermodule.CarFinderModule", "com.tordefen.mobile.carfindermodule.CarFinderActivity");
        assertEquals(carFinder, started == null ? null : started.getComponent().getClassName());
    }

    @Test
    @Config(shadows = RomeGeocoder.class)
    public void withoutAServerAddressTheGeocoderNamesThePlace() throws Exception {
        // the driver's car is on a trip: the stand-in gives its position without an address
        MainActivity main = MainScreen.open("driver", "Dr1ver!pw", 0);
        View dashboard = dashboard(main);
        // The expected text is the geocoder's two address lines joined by ", ".
        MainScreen.waitFor(() -> text(dashboard, R.id.address).equals("Via del Corso 101, 00186 Roma RM"));
    }

    @Test
    public void helpSheetOffersTheAllowedNumbersAndCallsAfterConfirming() throws Exception {
        // Granted before the screen opens, so the call is not blocked by a permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        MainActivity main = MainScreen.open("user", "Passw0rd!", 0);
        dashboard(main).findViewById(R.id.sos_button).performClick();
        AppTestSupport.idle();
        HelpBottomSheetFragment sheet = (HelpBottomSheetFragment) main.getSupportFragmentManager()
                .findFragmentByTag("main_fragment").getChildFragmentManager().findFragmentByTag("SOSBottomSheet");
        RecyclerView list = sheet.getView().findViewById(R.id.help_list);
        List<String> titles = new ArrayList<>();
        // Each title is read from a laid-out view holder; findViewHolderForAdapterPosition gives
        // null for positions that are not laid out.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(text(list.findViewHolderForAdapterPosition(i).itemView, R.id.title));
        assertEquals(Arrays.asList("Breakdown", "Emergency", "Declare a theft", "Customer service"), titles);

        // Position 1 is "Emergency".
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.card).performClick();
        AppTestSupport.idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof BaseDialog && confirm.isShowing());
        // Before confirming, no activity has been started.
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        confirm.findViewById(R.id.confirm_button).performClick();
        AppTestSupport.idle();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // ACTION_CALL with a tel: URI means the call is placed directly, not just dialled.
        assertEquals("tel:+390110000112", call.getDataString());
    }
}
