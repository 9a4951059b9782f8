/*
 * Shows a fixed Google Maps terms page in an embedded WebView under the settings toolbar; onCreate
 * inflates the binding and calls initViews once.
 */
package com.tordefen.mobile.settingsmodule;

import android.os.Bundle;
import android.webkit.WebViewClient;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.settingsmodule.databinding.ActivityGoogleTermsBinding;

public class GoogleTermsActivity extends CobraBaseActivity {

    private ActivityGoogleTermsBinding binding;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityGoogleTermsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        initViews();
    }

    public void initViews()
    {
        binding.settingsLogintoolbar.init(this);
        binding.settingsLogintoolbar.setTitle(getResources().getString(R.string.settings_toolbar_title));

        String language = Prefs.getAppPrefs().getAppLanguage();

        if (language != null)
            language.isEmpty();

        String translatedTerms = "https://www.google.com/help/terms_maps/";

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing the
        // URL to an external browser.
        binding.webview.setWebViewClient(new WebViewClient());
        binding.webview.loadUrl(translatedTerms);

    }
}
