/*
 * Screen listing the speed alerts of the current contract. Loading runs on a background executor
 * that fetches the configurations into shared fields and then, after a one-second delay on the
 * main thread, posts ConfigurationsLoadedEvent. That event's handler turns the configurations into
 * sorted SpeedAlert items for the list adapter. Saving is handed to SpeedAlert.saveData on another
 * background thread, and its updating and completed events come back here: updating shows the
 * progress dialog, and completed either shows an error dialog or starts a fresh reload. Events
 * arrive only between onStart and onStop, while the activity is registered on the default
 * EventBus.
 */
package com.tordefen.mobile.speedalertmodule;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.models.CommandStatus;
import com.tordefen.mobile.cobraserverlibrary.models.Configuration;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;
import com.tordefen.mobile.speedalertmodule.databinding.ActivitySpeedAlertBinding;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SpeedAlertActivity extends CobraBaseActivity {

    private ActivitySpeedAlertBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySpeedAlertBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        initViews();
    }

    public void initViews() {
        // The floating add button takes its tint from the app configuration.
        binding.addSpeedAlert.setBackgroundTintList(ColorStateList.valueOf(appConfig().getFabColor()));
        final Contract contract = getCurrentContract();
        // Without a current contract, everything below is skipped, including the toolbar setup and
        // the add button's click listener.
        if(contract == null) {
            return ;
        }
        String plate = contract.asset.plateNumber;
        // For appType 2 with an app name containing "TMAX" the toolbar shows the fixed text "My
        // TMAX"; otherwise it shows maker and model joined by a space.
        String model = appConfig().appType == 2 && appConfig().appName.contains("TMAX") ? "My TMAX" : contract.asset.maker + " " + contract.asset.model;
        binding.logintoolbar.init(this);
        binding.logintoolbar.showInfoPanel(model, plate, Utils.getLastUpdateString(contract.speedLimitStatusDate), true);
        binding.logintoolbar.setTitle(getResources().getString(R.string.speed_alert_title));
        binding.logintoolbar.getReloadButton().setOnClickListener((v)->{
            showDefaultProgressDialog(0, getString(R.string.sa_updating_data_message));
            // The reload button passes true, so user contracts are refreshed from the server
            // before the configurations are loaded.
            loadConfigurations(true);
                });
        binding.addSpeedAlert.setOnClickListener((v)->add_speed_alertClicked());
        applyAppFontToTextView(binding.txtNoSpeedAlertPresent);
    }

    /**
     * Created on the first loaded event and reused afterwards, with only its list swapped.
     */
    private SpeedAlertsAdapter adapter;

    @Override
    protected void onResume() {
        super.onResume();
        showDefaultProgressDialog(0, getString(R.string.sa_updating_data_message));
        // Every return to the screen reloads the configurations, without refreshing contracts.
        loadConfigurations(false);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Sticky registration delivers any SpeedAlertUpdatingEvent still pending from a save in
        // progress, so the progress dialog reappears on return to the screen.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    void sortSpeeds(ArrayList<SpeedAlert> speed_alerts) {
        Collections.sort(speed_alerts, new Comparator<SpeedAlert>() {
            @Override
            public int compare(SpeedAlert s1, SpeedAlert s2) {
                // Orders alerts by ascending speed limit, using their difference truncated to int.
                return (int)(s1.getSpeedLimit() - s2.getSpeedLimit());
            }
        });
    }

    /**
     * Delivered on the main thread. It reads the configurations field filled by the background
     * load and dismisses the progress dialog that the load started.
     */
    public void onEventMainThread(ConfigurationsLoadedEvent e) {
        ArrayList<SpeedAlert> speed_alerts = getSpeedAlerts();
        sortSpeeds(speed_alerts);
        dismissDefaultProgressDialog();
        if (adapter != null) {
            adapter.setList(speed_alerts);
            adapter.notifyDataSetChanged();
            binding.listView.invalidate();
        } else {
            adapter = new SpeedAlertsAdapter(speed_alerts, this);
            binding.listView.setAdapter(adapter);
        }
        if (speed_alerts == null || speed_alerts.size() == 0) {
            toggleNoSpeedAlertPresent(true);
        } else {
            toggleNoSpeedAlertPresent(false);
        }
        final Contract contract = getCurrentContract();
        if(contract == null) {
            return ;
        }
        // Uses the contract as stored by the latest load or save, so the toolbar shows the most
        // recent speed-limit status date.
        binding.logintoolbar.setLastUpdate(Utils.getLastUpdateString(contract.speedLimitStatusDate));
    }

    public void onEventMainThread(SpeedAlertUpdatingEvent ev) {
        showDefaultProgressDialog(0, getString(R.string.sa_updating_data_message));
    }

    public void onEventMainThread(SpeedAlertCompletedEvent ev) {
        // An error stops the progress dialog and shows a warning. A CobraNetworkException shows
        // its own message (for a duplicate speed, the speed_exists text); any other error shows a
        // generic message.
        if (ev != null && ev.error != null) {
            dismissDefaultProgressDialog();
            String msg = getString(R.string.speed_alert_generic_error_message);
            if (ev.error instanceof CobraNetworkException) {
                CobraNetworkException cex = (CobraNetworkException) ev.error;
                msg = cex.getMessage();
            }

            // Built with 475, the same number onActivityResult answers with a reload.
            CobraDialogFragment d = CobraDialogFragment.build(null, 475, Utils.getString(this, "warning"), msg, true, false, false, 0, Utils.getString(this, "ok"), null, null);
            d.show(getSupportFragmentManager(), "alert_dialog");
        } else {
            // Success refreshes contracts too, so the new speed-limit state and status date come
            // from the server.
            loadConfigurations(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 475 reloads without refreshing contracts; other codes go to the base class.
        if (requestCode == 475) {
            showDefaultProgressDialog(0, getString(R.string.sa_updating_data_message));
            loadConfigurations(false);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void add_speed_alertClicked() {
        // The new alert has no configuration and id 0, so once a speed is set, saveData inserts
        // it. It goes into the Intent as a Serializable extra.
        SpeedAlert a = new SpeedAlert(false, null);
        Intent it = new Intent(this, SpeedAlertActivityDetail.class);
        it.putExtra("SPEED_ALERT_KEY", a);
        startActivity(it);
    }

    public void toggleNoSpeedAlertPresent(final boolean showHideEmptyLabel) {
        // Posted to the main looper so the loader's background thread can call it.
        new Handler(Looper.getMainLooper()).post(((Runnable)()-> {
                binding.txtNoSpeedAlertPresent.setVisibility(showHideEmptyLabel ? View.VISIBLE : View.GONE);
                binding.emptyIcon.setVisibility(showHideEmptyLabel ? View.VISIBLE : View.GONE);
        }));
    }

    /**
     * Written by the loader's background thread and read on the main thread when
     * ConfigurationsLoadedEvent arrives; the one-second delay before the post orders the two.
     */
    protected List<Configuration> configurations;
    protected Contract contract;

    /**
     * Carries no data; the handler reads the loaded configurations from the fields instead.
     */
    protected  class ConfigurationsLoadedEvent extends AppEvent {

    }

    protected void loadConfigurations(boolean fetchAndUpdateData) {

        // Every call makes a new executor, shut down once its task is queued; overlapping reloads
        // run in parallel and both write configurations.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(()-> {
            // The empty label is hidden at the start of each load, and shown again only when a
            // missing user, a missing contract or a network error ends it.
            toggleNoSpeedAlertPresent(false);
            if(fetchAndUpdateData) {
                try {
                    appLib.getServerLib().loadUserContracts(true, true);
                    // When this returns true the load stops with no loaded event, so the list
                    // keeps its previous content.
                    if(isUnderTheft(true)){
                        dismissDefaultProgressDialog();
                        return;
                    }
                } catch (CobraNetworkException e) {
                    Logger.error("MCC", e, "Error");
                }
            }

            User u = appLib.getServerLib().getUser();
            if(u == null) {
                dismissDefaultProgressDialog();
                toggleNoSpeedAlertPresent(true);
                return ;
            }

            contract = u.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
            if(contract == null) {
                dismissDefaultProgressDialog();
                toggleNoSpeedAlertPresent(true);
                return;
            }
            try {
                // On a network error here, configurations keeps its previous value, and the loaded
                // event below is still posted.
                configurations = appLib.getServerLib().loadConfigurations(contract.deviceId);
                ArrayList<SpeedAlert> list = getSpeedAlerts();
                if (list != null && list.size() > 0) {
                    toggleNoSpeedAlertPresent(false);
                }
            }  catch (CobraNetworkException e) {
                Logger.error("MCC", e, "Error");
                dismissDefaultProgressDialog();
                toggleNoSpeedAlertPresent(true);
            }
            // Posted after 1000 ms on the main looper; the handler then dismisses the progress
            // dialog and rebuilds the list.
            handler.postDelayed(()-> EventBus.getDefault().post(new ConfigurationsLoadedEvent()), 1000);
        });
        executor.shutdown();
    }

    /**
     * Keeps only configurations that have a C_ALERT_SPEED property. Each SpeedAlert wraps the
     * Configuration object itself, so editing an alert changes that entry in configurations. The
     * result is an empty list, never null.
     */
    private ArrayList<SpeedAlert> getSpeedAlerts() {
        ArrayList<SpeedAlert> list = new ArrayList<>();
        if (configurations != null && !configurations.isEmpty()) {
            for (Configuration c : configurations) {
                if (c.propertyList.getProperty("C_ALERT_SPEED") != null) {
                    SpeedAlert a = new SpeedAlert(c.isActivated, c);
                    list.add(a);
                }
            }
        }
        return list;
    }

    /**
     * Runs SpeedAlert.saveData on its own thread because it can block for minutes waiting on the
     * vehicle. Its boolean result is dropped, and the outcome arrives only as events.
     */
    public void saveData(SpeedAlert alert) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(()->{
            showDefaultProgressDialog(0, getString(R.string.sa_updating_data_message));
            alert.saveData(appLib);
        });
        executor.shutdown();
    }

//FOR EVENT BUS
    public static class SpeedAlertUpdatingEvent extends AppEvent {
        /**
         * Holds the alert being saved and, in the second post from saveData, the status returned
         * when the command was sent.
         */
        private SpeedAlert speedAlert;
        private CommandStatus commandStatus;

        public SpeedAlertUpdatingEvent(SpeedAlert speedAlert, CommandStatus cs) {
            this.speedAlert = speedAlert;
            this.commandStatus = cs;
        }
    }

    /**
     * Posted once per save or delete outcome; its inherited error field, set by SpeedAlert on
     * failure, decides between the warning dialog and a reload.
     */
    public static class SpeedAlertCompletedEvent extends AppEvent {
        private SpeedAlert speedAlert;
        private CommandStatus commandStatus;

        public SpeedAlertCompletedEvent(SpeedAlert speedAlert, CommandStatus cs) {
            this.speedAlert = speedAlert;
            this.commandStatus = cs;
        }
    }
}
