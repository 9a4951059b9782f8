/*
 * Drives the settings screen under Robolectric, choosing values for the units, date, time and
 * language rows in the option list fragment and checking both what each row shows and what Prefs
 * stores. The pick helper clicks a row, finds the fragment tagged "setting_fragment", clicks the
 * option with the given label, then saves or cancels, and presses the positive button of the
 * "change_lang_info" dialog when one is present. The single test depends on its steps running in
 * order, because s is set once and each later check builds on what earlier picks saved.
 */
package com.tordefen.mobile.settingsmodule;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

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
public class PreferencesTest {

    /**
     * The opened settings activity; row and pick both read it, so it must be set before either is
     * called.
     */
    private SettingsActivity s;

    /**
     * Returns the current_value text inside the row with the given id, which is what the row
     * shows, not what Prefs holds.
     */
    private String row(int item) {
        return ((TextView) s.findViewById(item).findViewById(R.id.current_value)).getText().toString();
    }

    /** Opens the row's list, picks the option with the label, then saves or cancels. */
    private void pick(int item, String label, boolean save) {
        s.findViewById(item).performClick();
        // Idles first so the fragment transaction started by the click has run and the fragment
        // can be found by its tag.
        AppTestSupport.idle();
        SettingFragment f = (SettingFragment) s.getSupportFragmentManager().findFragmentByTag("setting_fragment");
        ListView list = f.getView().findViewById(R.id.options_list);
        // Clicks every option whose label matches; with no match nothing is selected, but the save
        // or cancel below still runs.
        for (int i = 0; i < list.getCount(); i++)
            if (((Option) list.getItemAtPosition(i)).getLabel().equals(label))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        f.getView().findViewById(save ? R.id.button_save : R.id.button_cancel).performClick();
        AppTestSupport.idle();
        // The lookup returns null for rows that raise no info dialog, and the click is then
        // skipped.
        DialogFragment info = (DialogFragment) s.getSupportFragmentManager().findFragmentByTag("change_lang_info");
        if (info != null)
            DialogActionExtKt.getActionButton((MaterialDialog) info.getDialog(), WhichButton.POSITIVE).performClick();
        AppTestSupport.idle();
    }

    @Test
    public void pickedValuesAreSavedAndShownCancelKeepsOld() throws Exception {
        Screens.startBackend();
        AppTestSupport.logIn("user", "Passw0rd!");
        s = (SettingsActivity) Screens.openFromMenu("SettingsModule", 0);

        pick(R.id.distance_and_speed_item, "Miles, mph", true);
        assertEquals("Miles, mph", row(R.id.distance_and_speed_item));
        pick(R.id.date_item, "yyyy-MM-dd", true);
        assertEquals("yyyy-MM-dd", row(R.id.date_item));
        pick(R.id.time_item, "12h", true);
        assertEquals("12h", row(R.id.time_item));
        // The shown value before a cancelled pick, compared afterwards.
        String before = row(R.id.time_item);
        pick(R.id.time_item, "24h", false);
        assertEquals(before, row(R.id.time_item));
        // Choosing 24h and then cancelling leaves the stored time format at the saved 12h as well
        // as the row.
        assertEquals("12h", Prefs.getAppPrefs().getTimeFormat());

        pick(R.id.language_item, "Italiano", true);
        assertEquals("Italiano", row(R.id.language_item));
        // The language is stored as its code, so the Italiano label is saved as "it".
        assertEquals("it", Prefs.getAppPrefs().getAppLanguage());
        // the next screen opens in Italian
        Activity next = Screens.openFromMenu("AccountModule", 0);
        assertEquals("Il mio account", ((TextView) next.findViewById(com.tordefen.mobile.appframework.R.id.title)).getText().toString());
    }
}
