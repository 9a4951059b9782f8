/*
 * Shows the vehicle's geofence zones as a list and lets the user add a zone or switch one on or
 * off. On resume or reload, loadConfigurations runs on a background thread. It fetches the device
 * configurations, turns them into GeoFence objects through getGeofences, picks the active one and
 * posts a ConfigurationsLoadedEvent. The main thread handles that event by rebuilding the list in
 * completeViews. activateGeoFence hands off to saveGeoFence, which sends the command on another
 * background thread, waits for it, updates the shared configurations, contract and
 * currentGeoFence, then posts a GeoFenceCompletedEvent; a success leads to a reload. Events reach
 * the activity only while it is registered on the EventBus between onStart and onStop, and several
 * fields are written on background threads and read on the main thread.
 */
package com.tordefen.mobile.geofencemodule;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.models.CommandStatus;
import com.tordefen.mobile.cobraserverlibrary.models.Configuration;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.GeoFence;
import com.tordefen.mobile.cobraserverlibrary.models.Property;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.geofencemodule.databinding.ActivityGeofenceBinding;
import com.tordefen.mobile.shared.logger.Logger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GeoFenceActivity extends CobraBaseActivity {
    /**
     * Extra key under which addgeofenceClicked passes a blank GeoFence to GeoFenceDetailActivity.
     */
    public static final String GEOFENCE_INTENT_KEY = "GEOFENCE";


    /**
     * Geofence currently active for the contract, or null when none is. loadConfigurations copies
     * it from the contract after each load and saveGeoFence sets it after a successful command.
     * activateGeoFence compares ids against it to choose between activating and deactivating, and
     * the adapter receives it.
     */
    protected GeoFence currentGeoFence;
    /**
     * List last built by getGeofences, sorted newest update first; it is replaced on every load
     * and on every completeViews call.
     */
    protected ArrayList<GeoFence> geoFences;
    protected GeoFenceAdapter adapter;
    /**
     * Contract resolved on the background thread in loadConfigurations from the user and the
     * stored contract index; saveGeoFence sends its command against this field.
     */
    protected Contract contract;
    /**
     * Device configurations from the server or, when that load fails, the contract's cached copy.
     * saveGeoFence replaces the whole list with what updateConfiguration returns.
     */
    protected List<Configuration> configurations;
    /**
     * The one progress dialog this activity tracks; each showProgressDialog call hides the
     * previous one before replacing it.
     */
    CobraDialogFragment progressDialog;

    private ActivityGeofenceBinding binding;

    private final ExecutorService backgroundExecutor = Executors.newCachedThreadPool();

    public GeoFenceActivity() {
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must exist before initViews, which reads its toolbar, button and
        // empty-message views.
        binding = ActivityGeofenceBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        initViews();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the foreground shows the spinner and loads configurations without first
        // refreshing the user contracts; ConfigurationsLoadedEvent later hides the spinner.
        showProgressDialog();
        loadConfigurations(false);
    }

    public void initViews() {
        Contract contract = getCurrentContract();

        // Without a current contract the toolbar has nothing to show, so the app restarts and no
        // listeners are attached.
        if (contract == null) {
            restartApp("GeoFenceActivity", "session expired");
            return;
        }
        String plateNumber = contract.asset.plateNumber;
        String makerAndModel;
        // For appType 2 builds whose name contains TMAX the header shows a fixed label instead of
        // maker and model.
        if (appConfig().appType == 2 && appConfig().appName.contains("TMAX")) {
            makerAndModel = "My TMAX";
        } else {
            makerAndModel = contract.asset.maker + " " + contract.asset.model;
        }


        binding.toolbar.init(this);
        binding.toolbar.showInfoPanel(makerAndModel, plateNumber, com.tordefen.mobile.appframework.Utils.getLastUpdateString(contract.geoFenceStatusDate), true);
        binding.toolbar.setTitle(getResources().getString(R.string.geofence_title_activity_geofence));

        // Reload passes true, so the contracts are refreshed and the theft check runs before the
        // configurations are fetched.
        binding.toolbar.getReloadButton().setOnClickListener(view -> {
            showProgressDialog();
            loadConfigurations(true);
        });


        binding.addgeofence.setBackgroundTintList(ColorStateList.valueOf(appConfig().getFabColor()));
        binding.addgeofence.setOnClickListener(view -> {
            addgeofenceClicked();
        });

        binding.emptyMessage.setTypeface(appLib.getAppFont());
    }

    /**
     * Shown only while the activity is in front and not finishing. Any earlier dialog is dismissed
     * first, so only one spinner is tracked at a time.
     */
    public void showProgressDialog() {
        if (isInFront && !isFinishing()) {
            hideProgressDialog();
            progressDialog = CobraDialogFragment.buildProgressDialogIndeterminate(null, 0, null, getString(R.string.geofence_loading), false);
            progressDialog.show(getSupportFragmentManager(), "progress_dialog");
        }
    }

    /**
     * Same as the no-argument version, but with a caller-chosen message such as the
     * sending-command text.
     */
    public void showProgressDialog(int resId) {
        if (isInFront && !isFinishing()) {
            hideProgressDialog();
            progressDialog = CobraDialogFragment.buildProgressDialogIndeterminate(null, 0, null, getString(resId), false);
            progressDialog.show(getSupportFragmentManager(), "progress_dialog");
        }
    }


    /**
     * Dismisses both the tracked dialog and any dialog fragment still registered under the tag,
     * which the field may no longer reference. Exceptions are logged and swallowed, so a failed
     * dismiss never escapes into the event handler or delayed runnable that called it.
     */
    public void hideProgressDialog() {
        try {
            if (!isInFront || isFinishing()) return;
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            Fragment prev = getSupportFragmentManager().findFragmentByTag("progress_dialog");
            if (prev != null) {
                if (prev instanceof DialogFragment) {
                    ((DialogFragment) prev).dismiss();
                }
            }
        } catch (Exception e) {
            Logger.error("Errror: " + e);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        Typeface iconsFont = appLib.getAppIconsFont();

        inflater.inflate(R.menu.menu_geofence_list, menu);
        MenuItem item = menu.findItem(R.id.action_info);

        // The info icon is drawn as text in the app icons font, sized and coloured from the app
        // config rather than taken from a drawable resource.
        final TextDrawable info_icon = new TextDrawable(this);
        info_icon.setText("C");
        info_icon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, CobraAppLib.getInstance(this).getAppConfig().getIconSize());
        info_icon.setTextColor(CobraAppLib.getInstance(this).getAppConfig().getDefaultTextColor());
        info_icon.setTypeface(iconsFont);
        item.setIcon(info_icon);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The OK button colour is set after show() because AlertDialog creates its buttons only
        // when shown, so getButton would return null before that.
        if (id == R.id.action_info) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.geofence_info));
            builder.setTitle(getResources().getString(R.string.geofence_info_menu_label));
            builder.setPositiveButton("OK", null);
            builder.setCancelable(true);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(appConfig().getPrimaryColor());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Because registration lasts only from onStart to onStop, the non-sticky load and
        // completion events posted while the activity is stopped are not delivered. The load that
        // onResume starts brings the list up to date instead.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        backgroundExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * A null commandStatus, posted when the save hit a network exception, counts as failure. On
     * success the spinner shown by activateGeoFence stays up through the reload until
     * ConfigurationsLoadedEvent hides it. On failure it goes at once, and the alert shows a
     * generic text, or the server's message when the error is a CobraNetworkException carrying
     * both an error code and a message.
     */
    public void onEventMainThread(GeoFenceCompletedEvent event) {
        boolean success = true;
        if (event.commandStatus == null || !event.commandStatus.isSuccess()) {
            success = false;
        }

        // reload geofences if update ended with success
        if (success) {
            loadConfigurations(true);
        } else {
            hideProgressDialog();
            String errMsg = getString(R.string.set_geofence_error);
            if (event.getError() != null && event.getError() instanceof CobraNetworkException) {
                CobraNetworkException ex = (CobraNetworkException) event.getError();
                if (ex.getErrCodeStr() != null && ex.getMessage() != null)
                    errMsg = ex.getMessage();
            }
            CobraDialogFragment alert = CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info), errMsg, true, getString(R.string.bt_ok));
            alert.show(getSupportFragmentManager(), "error_dialog");
        }
    }

    public void onEventMainThread(ConfigurationsLoadedEvent event) {
        int MINIMUM_REFRESH_TIME = 1 * 1000;

        // The spinner is hidden 1000 ms after the load result arrives rather than immediately.
        new Handler(Looper.getMainLooper()).postDelayed(this::hideProgressDialog, MINIMUM_REFRESH_TIME);

        // The list is rebuilt even when loading failed, because loadConfigurations then falls back
        // to the contract's cached configurations; the toast only reports the failure.
        completeViews();
        if (event.getError() != null) {
            try {
                Toast.makeText(this, R.string.unable_to_load_geofences, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Logger.error("Errror: " + e);
            }
        }
    }

    /**
     * A blank GeoFence makes the detail screen start a new zone; the list refreshes through
     * onResume when the user returns.
     */
    void addgeofenceClicked() {
        GeoFence geoFence = new GeoFence();

        Intent intent = new Intent(this, GeoFenceDetailActivity.class);
        intent.putExtra(GEOFENCE_INTENT_KEY, geoFence);
        startActivity(intent);
    }


    /**
     * Builds one GeoFence per configuration that has C_ZONE1_LAT_1 and skips the rest. The other
     * three corner keys and C_ZONE1_TYPE are read without null checks, so any configuration with
     * that first latitude is expected to carry them too. On null or empty configurations the list
     * comes back empty.
     */
    private ArrayList<GeoFence> getGeofences(Contract contract) {
        ArrayList<GeoFence> geofences = new ArrayList<>();
        if (configurations == null || configurations.isEmpty())
            return geofences;

        for (Configuration configuration : configurations) {
            Property property = configuration.propertyList.getProperty("C_ZONE1_LAT_1");
            if (property == null) continue;
            GeoFence geoFence = new GeoFence();

            geoFence.nwLatitude = property.getDoubleValue();
            geoFence.nwLongitude = configuration.propertyList.getProperty("C_ZONE1_LON_1").getDoubleValue();

            geoFence.seLatitude = configuration.propertyList.getProperty("C_ZONE1_LAT_2").getDoubleValue();
            geoFence.seLongitude = configuration.propertyList.getProperty("C_ZONE1_LON_2").getDoubleValue();

            geoFence.name = configuration.label;
            geoFence.id = configuration.id;
            geoFence.selected = configuration.isActivated;
            // The last update falls back to the creation date, which drives the sort order below.
            geoFence.updateDate = configuration.updateDate == null ? configuration.creationDate : configuration.updateDate;
            geoFence.alertType = configuration.propertyList.getProperty("C_ZONE1_TYPE").value;

            // The centre is the midpoint of the two corners; for example, latitudes 45.0 and 45.2
            // give 45.1.
            geoFence.centerLat = (geoFence.nwLatitude + geoFence.seLatitude) / 2;
            geoFence.centerLng = (geoFence.nwLongitude + geoFence.seLongitude) / 2;
            geoFence.mapZoomLevel = 0;
            // half the width of the zone, measured along its northern edge
            float[] r = new float[1];
            Location.distanceBetween(geoFence.nwLatitude, geoFence.nwLongitude, geoFence.nwLatitude, geoFence.seLongitude,
                    r);
            // distanceBetween writes metres into r[0], so an edge measuring 2000 m gives a radius
            // of 1000 m.
            geoFence.radius = (double) r[0] / 2;

            geofences.add(geoFence);
        }
        if (!geofences.isEmpty()) {
            // most recently updated first
            Collections.sort(geofences, new Comparator<GeoFence>() {
                @Override
                public int compare(GeoFence g1, GeoFence g2) {
                    // An entry with no date counts as now and sorts ahead of dated ones. Comparing
                    // date2 to date1 gives descending order.
                    Date date1 = g1.updateDate == null ? new Date() : g1.updateDate;
                    Date date2 = g2.updateDate == null ? new Date() : g2.updateDate;
                    return date2.compareTo(date1);
                }
            });

        }
        return geofences;
    }


    /**
     * Called on the main thread after each load. With no geofences it shows the empty placeholder;
     * otherwise it builds a new adapter that also receives the active geofence.
     */
    protected void completeViews() {
        Contract contract = getCurrentContract();
        if (contract == null) return;

        binding.toolbar.setLastUpdate(com.tordefen.mobile.appframework.Utils.getLastUpdateString(contract.geoFenceStatusDate));

        geoFences = getGeofences(contract);

        if (geoFences.size() == 0) {
            binding.emptyMessage.setVisibility(View.VISIBLE);
            binding.emptyIcon.setVisibility(View.VISIBLE);
            binding.list.setVisibility(View.GONE);

        } else {
            binding.emptyMessage.setVisibility(View.GONE);
            binding.emptyIcon.setVisibility(View.GONE);
            binding.list.setVisibility(View.VISIBLE);

            adapter = new GeoFenceAdapter(this, currentGeoFence, geoFences);
            binding.list.setAdapter(adapter);
        }
    }

    public void activateGeoFence(GeoFence geoFence) {

        Contract contract = getCurrentContract();
        if (contract.pinCode != null && contract.pinCode.length() > 0) {
        }

        Logger.debug("Activating geofence " + geoFence + (geoFence == null ? "" : (", id:" + geoFence.id)) + ", currentGeofence=" + currentGeoFence + (currentGeoFence == null ? "" : (", id:" + currentGeoFence.id)));
        // The spinner stays up until the failure branch of the GeoFenceCompletedEvent handler or
        // the reload after a success hides it.
        showProgressDialog(R.string.geofence_sending_command_text);

        // selecting the already active geofence deactivates it
        if (currentGeoFence != null && currentGeoFence.id == geoFence.id) {
            saveGeoFence(geoFence, false);
        } else {
            saveGeoFence(geoFence, true);
        }
    }


    /**
     * Saves changes to geofence zone
     *
     * @param geoFence the geofence to save
     * @param activate activates geofence if true, deactivates if false
     */
    protected void saveGeoFence(GeoFence geoFence, boolean activate) {
        // Runs on the activity's background executor, so the blocking calls, including the wait of up
        // to 180000 ms, stay off the main thread. Deactivating sends null instead of the geofence.
        // A sticky GeoFenceUpdatingEvent is posted before sending and again with the returned
        // status. It is removed before the completion event on both the success and network-error
        // paths.
        backgroundExecutor.execute(() -> {
            try {
                Logger.debug("Saving geofence...");
                // notify save about to begin
                EventBus.getDefault().postSticky(new GeoFenceUpdatingEvent(currentGeoFence, null));
                CommandStatus commandStatus = appLib.getServerLib().setGeofence(contract, activate ? geoFence : null);
                EventBus.getDefault().postSticky(new GeoFenceUpdatingEvent(currentGeoFence, commandStatus));
                CommandStatus status = appLib.getServerLib().waitForCommandCompleted(commandStatus, 180000L);
                Logger.debug("save command status result:" + status.isPending() + ", " + status.isSuccess());
                // Local state changes only after a successful, finished command. Otherwise
                // configurations, contract and currentGeoFence keep their values, and the
                // completion handler reports a failure when the status is not a success.
                if (status.isSuccess() && !status.isPending()) {
                    geoFence.selected = activate;

                    Configuration updatedConfig = null;
                    // The configuration is found by matching ids. It is marked both activated and
                    // selected, sent to the server, and the whole configurations list is replaced
                    // with the result.
                    for (Configuration configuration : configurations) {
                        if (configuration.id == geoFence.id) {
                            updatedConfig = configuration;
                            break;
                        }
                    }
                    Logger.debug("updated configuration = " + updatedConfig);
                    if (updatedConfig != null) {
                        updatedConfig.isActivated = activate;
                        updatedConfig.isSelected = activate;
                        configurations = appLib.getServerLib().updateConfiguration(getCurrentContract().deviceId, updatedConfig);
                    }
                    // Activation makes this geofence the active one on both the contract and the
                    // activity; deactivation clears both.
                    if (activate) {
                        contract.currentGeoFence = geoFence;
                        currentGeoFence = geoFence;
                    } else {
                        contract.currentGeoFence = null;
                        currentGeoFence = null;
                    }
                }
                EventBus.getDefault().removeStickyEvent(GeoFenceUpdatingEvent.class);
                EventBus.getDefault().post(new GeoFenceCompletedEvent(geoFence, status));
            } catch (CobraNetworkException e) {
                Logger.error("Error: " + e);
                EventBus.getDefault().removeStickyEvent(GeoFenceUpdatingEvent.class);
                GeoFenceCompletedEvent event = new GeoFenceCompletedEvent(geoFence, null);
                event.setError(e);
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * With reload true the contracts are refreshed first. If isUnderTheft(true) is true, the
     * thread returns without posting an event, so this path never hides the spinner. A network
     * failure during the refresh is only logged, and loading continues with the cached user. A
     * missing user or contract also returns without an event.
     */
    protected void loadConfigurations(boolean reload) {

        backgroundExecutor.execute(() -> {

            if (reload) {
                try {
                    appLib.getServerLib().loadUserContracts(true, true);
                    if (isUnderTheft(true)) {
                        return;
                    }

                } catch (CobraNetworkException e) {
                    Logger.error("Errror: " + e);
                }
            }

            User user = appLib.getServerLib().getUser();
            if (user == null) return;

            Prefs prefs = Prefs.getAppPrefs();
            contract = user.getContract(prefs.getCurrentContractIndex());
            if (contract == null) return;
            // The fetch error is kept and attached to the event, so the handler can toast while
            // the cached list is still shown.
            Exception ex = null;
            try {
                configurations = appLib.getServerLib().loadConfigurations(contract.deviceId);
            } catch (Exception e) {
                ex = e;
                // fall back to the configurations cached in the contract
                configurations = contract.configurations;
            }
            try {
                // contract.currentGeoFence is reset, then set to the first selected geofence in
                // sort order, but only when contract.zoneDefinitionExp is non-empty. With no
                // configurations the contract's previous value is kept.
                if (configurations != null && configurations.size() > 0) {
                    contract.configurations = configurations;
                    contract.currentGeoFence = null;

                    geoFences = getGeofences(contract);

                    if (geoFences != null && geoFences.size() > 0) {
                        for (GeoFence geo : geoFences) {
                            if (geo.selected && contract.zoneDefinitionExp != null && contract.zoneDefinitionExp.length() > 0) {
                                contract.currentGeoFence = geo;
                                break;
                            }
                        }
                    }
                }

            } catch (Exception e) {
                Logger.error("Errror: " + e);
            }
            // Copies the chosen active geofence into the field that activateGeoFence and the
            // adapter read.
            currentGeoFence = contract.currentGeoFence;
            ConfigurationsLoadedEvent event = new ConfigurationsLoadedEvent();
            if (ex != null)
                event.setError(ex);

            EventBus.getDefault().post(event);
        });
    }


    /**
     * Carries only the optional load error; the data itself is read from the activity's fields.
     */
    protected class ConfigurationsLoadedEvent extends AppEvent {
    }

    /**
     * Posted as a sticky event twice per save, first with a null status and then with the server's
     * status, and removed once the save ends.
     */
    public static class GeoFenceUpdatingEvent extends AppEvent {
        private GeoFence geoFence;
        private CommandStatus commandStatus;

        public GeoFenceUpdatingEvent(GeoFence geoFence, CommandStatus commandStatus) {
            this.geoFence = geoFence;
            this.commandStatus = commandStatus;
        }

    }

    /**
     * Posted once per save, without sticky delivery. A network exception gives it a null status
     * with the exception set as its error.
     */
    public static class GeoFenceCompletedEvent extends AppEvent {
        private GeoFence geoFence;
        private CommandStatus commandStatus;

        public GeoFenceCompletedEvent(GeoFence geoFence, CommandStatus commandStatus) {
            this.geoFence = geoFence;
            this.commandStatus = commandStatus;
        }

    }
}
