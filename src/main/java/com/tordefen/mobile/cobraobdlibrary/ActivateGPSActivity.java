/*
 * Shows a screen that asks the user to turn on location. The activity inflates its layout, places
 * a retained fragment holding the prompt view into the container, and then either opens the system
 * location settings or just closes.
 */
package com.tordefen.mobile.cobraobdlibrary;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordefen.mobile.shared.logger.Logger;

public class ActivateGPSActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("ActivateGPSActivity", "ActivateGPSActivity created!");
        setContentView(R.layout.activity_activate_gps);
        // Only on a fresh start: after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new EnableGPSFragment())
                    .commit();
        }
    }

    public void enableGPS(View v){
        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(i);
        // Finishing right after launching settings means that backing out of settings does not
        // return to this prompt.
        finish();
    }


    public void close(View v) {
        finish();
    }


    public static class EnableGPSFragment extends Fragment {

        public EnableGPSFragment() {
            this.setRetainInstance(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_activate_gps, container, false);
            return rootView;
        }
    }
}
