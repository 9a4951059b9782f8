/*
 * Runs a step-by-step wizard for installing an OBD device on the current contract's vehicle, then
 * polls a remote installation service until it reports success or failure. Every screen change
 * goes through activateScreen, which flips guideContainer to the child whose index equals the step
 * constant and fills that child's texts. Network calls run on new single-thread executors. Their
 * results come back either as sticky EventBus events (InstallationEvent,
 * InstallationPollingEvent), consumed by the onEventMainThread subscribers, or as runnables posted
 * to the fragment's handler. Fields such as status, correlationId, aborted and stopInstallation
 * are written on those worker threads and read on the main thread. The polling loop started by
 * checkInstallation runs until one of the two flags is set.
 */
package com.tordefen.mobile.obdwizardmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import androidx.fragment.app.DialogFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.obdwizardmodule.databinding.BfdInstallWizardLayoutBinding;
import com.tordefen.mobile.shared.logger.Logger;
import com.github.kevinsawicki.http.HttpsRequest;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The helpers used throughout, such as appConfig(), appLib, getCurrentContract(), buildAlertDialog
 * and the progress-dialog calls, are not declared here and so come from the base fragment.
 */
public class BFDWizardFragment extends CobraBaseFragment {
    /**
     * The step values are also the child indexes passed to guideContainer.setDisplayedChild, so
     * their order must match the order of the container's children in the layout.
     */
    private static final int STEP_FIRST_SCREEN = 0;
    private static final int STEP_SECOND_SCREEN = 1;
    private static final int STEP_CHECK_CONNECTION_SCREEN = 2;
    private static final int STEP_EVERYTHING_OK_SCREEN = 3;
    private static final int STEP_CONNECTION_ERROR_SCREEN = 4;
    /**
     * 2 * 60 * 1000 = 120000 ms, two minutes; startWait uses it both as the progress bar maximum
     * and as the bound of its wait loop.
     */
    public static final long INSTALL_TIMEOUT = 2 * 60 * 1000L;

    /**
     * Valid only between onCreateView and onDestroyView, where it is set to null; any code that
     * touches views must run while a view exists.
     */
    private BfdInstallWizardLayoutBinding binding;

    /**
     * Because the instance is retained, this survives view recreation, and onCreateView shows this
     * step again on the new view.
     */
    int currentScreen = STEP_FIRST_SCREEN;
    /**
     * Defaults to 2 and is replaced in onCreate from configuration; the value 3 selects the
     * single-request image lookup, the "_v3" string resources, the automatic installation lookup
     * in prepareView, and hides btTryAgain2.
     */
    int selfInstallVersion = 2;

    /**
     * Created in onCreate on the main thread, so its messages and posted runnables run there;
     * worker threads post to it to touch views.
     */
    protected BaseFragmentHandler handler;
    /**
     * When not null it is cancelled, purged and cleared by showInstallPopup and by the result of
     * the 335 dialog.
     */
    private Timer cdTimer ;
    /**
     * Guide page inside the second screen, moved between 2 and 3 by goForwardProcedure and
     * goBackProcedure and reset to 2 by Try Again. It is appended to resource names: for example
     * subStep 2 gives "bfd_res12", "bfd_proc_title_12" and "bfd_proc_text_12".
     */
    private int subStep = 2;
    /**
     * When true it ends both the polling loop in checkInstallation and the wait loop in startWait;
     * it is set on destroy, on a confirmed abort, on result 576 and on a polling failure.
     */
    private boolean aborted = false;
    /**
     * Set by managePollingEvent on a terminal status, and by an error event, to end the polling
     * loop; checkInstallation resets it to false when a new loop starts.
     */
    private boolean stopInstallation = false;
    /**
     * Body of the last ERROR or OUTDATED poll; on the error screen its "failures" array supplies
     * the message when selfInstallVersion is not 3.
     */
    private JSONObject errObject;
    /**
     * Forces the container flip on the first activateScreen after a view is created, even when the
     * step equals currentScreen.
     */
    private boolean firstLaunch = true;
    /**
     * Last normalized, lowercase status from the server, null before the first poll; it is spliced
     * into resource names such as "bfd_install_status_<status>_v3".
     */
    private String status ;
    /**
     * Identifier of the server-side installation record, filled by retrieveInstallation or
     * initInstallation and put into the polling URL by getInstallationStatus.
     */
    private String correlationId = null;
    /**
     * Set by Try Again so that the next Proceed creates a new installation at once instead of
     * first looking up an existing one.
     */
    private boolean isRetryAfterError = false;

    /**
     * When true, requests use the contract number "mock", retrieveImage uses a fixed vehicle and
     * OBD code, and some server statuses and response codes are rewritten.
     */
    private boolean useMock = false;

    /**
     * Constructor
     */
    public BFDWizardFragment() {
        // Required empty public constructor
        setRetainInstance(true);
        // Without this the fragment would not receive the home item in onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    /**
     * Holds the fragment only through a weak reference, so messages still queued do not keep a
     * destroyed fragment in memory; each message is forwarded to the fragment's own handleMessage.
     */
    private static class BaseFragmentHandler extends Handler {
        private WeakReference<BFDWizardFragment> mFragment;

        /**
         * Leaves the reference unset; getRefFragment then returns null until setFragmentReference
         * is called.
         */
        public BaseFragmentHandler() {
        }

        public BaseFragmentHandler(BFDWizardFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        /**
         * Returns null both when no reference was set and when the fragment has already been
         * garbage collected.
         */
        public BFDWizardFragment getRefFragment(){
            if(mFragment == null){
                return null;
            }
            else{
                return mFragment.get();
            }
        }

        /**
         * Replaces any earlier reference with a new weak one to the given fragment.
         */
        public void setFragmentReference(BFDWizardFragment fragment){
            this.mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // A message that arrives after the fragment has been collected is dropped.
            BFDWizardFragment fragment = mFragment.get();
            if(fragment!=null){
                fragment.handleMessage(msg);
            }
        }
    }

    /**
     * Message handler
     * Override this method to manage messages inside handler
     * @param msg the Message
     */
    public void handleMessage(Message msg) {
        // Message 999 leaves the wizard for the login module's activity; it is sent by the back
        // button on the OK screen, by btProceed3 and by abortProcedure.
        switch (msg.what) {
            case 999:
                // The 500 ms delay lets the current click or screen update finish before the
                // activity is replaced.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        appConfig().getNavigationModuleName();
                        try {
                            getCurrentContract();

                            // The saved password is cleared first, so the login screen asks for it
                            // again.
                            Prefs.getAppPrefs().setPassword(null).save();
                            CobraUIModule cobraUIModule = appLib.getModuleWithName(appConfig().getLoginModuleName());
                            Intent intent = new Intent(getActivity(), cobraUIModule.getActivityClass());

                            // CLEAR_TOP with NEW_TASK removes the activities above the login
                            // activity, so back does not return to the wizard.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            getActivity().finish();
                        } catch (Exception e) {
                            // Even when the login activity cannot be started, the wizard activity
                            // is closed.
                            Logger.error("Error launching Navigation Module", e);
                            getActivity().finish();
                        }
                    }
                }, 500);
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With a retained instance this runs once per fragment instance, not on each configuration
        // change, so the handler and the configured version persist across rotations.
        super.onCreate(savedInstanceState);
        handler = new BaseFragmentHandler(this);
        selfInstallVersion = appConfig().selfInstallType;
    }

