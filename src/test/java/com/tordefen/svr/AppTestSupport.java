package com.tordefen.svr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.tordefen.mobile.appframework.CobraAppLib;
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
     * server library reads when it is configured; the outside web services the app names by address (static maps,
     * directions, snap-to-roads) are answered by the stand-in too.
     */
    public static BackendServer startBackend() throws IOException {
        BackendServer server = BackendServer.start(0);
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("env_prefs", 0).edit()
                .putString("SVR", server.svrUrl())
                .putString("SI", server.siUrl())
                .putString("SI_STATAPI", server.statApiUrl())
                .putString("OAUTH", server.oauthUrl())
                .putString("OBD_API", server.obdApiUrl())
                .putString("SDP_API", server.sdpUrl())
                .putString("SDP_APIKEY", "stub")
                .putString("SDP_API_PWD", "YOUR_SDP_API_PASSWORD")
                .putString("STATICMAP", server.baseUrl().replaceAll("/$", ""))
                .putString("DIRECTIONS", server.baseUrl().replaceAll("/$", ""))
                .putString("ROADS", server.outsideUrl())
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
    /**
     * Logs in through the login screen as a user does: starts the app from the launcher, fills user name and
     * password, taps log in, accepts privacy and terms when they show, skips the passcode and answers "not now"
     * to the OBD offers. Returns the intent of the activity the login screen starts (the main screen), which
     * follow(intent) opens. The back-end must be running (startBackend()); in a test that may run after
     * another one in the same JVM, call resetAppState() first.
     */
    public static Intent logInThroughScreen(String user, String pwd) {
        Activity login = startFromLauncher();
        ((android.widget.EditText) login.findViewById(com.tordefen.mobile.loginmodule.R.id.txtUsername)).setText(user);
        ((android.widget.EditText) login.findViewById(com.tordefen.mobile.loginmodule.R.id.txtPassword)).setText(pwd);
        login.findViewById(com.tordefen.mobile.loginmodule.R.id.btLogin).performClick();
        return passLoginPanels(login);
    }

    /**
     * Waits (bounded) until the login screen starts the next activity, accepting privacy and terms, skipping the
     * passcode and answering "not now" to the OBD offers on the way; fails with the text of a login error.
     */
    public static Intent passLoginPanels(Activity login) {
        return passLoginPanels(login, com.afollestad.materialdialogs.WhichButton.NEGATIVE);
    }

    /** The same, answering the OBD offers with the given button (POSITIVE: "yes", which opens the wizard). */
    public static Intent passLoginPanels(Activity login, com.afollestad.materialdialogs.WhichButton offerAnswer) {
        androidx.fragment.app.FragmentManager fm = ((androidx.fragment.app.FragmentActivity) login).getSupportFragmentManager();
        for (int i = 0; i < 300; i++) {
            idle();
            Intent next = shadowOf(login).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            androidx.fragment.app.DialogFragment error = (androidx.fragment.app.DialogFragment) fm.findFragmentByTag("login_failed_dialog");
            if (error != null) {
                throw new AssertionError("Login failed: " + error.getArguments().getString("content"));
            }
            androidx.fragment.app.DialogFragment offer = (androidx.fragment.app.DialogFragment) fm.findFragmentByTag("ask_dialog");
            if (offer != null && offer.getDialog() instanceof com.afollestad.materialdialogs.MaterialDialog) {
                com.afollestad.materialdialogs.actions.DialogActionExtKt.getActionButton(
                        (com.afollestad.materialdialogs.MaterialDialog) offer.getDialog(),
                        offerAnswer).performClick();
                offer.dismiss();
                continue;
            }
            for (int id : new int[] {com.tordefen.mobile.loginmodule.R.id.btAcceptPrivacy,
                    com.tordefen.mobile.loginmodule.R.id.btAcceptTerms, com.tordefen.mobile.loginmodule.R.id.ignore_button}) {
                View button = login.findViewById(id);
                if (button.isShown()) {
                    button.performClick();
                    break;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("The login screen started no activity");
    }
    /**
     * Robolectric makes a new Application for each test but keeps static fields for the whole run, so the
     * app's singletons would still hold the previous test's context, preferences and logged-in user. This
     * starts them over as a new process would: the app library's context is this test's Application, the
     * preferences are opened again from it, and the server library forgets its user and session. The
     * default EventBus is made again too: Robolectric empties the main looper between tests, and the old
     * bus would keep waiting for a main-thread delivery it had queued there.
     */
    public static void resetAppState() {
        CobraAppLib.context = RuntimeEnvironment.getApplication();
        try {
            java.lang.reflect.Field prefs = Prefs.class.getDeclaredField("_instance");
            prefs.setAccessible(true);
            prefs.set(null, null);
            java.lang.reflect.Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        CobraServerLibrary.getInstance().clearUserData();
    }
}
