/*
 * Shows the user's contracts as a list of device rows and a toolbar info bar, and reloads them on
 * request. The toolbar reload button starts a background load that publishes a sticky
 * ContractListLoadedEvent. The fragment receives that event on the main thread only while resumed,
 * rebuilds the list and then removes the event. The isUpdating flag and the progress dialog are
 * shared between the click handler, the worker and the main thread.
 */
package com.tordefen.mobile.devicemodule;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceContainerFragment extends CobraBaseFragment {

    private DialogFragment progressDialog;
    private static final String TAG = "DeviceContainerFragment";
    private static final int REQUEST_CODE_LOGIN_ERROR = 1;
    /**
     * Set by the reload click and cleared in the worker's finally block; while true, further
     * reload clicks are ignored.
     */
    private boolean isUpdating = false;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_container_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    void showProgressDialog(String text) {
        // Shown only while resumed; any dialog already open is closed first, so at most one is
        // referenced.
        if (!isResumed()) return;

        if (progressDialog != null) {
            dismissProgressDialog();
        }
        progressDialog = buildProgressDialog(0, null, text, null, 0, false, false);
        progressDialog.show(getFragmentManager(), "progressDialog");
    }

    void dismissProgressDialog() {
        // When not resumed, the call does nothing and the reference is kept.
        if (!isResumed()) return;

        if (progressDialog == null) return;

        progressDialog.dismiss();
        progressDialog = null;
    }

    @Override
    public void onStart() {
        // registerSticky may deliver a stored event at once, but at onStart the fragment is not
        // yet resumed, so the handler drops it; onResume delivers it again.
        EventBus.getDefault().registerSticky(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        ContractListLoadedEvent sticky = EventBus.getDefault().getStickyEvent(ContractListLoadedEvent.class);
        // Picks up an event that was posted, or dropped by the handler, while the fragment was not
        // resumed.
        if (sticky != null) onEventMainThread(sticky);
    }

    public static class ContractListLoadedEvent extends AppEvent {

        public final ArrayList<Contract> list;
        public ContractListLoadedEvent(Object sender, ArrayList<Contract> list) {
            super(sender);
            this.list = list;
        }
    }

    public void onEventMainThread(ContractListLoadedEvent event) {
        // When it returns early, the event stays sticky, so the next onResume can still process
        // it.
        if ( !isResumed() || isRemoving() || getActivity() == null) return;

        new Handler(Looper.getMainLooper()).postDelayed(this::dismissProgressDialog, 500);

        // Removed after handling so the same list is not reloaded on a later resume.
        EventBus.getDefault().removeStickyEvent(event);

        loadContractlist(event.list);
    }

    public void loadContractlist(ArrayList<Contract> contractList) {

        // Requires the fragment's view to exist. An empty list leaves the container empty.
        LinearLayout carListContainer = getView().findViewById(R.id.car_list_container);
        carListContainer.removeAllViews();

        for (Contract contract : contractList) {

            DeviceListItem item = new DeviceListItem( getActivity(), contract);
            carListContainer.addView(item);
        }

        updateInfoBar();
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        // The instance survives configuration changes, so isUpdating and progressDialog outlive a
        // recreated activity.
        setRetainInstance(true);
    }

    void showLoginError(Exception error) {
        if (!isResumed() || getActivity() == null) return;

        String text = error.getMessage();
        // Falls back to toString when the exception carries no message.
        if (text == null)
            text = error.toString();

        DialogFragment errdlg = buildAlertDialog(REQUEST_CODE_LOGIN_ERROR, getString(R.string.alert), text, getString(android.R.string.ok), true);

        errdlg.show(getFragmentManager(), "login_failed_dialog");
    }

    void getUserInfo( boolean forceUpdate) {
        // A new single-thread executor is made for each call and shut down once its task is queued.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        // Runs off the main thread; every UI step is posted back through handler.
        executor.execute(() -> {
                    try {
                        Logger.debug(TAG, "Start updating");
                        // Update UI before a heavy operation
                        handler.post(() -> showProgressDialog(getString(R.string.device_reload_contracts)));

                        appLib.getServerLib().loadUserContracts( false, true);

                        User u = appLib.getServerLib().getUser();

                        if (u != null) {
                            // Delivered to onEventMainThread, which dismisses the dialog and
                            // rebuilds the list.
                            EventBus.getDefault().postSticky(new ContractListLoadedEvent(DeviceContainerFragment.this, u.getContracts()));
                        }
                    } catch (CobraNetworkException e) {
                        // The 500 ms delay matches the dismissal delay used on success.
                        handler.postDelayed(() -> {
                            dismissProgressDialog();
                            showLoginError(e);
                        }, 500);
                    } finally {
                        // Runs on success, on a network error or on any other exception, so
                        // reloading can be started again.
                        isUpdating = false;
                    }
                }
        );
        executor.shutdown();
    }

    void initViews() {

        User u = appLib.getServerLib().getUser();

        // With no user loaded, the list and info bar stay as they are.
        if (u == null) return;

        loadContractlist(u.getContracts());
        updateInfoBar();
    }
    public void updateInfoBar() {

        // Assumes a non-null user; returns before touching the toolbar when there are no
        // contracts.
        if (appLib.getServerLib().getUser().getContracts().isEmpty()) return;

        Contract activeCar = getCurrentContract();
        if (getActivity() == null || activeCar == null) return;

        Date d = activeCar.deviceDataDate;
        // Dates fall back in order; if all three are null, d stays null.
        if (d == null) d = activeCar.engineStatusUpdateDate;
        if (d == null) d = activeCar.lastUpdateDate;

        Logger.debug( "Device date:"+d );

        String plate = activeCar.asset.plateNumber;

        String name;
        if (appConfig().appType == 2 && appConfig().appName.contains("TMAX"))
            name = "My TMAX";
        else
            name = activeCar.asset.maker + " " + activeCar.asset.model;

        // The toolbar is looked up in the host activity's layout, not in this fragment's view.
        AppToolbar toolbar = getActivity().findViewById(R.id.device_toolbar);
        toolbar.showInfoPanel(name, plate, Utils.getLastUpdateString( d ), true);

        // Each call replaces the previous listener, so only one reload handler is active.
        toolbar.getReloadButton().setOnClickListener( v -> {

            if (isUpdating) {
                Logger.debug(TAG, "Already updating. Return");
                return;
            }

            isUpdating = true;
            getUserInfo( true);
        });
    }
}
