/*
 * Exercises the settings screen's switches, links and reload against a local BackendServer, with
 * each test logging in first and then opening SettingsActivity from the menu. Helpers store the
 * opened screen in s, flip a switch by clicking its inner switch_view, and launch the activity
 * that s started last. The passcode test follows three activities: settings starts login for a
 * result, login starts the passcode screen with FLAG_ACTIVITY_FORWARD_RESULT and finishes, and the
 * test delivers the passcode result to settings itself. Stored values are checked through Prefs
 * keys suffixed with a contract or device id, read with defaults opposite to the expected value so
 * a missing key fails the check.
 */
package com.tordefen.mobile.settingsmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.tordefen.mobile.accountmodule.Screens;
import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.VodafoneSwitch;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.passcodemodule.PasscodeTest;
import com.tordefen.svr.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Each call to open replaces it, so the other helpers always act on the newest settings
     * screen.
     */
    private SettingsActivity s;

    private SettingsActivity open() throws Exception {
        return s = (SettingsActivity) Screens.openFromMenu("SettingsModule", 0);
    }

    /**
     * Clicks the inner switch_view, not the wrapper view passed in.
     */
    private static void flip(View vodafoneSwitch) {
        vodafoneSwitch.findViewById(com.tordefen.mobile.appframework.R.id.switch_view).performClick();
    }

    /**
     * getNextStartedActivity takes the intent off the shadow's queue, so each call launches the
     * next activity started by s.
     */
    private Activity next() {
        return AppTestSupport.launch(shadowOf(s).getNextStartedActivity());
    }

    @Test
    public void pushSwitchPerCarTellsServerAndIsKept() throws Exception {
        BackendServer server = Screens.startBackend();
        Screens.logInWithPush("user", "Passw0rd!");
        // Read after the push login, because the server keeps push state per token and contract.
        String token = AppConfiguration.getFirebaseFMC();
        LinearLayout cars = open().findViewById(R.id.contracts_list);
        // Two contract rows are expected; row 0 is C-1001 and the other C-1002, as the checks
        // below show.
        assertEquals(2, cars.getChildCount());
        flip(cars.getChildAt(0).findViewById(R.id.item_switch));
        // Waits until both the server and the in-memory contract show pushes off for C-1001.
        Screens.waitFor(() -> Boolean.FALSE.equals(server.pushEnabled(token, "C-1001"))
                && !CobraServerLibrary.getInstance().getUser().getContract(0).notificationsActive);
        assertFalse(Prefs.getAppPrefs().getBoolean("push_C-1001", true));
        // The second car's pushes stay on at the server.
        assertEquals(Boolean.TRUE, server.pushEnabled(token, "C-1002"));

        // after the settings' reload the car's pushes still show off, as the back-end has them
        Contract before = CobraServerLibrary.getInstance().getUser().getContract(0);
        s.findViewById(com.tordefen.mobile.appframework.R.id.reload).performClick();
        // The reload has finished once getContract(0) returns a different object, compared by
        // identity.
        Screens.waitFor(() -> CobraServerLibrary.getInstance().getUser().getContract(0) != before);
        // Settings is opened again so the switch is built from the reloaded contract.
        VodafoneSwitch again = open().findViewById(R.id.contracts_list).findViewById(R.id.item_switch);
        assertFalse(again.isChecked());
        flip(again);
        Screens.waitFor(() -> Boolean.TRUE.equals(server.pushEnabled(token, "C-1001")));
    }

    /** Through the login screen started from settings to the passcode screen; returns its alert. */
    private String passcodeFromSettings(String old, String code) {
        // The login activity that settings started for a result, when the passcode switch was
        // flipped or startPasscodeActivity ran.
        IntentForResult asked = shadowOf(s).getNextStartedActivityForResult();
        Activity login = AppTestSupport.launch(asked.intent);
        // The PIN button is pressed only once the login panel is visible.
        Screens.waitFor(() -> login.findViewById(PasscodeTest.LOGIN_PANEL).getVisibility() == View.VISIBLE);
        login.findViewById(com.tordefen.mobile.loginmodule.R.id.pin_button).performClick();
        Intent set = shadowOf(login).getNextStartedActivity();
        // Login has finished and passed the result request on, so settings receives the passcode
        // screen's result.
        assertTrue(login.isFinishing());
        assertTrue((set.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        FragmentActivity p = (FragmentActivity) AppTestSupport.launch(set);
        // Null means the passcode was accepted; any other value is the alert text, and then no
        // result is delivered to settings.
        String alert = PasscodeTest.enter(p, old, code, code);
        if (alert == null) // the result goes on to settings, as FLAG_ACTIVITY_FORWARD_RESULT makes Android do
            shadowOf(s).receiveResult(asked.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        AppTestSupport.idle();
        return alert;
    }

    @Test
    public void passcodeSwitchSetsChangesAndClearsTheCode() throws Exception {
        Screens.startBackend();
        AppTestSupport.logIn("user", "Passw0rd!");
        VodafoneSwitch sw = open().findViewById(R.id.passcode_switch);
        assertFalse(sw.isChecked());
        flip(sw);
        // With no code set yet, switching on asks only for a new code, so the old one is null.
        assertEquals(null, passcodeFromSettings(null, "1234"));
        assertEquals(s.getString(R.string.passcode_saved), Screens.alertText(s, "alert_dialog"));
        assertEquals("1234", Prefs.getAppPrefs().getSeccode());
        Screens.dismiss(s, "alert_dialog");

        // a code is set: the passcode screen from settings changes it, checking the old one
        ((MainFragment) s.getSupportFragmentManager().findFragmentByTag("main_fragment")).startPasscodeActivity();
        // A wrong old code is refused with old_passcode_wrong; the next call with the right old
        // code 1234 then succeeds.
        assertEquals(s.getString(com.tordefen.mobile.passcodemodule.R.string.old_passcode_wrong), passcodeFromSettings("9999", "5678"));
        ((MainFragment) s.getSupportFragmentManager().findFragmentByTag("main_fragment")).startPasscodeActivity();
        assertEquals(null, passcodeFromSettings("1234", "5678"));
        assertEquals("5678", Prefs.getAppPrefs().getSeccode());

        // Switching off stores an empty code, checked straight after the flip.
        flip(sw);
        assertEquals("", Prefs.getAppPrefs().getSeccode());
    }

    @Test
    public void wifiOnlyGpsAndSnapSwitchesAreStored() throws Exception {
        Screens.startBackend();
        AppTestSupport.logIn("user", "Passw0rd!");
        // Index 1 selects the contract whose device keys end in D-1002.
        Prefs.getAppPrefs().setCurrrentContractIndex(1).save(); // the OBD car, PIN 4821
        open();
        flip(s.findViewById(R.id.wifionly_switch));
        assertTrue(Prefs.getAppPrefs().getBoolean("wifionly_D-1002", false));
        // With wifi-only on and the test phone on mobile data the library reports the network as
        // not allowed; switching it off makes it allowed again.
        assertFalse(CobraServerLibrary.getInstance().networkTypeOk()); // the phone is on mobile data
        flip(s.findViewById(R.id.nogps_switch));
        assertTrue(Prefs.getAppPrefs().getBoolean("gps_notif_D-1002", false));
        flip(s.findViewById(R.id.snaptoroads_switch));
        // Snap-to-roads is on by default, so one flip stores false, under a key not tied to the
        // device.
        assertFalse(Prefs.getAppPrefs().getBoolean("SNAP_TO_ROADS2", true));
        flip(s.findViewById(R.id.wifionly_switch));
        assertTrue(CobraServerLibrary.getInstance().networkTypeOk());
    }

    @Test
    public void termsPrivacyAndMapsTermsShowTheirTexts() throws Exception {
        Screens.startBackend();
        AppTestSupport.logIn("user", "Passw0rd!");
        // Each link starts its own activity, which next() launches so its text can be read.
        open().findViewById(R.id.mycobra_terms).performClick();
        String terms = ((TextView) next().findViewById(R.id.txtTerms_terms)).getText().toString();
        assertTrue(terms.startsWith("These are the terms of use of"));
        s.findViewById(R.id.privacy).performClick();
        Activity privacy = next();
        assertEquals(s.getString(com.tordefen.svr.R.string.privacy_text), ((TextView) privacy.findViewById(R.id.txtPrivacy_privacy)).getText().toString());
        s.findViewById(R.id.google_terms).performClick();
        WebView web = next().findViewById(R.id.webview);
        // The maps terms open in a WebView and are checked by the last URL it loaded.
        assertEquals("https://www.google.com/help/terms_maps/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void reloadFetchesTheContractsAgain() throws Exception {
        Screens.startBackend();
        AppTestSupport.logIn("user", "Passw0rd!");
        // Kept so the reload can be detected by identity once a new contract object replaces it.
        Contract before = CobraServerLibrary.getInstance().getUser().getContract(0);
        open().findViewById(com.tordefen.mobile.appframework.R.id.reload).performClick();
        Screens.waitFor(() -> CobraServerLibrary.getInstance().getUser().getContract(0) != before);
    }
}
