/*
 * Tests the login module from the launcher, through the splash and login screens, against a
 * backend started for each test. It covers credential login with privacy and terms acceptance, the
 * demo button, input and server errors, the minimum-version alert, offline login from cache and
 * the two password-recovery paths. Dialogs are found by fragment tag, and their text comes from
 * the ARG_CONTENT argument the fragment was built with, not from the rendered view. await idles
 * the main looper between polls and returns the first value that is neither null nor false, so it
 * can wait for flags, views and dialogs alike.
 */
package com.tordefen.mobile.loginmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.sun.net.httpserver.HttpServer;
import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.svr.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.Supplier;

import stubs.server.BackendServer;

/** The login jobs, each from the app's start (splash, then login) against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Resets stored app state before the backend starts, so each test begins with nobody
        // logged in.
        AppTestSupport.resetAppState();
        server = AppTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logInAcceptsPrivacyAndTermsOnceThenOpensMainScreen() throws Exception {
        Activity login = AppTestSupport.startFromLauncher();
        fill(login, R.id.txtUsername, "driver");
        fill(login, R.id.txtPassword, "Dr1ver!pw");
        login.findViewById(R.id.btLogin).performClick();

        // After a successful login the privacy panel shows first and the terms panel second, each
        // waited for in turn.
        await(() -> shown(login, R.id.btAcceptPrivacy));
        login.findViewById(R.id.btAcceptPrivacy).performClick();
        await(() -> shown(login, R.id.btAcceptTerms));
        login.findViewById(R.id.btAcceptTerms).performClick();
        // The username is saved for a credential login; the demo test checks that it is not.
        assertEquals("driver", Prefs.getAppPrefs().getUsername());
        // contract/list, then the device data of its device
        Contract c = CobraServerLibrary.getInstance().getUser().getContract(0);
        // The contract list and then the device data have been loaded: the device id and mileage
        // come from that device.
        assertEquals("D-2001", c.deviceId);
        assertEquals(12040, c.vehicleMileage, 0.1);

        Class<?> main = mainScreenClass();
        // Goes through the remaining login panels; the intent they start must open the navigation
        // module's activity.
        assertEquals(main.getName(), AppTestSupport.passLoginPanels(login).getComponent().getClassName());

        // next start: the saved credentials log in again and, with no privacy or terms to accept, the main screen opens
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Launches each started activity in turn (splash, login and so on) until the main screen's
        // intent appears. If privacy or terms were asked for again, the chain would stall and
        // await would time out.
        while (!main.getName().equals(next.getComponent().getClassName())) {
            Activity a = AppTestSupport.launch(next);
            next = await(() -> shadowOf(a).getNextStartedActivity());
        }
    }

    @Test
    public void emptyFieldOrWrongPasswordShowsItsMessage() {
        Activity login = AppTestSupport.startFromLauncher();
        // Pressing login with both fields empty shows the "msg" dialog without contacting the
        // server. It is dismissed before the next step.
        login.findViewById(R.id.btLogin).performClick();
        assertEquals(login.getString(R.string.provide_user_pwd), content(await(() -> dialog(login, "msg"))));
        dialog(login, "msg").dismiss();

        fill(login, R.id.txtUsername, "user");
        fill(login, R.id.txtPassword, "wrong");
        login.findViewById(R.id.btLogin).performClick();
        // The server's error text is put into the login_error_message format.
        assertEquals(login.getString(R.string.login_error_message, "Wrong login or password"),
                content(await(() -> dialog(login, "login_failed_dialog"))));
    }

    @Test
    public void demoButtonLogsInAsDemoUser() throws Exception {
        Activity login = AppTestSupport.startFromLauncher();
        login.findViewById(R.id.btDemo).performClick();

        await(() -> shown(login, R.id.btAcceptPrivacy));
        // Demo login switches the library to demo mode as user "demo" but saves no username.
        assertTrue(CobraServerLibrary.getInstance().isDemoMode());
        assertEquals("demo", CobraServerLibrary.getInstance().getUser().getUser());
        assertNull(Prefs.getAppPrefs().getUsername());

        Class<?> main = mainScreenClass();
        assertEquals(main.getName(), AppTestSupport.passLoginPanels(login).getComponent().getClassName());
    }

    @Test
    public void serverAskingForNewerAppShowsVersionAlert() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // Sets the required version one above the installed versionCode, so the running app counts
        // as too old.
        server.setMinimumAppVersion(app.getPackageName(), "ANDROID", versionCode + 1);
        // the login screen shows the alert only once it is on screen: the answer must not come before that
        server.setLatency(300);

        Activity login = AppTestSupport.startFromLauncher();
        assertEquals(login.getString(R.string.old_app_error_message), content(await(() -> dialog(login, "appversion_dialog"))));
    }

    @Test
    public void unreachableServerOffersOfflineLoginWithCachedUser() throws Exception {
        AppTestSupport.logIn("user", "Passw0rd!");
        server.stop();
        // as after a restart of the app: the logged-in user is only in the cache
        java.lang.reflect.Field current = CobraServerLibrary.class.getDeclaredField("currentUser");
        current.setAccessible(true);
        // Clears the library's current user so that only the cached copy remains for the offline
        // path.
        current.set(CobraServerLibrary.getInstance(), null);

        Activity login = AppTestSupport.startFromLauncher();
        DialogFragment ask = await(() -> dialog(login, "ask_login_error_continue"));
        MaterialDialog d = (MaterialDialog) ask.getDialog();
        // The three buttons are try again (positive), abort (negative) and continue offline
        // (neutral).
        assertEquals(login.getString(R.string.bt_try_again), button(d, WhichButton.POSITIVE).getText().toString());
        assertEquals(login.getString(R.string.login_bt_abort), button(d, WhichButton.NEGATIVE).getText().toString());
        assertEquals(login.getString(R.string.login_bt_continue_offline), button(d, WhichButton.NEUTRAL).getText().toString());

        button(d, WhichButton.NEUTRAL).performClick();
        assertEquals("user", CobraServerLibrary.getInstance().getUser().getUser());
        // Continuing offline restores the cached user with both of its contracts.
        assertEquals(2, CobraServerLibrary.getInstance().getUser().getNumOfContracts());
        Class<?> main = mainScreenClass();
        assertEquals(main.getName(), AppTestSupport.passLoginPanels(login).getComponent().getClassName());
    }

    @Test
    public void forgotPasswordOfEmailUserCallsSmiRecovery() {
        Activity login = AppTestSupport.startFromLauncher();
        login.findViewById(R.id.btForgotPassword).performClick();
        fill(login, R.id.txtUsernameForgotPassword, "marco.bianchi@example.com");
        login.findViewById(R.id.btAskEmailForgotPassword).performClick();
        // Confirms the recovery request in the "confirm" dialog's positive button.
        button((MaterialDialog) await(() -> dialog(login, "confirm")).getDialog(), WhichButton.POSITIVE).performClick();

        // The reply masks the address. The mail counted is for account "driver", the account that
        // owns the e-mail entered.
        assertEquals("A new password has been sent to m***@example.com", content(await(() -> dialog(login, "msg"))));
        assertEquals(1, server.mailsTo("driver").size());
    }

    @Test
    public void forgotPasswordAsksSecurityQuestionsThenChecksAnswers() throws Exception {
        Activity login = AppTestSupport.startFromLauncher();
        login.findViewById(R.id.btForgotPassword).performClick();
        fill(login, R.id.txtUsernameForgotPassword, "user");
        login.findViewById(R.id.btAskEmailForgotPassword).performClick();

        // await returns the form's root view only once the first question is shown; the
        // conditional turns "not yet" into null so polling goes on.
        View questions = await(() -> shown(login, R.id.lbQuestion1) ? login.findViewById(R.id.forgotpasswordViewRoot) : null);
        assertEquals("Name of your first pet?", ((TextView) questions.findViewById(R.id.lbQuestion1)).getText().toString());
        assertEquals("City where you were born?", ((TextView) questions.findViewById(R.id.lbQuestion2)).getText().toString());

        fill(questions, R.id.txtAnswer1, "Rex");
        fill(questions, R.id.txtAnswer2, "Torino");
        questions.findViewById(R.id.btRequestPassword).performClick();
        // The first answer is wrong, so the "msg" dialog shows wrong_answers; it is dismissed
        // before the retry.
        DialogFragment wrong = await(() -> dialog(login, "msg"));
        assertEquals(login.getString(R.string.wrong_answers), content(wrong));
        wrong.dismiss();

        fill(questions, R.id.txtAnswer1, "Fido");
        questions.findViewById(R.id.btRequestPassword).performClick();
        assertEquals(login.getString(R.string.password_sent), content(await(() -> {
            // Skips the earlier dialog's fragment in case it is still registered under the same
            // tag, so the new answer is the one read.
            DialogFragment d = dialog(login, "msg");
            return d == wrong ? null : d;
        })));
        assertEquals(1, server.mailsTo("user").size());

        // the app is closed (its screen destroyed) before the answer is shown: the answer is dropped
        questions.findViewById(R.id.btRequestPassword).performClick();
        while (server.mailsTo("user").size() < 2) Thread.sleep(20);
        Thread.sleep(500);
        // Takes the activity's controller by reflection and runs it through pause, stop and
        // destroy. The idle that follows then delivers the late answer to a destroyed screen.
        ReflectionHelpers.<ActivityController<?>>getField(shadowOf(login), "controller").pause().stop().destroy();
        AppTestSupport.idle();
    }

    /** An answer to session/SSO that holds no user is a failed login: the login error shows. */
    @Test
    public void loginAnswerWithoutUserShowsLoginError() throws Exception {
        // A local HTTP server on a free loopback port that answers 200 with "{}" on every path.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", ex -> {
            byte[] body = "{}".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        empty.start();
        try {
            // Points the app's SVR setting at that server. commit writes synchronously, so the
            // setting is in place before the launcher starts.
            RuntimeEnvironment.getApplication().getSharedPreferences("env_prefs", 0).edit()
                    .putString("SVR", "http://127.0.0.1:" + empty.getAddress().getPort() + "/svr/").commit();
            Activity login = AppTestSupport.startFromLauncher();
            fill(login, R.id.txtUsername, "user");
            fill(login, R.id.txtPassword, "Passw0rd!");
            login.findViewById(R.id.btLogin).performClick();
            assertEquals(login.getString(R.string.login_error_message, "No user data found"),
                    content(await(() -> dialog(login, "login_failed_dialog"))));
        } finally {
            // Stops the server in finally so its port is released even when the assertion fails.
            empty.stop(0);
        }
    }

    /** The activity of the navigation module, as the app resolves it. */
    private static Class<?> mainScreenClass() throws ReflectiveOperationException {
        CobraAppLib lib = CobraAppLib.getInstance(null);
        // Looks up the navigation module named in the app configuration and returns that module's
        // activity class.
        return lib.getModuleWithName(lib.getAppConfig().getNavigationModuleName()).getActivityClass();
    }

    private static void fill(Object root, int id, String text) {
        // Accepts either an Activity or a View as the root, so fill also works inside the recovery
        // form.
        View v = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        ((EditText) v).setText(text);
    }

    private static boolean shown(Activity a, int id) {
        View v = a.findViewById(id);
        // isShown is true only when the view and all of its ancestors are visible, so views on
        // hidden panels do not count.
        return v != null && v.isShown();
    }

    private static DialogFragment dialog(Activity a, String tag) {
        DialogFragment d = (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(tag);
        // Returns the fragment only while its dialog is showing; otherwise null, so await keeps
        // polling.
        return d != null && d.getDialog() != null && d.getDialog().isShowing() ? d : null;
    }

    private static String content(DialogFragment d) {
        return d.getArguments().getString(CobraDialogFragment.ARG_CONTENT);
    }

    private static TextView button(MaterialDialog d, WhichButton which) {
        return DialogActionExtKt.getActionButton(d, which);
    }

    /** Runs the main looper and waits for the app's background threads until the value is there (bounded). */
    private static <T> T await(Supplier<T> value) {
        // At most 200 rounds of idling plus a 20 ms sleep, about 4 s plus idle time.
        for (int i = 0; i < 200; i++) {
            AppTestSupport.idle();
            T v = value.get();
            // Treats Boolean.FALSE like null, so boolean conditions can be awaited too.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and carries on polling instead of stopping early.
                Thread.currentThread().interrupt();
            }
        }
        // Reaching the limit fails the test with "timed out".
        throw new AssertionError("timed out");
    }
}
