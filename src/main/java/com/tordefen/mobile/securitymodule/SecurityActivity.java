/*
 * Hosts the security screen: onCreate inflates the activity layout and sets it as content, then
 * buildView places a SecurityFragment in its container.
 */
package com.tordefen.mobile.securitymodule;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.securitymodule.databinding.ActivitySecurityBinding;
import com.tordefen.mobile.shared.logger.Logger;

public class SecurityActivity extends CobraBaseActivity {
    private ActivitySecurityBinding binding;

    ///////////////////////////////////////////////////////////////////
    // ACTIVITY LIFECYCLE /////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySecurityBinding.inflate(getLayoutInflater());

        setContentView(binding.getRoot());

        buildView();
    }

    public void buildView() {
        FragmentManager fm = getSupportFragmentManager();

        // The tag check stops a second fragment being added when the activity is recreated and the
        // FragmentManager has already restored the first one. It also means buildView can be
        // called again without duplicating the fragment.
        if (fm.findFragmentByTag("security_fragment") == null) {
            fm.beginTransaction()
                    .add(R.id.container, new SecurityFragment(), "security_fragment")
                    .commit();

            Logger.debug("Added new security fragment to layout");

        }

    }
}
