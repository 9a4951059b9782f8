package com.tordefen.mobile.passcodemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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
    public void ignoreGoesOnWithoutCode() throws Exception {
        Screens.startBackend();
        AppTestSupport.logIn("user", "Passw0rd!");
        FragmentActivity login = loginWithPanel();
        login.findViewById(com.tordefen.mobile.loginmodule.R.id.ignore_button).performClick();
        Screens.waitFor(() -> Screens.alertText(login, "ask_dialog") != null);
        assertEquals("", Prefs.getAppPrefs().getSeccode());
    }
}
