/*
 * Shows the garage, transport and protection-deactivation mode items for the current contract,
 * keeps them refreshed once a second, and carries out mode changes through the server library
 * using EventBus events. initializeViews creates the items and gates them on contract privileges.
 * reloadData then fills their state from the user's contract on a worker thread. A ModeChangeEvent
 * posts a sticky pending event and sends the command, then waits for completion in the background
 * and posts a sticky completion or error event, which the handlers apply to the items and remove.
 * The item fields are shared by the timer, the event handlers and reloadData, while the timer and
 * bus registration live only between onStart and onStop.
 */
package com.tordefen.mobile.specialmodesmodule;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Consumer;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.events.ModuleDataUpdatedEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.CommandStatus;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;
import com.tordefen.mobile.specialmodesmodule.databinding.FragmentSpecialModesBinding;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

public class SpecialModesFragment extends CobraBaseFragment {

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is only usable while a view exists.
     */
    private FragmentSpecialModesBinding binding;
    /**
     * Item ids 1, 2 and 3 (set in initializeViews) select these fields in every switch on
     * getItemChanged.
     */
    SpecialModeItem garage_mode;
    SpecialModeItem transport_mode;
    SpecialModeItem disabled_mode;
    /**
     * Created anew in each onStart and cancelled in onStop.
     */
    Timer timer;
    TimerTask timerTask;
    /**
     * Bound to the looper of the thread that constructs the fragment; timer ticks post through it
     * so item updates leave the Timer thread.
     */
    final Handler handler = new Handler();

    public SpecialModesFragment() {
        // The instance survives configuration changes, but onViewCreated rebuilds the items each
        // time a new view is created.
        setRetainInstance(true);
    }

    /**
     * Posted after a reload and after a successful mode change; its background handler refreshes
     * the toolbar info panel.
     */
    public static class UpdateInfobar extends AppEvent {
        public UpdateInfobar(Object source) {
            super(source);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned root itself.
        binding = FragmentSpecialModesBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view hierarchy, which the retained instance would otherwise keep alive after
        // the view is gone.
        binding = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The items are rebuilt on each new view so they attach to the new modesList.
        initializeViews();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            ((SpecialModesActivity)getActivity()).binding.specialmodesLogintoolbar.getReloadButton().setOnClickListener(view -> {
                showProgressDialog(0, getString(R.string.progress_reload_timers));
                reloadData(true);
            });
        }
    }


