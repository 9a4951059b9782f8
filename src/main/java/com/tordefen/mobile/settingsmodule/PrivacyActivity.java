/*
 * Shows the privacy screen: a toolbar with the settings title, the configured app logo, and a
 * title and body text in the app font. The text shown is chosen by key. The built-in keys are used
 * unless the app config supplies its own non-empty strings, and the chosen key is then passed to
 * Utils.getString.
 */
package com.tordefen.mobile.settingsmodule;

import android.os.Bundle;

import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.settingsmodule.databinding.ActivityPrivacyBinding;

/**
 * Displays the privacy disclaimer
 */
public class PrivacyActivity extends CobraBaseActivity {
    private ActivityPrivacyBinding binding;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Instantiate binding and set content view
        binding = ActivityPrivacyBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        initViews();
    }

    public void initViews() {
        //Initialize toolbar
        binding.settingsLogintoolbar.init(PrivacyActivity.this);
        binding.settingsLogintoolbar.setTitle(this.getResources().getString(R.string.settings_toolbar_title));

        binding.privacyApplogo.setImageBitmap(appConfig().getAppLogo());
        binding.txtPrivacyPrivacy.setTypeface(appLib.getAppFont());

        // A null or empty config string keeps the default key; e.g. privacy_title_string = ""
        // leaves "privacy_title", while a value such as "custom_title" is passed on instead.
        try {
            String strTitle = "privacy_title";
            String strText = "privacy_text";

            //Check whether we have custom strings (use the default one, otherwise)
            if (appConfig().privacy_title_string != null && appConfig().privacy_title_string.length() > 0)
                strTitle = appConfig().privacy_title_string;
            if (appConfig().privacy_txt_string != null && appConfig().privacy_txt_string.length() > 0)
                strText = appConfig().privacy_txt_string;

            binding.titlePrivacyPrivacy.setText(Utils.getString(strTitle));
            binding.txtPrivacyPrivacy.setText(Utils.getString(strText));
        }
        catch (Exception ex) { }
    }
}
