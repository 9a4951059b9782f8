/*
 * Sets a passcode from the login screen, then asks for it on later starts, allowing three tries
 * before the account is reset. The helpers LOGIN_PANEL, reach and enter are shared with the
 * biometric test. The single test runs through one app state in order: it sets the code, checks it
 * on the next start and fails three times. It then reopens the same ask intent to show that the
 * reset holds until the user confirms it. Confirming finishes the screen and clears the stored
 * username.
 */
package com.tordefen.mobile.passcodemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.tordefen.mobile.accountmodule.Screens;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.svr.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

    /**
     * The id of the login module's ask-passcode panel, shared with the biometric test.
     */
    public static final int LOGIN_PANEL = com.tordefen.mobile.loginmodule.R.id.askPasscodePanel;

    /** Starts the app (credentials stored) and waits for the login screen's ask-passcode panel. */
    static Activity loginUntilPanel() {
        Activity login = AppTestSupport.startFromLauncher();
        Screens.waitFor(() -> login.findViewById(LOGIN_PANEL).getVisibility() == View.VISIBLE);
        return login;
    }

    /** Starts the app and follows the screens it opens until one of the class is reached. */
    public static Activity reach(Class<?> screen) {
        Screens.forgetStarted();
        Activity a = AppTestSupport.startFromLauncher();
        // The loop stops at the first activity of the given class, so the first screen counts if
        // it already matches. Otherwise each step waits for the current screen to start another
        // activity and follows that intent.
        while (!screen.isInstance(a)) {
            Activity from = a;
            Screens.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
            a = AppTestSupport.follow(shadowOf(from).getNextStartedActivity());
        }
        return a;
    }

    /** Types the codes into the passcode screen, confirms, and returns the alert it shows (removed), or null. */
    public static String enter(FragmentActivity p, String old, String code, String again) {
        // old and again are optional: null leaves the old-code field or the confirm field
        // untouched, as in ask mode, where the confirm field is hidden.
        if (old != null)
            ((EditText) p.findViewById(R.id.txtOldPasscode)).setText(old);
        ((EditText) p.findViewById(R.id.txtPasscode)).setText(code);
        if (again != null)
            ((EditText) p.findViewById(R.id.txtConfirmPasscode)).setText(again);
        p.findViewById(R.id.btConfirmPasscode).performClick();
        AppTestSupport.idle();
        // A null result means no alert appeared, which is how an accepted code shows. An alert is
        // dismissed after it is read, so the next entry starts on a clear screen.
        String text = Screens.alertText(p, "dialog");
        if (text != null)
            Screens.dismiss(p, "dialog");
        return text;
    }

    @Test
    public void setAtLoginThenAskedWithThreeTries() throws Exception {
        Screens.startBackend();
        AppTestSupport.logIn("user", "Passw0rd!");
        Activity login = loginUntilPanel();
        login.findViewById(com.tordefen.mobile.loginmodule.R.id.pin_button).performClick();
        // The pin button starts the passcode screen for a result, and launching that intent opens
        // the screen for setting a code.
        FragmentActivity set = (FragmentActivity) AppTestSupport.launch(shadowOf(login).getNextStartedActivityForResult().intent);
        // A three-digit code is refused, then a confirmation that doesn't match. Only 1234 entered
        // twice is accepted and stored.
        assertEquals(set.getString(R.string.pasc_err_enter_passcode), enter(set, null, "123", "123"));
        assertEquals(set.getString(R.string.err_passcode_doesnt_match), enter(set, null, "1234", "1235"));
        assertNull(enter(set, null, "1234", "1234"));
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        assertEquals("1234", Prefs.getAppPrefs().getSeccode());

        // next start: the login screen asks for the code
        FragmentActivity p = (FragmentActivity) reach(PasscodeActivity.class);
        Intent ask = p.getIntent();
        assertEquals(View.GONE, p.findViewById(R.id.txtConfirmPasscode).getVisibility());
        // The first wrong code leaves 2 retries, which the message shows.
        assertEquals(p.getString(R.string.passcode_retries, 2), enter(p, null, "0000", null));
        assertNull(enter(p, null, "1234", null));
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());

        // The same ask intent launches a new screen. Three wrong codes (0000, 1111, 2222) use up
        // the tries, and the third is typed by hand so its reset alert stays up to be read.
        FragmentActivity p2 = (FragmentActivity) AppTestSupport.launch(ask);
        enter(p2, null, "0000", null);
        enter(p2, null, "1111", null);
        ((EditText) p2.findViewById(R.id.txtPasscode)).setText("2222");
        p2.findViewById(R.id.btConfirmPasscode).performClick();
        AppTestSupport.idle();
        assertEquals(p2.getString(R.string.pasc_account_reset_msg), Screens.alertText(p2, "dialog"));

        // closed before the reset: the next start resets, even on the right code
        FragmentActivity p3 = (FragmentActivity) AppTestSupport.launch(ask);
        ((EditText) p3.findViewById(R.id.txtPasscode)).setText("1234");
        p3.findViewById(R.id.btConfirmPasscode).performClick();
        AppTestSupport.idle();
        assertEquals(p3.getString(R.string.pasc_account_reset_msg), Screens.alertText(p3, "dialog"));
        // The positive button of the dialog confirms the reset. The screen then finishes and the
        // stored username is cleared.
        MaterialDialog d = (MaterialDialog) ((DialogFragment) p3.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        DialogActionExtKt.getActionButton(d, WhichButton.POSITIVE).performClick();
        Screens.waitFor(p3::isFinishing);
        assertNull(Prefs.getAppPrefs().getUsername());
    }
}
