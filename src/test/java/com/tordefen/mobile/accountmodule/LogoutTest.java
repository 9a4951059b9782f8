package com.tordefen.mobile.accountmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.SplashActivity;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.loginmodule.LoginActivity;
import com.tordefen.svr.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void confirmedLogoutSilencesPushClearsUserAndRestarts() throws Exception {
        BackendServer server = AppTestSupport.startBackend();
        Screens.logInWithPush("user", "Passw0rd!");
        String token = AppConfiguration.getFirebaseFMC();
        assertEquals(Boolean.TRUE, server.pushEnabled(token, "C-1001"));

        AccountActivity a = (AccountActivity) Screens.openFromMenu("AccountModule", 0);
        a.findViewById(R.id.reset_account_btn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.dialog_logout_text),
                ((TextView) confirm.findViewById(com.tordefen.mobile.appframework.R.id.message)).getText().toString());
        confirm.findViewById(com.tordefen.mobile.appframework.R.id.confirm_button).performClick();

        Screens.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP))
                == (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        assertTrue(a.isFinishing());
        assertEquals(Boolean.FALSE, server.pushEnabled(token, "C-1001"));
        assertEquals(Boolean.FALSE, server.pushEnabled(token, "C-1002"));
        assertNull(CobraServerLibrary.getInstance().getUser());
        assertNull(Prefs.getAppPrefs().getUsername());
        assertTrue(AppTestSupport.follow(next) instanceof LoginActivity);
    }
}
