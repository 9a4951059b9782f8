/*
 * Displays live driving data from the active OBD dongle: current speed on a circular gauge,
 * connection and engine indicators, statistics for the current trip, and panels for crash handling
 * and firmware upgrades. onStart, onResume and onStop hand off to startFragment, resumeFragment
 * and stopFragment. These switch the library's interactive mode, start the OBD and server
 * services, register or drop two broadcast receivers, reset the indicators and raise Bluetooth
 * dialogs. DongleEventsReceiver turns state, poll and trip broadcasts into view updates, sharing
 * topSpeed, currentTripId and the unit fields with updateCurrentTripInfos. FirmwareEventsReceiver
 * maps upgrade steps onto a progress bar and status text. Indicators show the primary color as
 * background when active and the reverse pairing when inactive.
 */
package com.tordefen.mobile.realtimemodule;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraobdlibrary.CobraOBDLibrary;
import com.tordefen.mobile.cobraobdlibrary.FirmwareUpgradeEvent;
import com.tordefen.mobile.cobraobdlibrary.command.OBDPollingReply;
import com.tordefen.mobile.cobraobdlibrary.device.CobraOBDDevice;
import com.tordefen.mobile.cobraobdlibrary.models.TripEvent;
import com.tordefen.mobile.cobraobdserverlibrary.CobraOBDServerLibrary;
import com.tordefen.mobile.shared.logger.Logger;

import java.util.Date;
import java.util.List;

/**
 * Must be hosted by RealtimeActivity, because updateCurrentTripInfos casts the host activity to
 * that type.
 */
public class RealtimeFragment extends CobraBaseFragment {

    private CircleView speedView;

    RelativeLayout SpeedContainer;

    TextView realtimeCurrentSpeedText;
    TextView realtimeCurrentSpeedUnitText;

    /**
     * Divisor applied to raw dongle speeds and distances: 1 for kilometres, 1.61 when the stored
     * distance preference is anything other than "Km"; set in onCreateView and again on every
     * resume.
     */
    private float multiplier = 1f;
    private String distUnits = "Km";
    private String speedUnits = "Km/h";
    /**
     * Trip ID from the most recent poll while the engine is on, 0 otherwise;
     * updateCurrentTripInfos shows trip stats only for a trip event whose ID matches it.
     */
    private int currentTripId = 0;

    private TextView txtCurrentTripAvgSpeed;
    private TextView txtCurrentTripTopSpeed;
    private TextView txtCurrentTripDistance;
    private TextView txtCurrentTripDuration;

    private TextView ivBtState;
    private TextView ivEngineState;

    /**
     * Highest speed seen for the current trip, kept in raw dongle units. Polls and trip maxima
     * raise it, dongle state changes and trip starts reset it to 0, and it is divided by
     * multiplier only for display.
     */
    private int topSpeed;


    /**
     * Null whenever not registered; startFragment registers only when null and stopFragment nulls
     * it after unregistering, so the receiver is not registered twice.
     */
    private DongleEventsReceiver eventReceiver = null;

    private View crashPanel;
    private View firmwareUpgradePanel;
    private TextView firmwareUpgradeMessage;
    private TextView firmwareStatusMessage;
    private ProgressBar firmwareUpgradeProgressBar;


    private Button btCloseFirmwarePanel;
    private FirmwareEventsReceiver firmwareEventsReceiver;