    @Override
    public void onStart() {
        // A cancelled java.util.Timer cannot schedule again, so each start needs a fresh one.
        timer = new Timer();
        timerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // Ticks are skipped while not resumed and until all three items exist.
                        if (!isResumed()) return;
                        if (garage_mode != null && transport_mode != null && disabled_mode != null) {
                            garage_mode.update();
                            transport_mode.update();
                            disabled_mode.update();
                        }
                    }
                });
            }
        };
        // Delay 0 and period 1000 ms mean the first tick runs at once, then one runs every second.
        timer.schedule(timerTask, 0, 1000);

        // Sticky registration replays the latest sticky event of each handled type. Pending
        // handlers have no resumed check, so they act now; the completion handlers drop events
        // here because the fragment is not yet resumed.
        EventBus.getDefault().registerSticky(this);
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handlers drop a completion that arrives before the fragment is resumed, and it stays
        // sticky: it is handled here.
        SpecialModeItem.ModeChangeCompleteEvent done = EventBus.getDefault().getStickyEvent(SpecialModeItem.ModeChangeCompleteEvent.class);
        if (done != null) onEventMainThread(done);
        SpecialModeItem.ModeChangeCompleteWithErrorEvent failed = EventBus.getDefault().getStickyEvent(SpecialModeItem.ModeChangeCompleteWithErrorEvent.class);
        // The error event is handled here on the main thread, although the bus normally delivers
        // it to this handler on a background thread.
        if (failed != null) onEventBackgroundThread(failed);
    }

    @Override
    public void onStop() {
        // Sticky events stay on the bus after unregistering, so the next onStart can replay them.
        timer.cancel();
        timerTask.cancel();
        EventBus.getDefault().unregister(this);
        super.onStop();
    }


    /**
     * Puts the item back to the values captured before the change: status, duration and expiry. It
     * clears the waiting state and re-enables the button. Ids outside 1–3 change no item but still
     * remove the event and show the alert. When the fragment is not resumed, the event stays
     * sticky for onResume.
     */
    public void onEventBackgroundThread(SpecialModeItem.ModeChangeCompleteWithErrorEvent event) {
        if (!isResumed()) return;
        dismissDefaultProgressDialog();
        switch (event.getItemChanged()) {
            case 1: {
                garage_mode.setWaiting(0);
                garage_mode.setState(event.getStatus());
                garage_mode.setDuration(event.getDuration());
                garage_mode.setExpire(event.getExpire());
                garage_mode.setButtonState(true);
                break;
            }
            case 2: {
                transport_mode.setWaiting(0);
                transport_mode.setState(event.getStatus());
                transport_mode.setDuration(event.getDuration());
                transport_mode.setExpire(event.getExpire());
                transport_mode.setButtonState(true);
                break;
            }
            case 3: {
                disabled_mode.setWaiting(0);
                disabled_mode.setState(event.getStatus());
                disabled_mode.setDuration(event.getDuration());
                disabled_mode.setExpire(event.getExpire());
                disabled_mode.setButtonState(true);
                break;
            }
            default: {
                break;
            }
        }
        // Removed before alerting so a later registration cannot replay the same failure.
        EventBus.getDefault().removeStickyEvent(event);
        showAlertError(event.getError());
    }

    /**
     * Runs on the main thread. It sets the item to the requested status with waiting 0 and its
     * button enabled. It then reloads from the server, so the expiry and duration shown come from
     * fresh contract data rather than from the event.
     */
    public void onEventMainThread(SpecialModeItem.ModeChangeCompleteEvent event) {
        if (!isResumed()) return;
        switch (event.getItemChanged()) {
            case 1: {
                garage_mode.setWaiting(0);
                garage_mode.setState(event.getStatus());
                garage_mode.setButtonState(true);
                break;
            }
            case 2: {
                transport_mode.setWaiting(0);
                transport_mode.setState(event.getStatus());
                transport_mode.setButtonState(true);
                break;
            }
            case 3: {
                disabled_mode.setWaiting(0);
                disabled_mode.setState(event.getStatus());
                disabled_mode.setButtonState(true);
                break;
            }
        }

        EventBus.getDefault().removeStickyEvent(event);
        reloadData(true);
    }

    /**
     * Status true sets waiting 1 and false sets waiting 2, the same mapping the change handler
     * uses after sending. It has no resumed check, so sticky replay during onStart restores the
     * waiting look.
     */
    public void onEventBackgroundThread(SpecialModeItem.ModeGaragePendingEvent event) {
        Logger.debug("garage pending event received");
        showProgressDialog(0, null);
        if (event.getStatus()) {
            garage_mode.setWaiting(1);
        } else {
            garage_mode.setWaiting(2);
        }
    }

    /**
     * Same mapping as the garage handler, for item 2.
     */
    public void onEventBackgroundThread(SpecialModeItem.ModeTransportPendingEvent event) {
        showProgressDialog(0, null);
        if (event.getStatus()) {
            transport_mode.setWaiting(1);
        } else {
            transport_mode.setWaiting(2);
        }
    }

    /**
     * Same mapping as the garage handler, for item 3.
     */
    public void onEventBackgroundThread(SpecialModeItem.ModeDisabledPendingEvent event) {
        showProgressDialog(0, null);
        if (event.getStatus()) {
            disabled_mode.setWaiting(1);
        } else {
            disabled_mode.setWaiting(2);
        }
    }

    /**
     * Runs on a bus background thread because sending and waiting block. The event supplies the
     * item id, the requested status (true starts the mode) and the new expiry. A snapshot of every
     * mode field lets either failure path restore the earlier values.
     */
    public void onEventBackgroundThread(final SpecialModeItem.ModeChangeEvent event) {

        {
            User user = appLib.getServerLib().getUser();
            // Without a user, nothing is sent and no event is posted.
            if (user == null) return;


            Contract contract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());

            // Active flags are recomputed from expiry against now. An expiry 60000 ms ahead gives
            // true; a null or past expiry gives false.
            contract.garageModeActive = false;
            if (contract.garageModeExp != null && contract.garageModeExp.getTime() > System.currentTimeMillis()) {
                contract.garageModeActive = true;
            }
            contract.transportModeActive = false;
            if (contract.transportModeExp != null && contract.transportModeExp.getTime() > System.currentTimeMillis()) {
                contract.transportModeActive = true;
            }
            contract.protectionDeactivationActive = false;
            if (contract.forceUnsetModeExp != null && contract.forceUnsetModeExp.getTime() > System.currentTimeMillis()) {
                contract.protectionDeactivationActive = true;
            }

            // Taken after the recompute, so error events carry the derived active flag along with
            // the untouched expiry and duration.
            final boolean old_garageModeActive = contract.garageModeActive;
            final Date old_garageModeExp = contract.garageModeExp;
            final long old_garageModeDuration = contract.garageModeDuration;
            final boolean old_transportModeActive = contract.transportModeActive;
            final Date old_transportModeExp = contract.transportModeExp;
            final long old_transportModeDuration = contract.transportModeDuration;
            final boolean old_protectionModeActive = contract.protectionDeactivationActive;
            final Date old_protectionModeExp = contract.forceUnsetModeExp;
            final long old_protectionModeDuration = contract.protectionDeactivationDuration;

            // A network failure, sending the command or waiting for it, also clears the pending
            // event, so the waiting state does not stay sticky; the error event puts the item back.
            final Consumer<Exception> failed = e -> {
                switch (event.getItemChanged()) {
                    case 1: {
                        EventBus.getDefault().removeStickyEvent(SpecialModeItem.ModeGaragePendingEvent.class);
                        // The item id goes into the error event so its handler knows which item to
                        // restore.
                        EventBus.getDefault().postSticky(new SpecialModeItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_garageModeActive, old_garageModeExp, old_garageModeDuration, e));
                        break;
                    }
                    case 2: {
                        EventBus.getDefault().removeStickyEvent(SpecialModeItem.ModeTransportPendingEvent.class);
                        EventBus.getDefault().postSticky(new SpecialModeItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_transportModeActive, old_transportModeExp, old_transportModeDuration, e));
                        break;
                    }
                    case 3: {
                        EventBus.getDefault().removeStickyEvent(SpecialModeItem.ModeDisabledPendingEvent.class);
                        EventBus.getDefault().postSticky(new SpecialModeItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_protectionModeActive, old_protectionModeExp, old_protectionModeDuration, e));
                        break;
                    }
                }
            };

            CommandStatus res = null;
            try {
                switch (event.getItemChanged()) {
                    case 1: {
                        // Posted sticky before sending, so a fragment that stops and restarts
                        // mid-request still shows the waiting state when it re-registers.
                        EventBus.getDefault().postSticky(new SpecialModeItem.ModeGaragePendingEvent(this, event.getStatus()));
                        res = appLib.getServerLib().setGarageMode(contract, event.getNewExpire());
                        //with a pin code set, a created or pending command is treated as successful
                        if (contract.pinCode != null && contract.pinCode.length() > 0 && (res.highStatus.equalsIgnoreCase("CREATED") || res.highStatus.equalsIgnoreCase("PENDING") || res.highStatus.equalsIgnoreCase("PENDING_WAKEUP"))) {
                            // The rewritten status is what the waiting step later receives through
                            // finalRes.
                            res.highStatus = "SUCCESS";
                        }
                        break;
                    }
                    case 2: {
                        EventBus.getDefault().postSticky(new SpecialModeItem.ModeTransportPendingEvent(this, event.getStatus()));
                        // Transport and protection results are passed on unchanged, with no
                        // pin-code rewrite.
                        res = appLib.getServerLib().setTransportMode(contract, event.getNewExpire());
                        break;
                    }
                    case 3: {
                        EventBus.getDefault().postSticky(new SpecialModeItem.ModeDisabledPendingEvent(this, event.getStatus()));
                        res = appLib.getServerLib().setProtectionMode(contract, event.getNewExpire());
                        break;
                    }
                }

                // Reached only after the send returned without CobraNetworkException. It disables
                // the item's button until a completion or error handler enables it again.
                switch (event.getItemChanged()) {
                    case 1: {
                        if (event.getStatus()) {
                            garage_mode.setWaiting(1);
                        } else {
                            garage_mode.setWaiting(2);
                        }
                        garage_mode.setButtonState(false);
                        break;
                    }
                    case 2: {
                        if (!event.getStatus()) {
                            transport_mode.setWaiting(2);
                        } else {
                            transport_mode.setWaiting(1);
                        }
                        transport_mode.setButtonState(false);
                        break;
                    }
                    case 3: {
                        if (!event.getStatus()) {
                            disabled_mode.setWaiting(2);
                        } else {
                            disabled_mode.setWaiting(1);
                        }
                        disabled_mode.setButtonState(false);
                        break;
                    }
                }
                // A final copy is needed so the anonymous Runnable can capture the result.
                final CommandStatus finalRes = res;
                // Resolved now, while the fragment is attached, rather than after a wait of up to
                // three minutes.
                final String notSavedMessage = getString(R.string.special_mode_not_saved);
                // AsyncTask.execute uses the shared serial executor, so waits from several changes
                // run one after another and this handler returns at once.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // 180000 ms is a three-minute limit on waiting for the command.
                            CommandStatus cmd = appLib.getServerLib().waitForCommandCompleted(finalRes, 180000);
                            // Contracts are reloaded and the current one reread, so the flags
                            // below are set on the fresh copy.
                            appLib.getServerLib().loadUserContracts(true, true);
                            Contract contract1 = getCurrentContract();
                            switch (event.getItemChanged()) {
                                case 1: {
                                    // The pending event is cleared whether the command succeeded
                                    // or not.
                                    EventBus.getDefault().removeStickyEvent(SpecialModeItem.ModeGaragePendingEvent.class);
                                    if (cmd.isSuccess()) {
                                        // A stop also carries a date (the time of the press), so
                                        // on success the mode counts as active only when it was
                                        // started.
                                        contract1.garageModeActive = event.getStatus();
                                        // The requested expiry is filled in only when the reloaded
                                        // contract carries none.
                                        if (contract1.garageModeExp == null)
                                            contract1.garageModeExp = event.getNewExpire();
                                    }

                                    break;
                                }
                                case 2: {
                                    EventBus.getDefault().removeStickyEvent(SpecialModeItem.ModeTransportPendingEvent.class);
                                    if (cmd.isSuccess()) {
                                        contract1.transportModeActive = event.getStatus();
                                        if (contract1.transportModeExp == null)
                                            contract1.transportModeExp = event.getNewExpire();
                                    }
                                    break;
                                }
                                case 3: {
                                    EventBus.getDefault().removeStickyEvent(SpecialModeItem.ModeDisabledPendingEvent.class);
                                    if (cmd.isSuccess()) {
                                        contract1.protectionDeactivationActive = event.getStatus();
                                        if (contract1.forceUnsetModeExp == null)
                                            contract1.forceUnsetModeExp = event.getNewExpire();
                                    }
                                    break;
                                }
                            }

                            if (cmd.isSuccess()) {
                                // The infobar uses this date for its last-update text; it is set
                                // to now only when the server supplied none.
                                if (contract1.specialModeStatusDate == null) contract1.specialModeStatusDate = new Date();

                                // Posted sticky so onResume can apply it if the fragment was not
                                // resumed when the wait ended.
                                EventBus.getDefault().postSticky(new SpecialModeItem.ModeChangeCompleteEvent(this, event.getStatus(), event.getItemChanged()));
                                EventBus.getDefault().post(new UpdateInfobar(this));
                                EventBus.getDefault().post(new ModuleDataUpdatedEvent("SpecialModesModule"));
                                Date expireDate;
                                // A new expiry of t ms gives a reload at t + 60000 ms; a null
                                // expiry schedules nothing.
                                if (event.getNewExpire() != null)
                                    expireDate = new Date(event.getNewExpire().getTime() + 60 * 1000);
                                else expireDate = null;
                                if (expireDate != null) {
                                    // reload the contracts one minute after the mode expires
                                    new Timer().schedule(new TimerTask() {
                                        public void run() {
                                            try {
                                                appLib.getServerLib().loadUserContracts(true, true);
                                                EventBus.getDefault().post(new ModuleDataUpdatedEvent("SpecialModesModule"));
                                            } catch (Exception ex) {
                                                Logger.error("MCC", ex, "Error");
                                            }
                                        }
                                    }, expireDate);
                                }
                            } else {
                                // The error event takes the snapshot, so the item returns to its
                                // values from before the request.
                                Exception saveError = new Exception(notSavedMessage);
                                switch (event.getItemChanged()) {
                                    case 1: {
                                        EventBus.getDefault().postSticky(new SpecialModeItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_garageModeActive, old_garageModeExp, old_garageModeDuration, saveError));
                                        break;
                                    }
                                    case 2: {
                                        EventBus.getDefault().postSticky(new SpecialModeItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_transportModeActive, old_transportModeExp, old_transportModeDuration, saveError));
                                        break;
                                    }
                                    case 3: {
                                        EventBus.getDefault().postSticky(new SpecialModeItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_protectionModeActive, old_protectionModeExp, old_protectionModeDuration, saveError));
                                        break;
                                    }
                                }
                            }
                        } catch (CobraNetworkException e) {
                            // Only CobraNetworkException from the wait or the reload is routed to
                            // the shared failure path.
                            failed.accept(e);
                        }

                    }
                });
            } catch (CobraNetworkException e) {
                // The send failed synchronously, so every mode field on the contract is restored,
                // not just the one being changed.
                contract.garageModeActive = old_garageModeActive;
                contract.garageModeExp = old_garageModeExp;
                contract.garageModeDuration = old_garageModeDuration;
                contract.transportModeActive = old_transportModeActive;
                contract.transportModeExp = old_transportModeExp;
                contract.transportModeDuration = old_transportModeDuration;
                contract.protectionDeactivationActive = old_protectionModeActive;
                contract.forceUnsetModeExp = old_protectionModeExp;
                contract.protectionDeactivationDuration = old_protectionModeDuration;
                failed.accept(e);   // the error event's handler shows the alert
            }
        }
    }



    /**
     * All three items are always created so the timer and handlers can reference them; privileges
     * and the pay-per-use flag only decide which ones are added to the list.
     */
    public void initializeViews() {
        //without a current contract the app is restarted
        if (getCurrentContract() == null) {
            restartApp(""+this, "contract null");
            return;
        }
        // Clearing first prevents duplicate rows when initializeViews runs again on the same list.
        binding.modesList.removeAllViews();

        garage_mode = new SpecialModeItem(getActivity());
        garage_mode.setTexts(getString(R.string.garage_mode_title), getString(R.string.garage_mode_description), "g");
        garage_mode.setModeItem(1);
        if (getCurrentContract().hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_SPECIAL_MODES) || getCurrentContract().hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_GARAGE_MODE))
            binding.modesList.addView(garage_mode);

        transport_mode = new SpecialModeItem(getActivity());
        transport_mode.setTexts(getString(R.string.transport_mode_title), getString(R.string.transport_mode_description), "L");
        transport_mode.setModeItem(2);
        // Transport is shown only with pay-per-use off and either the general special-modes or the
        // transport privilege.
        if (!appConfig().enablePayPerUseMode && (getCurrentContract().hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_SPECIAL_MODES) || getCurrentContract().hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_TRANSPORT_MODE)))
            binding.modesList.addView(transport_mode);

        disabled_mode = new SpecialModeItem(getActivity());
        disabled_mode.setTexts(getString(R.string.protection_mode_title), getString(R.string.protection_mode_description), "K");
        disabled_mode.setModeItem(3);
        // Protection deactivation needs pay-per-use off and the force-unset privilege; the general
        // special-modes privilege is not enough.
        if (!appConfig().enablePayPerUseMode && getCurrentContract().hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_SM_FORCE_UNSET))
            binding.modesList.addView(disabled_mode);

        showProgressDialog(0, getString(R.string.progress_reload_timers));
        // The progress dialog shown just above is dismissed at the end of reloadData.
        reloadData(false); //don't reload the contracts from the server
    }


    /**
     * Each call runs on a new single-thread executor. A null user, or any exception while reading
     * the user or contract, restarts the app. With refresh true, contracts are reloaded and the
     * contract reread; a network failure is only logged and the earlier contract is kept.
     */
    public void reloadData(boolean refresh) {
        Executors.newSingleThreadExecutor().execute(() -> {
            Logger.debug("Reload data:" + refresh);

            Contract contract;
            User user;

            try {
                user = appLib.getServerLib().getUser();
                if (user == null) {
                    restartApp(""+this, "user null");
                    return;
                }
                contract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
            } catch (Exception err) {
                Logger.error("Special Modes Fragment", err, "Error loading special modes data");
                restartApp(""+this, "user or contract null");
                return;
            }

            if (refresh) {
                try {
                    appLib.getServerLib().loadUserContracts(true, true);
                    contract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
                } catch (CobraNetworkException e) {
                    Logger.error("MCC", e, "Error");
                }
            }

            // When isUnderTheft(true) returns true, the method stops before touching the items or
            // dismissing the dialog.
            if (isUnderTheft(true)) return;

            // Same rule as the change handler: active means a non-null expiry later than now.
            if (contract.garageModeExp != null && contract.garageModeExp.getTime() > System.currentTimeMillis()) {
                garage_mode.setState(true);
            } else {
                garage_mode.setState(false);
            }
            garage_mode.setExpire(contract.garageModeExp);
            // The stored duration is looked up under a per-mode, per-contract key, with the
            // contract's garageModeDuration passed as the fallback argument.
            garage_mode.setDuration(Prefs.getAppPrefs().getLong("garage_mode_duration_" + contract.contractId, contract.garageModeDuration));

            if (contract.transportModeExp != null && contract.transportModeExp.getTime() > System.currentTimeMillis()) {
                transport_mode.setState(true);
            } else {
                transport_mode.setState(false);
            }
            transport_mode.setExpire(contract.transportModeExp);
            transport_mode.setDuration(Prefs.getAppPrefs().getLong("transport_mode_duration_" + contract.contractId, contract.transportModeDuration));

            if (contract.forceUnsetModeExp != null && contract.forceUnsetModeExp.getTime() > System.currentTimeMillis()) {
                disabled_mode.setState(true);
            } else {
                disabled_mode.setState(false);
            }
            disabled_mode.setExpire(contract.forceUnsetModeExp);
            disabled_mode.setDuration(Prefs.getAppPrefs().getLong("protection_deactivation_duration_" + contract.contractId, contract.protectionDeactivationDuration));

            SpecialModesFragment fragment = this;
            // Dismissal is posted to the main looper 100 ms later, after the item setters above
            // have been called.
            new Handler(Looper.getMainLooper()).postDelayed(fragment::dismissDefaultProgressDialog, 100);
            // Triggers the toolbar refresh with the contract data just applied.
            EventBus.getDefault().post(new UpdateInfobar(this));
        });
    }


    /**
     * Builds the panel strings on a background thread and posts only the view update to the main
     * thread. An empty contract list or a null current contract leaves the panel unchanged.
     */
    public void onEventBackgroundThread(UpdateInfobar event) {
        User user = appLib.getServerLib().getUser();
        if (user.getContracts().isEmpty()) return;
        Contract contract = getCurrentContract();
        if (contract == null) return;
        Date updateDate = new Date();
        // Falls back to the current time when the contract has no status date.
        if (contract.specialModeStatusDate != null) updateDate = contract.specialModeStatusDate;
        String statusTime = Utils.getLastUpdateString(updateDate);
        String plateString = contract.asset.plateNumber;
        // When appType is 2 and the app name contains the fixed marker, a fixed label replaces
        // maker and model.
        String carName = appConfig().appType == 2 && appConfig().appName.contains("TMAX") ? "My TMAX" : contract.asset.maker + " " + contract.asset.model;
        new Handler(Looper.getMainLooper()).post(() -> {
            ((SpecialModesActivity)getActivity()).binding.specialmodesLogintoolbar.showInfoPanel(carName, plateString, statusTime, true);
        });
    }

    /**
     * Dropped when not resumed. A null exception message falls back to toString so the dialog is
     * never empty.
     */
    void showAlertError(final Exception e) {
        if (!isResumed()) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            String message = e.getMessage();
            if (message == null) message = e.toString();
            buildAlertDialog(1002, getString(R.string.alert), message, getString(android.R.string.ok), true).show(getFragmentManager(), "login_failed_dialog");
        });
    }

    /**
     * Unlike the exception variant, this one shows its dialog (id 1003) without a resumed check.
     */
    void showAlertError(final String errorMessage) {
        new Handler(Looper.getMainLooper()).post(() -> {
            buildAlertDialog(1003, getString(R.string.alert), errorMessage, getString(android.R.string.ok), true).show(getFragmentManager(), "general_error_dialog");
        });
    }

}
