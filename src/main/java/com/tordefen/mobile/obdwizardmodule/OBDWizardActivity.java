package com.tordefen.mobile.obdwizardmodule;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.shared.logger.Logger;

/**
 * Hosts one OBD screen: with "mode_wizard" the install wizard the current contract needs (BFD,
 * OBD-E, else the pairing of a dongle), otherwise the diagnosis. "from_login" makes leaving the
 * wizard go on to the main screen.
 */
public class OBDWizardActivity extends CobraBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored fragment is kept rather than added again.
        if (savedInstanceState != null) {
            return;
        }

        Fragment fragment = new DiagnosisFragment();
        Contract contract = getCurrentContract();
        if (getIntent().getBooleanExtra("mode_wizard", false) && contract != null) {
            if (contract.isBFDAutoInstall()) {
                fragment = new BFDWizardFragment();
            } else if (contract.isOBDEAutoInstall()) {
                fragment = new OBDEWizardFragment();
            } else {
                // the pairing finds the contract whose serial the dongle carries, among all contracts
                fragment = new OBDWizardFragment();
            }
        }
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "obd_wizard").commit();
    }

    public void exitWizard(Object result) {
        if (getIntent().getBooleanExtra("from_login", false)) {
            try {
                CobraUIModule module = appLib.getModuleWithName(appConfig().getNavigationModuleName());
                Intent intent = new Intent(this, module.getActivityClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } catch (Exception e) {
                Logger.error("Error launching Navigation Module", e);
            }
        }
        finish();
    }
}