    public RealtimeFragment() {
        super();

        setHasOptionsMenu(true);
        // Retaining the instance keeps fields such as topSpeed, currentTripId and the receivers
        // across configuration changes; onCreateView still runs again and rebinds the view fields.
        setRetainInstance(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Identify item id and accordingly handle item click
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's home button closes the whole host activity rather than just this
            // fragment.
            this.getActivity().finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.realtime_fragment, container, false);

        Prefs.getAppPrefs();
        // Only switches to miles here; the kilometre values come from the field initializers, and
        // resumeFragment recalculates both cases.
        if (!Prefs.getAppPrefs().getDistanceUnits().equals("Km")) {
            multiplier = 1.61f;
            distUnits = "Miles";
            speedUnits = "mph";
        }

        int primaryColor = CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor();


        crashPanel = rootView.findViewById(R.id.crashPanel);

        firmwareUpgradePanel = rootView.findViewById(R.id.firmwareUpgradePanel);
        firmwareUpgradeMessage = (TextView) rootView.findViewById(R.id.txtFirmwareUpgradeMessage);
        firmwareStatusMessage = (TextView) rootView.findViewById(R.id.txtFirmwareDetailMessage);
        firmwareUpgradeProgressBar = (ProgressBar) rootView.findViewById(R.id.firmwareProgressBar);
        // Tints the progress drawable red regardless of the app's primary color.
        firmwareUpgradeProgressBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);

