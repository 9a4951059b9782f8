/*
 * Runs a Bluetooth pairing wizard for an OBD dongle. After the terms are accepted, the user pages
 * through instruction sub-steps. The fragment then scans for nearby devices, chooses one whose
 * name matches a serial number from the user's contracts, bonds with it, stores its PIN and starts
 * the OBD and server services in pairing mode. Broadcasts from those services reach a diagnosis
 * receiver, which advances a progress bar and then either reloads contracts and shows the success
 * screen, or shows the error screen with a code for the last stage reached. Screens are children
 * of a view switcher chosen by activateScreen; the discovery, bond and diagnosis receivers live in
 * fields, and dialog and settings results return through onActivityResult under numeric request
 * codes.
 */
package com.tordefen.mobile.obdwizardmodule;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.cobraobdlibrary.CobraOBDLibrary;
import com.tordefen.mobile.cobraobdserverlibrary.CobraOBDServerLibrary;
import com.securepreferences.SecurePreferences;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.obdwizardmodule.databinding.PairingProcedureLayoutBinding;
import com.tordefen.mobile.shared.logger.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;

/**
 * Keeps the wizard's progress in fields: current screen, sub-step, attempt counters and error
 * codes. Because the instance is retained, these survive activity recreation while the view is
 * rebuilt.
 */
public class OBDWizardFragment extends CobraBaseFragment {

  /**
   * These are the values of pairingErrorCode that choose the error-screen message; 0 means no
   * error and shows empty text.
   */
  public static final int ERROR_CODE_NOT_FOUND = 1;
  public static final int ERROR_CODE_CONNECTION_FAILED = 2;
  public static final int ERROR_CODE_DIAG_FAILED = 3;
  public static final int ERROR_CODE_ACTIVATION_FAILED = 4;
  // broadcasts of the OBD libraries during pairing (DoDiagIntentService)
  private static final String ACTION_DIAG_PROGRESS_UPDATE = "com.tordefen.mobile.cobraobdserverlibrary.ACTION_DIAG_PROGRESS_UPDATE";
  private static final String ACTION_DIAG_FINISHED = "com.tordefen.mobile.cobraobdserverlibrary.ACTION_DIAG_FINISHED";
  private static final String ACTION_DONGLE_PAIRING_EVENTS = "com.tordefen.mobile.cobraobdlibrary.ACTION_DONGLE_PAIRING_EVENTS";
  /**
   * Each step constant doubles as a child index of guideContainer, so the child order in the
   * layout must match these values.
   */
  private static final int STEP_FIRST_SCREEN = 0;
  private static final int STEP_SECOND_SCREEN = 1;
  private static final int STEP_CHECK_CONNECTION_SCREEN = 2;
  private static final int STEP_EVERYTHING_OK_SCREEN = 3;
  private static final int STEP_CONNECTION_ERROR_SCREEN = 4;
  private static final int STEP_BLUETOOTH_ERROR_SCREEN = 5;
  private static final int STEP_GPS_ERROR_SCREEN = 6;
  /**
   * Static so the bond receiver can compare incoming events against it; it is set when a matching
   * device is chosen and set again when bonding completes.
   */
  public static BluetoothDevice selectedDevice;
  /**
   * Created in onCreate on the main thread, so its messages and posted runnables run on the main
   * looper.
   */
  protected BaseFragmentHandler handler;
  /**
   * getDefaultAdapter returns null on hardware without Bluetooth; onDestroy checks for that.
   */
  private BluetoothAdapter btAdapter;
  /**
   * Each receiver is registered on the activity and has to be unregistered before its field is
   * replaced, because a replaced receiver that is still registered can no longer be reached.
   */
  private BroadcastReceiver discoveryReceiver, pairingReceiver, diagInstallReceiver;
  /**
   * Filled by the discovery receiver during one scan, cleared before each new scan, and read by
   * analyzeFoundDevices when the scan finishes.
   */
  private ArrayList<BluetoothDevice> devicesFound = new ArrayList<>();
  int currentScreen = STEP_FIRST_SCREEN;

  /**
   * Becomes true once the bond state reaches BOND_BONDING, so a BOND_NONE seen before bonding has
   * started does not trigger a retry.
   */
  private boolean bondingStarted = false;

  /**
   * Retry counters: discovery restarts while its count is below 10, and bonding while its count is
   * below 4. goForwardProcedure resets both before a new search.
   */
  private int discoveryAttempts = 0;
  private int pairingAttempts = 0;
  /**
   * Instruction sub-step, from 2 to 7, used to build resource names on the second screen; the
   * try-again button resets it to 2.
   */
  private int subStep = 2;
  /**
   * Set by the abort confirmations so that a discovery finishing afterwards does not go on to
   * pair.
   */
  private boolean aborted = false;
  private int currentProgressValue = 0;
  /**
   * Holds the last stage reached; updateDiagnosisView changes it as progress advances, so a
   * failure reports the stage where it stopped.
   */
  private int pairingErrorCode = 0;
  /**
   * Diagnosis flags from the last progress-60 update, shown inside the DIAG_FAILED message.
   */
  private int diagErrorCode = 0;
  private PairingProcedureLayoutBinding binding;

