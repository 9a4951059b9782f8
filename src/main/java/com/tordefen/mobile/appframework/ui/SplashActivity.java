package com.tordefen.mobile.appframework.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

/**
 * Launcher activity. It only hosts SplashFragment, which opens the login module's activity and
 * finishes this one.
 */
public class SplashActivity extends CobraBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildView();
    }

    public void buildView() {
        FragmentManager fm = getSupportFragmentManager();

        // The tag check keeps a fragment restored after recreation from being added again.
        if (fm.findFragmentByTag("splash_fragment") == null) {
            fm.beginTransaction()
                    .add(android.R.id.content, new SplashFragment(), "splash_fragment")
                    .commit();
        }
    }
}
