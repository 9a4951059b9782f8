package com.tordefen.mobile.accountmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.svr.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    private AccountActivity a;

    /** Fills the panel, confirms and returns the alert shown under the tag (then removes it). */
    private String confirm(String old, String pwd, String again, String tag) {
        ChangePasswordFragment f = (ChangePasswordFragment) a.getSupportFragmentManager().findFragmentByTag("change_password_fragment");
        ((EditText) f.getView().findViewById(R.id.old_password)).setText(old);
        ((EditText) f.getView().findViewById(R.id.new_password)).setText(pwd);
        ((EditText) f.getView().findViewById(R.id.confirm_password)).setText(again);
        f.getView().findViewById(R.id.confirm_button).performClick();
        if (tag == null)
            return null;
        Screens.waitFor(() -> Screens.alertText(a, tag) != null);
        String text = Screens.alertText(a, tag);
        Screens.dismiss(a, tag);
        return text;
    }

    private void open() throws Exception {
        AppTestSupport.startBackend();
        AppTestSupport.logIn("user", "Passw0rd!");
        a = (AccountActivity) Screens.openFromMenu("AccountModule", 0);
        a.findViewById(R.id.change_password_btn).performClick();
        AppTestSupport.idle();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("change_password_fragment"));
    }

    @Test
    public void eachMistakeHasItsMessageAndSuccessSavesOnServer() throws Exception {
        open();
        assertEquals(a.getString(R.string.toast_password_empty), confirm("", "N3wSecret", "N3wSecret", "dialog"));
        assertEquals(a.getString(R.string.toast_password_mismatch), confirm("Passw0rd!", "N3wSecret", "N3wSecrex", "dialog"));
        assertEquals(a.getString(R.string.please_provide_a_password_of_at_least_5_digits), confirm("Passw0rd!", "weak", "weak", "dialog"));
        assertEquals(a.getString(R.string.acc_old_password_wrong), confirm("Wrong0ld", "N3wSecret", "N3wSecret", "login_failed_dialog"));

        confirm("Passw0rd!", "N3wSecret", "N3wSecret", null);
        Screens.waitFor(() -> a.getString(R.string.toast_password_changed_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("N3wSecret", Prefs.getAppPrefs().getPassword());
        assertNotNull(CobraServerLibrary.getInstance().loginUser("user", "N3wSecret", true, null));
    }

    @Test
    public void tokenRuleWantsARealSymbol() throws Exception {
        open();
        CobraServerLibrary.getInstance().useTokenAuth = true;
        try {
            // a capital letter is no symbol
            assertEquals(a.getString(R.string.error_change_pwd), confirm("Passw0rd!", "Abcdefg1", "Abcdefg1", "dialog"));
            // with "-" the rule is met, so the next check (confirmation) speaks
            assertEquals(a.getString(R.string.toast_password_mismatch), confirm("Passw0rd!", "Abcdefg1-", "x", "dialog"));
        } finally {
            CobraServerLibrary.getInstance().useTokenAuth = false;
        }
    }
}
