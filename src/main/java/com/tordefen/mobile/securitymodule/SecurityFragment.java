/*
 * Drives the vehicle security screen: it shows engine-lock, arm, timed-disarm and dissuasion
 * controls for the current contract and sends each command to the server on its own single-thread
 * executor. Each send method posts a sticky Started event, calls the server library, waits up to a
 * timeout if the command is pending, removes the Started event and posts a sticky Completed event.
 * The matching onEventMainThread handler then updates the UI on the main thread, and it can
 * receive the event later through registerSticky in onResume. The shared changedFromCode flag is
 * raised around every programmatic switch change so the switch listeners don't send a command
 * back. The disarm window's expiry is kept on the contract and in app preferences keyed by
 * contract id, and updateView, updateDisarmStatus and a countdown AsyncTask read it to show the
 * remaining time and reset the UI when it passes.
 */
package com.tordefen.mobile.securitymodule;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.text.HtmlCompat;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.events.ModuleDataUpdatedEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.CommandStatus;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.securitymodule.databinding.FragmentSecurityBinding;
import com.tordefen.mobile.shared.logger.Logger;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Retained fragment whose fields, such as the countdown task and flags, outlive configuration
 * changes while the binding is rebuilt with each new view.
 */
public class SecurityFragment extends CobraBaseFragment {
    /**
     * Non-null only between onCreateView and onDestroyView; the main-thread runnable in updateView
     * checks it before touching any view.
     */
    private FragmentSecurityBinding binding;
    /**
     * Countdown for the open disarm window; updateDisarmStatus starts a new one only when this is
     * null or finished, so one runs at a time.
     */
    private DisarmTimeLeftAsyncTask disarmTimeLeftTask;

    /**
     * Reset to false in onStart and set to true by the first countdown progress update that runs
     * while the fragment is resumed and attached.
     */
    boolean secStarted = false;
    /**
     * Raised while code sets a switch, so the checked-change listeners return early instead of
     * sending an engine or arm command for a change the user didn't make.
     */
    private boolean changedFromCode = false;

    public SecurityFragment() {
        // Keeps this instance across configuration changes, so disarmTimeLeftTask and the flags
        // survive while the view and binding are recreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentSecurityBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so the retained fragment holds no destroyed views; updateView's posted runnable
        // returns early when it finds it null.
        binding = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prepareView();
    }

    @Override
    public void onStart() {
        super.onStart();
        secStarted = false;
    }

    @Override
    public void onStop() {
        // Unregistered here and registered sticky again in onResume, so Completed events posted
        // while stopped stay stored and are delivered on return.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Runs only when the retained fragment is finally destroyed; cancel(true) interrupts the
        // countdown's sleep so its loop sees isCancelled and ends.
        if (disarmTimeLeftTask != null) {
            disarmTimeLeftTask.cancel(true);
            disarmTimeLeftTask = null;
        }
        super.onDestroy();
    }

    public void prepareView() {
        final Contract currentContract = getCurrentContract();

        // With no contract the screen can't be built, so the app is restarted and setup stops
        // before any view is touched.
        if (currentContract == null) {
            restartApp("SecurityFragment", "No contract available");
            return;
        }

        final Contract contract = getCurrentContract();

        if (contract == null) return;

        String plate = contract.asset.plateNumber;

        String assetName = "";

        // For app type 2 whose name contains TMAX a fixed label is shown; otherwise maker and
        // model are joined by a space, e.g. maker "Alpha" and model "Beta" give "Alpha Beta".
        if (appConfig().appType == 2 && appConfig().appName.contains("TMAX"))
            assetName = "My TMAX";
        else
            assetName = contract.asset.maker + " " + contract.asset.model;

        binding.securityLogintoolbar.init((CobraBaseActivity) getActivity());
        binding.securityLogintoolbar.showInfoPanel(assetName, plate, "", true);
        binding.securityLogintoolbar.setTitle(getResources().getString(R.string.sec_widget_title));

        // The progress dialog opens before the reload; reloadData closes it one second after
        // success or at once on failure.
        binding.securityLogintoolbar.getReloadButton().setOnClickListener(v -> {
            showProgressDialog(0, getString(R.string.sec_updating_data));
            reloadData();
        });

        applyAppFontToViewGroup(binding.scrollView);

        // Each icon is a single-character glyph drawn in the app icon font through a TextDrawable.
        TextDrawable dissuasionIconDrawable = new TextDrawable(getContext());
        dissuasionIconDrawable.setTypeface(appLib.getAppIconsFont());
        dissuasionIconDrawable.setText("p");
        binding.dissuasionIcon.setImageDrawable(dissuasionIconDrawable);
        binding.dissuasionButton.setBgColor(ColorStateList.valueOf(appConfig().getPrimaryColor()));
        binding.dissuasionButton.setContentColor(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
        binding.dissuasionButton.setTypeface(appLib.getAppFontBold());
        binding.dissuasionButton.setText(getResources().getString(R.string.sec_dissuasion_start));

        TextDrawable engineIconDrawable = new TextDrawable(getContext());
        engineIconDrawable.setTypeface(appLib.getAppIconsFont());
        engineIconDrawable.setText("T");
        binding.engineIcon.setImageDrawable(engineIconDrawable);

        binding.engineSwitch.setOnColor(appLib.getAppConfig().getPrimaryColor());
        
        // Fires for user taps and for code changes alike; the flag check stops the setChecked
        // calls in updateView and the event handlers from resending the engine command.
        binding.engineSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if (changedFromCode) return;

            sendEngineOnCommand(b);
        });

