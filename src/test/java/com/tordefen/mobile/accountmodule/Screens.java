package com.tordefen.mobile.accountmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.svr.AppTestSupport;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

import stubs.server.BackendServer;

/** Test helpers for the account, passcode and settings screens. */
public final class Screens {

    private Screens() {
    }

    /**
     * Starts the back-end stand-in as AppTestSupport does, after pointing the app's singletons, which
     * outlive a test in the shared sandbox, at this test's application (their preferences reopen).
     */
    public static BackendServer startBackend() throws Exception {
        CobraAppLib.context = RuntimeEnvironment.getApplication();
        java.lang.reflect.Field prefs = Prefs.class.getDeclaredField("_instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        // screens of earlier tests are never stopped: they would still take the events
        java.lang.reflect.Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        for (Object o : new java.util.ArrayList<>(((java.util.Map<?, ?>) subscribers.get(EventBus.getDefault())).keySet()))
            if (o instanceof Fragment || o instanceof Activity)
                EventBus.getDefault().unregister(o);
        // and a main-thread delivery left pending when the last test's looper was dropped blocks the next ones
        java.lang.reflect.Field poster = EventBus.class.getDeclaredField("mainThreadPoster");
        poster.setAccessible(true);
        java.lang.reflect.Field active = poster.getType().getDeclaredField("handlerActive");
        active.setAccessible(true);
        active.set(poster.get(EventBus.getDefault()), false);
        return AppTestSupport.startBackend();
    }

    /**
     * Logs in as AppTestSupport.logIn does, but hands the server library the push token as the login
     * screen does, so the contracts are registered for notifications.
     */
    public static User logInWithPush(String user, String password) throws Exception {
        AppConfiguration.getFirebaseToken();
        waitFor(() -> AppConfiguration.getFirebaseFMC() != null && !AppConfiguration.getFirebaseFMC().isEmpty());
        User u = CobraServerLibrary.getInstance().loginUser(user, password, true, AppConfiguration.getFirebaseFMC());
        Prefs.getAppPrefs().setUsername(u.getUser()).setPassword(u.getPassword())
                .setTermsAccepted(true).setPrivacyAccepted(true).setCurrrentContractIndex(0).save();
        return u;
    }

    /** Opens the screen of a module's menu entry with the intent the drawer builds from it. */
    public static Activity openFromMenu(String moduleName, int entry) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CobraAppLib lib = CobraAppLib.getInstance(null);
        MenuItem item = lib.getModuleWithName(moduleName).getMenuItems(ctx)[entry];
        CobraUIModule module = lib.getModuleWithName(item.getModuleName());
        Intent intent = new Intent(ctx, module.getActivityClass());
        if (item.getExtras() != null)
            intent.putExtras(item.getExtras());
        return AppTestSupport.launch(intent);
    }

    /** Forgets the activities started so far, so that following starts again from the next start. */
    public static void forgetStarted() {
        while (org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /** Runs the main looper and lets background threads work until the condition holds (at most 15 s). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached in time");
            AppTestSupport.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The text of the alert shown under the tag, or null when none is. */
    public static String alertText(FragmentActivity a, String tag) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null || f.getArguments() == null ? null : f.getArguments().getString("content");
    }

    /** Removes an alert, as its OK button would. */
    public static void dismiss(FragmentActivity a, String tag) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
        if (f != null)
            a.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
    }
}
