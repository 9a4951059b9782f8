/*
 * Shows the app's terms text. onCreate inflates the view binding and calls initViews. initViews
 * sets up the toolbar and logo, picks a string resource by name from the app config, swaps a fixed
 * product phrase for the configured app name, and puts the result in the terms text view with the
 * app font.
 */
package com.tordefen.mobile.settingsmodule;

import android.os.Bundle;

import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.settingsmodule.databinding.ActivityCobraTermsBinding;
import com.tordefen.mobile.shared.logger.Logger;

import java.util.regex.Pattern;

public class CobraTermsActivity extends CobraBaseActivity {

    private ActivityCobraTermsBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityCobraTermsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        initViews();
    }

    public void initViews()
    {
        binding.settingsLogintoolbar.init(this);
        binding.settingsLogintoolbar.setTitle(getResources().getString(R.string.settings_toolbar_title));

        binding.termsApplogo.setImageBitmap(appConfig().getAppLogo());

        int resId;
        String terms_key = appConfig().termsKey;
        // A null or empty termsKey, or a key with no matching string resource (getIdentifier
        // returns 0), falls back to the resource named "terms". If that is missing too, resId
        // stays 0 and the text is left as the layout set it.
        if (terms_key != null && terms_key.length() > 0)
        {
            resId = getResources().getIdentifier(terms_key, "string", getApplicationContext().getPackageName());
            if (resId == 0)
            {
                resId = getResources().getIdentifier("terms", "string", getApplicationContext().getPackageName());
            }
        }
        else
        {
            resId = getResources().getIdentifier("terms", "string", getApplicationContext().getPackageName());
        }

        if (resId != 0)
        {
            try
            {
                String termsString = getResources().getString(resId);
                // The match ignores case and accepts any run of whitespace between the words, so
                // "My  connected\ncar" is replaced as well.
                Pattern p = Pattern.compile("(?i)MY\\s+CONNECTED\\s+CAR");
                termsString = p.matcher(termsString).replaceAll(appConfig().appName);
                binding.txtTermsTerms.setText(termsString);
            }
            catch (Exception e)
            {
                Logger.error("MCC", e, "Error");
            }
        }
        binding.txtTermsTerms.setTypeface(appLib.getAppFont());

    }

}
