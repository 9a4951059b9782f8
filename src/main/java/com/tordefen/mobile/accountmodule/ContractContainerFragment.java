/*
 * Shows the signed-in user's contracts as CarListItem rows and offers reload and logout. Loading
 * runs on one-shot single-thread executors, and results return as ContractListLoadedEvent through
 * EventBus. That event is handled on the main thread only while registered between onStart and
 * onStop. Each onStart fetches the user and repopulates the list, while forceReload first asks the
 * server to reload contracts behind a progress dialog. Logout resets the app and restarts at
 * SplashActivity.
 */
package com.tordefen.mobile.accountmodule;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.SplashActivity;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContractContainerFragment extends CobraBaseFragment {

  /**
   * Request code for the alert shown when a reload fails.
   */
  private static final int REQUESTCODE_LOGIN_ERROR = 1;

  private DialogFragment progressDialog;

  public static class ContractListLoadedEvent extends AppEvent {

    public final ArrayList<Contract> list;

    public ContractListLoadedEvent(Object source, ArrayList<Contract> list) {
      super(source);
      this.list = list;
    }
  }

  void showProgressDialog(String msg) {
    if (!isResumed()) return;
    if (progressDialog != null) {
      dismissProgressDialog();
    }
    progressDialog = buildProgressDialog(0, null, msg, null, 0, false, false);
    progressDialog.show(getFragmentManager(), "progressDialog");
  }

  void dismissProgressDialog() {
    // When not resumed it does nothing and keeps progressDialog set; the next resumed
    // showProgressDialog dismisses it first.
    if (!isResumed()) return;
    if (progressDialog == null) return;
    progressDialog.dismiss();
    progressDialog = null;
  }

  private boolean active = false;

  @Override
  public void onStart() {
    super.onStart();
    active = true;
    // Registering before getUserInfo ensures the event posted by the worker has a subscriber.
    EventBus.getDefault().register(this);
    getUserInfo();
  }

  @Override
  public void onStop() {
    active = false;
    EventBus.getDefault().unregister(this);
    super.onStop();
  }

  /**
   * Clears the container, closes an open password fragment, adds one CarListItem per contract,
   * then refreshes AccountActivity's info bar. Each delivery rebuilds the list from scratch.
   */
  public void onEventMainThread(ContractListLoadedEvent ev) {

    LinearLayout l = getView().findViewById(R.id.car_list_container);
    l.removeAllViews();
    ArrayList<Contract> list = ev.list;
    if (((AccountActivity) getActivity()).changePasswordFragment != null) {
      ((AccountActivity) getActivity()).close_password_fragment();
    }
    for (Contract c : list) {
      l.addView(new CarListItem(getActivity().getApplicationContext(), c));
    }
    ((AccountActivity) getActivity()).updateInfoBar();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);

  }

  void getUserInfo() {
    ExecutorService exec = Executors.newSingleThreadExecutor();
    exec.execute(() -> {
      User user = appLib.getServerLib().getUser();
      ArrayList<Contract> list = user.getContracts();
      EventBus.getDefault().post(new ContractListLoadedEvent(this, list));
    });
    exec.shutdown();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    appLib = CobraAppLib.getInstance(null);
    View v = inflater.inflate(R.layout.car_container_fragment, container, false);

    return v;
  }


  /**
   * Worker order: show progress, loadUserContracts(false, true), demo pause, getUser, dismiss,
   * post the event. A CobraNetworkException skips the event, so the list keeps its previous
   * content.
   */
  public void forceReload() {
    ExecutorService exec = Executors.newSingleThreadExecutor();
    Handler mainHandler = new Handler(Looper.getMainLooper());
    exec.execute(() -> {
      try {
        mainHandler.post(() -> {
          showProgressDialog(getString(R.string.progress_reload_contracts));
        });
        appLib.getServerLib().loadUserContracts(false, true);
        try {
          if (appLib.getServerLib().isDemoMode()){
            // Holds the worker for 3000 ms in demo mode; an interrupt only ends the wait early.
            Thread.sleep(3000);
          }

        } catch (java.lang.InterruptedException ignore) {
        }
        User u = appLib.getServerLib().getUser();
        ArrayList<Contract> list = u.getContracts();
        mainHandler.post(() -> {
          dismissProgressDialog();
        });
        EventBus.getDefault().post(new ContractListLoadedEvent(this, list));
      } catch (CobraNetworkException e) {
        mainHandler.post(() -> {
          dismissProgressDialog();
          showLoginError(e);
        });
      }
    });
    exec.shutdown();
  }

  /**
   * Shows the alert at once, with no resumed check or deferral.
   */
  void showLoginError(Exception e) {
    String msg = e.getMessage();
    if (msg == null) msg = e.toString();

    buildAlertDialog(REQUESTCODE_LOGIN_ERROR, getString(R.string.alert), msg, getString(android.R.string.ok), true)
        .show(getFragmentManager(), "login_failed_dialog");
  }


  //LOGOUT
  public void logoutCall() {
    ExecutorService exec = Executors.newSingleThreadExecutor();
    Handler mainHandler = new Handler(Looper.getMainLooper());
    exec.execute(() -> {
      try {
        mainHandler.post(() -> showProgressDialog(getString(R.string.progress_logout)));
        // If resetApp throws, the message is logged and app prefs are cleared and saved; either
        // way the dismissal and logoutResult are posted afterwards.
        appLib.resetApp();
      } catch (Exception e) {
        Logger.error(e.getMessage());
        Prefs.getAppPrefs().clear().save();
      }
      mainHandler.post(() -> {
        dismissProgressDialog();
        logoutResult();
      });
    });
    exec.shutdown();
  }


  /**
   * Does nothing when detached. It starts SplashActivity in a new, top-cleared task and finishes
   * every activity in this task's affinity.
   */
  public void logoutResult() {
    if (getActivity() != null) {
      Intent loginIntend = new Intent(getActivity(), SplashActivity.class);
      loginIntend.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      loginIntend.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(loginIntend);
      ActivityCompat.finishAffinity(getActivity());
      getActivity().finish();
    }
  }

}
