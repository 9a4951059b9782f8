/*
 * Screen for the currently selected contract that shows its plate number in a toolbar and hosts
 * one realtime fragment; without a contract it closes.
 */
package com.tordefen.mobile.realtimemodule;

import androidx.fragment.app.FragmentManager;

import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.shared.logger.Logger;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_realtime)
public class RealtimeActivity extends CobraBaseActivity {

    @ViewById(R.id.realtime_logintoolbar)
    AppToolbar realtime_logintoolbar;

    public void buildView() {
        // With no current contract there is nothing to show, so the activity finishes and skips
        // all toolbar and fragment setup.
        if (getCurrentContract() == null) {
            finish();
        }
        else {
            realtime_logintoolbar.init(RealtimeActivity.this);
            realtime_logintoolbar.setTitle(getResources().getString(R.string.title_activity_realtime));
            realtime_logintoolbar.setLastUpdate("");
            realtime_logintoolbar.showInfoPanel("", getCurrentContract().asset.plateNumber, "");

            FragmentManager fragmentManager = getSupportFragmentManager();
            // The tag lookup stops a second fragment from being added when buildView runs again or
            // the fragment manager has already restored one after recreation.
            if (fragmentManager.findFragmentByTag("realtime_fragment") == null) {
                fragmentManager.beginTransaction().add(R.id.container, new RealtimeFragment_(), "realtime_fragment").commit();
                Logger.debug("Added new security fragment to layout");
            }
        }
    }
}
