/*
 * Exercises the messages screen under Robolectric against a test back-end that is started and
 * logged into before each test and stopped after it. Each test opens the screen through the module
 * registry and then drives the fragment's views directly: a refresh runs the SwipeRefreshLayout's
 * private listener through reflection, and the tests also select tabs, send a synthetic swipe and
 * perform clicks. The app's background threads run for real, so every check that follows an action
 * goes through waitUntil. That helper idles the main looper and sleeps until the condition holds.
 * Rows are read as "title|message" strings so list contents compare as plain lists.
 */
package com.tordefen.mobile.messagesmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Event;
import com.tordefen.svr.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.BackendServer;

/** Messages, from a logged-in start against the back-end stand-in (user: contract C-1001, device D-1001). */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private BackendServer server;

    @Before
    public void logIn() throws Exception {
        server = AppTestSupport.startBackend();
        AppTestSupport.logIn("user", "Passw0rd!");
        // Distance units are fixed to kilometres before any test, because the speed texts asserted
        // below are expected in Km/h.
        Prefs.getAppPrefs().setDistanceUnits(Prefs.UNITS_KM).save();
    }

    @After
    public void stop() {
        // The server is created in the @Before method, so it exists here whenever the login step
        // succeeded.
        server.stop();
    }

    @Test
    public void listsNewAndReadMessagesAndRefreshes() throws Exception {
        MessagesActivity a = open();
        // The first tab lists only unread messages, so right after opening it shows exactly one
        // row.
        assertEquals(List.of("Speed alert|Speed 138 Km/h"), rows(a));

        // read elsewhere: a pull to refresh empties the new tab
        CobraServerLibrary.getInstance().updateEventStatus("E-1", false);
        // Once nothing is unread, the refresh must swap the list for the empty state; rows() would
        // also report nothing for a hidden list, so the visibilities are checked directly.
        pullToRefresh(a);
        waitUntil(() -> view(a, R.id.empty_state).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(a, R.id.message_list).getVisibility());

        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(1).select();
        // The second tab lists every message, including the one just marked read, in back-end
        // order.
        waitUntil(() -> rows(a).size() == 3);
        assertEquals(List.of("Speed alert|Speed 138 Km/h", "Low battery|", "Theft alert|Theft reason:Towing"), rows(a));
        // Only the first attached child is checked, and only for a non-empty date, so the test
        // does not depend on the time zone or formatting.
        TextView date = list(a).getChildAt(0).findViewById(R.id.date);
        assertTrue(date.getText().length() > 0);
    }

    @Test
    public void swipingAnUnreadMessageMarksItReadOnce() throws Exception {
        // Collects the "messages" extra of each "message_read" local broadcast (-1 when absent);
        // the last entry is the most recent unread count the screen reported.
        List<Integer> unread = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                unread.add(intent.getIntExtra("messages", -1));
            }
        }, new IntentFilter("message_read"));
        MessagesActivity a = open();
        // Refreshing twice before counting touch helpers shows that a refresh does not attach an
        // extra ItemTouchHelper; ItemTouchHelper is an ItemDecoration, so the loop below can find
        // it among the decorations.
        pullToRefresh(a);
        waitUntil(() -> rows(a).size() == 1);
        pullToRefresh(a);
        waitUntil(() -> rows(a).size() == 1);
        RecyclerView list = list(a);
        int helpers = 0;
        for (int i = 0; i < list.getItemDecorationCount(); i++)
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper)
                helpers++;
        assertEquals(1, helpers);
        // After the refreshes, the latest broadcast carries one unread message.
        assertEquals(Integer.valueOf(1), unread.get(unread.size() - 1));

        // Swiping the only unread row must mark it read, which leaves the new tab empty and makes
        // the next broadcast report 0.
        swipeRight(list, list.getChildAt(0));
        waitUntil(() -> view(a, R.id.empty_state).getVisibility() == View.VISIBLE);
        assertEquals(Integer.valueOf(0), unread.get(unread.size() - 1));
        // Reloading from the back-end confirms the read status reached the server and was not only
        // changed locally; each event id is used as the assertion message.
        for (Event e : CobraServerLibrary.getInstance().loadDeviceEvents(a.getCurrentContract(), 50).events)
            assertTrue(e.id, e.alreadyRead);
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(1).select();
        // The swiped message stays in the all-messages tab, so the count of three is unchanged.
        waitUntil(() -> rows(a).size() == 3);
    }

    @Test
    public void detailsShowTheMessageAndItsPosition() throws Exception {
        MessagesActivity a = open();
        View row = list(a).getChildAt(0);
        row.performClick();   // shows the map preview (from the static map service), which opens the details
        // The map preview loads in the background; its image must be present before its click
        // opens the details.
        waitUntil(() -> ((ImageView) row.findViewById(R.id.map)).getDrawable() != null);
        row.findViewById(R.id.map).performClick();
        // Robolectric records the started intent but does not run it, so the details activity is
        // launched by hand from that intent.
        Intent detail = shadowOf(a).getNextStartedActivity();
        MessageDetailActivity d = (MessageDetailActivity) AppTestSupport.launch(detail);
        assertEquals("Speed alert", ((TextView) d.findViewById(R.id.footer_header).findViewById(R.id.title)).getText().toString());
        assertEquals("138 Km/h", ((TextView) d.findViewById(R.id.speed)).getText().toString());
        assertTrue(((TextView) d.findViewById(R.id.date)).getText().length() > 0);
        // The camera target must match the message's coordinates to within 1e-6 degrees.
        assertEquals(45.1210, d.map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(7.7420, d.map.getCameraPosition().target.longitude, 1e-6);

        // The message is read back from the intent extra and relaunched with a null position; the
        // details screen is then expected to show the no-position toast.
        MessageData noPosition = (MessageData) detail.getSerializableExtra(MessageDetailActivity.MESSAGE_KEY);
        noPosition.position = null;
        AppTestSupport.launch(new Intent(detail).putExtra(MessageDetailActivity.MESSAGE_KEY, noPosition));
        assertEquals(d.getString(R.string.messages_no_position), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the screen the toolbar bell opens (MessagesModule's activity) and waits for the first list. */
    private static MessagesActivity open() throws Exception {
        // The activity class is looked up through the "MessagesModule" registry entry, the same
        // way the app's own navigation reaches it.
        Class<?> cls = CobraAppLib.getInstance(null).getModuleWithName("MessagesModule").getActivityClass();
        MessagesActivity a = (MessagesActivity) AppTestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), cls));
        // Waits until the loader is hidden and at least one row is shown, so each test starts from
        // a loaded list.
        waitUntil(() -> view(a, R.id.loader).getVisibility() == View.GONE && !rows(a).isEmpty());
        return a;
    }

    private static View view(MessagesActivity a, int id) {
        // Views are looked up inside the messages fragment's view; requireView throws if the
        // fragment has no view yet.
        return a.getSupportFragmentManager().findFragmentById(R.id.messages_fragment).requireView().findViewById(id);
    }

    private static RecyclerView list(MessagesActivity a) {
        return (RecyclerView) view(a, R.id.message_list);
    }

    /** "title|message" of each row shown. */
    private static List<String> rows(MessagesActivity a) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list(a);
        // A hidden list yields no rows, and only the currently attached children are read.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + "|" + ((TextView) row.findViewById(R.id.message)).getText());
        }
        return rows;
    }

    /** What the pull gesture ends in: the list's own refresh listener. */
    private static void pullToRefresh(MessagesActivity a) throws Exception {
        // The refresh listener is held in SwipeRefreshLayout's private mListener field, which
        // reflection reads so the app's listener can be called without a drag gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view(a, R.id.swipeContainer))).onRefresh();
        // Idling runs the main-thread work that the refresh posts.
        AppTestSupport.idle();
    }

    /**
     * Sends a touch down at x=10 on the row's vertical centre, then ten moves 16 ms apart that
     * each add a tenth of the width, then an up at t+176 ms at x plus the full width; for a 1000
     * px list the moves reach 110, 210 … 1010.
     */
    private static void swipeRight(RecyclerView list, View row) {
        long t = SystemClock.uptimeMillis();
        float x = 10, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, x + i * list.getWidth() / 10f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, x + list.getWidth(), y, 0));
    }

    /**
     * Polls up to 100 times, idling the looper and sleeping 50 ms each round, which is about five
     * seconds in all; the final assert fails the test if the condition never holds.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            AppTestSupport.idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
