/*
 * Drives the password-recovery screen, where the user answers two security questions passed in the
 * fragment arguments under "q1" and "q2", with the account id under "userid". Tapping the request
 * button checks that both answers are non-blank, shows a progress dialog, then calls the server's
 * forgotPassword on a background executor and posts the JSON result or the network exception back
 * to the main looper. The success alert uses request code 500, and onActivityResult pops the back
 * stack for that code, as the abort button does. The binding exists only between onCreateView and
 * onDestroyView, and initViews must run after inflation.
 */
package com.tordefen.mobile.loginmodule;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.loginmodule.R;
import com.tordefen.mobile.loginmodule.databinding.FragmentForgotPasswordBinding;
import com.tordefen.mobile.shared.logger.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ForgotPasswordFragment extends CobraBaseFragment {
    /**
     * Set in onCreateView and cleared in onDestroyView, so it is non-null only while the view
     * hierarchy exists.
     */
    private FragmentForgotPasswordBinding binding;
    /**
     * The progress dialog currently tracked, or null; showProgressDialog replaces it and
     * dismissProgressDialog clears it.
     */
    private DialogFragment progressDialog;


    /**
     * setRetainInstance(true) keeps this instance across configuration changes, so fields such as
     * progressDialog survive while the view is rebuilt.
     */
    public ForgotPasswordFragment(){
        super();
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToParent is false because the fragment manager attaches the returned root itself.
        binding = FragmentForgotPasswordBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references so the retained fragment does not keep the destroyed hierarchy
        // alive.
        binding = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    /**
     * Styles the top bar with a left-to-right gradient from the gradient colour to the primary
     * colour, then sets up the logo, title, button colours, click listeners and question labels.
     * It requires arguments to be set, because getArguments() is dereferenced directly.
     */
    void initViews() {
        GradientDrawable backgroundGradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{appConfig().getPrimaryColorGradient(), appConfig().getPrimaryColor()});
        binding.topBar.setBackground(backgroundGradient);

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{appConfig().getPrimaryColorGradient(), appConfig().getPrimaryColor()});
        binding.topBar.setBackground(gd);

        //iv_logo_login
        binding.ivLogoLogin.setImageBitmap(appConfig().getAppLogo());
        binding.ivLogoLogin.setAdjustViewBounds(true);
        // A centred logo hides the title and gets fresh wrap-content params centred in the parent;
        // requestLayout on the logo and its parent makes the new params take effect.
        if (appConfig().centerLoginLogo){
            binding.title.setVisibility(View.GONE);
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            p.addRule(RelativeLayout.CENTER_IN_PARENT);
            binding.ivLogoLogin.setLayoutParams(p);
            binding.ivLogoLogin.requestLayout();
            binding.ivLogoLogin.getParent().requestLayout();
        }
        else {
            binding.title.setVisibility(View.VISIBLE);
            binding.title.setTextColor(appConfig().getPrimaryTextColor());
        }

        // The app name is set whether or not the title is visible.
        binding.title.setText(appConfig().appName);
        binding.btRequestPassword.setBgColor(ColorStateList.valueOf(appConfig().getPrimaryColor()));
        binding.btRequestPassword.setContentColor(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
        binding.btRequestPassword.setIconTypeface(appLib.getAppFont());

        binding.btRequestPassword.setOnClickListener(view -> requestPasswordClicked());
        binding.btAbortPassword.setOnClickListener(view -> abortRequestPassword());



        binding.lbQuestion1.setText(this.getArguments().getString("q1"));
        binding.lbQuestion2.setText(this.getArguments().getString("q2"));

        // Runs last so the app font reaches every view under the root, including texts set above.
        applyAppFontToViewGroup(binding.forgotpasswordViewRoot);
    }

    /**
     * Does nothing unless the fragment is resumed; an existing dialog is dismissed first, so only
     * one is tracked, and a null msg falls back to please_wait.
     */
    void showProgressDialog(String msg){
        if (!isResumed())
            return;

        if (progressDialog != null)
            dismissProgressDialog();

        if (msg==null)
            msg = getString(R.string.please_wait);

        progressDialog = this.buildProgressDialog(0, null, msg,
                null,0, false, false);

        progressDialog.show(this.getFragmentManager(), "progressDialog");
    }

    /**
     * Acts only while resumed and only when a dialog is tracked, then forgets the reference.
     */
    void dismissProgressDialog(){
        if (!isResumed())
            return;

        if (progressDialog == null)
            return;
        progressDialog.dismiss();
        progressDialog = null;
    }




    public void abortRequestPassword() {
        getFragmentManager().popBackStack();
    }

    /**
     * Both checks set the same message, so one blank answer or two yield a single alert. For
     * example, answer 1 = "  " trims to length 0, the info alert shows, and no request is sent.
     * Otherwise the progress dialog appears before the network call starts.
     */
    public void requestPasswordClicked() {

        String errors = "";
        if (binding.txtAnswer1.getText().toString().trim().length() ==0){
            errors = getString(R.string.provide_both_answers_msg);
        }

        if (binding.txtAnswer2.getText().toString().trim().length() ==0){
            errors = getString(R.string.provide_both_answers_msg);
        }

        if (errors.length()>0){
            DialogFragment alertDialogFragment = CobraDialogFragment.buildAlertDialog(this, 0, this.getString(R.string.info),
                    errors, true, this.getString(R.string.bt_ok));
            alertDialogFragment.show(getFragmentManager(), "alert");
            return;
        }

        showProgressDialog(getString(R.string.requesting_password));
        requestNewPassword();
    }

    /**
     * Creates a new single-thread executor on each call. On the worker it sends the app language,
     * the "userid" argument, answer 1 trimmed and answer 2 as typed.
     */
    public void requestNewPassword() {

        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {

            // Runs off the main thread; results are posted back through handler because the dialog
            // and view calls need the main thread, and are dropped once the user has left the screen.
            String userid = getArguments().getString("userid");
            try {
                final JSONObject res = CobraServerLibrary.getInstance().forgotPassword(Prefs.getAppPrefs().getAppLanguage(), userid,
                        binding.txtAnswer1.getText().toString().trim(), binding.txtAnswer2.getText().toString());
                Logger.debug("res:" + res);
                handler.post(() -> { if (isAdded()) showForgotPasswordResult(res); });

            } catch (CobraNetworkException e) {
                Logger.error("Error: " + e);

                        handler.post(() -> { if (isAdded()) showForgotPasswordError(e); });
            }

        });
    }

    /**
     * Dismisses the progress dialog and shows the password_sent text with request code 500, which
     * onActivityResult turns into leaving this screen.
     */
    public void showForgotPasswordResult(JSONObject response) {
        dismissProgressDialog();
        String poup_title = getString(R.string.password_sent);
        String msg = "";
        if (response!=null)
            msg =  response.optString("message");

        DialogFragment alertDialogFragment = buildAlertDialog(500, this.getString(R.string.info),
                poup_title, this.getString(android.R.string.ok), false);
        alertDialogFragment.show(getFragmentManager(), "msg");


    }


    /**
     * Error code 401 maps to the wrong_answers alert; any other code shows the exception's own
     * message. Request code 0 keeps the screen open after either alert.
     */
    public void showForgotPasswordError(CobraNetworkException e) {
        dismissProgressDialog();
        if (e.getErrorCode() == 401){
            DialogFragment alertDialogFragment = buildAlertDialog(0, this.getString(R.string.alert),
                    this.getString(R.string.wrong_answers), this.getString(android.R.string.ok), false);
            alertDialogFragment.show(getFragmentManager(), "msg");
            return;
        }

        String msg = e.getMessage();

        DialogFragment alertDialogFragment = buildAlertDialog(0, this.getString(R.string.alert),
                msg, this.getString(android.R.string.ok), false);
        alertDialogFragment.show(getFragmentManager(), "msg");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 500 comes from the success alert; when it reports RESULT_OK the fragment is popped,
        // and any other result goes to the superclass.
        if (requestCode == 500 && resultCode == Activity.RESULT_OK) {
            getFragmentManager().popBackStack();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

}
