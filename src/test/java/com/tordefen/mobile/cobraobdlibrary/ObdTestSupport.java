package com.tordefen.mobile.cobraobdlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.tordefen.mobile.cobraobdserverlibrary.params.ServerConstants;
import com.tordefen.svr.AppTestSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.dongle.DongleStandIn;
import stubs.server.BackendServer;

/** Runs the OBD dongle's session: the stand-ins, the services the app started, and the end. */
public final class ObdTestSupport {

    /**
     * DEVICE is the back-end's id for the dongle, used for its key and command checks; SERIAL is
     * the id its messages are filed under.
     */
    public static final String DEVICE = "D-1002", SERIAL = "OBD10020001";

    /**
     * Keyed by service class so each service gets one controller; the insertion order is the order
     * stop destroys them in.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    public BackendServer server;
    public DongleStandIn dongle;

    /** Back-end stand-in with the user logged in, and the paired dongle in range. */
    public ObdTestSupport start() throws Exception {
        return start("user", "Passw0rd!");
    }

    public ObdTestSupport start(String login, String password) throws Exception {
        server = AppTestSupport.startBackend();
        AppTestSupport.logIn(login, password);
        dongle = DongleStandIn.install(PairedDongleApp.NAME, PairedDongleApp.ADDRESS, SERIAL, PairedDongleApp.PIN, server.obdKey(DEVICE));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the server library's upload address (its setting gT) points at the back-end stand-in
        app.getSharedPreferences(ServerConstants.SHARED_PREFS_NAME, 0).edit().putString("gT", server.obdUrl()).commit();
        return this;
    }

    /** Runs the services the app has started, as Android would: one instance each. */
    @SuppressWarnings("unchecked")
    public void runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        int id = 0;
        // Drains the queue of start intents, so a service started while another one starts is
        // handled in the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> c = services.get(cls);
            if (c == null) {
                // A controller is created only for a class's first intent; later intents reach the
                // same instance, as on Android.
                c = Robolectric.buildService(cls, intent).create();
                services.put(cls, c);
            }
            // Start ids count from 1 within each call, across all services.
            c.withIntent(intent).startCommand(0, ++id);
        }
    }

    /**
     * The condition is checked before any idling, so one that already holds returns at once.
     * Otherwise the wait idles the app, sleeps 100 ms and checks again, so a 20000 ms wait makes
     * at most about 200 checks.
     */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until) throw new AssertionError("Timed out waiting for " + what);
            AppTestSupport.idle();
            Thread.sleep(100);
        }
    }

    public void stop() {
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        DongleStandIn.removeAll();
        if (server != null) server.stop();
        // Singletons are forgotten last, after the services that use them are destroyed.
        forgetSingletons();
    }

    /** Drops the process singletons an app of this JVM set up, so that the next app sets up its own. */
    static void forgetSingletons() {
        forget("com.tordefen.mobile.cobraobdlibrary.CobraOBDLibrary", "_libraryInstance");
        forget("com.tordefen.mobile.cobraobdserverlibrary.CobraOBDServerLibrary", "_instance");
        forget("com.google.firebase.FirebaseApp", "defaultApp");
        forget("com.google.firebase.messaging.FirebaseMessaging", "instance");
    }

    /**
     * Sets a static field to null through reflection; a class or field that cannot be found fails
     * the test at once instead of leaving a singleton set.
     */
    private static void forget(String className, String field) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