    /**
     * Called by EventBus on the main thread when the lookup or creation of an installation
     * finishes. An event with a source on the first screen either fetches the guide images (new
     * installation) or, when resumed is true (installation already existed), jumps straight to the
     * check-connection screen; an event without a source shows the error screen.
     */
    public void onEventMainThread(InstallationEvent event) {
        Logger.debug("Ricevuto evento:" + event + " source:"+event.getSource());
        // The event is sticky, so without removal registerSticky in onResume would deliver it
        // again and repeat the step.
        EventBus.getDefault().removeStickyEvent(event);
        // Undoes the INVISIBLE set by prepareView in the v3 flow.
        binding.guideContainer.setVisibility(View.VISIBLE);
        if (event.getSource() != null) {
            // On any other screen an event with a source is consumed with no further effect.
            if (currentScreen == STEP_FIRST_SCREEN) {
                if (!event.resumed)
                    retrieveImage();
                else {
                    dismissDefaultProgressDialog();
                    activateScreen(STEP_CHECK_CONNECTION_SCREEN);
                }
            }
            return;
        }
        if (event.getSource() != null && currentScreen == STEP_CHECK_CONNECTION_SCREEN) {
            aborted = false;
            stopInstallation = false;
            checkInstallation();
        }
        // Only events without a source reach this point, since those with one returned above;
        // polling is stopped before the error screen is shown.
        if ((event.getSource() == null || event.getError() != null)) {
            stopInstallation = true;
            activateScreen(STEP_CONNECTION_ERROR_SCREEN);
            return;
        }
    }


