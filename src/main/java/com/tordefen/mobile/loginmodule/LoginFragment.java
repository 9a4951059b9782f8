/*
 * Runs the login screen. At each start it chooses between an automatic login (from stored
 * credentials, demo mode or a settings launch) and the manual login panel. Logins run on
 * background executors through the server library, and the returned credentials are stored in
 * Prefs. jumpToPasscode then walks the user through privacy, terms and passcode or biometric
 * checks before resumeProcess picks a device wizard or the navigation module. Dialog and activity
 * outcomes come back through onActivityResult, keyed by the request-code constants. Boolean fields
 * carry decisions between lifecycle callbacks, so onStart acts on flags set by earlier clicks. The
 * screen also hosts two forgot-password flows and a long-press environment selector.
 */
package com.tordefen.mobile.loginmodule;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.KeyboardUtils;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.loginmodule.databinding.FragmentLoginBinding;
import com.tordefen.mobile.shared.logger.Logger;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements BackButtonHandler so that the hosting CobraBaseActivity can route back presses here;
 * onResume registers the handler and backButtonPressed decides whether the press was consumed.
 */
public class LoginFragment extends CobraBaseFragment implements CobraBaseActivity.BackButtonHandler {

    private final static String TAG = "LoginFragment";

    /**
     * onActivityResult tells dialog and activity outcomes apart only by these codes, so every
     * request code in this class must stay distinct from the others.
     */
    private static final int REQUESTCODE_LOGIN_ERROR = 1;
    private static final int REQUESTCODE_USE_PASSCODE = 2;
    private static final int REQUESTCODE_PASSCODE_RESULT = 3;
    private static final int REQUESTCODE_VERSION_ERROR = 4;
    private static final int REQUESTCODE_LOGIN_FAILED_ASK_TO_CONTINUE = 888;
    /**
     * Device type codes passed to launchOBDWizard. resumeProcess and onActivityResult call it with
     * the literals 1 and 2, so OBDTYPE_BT and OBDTYPE_E must keep these values.
     */
    public static final int OBDTYPE_BT = 1;
    public static final int OBDTYPE_E = 2;
    public static final int BFDTYPE = 3;


    /**
     * Request code given to the contract selection dialog through setTargetFragment; the dialog
     * starts the wizard itself instead of returning a result here.
     */
    public static final int OBDE_CONTRACT_SELECTION = 488;


    /**
     * Request codes for the confirm dialogs shown by askEmailForgotPasswordClicked and
     * resumeProcess; their results are handled in onActivityResult.
     */
    private static final int REQUESTCODE_FORGOT_PASSWORD_SMI = 400;
    private static final int REQUESTCODE_ASK_INSTALL_OBD = 500;
    private static final int REQUESTCODE_ASK_INSTALL_OBDE = 501;
    private static final int REQUESTCODE_ASK_INSTALL_BFD = 502;

    /**
     * Set only by demoClicked and cleared when terms or privacy are refused; while true,
     * initCheckUserStatus takes the login branch even without stored credentials.
     */
    private boolean demoMode = false;
    /**
     * True while the in-app forgot-password panel is open; onStart returns before checkUserStatus
     * so that coming back to the fragment does not replace that panel.
     */
    private boolean askingForgotPassword = false;
    /**
     * Read from the "fromsettings" argument on every onStart. It implies userLoggedIn, skips the
     * app-version check, and makes the passcode, biometric and ignore actions finish the activity
     * instead of continuing to the navigation module.
     */
    private boolean isFromSettings = false;
    private boolean userLoggedIn = false;
    /**
     * Set just before the passcode activity is launched. The next onStart clears it and returns
     * early, so the status check does not restart while the passcode result is still on its way to
     * onActivityResult.
     */
    private boolean returnedFromPasscode = false;
    /**
     * True when the user chose to set up a passcode, so any result from the passcode screen
     * continues with resumeProcess. False when an existing code is being verified, where a non-OK
     * result sends the user back to the login panel.
     */
    private boolean acceptInvalidPasscode = false;

    /**
     * Set in onAttach and cleared in onDetach. Code that runs on executors after detach would read
     * null here.
     */
    private Context mContext = null;

    /**
     * View binding owned by this fragment. It is null between onDestroyView and the next
     * onCreateView.
     */
    private FragmentLoginBinding binding ;


    public LoginFragment() {
        // A retained instance keeps these flags across configuration changes; the view is still
        // rebuilt, which is why the binding is recreated in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned root view
        // itself.
        binding = FragmentLoginBinding.inflate(inflater,container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the binding so the retained fragment does not hold the destroyed view hierarchy.
        binding = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    void initViews() {

        // The same left-to-right gradient, from the gradient colour to the primary colour, is used
        // as the background of both the top bar and the root view.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {appConfig().getPrimaryColorGradient(), appConfig().getPrimaryColor()} );
        binding.topBar.setBackground(gd);
        binding.root.setBackground(gd);

        if(!appConfig().getShowLoginTopBar()) {
            binding.topBar.setVisibility(View.GONE);
        }

        // The terms layout starts hidden; showTerms makes it visible only when jumpToPasscode
        // finds the terms not yet accepted.
        binding.loginTermsLayout.setVisibility(View.INVISIBLE);

        binding.bgImageView.setBackgroundColor(appConfig().getDefaultBgColor());

        binding.btVideoTutorial.setText(Utils.getString(appConfig().videoTutorialTitleString, mContext.getApplicationContext()));
        binding.btVideoTutorial.setOnClickListener((view) -> {
            showVideoTutorial();
        });

        binding.btForgotPassword.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.grey_300)));

        // OR-ing in the underline flag keeps the paint flags the button already has.
        binding.btForgotPassword.setPaintFlags(binding.btForgotPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );

        binding.btForgotPassword.setOnClickListener( view -> forgotPasswordClicked());


        binding.btCancelForgotPassword.setOnClickListener(view -> cancelForgotPasswordClicked());

        binding.btDemo.setOnClickListener(view -> demoClicked());

        binding.btweb.setBgColor(ColorStateList.valueOf(appConfig().getAccentColorDark()));
        binding.btweb.setContentColor(ColorStateList.valueOf(appConfig().getAccentTextColor()));
        binding.btweb.setOnClickListener(view -> btWebClicked());
        // An empty tutorial URL in the configuration hides the tutorial button, so
        // showVideoTutorial is only reachable when a URL is set.
        if (appConfig().videoTutorialUrlString.isEmpty()) {
            binding.btVideoTutorial.setVisibility(View.GONE);
        }


        if(appConfig().useAppLogoIcon) {
            binding.ivLogoLogin.setImageBitmap(appConfig().getAppLogoIcon());
        } else {
            binding.ivLogoLogin.setImageBitmap( appConfig().getAppLogo());
        }
        binding.ivLogoLogin.setAdjustViewBounds(true);

        // A centred logo replaces the image's layout params with new wrap-content params holding
        // only CENTER_IN_PARENT, so any rules from the layout file are dropped. Layout is then
        // requested on both the image and its parent so the new params take effect.
        if(appConfig().centerLoginLogo) {
            binding.title.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            binding.ivLogoLogin.setLayoutParams(params);
            binding.ivLogoLogin.requestLayout();
            ((View)binding.ivLogoLogin.getParent()).requestLayout(); //force a layout request
        } else {
            binding.title.setVisibility(View.VISIBLE);
            binding.title.setTextColor(appConfig().getPrimaryTextColor());
            binding.title.setText(appConfig().appName);
        }


        // One icon font, fetched from the CobraAppLib singleton, is shared as the icon typeface of
        // the login, forgot-password, terms and privacy buttons.
        Typeface face = CobraAppLib.getInstance(null).getAppIconsFont();

