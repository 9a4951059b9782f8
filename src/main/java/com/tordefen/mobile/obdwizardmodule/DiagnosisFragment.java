/*
 * Runs a connection check for the current contract. On resume it picks OBD mode when the contract
 * has a non-empty pinCode and server mode otherwise, sets the guide images, then either starts a
 * check or shows the stored result again. Each check runs on its own single worker thread. The
 * worker reports through updateProgress, showOKScreen, showErrorScreen and setGuideImg4, which all
 * post to the main looper. guideContainer child 0 is shown while checking, 1 on success, 2 on
 * error, and 3 when Bluetooth is off. The shouldAbort flag is shared between the button handlers
 * and the workers.
 */
package com.tordefen.mobile.obdwizardmodule;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.GPSPositionInfo;
import com.tordefen.mobile.obdwizardmodule.databinding.DiagnosisLayoutBinding;
import com.tordefen.mobile.shared.logger.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DiagnosisFragment extends CobraBaseFragment {

    /**
     * mode stays 0 until the first onResume sets it to one of these.
     */
    private static final int MODE_AM = 1, MODE_OBD = 2;
    private DiagnosisLayoutBinding binding;
    private int mode = 0;
    /**
     * Set by the abort buttons; read by workers between steps.
     */
    private boolean shouldAbort = false;
    /**
     * When true, the error screen hides the retry button and its label.
     */
    private boolean obdNotConfigured = false;
    /**
     * 0 means no result yet, 1 means OK was shown, 2 means an error was shown. onResume uses it to
     * show the stored result instead of running the check again.
     */
    private int currentStep = 0;
    boolean isBFD = false;


    public DiagnosisFragment() {
        // A retained instance keeps its fields across configuration changes. After a rotation,
        // currentStep therefore still holds the outcome, and onResume shows it rather than
        // restarting the check.
        setRetainInstance(true);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        binding = DiagnosisLayoutBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Posted runnables check binding or the resumed state, because a worker can finish after
        // the view is gone.
        binding = null;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    public void initViews() {
        // The host activity must be a CobraBaseActivity, or this cast throws.
        CobraBaseActivity activity = (CobraBaseActivity) getActivity();

        binding.toolbar.init(activity);
        binding.toolbar.setTitle(getString(R.string.diagnosis_title));

        Contract contract = getCurrentContract();

        if (contract == null) {
            // Returns before any button is wired, so the rest of the screen is never set up.
            restartApp("Diagnosis", "contract is null");
            return;
        }
        if (contract.pinCode != null && contract.pinCode.length() > 0) {
        }

        // True only for the two product codes listed; it selects which set of guide images server
        // mode uses.
        isBFD = ("2510".equals(getCurrentContract().productCode) || "2515".equals(getCurrentContract().productCode));

        // Abort shows the error screen, proceed3 finishes the activity, try-again reruns the
        // check, proceed5 asks the system to turn on Bluetooth, and abort3 finishes the activity.
        binding.btAbortPairing.setBgColor(ColorStateList.valueOf(appConfig().getPrimaryColor()));
        binding.btAbortPairing.setContentColor(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
        binding.btAbortPairing.setTypeface(appLib.getAppFontBold());
        binding.btAbortPairing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                clickedAbort();
            }
        });


        binding.btProceed3.setBgColor(ColorStateList.valueOf(appConfig().getPrimaryColor()));
        binding.btProceed3.setContentColor(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
        binding.btProceed3.setTypeface(appLib.getAppFontBold());
        binding.btProceed3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                clickedProceed();
            }
        });


        binding.btTryAgain.setBgColor(ColorStateList.valueOf(appConfig().getPrimaryColor()));
        binding.btTryAgain.setContentColor(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
        binding.btTryAgain.setTypeface(appLib.getAppFontBold());
        binding.btTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                clickedRetry();
            }
        });

        binding.btProceed5.setBgColor(ColorStateList.valueOf(appConfig().getPrimaryColor()));
        binding.btProceed5.setContentColor(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
        binding.btProceed5.setTypeface(appLib.getAppFontBold());
        binding.btProceed5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                clickedBtEnableBluetooth();
            }
        });

        // This button uses the accent colors, unlike the four primary-colored buttons above.
        binding.btAbortPairing3.setBgColor(ColorStateList.valueOf(appConfig().getAccentColorDark()));
        binding.btAbortPairing3.setContentColor(ColorStateList.valueOf(appConfig().getAccentTextColor()));
        binding.btAbortPairing3.setTypeface(appLib.getAppFontBold());
        binding.btAbortPairing3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                clickedAbort3();
            }
        });

        binding.diagnosisProgress.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Safe to call from a worker thread because the UI change is posted to the main looper. The
     * update is dropped if the view was destroyed before it runs. For example, updateProgress(60,
     * msg) sets the bar to 60 and shows msg.
     */
    public void updateProgress(final int percDone, final String msg) {
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        if (binding == null)
                            return;
                        binding.diagnosisProgress.setProgress(percDone);
                        binding.txtProgressMessage.setText(msg);
                    }
                });
    }


    @Override
    public void onResume() {
        super.onResume();

        // mode is worked out again on each resume. For example, a pinCode of "1234" gives OBD
        // mode, while null or "" gives server mode.
        mode = MODE_AM;

        if (getCurrentContract().pinCode != null && getCurrentContract().pinCode.length() > 0)
            mode = MODE_OBD;

        if (mode == MODE_OBD) {
            binding.guideImg2.setImageResource(R.drawable.guide_2);
            binding.guideImg3.setImageResource(R.drawable.guide_3);
            binding.guideImg4.setImageResource(R.drawable.guide_4);


            // currentStep picks the action: 0 starts a new check, 1 shows OK again, and any other
            // value shows the error screen with an empty message.
            if (currentStep == 0)
                startOBDDiagnosis();
            else if (currentStep == 1)
                showOKScreen();
            else
                showErrorScreen("");
        } else {

            // Server mode shows one of two image sets, chosen by isBFD.
            if (isBFD) {
                binding.guideImg2.setImageResource(R.drawable.guide_2_1f);
                binding.guideImg3.setImageResource(R.drawable.guide_3_1f);
                binding.guideImg4.setImageResource(R.drawable.guide_4f_ko);

            } else {
                binding.guideImg2.setImageResource(R.drawable.guide_2x);
                binding.guideImg3.setImageResource(R.drawable.guide_3_1);
                binding.guideImg4.setImageResource(R.drawable.guide_4_1);
            }

            if (currentStep == 0)
                startSVRDiagnosis();
            else if (currentStep == 1)
                showOKScreen();
            else
                showErrorScreen("");
        }
    }

    public void startOBDDiagnosis() {

        // Each call creates its own executor. shutdown() only stops new tasks, so the submitted
        // check still runs to its end and the thread then exits. Two calls run two workers at
        // once.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor
                .execute(new Runnable() {
                    @Override
                    public void run() {
                        // In demo mode the fake progress ends in showOKScreen and returns, so the
                        // real Bluetooth and network checks below are skipped.
                        if (appLib.getServerLib().isDemoMode()) {
                            try {
                                //waits few seconds ......
                                updateProgress(30, getString(R.string.checking_obd_communication));
                                Thread.sleep(2000);
                                updateProgress(60, getString(R.string.checking_server_communication));
                                Thread.sleep(2000);
                                showOKScreen();
                                return;
                            } catch (Exception e) {
                                showErrorScreen(getString(R.string.unable_to_contact_telematic_server));
                                return;
                            }
                        }
                        shouldAbort = false;

                        // With Bluetooth off, the screen switches to child 3 and the worker ends
                        // without a result, so currentStep keeps its old value.
                        boolean isBlueToothEnabled = BluetoothAdapter.getDefaultAdapter().isEnabled();
                        if (!isBlueToothEnabled) {

                            Logger.debug("DiagnosisFragment", "Bluetooth not enabled");
                            new Handler(Looper.getMainLooper())
                                    .post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (binding != null)
                                                binding.guideContainer.setDisplayedChild(3);
                                        }
                                    });
                            return;
                        }

                        // Both updates are posted one after the other with no work between them,
                        // so the 30 step shows only briefly.
                        updateProgress(30, getString(R.string.checking_obd_communication));
                        updateProgress(60, getString(R.string.checking_server_communication));

                        // With no network, the error and the guide_4b image are shown only while
                        // the fragment is still attached and resumed.
                        if (!appLib.getServerLib().networkAvailable()) {
                            if (getActivity() == null || isResumed() == false)
                                return;
                            setGuideImg4(R.drawable.guide_4b);
                            showErrorScreen(getString(R.string.no_connection_available));
                            return;
                        }

                        try {
                            // The check passes if this call returns without throwing; its result
                            // is not used. OK is shown only if the fragment is still resumed and
                            // no abort came in.
                            appLib.getServerLib().getFirstCommand(getCurrentContract().deviceId);
                            if (getActivity() != null && isResumed() && !shouldAbort) {
                                showOKScreen();
                            }
                        } catch (Exception e) {
                            // This runs on the worker thread, so the image change is posted like
                            // the screen changes.
                            setGuideImg4(R.drawable.guide_4b);
                            showErrorScreen(getString(R.string.unable_to_contact_telematic_server));
                            return;
                        }
                    }
                });
        executor.shutdown();
    }

    public void startSVRDiagnosis() {

        // Checks the network, then device events, then the last GPS position, advancing the
        // progress to 30 and then 60. Between steps it checks shouldAbort, the resumed state and
        // the activity, so an abort or a pause ends the worker without changing the screen.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor
                .execute(new Runnable() {
                    @Override
                    public void run() {

                        shouldAbort = false;

                        // The images are reset on the UI thread; the worker goes on without
                        // waiting for this to run.
                        getActivity()
                                .runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        binding.guideImg2.setImageResource(R.drawable.guide_2_1);
                                        binding.guideImg3.setImageResource(R.drawable.guide_3_1);
                                        binding.guideImg4.setImageResource(R.drawable.guide_4_1);
                                    }
                                });

                        if (shouldAbort || !isResumed() || getActivity() == null)
                            return;

                        updateProgress(30, getString(R.string.checking_server_communication));

                        if (!appLib.getServerLib().networkAvailable()) {
                            if (getActivity() == null || isResumed() == false)
                                return;

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    binding.guideImg4.setImageResource(R.drawable.guide_4b_1);
                                    showErrorScreen(getString(R.string.no_data_communication_available));
                                }
                            });
                            return;
                        }

                        if (shouldAbort || !isResumed() || getActivity() == null)
                            return;

                        try {

                            // In demo mode a sleep stands in for the server call, so the progress
                            // screen still takes some time.
                            if (appLib.getServerLib().isDemoMode()) {
                                Thread.sleep(3000);
                            } else {
                                appLib.getServerLib().loadDeviceEvents(getCurrentContract(), 1);
                            }
                        } catch (Exception e) {

                            if (getActivity() == null || isResumed() == false)
                                return;

                            setGuideImg4(R.drawable.guide_4b_1);
                            showErrorScreen(getString(R.string.unable_to_contact_telematic_server));
                            return;
                        }

                        if (shouldAbort || !isResumed() || getActivity() == null)
                            return;

                        updateProgress(60, getString(R.string.checking_car_communication));

                        try {
                            if (appLib.getServerLib().isDemoMode()) {
                                Thread.sleep(2000);
                            } else {
                                // A null position counts as a failure to reach the car.
                                GPSPositionInfo pos = appLib.getServerLib().getLastDeviceGPSPosition(getCurrentContract(), true, 310000L);
                                if (pos == null) {
                                    showErrorScreen(getString(R.string.unable_to_contact_car));
                                    return;
                                }

                                Logger.debug("Last car position returned:" + pos.latitude + ", " + pos.longitude);
                            }
                        } catch (Exception e) {
                            if (getActivity() == null || !isResumed())
                                return;
                            showErrorScreen(getString(R.string.unable_to_contact_car));
                            return;
                        }

                        // These last checks keep an aborted or paused check from showing success.
                        if (shouldAbort) {
                            return;
                        }
                        if (getActivity() == null || !isResumed())
                            return;


                        showOKScreen();
                    }
                });
        executor.shutdown();
    }

    public void showOKScreen() {
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        // currentStep is set before the resumed check. A result that arrives while
                        // paused is therefore still shown by the next onResume.
                        currentStep = 1;
                        if (isResumed() == false || getActivity() == null)
                            return;

                        binding.guideContainer.setDisplayedChild(1);
                    }
                });
    }

    public void showErrorScreen(final String msg) {
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        // As in showOKScreen, the error step is stored even when the screen can't
                        // be updated now.
                        currentStep = 2;
                        if (isResumed() == false || getActivity() == null)
                            return;
                        binding.txtErrorCode.setText(msg);
                        if (obdNotConfigured) {
                            binding.btTryAgain.setVisibility(View.GONE);
                            binding.txtTryAgain.setVisibility(View.GONE);
                        } else {
                            binding.btTryAgain.setVisibility(View.VISIBLE);
                            binding.txtTryAgain.setVisibility(View.VISIBLE);
                        }
                        binding.guideContainer.setDisplayedChild(2);
                    }
                });
    }

    /**
     * Lets a worker thread change the fourth guide image; the change is skipped if the view is
     * gone.
     */
    private void setGuideImg4(final int resId) {
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        if (binding != null)
                            binding.guideImg4.setImageResource(resId);
                    }
                });
    }

    public void clickedBtEnableBluetooth() {
        Logger.debug("clicked enable bluetooth");
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The same 222 request code is matched in onActivityResult.
        startActivityForResult(enableBtIntent, 222);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 222) {
            // Only RESULT_OK restarts the OBD check; a refusal leaves child 3 on screen.
            if (resultCode == Activity.RESULT_OK) {
                startOBDDiagnosis();
            }
        }
    }

    public void clickedProceed() {
        getActivity().finish();
    }

    public void clickedRetry() {
        // Goes back to child 0 before rerunning the check for the mode chosen in onResume.
        binding.guideContainer.setDisplayedChild(0);
        if (mode == MODE_OBD)
            startOBDDiagnosis();
        else
            startSVRDiagnosis();
    }

    public void clickedAbort() {
        // The abort is shown as an error right away; a worker already running stops at its next
        // shouldAbort check; the OBD flow checks it before showing OK.
        shouldAbort = true;
        showErrorScreen(getString(R.string.procedure_aborted_by_user));
    }

    public void clickedAbort3() {
        // Sets the flag so that a running worker stops at its next check before the activity
        // closes.
        shouldAbort = true;
        getActivity().finish();
    }

}
