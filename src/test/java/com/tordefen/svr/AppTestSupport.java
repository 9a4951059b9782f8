package com.tordefen.svr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.User;

import org.robolectric.Robolectric;

import java.io.IOException;

import stubs.server.BackendServer;

/** Drives the app as Android would: the manifest's launcher first, then each activity it starts. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * Starts the back-end stand-in on a free port of this machine and points the app at it the way the
     * login screen's environment picker does: the addresses go into the env_prefs settings, which the
     * server library reads when it is configured.
     */
    public static BackendServer startBackend() throws IOException {
        BackendServer server = BackendServer.start(0);
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("env_prefs", 0).edit()
                .putString("SVR", server.svrUrl())
                .putString("SI", server.siUrl())
                .putString("SI_STATAPI", server.statApiUrl())
                .putString("OAUTH", server.oauthUrl())
                .putString("env", "STUB")
                .commit();
        CobraServerLibrary.getInstance().configure(ctx, false, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);
        return server;
    }

    /**
     * Logs in through the server library as the login screen does, and keeps what the login screen keeps
     * (credentials, terms and privacy accepted, first contract chosen).
     */
    public static User logIn(String user, String password) throws Exception {
        User u = CobraServerLibrary.getInstance().loginUser(user, password, true, null);
        Prefs.getAppPrefs().setUsername(u.getUser()).setPassword(u.getPassword())
                .setTermsAccepted(true).setPrivacyAccepted(true).setCurrrentContractIndex(0).save();
        return u;
    }

    /** Starts the launcher activity and follows the activities it starts; returns the last one. */
    public static Activity startFromLauncher() {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        return follow(intent);
    }

    /** Starts the activity of the intent, then each activity started from it, until none is. */
    public static Activity follow(Intent intent) {
        Activity current = null;
        while (intent != null) {
            current = launch(intent);
            intent = shadowOf(current).getNextStartedActivity();
        }
        return current;
    }

    public static Activity launch(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity a = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            return a;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what is due on the main looper, including delayed tasks that are due within a second. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
    }
}