        TextDrawable disarmIconDrawable = new TextDrawable(getContext());
        disarmIconDrawable.setTypeface(appLib.getAppIconsFont());
        disarmIconDrawable.setText("K");
        binding.disarmIcon.setImageDrawable(disarmIconDrawable);
        binding.disarmButton.setBgColor(ColorStateList.valueOf(appConfig().getPrimaryColor()));
        binding.disarmButton.setContentColor(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
        binding.disarmButton.setTypeface(appLib.getAppFontBold());

        TextDrawable armIconDrawable = new TextDrawable(getContext());
        armIconDrawable.setTypeface(appLib.getAppIconsFont());
        armIconDrawable.setText("J");
        binding.armIcon.setImageDrawable(armIconDrawable);

        binding.armSwitch.setOnColor(appLib.getAppConfig().getPrimaryColor());
        // Same guard as the engine switch; a user toggle sends the requested arm state.
        binding.armSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if (changedFromCode) return;

            sendArmOnCommand(b);
        });

        // Disclaimer views are styled and shown only when the app config enables them, and are
        // hidden otherwise.
        if (appConfig().showDisclamerEngine) {
            binding.disclaimerIcon.setTypeface(appLib.getAppIconsFont());
            binding.disclaimerIcon.setTextColor(appConfig().getPrimaryColor());
            binding.disclaimerText.setTextColor(appConfig().getPrimaryColor());
            applyAppFontToTextView(binding.disclaimerText);

            binding.disclaimerIcon.setVisibility(View.VISIBLE);
            binding.disclaimerText.setVisibility(View.VISIBLE);
        } else {
            binding.disclaimerIcon.setVisibility(View.GONE);
            binding.disclaimerText.setVisibility(View.GONE);
        }

        Contract contract1 = getCurrentContract();
        // Each control container is hidden when the contract lacks its privilege; nothing else in
        // this class changes a container's visibility, so it stays hidden for this view.
        if (!contract1.hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_ENGINE_LOCK))
            binding.engineContainer.setVisibility(View.GONE);
        if (!contract1.hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_DOOR_LOCK))
            binding.disarmContainer.setVisibility(View.GONE);
        if (!contract1.hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_LOCK))
            binding.armContainer.setVisibility(View.GONE);
        if (!contract1.hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_ACTIVATE_HORN))
            binding.dissuasionContainer.setVisibility(View.GONE);

        // The disarm button's label is set later by updateDisarmStatus, which picks start or stop
        // from the window state.
        binding.disarmButton.setOnClickListener(v -> systemdisarmClicked());

        binding.dissuasionButton.setOnClickListener(v -> dissuasionClicked());
    }

    @Override
    public void onResume() {
        super.onResume();
        // updateView refreshes from the current contract; the isRegistered check avoids a second
        // registration when onResume runs again without an onStop, and registerSticky delivers any
        // Started or Completed event still stored.
        updateView();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }
    }

    /**
     * Fetches device status for one contract on a one-shot background thread, then refreshes the
     * view and tells other listeners; sendArmOnCommand uses it after a successful arm or disarm.
     */
    public void reloadContractStatus(final Contract contract) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // shutdown lets the already submitted task run to its end and then lets the thread
            // exit, so each call leaves no idle thread behind.
            executor.shutdown();
            try {
                appLib.getServerLib().loadDeviceStatus(contract);
                // The dialog closes one second later on the main thread, while updateView posts
                // its own refresh; ModuleDataUpdatedEvent tells other subscribers that security
                // data changed.
                handler.postDelayed(() -> dismissDefaultProgressDialog(), 1000);
                updateView();
                EventBus.getDefault().post(new ModuleDataUpdatedEvent("SecurityModule"));
            } catch (Exception e) {
                Logger.error(CTAG, e, e.getMessage());
                dismissDefaultProgressDialog();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isResumed() || getActivity() == null) return;
                        String errorMsg = Utils.getPrettyErrorMessage(e, getString(R.string.sec_reload_error_msg));
                        CobraDialogFragment.buildAlertDialog(SecurityFragment.this, 0, getString(R.string.info), errorMsg, true, getString(R.string.bt_ok))
                                .show(getFragmentManager(), "alert_dialog");
                    }
                });
            }
        });
    }

    /**
     * Same flow as reloadContractStatus, but reloads all user contracts instead of one device
     * status; the toolbar reload button calls it after showing the progress dialog.
     */
    public void reloadData() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            executor.shutdown();
            try {
                appLib.getServerLib().loadUserContracts(true, true);
                handler.postDelayed(() -> dismissDefaultProgressDialog(), 1000);
                updateView();
                EventBus.getDefault().post(new ModuleDataUpdatedEvent("SecurityModule"));
            } catch (Exception e) {
                Logger.error(CTAG, e, e.getMessage());
                dismissDefaultProgressDialog();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isResumed() || getActivity() == null) return;
                        String errorMsg = Utils.getPrettyErrorMessage(e, getString(R.string.sec_reload_error_msg));
                        CobraDialogFragment.buildAlertDialog(SecurityFragment.this, 0, getString(R.string.info), errorMsg, true, getString(R.string.bt_ok))
                                .show(getFragmentManager(), "alert_dialog");
                    }
                });
            }
        });
    }

    /**
     * Can be called from the worker threads because all view work is posted to the main looper and
     * runs there later.
     */
    public void updateView() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (binding == null) return;
            Contract contract = getCurrentContract();

            if (contract == null) {
                restartApp("" + this, "contract null");
                return;
            }

            // The stored key is this prefix joined with the contract id, e.g. contract id 42 gives
            // "system_rearm_expire_time42"; a stored 0 means no window.
            String keyName = "system_rearm_expire_time";
            long expiryTime = Prefs.getAppPrefs().getLong(keyName + contract.contractId, 0);

            // The stored expiry is restored only when the contract has none, so a window opened
            // earlier survives a contract reload that leaves the field null.
            if (contract.systemRearmExpireTime == null && expiryTime != 0) {
                contract.systemRearmExpireTime = new Date(expiryTime);
            }

            // Armed when there is no window or it has already passed; e.g. an expiry one minute
            // ahead gives false.
            contract.systemArmed = contract.systemRearmExpireTime == null || contract.systemRearmExpireTime.before(new Date());

            // A past expiry is cleared so updateDisarmStatus below shows the start label and stops
            // the countdown.
            if (contract.systemRearmExpireTime != null && contract.systemRearmExpireTime.before(new Date())) {
                Logger.debug("Deactivate Expire Time");
                contract.systemArmed = true;
                contract.systemRearmExpireTime = null;
            }

            // The shown last-update time is the first non-null of device data date, engine status
            // date and contract update date.
            Date lastUpdated = contract.deviceDataDate;
            if (lastUpdated == null) {
                lastUpdated = contract.engineStatusUpdateDate;
            }
            if (lastUpdated == null) {
                lastUpdated = contract.lastUpdateDate;
            }
            binding.securityLogintoolbar.setLastUpdate(Utils.formatDateTime(lastUpdated, false));

            // Held true across every switch change below and cleared before updateDisarmStatus, so
            // neither listener sends a command for this refresh.
            changedFromCode = true;
            binding.engineSwitch.setChecked(contract.engineLockActive);

            if (contract.engineLockActive) {
                binding.engineStatus.setText(R.string.sec_widget_active);
                binding.engineStatus.setBackgroundResource(R.drawable.active_label);
                binding.engineStatus.setVisibility(View.VISIBLE);
            } else {
                binding.engineStatus.setVisibility(View.GONE);
            }

            // Each arm state sets checked and enabled together; arming and disarming disable the
            // switch until a later refresh reports set or unset. When none of the four states
            // matches, the switch keeps whatever it showed before.
            if (contract.isSystemArmSet()) {
                binding.armSwitch.setChecked(true);
                binding.armSwitch.setEnabled(true);
                binding.armStatus.setText(R.string.sec_widget_active);
                binding.armStatus.setBackgroundResource(R.drawable.active_label);
                binding.armStatus.setVisibility(View.VISIBLE);
            } else if (contract.isSystemArmUnset()) {
                binding.armSwitch.setChecked(false);
                binding.armSwitch.setEnabled(true);
                binding.armStatus.setVisibility(View.GONE);
            } else if (contract.isSystemArmArming()) {
                binding.armSwitch.setChecked(true);
                binding.armSwitch.setEnabled(false);
                binding.armStatus.setText(R.string.sec_system_arm_arming_label);
                binding.armStatus.setBackgroundResource(R.drawable.loading_label);
                binding.armStatus.setVisibility(View.VISIBLE);
            } else if (contract.isSystemArmDisarming()) {
                binding.armSwitch.setChecked(false);
                binding.armSwitch.setEnabled(false);
                binding.armStatus.setText(R.string.sec_system_arm_disarming_label);
                binding.armStatus.setBackgroundResource(R.drawable.loading_label);
                binding.armStatus.setVisibility(View.VISIBLE);
            }

            changedFromCode = false;
            updateDisarmStatus();
        });
    }

    public void systemdisarmClicked() {
        final Contract contract = getCurrentContract();
        // With no window or an expired one the click opens a new window (true); during a live
        // window it closes it early (false).
        if (contract.systemRearmExpireTime == null || contract.systemRearmExpireTime.before(new Date())) {
            sendSystemDisarmCommand(true);
        } else {
            sendSystemDisarmCommand(false);
        }
    }

    /**
     * Posted sticky when a disarm command starts, so the pending UI also appears for a fragment
     * that registers later.
     */
    public static final class SystemDisarmCommandStartedEvent extends AppEvent {
    }

    /**
     * Carries the command result and whether the request opened (true) or closed (false) the
     * disarm window.
     */
    public static final class SystemDisarmCommandCompletedEvent extends AppEvent {
        private CommandStatus result;

        public boolean disarm;

        public SystemDisarmCommandCompletedEvent(CommandStatus result, boolean disarm) {
            this.result = result;
            this.disarm = disarm;
        }

        public CommandStatus getResult() {
            return result;
        }
    }

    /**
     * Log tag used for reload failures.
     */
    protected static final String CTAG = "SecurityFragment";

    /**
     * Disables the disarm button and shows a pending label and the progress dialog until the
     * Completed event arrives.
     */
    public void onEventMainThread(SystemDisarmCommandStartedEvent event) {
        binding.disarmButton.setEnabled(false);
        binding.disarmStatus.setText(getString(R.string.sec_disarm_pending));
        binding.disarmStatus.setBackgroundResource(R.drawable.loading_label);
        binding.disarmStatus.setVisibility(View.VISIBLE);
        showProgressDialog(0, null);
    }

    public void onEventMainThread(SystemDisarmCommandCompletedEvent event) {
        // When not resumed the event is left in place as a sticky event, so a later registerSticky
        // delivers it again.
        if (!isResumed() || getActivity() == null) return;

        dismissDefaultProgressDialog();
        // Removed here so the same result is not handled a second time on the next registration.
        EventBus.getDefault().removeStickyEvent(event);

        Contract contract = getCurrentContract();
        CommandStatus cmdStatus = event.getResult();
        binding.disarmButton.setEnabled(true);

        // Without a contract or result nothing more happens beyond re-enabling the button.
        if (contract != null && cmdStatus != null) {

            Date lastUpdated = contract.deviceDataDate;
            if (lastUpdated == null) {
                lastUpdated = contract.engineStatusUpdateDate;
            }
            if (lastUpdated == null) {
                lastUpdated = contract.lastUpdateDate;
            }

            binding.securityLogintoolbar.setLastUpdate(getString(R.string.sec_lastUpdated, Utils.formatDateTime(lastUpdated, false)));

            if (cmdStatus.isSuccess()) {
                if (event.disarm) {
                    contract.systemArmed = false;
                    // 60 * 5000 ms is 300000 ms, a five-minute window from now, matching the
                    // expiry sendSystemDisarmCommand stored in preferences.
                    contract.systemRearmExpireTime = new Date(System.currentTimeMillis() + 60 * 5000);

                    // dopo 5 minuti andiamo a scaricare il valore aggiornato dal server
                    Date reloadDataTm = contract.systemRearmExpireTime != null ? new Date(contract.systemRearmExpireTime.getTime() + 5000) : null;
                    // The Timer fires 5000 ms after the window ends, e.g. a window ending at t
                    // reloads at t + 5 s, then posts ModuleDataUpdatedEvent from the timer thread;
                    // errors are only logged.
                    if (reloadDataTm != null) {
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    appLib.getServerLib().loadUserContracts(true, true);
                                    EventBus.getDefault().post(new ModuleDataUpdatedEvent("SecurityModule"));
                                } catch (Exception e) {
                                    Logger.error("MCC", e, "Error");
                                }
                            }
                        }, reloadDataTm);
                    }
                } else {
                    // Closing the window early re-arms the contract locally at once.
                    contract.systemArmed = true;
                    contract.systemRearmExpireTime = null;
                }
            }

            // Refreshes the switches and the disarm row from the contract fields just set.
            updateView();
            updateDisarmStatus();

            // On failure the generic connection message is replaced by the server message only for
            // a CobraNetworkException with both a code string and a message.
            if (!cmdStatus.isSuccess()) {
                String errMsg = getString(R.string.server_connection_error);
                if (event.getError() instanceof CobraNetworkException) {
                    CobraNetworkException cne = (CobraNetworkException) event.getError();
                    if (cne.getErrCodeStr() != null && cne.getMessage() != null) {
                        errMsg = cne.getMessage();
                    }
                }

                buildAlertDialog(0, getString(R.string.info), errMsg, getString(R.string.bt_ok), true)
                        .show(getFragmentManager(), "errFragment");
            }
        }
    }

    // aggiorna la view dello status del disarm
    public void updateDisarmStatus() {
        // Touches views directly, so it must run on the main thread, as in updateView's runnable.
        // A window counts as live while its expiry is not before now, so an expiry equal to now
        // still shows stop.
        final Contract contract = getCurrentContract();

        if (contract == null) return;

        if (contract.systemRearmExpireTime != null && !contract.systemRearmExpireTime.before(new Date())) {
            Logger.debug("disarm in progress:" + disarmTimeLeftTask);
            binding.disarmButton.setText(getString(R.string.sec_disarm_stop));

            binding.disarmStatus.setText(getString(R.string.sec_widget_active));
            binding.disarmStatus.setBackgroundResource(R.drawable.active_label);
            binding.disarmStatus.setVisibility(View.VISIBLE);

            // A new countdown starts only if none exists or the last one has finished, so repeated
            // refreshes don't stack tasks.
            if (disarmTimeLeftTask == null || disarmTimeLeftTask.finished) {
                disarmTimeLeftTask = new DisarmTimeLeftAsyncTask(this);
                disarmTimeLeftTask.execute(contract.systemRearmExpireTime);
            }
        } else {
            binding.disarmButton.setText(getString(R.string.sec_disarm_start));
            binding.disarmStatus.setVisibility(View.GONE);

            // A cancelled task never sets finished, so the field is cleared here to let the next
            // live window start a fresh task.
            if (disarmTimeLeftTask != null) {
                disarmTimeLeftTask.cancel(true);
            }
            disarmTimeLeftTask = null;
            binding.disarmProgress.setVisibility(View.GONE);
            binding.disarmRemainingTimeText.setVisibility(View.GONE);
        }
    }

    /**
     * Counts down to a disarm expiry on a background thread and updates the remaining-time row
     * about once a second; the WeakReference keeps the task from holding the fragment alive.
     */
    private static class DisarmTimeLeftAsyncTask extends AsyncTask<Date, Long, Void> {
        private WeakReference<SecurityFragment> fragmentRef;

        public boolean finished = false;

        /**
         * Formats the remaining milliseconds as minutes and seconds, e.g. 125000 ms becomes 02:05.
         */
        SimpleDateFormat sf = new SimpleDateFormat("mm:ss");

        private DisarmTimeLeftAsyncTask(SecurityFragment fragment) {
            this.fragmentRef = new WeakReference<SecurityFragment>(fragment);
            sf.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        protected void onPreExecute() {
            finished = false;
            SecurityFragment callerFragment = fragmentRef == null ? null : fragmentRef.get();
            if (callerFragment != null) {
                callerFragment.isResumed();
            }
        }

        /**
         * Loops until the expiry passes or the task is cancelled, publishing the milliseconds
         * left; e.g. an expiry 2500 ms away publishes about 2500, 1500 and 500, then returns.
         */
        @Override
        protected Void doInBackground(Date... integers) {
            Date expireTm = integers[0];

            long sTime = expireTm.getTime();
            long cTime = System.currentTimeMillis();

            while (sTime > cTime && !isCancelled()) {
                long timeLeft = sTime - cTime;
                Logger.debug("Time left:"+timeLeft);
                publishProgress(timeLeft);
                try {
                    // cancel(true) interrupts this sleep; the exception is ignored and the loop's
                    // isCancelled check ends the task.
                    Thread.currentThread().sleep(1000);
                } catch (InterruptedException e) {
                }
                cTime = System.currentTimeMillis();
            }

            Logger.debug("disarm expired");
            return null;
        }

        /**
         * Runs only when the loop ended normally; a cancelled AsyncTask calls onCancelled instead,
         * so finished stays false then.
         */
        @Override
        protected void onPostExecute(Void result) {
            finished = true;
            SecurityFragment callerFragment = fragmentRef == null ? null : fragmentRef.get();

            if (callerFragment != null) {
                // Clearing the fragment's field lets updateDisarmStatus start a new task for the
                // next window.
                callerFragment.disarmTimeLeftTask = null;

                Contract contract = callerFragment.getCurrentContract();
                // Same expiry clearing as in updateView, so the contract reads armed once the
                // window has passed.
                if (contract != null && contract.systemRearmExpireTime != null && contract.systemRearmExpireTime.before(new Date())) {
                    Logger.debug("Deactivate Expire Time");
                    contract.systemArmed = true;
                    contract.systemRearmExpireTime = null;
                }
            }
            // Views are reset only when the fragment is resumed and has a context, since the
            // binding may be gone otherwise.
            if (callerFragment != null && callerFragment.isResumed()) {
                Context ctx = fragmentRef.get().getContext();
                if (ctx != null) {
                    callerFragment.binding.disarmButton.setText(ctx.getString(R.string.sec_disarm_start));
                    callerFragment.binding.disarmProgress.setVisibility(View.GONE);
                    callerFragment.binding.disarmRemainingTimeText.setVisibility(View.GONE);
                    callerFragment.binding.disarmStatus.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Runs on the main thread with the latest remaining milliseconds from doInBackground.
         */
        @Override
        protected void onProgressUpdate(Long... sTime) {
            GregorianCalendar gc = new GregorianCalendar();
            // Formatting the remaining duration as a date through SimpleDateFormat "mm:ss" works
            // because the formatter uses UTC, so no time zone offset shifts the minutes and
            // seconds.
            gc.setTimeInMillis(sTime[0]);
            SecurityFragment callerFragment = fragmentRef == null ? null : fragmentRef.get();
            Logger.debug("callerFragment:"+callerFragment+", resumed:"+(callerFragment!= null? callerFragment.isResumed() : null));

            // Skips drawing unless resumed and attached, since binding is null after the view is
            // destroyed.
            if (callerFragment != null && callerFragment.isResumed() && callerFragment.getActivity() != null) {
                callerFragment.binding.disarmProgress.setVisibility(View.VISIBLE);
                callerFragment.binding.disarmRemainingTimeText.setVisibility(View.VISIBLE);
                // The remaining time is bolded through legacy HTML, e.g. a label followed by
                // "<b>04:59</b>".
                String progressBarText = callerFragment.getString(R.string.security_remaining_time) + " <b>" + sf.format(gc.getTime()) + "</b> ";
                callerFragment.binding.disarmRemainingTimeText.setText(HtmlCompat.fromHtml(progressBarText, HtmlCompat.FROM_HTML_MODE_LEGACY));
                if (callerFragment != null && !callerFragment.secStarted && callerFragment.isResumed() && callerFragment.getActivity() != null) {
                    callerFragment.secStarted = true;
                }
            }
        }


    }

    public void dissuasionClicked() {
        sendDissuasionCommand();
    }

    /**
     * Posted sticky when the dissuasion command starts.
     */
    public static final class DissuasionCommandStartedEvent extends AppEvent {
    }

    /**
     * Carries the dissuasion result; any exception travels in the AppEvent error set by
     * sendDissuasionCommand.
     */
    public static final class DissuasionCommandCompletedEvent extends AppEvent {
        private CommandStatus result;

        public DissuasionCommandCompletedEvent(CommandStatus result) {
            this.result = result;
        }

        public CommandStatus getResult() {
            return result;
        }
    }

    /**
     * Disables the button and shows an activating label until the Completed event arrives.
     */
    public void onEventMainThread(DissuasionCommandStartedEvent event) {
        binding.dissuasionButton.setEnabled(false);
        binding.dissuasionStatus.setBackgroundResource(R.drawable.loading_label);
        binding.dissuasionStatus.setText(getString(R.string.sec_dissuasion_activating));
        binding.dissuasionStatus.setVisibility(View.VISIBLE);
    }

    public void onEventMainThread(DissuasionCommandCompletedEvent event) {
        // Removed first so the result is handled once.
        EventBus.getDefault().removeStickyEvent(event);

        if (!event.getResult().isSuccess()) {
            binding.dissuasionButton.setEnabled(true);
            binding.dissuasionStatus.setVisibility(View.GONE);
            String errMsg = getString(R.string.server_connection_error);
            if (event.getError() instanceof CobraNetworkException) {
                CobraNetworkException cne = (CobraNetworkException) event.getError();
                if (cne.getErrCodeStr() != null && cne.getMessage() != null) {
                    errMsg = cne.getMessage();
                }
            }
            buildAlertDialog(0, getString(R.string.info), errMsg, getString(R.string.bt_ok), true)
                    .show(getFragmentManager(), "errFragment");
        } else {
            try {
                // A successful command gives an 800 ms vibration; vibrate throws SecurityException
                // without the vibrate permission, and the catch only logs so the status label
                // still updates.
                Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(800);
            } catch (SecurityException e) {
                Logger.error("MCC", e, "Error");
            }

            binding.dissuasionStatus.setBackgroundResource(R.drawable.active_label);
            binding.dissuasionStatus.setText(getString(R.string.sec_dissuasion_progress));
            binding.dissuasionStatus.setVisibility(View.VISIBLE);

            // Re-enable the button after 10 seconds
            final Handler handler = new Handler(Looper.getMainLooper());
            // The runnable checks the activity and resumed state because the view may be gone by
            // the time it runs.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && isResumed()) {
                        binding.dissuasionButton.setEnabled(true);
                        binding.dissuasionStatus.setVisibility(View.GONE);
                    }
                }
            }, 10000);
        }
    }

    /**
     * disarm = true opens a 5 minute window, false closes it early. The server call's true sends
     * the disarm (unlock) command, so disarm is passed as it is.
     */
    public void sendSystemDisarmCommand(final boolean disarm) {
        // Runs off the main thread; a pending command is polled for up to 3 * 60 * 1000 = 180000
        // ms, three minutes.
        final ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(() -> {
            executor.shutdown();
            EventBus.getDefault().postSticky(new SystemDisarmCommandStartedEvent());
            CommandStatus cmdStatus = null;
            Exception commandError = null;

            try {
                cmdStatus = appLib.getServerLib().setSystemDisarmed(getCurrentContract(), disarm);

                if (cmdStatus.isPending()) {
                    cmdStatus = appLib.getServerLib().waitForCommandCompleted(cmdStatus, 3 * 60 * 1000);
                }

                if (!cmdStatus.isSuccess()) {
                    Logger.debug("cmdStatus failed");
                }
                // Contracts are reloaded after every call that didn't throw, even when the command
                // itself failed.
                appLib.getServerLib().loadUserContracts(true, true);
            } catch (Exception e) {
                Logger.error("MCC", e, "Error");
                commandError = e;
                // Any exception becomes an ERROR status, keeping the network error code string as
                // translationCode when there is one, so the code below and the handler always get
                // a non-null status.
                cmdStatus = new CommandStatus(); // init di default
                cmdStatus.status = "ERROR";
                cmdStatus.highStatus = "ERROR";
                if (commandError instanceof CobraNetworkException) {
                    cmdStatus.translationCode = ((CobraNetworkException) commandError).getErrCodeStr();
                }

            }

            // override della proprietà a seconda dell'operazione eseguita
            if (cmdStatus.isSuccess()) {
                // Preferences mirror the window so updateView can restore it: success with true
                // stores now + 300000 ms, with false stores 0, which updateView treats as nothing
                // stored. A failed command leaves the stored value as it was.
                if (disarm) {
                    String keyName = "system_rearm_expire_time";
                    Prefs.getAppPrefs()
                            .setLong(keyName + getCurrentContract().contractId, System.currentTimeMillis() + 60 * 5000)
                            .save();
                } else {
                    String keyName = "system_rearm_expire_time";
                    Prefs.getAppPrefs()
                            .setLong(keyName + getCurrentContract().contractId, 0)
                            .save();
                }
            }
            // Started is removed before Completed is posted, so a fragment registering afterwards
            // receives only the result.
            EventBus.getDefault().removeStickyEvent(SystemDisarmCommandStartedEvent.class);

            // Notifico l'evento di completamento comando
            EventBus.getDefault().postSticky(new SystemDisarmCommandCompletedEvent(cmdStatus, disarm));
            // Notifica pubblica
            EventBus.getDefault().post(new ModuleDataUpdatedEvent("SecurityModule"));
        });
    }

    /**
     * Same flow as the disarm command with a one-minute wait, 60 * 1000 ms; no contract reload or
     * ModuleDataUpdatedEvent follows it.
     */
    public void sendDissuasionCommand() {
        final ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(() -> {
            executor.shutdown();
            EventBus.getDefault().postSticky(new DissuasionCommandStartedEvent());
            CommandStatus cmdStatus = null;
            Exception commandError = null;

            try {
                cmdStatus = appLib.getServerLib().setDissuasionSequence(getCurrentContract(), true);

                if (cmdStatus.isPending()) {
                    cmdStatus = appLib.getServerLib().waitForCommandCompleted(cmdStatus, 60 * 1000);
                }
            } catch (Exception e) {
                Logger.error("MCC", e, "Error");
                commandError = e;
                cmdStatus = new CommandStatus(); // init di default
                cmdStatus.status = "ERROR";
                cmdStatus.highStatus = "ERROR";
                if (commandError instanceof CobraNetworkException) {
                    cmdStatus.translationCode = ((CobraNetworkException) commandError).getErrCodeStr();
                }

            }

            EventBus.getDefault().removeStickyEvent(DissuasionCommandStartedEvent.class);

            // Notifico l'evento di completamento comando
            DissuasionCommandCompletedEvent dcc = new DissuasionCommandCompletedEvent(cmdStatus);
            // The error is attached so the handler can show the server message when the command
            // threw.
            dcc.setError(commandError);
            // Like the other completion events this one is sticky, so it is delivered on the next
            // registerSticky if the fragment is not registered when it arrives.
            EventBus.getDefault().postSticky(dcc);
        });
    }

    /**
     * Engine lock command; b is the requested lock state taken from the switch.
     */
    public void sendEngineOnCommand(final boolean b) {
        final ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(() -> {
            executor.shutdown();
            CommandStatus cmdStatus = null;
            Exception commandError = null;
            showProgressDialog(0, null);

            // Sticky, so the switch shows pending even if the fragment registers after this post.
            EventBus.getDefault().postSticky(new EngineCommandStartedEvent(b));

            try {
                cmdStatus = appLib.getServerLib().setEngineLock(getCurrentContract(), b);

                if (cmdStatus.isPending()) {
                    cmdStatus = appLib.getServerLib().waitForCommandCompleted(cmdStatus, 3 * 60 * 1000);
                }

                // A non-success result becomes a CobraNetworkException with code -3000 so the
                // handler shows an error; on success contracts are reloaded first and then
                // engineLockActive is set to b on the current contract, which the handler reads.
                if (!cmdStatus.isSuccess()) {
                    cmdStatus = null;
                    commandError = new CobraNetworkException(-3000, "", null);
                } else {
                    appLib.getServerLib().loadUserContracts(true, true);
                    getCurrentContract().engineLockActive = b;
                }
            } catch (Exception e) {
                Logger.error("MCC", e, "Error");
                commandError = e;
            }

            EventBus.getDefault().removeStickyEvent(EngineCommandStartedEvent.class);

            // Notifico l'evento di completamento comando
            final EngineCommandCompletedEvent ecc = new EngineCommandCompletedEvent();
            // The event carries no state, only the error, because the handler takes the lock state
            // from the contract.
            ecc.setError(commandError);

            EventBus.getDefault().postSticky(ecc);
            EventBus.getDefault().post(new ModuleDataUpdatedEvent("SecurityModule"));
        });
    }

    // On ARM Switch
    public void sendArmOnCommand(final boolean b) {
        // On success the contract is marked ARMING or DISARMING so a refresh shows the transition,
        // and reloadContractStatus then fetches the real state with the dialog shown; failures
        // become a -3000 CobraNetworkException as for the engine.
        final ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(() -> {
            executor.shutdown();
            CommandStatus cmdStatus = null;
            Exception commandError = null;
            showProgressDialog(0, null);

            EventBus.getDefault().postSticky(new ArmCommandStartedEvent(b));

            try {
                cmdStatus = appLib.getServerLib().setSystemArmed(getCurrentContract(), b);

                if (cmdStatus.isPending()) {
                    cmdStatus = appLib.getServerLib().waitForCommandCompleted(cmdStatus, 3 * 60 * 1000);
                }

                if (!cmdStatus.isSuccess()) {
                    cmdStatus = null;
                    commandError = new CobraNetworkException(-3000, "", null);
                } else {
                    Contract contract = getCurrentContract();
                    if (contract != null) {
                        if (b) {
                            contract.deviceStatus = "ARMING";
                        } else {
                            contract.deviceStatus = "DISARMING";
                        }
                        showProgressDialog(0, null);
                        reloadContractStatus(contract);
                    }
                }
            } catch (Exception e) {
                Logger.error("MCC", e, "Error");
                commandError = e;
            }

            EventBus.getDefault().removeStickyEvent(ArmCommandStartedEvent.class);

            // Notifico l'evento di completamento comando
            final ArmCommandCompletedEvent ecc = new ArmCommandCompletedEvent(b);
            // The requested state goes with the event so the handler can put the switch back on
            // error.
            ecc.setError(commandError);

            EventBus.getDefault().postSticky(ecc);
            EventBus.getDefault().post(new ModuleDataUpdatedEvent("SecurityModule"));
        });
    }

    /**
     * status is the requested lock state, used to move the switch while the command is pending.
     */
    public static final class EngineCommandStartedEvent extends AppEvent {
        public boolean status;

        EngineCommandStartedEvent(boolean status) {
            this.status = status;
        }
    }

    public static final class EngineCommandCompletedEvent extends AppEvent {
    }

    /**
     * Moves the switch to the requested state without resending, then disables it and shows a
     * pending label.
     */
    public void onEventMainThread(EngineCommandStartedEvent event) {
        changedFromCode = true;

        if (event.status) {
            binding.engineSwitch.setChecked(true);
        } else {
            binding.engineSwitch.setChecked(false);
        }

        changedFromCode = false;

        binding.engineSwitch.setEnabled(false);
        binding.engineStatus.setText(R.string.sec_disarm_pending);
        binding.engineStatus.setBackgroundResource(R.drawable.loading_label);
        binding.engineStatus.setVisibility(View.VISIBLE);
    }

    public void onEventMainThread(EngineCommandCompletedEvent event) {
        // When not resumed the sticky event stays stored and is delivered again by a later
        // registerSticky.
        if (!isResumed() || getActivity() == null) return;

        dismissDefaultProgressDialog();
        EventBus.getDefault().removeStickyEvent(event);

        Contract contract = getCurrentContract();

        binding.engineSwitch.setEnabled(true);

        // The switch follows the contract's engineLockActive, which sendEngineOnCommand sets only
        // on success, so after a failure it shows the state the contract already had.
        if (contract != null && contract.engineLockActive) {
            changedFromCode = true;
            binding.engineSwitch.setChecked(true);
            binding.engineStatus.setText(R.string.sec_widget_active);
            binding.engineStatus.setBackgroundResource(R.drawable.active_label);
            binding.engineStatus.setVisibility(View.VISIBLE);
            changedFromCode = false;
        } else {
            changedFromCode = true;
            binding.engineSwitch.setChecked(false);
            binding.engineStatus.setVisibility(View.GONE);
            changedFromCode = false;
        }

        // An attached error shows a dialog, with the server message when the CobraNetworkException
        // has both a code string and a message.
        if (event.getError() != null) {
            String errMsg = getString(R.string.server_connection_error);
            if (event.getError() instanceof CobraNetworkException) {
                CobraNetworkException cne = (CobraNetworkException) event.getError();
                if (cne.getErrCodeStr() != null && cne.getMessage() != null) {
                    errMsg = cne.getMessage();
                }
            }
            buildAlertDialog(0, getString(R.string.info), errMsg, getString(R.string.bt_ok), true)
                    .show(getFragmentManager(), "errFragment");
        }
    }

    /**
     * Moves the arm switch to the requested state without resending, disables it and shows arming
     * or disarming as pending.
     */
    public void onEventMainThread(ArmCommandStartedEvent event) {
        changedFromCode = true;
        binding.armSwitch.setChecked(event.status);
        changedFromCode = false;

        binding.armSwitch.setEnabled(false);

        if (event.status)
            binding.armStatus.setText(R.string.sec_system_arm_arming_label);
        else
            binding.armStatus.setText(R.string.sec_system_arm_disarming_label);

        binding.armStatus.setBackgroundResource(R.drawable.loading_label);
        binding.armStatus.setVisibility(View.VISIBLE);
    }

    /**
     * Only errors are handled here; on success the switch stays disabled until an updateView, run
     * by reloadContractStatus, reports set or unset.
     */
    public void onEventMainThread(ArmCommandCompletedEvent event) {
        if (!isResumed() || getActivity() == null) return;

        dismissDefaultProgressDialog();

        EventBus.getDefault().removeStickyEvent(event);

        Contract contract = getCurrentContract();

        if (event.getError() != null) {
            binding.armSwitch.setEnabled(true);

            // The status is the requested state: on error a true status means a failed arm, so
            // the switch is shown off. A false status means a failed disarm, so it is shown armed.
            if (contract != null && event.status) {
                changedFromCode = true;
                binding.armSwitch.setChecked(false);
                binding.armStatus.setVisibility(View.GONE);
                changedFromCode = false;
            } else {
                changedFromCode = true;
                binding.armSwitch.setChecked(true);
                binding.armStatus.setText(R.string.sec_widget_active);
                binding.armStatus.setBackgroundResource(R.drawable.active_label);
                binding.armStatus.setVisibility(View.VISIBLE);
                changedFromCode = false;
            }

            String errMsg = getString(R.string.server_connection_error);
            if (event.getError() instanceof CobraNetworkException) {
                CobraNetworkException cne = (CobraNetworkException) event.getError();
                if (cne.getErrCodeStr() != null && cne.getMessage() != null) {
                    errMsg = cne.getMessage();
                }
            }
            buildAlertDialog(0, getString(R.string.info), errMsg, getString(R.string.bt_ok), true)
                    .show(getFragmentManager(), "errFragment");
        }
    }

    /**
     * status is the requested arm state, true for arm and false for disarm.
     */
    public static final class ArmCommandStartedEvent extends AppEvent {
        public boolean status;

        ArmCommandStartedEvent(boolean status) {
            this.status = status;
        }
    }

    /**
     * status repeats the requested arm state so the error branch can restore the opposite switch
     * position.
     */
    public static final class ArmCommandCompletedEvent extends AppEvent {
        public boolean status;

        ArmCommandCompletedEvent(boolean status) {
            this.status = status;
        }
    }
}
