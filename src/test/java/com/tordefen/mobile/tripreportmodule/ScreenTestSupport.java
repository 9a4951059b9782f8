package com.tordefen.mobile.tripreportmodule;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.svr.AppTestSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import stubs.server.BackendServer;

/** Set-up shared by the trip report and driving behaviour tests: back-end, login, screens, waiting. */
public final class ScreenTestSupport {

    private static final List<ActivityController<?>> OPEN = new ArrayList<>();
    public static BackendServer server;

    private ScreenTestSupport() {
    }

    /** Starts the back-end stand-in and logs in as the login screen does; sticky data of earlier tests is dropped. */
    public static void logIn(String user, String password) throws Exception {
        // each test has its own back-end, possibly on the port of an earlier one: no kept connections
        System.setProperty("http.keepAlive", "false");
        EventBus.getDefault().removeAllStickyEvents();
        server = AppTestSupport.startBackend();
        AppTestSupport.logIn(user, password);
    }

    /** Opens a module's screen with the intent of its menu item, as the main menu does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T openFromMenu(String moduleName) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CobraUIModule module = CobraAppLib.getInstance(ctx).getModuleWithName(moduleName);
        MenuItem item = module.getMenuItems(ctx)[0];
        Intent intent = new Intent(ctx, CobraAppLib.getInstance(ctx).getModuleWithName(item.getModuleName()).getActivityClass());
        if (item.getExtras() != null) intent.putExtras(item.getExtras());
        return (T) start(intent);
    }

    public static Activity start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        OPEN.add(c);
        AppTestSupport.idle();
        return c.get();
    }

    /** Stops and destroys the screens opened, so they leave the event bus; then stops the back-end. */
    public static void closeAll() {
        for (int i = OPEN.size() - 1; i >= 0; i--) {
            try {
                OPEN.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        OPEN.clear();
        if (server != null) server.stop();
        server = null;
    }

    /** Runs the main looper until the condition holds (background threads run for real), failing after 15 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            AppTestSupport.idle();
            Thread.sleep(50);
        }
    }

    /** What the map stand-in keeps ("markers" or "shapes"). */
    @SuppressWarnings("unchecked")
    public static <T> List<T> onMap(com.google.android.gms.maps.GoogleMap map, String what) {
        try {
            Method m = map.getClass().getDeclaredMethod(what);
            m.setAccessible(true);
            return new ArrayList<>((List<T>) m.invoke(map));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
