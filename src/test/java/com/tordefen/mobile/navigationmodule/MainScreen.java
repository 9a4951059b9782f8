package com.tordefen.mobile.navigationmodule;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.svr.AppTestSupport;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.server.BackendServer;

/** Test helpers: the main screen after a login against the back-end stand-in. */
public final class MainScreen {
    public static BackendServer server;

    private MainScreen() {
    }

    /** Logs in as the login screen does, chooses the contract and opens the main screen. */
    public static MainActivity open(String user, String password, int contractIndex) throws Exception {
        server = AppTestSupport.startBackend();
        AppTestSupport.logIn(user, password);
        Prefs.getAppPrefs().setCurrrentContractIndex(contractIndex).save();
        CobraAppLib.getInstance(null).getAppConfig().getAvailableModules().add(ProbeModule.NAME);
        return launch();
    }

    /** Starts the navigation module's activity, as the login flow does. */
    public static MainActivity launch() throws Exception {
        CobraAppLib lib = CobraAppLib.getInstance(null);
        CobraUIModule nav = lib.getModuleWithName(lib.getAppConfig().getNavigationModuleName());
        return (MainActivity) AppTestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), nav.getActivityClass()));
    }

    /** The activity class name a module opens, or null when the module is not in the build. */
    public static String activityIfInBuild(String module, String activity) {
        try {
            Class.forName(module);
            return activity;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /** Runs the main looper until the condition holds (background threads of the app run for real). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            AppTestSupport.idle();
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
    }
}
