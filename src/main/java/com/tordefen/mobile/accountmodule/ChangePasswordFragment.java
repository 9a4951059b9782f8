/*
 * Lets the user change the account password. Confirm validates the three fields on the main
 * thread, then runs the server call on a one-shot background executor. Progress and error dialogs
 * are posted back through a main-looper Handler, and the outcome is broadcast as a
 * PasswordChangedEvent on EventBus. The fragment handles that event only while registered between
 * onStart and onStop, showing a toast and closing through AccountActivity. Dialog work requested
 * while not resumed is held in pendingDismiss and pendingError and replayed in onResume, and the
 * retained instance keeps those fields across configuration changes.
 */
package com.tordefen.mobile.accountmodule;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.tordefen.mobile.accountmodule.databinding.ChangePasswordFragmentBinding;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

import de.greenrobot.event.EventBus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChangePasswordFragment extends CobraBaseFragment {

  /**
   * Request code passed to buildAlertDialog for the password-change error alert.
   */
  private static final int REQUESTCODE_CHANGEPASSWORD_ERROR = 2;

  private DialogFragment progressDialog;
  private ChangePasswordFragmentBinding binding;
  /**
   * Set when dismissProgressDialog runs while not resumed; onResume clears it and dismisses then.
   */
  private boolean pendingDismiss;
  /**
   * Only one deferred error is kept, so a later error reported while paused overwrites an earlier
   * one.
   */
  private Exception pendingError;

  /**
   * Posted from the worker thread in changePasswordCall and consumed by onEventMainThread.
   */
  public static class PasswordChangedEvent extends AppEvent {
    private boolean passwordChanged;

    public PasswordChangedEvent(Object source, boolean passwordChanged) {
      super(source);
      this.passwordChanged = passwordChanged;
    }

    public boolean isPasswordChanged() {
      return passwordChanged;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    binding = ChangePasswordFragmentBinding.inflate(inflater, container, false);
    return binding.getRoot();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    binding.confirmButton.setTextColor(appLib.getAppConfig().getPrimaryColor());
    binding.confirmButton.setOnClickListener(v -> {
      confirmButtonClicked();
    });
    binding.cancelButton.setOnClickListener(v -> {
      cancelButtonClicked();
    });

    applyAppFontToViewGroup(binding.mainLayout);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A retained instance lets the running worker, progressDialog and the pending fields outlive
    // activity recreation.
    setRetainInstance(true);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Paired with unregister in onStop; events are posted with post(), not postSticky, so a result
    // arriving while stopped reaches no handler here.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The deferred dismissal runs before the deferred error, so the alert is not shown under a
    // stale progress dialog.
    if (pendingDismiss) {
      pendingDismiss = false;
      dismissProgressDialog();
    }
    if (pendingError != null) {
      // Cleared before showing, so each deferred error is shown once.
      Exception pending = pendingError;
      pendingError = null;
      showAlertError(pending);
    }
  }

  @Override
  public void onStop() {
    EventBus.getDefault().unregister(this);
    super.onStop();
  }

  void showProgressDialog(String msg) {
    // Dialog transactions are skipped when not resumed; a dismissal requested while paused is
    // applied in onResume.
    if (!isResumed()) return;
    if (progressDialog != null) {
      dismissProgressDialog();
    }
    progressDialog = buildProgressDialog(0, null, msg, null, 0, false, false);
    progressDialog.show(getFragmentManager(), "progressDialog");
  }

  void dismissProgressDialog() {
    if (!isResumed()) {
      pendingDismiss = true;
      return;
    }
    if (progressDialog == null) return;
    progressDialog.dismiss();
    progressDialog = null;
  }

  void showAlertError(Exception e) {
    if (!isResumed()) {
      pendingError = e;
      return;
    }
    // Falls back to toString when the exception carries no message.
    String msg = e.getMessage();
    if (msg == null) msg = e.toString();

    // For network errors the displayed text comes from Utils.getPrettyErrorMessage, with the
    // wrong-old-password string as its second argument.
    if (e instanceof CobraNetworkException) {
      int errorCode = -3000;
      CobraNetworkException.buildFromException(errorCode, e, msg);
      msg = Utils.getPrettyErrorMessage(e,getString(R.string.acc_old_password_wrong));
    }

    buildAlertDialog(REQUESTCODE_CHANGEPASSWORD_ERROR, getString(R.string.alert), msg, getString(android.R.string.ok), true)
        .show(getFragmentManager(), "login_failed_dialog");
  }

  /**
   * Runs on the executor thread. On true or false it saves nothing or the new password, then posts
   * the event. A CobraNetworkException dismisses the dialog, shows the alert and posts no event.
   */
  void changePasswordCall(String oldPwd, String newPwd, String newPwdCheck) {
    Handler mainHandler = new Handler(Looper.getMainLooper());
    mainHandler.post(() -> {
      showProgressDialog(getString(R.string.progress_change_password));
    });
    boolean result;
    try {
      String lang = Prefs.getAppPrefs().getAppLanguage();
      result = appLib.getServerLib().changePwd(lang, oldPwd, newPwd);
      if (result) {
        // Stored only after the server reports success, so prefs keep the old password on refusal
        // or error.
        Prefs.getAppPrefs().setPassword(newPwd).save();
      }
    } catch (CobraNetworkException e) {
      mainHandler.post(() -> {
        dismissProgressDialog();
        showAlertError(e);
      });
      return; //Exception was thrown so the result is that the password was not changed. Exit the method.

    }
    mainHandler.post(()->dismissProgressDialog());
    PasswordChangedEvent event = new PasswordChangedEvent(this, result);
    EventBus.getDefault().post(event);
  }

  /**
   * Delivered on the main thread. Success toasts and closes the fragment, while failure only
   * toasts and leaves the form open for another try.
   */
  public void onEventMainThread(PasswordChangedEvent ev) {
    if (ev.isPasswordChanged()) {
      Toast.makeText(getActivity(), getString(R.string.toast_password_changed_ok), Toast.LENGTH_SHORT).show();
      ((AccountActivity) getActivity()).close_password_fragment();
    } else {
      Toast.makeText(getActivity(), getString(R.string.toast_password_changed_fail), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Checks run in order (pattern, confirmation match, emptiness). The first failure shows an info
   * dialog and returns without calling the server.
   */
  public void confirmButtonClicked() {
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(binding.oldPassword.getWindowToken(), 0);
    // Values are trimmed, so leading or trailing spaces never become part of a password.
    final String oldPassword = binding.oldPassword.getText().toString().trim();
    final String passwordNew = binding.newPassword.getText().toString().trim();
    final String passwordConfirm = binding.confirmPassword.getText().toString().trim();

    // Token auth needs at least 8 characters with a lowercase letter, an uppercase letter, a digit
    // and one listed special character, and allows only letters, digits and those specials. For
    // example, "Abcdefg1" fails with no special, and "Abcdef1!" passes.
    if (CobraServerLibrary.getInstance().useTokenAuth) {
      String regex = "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(?=.*[\\!\u00a3$%&/\\(\\)=?^<>\\-_*+\\[\\]#@])[A-Za-z\\d\\!\u00a3$%&/\\(\\)=?^<>\\-_*+\\[\\]#@]{8,}$";

      if (!passwordNew.matches(regex)) {
        String okltxt = Utils.getString(getActivity(), "bt_ok");
        buildAlertDialog(0, getString(R.string.info), getString(R.string.error_change_pwd), okltxt, false).show(getFragmentManager(), "dialog");
        return;
      }

    } else {
      // Here any characters are allowed, 8 or more, with a digit, a lowercase and an uppercase
      // letter: "abcdefg1" fails and "Abcdefg1" passes.
      String regex = "^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[a-zA-Z]).{8,}$";
      if (!passwordNew.matches(regex)) {
        String okltxt = Utils.getString(getActivity(), "bt_ok");
        buildAlertDialog(0, getString(R.string.info), getString(R.string.please_provide_a_password_of_at_least_5_digits), okltxt, false).show(getFragmentManager(), "dialog");
        return;
      }
    }

    if (!passwordNew.equals(passwordConfirm)) {
      String okltxt = Utils.getString(getActivity(), "bt_ok");
      buildAlertDialog(0, getString(R.string.info), getString(R.string.toast_password_mismatch), okltxt, false).show(getFragmentManager(), "dialog");
      return;
    }

    // Both patterns require 8 characters, so an empty new password never reaches this point; in
    // practice this catches an empty old password.
    if (passwordNew.trim().length() <= 0 || oldPassword.trim().length() <= 0) {
      String okltxt = Utils.getString(getActivity(), "bt_ok");
      buildAlertDialog(0, getString(R.string.info), getString(R.string.toast_password_empty), okltxt, false).show(getFragmentManager(), "dialog");
      return;
    }

    // Each confirm creates a new single-thread executor that shuts down once its task finishes.
    ExecutorService exec = Executors.newSingleThreadExecutor();
    exec.execute(() -> {
      changePasswordCall(oldPassword, passwordNew, passwordNew);
    });
    exec.shutdown();
  }

  /**
   * Hides the keyboard and closes without contacting the server.
   */
  public void cancelButtonClicked() {
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(binding.oldPassword.getWindowToken(), 0);
    ((AccountActivity) getActivity()).close_password_fragment();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The retained fragment outlives its view, so the binding is dropped here and rebuilt in
    // onCreateView.
    binding = null;
  }

}