        binding.btAskEmailForgotPassword.setBgColor(ColorStateList.valueOf(appConfig().getPrimaryColor()));
        binding.btAskEmailForgotPassword.setContentColor(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
        binding.btAskEmailForgotPassword.setIconTypeface(face);
        binding.btAskEmailForgotPassword.setOnClickListener(view -> askEmailForgotPasswordClicked());

        binding.btLogin.setBgColor(ColorStateList.valueOf(appConfig().getPrimaryColor()));
        binding.btLogin.setContentColor(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
        binding.btLogin.setIconTypeface(face);
        binding.btLogin.setTypeface(appLib.getAppFontBold());
        binding.btLogin.setOnClickListener(view -> loginClicked());
        // Returning true consumes the long press, so no normal click (and so no login) follows it.
        // loginLongClicked does nothing unless environment selection is enabled.
        binding.btLogin.setOnLongClickListener(view -> {
            loginLongClicked();
            return true;
        });
        binding.ignoreButton.setContentColor(ColorStateList.valueOf(appConfig().getDefaultTextColor()));
        binding.ignoreButton.setOnClickListener(view -> ignorePasscodeClicked());
        // The biometric button also shows when biometrics are supported but none are enrolled,
        // because showBiometricPrompt then sends the user to enrollment settings.
        binding.biometricButton.setVisibility(isBiometricAvailable() ? View.VISIBLE : View.GONE);
        binding.biometricButton.setOnClickListener((view) -> onBiometricButtonClick());

        binding.btAcceptTerms.setBgColor(ColorStateList.valueOf(appConfig().getPrimaryColor()));
        binding.btAcceptTerms.setContentColor(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
        binding.btAcceptTerms.setIconTypeface(face);
        binding.btAcceptTerms.setOnClickListener(view -> termsAccepted());

        binding.btRefuseTerms.setBgColor(ColorStateList.valueOf(appConfig().getAccentColorDark()));
        binding.btRefuseTerms.setContentColor(ColorStateList.valueOf(appConfig().getAccentTextColor()));
        binding.btRefuseTerms.setIconTypeface(face);
        binding.btRefuseTerms.setOnClickListener(view -> termsRefused());

        binding.btAcceptPrivacy.setBgColor(ColorStateList.valueOf(appConfig().getPrimaryColor()));
        binding.btAcceptPrivacy.setContentColor(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
        binding.btAcceptPrivacy.setIconTypeface(face);
        binding.btAcceptPrivacy.setOnClickListener(view -> privacyAccepted());

        binding.btRefusePrivacy.setBgColor(ColorStateList.valueOf(appConfig().getAccentColorDark()));
        binding.btRefusePrivacy.setContentColor(ColorStateList.valueOf(appConfig().getAccentTextColor()));
        binding.btRefusePrivacy.setIconTypeface(face);
        binding.btRefusePrivacy.setOnClickListener(view -> privacyRefused());



        binding.pinButton.setOnClickListener(view -> setPasscodeClicked());

        binding.chkShowPwd.setOnClickListener(view -> showPasswordclicked());
        try {
            // The "env" label stored by the environment selector is added to the version text,
            // giving e.g. "V 2.1 B57 TEST". When no environment was ever chosen the label is
            // empty.
            SharedPreferences sp = mContext.getApplicationContext().getSharedPreferences("env_prefs", Context.MODE_PRIVATE);
            String appenv = sp.getString("env", "");
            binding.txtVersion.setText(
                    "V " +
                            mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName +
                            " B" + mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode + " " + appenv
                    );
            // These visibility toggles sit inside the try, so if the package lookup throws
            // NameNotFoundException they are skipped along with the version text.
            if(appConfig().hideDemoButton) {
                binding.btDemo.setVisibility(View.GONE);
            }
            if(appConfig().customerWebActive) {
                binding.btweb.setVisibility(View.VISIBLE);
            }
            if(appConfig().hideVersionString) {
                binding.txtVersion.setVisibility(View.GONE);
            }
            
        }catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, e, "Error");
        }

        // Applied after every view is set up, so each text view under the root gets the app font.
        applyAppFontToViewGroup(binding.loginViewRoot);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity is asked for its back handler again on each resume, because an activity
        // started from here may have set its own handler meanwhile.
        Logger.debug(TAG, "Login resumed, returnedFromPasscode="+returnedFromPasscode);
        ((CobraBaseActivity)getActivity()).setBackButtonHandler(this);
        // Reapplies the password input type from the checkbox state, which may have been restored
        // while the field was reset.
        showPasswordclicked();
    }

    public void onStart() {
        super.onStart();

        // Arguments are read on every start, so a settings launch marks the user as logged in
        // before any status check runs.
        if(getArguments() != null) {
            isFromSettings = getArguments().getBoolean("fromsettings");
            if(isFromSettings) {
                userLoggedIn = true;
            }
        }

        Logger.debug(TAG, "Login restarted, returnedFromPasscode="+returnedFromPasscode);
        // Coming back from the passcode activity consumes the flag and skips the whole start flow;
        // onActivityResult continues from there. Settings launches still go through the flow.
        if(returnedFromPasscode && !isFromSettings) {
            returnedFromPasscode = false;
            return;
        }

        // Load the terms of use text
        try {
            int termResId;
            String termsKey = appConfig().termsKey;
            // Looks up the terms string by the configured key name. getIdentifier returns 0 when
            // no such resource exists, so an unknown key falls back to "terms".
            if (termsKey != null && termsKey.length() > 0) {
                termResId = getResources().getIdentifier(termsKey, "string", mContext.getApplicationContext().getPackageName());
                if (termResId == 0) {
                    termResId = getResources().getIdentifier("terms", "string", mContext.getApplicationContext().getPackageName());
                }
            } else {
                termResId = getResources().getIdentifier("terms", "string", mContext.getApplicationContext().getPackageName());
            }


            // The case-insensitive pattern with \s+ also matches line breaks or repeated spaces
            // between the words, and each match is replaced with the configured app name. If
            // neither lookup finds a resource, getString throws; the catch below logs it and
            // leaves the text unchanged.
            String finalterms = getString(termResId).replaceAll("(?i)MY\\s+CONNECTED\\s+CAR", appConfig().appName);
            binding.txtTerms.setText(finalterms);

        } catch (Exception e) {
            Logger.error(TAG, e, "Error");
        }



        // Both consent/passcode panels are hidden before the status check, so only the step that
        // checkUserStatus leads to becomes visible.
        binding.loginTermsLayout.setVisibility(View.INVISIBLE);
        binding.askPasscodePanel.setVisibility(View.INVISIBLE);

        if(this.askingForgotPassword) {
            //Stop here
            return;
        }

        // Reached on each start that was not a passcode return or an open forgot-password panel.
        checkUserStatus();

    }


    public void onStop() {
        super.onStop();
    }

    /**
     * Performs a blocking server call and is run only from checkUserStatus's executor. It returns
     * false only when the server gives a minimum version above this build's versionCode. A null
     * response, a missing key (optInt default 0) or any exception lets the app continue. Example:
     * minimumAppVersion 120 with versionCode 118 shows the version error and returns false.
     */
    public boolean checkAppVersion() {

        try {
            JSONObject resp = appLib.getServerLib().getMinAppVersion();
            if(resp == null) { return true; }
            long minVersion = resp.optInt("minimumAppVersion", 0);
            long appvn = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
            if(minVersion > appvn) {
                //Show new version error
                showVersionError();
                return false;
            }

        } catch (Exception ex) {
            Logger.error("Error: " + ex);

        }
        return true;
    }

    /**
     * Each call starts a new single-thread executor for the version check. If the version is too
     * old the flow stops there, and the version dialog's result later sends the user to the store.
     */
    void checkUserStatus() {

        Executors.newSingleThreadExecutor().execute( () -> {
            boolean versionOk = true;
            if(!isFromSettings) {
                versionOk = checkAppVersion();
            }
            // The Firebase token request follows the version check. initCheckUserStatus runs
            // whether or not the token was obtained; a failed request leaves any previously stored
            // token in place. Task listeners added without an executor run on the main thread.
            if(!versionOk) { return; }

            //Get Firebase token
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    String FMC = task.getResult();
                    AppConfiguration.setFirebaseToken(FMC);
                }
                initCheckUserStatus();
            });
        });
    }

    /**
     * Credentials count as stored only when both username and password are non-null. With stored
     * credentials, demo mode or a settings launch, the user is logged in automatically if this
     * fragment has not yet done so; otherwise the flow goes straight to the privacy, terms and
     * passcode gates. Otherwise the manual login panel is shown.
     */
    private void initCheckUserStatus() {
        Prefs prefs = Prefs.getAppPrefs();
        boolean loggedIn =  (prefs.getUsername() != null && prefs.getPassword() != null );

        if(demoMode || loggedIn || isFromSettings) {

            Logger.debug(TAG, "user logged in:"+userLoggedIn);
            if (!userLoggedIn) {
                // The server library is configured in non-demo mode with any network allowed
                // before the automatic login with stored credentials.
                appLib.getServerLib().configure(mContext.getApplicationContext(), false, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);
                performLogin(prefs.getUsername(), prefs.getPassword());
            } else {
                //User already logged in, proceed
                //Check if TnC + Privacy accepted
                if (jumpToPasscode()) { return; }
                resumeProcess();
            }
        } else {
            showLoginPanel();

        }
    }


    /**
     * Shows the progress dialog and hides the keyboard on the calling thread, then logs in on a
     * new executor. On success the credentials returned by the server replace the stored ones when
     * they differ. The flow then continues through the consent and passcode gates, unless the
     * fragment is no longer resumed.
     */
    void performLogin(String user, String pwd) {
        showProgressDialog(0, getString(R.string.loggin_in));
        KeyboardUtils.hideKeyboard(getActivity(), binding.txtPassword);
        //Do Login

        Executors.newSingleThreadExecutor().execute( () -> {


            try {

                // The last argument passes the Firebase token obtained in checkUserStatus along
                // with the login request.
                com.tordefen.mobile.cobraserverlibrary.models.User userObj = appLib.getServerLib().loginUser(user, pwd, true, AppConfiguration.getFirebaseFMC());
                //Store the credentials unless in demo mode
                if(!appLib.getServerLib().isDemoMode()) {
                    Prefs prefs = Prefs.getAppPrefs();
                    if(!userObj.getUser().equals(prefs.getUsername()) || !userObj.getPassword().equals(prefs.getPassword())) {
                        //Credentials changed, update them
                        prefs.setUsername(userObj.getUser());
                        prefs.setPassword(userObj.getPassword());
                    }
                    // save runs after every non-demo login, even when the credentials did not
                    // change.
                    prefs.save();

                }

                // If the user left the screen during the request, the credentials stay stored but
                // no UI step runs; the next onStart starts the status check again.
                if (!isResumed()) {
                    return;
                }

                dismissDefaultProgressDialog();

                // Marks this fragment as logged in so later status checks skip a second server
                // login.
                userLoggedIn = true;

                //On done, check if there is a security code defined and launch pin code check, if it is not defined go to next step
                if (!jumpToPasscode()) {
                    resumeProcess();
                }
            } catch (Exception ex) {
                // On failure with stored credentials, the outcome depends on the error. A network
                // error with a 4xx code is a rejected login and gets the normal error. Having no
                // contracts gives the no-contract error. Any other network error or other
                // exception offers retry, abort or continue offline, which onActivityResult
                // handles under REQUESTCODE_LOGIN_FAILED_ASK_TO_CONTINUE.
                Logger.error(TAG, ex, "Error");
                Logger.error(TAG, ex, "Error");
                //Check if offline available:
                if (Prefs.getAppPrefs().getUsername() != null && Prefs.getAppPrefs().getPassword() != null) {
                    //Offline available
                    dismissDefaultProgressDialog();
                    // Checked after the progress dialog is dismissed, so the dialog does not stay
                    // up when the fragment is gone.
                    if(!isResumed() || getActivity() == null) {return;}
                    if (ex instanceof CobraNetworkException) {
                        CobraNetworkException cb = (CobraNetworkException) ex;
                        if (cb.getErrorCode() >= 400 && cb.getErrorCode() < 500) {
                            //login failed, handle as usual
                            showLoginError(ex);
                            return;
                        } else if (appLib.getContractsCount() == 0) {
                            showLoginError(new Exception(getString(R.string.login_no_activated_contract)));
                            return;
                        } else {
                            //Show alert with offline info
                            CobraDialogFragment.build(this, REQUESTCODE_LOGIN_FAILED_ASK_TO_CONTINUE,
                                    getString(R.string.info), cb.getMessage(), false, false, false, 0,
                                    getString(R.string.bt_try_again), getString(R.string.login_bt_abort), getString(R.string.login_bt_continue_offline))
                                    .show(getFragmentManager(), "ask_login_error_continue");
                            // Example: a network error with code 503 and at least one cached
                            // contract reaches this dialog, whose text is the server message.
                            return;
                        }
                    } else {
                        CobraDialogFragment.build(this, REQUESTCODE_LOGIN_FAILED_ASK_TO_CONTINUE,
                                getString(R.string.info), getString(R.string.server_connection_error), false, false, false, 0,
                                getString(R.string.bt_try_again), getString(R.string.login_bt_abort), getString(R.string.login_bt_continue_offline))
                                .show(getFragmentManager(), "ask_login_error_continue");
                        return;
                    }
                }
                // Without stored credentials there is no offline option, so any failure goes
                // straight to the login error.
                dismissDefaultProgressDialog();
                showLoginError(ex);
            }
        });

    }

    /**
     * The resumed check runs before the post, on the caller's thread. A null message falls back to
     * toString(). Any text containing "java" or "xception" is replaced by the generic connection
     * error, so class names are not shown; for example "java.net.SocketTimeoutException: timeout"
     * becomes the connection error. A network error whose code string equals the suspended code
     * resource is shown with the suspended-account text instead. The dialog result returns to the
     * login panel through onActivityResult.
     */
    void showLoginError(Exception error) {
        if(!isResumed()) {return;}
        new Handler(Looper.getMainLooper()).post(() -> {
            String msg = error.getMessage();
            if(msg == null) {msg = error.toString();}
            if(msg == null || msg.contains("java") || msg.contains("xception")) {
                msg = getString(R.string.server_connection_error);
            } else if(error instanceof CobraNetworkException) {
                CobraNetworkException e = (CobraNetworkException)error;
                String errcode = e.getErrCodeStr();
                if(getString(R.string.error_login_failed_suspended_code).equals(errcode)) {
                    msg = getString(R.string.error_login_failed_suspended);
                }
            }
            buildAlertDialog(REQUESTCODE_LOGIN_ERROR, getString(R.string.alert), getString(R.string.login_error_message, msg), getString(android.R.string.ok), true).show(getFragmentManager(), "login_failed_dialog");
        });

    }

    /**
     * The dialog's result is handled in onActivityResult, which opens the store page and finishes
     * the activity.
     */
    void showVersionError() {
        if (!isResumed()) {return;}
        new Handler(Looper.getMainLooper()).post( () -> {
            buildAlertDialog(REQUESTCODE_VERSION_ERROR, getString(R.string.alert), getString(R.string.old_app_error_message), getString(android.R.string.ok), true).show(getFragmentManager(), "appversion_dialog");
        });
    }





    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Logger.debug(TAG, "Login onActivityResult:"+requestCode+", "+resultCode);

        // The store listing uses storeAppId when configured, otherwise this package name. The
        // market scheme is tried first, and the https store page is opened when no app handles it.
        // The activity finishes in both cases, so an outdated build cannot go on to log in.
        if(requestCode == REQUESTCODE_VERSION_ERROR) {
            String myPackageName = mContext.getPackageName();
            if(appConfig().storeAppId != null) {
                myPackageName = appConfig().storeAppId;
            }
            Intent intent;
            try {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+myPackageName));
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException anfe) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+myPackageName));
                startActivity(intent);
            }
            getActivity().finish();
        } else if(requestCode == REQUESTCODE_ASK_INSTALL_OBD) {
            // OK starts the wizard. RESULT_FIRST_USER, the third choice, stores a flag that makes
            // resumeProcess stop asking. Any other result just continues to navigation.
            if(resultCode == Activity.RESULT_OK) {
                launchOBDWizard(1);

            } else {
                if(resultCode == Activity.RESULT_FIRST_USER) {
                    Logger.debug(TAG, "Selected never ask again");
                    Prefs.getAppPrefs().setBoolean("askedConfigureOBD", true).save();
                }
                //Continue
                launchNavigationModule();
            }

        } else if(requestCode == REQUESTCODE_ASK_INSTALL_OBDE) {
            // Same handling as the type-1 dialog, but for type 2 and its own "asked" flag.
            if(resultCode == Activity.RESULT_OK) {
                launchOBDWizard(2);
            } else {
                if(resultCode == Activity.RESULT_FIRST_USER) {
                    Logger.debug(TAG, "Selected never ask again");
                    Prefs.getAppPrefs().setBoolean("askedConfigureOBDE", true).save();
                }
                //Continue
                launchNavigationModule();
            }
        } else if(requestCode == REQUESTCODE_ASK_INSTALL_BFD) {
            // Same handling for the BFD type, using the BFDTYPE constant and its own "asked" flag.
            if(resultCode == Activity.RESULT_OK) {
                launchOBDWizard(BFDTYPE);
            } else {
                if(resultCode == Activity.RESULT_FIRST_USER) {
                    Logger.debug("Selected never ask again");
                    Prefs.getAppPrefs().setBoolean("askedConfigureBFD", true).save();
                }
                //Continue
                launchNavigationModule();
            }

        }  else if(requestCode == REQUESTCODE_FORGOT_PASSWORD_SMI) {
            // Only confirmation starts the request; a cancel leaves the screen as it is, with
            // askingForgotPassword already cleared.
            if(resultCode == Activity.RESULT_OK) {
                Logger.debug(TAG, "confirmed forgot password smi");
                showProgressDialog(0, null);
                doForgotPasswordSMI();
            }
        }else if(requestCode == REQUESTCODE_LOGIN_ERROR) {

            showLoginPanel();

        } else if(requestCode == REQUESTCODE_PASSCODE_RESULT) {
            // Example: when an existing passcode is verified (acceptInvalidPasscode false) and the
            // user backs out, the password field is cleared and the login panel returns. After the
            // user chose to set a passcode, any result continues.
            if(resultCode != Activity.RESULT_OK && !acceptInvalidPasscode) {
                binding.txtPassword.setText("");
                showLoginPanel();
            } else {
                resumeProcess();
            }
        } else if(requestCode == REQUESTCODE_LOGIN_FAILED_ASK_TO_CONTINUE) {
            // Retry uses the stored credentials, which are known to exist because the offline
            // dialog is only offered when they are present.
            if(resultCode == Activity.RESULT_OK) {
                //Retry
                performLogin(Prefs.getAppPrefs().getUsername(), Prefs.getAppPrefs().getPassword());
            } else if(resultCode == Activity.RESULT_CANCELED) {
                showLoginPanel();
            } else {
                //Use offline
                startOffline();
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Posts to the main thread. Continuing offline depends only on the server library having a
     * cached user. If one exists, the flow goes through the same consent and passcode gates as a
     * successful login. If not, the error dialog's result brings back the login panel.
     */
    public void startOffline() {
        new Handler(Looper.getMainLooper()).post( ()-> {
            if(appLib.getServerLib().getCachedUser() != null) {
                //All good, proceed
                userLoggedIn = true;
                if(!jumpToPasscode()) {
                    resumeProcess();
                }
            } else {
                buildAlertDialog(REQUESTCODE_LOGIN_ERROR, getString(R.string.alert), getString(R.string.login_offline_login_error), getString(android.R.string.ok), true).show(getFragmentManager(), "login_failed_dialog");
            }
        });
    }


    /**
     * Posts to the main thread. With zero contracts the no-contract error is shown and nothing is
     * launched. Otherwise the configured navigation module's activity starts with a fade and this
     * activity finishes, so back does not return to login. A lookup or launch failure is only
     * logged.
     */
    void launchNavigationModule() {
        //Start Navigation module
        new Handler(Looper.getMainLooper()).post( () -> {

            int numContracts = appLib.getContractsCount();

            Log.d(TAG, "numContracts:" + numContracts);

            if(numContracts == 0) {
                showLoginError(new Exception(getString(R.string.login_no_activated_contract)));
                return;
            }

            Logger.error("Launching navigation module from login");
            // The resumed check comes after the contract check, so a fragment that left the screen
            // launches nothing.
            if(!isResumed() || isRemoving()) {return;}
            String nmodule = appConfig().getNavigationModuleName();
            try {
                CobraUIModule module = appLib.getModuleWithName(nmodule);
                startActivity(new Intent(getActivity(), module.getActivityClass()));
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                getActivity().finish();
            } catch (Exception ex) {
                Logger.error("Error launching Navigation Module", ex);
            }
        });
    }

    /**
     * The username is read from the forgot-password field on the worker thread. Either the server
     * response or the caught exception is handed, as a plain Object, to completeForgotPasswordSMI.
     */
    public void doForgotPasswordSMI() {
        Executors.newSingleThreadExecutor().execute( () -> {
            try {
                String username = binding.txtUsernameForgotPassword.getText().toString();
                Object resp = CobraServerLibrary.getInstance().forgotPasswordSMI( Prefs.getAppPrefs().getAppLanguage(), username);
                completeForgotPasswordSMI(resp);
            } catch (Exception e) {
                Logger.error(TAG, e, "Error");
                completeForgotPasswordSMI(e);
            }
        });
    }

    /**
     * Dismisses the progress dialog before the resumed check, so it is cleared even when no
     * message follows. A null response or an exception gives an error. A JSON response is read
     * either as a "customer" success message or as an "errorList.error" entry, which may be an
     * array (its first element is used) or a single object. A "{0}" found after the first
     * character is replaced by the entered username, e.g. "Mail sent to {0}" with user1 becomes
     * "Mail sent to user1".
     */
    public void completeForgotPasswordSMI(Object response) {
        new Handler(Looper.getMainLooper()).post(() -> {
            dismissDefaultProgressDialog();
            Logger.debug(TAG, "forgotPwdSMI resp:"+response);
            if(!isResumed()) {return;}
            if(response == null || response instanceof Exception) {
                //Check error seems to have ({0} replacement missing
                Exception e = (Exception)response;
                String message = getString(R.string.server_connection_error);
                // A null response is turned into an empty exception so the checks below can run;
                // it then keeps the generic connection message.
                if(e == null) { e = new Exception();}
                if(e.getMessage() != null) {
                    // Only network errors with a message show the server text; any other exception
                    // keeps the generic connection message.
                    if (e instanceof CobraNetworkException) {
                        message = e.getMessage();
                        if(message != null && message.indexOf("{0}") > 0) {
                            message = message.replace("{0}", binding.txtUsernameForgotPassword.getText().toString());
                        }
                    }
                }
                buildAlertDialog(0, getString(R.string.alert), message, getString(android.R.string.ok), false).show(getFragmentManager(), "msg");
            } else {
                //Check for success or error
                JSONObject res = (JSONObject)response;
                if(res.has("customer")) {

                    String message = res.optJSONObject("customer").optString("message");
                    if(message != null && message.indexOf("{0}") > 0) {
                        //Seems there is something wrong with server, replace missing part
                        message = message.replace("{0}", binding.txtUsernameForgotPassword.getText().toString());

                    }
                    buildAlertDialog(0, getString(R.string.info), message, getString(android.R.string.ok), false).show(getFragmentManager(), "msg");
                } else {
                    // A missing or non-object errorList leaves err null, which leads to the
                    // invalid-response alert below.
                    Object err = res.optJSONObject("errorList") != null ? res.optJSONObject("errorList").opt("error") : null;
                    JSONObject jerr = null;
                    if(err instanceof JSONArray) {
                        JSONArray  errArray = (JSONArray)err;
                        jerr = errArray.optJSONObject(0);
                    } else if (err instanceof JSONObject) {
                        jerr = (JSONObject)err;
                    }
                    if(jerr != null) {
                        String message = jerr.optString("message");
                        if(message != null && message.indexOf("{0}") > 0) {
                            message = message.replace("{0}", binding.txtUsernameForgotPassword.getText().toString());
                        }
                        buildAlertDialog(0, getString(R.string.alert), message, getString(android.R.string.ok), false).show(getFragmentManager(), "msg");

                    } else {
                        buildAlertDialog(0, getString(R.string.alert), getString(R.string.unable_to_recover_password_invalid_server_response), getString(android.R.string.ok), false).show(getFragmentManager(), "msg");
                    }
                }
            }

        });

    }

    /**
     * A static nested dialog, so the framework can recreate it from its arguments. "items" holds
     * the row labels and "itemsIndexes" holds the matching contract indexes in the same order. A
     * tap saves the chosen contract as current, starts the wizard module through the target
     * fragment's appLib, and finishes the activity.
     */
    public static class OBDEContractSelectionDialog extends AppCompatDialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            AlertDialog.Builder builder =  new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.select_obde_contract_title));
            builder.setItems(getArguments().getStringArray("items"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final int[] indexes = getArguments().getIntArray("itemsIndexes");
                    // which is the tapped row, and indexes maps it back to the contract's position
                    // in the user's contract list.
                    Prefs.getAppPrefs().setCurrrentContractIndex(indexes[which]).save();
                    //Continue, call the first part of the OBDConfiguration Wizard

                    try {
                        CobraUIModule module = ((CobraBaseFragment)getTargetFragment()).appLib.getModuleWithName("OBDWizardModule");
                        Intent intent = new Intent(getActivity(), module.getActivityClass());
                        intent.putExtra("mode_wizard", true);
                        intent.putExtra("from_login", true);
                        startActivity(intent);
                        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        getActivity().finish();
                    } catch (Exception ex) {
                        Logger.error("Error launching Navigation Module", ex);
                    }
                }
            });
            return builder.create();
        }
    }

    /**
     * Runs after a 500 ms delay and checks the fragment state after that delay. The stored
     * username is filled in only when the field is empty, so text the user typed is kept. The
     * fade-in runs only when the panel is not already visible, so it does not replay.
     */
    void showLoginPanel() {
        new Handler(Looper.getMainLooper()).postDelayed(()-> {
            if(!isResumed() || isRemoving()) {return;}

            binding.title.setText(appConfig().appName);
            CharSequence currUsername = binding.txtUsername.getText();
            boolean userEmpty = (currUsername == null || currUsername.length() == 0);
            if(userEmpty) {
                Prefs prefs = Prefs.getAppPrefs();
                if(prefs.getUsername() != null && prefs.getUsername().length() > 0) {
                    binding.txtUsername.setText(prefs.getUsername());
                }
            }
            if(binding.loginPanel.getVisibility() != View.VISIBLE) {
                Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
                binding.loginPanel.setVisibility(View.VISIBLE);
                binding.loginPanel.startAnimation(anim);
            }

        }, 500);

    }

    /**
     * Posts to the main thread and chooses which contract becomes current before starting the
     * wizard. Type 1 takes the first contract with a non-empty pinCode and stops looking. Types 2
     * and 3 collect the indexes of contracts with the listed product codes. With several matches
     * the selection dialog takes over; with none, the current contract index is left as it was.
     */
    void launchOBDWizard(int type) {

        //Start OBD wizard
        Logger.error("Launching obd wizard from login");

        new Handler(Looper.getMainLooper()).post( () -> {

            //Collect the contracts matching the device type
            ArrayList<Contract> contracts = appLib.getServerLib().getUser().getContracts();
            // Stays empty for type 1 because that branch saves its choice directly and breaks, so
            // type 1 goes straight to the launch below.
            ArrayList<Integer> validContracts = new ArrayList<>();
            if(contracts != null) {
                for (int i = 0; i < contracts.size(); i++) {
                    Contract ct = contracts.get(i);
                    if (type == OBDTYPE_BT  && ct.pinCode != null && ct.pinCode.length() > 0) {
                        //In case of multiple, several options
                        Prefs.getAppPrefs().setCurrrentContractIndex(i).save();
                        break;
                    } else if (type == OBDTYPE_E && (
                            "2031".equals(ct.productCode) ||
                            "2033".equals(ct.productCode) ||
                            "2035".equals(ct.productCode) ||
                            "2037".equals(ct.productCode)
                    )) {
                        validContracts.add(i);
                    } else if(type == BFDTYPE && ("2510".equals(ct.productCode) || "2515".equals(ct.productCode))) {
                        validContracts.add(i);
                    }
                }
            }


            // Example: type 2 with matches at indexes 0 and 2 gives [0, 2], so the selection
            // dialog is shown and returns here without launching.
            if(validContracts.size() > 1) {
                showOBDEContractSelection(validContracts);
                //Ask to select a contract and then continue with the wizard
                return;
            } else if(validContracts.size() == 1) {
                Prefs.getAppPrefs().setCurrrentContractIndex(validContracts.get(0)).save();
            }

            // Checked only before the launch; the selection dialog above is shown without this
            // check.
            if(!isResumed() || isRemoving()) {return;}
            String moduleName = "OBDWizardModule";
            // Start the OBD Wizard Module
            try {
                CobraUIModule module = appLib.getModuleWithName(moduleName);
                Intent intent = new Intent(getActivity(), module.getActivityClass());
                intent.putExtra("mode_wizard", true);
                intent.putExtra("from_login", true);
                startActivity(intent);
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                getActivity().finish();
            } catch (Exception ex) {
                Logger.error("Error launching Navigation Module", ex);
            }
        });
    }


    public void showOBDEContractSelection(ArrayList<Integer> validContracts) {

        //Show contract selection dialog
        OBDEContractSelectionDialog db = new OBDEContractSelectionDialog();
        // Collected contract indexes are turned into parallel label and index arrays. Example: [0,
        // 2] gives indexes {0, 2}, and tapping the second row saves contract 2. Labels read "maker
        // model - plate (serial)". The target fragment gives the dialog access to appLib.
        db.setRetainInstance(true);
        Bundle args =  new Bundle();
        ArrayList<com.tordefen.mobile.cobraserverlibrary.models.Contract> contracts = appLib.getServerLib().getUser().getContracts();

        String[] items = new String[validContracts.size()];
        int[] indexes = new int[validContracts.size()];
        for(int i=0; i<validContracts.size(); i++) {
            com.tordefen.mobile.cobraserverlibrary.models.Contract c = contracts.get(validContracts.get(i));
            items[i] =  c.asset.maker + " " + c.asset.model + " - " + c.asset.plateNumber + " ("+c.serialNumber+")";
            indexes[i] = validContracts.get(i);
        }
        args.putStringArray("items", items);
        args.putIntArray("itemsIndexes", indexes);
        db.setArguments(args);
        db.setTargetFragment(this, OBDE_CONTRACT_SELECTION);
        db.show(getFragmentManager(), "OBDESEL");
    }

    /**
     * With token authentication, a browser opens a URL built from a template: {country} becomes
     * the upper-case locale country, {lang} the locale language, and the URL-encoded login
     * username is appended. For example, locale it_IT fills IT and it. Otherwise the in-app panel
     * asking for the username opens, and askingForgotPassword makes onStart leave it in place.
     */
    void forgotPasswordClicked() {
        Logger.debug(TAG, "Forgot Password clicked");
        if(CobraServerLibrary.getInstance().useTokenAuth) {
            String url = CobraServerLibrary.getInstance().iamForgotPasswordUrl
                    .replace("{country}", getContext().getResources().getConfiguration().locale.getCountry().toUpperCase())
                    .replace("{lang}", getContext().getResources().getConfiguration().locale.getLanguage());
            url += URLEncoder.encode(binding.txtUsername.getText().toString());
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);

        } else {
            askingForgotPassword = true;
            binding.loginPanel.setVisibility(View.INVISIBLE);
            binding.askEmailForgotPassword.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The configured value is resolved through Utils.getString before being opened as a URL, so
     * the config holds a string key rather than the address itself.
     */
    void showVideoTutorial() {
        //Open web browser to video
        String url = Utils.getString(appConfig().videoTutorialUrlString, mContext.getApplicationContext());
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Posts to the main thread; the panel becomes invisible only when the animation ends.
     */
    void hideLoginPanel() {
        new Handler(Looper.getMainLooper()).post( ()-> {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    binding.loginPanel.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            binding.loginPanel.startAnimation(anim);

        });
    }


    void btWebClicked() {
        String url = appConfig().customerWebURL;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }


    /**
     * Usernames shorter than 4 characters only get an alert, and the panel stays open. Otherwise
     * the forgot-password flag is cleared. An entry containing "@" asks for confirmation of the
     * emailed-reset flow, whose result arrives under REQUESTCODE_FORGOT_PASSWORD_SMI. Any other
     * entry fetches security questions behind a progress dialog.
     */
    void askEmailForgotPasswordClicked() {
        Logger.debug(TAG, "Ask email Forgot Password clicked");
        String username = binding.txtUsernameForgotPassword.getText().toString();

        if(username.length() < 4) {
            buildAlertDialog(0, getString(R.string.alert), getString(R.string.provide_user), getString(android.R.string.ok), true).show(getFragmentManager(), "msg");
            return;
        }


        askingForgotPassword = false;

        if(username.indexOf("@") >= 0) {
            //This should be an SMI Ask Password email
            buildConfirmDialog(REQUESTCODE_FORGOT_PASSWORD_SMI, getString(R.string.info), getString(R.string.confirm_forgot_password_smi)+"\n"+username, getString(android.R.string.ok), getString(android.R.string.cancel), null, false).show(getFragmentManager(), "confirm");

        } else {
            //retrieve security questions
            showProgressDialog(0, null);
            retrieveSecurityQuestions();
        }
    }

    /**
     * Running the status check again after closing the panel either shows the login panel or logs
     * in automatically with stored credentials.
     */
    void cancelForgotPasswordClicked() {
        binding.askEmailForgotPassword.setVisibility(View.GONE);
        askingForgotPassword = false;
        checkUserStatus();
    }

    void loginClicked() {
        Logger.debug(TAG, "btLogin clicked");
        performLoginClicked();
    }


    /**
     * The context kept here is used for the package manager, application context and preferences
     * throughout the class.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    /**
     * Runs on a new executor. Empty username or password shows an alert and stops. Otherwise the
     * app is reset and the terms flag, security code and biometric flag are cleared, so a manual
     * login goes through the terms and passcode setup again. Errors during the reset are logged,
     * and the login goes ahead anyway.
     */
    void performLoginClicked() {
        Executors.newSingleThreadExecutor().execute( () -> {
            String username = binding.txtUsername.getText().toString();
            String password = binding.txtPassword.getText().toString();

            if (username.length() == 0 || password.length() == 0) {
                // Without a fragment manager the alert cannot be shown, so the click is dropped.
                if (getFragmentManager() == null) { return; }
                buildAlertDialog(0, getString(R.string.alert), getString(R.string.provide_user_pwd), getString(android.R.string.ok), true).show(
                        getFragmentManager(), "msg");
                return;
            }
            try {
                appLib.resetApp();
                Prefs.getAppPrefs().setTermsAccepted(false);
                Prefs.getAppPrefs().setSecurityCode(null);
                Prefs.getAppPrefs().setBiometricEnabled(false);
                Prefs.getAppPrefs().save();
            } catch (Exception ex) {
                Logger.error(TAG, ex, "Error");
            }

            //Save to Prefs
            Prefs.getAppPrefs().setCurrrentContractIndex(0).save();

            // The server library is switched to non-demo mode with any network allowed, undoing an
            // earlier demo run.
            appLib.getServerLib().configure(mContext.getApplicationContext(), false, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);
            performLogin(username, password);
        });
    }

    /**
     * Only runs when environment selection is enabled in the configuration. The labels are in a
     * fixed order and the switch matches on position. Each choice writes the same set of keys into
     * env_prefs and sets the same endpoint fields on the CobraServerLibrary singleton, so the new
     * environment applies at once, without a restart.
     */
    void loginLongClicked() {
        if(!appConfig().enableEnvironmentSelection) { return; }
        SharedPreferences sp = mContext.getApplicationContext().getSharedPreferences("env_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Select the environment to work on").setItems(
                new CharSequence[]
                        { "DEV", "TEST", "PIE", "PROD", "STUB" },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.debug(TAG,"selezionato:"+which);
                        // which is the position in the label array, so cases 0 to 4 must stay in
                        // the same order as DEV, TEST, PIE, PROD and STUB.
                        switch(which){
                            case 0:
                                //DEV
                                editor.putString("SVR", LoginFragment.this.getResources().getString(R.string.dev_svr_address));
                                editor.putString("SI", LoginFragment.this.getResources().getString(R.string.dev_smi_address));
                                editor.putString("OAUTH", LoginFragment.this.getResources().getString(R.string.dev_oauth_address));
                                editor.putString("SI_STATAPI", LoginFragment.this.getResources().getString(R.string.dev_smi_statapi_address));
                                editor.putString("OAUTH_SCOPE", LoginFragment.this.getResources().getString(R.string.dev_oauth_scope));
                                editor.putString("OAUTH_BASIC", LoginFragment.this.getResources().getString(R.string.dev_oauth_basic));
                                editor.putString("APIGEE_APIKEY", LoginFragment.this.getResources().getString(R.string.dev_apikey));

                                CobraServerLibrary.getInstance().SVR_URL=LoginFragment.this.getResources().getString(R.string.dev_svr_address);
                                CobraServerLibrary.getInstance().SI_URL=LoginFragment.this.getResources().getString(R.string.dev_smi_address);
                                CobraServerLibrary.getInstance().SERVER_OAUTH_URL=LoginFragment.this.getResources().getString(R.string.dev_oauth_address);
                                CobraServerLibrary.getInstance().SI_STATAPI_URL=LoginFragment.this.getResources().getString(R.string.dev_smi_statapi_address);
                                CobraServerLibrary.getInstance().OAUTH_SCOPE=LoginFragment.this.getResources().getString(R.string.dev_oauth_scope);
                                CobraServerLibrary.getInstance().OAUTH_BASIC=LoginFragment.this.getResources().getString(R.string.dev_oauth_basic);
                                CobraServerLibrary.getInstance().APIGEE_API_KEY=LoginFragment.this.getResources().getString(R.string.dev_apikey);
                                editor.putString("OBD_API", "https://dev-api.np.automotive.example/sdp/vfa/compatibilityportal/v1/");
                                editor.putString("SDP_API", "https://dev-api.np.automotive.example/sdp/vfa/sdp/daoc/mcc/v1/adapter/");
                                editor.putString("SDP_API_PWD", "YOUR_SDP_API_PASSWORD");
                                editor.putString("SDP_APIKEY", LoginFragment.this.getResources().getString(R.string.dev_apikey));
                                CobraServerLibrary.getInstance().OBD_API_URL="https://dev-api.np.automotive.example/sdp/vfa/compatibilityportal/v1/";
                                CobraServerLibrary.getInstance().OBD_SDP_URL="https://dev-api.np.automotive.example/sdp/vfa/sdp/daoc/mcc/v1/adapter/";
                                CobraServerLibrary.getInstance().OBD_SDP_PWD="YOUR_SDP_API_PASSWORD";
                                CobraServerLibrary.getInstance().OBD_APIKEY=LoginFragment.this.getResources().getString(R.string.dev_apikey);

                                // This label is the one initViews and the code below append to the
                                // version text.
                                editor.putString("env", "DEV");
                                break;
                            case 1:
                                //TEST
                                editor.putString("SVR", LoginFragment.this.getResources().getString(R.string.test_svr_address));
                                editor.putString("SI", LoginFragment.this.getResources().getString(R.string.test_smi_address));
                                editor.putString("OAUTH", LoginFragment.this.getResources().getString(R.string.test_oauth_address));
                                editor.putString("SI_STATAPI", LoginFragment.this.getResources().getString(R.string.test_smi_statapi_address));
                                editor.putString("OAUTH_SCOPE", LoginFragment.this.getResources().getString(R.string.test_oauth_scope));
                                editor.putString("OAUTH_BASIC", LoginFragment.this.getResources().getString(R.string.test_oauth_basic));
                                editor.putString("APIGEE_APIKEY", LoginFragment.this.getResources().getString(R.string.test_apikey));

                                CobraServerLibrary.getInstance().SVR_URL=LoginFragment.this.getResources().getString(R.string.test_svr_address);
                                CobraServerLibrary.getInstance().SI_URL=LoginFragment.this.getResources().getString(R.string.test_smi_address);
                                CobraServerLibrary.getInstance().SERVER_OAUTH_URL=LoginFragment.this.getResources().getString(R.string.test_oauth_address);
                                CobraServerLibrary.getInstance().SI_STATAPI_URL=LoginFragment.this.getResources().getString(R.string.test_smi_statapi_address);
                                CobraServerLibrary.getInstance().OAUTH_SCOPE=LoginFragment.this.getResources().getString(R.string.test_oauth_scope);
                                CobraServerLibrary.getInstance().OAUTH_BASIC=LoginFragment.this.getResources().getString(R.string.test_oauth_basic);
                                CobraServerLibrary.getInstance().APIGEE_API_KEY=LoginFragment.this.getResources().getString(R.string.test_apikey);
                                editor.putString("OBD_API", "https://test-api.np.automotive.example/sdp/vfa/compatibilityportal/v1/");
                                editor.putString("SDP_API", "https://test-api.np.automotive.example/sdp/vfa/sdp/daoc/mcc/v1/adapter/");
                                editor.putString("SDP_API_PWD", "YOUR_SDP_API_PASSWORD");
                                editor.putString("SDP_APIKEY", LoginFragment.this.getResources().getString(R.string.test_apikey));
                                CobraServerLibrary.getInstance().OBD_API_URL="https://test-api.np.automotive.example/sdp/vfa/compatibilityportal/v1/";
                                CobraServerLibrary.getInstance().OBD_SDP_URL="https://test-api.np.automotive.example/sdp/vfa/sdp/daoc/mcc/v1/adapter/";
                                CobraServerLibrary.getInstance().OBD_SDP_PWD="YOUR_SDP_API_PASSWORD";
                                CobraServerLibrary.getInstance().OBD_APIKEY=LoginFragment.this.getResources().getString(R.string.test_apikey);

                                editor.putString("env", "TEST");
                                break;
                            case 2:
                                //PIE
                                editor.putString("SVR", LoginFragment.this.getResources().getString(R.string.pie_svr_address));
                                editor.putString("SI", LoginFragment.this.getResources().getString(R.string.pie_smi_address));
                                editor.putString("OAUTH", LoginFragment.this.getResources().getString(R.string.pie_oauth_address));
                                editor.putString("SI_STATAPI", LoginFragment.this.getResources().getString(R.string.pie_smi_statapi_address));
                                editor.putString("OAUTH_SCOPE", LoginFragment.this.getResources().getString(R.string.pie_oauth_scope));
                                editor.putString("OAUTH_BASIC", LoginFragment.this.getResources().getString(R.string.pie_oauth_basic));
                                editor.putString("APIGEE_APIKEY", LoginFragment.this.getResources().getString(R.string.pie_apikey));

                                CobraServerLibrary.getInstance().SVR_URL=LoginFragment.this.getResources().getString(R.string.pie_svr_address);
                                CobraServerLibrary.getInstance().SI_URL=LoginFragment.this.getResources().getString(R.string.pie_smi_address);
                                CobraServerLibrary.getInstance().SERVER_OAUTH_URL=LoginFragment.this.getResources().getString(R.string.pie_oauth_address);
                                CobraServerLibrary.getInstance().SI_STATAPI_URL=LoginFragment.this.getResources().getString(R.string.pie_smi_statapi_address);
                                CobraServerLibrary.getInstance().OAUTH_SCOPE=LoginFragment.this.getResources().getString(R.string.pie_oauth_scope);
                                CobraServerLibrary.getInstance().OAUTH_BASIC=LoginFragment.this.getResources().getString(R.string.pie_oauth_basic);
                                CobraServerLibrary.getInstance().APIGEE_API_KEY=LoginFragment.this.getResources().getString(R.string.pie_apikey);
                                editor.putString("OBD_API", "https://pie-api.np.automotive.example/sdp/vfa/compatibilityportal/v1/");
                                editor.putString("SDP_API", "https://pie-api.np.automotive.example/sdp/vfa/sdp/daoc/mcc/v1/adapter/");
                                editor.putString("SDP_API_PWD", "YOUR_SDP_API_PASSWORD");
                                editor.putString("SDP_APIKEY", LoginFragment.this.getResources().getString(R.string.pie_apikey));
                                CobraServerLibrary.getInstance().OBD_API_URL="https://pie-api.np.automotive.example/sdp/vfa/compatibilityportal/v1/";
                                CobraServerLibrary.getInstance().OBD_SDP_URL="https://pie-api.np.automotive.example/sdp/vfa/sdp/daoc/mcc/v1/adapter/";
                                CobraServerLibrary.getInstance().OBD_SDP_PWD="YOUR_SDP_API_PASSWORD";
                                CobraServerLibrary.getInstance().OBD_APIKEY=LoginFragment.this.getResources().getString(R.string.pie_apikey);

                                editor.putString("env", "PIE");
                                break;
                            case 3:
                                //PROD
                                editor.putString("SVR", LoginFragment.this.getResources().getString(R.string.prod_svr_address));
                                editor.putString("SI", LoginFragment.this.getResources().getString(R.string.prod_smi_address));
                                editor.putString("OAUTH", LoginFragment.this.getResources().getString(R.string.prod_oauth_address));
                                editor.putString("SI_STATAPI", LoginFragment.this.getResources().getString(R.string.prod_smi_statapi_address));
                                editor.putString("OAUTH_SCOPE", LoginFragment.this.getResources().getString(R.string.prod_oauth_scope));
                                editor.putString("OAUTH_BASIC", LoginFragment.this.getResources().getString(R.string.prod_oauth_basic));
                                editor.putString("APIGEE_APIKEY", LoginFragment.this.getResources().getString(R.string.prod_apikey));

                                CobraServerLibrary.getInstance().SVR_URL=LoginFragment.this.getResources().getString(R.string.prod_svr_address);
                                CobraServerLibrary.getInstance().SI_URL=LoginFragment.this.getResources().getString(R.string.prod_smi_address);
                                CobraServerLibrary.getInstance().SERVER_OAUTH_URL=LoginFragment.this.getResources().getString(R.string.prod_oauth_address);
                                CobraServerLibrary.getInstance().SI_STATAPI_URL=LoginFragment.this.getResources().getString(R.string.prod_smi_statapi_address);
                                CobraServerLibrary.getInstance().OAUTH_SCOPE=LoginFragment.this.getResources().getString(R.string.prod_oauth_scope);
                                CobraServerLibrary.getInstance().OAUTH_BASIC=LoginFragment.this.getResources().getString(R.string.prod_oauth_basic);
                                CobraServerLibrary.getInstance().APIGEE_API_KEY=LoginFragment.this.getResources().getString(R.string.prod_apikey);
                                editor.putString("OBD_API", "https://api.automotive.example/sdp/vfa/compatibilityportal/v1/");
                                editor.putString("SDP_API", "https://api.automotive.example/sdp/vfa/sdp/daoc/mcc/v1/adapter/");
                                editor.putString("SDP_API_PWD", "YOUR_SDP_API_PASSWORD");
                                editor.putString("SDP_APIKEY", LoginFragment.this.getResources().getString(R.string.prod_apikey));
                                CobraServerLibrary.getInstance().OBD_API_URL="https://api.automotive.example/sdp/vfa/compatibilityportal/v1/";
                                CobraServerLibrary.getInstance().OBD_SDP_URL="https://api.automotive.example/sdp/vfa/sdp/daoc/mcc/v1/adapter/";
                                CobraServerLibrary.getInstance().OBD_SDP_PWD="YOUR_SDP_API_PASSWORD";
                                CobraServerLibrary.getInstance().OBD_APIKEY=LoginFragment.this.getResources().getString(R.string.prod_apikey);

                                editor.putString("env", "PROD");
                                break;
                            case 4:
                                //STUB
                                editor.putString("SVR", LoginFragment.this.getResources().getString(R.string.stub_svr_address));
                                editor.putString("SI", LoginFragment.this.getResources().getString(R.string.stub_smi_address));
                                editor.putString("OAUTH", LoginFragment.this.getResources().getString(R.string.stub_oauth_address));
                                editor.putString("SI_STATAPI", LoginFragment.this.getResources().getString(R.string.stub_smi_statapi_address));
                                editor.putString("OAUTH_SCOPE", LoginFragment.this.getResources().getString(R.string.stub_oauth_scope));
                                editor.putString("OAUTH_BASIC", LoginFragment.this.getResources().getString(R.string.stub_oauth_basic));
                                editor.putString("APIGEE_APIKEY", LoginFragment.this.getResources().getString(R.string.stub_apikey));

                                CobraServerLibrary.getInstance().SVR_URL=LoginFragment.this.getResources().getString(R.string.stub_svr_address);
                                CobraServerLibrary.getInstance().SI_URL=LoginFragment.this.getResources().getString(R.string.stub_smi_address);
                                CobraServerLibrary.getInstance().SERVER_OAUTH_URL=LoginFragment.this.getResources().getString(R.string.stub_oauth_address);
                                CobraServerLibrary.getInstance().SI_STATAPI_URL=LoginFragment.this.getResources().getString(R.string.stub_smi_statapi_address);
                                CobraServerLibrary.getInstance().OAUTH_SCOPE=LoginFragment.this.getResources().getString(R.string.stub_oauth_scope);
                                CobraServerLibrary.getInstance().OAUTH_BASIC=LoginFragment.this.getResources().getString(R.string.stub_oauth_basic);
                                CobraServerLibrary.getInstance().APIGEE_API_KEY=LoginFragment.this.getResources().getString(R.string.stub_apikey);
                                editor.putString("OBD_API", "https://stub-api.np.automotive.example/sdp/vfa/compatibilityportal/v1/");
                                editor.putString("SDP_API", "https://stub-api.np.automotive.example/sdp/vfa/sdp/daoc/mcc/v1/adapter/");
                                editor.putString("SDP_API_PWD", "YOUR_SDP_API_PASSWORD");
                                editor.putString("SDP_APIKEY", LoginFragment.this.getResources().getString(R.string.stub_apikey));
                                CobraServerLibrary.getInstance().OBD_API_URL="https://stub-api.np.automotive.example/sdp/vfa/compatibilityportal/v1/";
                                CobraServerLibrary.getInstance().OBD_SDP_URL="https://stub-api.np.automotive.example/sdp/vfa/sdp/daoc/mcc/v1/adapter/";
                                CobraServerLibrary.getInstance().OBD_SDP_PWD="YOUR_SDP_API_PASSWORD";
                                CobraServerLibrary.getInstance().OBD_APIKEY=LoginFragment.this.getResources().getString(R.string.stub_apikey);

                                editor.putString("env", "STUB");
                                break;
                        }

                        try {
                            // commit writes synchronously, so the read on the next line already
                            // sees the new "env" label.
                            editor.commit();

                            String appenv = sp.getString("env", "");
                            binding.txtVersion.setText(
                                    "V " + mContext
                                            .getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName + " B" + mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode + " " + appenv
                            );
                        } catch (PackageManager.NameNotFoundException e) {
                            Logger.error(TAG, e, "Error");
                        }

                    }
                });
        builder.show();

    }


    /**
     * Both flags are set before the passcode activity starts, so onStart skips its flow on return
     * and any result from the setup screen continues. From settings, FLAG_ACTIVITY_FORWARD_RESULT
     * passes the passcode result to the activity that started this one, and this activity finishes
     * right after.
     */
    void setPasscodeClicked() {
        try {
            CobraUIModule module = appLib.getModuleWithName("PasscodeModule");
            returnedFromPasscode = true;
            acceptInvalidPasscode = true; //Since clicking the set pin button
            //Launch Activity for result
            Intent i = new Intent(getActivity(), module.getActivityClass());
            // Extra "mode" 1 is what the setup path passes; the verification launch in
            // jumpToPasscode passes no mode.
            i.putExtra("mode", 1);
            if(isFromSettings) {
                //Settings waits for the result and this screen finishes: the passcode screen answers settings
                i.putExtra("fromsettings", true);
                i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(i);
            } else {
                startActivityForResult(i, REQUESTCODE_PASSCODE_RESULT);
            }
            binding.askPasscodePanel.setVisibility(View.INVISIBLE);
            if(isFromSettings && getActivity() != null) { getActivity().finish(); }
        } catch (Exception ex) {
            Logger.error(TAG, ex, "Error");
        }
    }

    /**
     * Uses the weak biometric class. NONE_ENROLLED also counts as available, so the button can
     * lead to enrollment.
     */
    private boolean isBiometricAvailable() {
        int biometricType = BiometricManager.Authenticators.BIOMETRIC_WEAK;
        BiometricManager biometricManager = BiometricManager.from(requireActivity());
        int result = biometricManager.canAuthenticate(biometricType);
        return result == BiometricManager.BIOMETRIC_SUCCESS ||
                result == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
    }

    void onBiometricButtonClick() {
        showBiometricPrompt();
    }

    /**
     * Posts to the main thread and checks capability again at tap time. With biometrics ready, the
     * prompt runs with callbacks on the main executor. With nothing enrolled, API 30 and up opens
     * enrollment for weak biometrics, and older versions open the security settings. Any other
     * result does nothing.
     */
    public void showBiometricPrompt() {
        new Handler(Looper.getMainLooper()).post(() -> {
            int biometricType = BiometricManager.Authenticators.BIOMETRIC_WEAK;

            BiometricManager biometricManager = BiometricManager.from(this.requireActivity());
            int result = biometricManager.canAuthenticate(biometricType);
            if (result == BiometricManager.BIOMETRIC_SUCCESS) {


                Executor executor = ContextCompat.getMainExecutor(this.requireActivity());

                final BiometricPrompt biometricPrompt = new BiometricPrompt(this.requireActivity(),
                        executor, new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode,
                                                      @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);


                        // Cancel and the negative button go straight to the cancel path. Any other
                        // error is shown in a non-cancelable alert whose OK leads to the same
                        // path.
                        if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON || // Cancel button
                                errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                            onBiometricPromptCancel();
                        } else {
                            new AlertDialog.Builder(requireContext())
                                    .setMessage(errString)
                                    .setTitle(R.string.alert)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.ok,
                                            (dialogInterface, i) -> onBiometricPromptCancel())
                                    .show();
                        }

                    }

                    @Override
                    public void onAuthenticationSucceeded(
                            @NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);

                        // A successful prompt turns biometrics on for later logins. From settings
                        // the activity finishes; otherwise the flow continues to the device and
                        // navigation steps.
                        Prefs.getAppPrefs().setBiometricEnabled(true).save();
                        if(isFromSettings) {
                            requireActivity().finish();
                        } else {
                            resumeProcess();
                        }
                    }

                });

                String title = this.getString(R.string.app_name);
                String subtitle = this.getString(R.string.biometric_authentication_message);
                String negativeText = this.getString(R.string.cancel);
                BiometricPrompt.PromptInfo.Builder promptInfo = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(title)
                        .setSubtitle(subtitle)
                        .setNegativeButtonText(negativeText);
                biometricPrompt.authenticate(promptInfo.build());

            } else if (result == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    final Intent enroll = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
                    enroll.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                            BiometricManager.Authenticators.BIOMETRIC_WEAK);
                    startActivity(enroll);
                } else {
                    //Go to security settings
                    Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * In demo mode, consent, passcode and biometric settings are cleared so the next demo run asks
     * again. Outside settings, the login panel returns unless the ask-passcode panel is still
     * showing, where the user can still choose another option.
     */
    private void onBiometricPromptCancel() {
        if(demoMode) {
            Prefs prefs = Prefs.getAppPrefs();
            prefs.setTermsAccepted(false);
            prefs.setPrivacyAccepted(false);
            prefs.setSecurityCode(null);
            prefs.setBiometricEnabled(false);
            prefs.save();
            dismissDefaultProgressDialog();
        } else if(!isFromSettings && binding.askPasscodePanel.getVisibility() != View.VISIBLE) {
            showLoginPanel();
        }
    }

    /**
     * Demo mode is set on both this fragment and the server library. performLogin then skips
     * storing the fixed credentials because the library reports demo mode.
     */
    void demoClicked() {
        demoMode = true;
        appLib.getServerLib().configure(mContext.getApplicationContext(), true, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);
        performLogin("demo", "demo");
    }

    /**
     * Posts to the main thread. The panel offers setting a passcode, using biometrics or ignoring;
     * each button leads back into the flow.
     */
    public void showAskPasscode() {
        new Handler(Looper.getMainLooper()).post( () -> {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            binding.loginPanel.setVisibility(View.INVISIBLE);
            binding.askPasscodePanel.setVisibility(View.VISIBLE);
            binding.askPasscodePanel.startAnimation(anim);
            binding.title.setText(appConfig().appName);
        });
    }


    /**
     * A contract with a non-empty pinCode counts as OBD, the same rule launchOBDWizard applies for
     * type 1.
     */
    private boolean hasOBD() {

        com.tordefen.mobile.cobraserverlibrary.models.User user = appLib.getServerLib().getUser();
        if(user == null) {return false;}

        ArrayList<Contract> contracts = appLib.getServerLib().getUser().getContracts();
        boolean res = false;
        if(contracts != null) {
            for (Contract ct : contracts) {
                if (ct.pinCode != null && ct.pinCode.length() > 0) {
                    res = true;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * From settings the activity just finishes. Otherwise an empty security code is stored.
     * jumpToPasscode treats codes of length 0 or 1 as "no passcode" and returns false, so later
     * logins skip this panel; a null code would show it again.
     */
    void ignorePasscodeClicked() {
        if(isFromSettings) {
            requireActivity().finish();
        } else {
            binding.askPasscodePanel.setVisibility(View.INVISIBLE);
            //save to prefs to set it as not present
            Prefs.getAppPrefs().setSecurityCode("").save();
            resumeProcess();
        }
    }

    /**
     * Each device family is checked in order (OBD, then OBDE, then BFD), and all are skipped in
     * demo mode; the first step that shows a wizard or dialog returns. With no activated contracts
     * the family's wizard starts directly. The OBD question is asked whenever its flag is unset.
     * The OBDE and BFD questions are asked only while fewer contracts are activated than exist.
     * Example: 3 contracts, 1 activated, OBDE flag unset shows the OBDE question.
     */
    private void resumeProcess() {

        if(hasOBD() && !appLib.getServerLib().isDemoMode() )  {

            //No activated contract yet: start the wizard
            if(appLib.getActivatedContractsCount() <= 0) {
                launchOBDWizard(1);
                return;
            }


            // The three-button dialog includes "never ask", which onActivityResult stores as
            // askedConfigureOBD.
            if (!Prefs.getAppPrefs().getBoolean("askedConfigureOBD", false)) {
                buildConfirmDialog(
                        REQUESTCODE_ASK_INSTALL_OBD, getString(R.string.info),
                        getString(R.string.ask_configure_obd),
                        getString(android.R.string.yes), getString(R.string.not_now), getString(R.string.no_and_never_ask), false)
                        .show(getFragmentManager(), "ask_dialog");
                return;
            }
        }

        if(hasOBDE() && !appLib.getServerLib().isDemoMode() )  {
            if(appLib.getActivatedContractsCount() <= 0) {
                launchOBDWizard(2);
                return;
            }

            if(appLib.getActivatedContractsCount() < appLib.getContractsCount() ) {

                if(!Prefs.getAppPrefs().getBoolean("askedConfigureOBDE", false)) {
                    buildConfirmDialog(
                            REQUESTCODE_ASK_INSTALL_OBDE, getString(R.string.info),
                            getString(R.string.ask_configure_obde),
                            getString(android.R.string.yes), getString(R.string.not_now), null, false)
                            .show(getFragmentManager(), "ask_dialog");
                    return;
                }
            }
        }

        if(hasBFD() && !appLib.getServerLib().isDemoMode() )  {

            //No activated contract yet: start the wizard
            if(appLib.getActivatedContractsCount() <= 0) {
                launchOBDWizard(BFDTYPE);
                return;
            }

            if(appLib.getActivatedContractsCount() < appLib.getContractsCount()) {

                if(!Prefs.getAppPrefs().getBoolean("askedConfigureBFD", false)) {
                    buildConfirmDialog(
                            REQUESTCODE_ASK_INSTALL_BFD, getString(R.string.info),
                            getString(R.string.ask_configure_bfd),
                            getString(android.R.string.yes), getString(R.string.not_now), null, false)
                            .show(getFragmentManager(), "ask_dialog");
                    return;
                }
            }
        }


        //Check for WifiOnly visualization
        if(Prefs.getAppPrefs().getBoolean(Prefs.getKeyWifiOnly( getCurrentContract() ), false)) {
            // The wifi-only preference is read per current contract; when set, the server library
            // is limited to wifi before navigation starts.
            CobraServerLibrary.getInstance().setAllowedNetworkMode(CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_WIFI_ONLY);
        }

        launchNavigationModule();
    }

    /**
     * True as soon as any contract reports OBDE auto-install.
     */
    private boolean hasOBDE() {
        com.tordefen.mobile.cobraserverlibrary.models.User user = appLib.getServerLib().getUser();
        if(user == null) {return false;}

        ArrayList<com.tordefen.mobile.cobraserverlibrary.models.Contract> contracts = appLib.getServerLib().getUser().getContracts();
        boolean res = false;
        if(contracts != null) {
            for (com.tordefen.mobile.cobraserverlibrary.models.Contract ct : contracts) {

                if(ct.isOBDEAutoInstall()) {
                    res = true;
                    break;
                }
            }
        }
        return res;
    }


    /**
     * True as soon as any contract reports BFD auto-install.
     */
    private boolean hasBFD() {
        com.tordefen.mobile.cobraserverlibrary.models.User user = appLib.getServerLib().getUser();
        if(user == null) {return false;}

        ArrayList<com.tordefen.mobile.cobraserverlibrary.models.Contract> contracts = appLib.getServerLib().getUser().getContracts();
        boolean res = false;
        if(contracts != null) {
            for (com.tordefen.mobile.cobraserverlibrary.models.Contract ct : contracts) {

                if(ct.isBFDAutoInstall()) {
                    res = true;
                    break;
                }
            }
        }
        return res;
    }


    /**
     * The fragment state is checked before posting. Title and text keys default to "privacy_title"
     * and "privacy_text" and can be overridden by the configuration. Any lookup exception is
     * ignored and the previous text stays. The login panel is hidden and the privacy layout fades
     * in only if it was not visible.
     */
    public void showPrivacy() {
        if(!isResumed()) {return;}
        if(isRemoving()) {return;}
        new Handler(Looper.getMainLooper()).post( () -> {
            dismissDefaultProgressDialog();
            dismissDefaultProgressDialog();
            //Set privacy text
            try {
                String titleKey = "privacy_title";
                String txtKey = "privacy_text";
                if(appConfig().privacy_title_string != null && appConfig().privacy_title_string.length() >0) {
                    titleKey = appConfig().privacy_title_string;
                }
                if(appConfig().privacy_txt_string != null && appConfig().privacy_txt_string.length() >0) {
                    txtKey = appConfig().privacy_txt_string;
                }
                String title = Utils.getString(titleKey);
                binding.title.setText(title);
                String privacy = Utils.getString(txtKey);
                binding.txtPrivacy.setText(privacy);

            } catch (Exception ex) {}


            if(binding.loginPrivacyLayout.getVisibility() != View.VISIBLE) {
                Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
                if(binding.loginPanel.getVisibility() != View.INVISIBLE) {
                    binding.loginPanel.setVisibility(View.INVISIBLE);
                }
                binding.loginPrivacyLayout.setVisibility(View.VISIBLE);
                binding.loginPrivacyLayout.startAnimation(anim);
            }


        });
    }

    /**
     * Same pattern as showPrivacy. The terms text itself was loaded in onStart, so only the title
     * is set here.
     */
    public void showTerms() {
        if(!isResumed()) {return;}
        if(isRemoving()) {return;}
        new Handler(Looper.getMainLooper()).post( () -> {

            binding.title.setText(getString(R.string.terms_of_use));

            dismissDefaultProgressDialog();
            dismissDefaultProgressDialog();

            if(binding.loginTermsLayout.getVisibility() != View.VISIBLE) {
                Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
                binding.loginPanel.setVisibility(View.INVISIBLE);
                binding.loginTermsLayout.setVisibility(View.VISIBLE);
                binding.loginTermsLayout.startAnimation(anim);
            }


        });
    }

    /**
     * Returns true when it has taken over the flow (privacy or terms screen, biometric prompt,
     * passcode activity or ask panel) and false when the caller should continue. The order is
     * privacy, then terms, then passcode handling, so termsAccepted and privacyAccepted can call
     * it again to move to the next gate. Without a passcode module, or on any exception, it
     * returns false.
     */
    private boolean jumpToPasscode() {
        try {
            //Check if privacy was accepted. It works like terms. with a new screen
            Prefs prefs = Prefs.getAppPrefs();
            if(!prefs.getPrivacyAccepted()) {
                dismissDefaultProgressDialog();
                showPrivacy();
                return true;
            }
            //Check if TnC accepted
            if(!prefs.getTermsAccepted()) {
                dismissDefaultProgressDialog();
                dismissDefaultProgressDialog();
                showTerms();
                return true;
            }

            //On done, check if there is a security code defined and launch pin code check, if it is not defined go to next step
            CobraUIModule module = appLib.getModuleWithName("PasscodeModule");
            // Example: privacy and terms accepted, biometrics off and a stored code of "1234"
            // launch the passcode activity for verification. A stored "" returns false and the
            // flow continues.
            if(module != null) {

                //Check if biometric auth
                if(prefs.isBiometricEnabled() && !isFromSettings) {
                    showBiometricPrompt();
                } else {
                    String seccode = prefs.getSeccode();
                    if(seccode != null && !isFromSettings) {
                        if (seccode.length() <= 1) {return false;}
                        returnedFromPasscode = true;
                        acceptInvalidPasscode =  false;
                        //Launch Activity for result
                        Intent i = new Intent(getActivity(), module.getActivityClass());
                        // The verification result arrives in onActivityResult under
                        // REQUESTCODE_PASSCODE_RESULT, where acceptInvalidPasscode being false
                        // sends a failed check back to the login panel.
                        startActivityForResult(i, REQUESTCODE_PASSCODE_RESULT);
                    } else {
                        // Reached with no stored code, or from settings, so the user chooses
                        // passcode, biometrics or neither.
                        showAskPasscode();
                    }
                }
                return true;
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex, "Error");
        }
        return false;
    }

    /**
     * Retrieves the security questions for the forgot password flow
     */
    public void retrieveSecurityQuestions() {

        // Runs on a new executor. An empty or null response shows a connection error. Otherwise
        // question1 and question2 are passed on, with optString giving "" for a missing key. Only
        // CobraNetworkException is caught here.
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                final String username = binding.txtUsernameForgotPassword.getText().toString();
                JSONObject res = CobraServerLibrary.getInstance()
                        .forgotPassword(Prefs.getAppPrefs().getAppLanguage(), username, null, null);
                Logger.debug(TAG, "res:"+res);
                if(res == null || res.length() == 0) {
                    dismissDefaultProgressDialog();
                    CobraDialogFragment.buildAlertDialog(this,0, getString(R.string.info), getString(R.string.server_connection_error), true, getString(R.string.bt_ok))
                            .show(getFragmentManager(), "info");
                } else {
                    showForgotPasswordFragment(res.optString("question1"), res.optString("question2"));
                }
            } catch (CobraNetworkException e) {
                Logger.error(TAG, e, "Error");
                showForgotPasswordError(e);
            }
        });

    }

    /**
     * Uses Utils.getPrettyErrorMessage with the raw message as fallback text, and shows nothing
     * when the fragment is not resumed or has no activity.
     */
    public void showForgotPasswordError(CobraNetworkException error) {
        if(isResumed() && getActivity() != null) {
            dismissDefaultProgressDialog();
            String message = Utils.getPrettyErrorMessage(error, error.getMessage());

            buildAlertDialog(0, getString(R.string.alert), message, getString(android.R.string.ok), false).show(getFragmentManager(), "msg");
        }
    }

    /**
     * Replaces the login container with the security-question fragment. It is added to the back
     * stack, so back returns to this screen. The username and both questions travel as arguments.
     */
    public void showForgotPasswordFragment(String security_question1, String security_question2) {
        if (isResumed() && getActivity() != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                dismissDefaultProgressDialog();

                FragmentTransaction ft = getFragmentManager().beginTransaction();

                ForgotPasswordFragment fragment = new ForgotPasswordFragment();
                Bundle args = new Bundle();
                args.putString("userid", binding.txtUsernameForgotPassword.getText().toString());
                args.putString("q1", security_question1);
                args.putString("q2", security_question2);
                fragment.setArguments(args);
                ft.replace(R.id.login_container, fragment, "forgot_password");
                ft.addToBackStack("forgot_password");
                ft.commit();
            });
        }
    }

    /**
     * The checkbox selects between two raw input types, one showing and one masking the password.
     * The app font is applied again afterwards, since changing the input type can change the
     * field's typeface.
     */
    public void showPasswordclicked() {
        if(binding.chkShowPwd.isChecked()) {
            binding.txtPassword.setInputType(145);
        } else {
            binding.txtPassword.setInputType(129);
        }
        applyAppFontToTextView(binding.txtPassword);
    }

    /**
     * Leaves demo mode, clears both consent flags and the stored password. The status check then
     * no longer finds stored credentials, so outside settings the login panel returns.
     */
    public void termsRefused() {
        demoMode = false;
        appLib.getServerLib().configure(mContext.getApplicationContext(), false, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);
        binding.loginTermsLayout.setVisibility(View.GONE);
        Prefs.getAppPrefs().setTermsAccepted(false).save();
        Prefs.getAppPrefs().setPrivacyAccepted(false).save();
        //Reset password to request a new login
        Prefs.getAppPrefs().setPassword(null).save();
        checkUserStatus();
    }

    /**
     * The privacy flag is already false here, because jumpToPasscode only shows this layout when
     * privacy has not been accepted.
     */
    public void privacyRefused() {
        demoMode = false;
        appLib.getServerLib().configure(mContext.getApplicationContext(), false, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);
        binding.loginPrivacyLayout.setVisibility(View.GONE);
        //Reset password to request a new login
        Prefs.getAppPrefs().setPassword(null).save();
        checkUserStatus();
    }

    /**
     * After saving the acceptance, the gates run again, so the passcode step or resumeProcess
     * follows.
     */
    public void termsAccepted() {
        Prefs.getAppPrefs().setTermsAccepted(true).save();
        binding.loginTermsLayout.setVisibility(View.GONE);
        if(jumpToPasscode()) { return; }
        resumeProcess();
    }

    /**
     * Runs the gates again after saving, which moves on to the terms check if the terms are still
     * unaccepted.
     */
    public void privacyAccepted() {
        Prefs.getAppPrefs().setPrivacyAccepted(true).save();
        binding.loginPrivacyLayout.setVisibility(View.GONE);
        if(jumpToPasscode()) { return; }
        resumeProcess();
    }

    /**
     * Returns true when the press was consumed. Checks run in order: a visible terms or privacy
     * screen counts as refusal, the ask-passcode panel goes back to the status check, and the
     * forgot-password panel is closed. Returning false lets the activity handle back itself.
     */
    @Override
    public boolean backButtonPressed() {

        if(binding.loginTermsLayout.getVisibility() == View.VISIBLE) {
            termsRefused();
            return true;
        } else if (binding.loginPrivacyLayout.getVisibility() == View.VISIBLE) {
            privacyRefused();
            return true;
        } else if (binding.askPasscodePanel.getVisibility()  == View.VISIBLE) {
            binding.askPasscodePanel.setVisibility(View.GONE);
            checkUserStatus();
            return true;
        } else if (binding.askEmailForgotPassword.getVisibility() == View.VISIBLE) {
            binding.askEmailForgotPassword.setVisibility(View.GONE);
            askingForgotPassword = false;
            checkUserStatus();
            return true;
        }
        return false;
    }

}
