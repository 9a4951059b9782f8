/*
 * Covers the two choices on the login screen's ask-passcode panel other than setting a code:
 * biometrics and ignore. Both tests start the backend and log in, then follow the launcher's
 * screens to the login screen through PasscodeTest.reach and wait for the panel. Passing the
 * shadow prompt enables biometrics, and a second launch of the login screen must raise the prompt
 * by itself. Ignoring leaves the stored code empty. Either way, the login goes on to the dialog
 * tagged ask_dialog.
 */
package com.tordefen.mobile.passcodemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.tordefen.mobile.accountmodule.Screens;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.loginmodule.LoginActivity;
import com.tordefen.svr.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class BiometricOrIgnoreTest {


    private static FragmentActivity loginWithPanel() {
        Activity a = PasscodeTest.reach(LoginActivity.class);
        Screens.waitFor(() -> a.findViewById(PasscodeTest.LOGIN_PANEL).getVisibility() == View.VISIBLE);
        return (FragmentActivity) a;
    }

    @Test
    public void biometricChoiceIsAskedThroughThePromptNextTime() throws Exception {
        // The manager is set to allow authentication before the login screen opens, because the
        // button's visibility is checked after that.
        ShadowBiometricManager bio = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        bio.setCanAuthenticate(true);
        Screens.startBackend();
        AppTestSupport.logIn("user", "Passw0rd!");
        FragmentActivity login = loginWithPanel();
        View button = login.findViewById(com.tordefen.mobile.loginmodule.R.id.biometric_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Screens.waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // Passing the prompt enables biometrics in the app prefs asynchronously, hence a wait
        // instead of an assertion.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Screens.waitFor(() -> Prefs.getAppPrefs().isBiometricEnabled());

        // next start of the login screen: the prompt comes up by itself and, passed, the login goes on
        Screens.forgetStarted();
        FragmentActivity login2 = (FragmentActivity) AppTestSupport.launch(new Intent(login, LoginActivity.class));
        Screens.waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // The ask_dialog alert appearing shows that the login went on past the prompt.
        Screens.waitFor(() -> Screens.alertText(login2, "ask_dialog") != null);
    }

    @Test
    public void ignoreGoesOnWithoutCode() throws Exception {
        Screens.startBackend();
        AppTestSupport.logIn("user", "Passw0rd!");
        FragmentActivity login = loginWithPanel();
        login.findViewById(com.tordefen.mobile.loginmodule.R.id.ignore_button).performClick();
        Screens.waitFor(() -> Screens.alertText(login, "ask_dialog") != null);
        // Ignoring stores no code, so the stored code reads as an empty string.
        assertEquals("", Prefs.getAppPrefs().getSeccode());
    }
}
