package com.tordefen.mobile.settingsmodule;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.settingsmodule.databinding.ActivitySettingsBinding;
import com.tordefen.mobile.shared.logger.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SettingsActivity extends CobraBaseActivity {

    private ActivitySettingsBinding binding;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Instantiate binding and set content view
        binding = ActivitySettingsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        initViews();
    }

    /**
     * Handles the back button
     */
    @Override public void onBackPressed() {
        // While a setting fragment is open, Back closes it and refreshes the main list instead of
        // leaving the activity.
        if (getSupportFragmentManager().findFragmentByTag("setting_fragment") != null) {
            MainFragment mainFragment = (MainFragment) getSupportFragmentManager().findFragmentByTag("main_fragment");
            if (mainFragment != null) {
                mainFragment.closeSettingFragment();
                //Refresh main fragment (settings may have changed)
                mainFragment.fillList();
                return;
            }
            else {
                Logger.error("Main fragment not present");
            }
        }

        super.onBackPressed();
    }

    /**
     * Initialize the views
     */
    public void initViews(){
        //Initialize toolbar
        binding.settingsLogintoolbar.init(SettingsActivity.this);
        binding.settingsLogintoolbar.setTitle(this.getResources().getString(R.string.settings_toolbar_title));
        binding.settingsLogintoolbar.getBackButton().setOnClickListener(v -> onBackPressed());

        //Fill in information
        Contract current_contract = getCurrentContract();
        // With no current contract, the info panel, reload button and darkener listener are never
        // set up.
        if (current_contract == null)
            return;

        //Set toolbar info data
        String plate = current_contract.asset.plateNumber;
        String vehicle;

        // appType 2 combined with a TMAX app name shows a fixed vehicle label instead of the maker
        // and model.
        if (appConfig().appType == 2 && appConfig().appName.contains("TMAX"))
            vehicle = "My TMAX";
        else
            vehicle = current_contract.asset.maker + ' ' + current_contract.asset.model;

        binding.settingsLogintoolbar.showInfoPanel(vehicle, plate, Utils.getLastUpdateString(current_contract.lastUpdateDate), true);
        binding.settingsLogintoolbar.getReloadButton().setOnClickListener(v -> reloadData());

        binding.darkener.setOnClickListener(v -> darkenerClick());
    }

    /**
     * Reloads data from the AppLib server library and updates the Activity
     */
    public void reloadData() {
        // A new single-thread executor is made on each reload and shut down once its task is queued.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executorService.execute(() -> {
            try {
                // This is called from the worker thread, not the main thread.
                showDefaultProgressDialog(0, getString(R.string.settings_updating_data));

                //Update contracts (inside the server library)
                appLib.getServerLib().loadUserContracts(true, true);

                //Let's add a little delay, otherwise the progress dialog disappears too fast...
                handler.postDelayed(() -> {
                    //Dismiss progress dialog again
                    dismissDefaultProgressDialog();

                    refreshSettingFragment();

                    //Update last update date/time
                    Contract current_contract = getCurrentContract();
                    if (current_contract != null)
                        binding.settingsLogintoolbar.setLastUpdate(Utils.formatDateTime(current_contract.lastUpdateDate, false));
                }, 1000);
            } catch (Exception ex) {
                Logger.error("SecurityFragment", ex, ex.getMessage());

                //Dismiss progress dialog again
                dismissDefaultProgressDialog();

                handler.post(() -> {
                    //Pretty error message
                    String msg = Utils.getPrettyErrorMessage(ex, getString(R.string.settings_reload_error_msg));
                    CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info), msg, true, getString(R.string.bt_ok))
                            .show(getSupportFragmentManager(), "alert_dialog");
                });
            }
        });
        executorService.shutdown();
    }

    /**
     * Updates the Fragments in the Activity
     */
    public void refreshSettingFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("setting_fragment");
        if (fragment == null)
            return;

        Logger.debug("Refreshing fragment");
        // Remove fragment
        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        // Wait for commit to complete
        getSupportFragmentManager().executePendingTransactions();
        // Add fragment again
        getSupportFragmentManager().beginTransaction().add(R.id.mainFrame, fragment, "setting_fragment").commit();
    }

    @Override public void onResume() {
        super.onResume();

        // This runs on every resume, and it does nothing when no setting fragment is showing.
        refreshSettingFragment();
    }

    /**
     * Called when the darkener is clicked; behaves like the back button
     */
    public void darkenerClick() {
        onBackPressed();
    }

}