        btCloseFirmwarePanel = (Button) rootView.findViewById(R.id.btCloseFirmwarePanel);
        btCloseFirmwarePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only this button hides the panel, and it is shown only at the final upgrade
                // step.
                firmwareUpgradePanel.setVisibility(View.GONE);
            }
        });


        txtCurrentTripAvgSpeed = (TextView) rootView.findViewById(R.id.txtCurrentTripAVGSpeed);
        txtCurrentTripDistance = (TextView) rootView.findViewById(R.id.txtCurrentTripDistance);
        txtCurrentTripDuration = (TextView) rootView.findViewById(R.id.txtCurrentTripDuration);
        txtCurrentTripTopSpeed = (TextView) rootView.findViewById(R.id.txtCurrentTripMaxSpeed);

        txtCurrentTripAvgSpeed.setTextColor(primaryColor);
        txtCurrentTripTopSpeed.setTextColor(primaryColor);

        TextView lbLiveDistance = (TextView) rootView.findViewById(R.id.lbLiveDistance);
        TextView lbLiveDuration = (TextView) rootView.findViewById(R.id.lbLiveDuration);
        TextDrawable drawDistance = Utils.createIconDrawable(getActivity(), "f", 24, CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());
        lbLiveDistance.setCompoundDrawablesWithIntrinsicBounds(drawDistance, null, null, null);

        TextDrawable drawDuration = Utils.createIconDrawable(getActivity(), "Q", 24, CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());
        lbLiveDuration.setCompoundDrawablesWithIntrinsicBounds(drawDuration, null, null, null);


        ivBtState = (TextView) rootView.findViewById(R.id.ivConnstate);
        ivEngineState = (TextView) rootView.findViewById(R.id.ivEngineState);

        // Both indicators start disabled; the engine indicator is later enabled or disabled from
        // each poll reply's engine flag.
        ivBtState.setEnabled(false);
        ivEngineState.setEnabled(false);

        // -- speed view
        speedView = (CircleView) rootView.findViewById(R.id.speedView);
        speedView.setLineColor(CobraAppLib_.getInstance_(getActivity().getApplicationContext()).getAppConfig().getPrimaryColor());
        // Converts 8 density-independent pixels to pixels, e.g. a density of 2.0 gives a 16 px
        // line.
        speedView.setLineWidth((int) (8 * getActivity().getApplicationContext().getResources().getDisplayMetrics().density));

        return rootView;
    }

    /**
     * Styles both indicators in the inactive pairing, primary text color as background and primary
     * color as text, and sets the app icon font on them. SpeedContainer and
     * realtimeCurrentSpeedText must already be bound when this runs.
     */
    public void afterViews() {

        applyAppFontToViewGroup(SpeedContainer);

        GradientDrawable main_button_shape = (GradientDrawable)getResources().getDrawable(R.drawable.shape);
        main_button_shape.setColor(appConfig().getPrimaryTextColor());
        ivBtState.setBackgroundDrawable(main_button_shape);
        ivBtState.setTextColor(appConfig().getPrimaryColor());
        ivBtState.setTypeface(appLib.getAppIconsFont());

        GradientDrawable engine_button_shape = (GradientDrawable)getResources().getDrawable(R.drawable.shape);
        engine_button_shape.setColor(appConfig().getPrimaryTextColor());
        ivEngineState.setBackgroundDrawable(engine_button_shape);
        ivEngineState.setTextColor(appConfig().getPrimaryColor());
        ivEngineState.setTypeface(appLib.getAppIconsFont());

        realtimeCurrentSpeedText.setTextColor(appConfig().getPrimaryColor());

    }

    @Override
    public void onStart() {
        super.onStart();
        startFragment();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Logger.debug("MainFragment", "on fragment activityResult: " + requestCode + ", result:" + resultCode);

        // 134 is the request code of the no-Bluetooth alert and 111 that of the enable
        // confirmation, both raised in resumeFragment; any other code, including 222 from the
        // system enable request, goes to the superclass.
        if (requestCode == 134) {
            // dialog for bluetooth not found: release
            getActivity().finish();
        } else if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            // user willfully clicked "Enable" button in the dialog asking for bluetooth enable
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Asks the system to turn Bluetooth on; its result comes back to this method with
            // request code 222.
            startActivityForResult(enableBtIntent, 222);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        resumeFragment();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopFragment();
    }

    /**
     * Without an active dongle it returns before registering anything, so no dongle or firmware
     * broadcasts reach this fragment until a later onStart finds a dongle.
     */
    public void startFragment() {

        // if device is not paired, do nothing
        if (CobraOBDLibrary.getInstance().getActiveDongle() == null) {
            return;
        }

        // Interactive mode is entered only while the fragment is started; stopFragment leaves it
        // again.
        CobraOBDLibrary.getInstance().enterInteractiveMode();
        Logger.debug("MainFragment", "onStart() - enabled interactive");

        // (re)start OBD and server services
        CobraOBDLibrary.getInstance().startOBDService();
        CobraOBDServerLibrary.getInstance().startServerService();

        // register events receiver
        if (eventReceiver == null) {
            eventReceiver = new DongleEventsReceiver();
            // Registered through the host activity, so stopFragment must unregister through the
            // same activity.
            IntentFilter eventfilter = new IntentFilter("com.tordefen.mobile.cobraobdlibrary.ACTION_DONGLE_STATE_CHANGED");
            eventfilter.addAction("com.tordefen.mobile.cobraobdlibrary.ACTION_DONGLE_POLL_EXECUTED");
            eventfilter.addAction("com.tordefen.mobile.cobraobdlibrary.ACTION_DONGLE_TRIP_STARTED");
            eventfilter.addAction("com.tordefen.mobile.cobraobdlibrary.ACTION_DONGLE_TRIP_UPDATED");
            eventfilter.addAction("com.tordefen.mobile.cobraobdlibrary.ACTION_DONGLE_TRIP_ENDED");
            eventfilter.addAction("com.tordefen.mobile.cobraobdlibrary.ACTION_CRASH_EVENT");
            eventfilter.addAction("com.tordefen.mobile.cobraobdlibrary.ACTION_CRASH_PICTURE_TAKEN_EVENT");
            this.getActivity().registerReceiver(eventReceiver, eventfilter);
        }

        if (firmwareEventsReceiver == null) {
            firmwareEventsReceiver = new FirmwareEventsReceiver();
            IntentFilter eventFilter = new IntentFilter("com.tordefen.mobile.cobraobdlibrary.FIRMWARE_UPGRADE_EVENT");
            this.getActivity().registerReceiver(firmwareEventsReceiver, eventFilter);
        }
    }

    /**
     * Runs on every onResume: re-reads units, resets the indicators when the dongle is not in
     * session, refreshes trip stats, syncs the crash and firmware panels and prompts about
     * Bluetooth.
     */
    public void resumeFragment() {

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        Prefs.getAppPrefs();
        // Both branches assign all three fields, so a unit preference changed while paused takes
        // effect on return in either direction.
        if (!Prefs.getAppPrefs().getDistanceUnits().equals("Km")) {
            multiplier = 1.61f;
            distUnits = "Miles";
            speedUnits = "mph";
        } else {
            multiplier = 1f;
            distUnits = "Km";
            speedUnits = "Km/h";
        }

        CobraOBDDevice dongle = CobraOBDLibrary.getInstance().getActiveDongle();

        // reset to sync pending state (32: valid communication session)
        if (dongle == null || dongle.getState() != 32) {

            // Inactive pairing, as in afterViews; this one drawable instance becomes the
            // background of both indicators.
            GradientDrawable bt_state = (GradientDrawable) getResources().getDrawable(R.drawable.shape);
            bt_state.setColor(appConfig().getPrimaryTextColor());
            ivBtState.setBackgroundDrawable(bt_state);
            ivBtState.setTextColor(appConfig().getPrimaryColor());

            ivEngineState.setBackgroundDrawable(bt_state);
            ivEngineState.setTextColor(appConfig().getPrimaryColor());

            realtimeCurrentSpeedText.setVisibility(View.GONE);
            realtimeCurrentSpeedUnitText.setText("---");

            speedView.setCurrentValue(0);

        }

        if (dongle != null) {
            // Null makes updateCurrentTripInfos load the newest stored trip event; stats still
            // show placeholders unless the dongle is in state 32 and that trip matches
            // currentTripId.
            updateCurrentTripInfos(null, topSpeed);
        }

        // Restores the crash panel from the library's current crash handling, since crash
        // broadcasts sent while the receivers were unregistered were not received.
        crashPanel.setVisibility(CobraOBDLibrary.getInstance().isHandlingCrash() ? View.VISIBLE : View.GONE);
        // INVISIBLE hides the firmware panel but keeps its layout space; the next firmware
        // broadcast makes it visible again.
        firmwareUpgradePanel.setVisibility(View.INVISIBLE);

        // bluetooth not found
        if (btAdapter == null) {

            // Request code 134 routes the dialog's result to onActivityResult, which then finishes
            // the activity.
            buildAlertDialog(134, getString(R.string.alert),
                            getString(R.string.rt_no_bluetooth_available),
                            getString(R.string.bt_ok), true
            );
        }


        // bluetooth not enabled
        if (btAdapter != null && (btAdapter.isEnabled() == false)) {

            // Shown only when an adapter exists but is off; accepting returns request code 111
            // with RESULT_OK, which leads to the system enable request.
            buildConfirmDialog(111, getString(R.string.alert),
                            getString(R.string.rt_enable_bt_ask_msg),
                            getString(R.string.rt_enable), getString(R.string.rt_ignore),
                            null, true
            ).show(getFragmentManager(), "no_bt_fragment");
        }
    }

    /**
     * Exits interactive mode only when a dongle is active, matching the guard in startFragment.
     * Receivers are unregistered only while the activity is attached and are then nulled, so the
     * next startFragment registers fresh ones.
     */
    public void stopFragment() {

        // stop interactive polling mode
        if (CobraOBDLibrary.getInstance().getActiveDongle() != null) {
            CobraOBDLibrary.getInstance().exitInteractiveMode();
            Logger.debug("MainFragment", "onStop() - disabled interactive");
        }

        // unregister events receiver
        if (eventReceiver != null && this.getActivity() != null) {
            this.getActivity().unregisterReceiver(eventReceiver);
            eventReceiver = null;
        }

        if (firmwareEventsReceiver != null && this.getActivity() != null) {
            this.getActivity().unregisterReceiver(firmwareEventsReceiver);
            firmwareEventsReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregister events receiver
        if (eventReceiver != null && this.getActivity() != null) {
            this.getActivity().unregisterReceiver(eventReceiver);
            eventReceiver = null;
        }
    }

    private void updateCurrentTripInfos(TripEvent te, int topSpeed) {

        // retrieve last trip event
        if (te == null) {
            // Requests one event starting at index 0; a null or empty list leaves te null and the
            // placeholders are shown.
            List<TripEvent> tripEvents = CobraOBDLibrary.getInstance().getTripEvents(0, 1);
            if (tripEvents != null && tripEvents.size() > 0) {
                te = tripEvents.get(0);
            }
        }

        CobraOBDDevice activeDongle = CobraOBDLibrary.getInstance().getActiveDongle();
        // Stats are shown only when the event belongs to the trip last reported by a poll with the
        // engine on and the dongle is in state 32, the valid session state.
        if (te != null && te.getTripID() == currentTripId && activeDongle != null && activeDongle.getState() == 32) {

            Logger.debug("MainFragment", "trip dist:" + te.getAccumulatedDistance() + ", acc time:" + te.getAccumulatedTime());

            // Raw distance plus one is divided by 10 and by multiplier, and time plus one is used
            // as seconds. E.g. distance 249 and time 1799 give 25.0 and 1800, so the average is 25
            // / 1800 * 3600 = 50; in miles the distance becomes 25 / 1.61 ≈ 15.5.
            float totDistance = (float) (te.getAccumulatedDistance() + 1) / 10 / multiplier;
            int totTime = te.getAccumulatedTime() + 1;
            float avgSpeed = 0;
            float maxSpeed = this.topSpeed / multiplier;

            // With zero accumulated time the average stays 0 and the trip's own maximum is not
            // merged into topSpeed.
            if (te.getAccumulatedTime() > 0) {
                avgSpeed = (totDistance / totTime) * 3600;
                // Keeps the higher of the trip's reported maximum and the top speed collected from
                // polls, so neither source lowers the other.
                this.topSpeed = Math.max(te.getMaxSpeed(), this.topSpeed);
                maxSpeed = this.topSpeed / multiplier;
            }

            // %.0f rounds to whole numbers, e.g. 15.53 is printed as 16.
            txtCurrentTripAvgSpeed.setText(String.format("%.0f %s", avgSpeed, speedUnits));
            txtCurrentTripTopSpeed.setText(String.format("%.0f %s", maxSpeed, speedUnits));
            txtCurrentTripDistance.setText(String.format("%.0f %s", totDistance, distUnits));
            txtCurrentTripDuration.setText(formatDuration(totTime));
        } else {
            txtCurrentTripAvgSpeed.setText("---");
            txtCurrentTripDistance.setText("---");
            txtCurrentTripDuration.setText("--:--");
            txtCurrentTripTopSpeed.setText("---");
        }

        ((RealtimeActivity) getActivity()).realtime_logintoolbar.setLastUpdate(Utils.formatDate(new Date()));
    }

    private String formatDuration(int totTimeInSeconds) {

        // Splits seconds into hours and minutes and prints only those two, e.g. 3725 gives 1 hour,
        // then (3725 - 3600) / 60 = 2 minutes, shown as 01h:02m.
        int hours = (totTimeInSeconds / 3600);
        int minutes = (totTimeInSeconds - hours * 3600) / 60;
        int seconds = (totTimeInSeconds - hours * 3600 - minutes * 60);

        return String.format("%02dh:%02dm", hours, minutes);
    }

    /**
     * Drives the firmware panel from upgrade broadcasts: each valid event shows the panel, picks a
     * seven-entry status list by upgrade type, converts the step into a progress value and shows
     * that step's message.
     */
    private class FirmwareEventsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Object extra = intent.getSerializableExtra("EXTRA_FW_UPGRADE_EVENT");
            if (!(extra instanceof FirmwareUpgradeEvent)) {
                return;
            }
            FirmwareUpgradeEvent event = (FirmwareUpgradeEvent) extra;
            // Steps outside 0..6 are dropped, which keeps the step a valid index into the
            // seven-entry status arrays.
            if (event.getCurrentStep() < 0 || event.getCurrentStep() > 6) {
                return;
            }
            firmwareUpgradePanel.setVisibility(View.VISIBLE);
            // The close button stays hidden until step 6, so the panel cannot be dismissed before
            // the final step.
            btCloseFirmwarePanel.setVisibility(View.INVISIBLE);

            Logger.debug("MainFragment", "Firmware event received!");

            String[] statusMessages;
            int progress = 0;

            // upgrade type 1: OBD firmware, otherwise ER
            if(event.getUpgradeType() == 1){

                firmwareUpgradeMessage.setText(getString(R.string.obd_firmware_upgrade_message, "OBD", event.getNewVersion()));
                // Slot 6 starts empty and is filled at step 6 with a success or failure message.
                statusMessages = new String[]{getString(R.string.downloading_new_firmware), getString(R.string.obd_fw_started),
                                              getString(R.string.copying_new_firmware), getString(R.string.flashing_new_firmware),
                                              getString(R.string.waiting_reconnect), getString(R.string.verifying_new_firmware), ""};
            }else{
                firmwareUpgradeMessage.setText(getString(R.string.obd_firmware_upgrade_message, "ER", event.getNewVersion()));

                statusMessages = new String[]{getString(R.string.er_downloading), getString(R.string.er_fw_started),
                              getString(R.string.er_copying), getString(R.string.flashing_er_fw),
                              getString(R.string.waiting_reconnect), getString(R.string.verifying_er_fw), ""};
            }

            // Steps map to 0→5, 1→10, 2→10..70 from the step's own 0–100 progress, 3→80, 4→85,
            // 5→90, 6→the bar's maximum. E.g. step 2 at 50 gives 10 + (int) (60 * 0.5) = 40.
            switch (event.getCurrentStep()) {
                case 0:

                    progress = 5;
                    break;
                case 1:
                    progress = 10;
                    break;
                case 2:
                    progress = 10 + (int) (60 * (event.getProgress() / 100d));
                    break;
                case 3:
                    progress = 80;
                    break;
                case 4:
                    progress = 85;
                    break;
                case 5:
                    progress = 90;
                    break;
                case 6:
                    // The final step sets its own progress and message and returns, skipping the
                    // shared update at the end of the method.
                    progress = firmwareUpgradeProgressBar.getMax();
                    btCloseFirmwarePanel.setVisibility(View.VISIBLE);
                    // Result code 0 shows the version-specific success message for the upgrade
                    // type; any other code shows the generic failure text.
                    switch (event.getResultCode()) {
                        case 0:

                            if(event.getUpgradeType() == 1){
                                 statusMessages[6] = getString(R.string.firmware_upgraded, event.getNewVersion());
                                 firmwareUpgradeProgressBar.setProgress(progress);
                                 firmwareStatusMessage.setText(statusMessages[event.getCurrentStep()]);
                            }else{
                                statusMessages[6] = getString(R.string.er_upgraded, event.getNewVersion());
                                firmwareUpgradeProgressBar.setProgress(progress);
                                firmwareStatusMessage.setText(statusMessages[event.getCurrentStep()]);
                            }
                            return;
                        default:
                            statusMessages[6] = getString(R.string.firmware_failed);
                            firmwareUpgradeProgressBar.setProgress(progress);
                            firmwareStatusMessage.setText(statusMessages[event.getCurrentStep()]);
                            return;

                    }

                default:
                    break;
            }
            firmwareUpgradeProgressBar.setProgress(progress);
            firmwareStatusMessage.setText(statusMessages[event.getCurrentStep()]);
        }
    }

    /**
     * Handles the seven actions registered in startFragment; the two crash actions are checked
     * independently, then state, poll and trip actions go through one if-else chain.
     */
    private class DongleEventsReceiver extends BroadcastReceiver {

        /**
         * Reset to 0 whenever a state-32 event arrives.
         */
        private int disconnectionEventsCount = 0;

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.tordefen.mobile.cobraobdlibrary.ACTION_CRASH_EVENT".equals(action)) {
                Logger.debug("MainFragment", "event receiver onReceive(), action:" + action);
                crashPanel.setVisibility(View.VISIBLE);
            }

            // finish crash panel
            if ("com.tordefen.mobile.cobraobdlibrary.ACTION_CRASH_PICTURE_TAKEN_EVENT".equals(action)) {
                Logger.debug("MainFragment", "event receiver onReceive(), action:" + action);
                crashPanel.setVisibility(View.GONE);
            }

            // the whole device state changed
            if ("com.tordefen.mobile.cobraobdlibrary.ACTION_DONGLE_STATE_CHANGED".equals(action)) {
                Logger.debug("MainFragment", "event receiver onReceive(), action:" + action);

                // A missing extra counts as state 0, the offline case.
                int dongleState = intent.getIntExtra("EXTRA_STATE", 0);

                switch (dongleState) {
                    case 0:

                        // delay flag to check if we caught a spurious offline event, and check it 20 secs later
                        Handler delayedChecker = new Handler(Looper.getMainLooper());
                        // Runs on the main thread 20000 ms later and resets the indicators only if
                        // the active dongle is still in state 0 and the fragment is resumed, so an
                        // offline report followed quickly by reconnection leaves the display
                        // unchanged.
                        delayedChecker.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CobraOBDDevice activeDongle = CobraOBDLibrary.getInstance().getActiveDongle();
                                if (activeDongle != null && activeDongle.getState() == 0 && isResumed()) {

                                    GradientDrawable bt_state = (GradientDrawable) getResources().getDrawable(R.drawable.shape);
                                    bt_state.setColor(appConfig().getPrimaryTextColor());
                                    ivBtState.setBackgroundDrawable(bt_state);
                                    ivBtState.setTextColor(appConfig().getPrimaryColor());

                                    ivEngineState.setBackgroundDrawable(bt_state);
                                    ivEngineState.setTextColor(appConfig().getPrimaryColor());

                                    realtimeCurrentSpeedText.setVisibility(View.GONE);
                                    realtimeCurrentSpeedUnitText.setText("---");
                                    speedView.setCurrentValue(0);
                                }
                            }
                        }, 20000);

                        break;

                    // valid communication session
                    case 32:
                        disconnectionEventsCount = 0;

                        GradientDrawable bt_state = (GradientDrawable) getResources().getDrawable(R.drawable.shape);
                        // Active pairing, primary color background with primary text color text;
                        // only the connection indicator changes here, and the engine indicator
                        // waits for the next poll.
                        bt_state.setColor(appConfig().getPrimaryColor());
                        ivBtState.setBackgroundDrawable(bt_state);
                        ivBtState.setTextColor(appConfig().getPrimaryTextColor());
                        String sn = CobraOBDLibrary.getInstance().getActiveDongle().getSN();
                        if (sn != null && sn.length() > 0) {
                        }

                        break;
                }

                // Runs for every state value, including ones neither case handles: top speed
                // restarts at 0 and the trip views are refreshed from the stored trip.
                topSpeed = 0;
                updateCurrentTripInfos(null, 0);
            } else if ("com.tordefen.mobile.cobraobdlibrary.ACTION_DONGLE_POLL_EXECUTED".equals(action)) {

                Object pollExtra = intent.getSerializableExtra("EXTRA_POLL");
                // Poll broadcasts without an OBDPollingReply extra are ignored.
                if (!(pollExtra instanceof OBDPollingReply)) {
                    return;
                }

                // Any valid poll marks the connection as active, whatever the last state event
                // reported.
                GradientDrawable bt_state = (GradientDrawable) getResources().getDrawable(R.drawable.shape);
                bt_state.setColor(appConfig().getPrimaryColor());
                ivBtState.setBackgroundDrawable(bt_state);
                ivBtState.setTextColor(appConfig().getPrimaryTextColor());
                String sn = CobraOBDLibrary.getInstance().getActiveDongle().getSN();
                if (sn != null && sn.length() > 0) {
                }

                OBDPollingReply pollReply = (OBDPollingReply) pollExtra;

                // -- engine state
                ivEngineState.setEnabled(pollReply.isEngineOn());

                if (pollReply.isEngineOn() == true) {
                    GradientDrawable engine_state = (GradientDrawable) getResources().getDrawable(R.drawable.shape);
                    engine_state.setColor(appConfig().getPrimaryColor());
                    ivEngineState.setBackgroundDrawable(engine_state);
                    ivEngineState.setTextColor(appConfig().getPrimaryTextColor());
                } else {
                    GradientDrawable engine_state = (GradientDrawable) getResources().getDrawable(R.drawable.shape);
                    engine_state.setColor(appConfig().getPrimaryTextColor());
                    ivEngineState.setBackgroundDrawable(engine_state);
                    ivEngineState.setTextColor(appConfig().getPrimaryColor());
                }

                // -- speed view
                speedView.setCurrentValue((int) (pollReply.getCurrentSpeed() / multiplier));

                // -- realtime speed and trip id
                realtimeCurrentSpeedText.setVisibility(View.VISIBLE);
                // Speed divided by multiplier, e.g. 100 raw in miles gives 62.1, printed as 62;
                // the gauge above gets 62 after integer truncation.
                realtimeCurrentSpeedText.setText(String.format("%.0f", pollReply.getCurrentSpeed() / multiplier));
                realtimeCurrentSpeedUnitText.setText(speedUnits);

                if (pollReply.isEngineOn()) {
                    // Stored for the trip match in updateCurrentTripInfos; with the engine off the
                    // ID becomes 0, so stats fall back to placeholders unless a trip's ID is
                    // itself 0.
                    currentTripId = pollReply.getTripID();
                } else {
                    currentTripId = 0;
                }

                float mileage = (float) pollReply.getCurrentMileage() / 10 / multiplier;

                // update top speed
                if (pollReply.getCurrentSpeed() > topSpeed) {
                    // Only a new maximum refreshes the trip views, so polls at steady or falling
                    // speed leave the trip stats untouched.
                    topSpeed = Math.max(topSpeed, pollReply.getCurrentSpeed());
                    updateCurrentTripInfos(null, topSpeed);
                }

            } else if ("com.tordefen.mobile.cobraobdlibrary.ACTION_DONGLE_TRIP_STARTED".equals(action) ||
                            "com.tordefen.mobile.cobraobdlibrary.ACTION_DONGLE_TRIP_UPDATED".equals(action) ||
                            "com.tordefen.mobile.cobraobdlibrary.ACTION_DONGLE_TRIP_ENDED".equals(action)
            ) {
                Logger.debug("MainFragment", "event receiver onReceive(), action:" + action);

                Object tripExtra = intent.getSerializableExtra("EXTRA_TRIP");
                if (!(tripExtra instanceof TripEvent)) {
                    return;
                }
                TripEvent tripEvent = (TripEvent) tripExtra;
                Logger.debug("CobraOBD", "TripEventReceived:" + tripEvent.getTripID() + "-" + tripEvent.getTripEventType() +
                                ", pos:" + tripEvent.getGpsLatitude() + "," + tripEvent.getGpsLongitude() +
                                ", sat:" + tripEvent.getGpsSatCount() + ", acc:" + tripEvent.getGpsAccuracy());

                // Only a trip start resets topSpeed; updates and ends keep the maximum gathered so
                // far.
                if ("com.tordefen.mobile.cobraobdlibrary.ACTION_DONGLE_TRIP_STARTED".equals(action)) {
                    topSpeed = 0;
                }
                // Passes the received event directly, so no stored-event lookup takes place.
                updateCurrentTripInfos(tripEvent, 0);
            }
        }
    }
}