    /**
     * Turns one installation record into UI. The status is normalized, message and title are
     * looked up by name, and either a terminal screen is chosen or the progress texts are updated.
     * For example "TO_KEY_ON" becomes "to_key_on", then "key_on"; if it differs from the previous
     * status the text appears after 15000 ms, and in v3 it comes from
     * "bfd_install_status_key_on_v3" if that resource exists.
     */
    public void managePollingEvent(InstallationPollingEvent event) {
        if (event != null && event.getSource() != null) {
            Logger.debug("Managing polling event:" + event.getSource());
            try {
                // A suffix appended to every resource name looked up here; empty unless
                // selfInstallVersion is 3.
                String langPrefix ="" ;
                if(selfInstallVersion == 3)
                    langPrefix= "_v3";

                // The source may be a JSONObject (from getInstallationStatus) or a JSON string
                // (from retrieveInstallation); going through toString parses both the same way.
                JSONObject source = new JSONObject(event.getSource().toString());

                // optString yields "" when "status" is missing; lowercasing keeps the resource
                // names and the comparisons below consistent.
                String currentStatus = source.optString("status").toLowerCase();
                // A server status of "activated" is treated like "wait_activation", which leads to
                // the everything-OK screen.
                if ("activated".equalsIgnoreCase(currentStatus))
                    currentStatus = "wait_activation";

                // In mock mode "wait_activation" right after "keep_key_off" becomes "diag_error",
                // and any "diag_error" then becomes "error", so the mock path ends on the ERROR
                // branch.
                if(useMock) {
                    if ("wait_activation".equalsIgnoreCase(currentStatus) && "keep_key_off".equalsIgnoreCase(this.status))
                        currentStatus = "diag_error";
                    if ("diag_error".equalsIgnoreCase(currentStatus))
                        currentStatus = "error";
                }

                // Transitional states are merged with their targets so that both use the same
                // strings and do not count as a change of status.
                if ("to_key_on".equals(currentStatus))
                    currentStatus = "key_on";
                if ("to_key_off".equals(currentStatus))
                    currentStatus = "key_off";

                // On the first poll status is null, equalsIgnoreCase(null) is false, so the first
                // status always counts as changed.
                boolean statusChanged = false;
                if (!currentStatus.equalsIgnoreCase(status)) {
                    status = currentStatus;
                    statusChanged = true;
                }

                // getIdentifier returns 0 when no resource has that name, in which case the raw
                // status text is shown as the message.
                int resId = getResources().getIdentifier("bfd_install_status_" + status + langPrefix, "string", getActivity().getPackageName());
                String msgToDisplay = status;
                if (resId != 0) {
                    msgToDisplay = getString(resId);
                }

                resId = getResources().getIdentifier("bfd_install_title_" + status + langPrefix, "string", getActivity().getPackageName());
                // The v3 "to_plug" title is the fallback when no title resource exists for the
                // status.
                String titleToDisplay = getString(R.string.bfd_install_title_to_plug_v3);
                if (resId != 0) {
                    titleToDisplay = getString(resId);
                }


                // Normal lag before the progress texts change; the key-on and key-off branches
                // below may raise it to 15000 ms.
                long delay = 500;

                // ERROR and OUTDATED are terminal: polling stops and the body is kept for the
                // error screen. The screen is forced so its texts are refilled even if it is
                // already shown, and it is switched only while the fragment is resumed.
                if ("ERROR".equalsIgnoreCase(status) || "OUTDATED".equalsIgnoreCase(status)) {
                    stopInstallation = true;
                    errObject = source;
                    if (isResumed()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                activateScreen(STEP_CONNECTION_ERROR_SCREEN, true);
                            }
                        });
                    }
                } else if ("DIAG_ERROR".equalsIgnoreCase(status)) {

                    // Also terminal and also shows the forced error screen, but errObject is left
                    // as it was.
                    stopInstallation = true;
                    if (isResumed()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                activateScreen(STEP_CONNECTION_ERROR_SCREEN, true);
                            }
                        });
                    }
                } else if ("WAIT_ACTIVATION".equalsIgnoreCase(status)) {

                    // Terminal success: polling stops and the everything-OK screen is shown, whose
                    // v3 message is looked up from this status.
                    stopInstallation = true;
                    if (isResumed()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                activateScreen(STEP_EVERYTHING_OK_SCREEN, true);
                            }
                        });
                    }

                } else if ("ACTIVATED".equalsIgnoreCase(status)) {
                    // Polling stops and the contract is reloaded to check its activation date;
                    // this happens only while resumed.
                    stopInstallation = true;
                    if (isResumed()) {
                        checkContractActivation();
                    }
                } else {
                    // a freshly reached key on/off state is shown with a longer delay
                    if ("key_on".equalsIgnoreCase(status)) {
                        if (statusChanged)
                            delay = 15000;
                    }
                    if ( "key_off".equalsIgnoreCase(status) ) {
                        if (statusChanged)
                            delay = 15000;
                    }

                    // Effectively final copies so the delayed runnable can capture them.
                    String finalMsgToDisplay = msgToDisplay;
                    String finalTitleToDisplay = titleToDisplay;
                    // Posting on the TextView runs the update on the main thread after the delay,
                    // and only while the fragment is still resumed.
                    binding.txtProgressMessage.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(isResumed()) {
                                binding.txtProgressMessage.setText(finalMsgToDisplay);
                                binding.txtProgressTitle.setText(finalTitleToDisplay);
                            }
                        }
                    }, delay);


                }
            } catch (Exception e) {
                // A parse or lookup failure is written into the progress message, so it appears on
                // screen instead of a status.
                Logger.error("MCC", e, "Error", new Object[0]);
                binding.txtProgressMessage .setText(e.toString());
            }
        }
    }

    /**
     * Polling results are consumed here on the main thread, removed as sticky events so that
     * re-registering does not replay them, and handled 500 ms later.
     */
    public void onEventMainThread(InstallationPollingEvent event) {
        Logger.debug("Received polling:" + event + " source:"+event.getSource());
        EventBus.getDefault().removeStickyEvent(event);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                managePollingEvent(event);
            }

        },500);
    }


    /**
     * Shows the 335 info dialog only while still waiting in the "to_plug" state and resumed; in
     * any other case the countdown timer, if any, is stopped.
     */
    public void showInstallPopup() {
        // se mostro il messaggio di non avvio procedure, controllo che siamo ancora in attesa di plug
        if ("to_plug".equalsIgnoreCase(status) && isResumed()) {
            // Request code 335 routes the dialog's result to onActivityResult, which also stops
            // the timer.
            DialogFragment dialogFragment = buildAlertDialog(335, getString(R.string.info), getString(R.string.auto_install_not_started), getString(R.string.bt_ok), true);

            dialogFragment.show(getFragmentManager(), "install_popup");
        }
        else {
            if(cdTimer!=null){
                cdTimer.cancel();
                cdTimer.purge();
                cdTimer = null;
            }
        }
    }

    /**
     * Runs off the main thread; v3 is handed to retrieveImageV3, which starts its own executor.
     * Otherwise four chained requests run: brand list for the market, model list for the matched
     * brand, fitting types for brand and model, then one image per id. A miss at any stage only
     * leaves the static guide image, and the finally block always moves on to the second screen.
     */
    public void retrieveImage() {
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if(selfInstallVersion==3) {
                    retrieveImageV3();
                    return;
                }
                // Maps the contract's country code to a market name; for example "IE" gives
                // "VA_UK", while a code missing from the map, or an empty or null code, gives
                // "VA_INTERNATIONAL".
                HashMap<String, String> countryMap = new HashMap<>();
                countryMap.put("IT", "COBRA_IT");
                countryMap.put("SK", "COBRA_SK");
                countryMap.put("FR", "VA_FRANCE");
                countryMap.put("BR", "VA_BRASIL");
                countryMap.put("GB", "VA_UK");
                countryMap.put("IE", "VA_UK");
                countryMap.put("MT", "VA_UK");
                String market = getCurrentContract().countryOfService;

                if (market != null && market.length() > 0) {
                    market = countryMap.get(market);
                    if (market == null)
                        market = "VA_INTERNATIONAL";
                } else {
                    market = "VA_INTERNATIONAL";
                }
                Logger.debug("Avvio retrieveImage");
                try {
                    String vehName = getCurrentContract().asset.maker;
                    String vehModel = getCurrentContract().asset.model;
                    // Device code sent to every request below; mock mode swaps it and the vehicle
                    // for fixed values.
                    String obdCode = "OBD_EMBEDDED";
                    if(useMock ) {
                        obdCode = "OBD_1X";
                        vehName = "ALFA ROMEO";
                        vehModel = "147";
                    }

                    String obdApiUrl = CobraServerLibrary.getInstance().OBD_API_URL;
                    String apikey = CobraServerLibrary.getInstance().OBD_APIKEY;

                    // First request: brands validated for this market and device, authenticated by
                    // the apikey header.
                    String brandReq = obdApiUrl + "validatedBrandList/market/" + market + "/obd/" + obdCode;
                    HttpsRequest request = new HttpsRequest(brandReq, "GET").header("apikey", apikey);
                    JSONObject brandListJson = new JSONObject(request.body());
                    Logger.debug("brandList:" + brandListJson.toString());
                    JSONArray brands = brandListJson.getJSONObject("validatedBrandList").getJSONArray("brandList");
                    // An empty brand list ends the lookup without images.
                    if (brands.length() > 0) {
                        String brandId = null;
                        for (int b = 0; b < brands.length(); b++) {
                            JSONObject currentBrand = brands.getJSONObject(b);
                            // The first brand whose description equals the maker, ignoring case,
                            // wins.
                            if (vehName.equalsIgnoreCase(currentBrand.optString("description"))) {
                                brandId = currentBrand.optString("id");
                                break;
                            }
                        }
                        // Without a matching brand no further requests are made.
                        if (brandId != null) {
                            String modelListReq = obdApiUrl + "validatedModelList/obd/" + obdCode + "/brand/" + brandId;
                            request = new HttpsRequest(modelListReq, "GET").header("apikey", apikey);
                            JSONObject modelListJson = new JSONObject(request.body());
                            Logger.debug("modelList:" + modelListJson.toString());
                            JSONObject modelListObj = modelListJson.optJSONObject("validatedModelList");
                            // Second request: models of the matched brand for this device, matched
                            // against the contract's model the same way.
                            JSONArray models = modelListObj.optJSONArray("modelList");
                            if (models.length() > 0) {
                                String modelId = null;
                                for (int m = 0; m < models.length(); m++) {
                                    JSONObject currentModel = models.getJSONObject(m);
                                    if (vehModel.equalsIgnoreCase(currentModel.optString("description"))) {
                                        modelId = currentModel.optString("id");
                                        break;
                                    }
                                }
                                if (modelId != null) {
                                    // Third request: a POST whose JSON body is built by
                                    // concatenating device code, brand id and model id.
                                    String ftReq = obdApiUrl + "validatedFittingTypeList/market/" + market;
                                    request = new HttpsRequest(ftReq, "POST").header("apikey", apikey);
                                    request.acceptJson();
                                    request.contentType("application/json");
                                    request.send("{\"obdCode\":\"" + obdCode + "\",\"brandId\":\"" + brandId + "\", \"modelId\":\"" + modelId + "\"}");
                                    JSONObject fittingJson = new JSONObject(request.body());
                                    Logger.debug("fitting type:" + fittingJson.toString());
                                    // Only the images of the first fitting-type result are used.
                                    JSONArray imageList = fittingJson.getJSONObject("fittingTypeValidationResultList").getJSONArray("fittingTypeValidationResultList").getJSONObject(0).getJSONObject("images").getJSONArray("imageList");
                                    // ids and bitmaps are parallel arrays;
                                    // BitmapFactory.decodeByteArray returns null for undecodable
                                    // bytes, which is stored as is.
                                    String[] ids = new String[imageList.length()];
                                    Bitmap[] bitmaps = new Bitmap[imageList.length()];
                                    // Each image is a separate request whose whole body is read
                                    // into memory before decoding.
                                    for (int i = 0; i < imageList.length(); i++) {
                                        JSONObject current = imageList.getJSONObject(i);
                                        ids[i] = current.optString("id");
                                        String imgReq = obdApiUrl + "validatedFittingTypeList/imageLink/" + ids[i];
                                        request = new HttpsRequest(imgReq, "GET").header("apikey", apikey);
                                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                                        request.receive(os);
                                        byte[] imgBytes = os.toByteArray();
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                                        Logger.debug("bitmap[" + i + "]:" + bitmap);
                                        bitmaps[i] = bitmap;


                                    }
                                    // The adapter touches views, so it is installed on the main
                                    // thread through the handler.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            GalleryAdapter adapter = new GalleryAdapter(getContext(), binding.getRoot(), ids, bitmaps);
                                            binding.imagesPager.setAdapter(adapter);
                                            binding.guideImg1b.setVisibility(View.GONE);
                                            binding.imagesPagerContainer.setVisibility(View.VISIBLE);
                                            Logger.debug("Image Adapter Updated!");
                                        }
                                    });

                                }

                            }

                        }
                    }
                } catch (Exception e) {
                    // Any failure in the chain is only logged; the finally block still moves the
                    // wizard forward.
                    Logger.error("MCC", e, "Error", new Object[0]);
                    Logger.error("Error fetching images", new Object[]{e});
                } finally {

                    // Posted after the adapter runnable on the same handler, so the gallery is set
                    // up before the second screen is shown.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissDefaultProgressDialog();
                            activateScreen(STEP_SECOND_SCREEN);
                        }
                    });
                }
            }
        });
    }

    /**
     * Looks up up to four image ids with one validation request for the contract's model id, then
     * fetches each image separately. Missing, failing or undecodable images are skipped, a gallery
     * is shown only if at least one image decoded, and the finally block always moves on to the
     * second screen.
     */
    public void retrieveImageV3() {

        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {

                Logger.debug("Avvio retrieveImageV3");
                try {
                    String modelId = getCurrentContract().asset.modelId;

                    String obdApiUrl = CobraServerLibrary.getInstance().OBD_API_URL;
                    String apikey = CobraServerLibrary.getInstance().OBD_APIKEY;

                    String modelValidationReq = obdApiUrl + "model/" + modelId + "/device/OBD_BFD/validation";
                    HttpsRequest request = new HttpsRequest(modelValidationReq, "GET").header("apikey", apikey);
                    // Besides the apikey header, v3 requests use HTTP basic authentication with
                    // user "obdp" and the server library's password.
                    request.basic("obdp",CobraServerLibrary.getInstance().OBD_SDP_PWD);
                    Logger.debug("request images from:"+obdApiUrl + "model/" + modelId + "/device/OBD_BFD/validation");
                    String bodyResponse = request.body();
                    Logger.debug("retrieve image reply:" + bodyResponse);
                    // An empty reply posts the move to the second screen straight away.
                    if( bodyResponse==null || bodyResponse.isEmpty()){
                        Logger.debug("retrieve image reply is empty");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissDefaultProgressDialog();
                                activateScreen(STEP_SECOND_SCREEN);
                            }
                        });
                    }
                    JSONObject modelValidationObj = new JSONObject(bodyResponse);
                    Logger.debug("resp:" + modelValidationObj.toString());
                    JSONObject validationObj = modelValidationObj.getJSONObject("validation");

                    // The order of these keys sets the order of pages in the gallery.
                    String[] imgNames = new String[]{"coverLessImageId","coverImageId","dongleImageId","panoramicImageId"};
                    ArrayList<String> imgIds = new ArrayList<>();
                    ArrayList<Bitmap> imgBitmaps = new ArrayList<>();

                    for(int i=0; i<imgNames.length; i++){
                        // The null fallback makes a missing key skip that image instead of
                        // requesting an empty id.
                        String currentImg = validationObj.optString(imgNames[i], null);
                        if(currentImg != null) {
                            // Each image has its own try, so one failed download does not stop the
                            // others.
                            try {
                                String imgReq = obdApiUrl + "image/" + currentImg + "/content";
                                request = new HttpsRequest(imgReq, "GET").header("apikey", apikey);
                                request.basic("obdp",CobraServerLibrary.getInstance().OBD_SDP_PWD);
                                ByteArrayOutputStream os = new ByteArrayOutputStream();
                                request.receive(os);
                                byte[] imgBytes = os.toByteArray();
                                Bitmap bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                                Logger.debug("bitmap[" + i + "]:" + bitmap);
                                // Ids are added only together with a decoded bitmap, which keeps
                                // the two lists aligned for the adapter.
                                if (bitmap != null) {
                                    imgIds.add(currentImg);
                                    imgBitmaps.add(bitmap);
                                }
                            }catch(Exception e){
                                Logger.error("Error retrieving image:"+e.toString());
                            }
                        }

                    }
                    // With no images the static guide image stays visible on the second screen.
                    if (imgIds.size() > 0) {
                        // Copied into arrays that the main-thread runnable captures.
                        String[] ids = imgIds.toArray(new String[0]);
                        Bitmap[] bitmaps = imgBitmaps.toArray(new Bitmap[0]);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                GalleryAdapter adapter = new GalleryAdapter(getContext(), binding.getRoot(), ids, bitmaps);
                                binding.imagesPager.setAdapter(adapter);
                                binding.guideImg1b.setVisibility(View.GONE);
                                binding.imagesPagerContainer.setVisibility(View.VISIBLE);
                                Logger.debug("Image Adapter Updated!");
                            }
                        });
                    }else{

                        Logger.debug("No images retrieved");
                    }


                } catch (Exception e) {
                    Logger.error("MCC", e, "Error", new Object[0]);
                    Logger.error("Error fetching images", new Object[]{e});
                } finally {

                    // Runs whether or not images were found or an exception occurred.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissDefaultProgressDialog();
                            activateScreen(STEP_SECOND_SCREEN);
                        }
                    });
                }
            }
        });
    }

    /**
     * ViewPager adapter with one ImageView per bitmap; tapping a page shows its bitmap enlarged in
     * the zoom overlay of the given root view. The page count comes from ids, so thumbs must be at
     * least as long.
     */
    static class GalleryAdapter extends PagerAdapter {
        private Context context;
        private String[] ids;
        private Bitmap[] thumbs;
        private View rootView;

        public GalleryAdapter(Context context, View rootView, String[] ids, Bitmap[] thumbs) {
            this.context = context;
            this.ids = ids;
            this.thumbs = thumbs;
            this.rootView = rootView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its ImageView, so identity comparison is enough.
            return view == object;
        }

        @Override
        public int getCount() {
            // Page count follows the ids array.
            return ids.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // A new ImageView is made for each page and scaled to fit a 200 dp high slot across
            // the full width.
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(thumbs[position]);

            // Utils.dpToPx converts the 200 dp height to pixels for this device.
            container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(200.0F, context.getResources())));
            image.setClickable(true);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position captured when the page was built selects which bitmap is
                    // enlarged.
                    int pos = position;
                    // The zoom views live in the fragment's root layout, outside the pager, which
                    // is why the root view is passed to the adapter.
                    ImageView iv = rootView.findViewById(R.id.zoomImage);
                    iv.setImageDrawable(new BitmapDrawable(context.getResources(), getThumbs()[pos]));
                    rootView.findViewById(R.id.zoomContainer).setVisibility(View.VISIBLE);
                }
            });
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The bitmap reference is cleared before the view is removed from the pager.
            ImageView image = (ImageView) object;
            image.setImageBitmap(null);
            container.removeView(image);
        }

        /**
         * Gives the click listener the bitmaps to enlarge.
         */
        public Bitmap[] getThumbs() {
            return thumbs;
        }
    }


    /**
     * Looks for an existing installation of this contract and serial number. With 200 it stores
     * the correlationId and either resumes it through a sticky InstallationEvent (startNew) or
     * shows its status directly. With 204, any other code or an exception, startNew creates a new
     * installation; otherwise the progress dialog is dismissed and the guide shown after 1 s.
     */
    public void retrieveInstallation(boolean startNew ){
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Cleared first so a failed lookup does not leave an earlier installation's id for
                // polling.
                correlationId = null;
                String contractNumber = getCurrentContract().contractNumber;
                if(useMock) contractNumber = "mock";

                // For example contract "C1" and serial "S1" give OBD_SDP_URL +
                // "C1/installation?serialNumber=S1".
                String requestUrl = appLib.getServerLib().OBD_SDP_URL+contractNumber+
                        "/installation?serialNumber="+getCurrentContract().serialNumber;

                String apikey = CobraServerLibrary.getInstance().OBD_APIKEY;
                Logger.debug("checking installation from:"+requestUrl);
                HttpsRequest request = new HttpsRequest(requestUrl,"GET");
                request.header("apikey", apikey);
                request.basic("obdp",appLib.getServerLib().OBD_SDP_PWD);
                try {
                    // code() sends the request and waits for the response status.
                    int resCode = request.code();
                    Logger.debug("esito richiesta:" + resCode);
                    // In mock mode a found installation is treated as absent, so a new one is
                    // always created.
                    if(useMock && resCode==200){
                        resCode = 204;
                    }
                    if(resCode==204){

                        if(startNew){
                            initInstallation();
                        }
                        else {

                            // Without a new installation the wizard just stays on the guide,
                            // revealed after a 1000 ms delay.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dismissDefaultProgressDialog();
                                    binding.guideContainer.setVisibility(View.VISIBLE);
                                }
                            }, 1000);
                        }

                    }else if(resCode==200){
                        String body = request.body();
                        Logger.debug("richiesta eseguita!\n" + body);
                        JSONObject jObj = new JSONObject(body);
                        // optString gives "" when the body has no "correlationId".
                        correlationId = jObj.optString("correlationId");
                        if(!startNew) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dismissDefaultProgressDialog();
                                    // Reuses the polling logic, so the screen reflects the found
                                    // installation's current status.
                                    InstallationPollingEvent entryInstallation = new InstallationPollingEvent(jObj.toString());
                                    managePollingEvent(entryInstallation);
                                    binding.guideContainer.setVisibility(View.VISIBLE);
                                }
                            }, 1000);
                        }else{
                            // resumed = true makes the event handler skip the images and go to the
                            // check-connection screen; being sticky, it is still delivered if the
                            // fragment is paused when it is posted.
                            InstallationEvent entryInstallation = new InstallationEvent(jObj,true);
                            EventBus.getDefault().postSticky(entryInstallation);
                        }

                    }else{
                        // Any other response code is handled like 204 after logging the code and
                        // body.
                        Logger.debug("richiesta fallita :( " + resCode+" ->"+request.body());
                        if(startNew){
                            initInstallation();
                        }
                        else {

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dismissDefaultProgressDialog();
                                    binding.guideContainer.setVisibility(View.VISIBLE);
                                }
                            }, 1000);
                        }
                    }

                } catch (Exception e) {
                    // A network or parse exception is handled like a missing installation.
                    Logger.error("MCC", e, "Error", new Object[0]);
                    if(startNew){
                        initInstallation();
                    }
                    else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissDefaultProgressDialog();
                                binding.guideContainer.setVisibility(View.VISIBLE);
                            }
                        }, 1000);
                    }
                }
            }
        });
    }


    /**
     * Creates an installation with a POST. On 200 the correlationId is stored and a sticky
     * InstallationEvent with resumed = false is posted, which leads to the image fetch and the
     * second screen. Any other code or an exception posts an error event with code -1000, which
     * shows the error screen.
     */
    public void initInstallation(){
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String contractNumber = getCurrentContract().contractNumber;
                if(useMock) contractNumber = "mock";
                String requestUrl = appLib.getServerLib().OBD_SDP_URL + contractNumber + "/installation?serialNumber="+getCurrentContract().serialNumber;
                String apikey = CobraServerLibrary.getInstance().OBD_APIKEY;
                Logger.debug("creating new installation with reqUrl:" + requestUrl);
                HttpsRequest request = new HttpsRequest(requestUrl, "POST");
                request.header("apikey", apikey);

                request.basic("obdp",appLib.getServerLib().OBD_SDP_PWD);
                Map<String,String> body = new HashMap<>();
                body.put("serialNumber",getCurrentContract().serialNumber);

                try {
                    // code() sends the POST and waits for the response status.
                    int resCode = request.code();
                    Logger.debug("esito richiesta:" + resCode);
                    if(resCode==200){
                        String bodyRes = request.body();
                        Logger.debug("richiesta eseguita!\n"+bodyRes);

                        JSONObject jObj = new JSONObject(bodyRes);
                        correlationId = jObj.optString("correlationId");

                        InstallationEvent entryInstallation = new InstallationEvent(jObj,false);
                        EventBus.getDefault().postSticky(entryInstallation);

                    }else{
                        Logger.debug("richiesta fallita :( " + resCode+" ->"+request.body());
                        // The event carries only the exception, which the event handler treats as
                        // a failure.
                        InstallationEvent error = new InstallationEvent(new CobraNetworkException(-1000,"Unable to contact the server",null ));
                        EventBus.getDefault().postSticky(error);

                    }

                }catch (Exception e){
                    Logger.error("MCC", e, "Error", new Object[0]);
                    InstallationEvent error = new InstallationEvent(new CobraNetworkException(-1000,"Unable to contact the server",e ));
                    EventBus.getDefault().postSticky(error);
                }
            }
        });
    }

    /**
     * Performs a single poll of the installation identified by correlationId. A 200 body is posted
     * as a sticky InstallationPollingEvent; any other code or an exception posts an event wrapping
     * a -1000 network exception. Called repeatedly by the loop in checkInstallation.
     */
    public void getInstallationStatus() {
        ExecutorService statusExecutor = Executors.newSingleThreadExecutor();
        statusExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String contractNumber = getCurrentContract().contractNumber;
                if(useMock) contractNumber = "mock";
                String apikey = CobraServerLibrary.getInstance().OBD_APIKEY;
                // For example contract "C1" and correlation id "X" give OBD_SDP_URL +
                // "C1/installation/X".
                HttpsRequest request = new HttpsRequest(appLib.getServerLib().OBD_SDP_URL + contractNumber+"/installation/"+correlationId, "GET");
                request.header("apikey", apikey);
                request.basic("obdp",appLib.getServerLib().OBD_SDP_PWD);

                try {
                    int resCode = request.code();
                    Logger.debug("esito richiesta:" + resCode);
                    if(resCode==200){
                        String bodyRes = request.body();
                        Logger.debug("richiesta eseguita!\n"+bodyRes);

                        JSONObject bodyObj = new JSONObject(bodyRes);
                        InstallationPollingEvent entryInstallation = new InstallationPollingEvent(bodyObj);
                        EventBus.getDefault().postSticky(entryInstallation);

                    }else{
                        Logger.debug("richiesta fallita :( " + resCode+" ->"+request.body());
                        InstallationPollingEvent error = new InstallationPollingEvent(new CobraNetworkException(-1000,"Unable to contact the server",null ));
                        EventBus.getDefault().postSticky(error);
                    }

                }catch (Exception e){
                    Logger.error("MCC", e, "Error", new Object[0]);
                    InstallationPollingEvent error = new InstallationPollingEvent(new CobraNetworkException(-1000,"Unable to contact the server",e ));
                    EventBus.getDefault().postSticky(error);
                }
            }
        });
        // shutdown() does not cancel the submitted task; it only lets the executor's thread end
        // once the task finishes.
        statusExecutor.shutdown();
    }

    /**
     * resumed is true when retrieveInstallation found an existing installation and false when
     * initInstallation created one, or when the event wraps an error.
     */
    public static class InstallationEvent extends AppEvent{
        public boolean resumed = false;
        public InstallationEvent(Object source, boolean resumed) {
            super(source);
            this.resumed = resumed;
        }
        public InstallationEvent(Exception error) {
            super(error);
            resumed=false;
        }
    }

    /**
     * Its source is either the JSONObject of a poll or a JSON string; managePollingEvent accepts
     * both.
     */
    public static class InstallationPollingEvent extends AppEvent{
        public InstallationPollingEvent(Object source) {
            super(source);
        }
        public InstallationPollingEvent(Exception error) {
            super(error);
        }
    }


    /**
     * Sets up the toolbar for the current activity. In the v3 flow it also fills the first texts,
     * hides the guide, shows a progress dialog after 1 s and looks up an existing installation
     * without creating one. Called from onViewCreated, so it runs again for every new view of the
     * retained fragment.
     */
    public void prepareView(){
        CobraBaseActivity baseActivity = (CobraBaseActivity)getActivity();
        binding.toolbar.init(baseActivity);
        binding.toolbar.setTitle(baseActivity.getString(R.string.bfd_wizard_title));
        // On the everything-OK screen back leaves through message 999; on any other screen it asks
        // for confirmation with request code 888.
        binding.toolbar.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //dialog ricontrollare
                if (currentScreen == STEP_EVERYTHING_OK_SCREEN) {
                    handler.sendEmptyMessage(999);
                    return;
                }
                CobraDialogFragment.build(BFDWizardFragment.this, 888, getString(R.string.info), getString(R.string.ask_abort_pairing_procedure), false, false, false, 0, getString(R.string.bt_yes), getString(R.string.bt_no), null).show(getFragmentManager(), "abort_dialog");
            }
        });
        if(selfInstallVersion==3){
            binding.txtProcMsg1.setText(R.string.bfd_proc_text_1_v3);
            binding.txtProgressMessage.setText(getString(R.string.bfd_install_status_to_plug_v3));
            binding.txtProgressTitle.setText(R.string.bfd_install_title_to_plug_v3);
            // INVISIBLE keeps the layout's space; the guide is shown again once the lookup result
            // or an installation event arrives.
            binding.guideContainer.setVisibility(View.INVISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog(0,null);

                }
            }, 1000);
            Logger.debug("starting retrieve installation, after error:"+isRetryAfterError);
            // false: an installation is only looked up here, never created.
            retrieveInstallation(false);



        }

    }

    /**
     * The binding is dropped together with the view so the retained fragment does not keep the old
     * view hierarchy.
     */
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        binding = null;
    }
    /**
     * Runs after the binding exists, which prepareView needs.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prepareView();
    }

    /**
     * Inflates the layout, wires every button, tints the buttons with the configured colors and
     * re-shows currentScreen on the new view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        binding = BfdInstallWizardLayoutBinding.inflate(inflater, container, /*attachToRoot*/ false);

        // Hides the zoom overlay opened by a gallery tap.
        binding.btCloseZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.zoomContainer.setVisibility(View.GONE);
            }
        });

        // After Try Again a new installation is created directly; otherwise an existing one is
        // looked up first, with startNew = true.
        binding.btProceed1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog(0,null);
                Logger.debug("starting retrieve installation, after error:"+isRetryAfterError);
                if(isRetryAfterError) {
                    isRetryAfterError = false;
                    initInstallation();
                }
                else
                    retrieveInstallation(true);
            }
        });
        // Moves to the next guide page, or on to the check-connection screen after the last page.
        binding.btProceed1b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goForwardProcedure();
            }
        });
        // Restarts the wizard from the first screen with the first guide page and marks the next
        // Proceed as a retry.
        binding.btTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aborted = false;
                subStep = 2;
                isRetryAfterError =true;
                activateScreen(STEP_FIRST_SCREEN);
            }
        });

        // Moves to the previous guide page, or back to the first screen from the first page.
        binding.btPairBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackProcedure();
            }
        });

        binding.btCallCustomerNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callCustomerNumber();
            }
        });

        // Leaves the wizard through the same delayed path as message 999.
        binding.btProceed3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(999);
            }
        });
        // Asks for confirmation; the answer comes back to onActivityResult with request code 888.
        binding.btProceed1c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CobraDialogFragment.build(BFDWizardFragment.this, 888, getString(R.string.info), getString(R.string.ask_abort_pairing_procedure), false, false, false, 0, getString(R.string.bt_yes), getString(R.string.bt_no), null).show(getFragmentManager(), "abort_dialog");

            }
        });

        // Checks the contract's activation again; this button is hidden in the v3 flow.
        binding.btTryAgain2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog(0,null);
                checkContractActivation();
            }
        });

        // Returns to the guide pages on the second screen.
        binding.btAbortPairing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activateScreen(STEP_SECOND_SCREEN);
            }
        });
        binding.btAbort0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //dialog ricontrollare
                CobraDialogFragment.build(BFDWizardFragment.this, 888, getString(R.string.info), getString(R.string.ask_abort_pairing_procedure), false, false, false, 0, getString(R.string.bt_yes), getString(R.string.bt_no), null).show(getFragmentManager(), "abort_dialog");
            }
        });
        // Leaves through message 999, but only while resumed and not being removed.
        binding.btAbortPairing3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abortProcedure();
            }
        });

        // Each button gets a background and text color from the app configuration.
        Utils.tintButton(binding.btProceed1, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton(binding.btPairBack, appConfig().getAccentColorDark(), appConfig().getAccentTextColor());
        Utils.tintButton(binding.btAbort0, appConfig().getAccentColorDark(), appConfig().getAccentTextColor());
        Utils.tintButton(binding.btProceed1b, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton(binding.btAbortPairing, appConfig().getAccentColorDark(), appConfig().getPrimaryTextColor());
        Utils.tintButton(binding.btProceed3, appConfig().getAccentColorDark(), appConfig().getAccentTextColor());
        Utils.tintButton(binding.btTryAgain, appConfig().getAccentColorDark(), appConfig().getAccentTextColor());
        Utils.tintButton(binding.btAbortPairing3, appConfig().getAccentColorDark(), appConfig().getAccentTextColor());
        Utils.tintButton(binding.btCallCustomerNumber, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton(binding.btProceed1c, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton(binding.btTryAgain2, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());

        if(selfInstallVersion == 3){
            binding.btTryAgain2.setVisibility(View.GONE);
        }

        // The screen is kept on while the wizard waits for the device and for polling.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Set before activateScreen so the new view's container is flipped to currentScreen even
        // though the step is unchanged.
        firstLaunch = true;

        // Forced, since currentScreen already equals the step and would otherwise be ignored.
        activateScreen(currentScreen, true);
        return binding.getRoot();
    }

    /**
     * The toolbar's home item asks for the same abort confirmation as the back button.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Logger.debug("option menu selected:"+item);
        int id = item.getItemId();
        if(id==android.R.id.home){
            CobraDialogFragment.build(BFDWizardFragment.this, 888, getString(R.string.info), getString(R.string.ask_abort_pairing_procedure), false, false, false, 0, getString(R.string.bt_yes), getString(R.string.bt_no), null).show(getFragmentManager(), "abort_dialog");
            return true;
        }
        return super.onOptionsItemSelected(item);

    }
    private void callCustomerNumber(){
        try{
            Intent intent = new Intent(Intent.ACTION_CALL);
            // Needs the CALL_PHONE permission; on any failure, including a missing one, the dialer
            // is opened with the number instead.
            intent.setData(Uri.parse("tel:"+getCurrentContract().customerServicePhone));
            startActivity(intent);
        }catch(Exception e){
            Logger.error("MCC", e, "Error", new Object[0]);
            // A failure of the dialer fallback is only logged.
            try {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+getCurrentContract().customerServicePhone)));
            } catch (Exception ex) {
                Logger.error("MCC", ex, "Error", new Object[0]);
            }
        }
    }

    //<---- FRAGMENT LIFECYCLE -----

    @Override
    public void onResume() {
        // registerSticky delivers any installation or polling event posted while the fragment was
        // paused.
        super.onResume();
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onPause() {
        // Unregistered before the base class pauses, so no event is delivered while paused; later
        // events wait as sticky ones.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * Adds nothing to the base class behavior.
     */
    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Handles results of the dialogs started from this fragment: 335 stops the timer; 888
     * confirmed aborts and leaves the wizard; 576 confirmed shows the error screen; 222 confirmed
     * and 444 with any result return to the first screen; 777 confirmed shows a completion dialog
     * after 500 ms. Any other request goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("PairingFragment", "onActivityResult:" + requestCode + "," + resultCode, new Object[0]);
        if (requestCode == 335) {
            if(cdTimer!=null){
                cdTimer.cancel();
                cdTimer.purge();
                cdTimer = null;
            }
        }else if (requestCode == 888 && resultCode==Activity.RESULT_OK) { // Abort procedure
            // Setting aborted ends the polling loop and the wait loop before the activity is
            // replaced.
            aborted = true;
            try {
                // With no activated contract the user goes back to login with the password
                // cleared; if this step throws, the code below runs instead.
                if(appLib.getActivatedContractsCount()<=0){
                    Prefs.getAppPrefs().setPassword(null).save();
                    CobraUIModule cobraUIModule = appLib.getModuleWithName(appConfig().getLoginModuleName());
                    Intent intent = new Intent(getActivity(), cobraUIModule.getActivityClass());

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    getActivity().finish();

                    return;

                }
            } catch (Exception e) {
                Logger.error("Error launching Navigation Module", e);
            }

            // The "from_login" extra, false when absent, decides whether the navigation module is
            // opened or the activity is simply closed.
            boolean fromLogin = getActivity().getIntent().getBooleanExtra("from_login", false);
            if(fromLogin) {
                String navigationModuleName = appConfig().getNavigationModuleName();

                try {
                    CobraUIModule cobraUIModule = appLib.getModuleWithName(navigationModuleName);
                    Intent intent = new Intent(getActivity(), cobraUIModule.getActivityClass());

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    getActivity().finish();
                } catch (Exception e) {
                    Logger.error("Error launching Navigation Module", e);
                }
            }
            else
                getActivity().finish();
        }else if(requestCode==576 && resultCode==Activity.RESULT_OK){
            aborted = true;
            activateScreen(STEP_CONNECTION_ERROR_SCREEN);
        }else if(requestCode==222 && resultCode==Activity.RESULT_OK){

            activateScreen(STEP_FIRST_SCREEN);

        }else if(requestCode==444 ){
            activateScreen(STEP_FIRST_SCREEN);
        }
        else if(requestCode == 777 && resultCode==Activity.RESULT_OK){

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    buildAlertDialog(0,getString(R.string.done),getString(R.string.operation_completed),null, true);
                }
            },500);

        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Does nothing when the step is already current.
     */
    private void activateScreen(int step){
        activateScreen(step, false);

    }
    /**
     * A different step flips the container and fills the new screen. The same step is ignored
     * unless force is set; then it is a refresh that refills texts without flipping, unless this
     * is the first call for a new view. For example goForwardProcedure with subStep 2 to 3 calls
     * activateScreen(1, true): refresh mode, no flip, texts and image for subStep 3.
     */
    private void activateScreen(int step, boolean force){
        String msg = "Activate screen:"+step+", force:"+force+", currentScreen="+currentScreen+", substep="+subStep+", status="+status;
        Logger.debug(msg);
        if(currentScreen == step && !force) return;
        boolean refreshMOde = currentScreen == step;
        currentScreen = step;
        // The displayed child is the step value itself, which is why the step constants follow the
        // container's child order.
        if(!refreshMOde || firstLaunch) binding.guideContainer.setDisplayedChild(currentScreen);
        firstLaunch = false;
        // Every screen change also closes any progress dialog left open by the step before.
        dismissDefaultProgressDialog();
        switch (step){
            case STEP_SECOND_SCREEN:
                // setta il testo e l'immagine
                String currentStepResName = "bfd_res1" + subStep;
                // Two-step lookup: the string resource "bfd_res1<subStep>" holds the name of the
                // drawable to show, for example "bfd_res12" for subStep 2.
                int currentStepResId = getResources().getIdentifier(currentStepResName, "string", getActivity().getPackageName());
                String currentStepDrawableResName = getString(currentStepResId);
                int currentStepDrawableResId = getResources().getIdentifier(currentStepDrawableResName, "drawable", getActivity().getPackageName());
                binding.guideImg1b.setImageDrawable(getResources().getDrawable(currentStepDrawableResId));

                Logger.debug("substep:"+subStep);

                // Title and text are also looked up by name with the subStep suffix.
                int txtId = getResources().getIdentifier("bfd_proc_title_1"+subStep, "string", getActivity().getPackageName());
                binding.txtPairTitle1.setText(txtId);



                // Utils.getString fetches the string resource whose name is built here.
                String stringId =Utils.getString(getActivity(), "bfd_proc_text_1" + subStep);

                binding.txtPairMsg1.setText(stringId);

                // Forces the message view to measure and draw again after its text changes.
                binding.txtPairMsg1.requestLayout();
                binding.txtPairMsg1.postInvalidate();

            break;
            case STEP_CHECK_CONNECTION_SCREEN:
                if(selfInstallVersion == 3 ){
                    binding.txtProgressMessage.setText(R.string.bfd_install_status_to_plug_v3);
                }else {
                    binding.txtProgressMessage.setText(R.string.bfd_install_status_to_plug_v3);
                }
               // Entering this screen starts a new polling loop; refilling it on a new view keeps
               // the loop already running.
               if(!refreshMOde) checkInstallation();
                break;
            case STEP_EVERYTHING_OK_SCREEN:
                // In v3 the OK message comes from the status that led here, for example
                // "bfd_install_status_wait_activation_v3".
                if(selfInstallVersion == 3 ){
                    binding.txtOkScreenTitle.setText(R.string.bfd_proc_title_3);
                    binding.txtOKMessage.setText(getResources().getIdentifier("bfd_install_status_"+status+"_v3", "string", getActivity().getPackageName()));
                }
                break;
            case STEP_CONNECTION_ERROR_SCREEN:

                // In v3 the message is looked up by status, and diag_error relabels Try Again as
                // restart and hides the abort button. Otherwise the messages of errObject's
                // "failures" are joined with newlines; for example two known failures give
                // "\nA\nB", and substring(1) leaves "A\nB".
                try {
                    String errorMsg ="";

                    if(selfInstallVersion == 3){
                        int resId = getResources().getIdentifier("bfd_install_status_" + status + "_v3", "string", getActivity().getPackageName());
                        if (resId != 0) {
                            errorMsg=getString(resId);
                            if(errorMsg!=null){
                                binding.txtErrorMessage.setText(errorMsg);
                            }
                        }
                        if("diag_error".equalsIgnoreCase(status)) {
                            binding.btTryAgain.setText(R.string.bfd_restart);
                            binding.btAbortPairing3.setVisibility(View.GONE);
                        }
                        else{
                            binding.btAbortPairing3.setVisibility(View.VISIBLE);
                            binding.btTryAgain.setText(R.string.pair_proc_bt_4);
                        }
                    }
                    else {
                        JSONArray failures = errObject.optJSONArray("failures");
                        for (int i = 0; i < failures.length(); i++) {
                            String error = failures.getString(i).toLowerCase();
                            int resId = getResources().getIdentifier("install_error_" + error, "string", getActivity().getPackageName());
                            if (resId != 0) {
                                String errText = getString(resId);
                                if (errText != null) {
                                    errorMsg += "\n" + errText;
                                }
                            }
                        }
                        if (errorMsg.length() > 0) {
                            errorMsg = errorMsg.substring(1);
                            binding.txtErrorCode.setText(errorMsg);
                        }
                    }
                }catch(Exception e){}

                // The log is sent on its own thread, only when logging is enabled, so the network
                // call stays off the main thread.
                Thread thread = new Thread() {
                    public void run() {
                        try {
                            if (Logger.LOG_ENABLED) {
                                Logger.sendLog();
                            }
                        } catch (Exception e) {
                            Logger.error("MCC", e, "Error", new Object[0]);
                        }
                    }
                };
                thread.start();
                break;
        }
    }

    /**
     * Marks the wizard aborted so the background loops end once the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        aborted = true;
    }

    /**
     * Runs a two-minute wait on its own thread, waking every second and posting the elapsed time
     * to the progress bar. For example after 3 s the bar shows 3000 of 120000. It shows the
     * everything-OK screen when time is up, unless aborted.
     */
    public void startWait(){
        Thread thread = new Thread() {
            public void run() {
                long startTime = System.currentTimeMillis();
                // A one-element array lets the posted runnables read the value updated in the loop
                // while the variable itself stays final.
                final long[] elapsedTime = {0};
                binding.diagnosisProgress.setMax((int)INSTALL_TIMEOUT);
                while (elapsedTime[0]<INSTALL_TIMEOUT && !aborted) {
                    try {
                        if(!aborted) Thread.sleep(1000);
                    }catch(InterruptedException ioe){}
                    elapsedTime[0] = System.currentTimeMillis() - startTime;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(isResumed())binding.diagnosisProgress.setProgress((int)elapsedTime[0]);
                        }
                    });
                }
                // When aborted during the wait, no screen is shown.
                if(!aborted) {
                    if(isResumed()) handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activateScreen(STEP_EVERYTHING_OK_SCREEN);
                        }
                    });
                }
            }
        };
        thread.start();
    }


    /**
     * Polls the installation status until aborted or stopInstallation is set. Each pass starts one
     * asynchronous poll and then sleeps 16000 ms, so requests go out about 16 s apart and a
     * terminal status set by a response is noticed after the current sleep. Entering the
     * check-connection screen is what starts it.
     */
    public void checkInstallation() {


        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Reset so that a new loop can run after an earlier one was stopped by a terminal
                // status.
                stopInstallation=false;
                while (!aborted && !stopInstallation) {
                    try {
                        getInstallationStatus();
                        // The sleep is skipped when a flag is already set, so the loop ends
                        // without waiting a further 16 s.
                        if(!aborted && !stopInstallation) Thread.sleep(16000l);
                    }catch (Exception e){
                        // Any exception, such as an interrupted sleep, ends polling by setting
                        // both flags.
                        Logger.error("MCC", e, "Error", new Object[0]);
                        aborted = true;
                        stopInstallation = true;
                    }

                }
            }
        });
    }

    /**
     * Reloads the user's contracts off the main thread and, 5 s after success, shows the
     * everything-OK screen; a failure shows the error screen forced.
     */
    public void reloadContractAfterActivation(){
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    appLib.getServerLib().loadUserContracts(true, true);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activateScreen(STEP_EVERYTHING_OK_SCREEN);
                                }
                            }, 5000);
                        }
                    });

                }catch (Exception e) {
                    Logger.error("OBD Wizard", e, "Error reloading contract", new Object[0]);
                    // A new main-looper handler shadows the field here; it posts to the same main
                    // thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activateScreen(STEP_CONNECTION_ERROR_SCREEN, true);
                        }
                    });


                }
            }
        });

    }

    /**
     * Reloads the user's contracts and looks at the current contract's activationDate. If it is
     * set, the navigation module's activity replaces the wizard. Otherwise, or if the reload
     * fails, the wizard shows the everything-OK screen when on the check-connection screen, or an
     * info dialog saying the contract is not active.
     */
    public void checkContractActivation(){
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.debug("Chcking contract activation from step "+currentScreen);
                    // Blocking server call, which is why this runs on a worker thread.
                    appLib.getServerLib().loadUserContracts(true, true);



                    // A non-null activation date is taken as proof that the contract is now
                    // active.
                    if(getCurrentContract().activationDate!=null){
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                dismissDefaultProgressDialog();

                                String navigationModuleName = appConfig().getNavigationModuleName();
                                CobraUIModule cobraUIModule = appLib.getModuleWithName(navigationModuleName);
                               Intent intent = new Intent(getActivity(), cobraUIModule.getActivityClass());

                                startActivity(intent);
                                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                getActivity().finish();
                            }catch(Exception e){
                                    Logger.error("MCC", e, "Error", new Object[0]);
                            }
                            }
                        });
                        // Returning here skips the not-active handling below.
                        return;
                    }
                }catch (Exception e) {
                    Logger.error("OBD Wizard", e, "Error reloading contract", new Object[0]);

                }

                // Reached when the date is still missing or when the reload threw.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            dismissDefaultProgressDialog();
                            if(currentScreen==STEP_CHECK_CONNECTION_SCREEN){
                                activateScreen(STEP_EVERYTHING_OK_SCREEN);
                            }else
                                CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info), getString(R.string.bfd_contract_not_active), false, getString(R.string.bt_ok)).show(getFragmentManager(), "alert");
                        }catch(Exception e){
                            Logger.error("MCC", e, "Error", new Object[0]);
                        }

                    }
                });
            }
        });
    }





    //control methods------
    private void goBackProcedure(){
        // Moves from page 3 to page 2 as a refresh of the same screen; from page 2 it returns to
        // the first screen.
        if(subStep>2){
            subStep--;
            activateScreen(currentScreen, true);
        }else{
            activateScreen(STEP_FIRST_SCREEN);
        }
    }
    /**
     * Moves from page 2 to page 3 as a refresh of the same screen; after page 3 it goes to the
     * check-connection screen, which starts polling.
     */
    private void goForwardProcedure(){
        if(subStep<3){
            subStep++;
            activateScreen(currentScreen, true);
        }else{
            activateScreen(STEP_CHECK_CONNECTION_SCREEN);
        }
    }

    /**
     * Ignored while the fragment is not resumed or is being removed, so message 999 is only sent
     * while the wizard is in the foreground.
     */
    public void abortProcedure(){
        if(!isResumed() || isRemoving()) return;
        handler.sendEmptyMessage(999);
    }
}
