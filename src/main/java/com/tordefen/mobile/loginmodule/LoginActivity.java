/*
 * Hosts the login flow in one container: it marks itself as the login activity, inflates its
 * layout and adds a single LoginFragment tagged "login_fragment".
 */
package com.tordefen.mobile.loginmodule;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.loginmodule.databinding.ActivityLoginBinding;

public class LoginActivity extends CobraBaseActivity {
    private ActivityLoginBinding binding;
    //Ecco l'activity per il Login
    //ha solo un fragment container e un Fragment
    //Fragment = LoginFragment.java
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class runs its
        // own setup.
        isLogin = true;
        super.onCreate(savedInstanceState);
        binding = ActivityLoginBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        buildView();
    }

    public void buildView(){
        FragmentManager fm = getSupportFragmentManager();

        // Looking up by tag first avoids adding a second fragment when the activity is recreated.
        // The "fromsettings" intent extra, defaulting to false, is forwarded as an argument.
        Fragment loginfr = fm.findFragmentByTag("login_fragment");
        if (loginfr == null){
            loginfr = new LoginFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromsettings", getIntent().getBooleanExtra("fromsettings", false));
            loginfr.setArguments(bundle);
            fm.beginTransaction().add(R.id.login_container, loginfr, "login_fragment").commit();
        }
    }
}