  /**
   * setRetainInstance keeps this object across configuration changes, so onCreateView redraws
   * whatever step currentScreen holds.
   */
  public OBDWizardFragment() {
    setRetainInstance(true);
    setHasOptionsMenu(true);
  }

  /**
   * Only message 999, sent by the final proceed button, is handled. It drops the bond and
   * diagnosis receivers, then after 500 ms opens the navigation module and finishes the activity.
   */
  public void handleMessage(Message message) {
    int what = message.what;
    if (what == 999) {
      if (pairingReceiver != null) {
        getActivity().unregisterReceiver(pairingReceiver);
      }
      pairingReceiver = null;

      stopDiagReceiver();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          String moduleName = appConfig().getNavigationModuleName();
          try {
            Contract current = getCurrentContract();
            if (current != null) {
              Logger.debug("Contract activation date:" + current.activationDate);
              // A missing activation date is filled with the current time on the contract object
              // before the module is opened.
              if (current.activationDate == null) current.activationDate = new Date();
            }
            appLib.getActivatedContractsCount();
            CobraUIModule module = appLib.getModuleWithName(moduleName);
            Intent moduleIntent = new Intent(getActivity(), module.getActivityClass());
            startActivity(moduleIntent);
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            getActivity().finish();
          } catch (Exception e) {
            Logger.error("Error launching Navigation Module", e);
          }
          getActivity().finish();
        }
      }, 500);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handler = new BaseFragmentHandler(this);
    btAdapter = BluetoothAdapter.getDefaultAdapter();
  }

  public void startOBDLibraries() {
    Logger.debug("OBD library and server Library configured and started");
  }

  public void prepareView() {
    // The host activity must be a CobraBaseActivity, because the toolbar is initialised with it.
    CobraBaseActivity _act = (CobraBaseActivity) getActivity();
    binding.toolbar.init(_act);
    binding.toolbar.setTitle(getResources().getString(R.string.title_activity_obdwizard));
    Utils.tintButton(binding.btRefuseTerms, appConfig().getAccentColorDark(), appConfig().getAccentTextColor());
    // The toolbar back button asks for confirmation under request code 888, the same leave-wizard
    // path used by the home menu item and the first screen's abort button.
    binding.toolbar.getBackButton().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CobraDialogFragment dialog = CobraDialogFragment.build(OBDWizardFragment.this, 888, getString(R.string.info),
            getString(R.string.ask_abort_pairing_procedure), false, false, false, 0, getString(R.string.bt_yes), getString(R.string.bt_no), null);
        dialog.show(getFragmentManager(), "abort_dialog");
      }
    });
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Drops the binding so the retained fragment does not keep the old view tree; methods that
    // touch binding must not run until onCreateView inflates again.
    binding = null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    prepareView();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    binding = PairingProcedureLayoutBinding.inflate(inflater, container, false);
    binding.ivLogoTerms.setImageBitmap(appConfig().getAppLogoIcon());
    // Tints the progress drawable solid red, whatever the configured theme colours are.
    binding.diagnosisProgress.getProgressDrawable().setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_IN);
    binding.btProceed1.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        activateScreen(STEP_SECOND_SCREEN);
      }
    });
    binding.btProceed1b.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        goForwardProcedure();
      }
    });
    // These two buttons feed onActivityResult directly: 111 leads to the Bluetooth enable request
    // and 333 to the location settings screen.
    binding.btProceed5.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        OBDWizardFragment.this.onActivityResult(111, Activity.RESULT_OK, null);
      }
    });
    binding.btProceed6.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        OBDWizardFragment.this.onActivityResult(333, Activity.RESULT_OK, null);
      }
    });
    // Restarts the guide from the first instruction sub-step after an error, and clears the abort
    // flag so a new discovery can pair again.
    binding.btTryAgain.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        aborted = false;
        subStep = 2;
        activateScreen(STEP_FIRST_SCREEN);
      }
    });
    binding.btPairBack.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        goBackProcedure();
      }
    });
    binding.btCallCustomerNumber.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        callCustomerNumber();
      }
    });
    binding.btProceed3.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        handler.sendEmptyMessage(999);
      }
    });
    // Confirming here uses code 576, which stops the receivers and shows the error screen instead
    // of leaving the wizard.
    binding.btAbortPairing.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        buildConfirmDialog(576, getString(R.string.abort_procedure), getString(R.string.ask_abort_pairing_procedure),
            getString(R.string.bt_yes), getString(R.string.bt_no), null, false)
            .show(getFragmentManager(), "alert_dialog");
      }
    });
    binding.btAbort0.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        CobraDialogFragment dialog = CobraDialogFragment.build(OBDWizardFragment.this, 888, getString(R.string.info),
            getString(R.string.ask_abort_pairing_procedure), false, false, false, 0, getString(R.string.bt_yes), getString(R.string.bt_no), null);
        dialog.show(getFragmentManager(), "abort_dialog");
      }
    });
    binding.btAcceptTerms.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        termsAccepted();
      }
    });
    binding.btRefuseTerms.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        refuseTerms();
      }
    });
    binding.btAbortPairing3.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        abortProcedure();
      }
    });

    // tint buttons
    Utils.tintButton(binding.btProceed1, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
    Utils.tintButton(binding.btPairBack, appConfig().getAccentColorDark(), appConfig().getAccentTextColor());
    Utils.tintButton(binding.btAbort0, appConfig().getAccentColorDark(), appConfig().getAccentTextColor());
    Utils.tintButton(binding.btProceed1b, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
    Utils.tintButton(binding.btAbortPairing, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
    Utils.tintButton(binding.btProceed3, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
    Utils.tintButton(binding.btTryAgain, appConfig().getAccentColorDark(), appConfig().getAccentTextColor());
    Utils.tintButton(binding.btAbortPairing3, appConfig().getAccentColorDark(), appConfig().getAccentTextColor());
    Utils.tintButton(binding.btCallCustomerNumber, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
    Utils.tintButton(binding.btProceed5, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
    Utils.tintButton(binding.btProceed6, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
    Utils.tintButton(binding.btAcceptTerms, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
    // Until the terms flag is stored, the terms layout covers the wizard; termsAccepted stores the
    // flag and hides the layout.
    if (Prefs.getAppPrefs().getBoolean("obd_terms_accepted", false) == false) {
      Logger.debug("Must show terms screen");
      Utils.tintButton(binding.btAcceptTerms, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
      binding.obdTermsLayout.setVisibility(View.VISIBLE);
    } else {
      binding.obdTermsLayout.setVisibility(View.INVISIBLE);
    }
    // Keeps the display on while the wizard runs, since pairing and diagnosis take a while with no
    // user input.
    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    //load current screen
    firstLaunch = true;

    // Because firstLaunch is set, this refresh call re-selects the child for currentScreen even
    // though the id has not changed, which a newly inflated view needs. It also re-runs that
    // step's setup; on the second screen, for example, it re-registers the diagnosis receiver.
    activateScreen(currentScreen, true);
    return binding.getRoot();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Logger.debug("option menu selected:" + item);
    // The home arrow opens the same 888 leave-wizard confirmation.
    if (item.getItemId() == android.R.id.home) {
      CobraDialogFragment dialog = CobraDialogFragment.build(this, 888, getString(R.string.info),
          getString(R.string.ask_abort_pairing_procedure), false, false, false, 0, getString(R.string.bt_yes), getString(R.string.bt_no), null);
      dialog.show(getFragmentManager(), "abort_dialog");
      return true;
    }
    return super.onOptionsItemSelected(item);
  }


  /**
   * Dials the current contract's customer service number with ACTION_CALL; any failure, such as no
   * current contract or a missing call permission, is swallowed.
   */
  private void callCustomerNumber() {
    try {
      Intent i = new Intent(Intent.ACTION_CALL);
      String number = getCurrentContract().customerServicePhone;
      i.setData(Uri.parse("tel:" + number));
      startActivity(i);
    } catch (Exception e) {
    }
  }


  @Override
  public void onStop() {
    super.onStop();
    // Stopping drops the bond and diagnosis receivers but not the discovery receiver, which stays
    // until the scan finishes or onDestroy runs.
    if (pairingReceiver != null) getActivity().unregisterReceiver(pairingReceiver);
    pairingReceiver = null;
    stopDiagReceiver();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Logger.debug("PairingFragment", "onActivityResult:" + requestCode + "," + resultCode, new Object[0]);
    // 888 is the leave-wizard confirmation. After the receivers are stopped, the user goes to
    // login when no contract is activated, to navigation when the wizard was opened from login,
    // and otherwise just back.
    if (requestCode == 888 && resultCode == Activity.RESULT_OK) {
      aborted = true;
      if (pairingReceiver != null) getActivity().unregisterReceiver(pairingReceiver);
      pairingReceiver = null;

      stopDiagReceiver();
      // If there are no activated contracts, go back to login module!
      try {
        int numDevices = appLib.getActivatedContractsCount();
        if (numDevices <= 0) {
          // Clears the stored password, then restarts the login module on a cleared task.
          Prefs.getAppPrefs().setPassword(null).save();
          String loginModuleName = appConfig().getLoginModuleName();
          CobraUIModule module = appLib.getModuleWithName(loginModuleName);
          Intent moduleIntent = new Intent(getActivity(), module.getActivityClass());
          moduleIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          moduleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(moduleIntent);
          getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
          getActivity().finish();
          return;
        }
      } catch (Exception e) {
        Logger.error("Error launching Navigation Module", e);
      }

      // The from_login extra on the host's launch intent decides whether leaving opens navigation
      // or only closes the wizard.
      if (getActivity().getIntent().getBooleanExtra("from_login", false)) {
        String moduleName = appConfig().getNavigationModuleName();
        try {
          CobraUIModule module = appLib.getModuleWithName(moduleName);
          Intent moduleIntent = new Intent(getActivity(), module.getActivityClass());
          moduleIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          moduleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(moduleIntent);
          getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
          getActivity().finish();
        } catch (Exception e) {
          Logger.error("Error launching Navigation Module", e);
        }
      } else getActivity().finish();
    } else if (requestCode == 576 && resultCode == Activity.RESULT_OK) {
      aborted = true;
      if (pairingReceiver != null) getActivity().unregisterReceiver(pairingReceiver);
      pairingReceiver = null;
      stopDiagReceiver();
      activateScreen(STEP_CONNECTION_ERROR_SCREEN);
    } else if (requestCode == 111) {
      startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 222);
    } else if (requestCode == 222 && resultCode == Activity.RESULT_OK) {
      LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
      if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
        activateScreen(STEP_GPS_ERROR_SCREEN);
      } else activateScreen(STEP_FIRST_SCREEN);
    } else if (requestCode == 333) {
      startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 444);
    } else if (requestCode == 444) {
      LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
      if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
        activateScreen(STEP_GPS_ERROR_SCREEN);
      } else activateScreen(STEP_FIRST_SCREEN);
    } else if (requestCode == 777 && resultCode == Activity.RESULT_OK) {
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          buildAlertDialog(0, getString(R.string.done), getString(R.string.operation_completed), null, true);
        }
      }, 500);
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Forces the next activateScreen to set the displayed child even when currentScreen is
   * unchanged; onCreateView sets it, and it is cleared after one use.
   */
  private boolean firstLaunch = true;

  private void activateScreen(int screenId) {
    activateScreen(screenId, false);
  }

  /**
   * Switches to a step and runs that step's entry actions. Re-activating the current step is
   * ignored unless refreshOnly is true, which lets sub-step changes and view rebuilds re-run the
   * setup. For example, goForwardProcedure calls this with the same id and true, so only the
   * instruction content and the receiver are refreshed.
   */
  private void activateScreen(int screenId, boolean refreshOnly) {
    if (currentScreen == screenId && !refreshOnly) return;
    boolean changeScreen = currentScreen != screenId;
    currentScreen = screenId;
    // The child is switched only on a real change or the first call after inflation, so a refresh
    // does not replay the switch animation.
    if (changeScreen || firstLaunch) binding.guideContainer.setDisplayedChild(currentScreen);
    firstLaunch = false;
    switch (screenId) {
      case STEP_FIRST_SCREEN://proceed
        startOBDLibraries();
        break;
      case STEP_SECOND_SCREEN://pairing
        // Resource names are built from the literal 1 and subStep. With subStep 3 this looks up
        // the string pairing_res13, whose value is itself a drawable name, plus pair_proc_title_13
        // and pair_proc_text_13.
        int res = getResources().getIdentifier("pairing_res" + (1) + subStep, "string", getActivity().getPackageName());
        String imgName = getString(res);
        Drawable imgRes = getResources().getDrawable(getResources().getIdentifier(imgName, "drawable", getActivity().getPackageName()));
        binding.guideImg1b.setImageDrawable(imgRes);
        binding.txtPairTitle1.setText(getResources().getIdentifier("pair_proc_title_" + (1) + subStep, "string", getActivity().getPackageName()));
        String txt = Utils.getString(getActivity(), "pair_proc_text_" + (1) + subStep);
        binding.txtPairMsg1.setText(txt);
        binding.txtPairMsg1.requestLayout();
        binding.txtPairMsg1.postInvalidate();
        // Entering the guide sets the error state to NOT_FOUND and registers the diagnosis
        // receiver before discovery starts, so progress broadcasts are caught from the start.
        pairingErrorCode = ERROR_CODE_NOT_FOUND;
        diagErrorCode = 0;
        startDiagReceiver();
        break;
      case STEP_EVERYTHING_OK_SCREEN://pairing ok
        // Success ends listening for both diagnosis and bond events.
        stopDiagReceiver();
        if (pairingReceiver != null && getActivity() != null) {
          getActivity().unregisterReceiver(pairingReceiver);
          pairingReceiver = null;
        }
        break;
      case STEP_CONNECTION_ERROR_SCREEN: //pairing error
        // Sends the log on a separate thread so the main thread is not held up; failures are only
        // logged.
        new Thread() {
          public void run() {
            try {
              if (Logger.LOG_ENABLED) Logger.sendLog();
            } catch (Exception e) {
              Logger.error("MCC", e, "Error");
            }
          }
        }.start();

        stopDiagReceiver();
        if (pairingReceiver != null && getActivity() != null) {
          getActivity().unregisterReceiver(pairingReceiver);
          pairingReceiver = null;
        }
        // The message follows the stage recorded in pairingErrorCode. DIAG_FAILED also shows the
        // raw diagnosis flags in decimal, so a diagErrorCode of 16 appears as 16.
        switch (pairingErrorCode) {
          case ERROR_CODE_NOT_FOUND:
            binding.txtErrorCode.setText(getString(R.string.pairing_error1));
            break;
          case ERROR_CODE_CONNECTION_FAILED:
            binding.txtErrorCode.setText(getString(R.string.pairing_error2));
            break;
          case ERROR_CODE_DIAG_FAILED:
            binding.txtErrorCode.setText(getString(R.string.pairing_error3, "" + diagErrorCode));
            break;
          case ERROR_CODE_ACTIVATION_FAILED:
            binding.txtErrorCode.setText(getString(R.string.pairing_error4));
            break;
          // Code 0, set once progress reaches 90, leaves the error text empty.
          default:
            binding.txtErrorCode.setText("");
            break;
        }
        break;
    }
  }


  /**
   * Checks Bluetooth first and then GPS, sending the user to the matching error screen; discovery
   * starts only when both are on.
   */
  private void startDiscovery() {
    if (!btAdapter.isEnabled()) {
      activateScreen(STEP_BLUETOOTH_ERROR_SCREEN);
      return;
    }

    LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
      activateScreen(STEP_GPS_ERROR_SCREEN);
      return;
    }
    // A call made while a scan is running cancels that scan and returns to the first screen
    // instead of starting another one.
    if (btAdapter.isDiscovering()) {
      btAdapter.cancelDiscovery();
      activateScreen(STEP_FIRST_SCREEN);
      return;
    }
    activateScreen(STEP_CHECK_CONNECTION_SCREEN);
    // Unregisters any earlier discovery receiver before replacing it.
    if (discoveryReceiver != null) {
      getActivity().unregisterReceiver(discoveryReceiver);
      discoveryReceiver = null;
    }
    discoveryReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.debug("PairingFragment", "reveived action notification:" + action, new Object[0]);
        // When discovery ends, this receiver removes itself before analysis, so a retry from
        // analyzeFoundDevices registers a fresh one.
        if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
          Logger.debug("PairingFragment", "Discovery finished", new Object[0]);
          getActivity().unregisterReceiver(discoveryReceiver);
          discoveryReceiver = null;
          analyzeFoundDevices();
        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
          Logger.debug("PairingFragment", "discovery started", new Object[0]);
        } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
          // Get the BluetoothDevice object from the Intent
          BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          Logger.debug("PairingFragment", "device found:" + device.getName() + ", address:" + device.getAddress(), new Object[0]);
          devicesFound.add(device);
        }

      }
    };

    // Register the BroadcastReceiver
    IntentFilter filter = new IntentFilter();
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    filter.addAction(BluetoothDevice.ACTION_FOUND);
    getActivity().registerReceiver(discoveryReceiver, filter);
    // The list is cleared just before the scan starts, so each analysis sees only this scan's
    // results.
    devicesFound.clear();
    Logger.debug("PairingFragment", "starting Discovery...", new Object[0]);
    btAdapter.startDiscovery();
  }

  @Override
  public void onDestroy() {
    // Unregistering may throw if the receiver is already gone, so the exception is ignored and the
    // field is cleared anyway.
    if (discoveryReceiver != null) {
      try {
        getActivity().unregisterReceiver(discoveryReceiver);
      } catch (Exception e) {

      }
      discoveryReceiver = null;
    }
    // Cancels a running scan so discovery does not outlive the fragment.
    if (btAdapter != null && btAdapter.isDiscovering()) btAdapter.cancelDiscovery();
    super.onDestroy();
  }

  /**
   * The field is cleared only when unregistering succeeds; with no activity attached, the receiver
   * is left as it is.
   */
  void stopDiagReceiver() {
    if (diagInstallReceiver != null && getActivity() != null) {
      try {
        getActivity().unregisterReceiver(diagInstallReceiver);
        diagInstallReceiver = null;
      } catch (Exception e) {
        Logger.error("MCC", e, "Error");
      }
    }
  }

  /**
   * Reloads the user's contracts on a worker thread. On success it sets progress to 100 on the
   * main thread and shows the success screen 5 s later; on failure it records ACTIVATION_FAILED
   * and shows the error screen.
   */
  public void reloadContractAfterActivation() {
    Executors.newSingleThreadExecutor().execute(new Runnable() {
      @Override
      public void run() {
        try {
          appLib.getServerLib().loadUserContracts(true, true);
          handler.post(new Runnable() {
            @Override
            public void run() {
              updateDiagnosisView(100, 0, null);
              handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  activateScreen(STEP_EVERYTHING_OK_SCREEN);
                  if (diagInstallReceiver != null && isResumed() && getActivity() != null) {
                    getActivity().unregisterReceiver(diagInstallReceiver);
                    diagInstallReceiver = null;
                  }
                }
              }, 5000);
            }
          });
        } catch (Exception e) {
          Logger.error("OBD Wizard", e, "Error reloading contract");
          // Written on the worker thread and read by the main-thread error screen posted next.
          pairingErrorCode = ERROR_CODE_ACTIVATION_FAILED;
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              // refreshOnly true makes the error screen re-run its setup even if it is already
              // showing.
              activateScreen(STEP_CONNECTION_ERROR_SCREEN, true);
            }
          });

        }
      }
    });
  }

  /**
   * Runs on each entry to the second screen. Any previous diagnosis receiver is unregistered first
   * so that only one listens, and the progress value starts again from 0.
   */
  synchronized void startDiagReceiver() {
    currentProgressValue = 0;
    if (diagInstallReceiver != null) getActivity().unregisterReceiver(diagInstallReceiver);
    diagInstallReceiver = new BroadcastReceiver() {
      private boolean iniSent = false;

      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.debug("PairingFragment", "Diag installer Receiver action received:" + action, new Object[0]);
        // Progress updates always pass step 60 with the status as flags. Pairing events turn a
        // status into a step by integer division: status 120 gives 120 / 16 = 7, times 10 is 70,
        // so the low four bits are dropped.
        if (ACTION_DIAG_PROGRESS_UPDATE.equals(action)) {
          // the checks still unmet, as the progress-60 step reads them
          updateDiagnosisView(60, intent.getIntExtra("EXTRA_STATUS", 0), null);
        } else if (ACTION_DONGLE_PAIRING_EVENTS.equals(action)) {
          // 0x70, 0x80, 0x90: the 70, 80 and 90 steps
          updateDiagnosisView(intent.getIntExtra("EXTRA_PAIRING_STATUS", 0) / 16 * 10, 0, null);
        } else if (ACTION_DIAG_FINISHED.equals(action)) {
          // Only an EXTRA_STATUS of 0 counts as success; a missing extra reads as -1 and, like any
          // other value, reports DIAG_FAILED.
          if (intent.getIntExtra("EXTRA_STATUS", -1) == 0) reloadContractAfterActivation();
          else {
            pairingErrorCode = ERROR_CODE_DIAG_FAILED;
            activateScreen(STEP_CONNECTION_ERROR_SCREEN);
          }
        }
      }
    };

    // Register the BroadcastReceiver
    IntentFilter filter = new IntentFilter();
    filter.addAction(ACTION_DIAG_PROGRESS_UPDATE);
    filter.addAction(ACTION_DIAG_FINISHED);
    filter.addAction(ACTION_DONGLE_PAIRING_EVENTS);
    getActivity().registerReceiver(diagInstallReceiver, filter);
    Logger.debug("PairingFragment", "DiagInstaller Receiver registered", new Object[0]);
  }

  /**
   * For each found device with a matching name, the first contract whose serial-derived id equals
   * the device name becomes the current contract, and pairing starts on a new thread. A contract
   * with no serial also matches. Without a match the scan is repeated, and after the retries run
   * out NOT_FOUND is shown.
   */
  private void analyzeFoundDevices() {
    if (aborted) return;
    for (BluetoothDevice d : devicesFound) {
      Logger.debug("Analyzing device:" + d.getName());
      if (d == null || d.getName() == null) continue;

      // Only devices whose name contains one of these two markers are considered; all others are
      // skipped.
      if (d.getName().indexOf("Cobra 1070") >= 0 || d.getName().indexOf("1070_") >= 0) {
        // Check if this device can be paired with any used contract
        User user = appLib.getServerLib().getUser();
        if (user == null) continue;
        for (int i = 0; i < user.getNumOfContracts(); i++) {
          Contract c = user.getContract(i);
          if (c.pinCode == null || c.pinCode.length() == 0) {
            Logger.debug("Ignore contract[" + i + "] " + c.contractId + " beacuse is not an OBD one.");
          }
          String deviceId = c.serialNumber;
          // Serials longer than 11 characters are cut to 11 and prefixed: ABCDEFGHIJKLM becomes
          // 1070_ABCDEFGHIJK. Shorter serials are compared unchanged.
          if (deviceId != null && deviceId.length() > 11) deviceId = "1070_" + deviceId.substring(0, 11);

          // A contract with no serial number skips this check and accepts any device that passed
          // the name test.
          if (deviceId != null && !d.getName().equals(deviceId)) {
            Logger.debug("PairingFragment", "Ignore OBD device " + d.getName() + " because user associated SN should be " + deviceId, new Object[0]);
            continue;
          }
          // The contract index is stored first so that getCurrentContract in the bond receiver
          // returns this contract's PIN.
          Prefs.getAppPrefs().setCurrrentContractIndex(i).save();
          Logger.debug("Set current contract index to " + i + ", associated to OBD device " + deviceId);
          final BluetoothDevice device = d;
          selectedDevice = d;
          // Pairing starts off the main thread; the bond receiver registered there still receives
          // its broadcasts on the main thread.
          new Thread() {
            public void run() {
              if (Logger.LOG_ENABLED) Logger.setLogParam("serialnumber", device.getName());
              startPairing(device);
            }
          }.start();

          return;
        }
      }
    }
    // discoveryAttempts counts restarts: starting from 0 there are 10 rescans, 11 scans in all,
    // before NOT_FOUND.
    if (discoveryAttempts < 10) {
      discoveryAttempts++;
      startDiscovery();
    } else {
      try {
        // Tags the log with the current contract's device id when no device was found; errors
        // while doing so are only logged.
        if (Logger.LOG_ENABLED) Logger.setLogParam("serialnumber", getCurrentContract().deviceId);
      } catch (Exception e) {
        Logger.error("MCC", e, "Error");
      }
      pairingErrorCode = ERROR_CODE_NOT_FOUND;
      activateScreen(STEP_CONNECTION_ERROR_SCREEN);
    }
  }


  /**
   * Registers the bond-state receiver once, then asks the platform to bond with the device;
   * progress arrives as bond-state broadcasts.
   */
  private void startPairing(final BluetoothDevice device) {
    Logger.debug("PairingFragment", "Device bond state:" + device.getBondState(), new Object[0]);
    // Reset for each attempt, so every retry needs a fresh BOND_BONDING before a BOND_NONE counts
    // as a failure.
    bondingStarted = false;
    device.getBondState();
    // Try to pair the device. Take into account that
    // androids sometimes can't pair: failed bonds are retried up to 4 times.
    if (pairingReceiver == null) {
      pairingReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
          final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
          final BluetoothDevice receivedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          Logger.debug("PairingReceiver", "pairing receiver! bond state:" + bondState + " for device:" + receivedDevice.getName() + " (" + receivedDevice.getAddress() + ")", new Object[0]);
          // Bond events for other devices are ignored by comparing addresses with selectedDevice.
          if (!receivedDevice.getAddress().equals(selectedDevice.getAddress())) {
            Logger.debug("PairingReceiver", "Ignoring bond state for device " + receivedDevice.getName() + " (" + receivedDevice.getAddress() + ")", new Object[0]);
            return;
          }

          if (bondState == BluetoothDevice.BOND_NONE && bondingStarted) {
            if (pairingAttempts < 4) {
              pairingAttempts++;
              new Thread() {
                public void run() {
                  startPairing(receivedDevice);
                }
              }.start();
            } else {
              // Once the retries are used up, the receiver is dropped and CONNECTION_FAILED is
              // shown.
              if (pairingReceiver != null) getActivity().unregisterReceiver(pairingReceiver);
              pairingReceiver = null;
              pairingErrorCode = ERROR_CODE_CONNECTION_FAILED;
              activateScreen(STEP_CONNECTION_ERROR_SCREEN);
            }
            return;
          }

          if (bondState == BluetoothDevice.BOND_BONDING) bondingStarted = true;
          // Only BOND_BONDED goes further; any other state just waits for the next event.
          if (bondState != BluetoothDevice.BOND_BONDED) return;
          try {
            // Unregister the bond receiver!
            if (pairingReceiver != null) getActivity().unregisterReceiver(pairingReceiver);
            pairingReceiver = null;
            selectedDevice = receivedDevice;
            // Stores the device with the current contract's PIN, then starts the OBD and server
            // services in pairing mode; their broadcasts drive the diagnosis receiver.
            registerDevice(receivedDevice, getCurrentContract().pinCode);
            CobraOBDLibrary.getInstance().startOBDServiceForPairing();
            CobraOBDServerLibrary.getInstance().startServerServiceForPairing();
          } catch (Exception e) {
            Logger.error("MCC", e, "Error");
          }
        }
      };

      IntentFilter filter = new IntentFilter();
      filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
      getActivity().registerReceiver(pairingReceiver, filter);
    }
    // Bonds through the adapter's remote device for this address. createBond's boolean result is
    // not checked; only exceptions are logged.
    BluetoothDevice btDevice = btAdapter.getRemoteDevice(device.getAddress());
    try {
      btDevice.createBond();
    } catch (Exception e) {
      Logger.error("MCC", e, "Error");
    }
  }


  /**
   * Steps back one instruction; at sub-step 2 it returns to the first screen and leaves subStep at
   * 2.
   */
  private void goBackProcedure() {
    if (subStep > 2) {
      subStep--;
      activateScreen(currentScreen, true);
    } else {
      activateScreen(STEP_FIRST_SCREEN);
    }
  }

  /**
   * Advances the instruction sub-step up to 7, and at 7 resets both retry counters and starts
   * discovery. For example, from 6 one press shows 7 and the next press starts the search.
   */
  private void goForwardProcedure() {
    if (subStep < 7) {
      subStep++;
      activateScreen(currentScreen, true);
    } else {
      discoveryAttempts = 0;
      pairingAttempts = 0;
      startDiscovery();
    }
  }

  private void registerDevice(BluetoothDevice device, String pinCode) {
    Logger.debug("PairingFragment", "Registering default device:" + device.getAddress(), new Object[0]);
    // Does nothing unless the fragment is resumed and attached.
    if (!isResumed() || getActivity() == null) return;
    // the OBD library reads the dongle and its PIN from its secure preferences
    CobraOBDLibrary.getInstance().addOBDDevice(device.getName(), device.getAddress(), 0, true);
    SecurePreferences prefs = new SecurePreferences(getActivity());
    // The PIN is stored twice, under a general key and under the device address followed by
    // _pinCode; commit writes synchronously.
    prefs.edit().putString("pinCode", pinCode).putString(device.getAddress() + "_pinCode", pinCode).commit();
  }

  public void publishPairingEvent(int code) {
    Activity act = getActivity();
  }


  /**
   * Moves the progress bar, and for known step values also sets the message and records the stage
   * in pairingErrorCode; other values only move the bar. While the fragment is not resumed the
   * call is ignored, which also leaves the error code unchanged.
   */
  public void updateDiagnosisView(int progressValue, final int extraInfo, final Object _data) {
    if (isResumed() == false) return;
    binding.diagnosisProgress.setProgress(progressValue);
    // These stages set pairingErrorCode: 10 NOT_FOUND, 25 CONNECTION_FAILED, 50 DIAG_FAILED and 80
    // ACTIVATION_FAILED, while 90 clears it. A failure after 50 but before 80 therefore reports
    // DIAG_FAILED.
    switch (progressValue) {
      case 10:
        binding.txtProgressMessage.setText(getString(R.string.pairing_msg10));
        pairingErrorCode = ERROR_CODE_NOT_FOUND;
        break;
      case 20:
        binding.txtProgressMessage.setText(getString(R.string.pairing_msg20));
        break;
      case 25:
        binding.txtProgressMessage.setText(getString(R.string.pairing_msg25));
        pairingErrorCode = ERROR_CODE_CONNECTION_FAILED;
        break;
      case 30:
        binding.txtProgressMessage.setText(getString(R.string.pairing_msg30));
        break;
      case 40:
        binding.txtProgressMessage.setText(getString(R.string.pairing_msg40));
        break;
      case 50:
        binding.txtProgressMessage.setText(getString(R.string.pairing_msg50));
        pairingErrorCode = ERROR_CODE_DIAG_FAILED;
        break;
      case 55:
        binding.txtProgressMessage.setText(getString(R.string.pairing_msg55));
        break;
      case 60:
        // extraInfo holds the diagnosis error flags
        String txtError = "";
        // Only the first matching flag group, in this order, chooses the text. For example,
        // extraInfo 0x14 matches the 0x10 test, so the test for 4 is never reached; no match
        // leaves the text empty.
        if ((extraInfo & 0x10) > 0 || (extraInfo & 0x20) > 0) {
          txtError = getString(R.string.diag_er);
        } else if ((extraInfo & 0x1000) > 0 || (extraInfo & 0x2000) > 0) {
          txtError = getString(R.string.diag_vin);
        } else if ((extraInfo & 4) > 0) {
          txtError = getString(R.string.diag_gps);
        } else if ((extraInfo & 0x100) > 0) {
          txtError = getString(R.string.diag_engine_on);
        }

        binding.txtProgressMessage.setText(getString(R.string.pairing_msg60, txtError));
        // Kept for the error screen, which prints it when pairingErrorCode is DIAG_FAILED.
        diagErrorCode = extraInfo;
        break;
      case 70:
        binding.txtProgressMessage.setText(getString(R.string.pairing_msg70));
        break;
      case 80:
        binding.txtProgressMessage.setText(getString(R.string.pairing_msg80));
        pairingErrorCode = ERROR_CODE_ACTIVATION_FAILED;
        break;
      case 90:
        binding.txtProgressMessage.setText(getString(R.string.pairing_msg90));
        pairingErrorCode = 0;
        break;
      case 100:
        binding.txtProgressMessage.setText(getString(R.string.pairing_msg100));
        break;
    }


  }

  /**
   * Saves acceptance, then shows the Bluetooth error screen, otherwise the GPS error screen,
   * otherwise the first screen, and hides the terms overlay.
   */
  public void termsAccepted() {
    Prefs.getAppPrefs().setBoolean("obd_terms_accepted", true).save();

    /*
     * Show the first pairing screen, or the previous step
     * (bluetooth error, gps error) if one is needed
     */
    int activeScreen = STEP_FIRST_SCREEN;
    if (!btAdapter.isEnabled()) {
      activeScreen = STEP_BLUETOOTH_ERROR_SCREEN;
      Logger.debug("PairingFragment", "Bluetooth not enabled", new Object[0]);
    } else {
      LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
      if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        activeScreen = STEP_GPS_ERROR_SCREEN;
      }
    }
    // If the chosen screen is already current, activateScreen returns at once and runs no entry
    // actions.
    activateScreen(activeScreen);
    binding.obdTermsLayout.setVisibility(View.INVISIBLE);
  }

  // Leave the wizard
  public void abortProcedure() {
    // Returns early unless the fragment is resumed and not being removed; the host must be an
    // OBDWizardActivity.
    if (!isResumed() || isRemoving()) return;
    OBDWizardActivity obdWizardActivity = (OBDWizardActivity) getActivity();
    obdWizardActivity.exitWizard(null);
  }

  /**
   * Refusing the terms leaves the wizard through the same path as aborting.
   */
  public void refuseTerms() {
    abortProcedure();

  }

  /**
   * Forwards messages to the fragment through a weak reference, so they are dropped once the
   * fragment has been collected.
   */
  private static class BaseFragmentHandler extends Handler {
    private WeakReference<OBDWizardFragment> mFragment;

    public BaseFragmentHandler() {
    }

    public BaseFragmentHandler(OBDWizardFragment fragment) {
      mFragment = new WeakReference<OBDWizardFragment>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
      final OBDWizardFragment fragment = mFragment.get();
      if (fragment != null) fragment.handleMessage(msg);
    }

    public OBDWizardFragment getRefFragment() {
      if (mFragment == null) return null;
      return mFragment.get();
    }

    /**
     * Points the handler at another fragment instance, replacing the earlier weak reference.
     */
    public void setFragmentReference(OBDWizardFragment fragment) {
      mFragment = new WeakReference<>(fragment);
    }
  }
}
