/*
 * Drives a multi-screen wizard that guides the user through fitting an OBD device to the
 * contract's vehicle and then polls a remote installation service until it reports activation, a
 * diagnostic result or an error. Screens are children of a ViewFlipper indexed by the STEP_
 * constants, and activateScreen switches between them and fills each one's text, starts polling or
 * loads error strings. Network calls run on fresh single-thread executors and report back either
 * as EventBus sticky events (InstallationEvent, InstallationPollingEvent), consumed by the
 * onEventMainThread methods while the fragment is resumed, or as posts to the handler. State
 * shared between background threads and the main thread (currentScreen, status, correlationId and
 * the aborted and stopInstallation flags) decides when the polling loop in checkInstallation
 * stops. selfInstallVersion, read from app config in onCreate, selects the version-3 endpoints,
 * resource names and start-up check, or the older catalogue-based flow.
 */
package com.tordefen.mobile.obdwizardmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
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

public class OBDEWizardFragment extends CobraBaseFragment {

    /**
     * Two minutes in milliseconds (2 * 60 * 1000 = 120000); startWait uses it both as its loop
     * limit and as the progress bar maximum, so the bar counts milliseconds.
     */
    public static final long INSTALL_TIMEOUT = 2 * 60 * 1000;

    View rootView;
    /**
     * Compared by activateScreen to skip repeated switches; because the instance is retained,
     * onCreateView re-activates this same screen on the new views after the activity is recreated.
     */
    int currentScreen = STEP_FIRST_SCREEN;
    /**
     * Replaced in onCreate by the configured type; the value 3 selects the v3 endpoints and the
     * "_v3" string resource suffixes, and any other value takes the older paths.
     */
    int selfInstallVersion = 2;

    /**
     * Sub-page of the second screen, kept between 2 and 3 by goBackProcedure and
     * goForwardProcedure; activateScreen appends it to resource names, so subStep 2 looks up
     * "obde_proc_title_12" and subStep 3 looks up "obde_proc_title_13".
     */
    private int subStep=2;

    /**
     * These values double as ViewFlipper child indexes, so the layout's children must appear in
     * this order; some callers pass the literals 0, 1 and 2 instead of the names.
     */
    private final static int STEP_FIRST_SCREEN=0;
    private final static int STEP_SECOND_SCREEN=1;
    private final static int STEP_CHECK_CONNECTION_SCREEN=2;
    private final static int STEP_EVERYTHING_OK_SCREEN=3;
    private final static int STEP_CONNECTION_ERROR_SCREEN=4;

    /**
     * Created in onCreate on the main thread, so its runnables and messages run on the main
     * looper; background tasks post every view update through it, and message 999 reaches
     * handleMessage.
     */
    protected BaseFragmentHandler handler;
    private ViewPager imagePager;
    private ImageView ivStep;
    private TextView txtTitle, txtMessage, txtErrorCode;
    private TextView txtDiagProgressMessage, txtDiagProgressTitle,txtOKMessage;
    private Button abortButton;
    private ProgressBar diagProgressBar;
    /**
     * Both flags end the polling loop in checkInstallation: aborted is set by the abort dialog
     * result or a loop exception, stopInstallation by terminal polling statuses and error events;
     * the loop reads them from its worker thread while the main thread writes them.
     */
    private boolean aborted = false, stopInstallation = false;
    private ViewFlipper viewFlipper;
    /**
     * Forces activateScreen to call setDisplayedChild once after onCreateView, because a freshly
     * inflated ViewFlipper shows child 0 even when currentScreen already names another screen.
     */
    private boolean firstLaunch=true;
    /**
     * Only cancelled, purged and nulled, in showInstallPopup and in onActivityResult for request
     * 335; both places check for null first.
     */
    private Timer cdTimer;
    /**
     * Installation id from the last successful lookup or creation; getInstallationStatus appends
     * it to the polling URL, and retrieveInstallation clears it before each lookup.
     */
    private String correlationId = null;
    /**
     * Last polled status, stored lowercase and with to_key_on and to_key_off folded into key_on
     * and key_off; activateScreen builds v3 resource names from it.
     */
    private String status;
    /**
     * Set by the error screen's try-again button so that the next press of the first screen's
     * proceed button creates a new installation directly instead of first looking for an existing
     * one.
     */
    private boolean isRetryAfterError = false;
    /**
     * Polling reply that carried ERROR or OUTDATED; the non-v3 error screen reads its "failures"
     * array, and it stays null when the error screen is reached from a network failure.
     */
    private JSONObject errObject;
    /**
     * When true, URLs use "mock" instead of the contract number, retrieveImage uses a fixed
     * vehicle, and managePollingEvent rewrites wait_activation replies; it is false here.
     */
    private boolean useMock = false;

    public OBDEWizardFragment() {
        // Retaining the instance keeps every field above alive across activity recreation, and the
        // options-menu flag routes the toolbar home item to onOptionsItemSelected.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }


    /**
     * Runs on the main thread through BaseFragmentHandler, and only message 999 does anything:
     * after 500 ms it clears the saved password, starts the login module's activity with CLEAR_TOP
     * and NEW_TASK, and finishes this activity; if any step throws, it logs the error and still
     * finishes the activity.
     */
    public void handleMessage(Message msg) {
        if(msg.what == 999) //logout
        {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    appConfig().getNavigationModuleName();
                    try {

                        getCurrentContract();
                        // The password is cleared and saved before the login activity starts, so
                        // the login screen opens without the stored password.
                        Prefs.getAppPrefs().setPassword(null).save();

                        CobraUIModule navigationModule = null;
                        navigationModule = appLib.getModuleWithName(appConfig().getLoginModuleName());
                        Intent i = new Intent(getActivity(), navigationModule.getActivityClass());
                        // CLEAR_TOP together with NEW_TASK makes the login activity replace
                        // whatever sits above an existing instance of it in its task.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        getActivity().finish();

                    } catch (Exception e123) {
                        Logger.error("Error launching Navigation Module", e123);
                        getActivity().finish();
                    }


                }
            }, 500);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With a retained instance onCreate runs only once, so the handler and the configured
        // install type persist across recreation; onCreateView relies on both being set.
        handler = new BaseFragmentHandler(this);
        selfInstallVersion = appConfig().selfInstallType;
    }

    /**
     * Called by EventBus on the main thread, only while registered between onResume and onPause,
     * with results from retrieveInstallation (resumed true) or initInstallation (resumed false).
     * On the first screen, a new installation loads the fitting images, which end on the second
     * screen, and an existing one goes straight to the check-connection screen, which starts
     * polling. Any event with a source returns early; an event without one stops polling and shows
     * the error screen.
     */
    public void onEventMainThread(InstallationEvent evt) {

        Logger.debug("Ricevuto evento:"+evt+" source:"+evt.getSource());
        // Removing the sticky copy stops the next registerSticky in onResume from delivering it
        // again and repeating the same screen transition.
        EventBus.getDefault().removeStickyEvent(evt);
        // prepareView hides the flipper in the v3 flow while the progress dialog is shown; an
        // arriving event makes it visible again.
        viewFlipper.setVisibility(View.VISIBLE);

        if (evt.getSource() != null) {
            // Events whose source is set on any other screen are ignored, because the return below
            // runs whatever the current screen is.
            if(currentScreen == STEP_FIRST_SCREEN) {
                if(!evt.resumed) {
                    retrieveImage();
                } else {
                    //continuo e chiudo la dialog di "resuming pairing"
                    dismissDefaultProgressDialog();
                    activateScreen(STEP_CHECK_CONNECTION_SCREEN);
                }
            }
            return;
        } else if(evt.getSource()!=null && currentScreen == STEP_CHECK_CONNECTION_SCREEN) {
            aborted = false;
            stopInstallation = false;
            checkInstallation();
        }

        // Because every event with a source returned above, this runs only for a null source; the
        // exception constructors of InstallationEvent hand the error to AppEvent instead of a
        // reply.
        if(evt.getSource() == null || evt.getError() != null) {
            stopInstallation = true;
            activateScreen(STEP_CONNECTION_ERROR_SCREEN);
        }

    }

    /**
     * Interprets one polling reply and updates the check-connection screen. For example, a reply
     * {"status":"TO_KEY_ON"} becomes "to_key_on", then "key_on"; if the previous status differs,
     * statusChanged is true, the text change waits 15000 ms, and the texts come from
     * install_status_key_on and install_title_key_on (with "_v3" appended for version 3). ERROR
     * and OUTDATED go to the error screen, DIAG_ERROR and WAIT_ACTIVATION to the OK screen, and
     * ACTIVATED to the contract check. Events that are null or carry no source are ignored.
     */
    public void managePollingEvent(final InstallationPollingEvent evt) {
        if(evt!=null && evt.getSource() != null) {
            Logger.debug("Managing polling event:"+evt.getSource());
            try {
                // Suffix for the v3 text variants; every resource lookup below uses it.
                String postfix = "";
                if(selfInstallVersion==3) {
                    postfix = "_v3";
                }

                // The source may be a JSONObject (from getInstallationStatus) or a String (from
                // retrieveInstallation), so it is turned into text and parsed again to handle
                // both; a missing status gives "" from optString.
                JSONObject obj = new JSONObject(evt.getSource().toString());
                String suggestedStatus = obj.optString("status").toLowerCase();
                // In mock mode a wait_activation reply is rewritten according to the previous
                // status: after keep_key_off it becomes diag_error, and after diag_error it
                // becomes error, so repeated mock polls walk through the diagnostic and error
                // screens.
                if(useMock && "wait_activation".equalsIgnoreCase(suggestedStatus)) {
                    if("keep_key_off".equalsIgnoreCase(this.status)) {
                        suggestedStatus = "diag_error";
                    }
                    if("diag_error".equalsIgnoreCase(this.status)) {
                        suggestedStatus="error";
                    }
                }

                // Transitional key statuses are folded into their end state, so to_key_on and
                // key_on count as the same status and share the same texts and the 15-second
                // delay.
                if("to_key_on".equals(suggestedStatus)) {
                    suggestedStatus = "key_on";
                } else if("to_key_off".equals(suggestedStatus)) {
                    suggestedStatus = "key_off";
                }
                // The comparison ignores case, while status is always stored from the lowercased
                // reply, so statusChanged is true only for a different status word.
                boolean statusChanged = false;
                if(!suggestedStatus.equalsIgnoreCase(status)) {
                    status = suggestedStatus;
                    statusChanged = true;
                }

                // getIdentifier returns 0 when no such string exists; the message then falls back
                // to the raw status word.
                int id = getResources().getIdentifier("install_status_"+status+postfix, "string", getActivity().getPackageName());

                String statusMessage = status;
                if(id!=0) {
                    statusMessage = getString(id);
                }

                // Without a matching title resource the title falls back to the to_plug title
                // without the v3 suffix, even in version 3.
                id = getResources().getIdentifier("install_title_"+status+postfix, "string", getActivity().getPackageName());

                String statusTitle = getString(R.string.install_title_to_plug);
                if(id!=0) {
                    statusTitle = getString(id);
                }
                // Default delay in milliseconds before the progress texts change; only the key
                // branch below raises it.
                long delay = 500;
                if(useMock && "key_on".equalsIgnoreCase(status)) {
                }

                // ERROR and OUTDATED end polling after the loop's current sleep and keep the reply
                // for the error screen. The switch is forced so the error strings reload even on
                // the error screen; it is skipped entirely when the fragment is not resumed.
                if("ERROR".equalsIgnoreCase(status) || "OUTDATED".equalsIgnoreCase(status))
                {
                    stopInstallation=true;
                    errObject = obj;
                    if(isResumed()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                activateScreen(STEP_CONNECTION_ERROR_SCREEN, true);
                            }
                        });
                    }
                } else if("DIAG_ERROR".equalsIgnoreCase(status)) {
                    // Unlike the other terminal statuses, DIAG_ERROR leaves stopInstallation
                    // untouched, so polling continues; the forced switch reloads the OK screen's
                    // v3 message for the current status.
                    if(isResumed()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                activateScreen(STEP_EVERYTHING_OK_SCREEN, true);
                            }
                        });
                    }
                } else if("WAIT_ACTIVATION".equalsIgnoreCase(status)) {
                    // WAIT_ACTIVATION ends polling and shows the OK screen, forced so its v3 text
                    // is refreshed.
                    stopInstallation = true;
                    if(isResumed()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                activateScreen(STEP_EVERYTHING_OK_SCREEN, true);
                            }
                        });
                    }
                } else if("ACTIVATED".equalsIgnoreCase(status)) {
                    // ACTIVATED ends polling; when resumed, checkContractActivation reloads the
                    // contracts and opens the navigation module if the contract now has an
                    // activation date.
                    stopInstallation = true;
                    if(isResumed()) {
                        checkContractActivation();
                    }
                } else {
                    // Only the first reply of key_on or key_off waits 15000 ms before its text
                    // shows; repeats of the same status keep the 500 ms delay.
                    if("key_on".equalsIgnoreCase(status) && statusChanged) {
                        delay=15000;
                    }
                    if("key_off".equalsIgnoreCase(status) && statusChanged) {
                        delay=15000;
                    }

                    final String messageFinal = statusMessage;
                    final String titleFinal = statusTitle;
                    // Posted on the TextView, so it runs on the main thread; texts change only if
                    // the fragment is still resumed when the delay ends.
                    txtDiagProgressMessage.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isResumed()) {
                                txtDiagProgressMessage.setText(messageFinal);
                                txtDiagProgressTitle.setText(titleFinal);
                            }
                        }
                    }, delay);


                    if("to_plug".equalsIgnoreCase(status)) {
                    }
                }
            } catch(Exception e) {
                // Any failure, such as unparsable JSON, is logged and its text shown in the
                // progress message; this runs on the main thread because callers reach this method
                // through handler posts.
                Logger.error("MCC", e, "Error", new Object[0]);
                txtDiagProgressMessage.setText(e.toString());
            }
        }
    }

    /**
     * Removes the sticky copy so re-registration does not replay it, then handles the reply 500 ms
     * later on the handler instead of during delivery.
     */
    public void onEventMainThread(final InstallationPollingEvent evt) {
        Logger.debug("Received polling:" + evt + " source:" + evt.getSource());
        EventBus.getDefault().removeStickyEvent(evt);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                managePollingEvent(evt);
            }
        },500);
    }

    /**
     * While the installation still reports to_plug and the fragment is resumed, shows an info
     * popup with request code 335, whose result cancels cdTimer in onActivityResult; any other
     * status cancels cdTimer here.
     */
    public void showInstallPopup() {
        if("to_plug".equalsIgnoreCase(status) && isResumed()) { //entro nel caso to_plug

            buildAlertDialog(335,
                    getString(R.string.info),getString(R.string.auto_install_not_started),getString(R.string.bt_ok),true)
                    .show(getFragmentManager(), "install_popup");

        } else {
            if(cdTimer!=null) {
                cdTimer.cancel();
                cdTimer.purge();
                cdTimer=null;
            }
        }
    }



    /**
     * Loads the fitting images on a worker thread. Version 3 is handed to retrieveImageV3 and
     * returns before the try, so this finally does not run for it. The older path makes three
     * catalogue calls (brand list for the market, model list for the brand, fitting types for the
     * brand and model) and then downloads each image of the first fitting type. The finally block
     * always dismisses the progress dialog and moves to the second screen, even when the brand or
     * model is not found or a call fails; the gallery is simply not shown then.
     */
    public void retrieveImage() {
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new Runnable() {

            @Override
            public void run() {
                if(selfInstallVersion==3) {
                    retrieveImageV3();
                    return;
                }

                // Maps the contract's country of service to a catalogue market; GB, IE and MT
                // share one market, and an empty, null or unmapped country keeps the default set
                // below.
                Map<String,String> marketMap = new HashMap<>();
                marketMap.put("IT", "COBRA_IT");
                marketMap.put("SK", "COBRA_SK");
                marketMap.put("FR", "VA_FRANCE");
                marketMap.put("BR", "VA_BRASIL");
                marketMap.put("GB", "VA_UK");
                marketMap.put("IE", "VA_UK");
                marketMap.put("MT", "VA_UK");

                String market = "VA_INTERNATIONAL";
                String cOS = getCurrentContract().countryOfService;
                if(cOS!=null && cOS.length()>0) {
                    String tmp = marketMap.get(cOS);
                    if(tmp!=null) market = tmp;
                }
                Logger.debug("Avvio retrieveImage");

                try {

                    String brand = getCurrentContract().asset.maker;
                    String model = getCurrentContract().asset.model;
                    // Device code sent in all three catalogue calls and in the fitting-type
                    // payload.
                    String obdCode = "OBD_EMBEDDED";

                    if(useMock) {
                        obdCode = "OBD_1X";
                        brand = "ALFA ROMEO";
                        model = "147";
                    }

                    String apiUrl = CobraServerLibrary.getInstance().OBD_API_URL;
                    String apiKey = CobraServerLibrary.getInstance().OBD_APIKEY;
                    String url = apiUrl+"validatedBrandList/market/"+market+"/obd/"+obdCode;

                    HttpsRequest req = new HttpsRequest(url,"GET").header("apikey",apiKey);
                    JSONObject reply = new JSONObject(req.body());
                    Logger.debug("brandList:" + reply.toString());
                    // Brands are matched on "description" ignoring case, and the first match wins;
                    // with no match brandId stays null and the model and image calls are skipped.
                    String brandId = null;
                    JSONArray brands = reply.getJSONObject("validatedBrandList").getJSONArray("brandList");
                    if(brands.length()>0) {
                        for (int b = 0; b < brands.length(); b++) {
                            JSONObject brandObj = brands.getJSONObject(b);
                            if (brand.equalsIgnoreCase(brandObj.optString("description"))) {
                                brandId = brandObj.optString("id");
                                break;
                            }
                        }
                    }
                    if(brandId != null) {
                        url = apiUrl+"validatedModelList/obd/"+obdCode+"/brand/"+brandId;
                        req = new HttpsRequest(url,"GET").header("apikey",apiKey);
                        reply = new JSONObject(req.body());
                        Logger.debug("modelList:" + reply.toString());

                        String modelId = null;
                        // optJSONObject and optJSONArray return null for missing keys, so a reply
                        // without them throws on the next call, and the catch below logs it.
                        JSONArray models = reply.optJSONObject("validatedModelList").optJSONArray("modelList");
                        if(models.length() > 0) {
                            for (int b = 0; b < models.length(); b++) {
                                JSONObject modelObj = models.getJSONObject(b);
                                if (model.equalsIgnoreCase(modelObj.optString("description"))) {
                                    modelId = modelObj.optString("id");
                                    break;
                                }
                            }
                        }

                        // With no matching model description the fitting-type request is skipped,
                        // and the finally block still opens the second screen without a gallery.
                        if(modelId != null) {
                            url = apiUrl+"validatedFittingTypeList/market/"+market;
                            JSONObject res = new JSONObject();
                            // JSON body that names the device code and the matched brand and model
                            // ids.
                            String payload = "{\"obdCode\":\""+obdCode+"\",\"brandId\":\""+brandId+"\", \"modelId\":\""+modelId+"\"}";
                            req = new HttpsRequest(url,"POST").header("apikey",apiKey).acceptJson().contentType("application/json");
                            req.send(payload);
                            res = new JSONObject(req.body());
                            Logger.debug("fitting type:"+res.toString());

                            // Only the first fitting-type result's images are used; an empty
                            // result list throws and ends in the catch below.
                            JSONArray images = res.getJSONObject("fittingTypeValidationResultList").getJSONArray("fittingTypeValidationResultList").getJSONObject(0).getJSONObject("images").getJSONArray("imageList");
                            // The two arrays are parallel, and the adapter's page count comes from
                            // imageIds; decodeByteArray returns null for undecodable data, and
                            // such nulls are kept here as empty pages.
                            final String[] imageIds = new String[images.length()];
                            final Bitmap[] bitmaps = new Bitmap[images.length()];
                            for (int d=0;d<images.length();++d) {
                                imageIds[d] = images.getJSONObject(d).optString("id");

                                HttpsRequest imgRequest = new HttpsRequest(apiUrl+"validatedFittingTypeList/imageLink/"+imageIds[d],"GET").header("apikey",apiKey);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                imgRequest.receive(baos);
                                byte[] data = baos.toByteArray();
                                Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                                Logger.debug("bitmap["+d+"]:"+bm);
                                bitmaps[d] = bm;
                            }

                            // The adapter is installed on the main thread; the pager replaces the
                            // static step image, and its container becomes visible only after a
                            // successful load.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    GalleryAdapter adapter = new GalleryAdapter(getContext(), rootView, imageIds, bitmaps);
                                    imagePager.setAdapter(adapter);
                                    ivStep.setVisibility(View.GONE);
                                    rootView.findViewById(R.id.imagesPagerContainer).setVisibility(View.VISIBLE);
                                    Logger.debug("Image Adapter Updated!");
                                }
                            });
                        }
                    }



                } catch (Exception e) {
                    Logger.error("MCC", e, "Error", new Object[0]);
                    Logger.error("Error fetching images", new Object[]{e});
                } finally {
                    // Runs after success and failure alike, so the wizard always moves past the
                    // progress dialog once the worker finishes.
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
          * Version-3 image loading: one validation request for the contract's modelId, with the
          * API key and basic authentication, then up to four image ids read in a fixed field
          * order, each downloaded on its own. Images that fail to download or decode are skipped,
          * so the gallery holds zero to four pages while ids and bitmaps stay parallel. As in
          * retrieveImage, the finally block always dismisses the progress dialog and shows the
          * second screen.
          */
         public void retrieveImageV3() {
             Logger.debug("Avvio retrieveImageV3");
             ExecutorService service = Executors.newSingleThreadExecutor();
             service.execute(new Runnable() {

                 @Override
                 public void run() {
                     try {
                         String modelId = getCurrentContract().asset.modelId;
                         String apiUrl = CobraServerLibrary.getInstance().OBD_API_URL;
                         String apiKey = CobraServerLibrary.getInstance().OBD_APIKEY;
                         String url = apiUrl + "model/" + modelId + "/device/OBD_EMBEDDED/validation";


                         HttpsRequest req = new HttpsRequest(url, "GET").header("apikey", apiKey);
                         req.basic("obdp", CobraServerLibrary.getInstance().OBD_SDP_PWD);
                         Logger.debug("request images from:" + url);

                         String res = req.body();
                         Logger.debug("retrieve image reply:" + res);

                         JSONObject resp = new JSONObject(res);
                         Logger.debug("resp:" + resp.toString());
                         JSONObject validation = resp.getJSONObject("validation");

                         String[] imgFilters = new String[]{"coverLessImageId", "coverImageId", "dongleImageId", "panoramicImageId"};
                         ArrayList<String> imageIdsList = new ArrayList<>();
                         ArrayList<Bitmap> bitmapsList = new ArrayList<>();

                         for (int i = 0; i < imgFilters.length; i++) {
                             String filter = imgFilters[i];
                             // Absent fields give null and are skipped, so the field order sets
                             // the page order among the images that exist.
                             String id = validation.optString(filter, null);
                             if (id != null) {
                                 // A failure on one image is caught here, so the remaining fields
                                 // are still tried and the gallery is still built.
                                 try {
                                     HttpsRequest imgRequest = new HttpsRequest(apiUrl + "image/" + id + "/content", "GET").header("apikey", apiKey);
                                     imgRequest.basic("obdp", CobraServerLibrary.getInstance().OBD_SDP_PWD);

                                     ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                     imgRequest.receive(baos);
                                     byte data[] = baos.toByteArray();
                                     Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                                     Logger.debug("bitmap[" + i + "]:" + bm);
                                     // Only decodable images are added, which keeps the id list
                                     // and the bitmap list the same length.
                                     if (bm != null) {
                                         imageIdsList.add(id);
                                         bitmapsList.add(bm);
                                     }
                                 } catch (Exception e1) {
                                     Logger.error("Error retrieving image:" + e1.toString());
                                 }
                             }
                         }
                         final String[] imageIds = imageIdsList.toArray(new String[0]);
                         final Bitmap[] bitmaps = bitmapsList.toArray(new Bitmap[0]);

                         handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 GalleryAdapter adapter = new GalleryAdapter(getContext(), rootView, imageIds, bitmaps);
                                 imagePager.setAdapter(adapter);
                                 ivStep.setVisibility(View.GONE);
                                 rootView.findViewById(R.id.imagesPagerContainer).setVisibility(View.VISIBLE);
                                 Logger.debug("Image Adapter Updated!");
                             }
                         });

                     } catch (Exception e) {
                         Logger.error("MCC", e, "Error", new Object[0]);
                         Logger.error("Error fetching images", new Object[]{e});
                     } finally {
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
     * Asks the server whether an installation already exists for the current contract number and
     * device serial. A 204 answer, any other non-200 code and any exception all count as none:
     * with startNew the method creates one through initInstallation, and without it only the
     * progress dialog is dismissed and the flipper shown after 1000 ms. A 200 answer stores
     * correlationId and either posts a resumed InstallationEvent (startNew) or feeds the reply to
     * managePollingEvent so the screen shows its current status.
     */
    public void retrieveInstallation(final boolean startNew) {
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new Runnable() {

            @Override
            public void run() {
                // Cleared before the lookup so that a lookup with no installation found does not
                // keep the id of an earlier one.
                correlationId = null;
                // The contract number used in the URL depends on the current analytic contract
                // index in app prefs; initInstallation and getInstallationStatus build their paths
                // the same way.
                final String analyticContractNumber = getCurrentContract().getAnalyticContractNumber(Prefs.getAppPrefs().getCurrentAnalyticContractIndex());
                String v = analyticContractNumber;

                if(OBDEWizardFragment.this.useMock) {
                    v = "mock";
                }

                String url = appLib.getServerLib().OBD_SDP_URL+v+"/installation?serialNumber="+getCurrentContract().serialNumber;

                String apiKey = CobraServerLibrary.getInstance().OBD_APIKEY;

                Logger.debug("checking installation from:"+url);
                HttpsRequest req = new HttpsRequest(url, "GET");
                req.header("apikey",apiKey);
                req.basic("obdp",appLib.getServerLib().OBD_SDP_PWD);

                try {
                    // code() sends the request and waits for the status; the body is read only
                    // inside the branches that need it.
                    int code = req.code();
                    Logger.debug("esito richiesta:"+code);
                    if(code==204) {
                        //not found, fare init se autoinstall, altrimenti solo chiudere la progressdialog iniziale
                        if(startNew) {
                            initInstallation();
                        } else {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dismissDefaultProgressDialog();
                                    viewFlipper.setVisibility(View.VISIBLE);
                                }
                            },1000);
                        }
                    } else if(code == 200) {
                        // The reply holds correlationId, which getInstallationStatus needs for
                        // every later poll.
                        String res = req.body();
                        Logger.debug("richiesta eseguita!\n"+res);
                        final JSONObject resp = new JSONObject(res);
                        correlationId = resp.optString("correlationId");

                        // Without startNew (the version-3 start-up check in prepareView) nothing
                        // new is started; the existing reply is shown as if it were a polling
                        // result, and the flipper hidden by prepareView is revealed.
                        if(!startNew) {
                            //non serve fare alcun avvio, ma poiché l'avvio ha fatto comparire popup si riporta la view alla normalita'
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dismissDefaultProgressDialog();
                                    managePollingEvent(new InstallationPollingEvent(resp.toString()));
                                    viewFlipper.setVisibility(View.VISIBLE);
                                }

                            }, 1000);
                        } else
                            EventBus.getDefault().postSticky(new InstallationEvent(resp, true));
                    } else {
                        // Non-200 and non-204 codes are treated like 204: with startNew a new
                        // installation is requested, otherwise the view is just restored.
                        Logger.debug("richiesta fallita :( "+code+" ->"+req.body());
                        if(startNew) {
                            initInstallation();
                        } else {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dismissDefaultProgressDialog();
                                    viewFlipper.setVisibility(View.VISIBLE);
                                }
                            },1000);
                        }
                    }
                } catch(Exception e) {
                    // Same handling as a failed code, so a network exception during the lookup
                    // still creates an installation when startNew is set.
                    Logger.error("MCC", e, "Error", new Object[0]);
                    if(startNew) {
                        initInstallation();
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissDefaultProgressDialog();
                                viewFlipper.setVisibility(View.VISIBLE);
                            }
                        },1000);
                    }
                }

            }

        });


    }

    /**
     * POSTs a new installation for the current contract and serial on a worker thread. A 200
     * answer stores correlationId and posts a sticky InstallationEvent with resumed false, which
     * on the first screen starts the image download. Any other code or exception posts an
     * InstallationEvent holding a network exception with code -1000, which onEventMainThread turns
     * into the error screen.
     */
    public void initInstallation() {
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new Runnable() {

            @Override
            public void run() {

                final String analyticContractNumber = getCurrentContract().getAnalyticContractNumber(Prefs.getAppPrefs().getCurrentAnalyticContractIndex());
                String v = analyticContractNumber;
                if(OBDEWizardFragment.this.useMock) {
                    v = "mock";
                }
                String url = appLib.getServerLib().OBD_SDP_URL+v+"/installation?serialNumber="+getCurrentContract().serialNumber;

                String apiKey = CobraServerLibrary.getInstance().OBD_APIKEY;

                Logger.debug("creating new installation with reqUrl:"+url);
                HttpsRequest req = new HttpsRequest(url, "POST");
                req.header("apikey",apiKey);
                req.basic("obdp",appLib.getServerLib().OBD_SDP_PWD);
                // Built from the serial number, but the request carries the serial only in its
                // query string.
                Map<String,String> params = new HashMap<>();
                params.put("serialNumber", getCurrentContract().serialNumber);

                try {
                    int code = req.code();
                    Logger.debug("esito richiesta:"+code);
                    if(code==200) {
                        String res = req.body();
                        Logger.debug("richiesta eseguita!\n"+res);
                        JSONObject resp = new JSONObject(res);
                        correlationId = resp.optString("correlationId");
                        EventBus.getDefault().postSticky(new InstallationEvent(resp, false));

                    } else {
                        Logger.debug("richiesta fallita :( "+code+" ->"+req.body());
                        EventBus.getDefault().postSticky(new InstallationEvent(new CobraNetworkException(-1000, "Unable to contact the server", null)));
                    }
                } catch(Exception e) {
                    Logger.error("MCC", e, "Error", new Object[0]);
                    EventBus.getDefault().postSticky(new InstallationEvent(new CobraNetworkException(-1000, "Unable to contact the server", e)));
                }

            }

        });
    }

    /**
     * Sends one status GET for correlationId on a new executor and posts the reply, or a -1000
     * network exception, as a sticky InstallationPollingEvent. It returns as soon as the task is
     * submitted, so the sleep in checkInstallation measures the time between requests, not between
     * replies.
     */
    public void getInstallationStatus() {
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new Runnable() {

            @Override
            public void run() {
                final String analyticContractNumber = getCurrentContract().getAnalyticContractNumber(Prefs.getAppPrefs().getCurrentAnalyticContractIndex());
                String v = analyticContractNumber;
                if(OBDEWizardFragment.this.useMock) {
                    v = "mock";
                }
                String apiKey = CobraServerLibrary.getInstance().OBD_APIKEY;

                String url = appLib.getServerLib().OBD_SDP_URL+v+"/installation/"+correlationId;
                HttpsRequest req = new HttpsRequest(url, "GET");
                req.header("apikey",apiKey);
                req.basic("obdp",appLib.getServerLib().OBD_SDP_PWD);

                try {
                    int code = req.code();
                    Logger.debug("esito richiesta:"+code);
                    if(code==200) {
                        String res = req.body();
                        Logger.debug("richiesta eseguita!\n"+res);
                        JSONObject resp = new JSONObject(res);
                        EventBus.getDefault().postSticky(new InstallationPollingEvent(resp));
                    } else {
                        Logger.debug("richiesta fallita :( "+code+" ->"+req.body());
                        EventBus.getDefault().postSticky(new InstallationPollingEvent(new CobraNetworkException(-1000, "Unable to contact the server", null)));
                    }
                } catch(Exception e) {
                    Logger.error("MCC", e, "Error", new Object[0]);
                    EventBus.getDefault().postSticky(new InstallationPollingEvent(new CobraNetworkException(-1000, "Unable to contact the server", e)));
                }

            }
        });
    }

    /**
     * Runs after onCreateView has bound every view field, which prepareView relies on.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prepareView();

    }

    /**
     * Sets up the toolbar: its back button on the OK screen sends 999 to leave through the login
     * flow, and on any other screen asks for confirmation with request code 888. In version 3 it
     * also sets the plug-in texts, hides the flipper, shows a progress dialog after 1000 ms and
     * looks for an existing installation without starting one; onViewCreated calls it again each
     * time the view is recreated.
     */
    public void prepareView() {
        CobraBaseActivity activity = (CobraBaseActivity)getActivity();

        AppToolbar toolbar=(AppToolbar)rootView.findViewById(R.id.toolbar);
        toolbar.init(activity);
        toolbar.setTitle(activity.getString(R.string.obde_wizard_title));

        toolbar.getBackButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(currentScreen == STEP_EVERYTHING_OK_SCREEN)
                        handler.sendEmptyMessage(999); // logout
                    else {
                        CobraDialogFragment dlg = CobraDialogFragment.build(OBDEWizardFragment.this, 888,
                                getString(R.string.info), getString(R.string.ask_abort_pairing_procedure), false, false, false, 0,
                                getString(R.string.bt_yes), getString(R.string.bt_no), null);
                        dlg.show(getFragmentManager(), "abort_dialog");
                    }

                }

            });


        if(selfInstallVersion==3) {
            TextView finalText= (TextView)rootView.findViewById(R.id.txtProcMsg1);
            finalText.setText(R.string.obde_proc_text_1_v3);


            txtDiagProgressMessage.setText(getString(R.string.install_status_to_plug_v3));
            txtDiagProgressTitle.setText(R.string.install_title_to_plug_v3);
            // Kept invisible until retrieveInstallation or an InstallationEvent makes it visible,
            // so the user does not see the retained screen while the lookup runs.
            viewFlipper.setVisibility(View.INVISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog(0,null);
                }
            },1000);

            Logger.debug("starting retrieve installation, after error:" + isRetryAfterError);
            retrieveInstallation(false);

        }
    }

    /**
     * Inflates the layout, binds the view fields that the rest of the class uses, and wires every
     * button to a step of the wizard. The final forced activateScreen, with firstLaunch set, puts
     * the new ViewFlipper on the retained currentScreen and fills its text.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView= inflater.inflate(R.layout.obde_install_wizard_layout, container, false);


        ImageView v = (ImageView) rootView.findViewById(R.id.ivLogoTerms);
        if (v != null)
            v.setImageBitmap(appConfig().getAppLogoIcon());

        txtTitle= (TextView)rootView.findViewById(R.id.txtPairTitle1);
        txtMessage= (TextView)rootView.findViewById(R.id.txtPairMsg1);

        ivStep= (ImageView)rootView.findViewById(R.id.guideImg1b);


        // The zoom overlay is opened by tapping a gallery page in GalleryAdapter and closed only
        // by this button.
        Button btCloseZoom = (Button)rootView.findViewById(R.id.btCloseZoom);
        btCloseZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.findViewById(R.id.zoomContainer).setVisibility(View.GONE);
            }
        });
        imagePager = (ViewPager) rootView.findViewById(R.id.imagesPager);

        viewFlipper = (ViewFlipper)rootView.findViewById(R.id.guideContainer);

        txtErrorCode = (TextView)rootView.findViewById(R.id.txtErrorCode);

        txtDiagProgressMessage = (TextView)rootView.findViewById(R.id.txtProgressMessage);
        txtDiagProgressTitle = (TextView)rootView.findViewById(R.id.txtProgressTitle);

        diagProgressBar = (ProgressBar)rootView.findViewById(R.id.diagnosisProgress);

        txtOKMessage = (TextView)rootView.findViewById(R.id.txtOKMessage);


        // Proceed on the first screen. After an error retry it creates a new installation
        // directly; otherwise it looks for an existing one with startNew true. The progress dialog
        // stays up until an activateScreen call or the event handler dismisses it.
        Button button1 = (Button)rootView.findViewById(R.id.btProceed1);
        button1.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           showProgressDialog(0,null);
                                           Logger.debug("starting retrieve installation, after error:"+isRetryAfterError);
                                           if(isRetryAfterError) {
                                               isRetryAfterError=false;
                                               initInstallation();
                                           } else
                                               retrieveInstallation(true);
                                       }
                                   }
        );


        // Leaves the instructions for the check-connection screen, whose activation starts the
        // polling loop.
        Button button1b = (Button)rootView.findViewById(R.id.btProceed1b);
        button1b.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            activateScreen(STEP_CHECK_CONNECTION_SCREEN);
                                        }
                                    }
        );


        // Try-again on the error screen: clears aborted so a new polling loop can run, rewinds the
        // instructions to their first sub-page, and marks the retry so the next proceed creates a
        // fresh installation.
        Button button2 = (Button)rootView.findViewById(R.id.btTryAgain);
        button2.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           aborted=false;
                                           subStep=2;
                                           isRetryAfterError=true;
                                           activateScreen(STEP_FIRST_SCREEN);
                                       }
                                   }
        );


        // Back on the second screen steps through the instruction sub-pages before returning to
        // the first screen.
        Button button3 = (Button)rootView.findViewById(R.id.btPairBack);
        button3.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           goBackProcedure();
                                       }
                                   }
        );


        Button button3b = (Button)rootView.findViewById(R.id.btCallCustomerNumber);
        button3b.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            callCustomerNumber();
                                        }
                                    }
        );


        // Proceed on the OK screen uses the same 999 path as the toolbar back button: password
        // cleared, login module started.
        Button button4 = (Button)rootView.findViewById(R.id.btProceed3);
        button4.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           handler.sendEmptyMessage(999);
                                       }
                                   }
        );






        // Asks for confirmation with request code 888; a positive answer is handled in
        // onActivityResult.
        Button button1c = (Button)rootView.findViewById(R.id.btProceed1c);
        button1c.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            CobraDialogFragment dlg = CobraDialogFragment.build(OBDEWizardFragment.this, 888,
                                                    getString(R.string.info), getString(R.string.ask_abort_pairing_procedure), false, false, false, 0,
                                                    getString(R.string.bt_yes), getString(R.string.bt_no), null);
                                            dlg.show(getFragmentManager(), "abort_dialog");

                                        }
                                    }
        );







        // Repeats the contract activation check under a progress dialog; version 3 hides the
        // button below.
        Button button2c = (Button)rootView.findViewById(R.id.btTryAgain2);
        button2c.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            showProgressDialog(0,null);
                                            checkContractActivation();

                                        }
                                    }
        );


        // Returns to the second screen (index 1) without touching aborted, so a polling loop
        // already running continues.
        abortButton = (Button)rootView.findViewById(R.id.btAbortPairing);
        abortButton.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              activateScreen(1);
                                          }
                                      }
        );

        Button button6 = (Button)rootView.findViewById(R.id.btAbort0);
        button6.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           CobraDialogFragment dlg = CobraDialogFragment.build(OBDEWizardFragment.this, 888,
                                                   getString(R.string.info), getString(R.string.ask_abort_pairing_procedure), false, false, false, 0,
                                                   getString(R.string.bt_yes), getString(R.string.bt_no), null);
                                           dlg.show(getFragmentManager(), "abort_dialog");

                                       }
                                   }
        );





        // Leaves immediately through abortProcedure, without the 888 confirmation dialog the other
        // abort buttons show.
        Button button3c = (Button)rootView.findViewById(R.id.btAbortPairing3);
        button3c.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             abortProcedure();
                                         }
                                     }
        );



        Button buttonRefuseTerms = (Button) rootView.findViewById(R.id.btRefuseTerms);
        buttonRefuseTerms.setOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {
                                                     refuseTerms();
                                                 }
                                             }
        );



        // Primary and accent colours from app config are applied to the buttons wired above and to
        // a few more in the same layout.
        Utils.tintButton((Button) rootView.findViewById(R.id.btProceed1), appConfig().getPrimaryColor(),
                appConfig().getPrimaryTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btPairBack), appConfig().getAccentColorDark(),
                appConfig().getAccentTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btAbort0), appConfig().getAccentColorDark(),
                appConfig().getAccentTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btProceed1b), appConfig().getPrimaryColor(),
                appConfig().getPrimaryTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btAbortPairing), appConfig().getAccentColorDark(),
                appConfig().getPrimaryTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btProceed3), appConfig().getAccentColorDark(),
                appConfig().getAccentTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btTryAgain), appConfig().getAccentColorDark(),
                appConfig().getAccentTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btAbortPairing3), appConfig().getAccentColorDark(),
                appConfig().getAccentTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btCallCustomerNumber), appConfig().getPrimaryColor(),
                appConfig().getPrimaryTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btProceed5), appConfig().getPrimaryColor(),
                appConfig().getPrimaryTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btProceed6), appConfig().getPrimaryColor(),
                appConfig().getPrimaryTextColor());

        Utils.tintButton((Button) rootView.findViewById(R.id.btAcceptTerms), appConfig().getPrimaryColor(),
                appConfig().getPrimaryTextColor());

        Utils.tintButton((Button) rootView.findViewById(R.id.btProceed1c), appConfig().getPrimaryColor(),
                appConfig().getPrimaryTextColor());

        Button b = (Button) rootView.findViewById(R.id.btTryAgain2);
        Utils.tintButton(b, appConfig().getPrimaryColor(),
                appConfig().getPrimaryTextColor());
        if(selfInstallVersion==3) {
            b.setVisibility(View.GONE);
        }

        // Keeps the device screen on while the activity's window is shown.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        firstLaunch=true;
        // currentScreen is unchanged here, so the force flag together with firstLaunch is what
        // makes activateScreen switch the new flipper and fill its text.
        activateScreen(currentScreen,true);


        return rootView;
    }

    /**
     * The toolbar home item opens the same abort confirmation (request 888) as the abort buttons.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Logger.debug("option menu selected:"+item);
        if (item.getItemId() == android.R.id.home) {
            CobraDialogFragment dlg = CobraDialogFragment.build(this, 888,
                    getString(R.string.info), getString(R.string.ask_abort_pairing_procedure), false, false, false, 0,
                    getString(R.string.bt_yes), getString(R.string.bt_no), null);
            dlg.show(getFragmentManager(), "abort_dialog");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts a direct phone call to the contract's customer service number; ACTION_CALL needs the
     * CALL_PHONE permission, and any exception, such as a refused permission, is swallowed so the
     * tap does nothing.
     */
    private void callCustomerNumber() {
        try {
            String number = getCurrentContract().customerServicePhone;
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:"+number));
            startActivity(intent);
        } catch(Exception e) {

        }


    }

    @Override
    public void onResume() {
        super.onResume();

        // registerSticky also delivers the latest sticky event of each subscribed type, so replies
        // posted while the fragment was paused are handled on return.
        EventBus.getDefault().registerSticky(this);

    }


    @Override
    public void onPause() {
        // After unregistering no events are delivered; replies posted meanwhile stay sticky until
        // the next onResume consumes them.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Handles dialog results by request code: 335 closes the info popup and cancels cdTimer, 888
     * confirms the abort and leaves the wizard, 576 shows the error screen, 222 and 444 go back to
     * the first screen, and 777 schedules a completion alert. Unknown codes and unconfirmed
     * results for the codes that need RESULT_OK go to the base class.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Logger.debug("PairingFragment", "onActivityResult:" + requestCode + "," + resultCode, new Object[0]);
        if(requestCode == 335) {
            if( cdTimer!=null ) {
                cdTimer.cancel();
                cdTimer.purge();
                cdTimer=null;
            }
        } else if(requestCode == 888 && resultCode == Activity.RESULT_OK) {
            // Setting aborted ends any running polling loop and the startWait timer, whichever
            // branch below takes over.
            aborted=true;
            try {
                // When no contract is activated the user is logged out to the login module; if
                // that fails, the error is logged and the routing below runs instead.
                if(appLib.getActivatedContractsCount()<=0)
                {
                    Prefs.getAppPrefs().setPassword(null).save();

                    CobraUIModule navigationModule = null;
                    navigationModule = appLib.getModuleWithName(appConfig().getLoginModuleName());
                    Intent i = new Intent(getActivity(), navigationModule.getActivityClass());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    getActivity().finish();
                    return;
                }
            } catch (Exception e123) {
                Logger.error("Error launching Navigation Module", e123);
            }



            // Otherwise the destination depends on how the activity was opened: started from login
            // it goes on to the navigation module, else it just finishes and returns to its
            // caller.
            if (getActivity().getIntent().getBooleanExtra("from_login", false)) {
                String navigationModuleName = appConfig().getNavigationModuleName();
                CobraUIModule navigationModule = null;
                try {
                    navigationModule = appLib.getModuleWithName(navigationModuleName);
                    Intent i = new Intent(getActivity(), navigationModule.getActivityClass());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    getActivity().finish();
                } catch (Exception e) {
                    Logger.error("Error launching Navigation Module", e);
                }
            } else {
                getActivity().finish();
            }
        } else if(requestCode == 576 && resultCode == Activity.RESULT_OK){
            // Marks the procedure as aborted, which ends polling, and shows the error screen
            // without forcing.
            aborted=true;
            activateScreen(STEP_CONNECTION_ERROR_SCREEN);
        }
        else if( requestCode == 222 && resultCode == Activity.RESULT_OK ) {
            activateScreen(STEP_FIRST_SCREEN);
        } else if( requestCode == 444 ) {
            activateScreen(STEP_FIRST_SCREEN);
        } else if( requestCode == 777 && resultCode == Activity.RESULT_OK ) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    buildAlertDialog(0,getString(R.string.done),getString(R.string.operation_completed),null,true);
                }
            }, 500);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Shorthand that does nothing when the target already is the current screen.
     */
    private void activateScreen(int screenToActivate) {
        activateScreen(screenToActivate, false);
    }

    /**
     * Switches the wizard to a screen and sets it up. A non-forced call for the current screen
     * returns at once, while a forced one keeps the displayed child and only refreshes the
     * content; every call that gets past the first check dismisses the default progress dialog.
     * Each activation of the check-connection screen starts a new polling loop, and each
     * activation of the error screen starts a log upload when logging is enabled.
     */
    private  void activateScreen(int screenToActivate, boolean force) {
        Logger.debug("Activate screen:"+screenToActivate+", force:"+force+", currentScreen="+currentScreen+", status="+status);
        if(currentScreen == screenToActivate && force==false) {
            return;
        }
        boolean previousIsSame = currentScreen==screenToActivate;
        currentScreen = screenToActivate;

        // The flipper is changed only when the screen really changes or right after view creation,
        // so forced refreshes do not reset the displayed child.
        if(!previousIsSame || firstLaunch) {
            viewFlipper.setDisplayedChild(currentScreen);
        }
        firstLaunch=false;

        dismissDefaultProgressDialog();

        switch(currentScreen) {
            case STEP_SECOND_SCREEN:
                // Resource names are built from subStep: the string named "obde_res1" plus subStep
                // holds the name of a drawable, which is then resolved by that name.
                String imageName = getString(getResources().getIdentifier("obde_res1"+subStep, "string", getActivity().getPackageName()));
                Drawable imageId = getResources().getDrawable( getResources().getIdentifier(imageName, "drawable", getActivity().getPackageName()) );

                Logger.debug( "substep:"+subStep);


                // The title resource is resolved the same way, so both sub-pages 2 and 3 must have
                // a matching string.
                int titleId1 = getResources().getIdentifier("obde_proc_title_1"+subStep, "string", getActivity().getPackageName());

                txtTitle.setText(titleId1);

                String cardReaderName = Utils.getString(getActivity(), "obde_proc_text_1"+subStep);

                // Version 3 shows the same text on both sub-pages while keeping the per-sub-page
                // title.
                if(selfInstallVersion==3) {
                    cardReaderName = getString(R.string.obde_proc_text_12_v3);
                }
                boolean isHtml=true;
                if(isHtml) {
                    txtMessage.setText(cardReaderName);
                }
                else
                    txtMessage.setText(cardReaderName);
                txtMessage.requestLayout();
                txtMessage.postInvalidate();
                break;

            case STEP_CHECK_CONNECTION_SCREEN:
                // Resets the progress message to the plug-in prompt before the first poll reply
                // arrives.
                if(selfInstallVersion == 3) {
                    txtDiagProgressMessage.setText(R.string.install_status_to_plug_v3);
                } else {
                    txtDiagProgressMessage.setText(R.string.install_status_to_plug);
                }
                checkInstallation();
                break;

            case STEP_EVERYTHING_OK_SCREEN:
                // Version 3 fills the OK screen from the current status; for example status
                // wait_activation looks up install_status_wait_activation_v3.
                if(selfInstallVersion==3) {
                    TextView txt = (TextView) rootView.findViewById(R.id.txtOkScreenTitle);
                    if (txt != null)
                        txt.setText(R.string.install_title_ok_v3);
                    if(txtOKMessage!=null) {
                        txtOKMessage.setText(getResources().getIdentifier("install_status_" + status + "_v3", "string", getActivity().getPackageName()));
                    }
                }
                break;
            case STEP_CONNECTION_ERROR_SCREEN:
                // Failures while building the error text are swallowed, and the log upload below
                // still starts.
                try {
                    String message = "";
                    // Version 3 shows one status-based message, for example
                    // install_status_error_v3, and leaves the view unchanged when no such string
                    // exists.
                    if (selfInstallVersion == 3) {
                        TextView tvError = (TextView) rootView.findViewById(R.id.txtErrorMessage);
                        int id = getResources().getIdentifier("install_status_" + status + "_v3", "string", getActivity().getPackageName());
                        if (id != 0) {
                            String err = getString(id);
                            if (err != null)
                                tvError.setText(err);
                        }
                    } else {
                        // Older flow: each code in the reply's "failures" array is lowercased and
                        // mapped to install_error_<code>; codes without a string are skipped. For
                        // example failures ["A","B"] build "\n" + text for a + "\n" + text for b.
                        // When errObject is null, this line throws and the catch swallows it.
                        JSONArray errCodeArray = errObject.optJSONArray("failures");
                        String err;
                        for (int x = 0; x < errCodeArray.length(); x++) {
                            String k = errCodeArray.getString(x).toLowerCase();
                            int id = getResources().getIdentifier("install_error_" + k, "string", getActivity().getPackageName());
                            if (id != 0) {
                                err = getString(id);
                                if (err != null)
                                    message += "\n" + err;
                            }
                        }
                        // substring(1) drops the leading newline added before the first message,
                        // leaving one line per known failure.
                        if (message.length() > 0)
                            txtErrorCode.setText(message.substring(1));
                    }
                } catch(Exception e) {

                }
                //Don't fail on log sending!
                (new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Runs on its own thread so a slow or failing upload cannot block the
                            // main thread; errors are only logged.
                            if(Logger.LOG_ENABLED) {
                                Logger.sendLog();
                            }
                        } catch (Exception e) {
                            Logger.error("MCC", e, "Error", new Object[0]);
                        }
            }
        }).start();
            break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


    }


    /**
     * On sub-page 3 steps back to 2 and refreshes the same screen with force; on sub-page 2
     * returns to the first screen.
     */
    private void goBackProcedure() {
        if(subStep>2) {
            subStep--;
            activateScreen(currentScreen,true);
        } else {
            activateScreen(0);
        }
    }
    /**
     * Mirror of goBackProcedure: from sub-page 2 moves to 3 and refreshes with force; from 3 moves
     * to the check-connection screen (index 2), which starts polling.
     */
    private void goForwardProcedure() {
        if(subStep<3) {
            subStep++;
            activateScreen(currentScreen,true);
        } else {
            activateScreen(2);
        }
    }
    /**
     * Runs a two-minute countdown on its own thread, waking about every 1000 ms to push the
     * elapsed milliseconds to diagProgressBar through the handler. It stops early when aborted is
     * set; if the full INSTALL_TIMEOUT passes and the fragment is resumed, it shows the OK screen.
     */
    public void startWait() {

        new Thread() {
            @Override
            public void run() {
                final long startTime = System.currentTimeMillis();
                // A one-element array, because the posted runnables can read only effectively
                // final locals; each reads the value current when it runs.
                final long[] elapsed = {0L};
                // The bar maximum is the timeout in milliseconds, so progress 60000 shows half of
                // 120000.
                diagProgressBar.setMax((int)INSTALL_TIMEOUT);
                while (elapsed[0] <INSTALL_TIMEOUT && !aborted) {
                    if(!aborted) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {

                        }
                    }

                        elapsed[0] = System.currentTimeMillis() - startTime;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(isResumed()) {
                                    diagProgressBar.setProgress((int)elapsed[0]);
                                }
                            }
                        });
                }
                // Only a countdown that ran out, not an aborted one, leads to the OK screen.
                if(!aborted) {
                    if(isResumed())
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                activateScreen(STEP_EVERYTHING_OK_SCREEN);
                            }
                        });
                }
            }
        }.start();
    }

    /**
     * Starts the polling loop on a worker thread: one status request, then a 16000 ms sleep,
     * repeated until aborted or stopInstallation is set. For example, requests go out at about 0
     * s, 16 s and 32 s until a reply sets stopInstallation. Any exception in the loop sets both
     * flags, ending it.
     */
    public void checkInstallation() {
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new Runnable() {

            @Override
            public void run() {
                // Clearing the flag first lets a loop started after an earlier stop (for example
                // after a retry) run; it also drops a stop that was set before this loop began.
                stopInstallation = false;
                while(!aborted && !stopInstallation) {
                    try {
                        getInstallationStatus();
                        // Checked again before sleeping so a stop that arrives during the request
                        // does not cost another 16 seconds of waiting.
                        if(!aborted && !stopInstallation)
                            Thread.currentThread().sleep(16000);
                    } catch(Exception e) {
                        Logger.error("MCC", e, "Error", new Object[0]);
                        // Setting aborted too means a later check-connection activation also stops
                        // at once, until the try-again button clears aborted.
                        aborted=true;
                        stopInstallation=true;
                    }
                }

            }
        });

    }

    /**
     * Reloads the user's contracts on a worker thread. On success it shows the OK screen 5000 ms
     * later, counted from the main-thread post; on failure it logs and forces the error screen
     * through a main-looper handler.
     */
    public void reloadContractAfterActivation() {
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // The reload runs on this worker thread; any exception it throws lands in the
                    // catch below.
                    appLib.getServerLib().loadUserContracts(true,true);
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
                } catch (Exception e) {
                    Logger.error("OBD Wizard", e, "Error reloading contract", new Object[0]);

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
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
     * Check contract activation when running from step2, and also after updating contract.
     */
    public void checkContractActivation() {
        // Reloads the contracts on a worker thread and reads the current contract's activation
        // date. If it is set, the navigation module's activity starts and this one finishes. If it
        // is null or the reload fails, the progress dialog is dismissed and the user sees the OK
        // screen when this was reached from the check-connection screen, or a "contract not
        // active" alert from any other screen.
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new Runnable() {

            @Override
            public void run() {
                try {

                    //Aggiorno contratto
                    Logger.debug("Chcking contract activation from step "+currentScreen);
                    // The flags passed to loadUserContracts match those in
                    // reloadContractAfterActivation.
                    appLib.getServerLib().loadUserContracts(true,true);

                    //Se l'aggiornamento non ha sollevato eccezioni e la data non è vuota, procedo, altrimenti catch.
                    if(getCurrentContract().activationDate!=null) {

                        // Activity and fragment calls must run on the main thread, so they are
                        // posted to a handler on the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dismissDefaultProgressDialog();
                                    CobraUIModule navigationModule = null;
                                    navigationModule = appLib.getModuleWithName(appConfig().getNavigationModuleName());
                                    Intent i = new Intent(getActivity(), navigationModule.getActivityClass());
                                    startActivity(i);
                                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                    getActivity().finish();
                                } catch (Exception e) {
                                    Logger.error("MCC", e, "Error", new Object[0]);
                                }
                            }
                        });
                        return;
                    }
                } catch (Exception e) {
                    Logger.error("OBD Wizard", e, "Error reloading contract", new Object[0]);
                }

                //Se non esco nel blocco try, allora l'aggiornamento è fallito

                //Rimuovo "loading" dalla schermata corrente
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // currentScreen is read on the main thread when the post runs, not
                            // when the check started.
                            dismissDefaultProgressDialog();

                            //Attivo schermata corrente
                            if(currentScreen == STEP_CHECK_CONNECTION_SCREEN)
                                activateScreen(STEP_EVERYTHING_OK_SCREEN);
                            else {
                                CobraDialogFragment alert = CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info), getString(R.string.obde_contract_not_active), false, getString(R.string.bt_ok));
                                alert.show(getFragmentManager(), "alert");
                            }
                        } catch(Exception e) {
                            Logger.error("MCC", e, "Error", new Object[0]);
                        }
                    }
                });
            }
        });
    }

    /**
     * Leaves through the 999 logout path only while the fragment is resumed and not being removed,
     * so a tap during teardown has no effect.
     */
    public void abortProcedure()
    {
        if(isResumed() && !isRemoving())
            handler.sendEmptyMessage(999);

    }


    public void refuseTerms()
    {
        abortProcedure();
    }

    /**
     * Result of an installation lookup or creation, or an exception when the server could not be
     * reached.
     */
    public static class InstallationEvent extends AppEvent {

        /**
         * True when the reply describes an installation that already existed, which makes the
         * wizard skip the images and go straight to the check-connection screen.
         */
        public boolean resumed;

        public InstallationEvent(Object source, boolean res) {
            super(source);
            resumed = res;

        }

        public InstallationEvent(Exception error) {
            super(error);
            resumed=false;
        }
    }

    /**
     * One status reply from polling, or an exception when the poll failed; managePollingEvent
     * ignores events without a source.
     */
    public static class InstallationPollingEvent extends AppEvent {

        public InstallationPollingEvent(Object source) {
            super(source);

        }

        public InstallationPollingEvent(Exception error) {
            super(error);
        }
    }


    /**
     * Pager adapter showing one 200 dp tall ImageView per downloaded bitmap; tapping a page shows
     * that bitmap in the zoom overlay of the fragment's root view. The page count comes from ids,
     * so ids and thumbs must have the same length.
     */
    static class GalleryAdapter extends PagerAdapter {
        private Context context;
        private String[] ids;
        private Bitmap[] thumbs;
        private View rootview;

        public GalleryAdapter(Context context, View rootview, String[] ids, Bitmap[] thumbs){
            super();
            this.context = context;
            this.ids = ids;
            this.thumbs = thumbs;
            this.rootview=rootview;
        }

        public Object instantiateItem(ViewGroup collection, final int position) {

            ImageView iv = new ImageView(context);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setImageBitmap(thumbs[position]);
            // Width fills the pager, and the height is converted from 200 dp to pixels for the
            // current density.
            collection.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Utils.dpToPx(200, context.getResources())));
            iv.setClickable(true);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is fixed per page, so each page's listener always zooms the bitmap
                    // that page shows.
                    final int pos = position;
                    ImageView ivbig = (ImageView)rootview.findViewById(R.id.zoomImage);

                    ivbig.setImageDrawable(new BitmapDrawable(context.getResources(), getThumbs()[pos]));
                    rootview.findViewById(R.id.zoomContainer).setVisibility(View.VISIBLE);
                }
            });
            return iv;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            ImageView iv = (ImageView) view;
            iv.setImageBitmap(null);
            collection.removeView(iv);
        }

        @Override
        public int getCount() {
            // Pages come from ids, so a bitmap array longer than ids is never fully shown, and a
            // shorter one would fail when a page is built.
            return ids.length;
        }

        public Bitmap[] getThumbs() {
            return thumbs;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0==arg1;
        }

    }


    /**
     * Holds the fragment only weakly, so queued messages do not keep it in memory; once it is
     * collected, handleMessage drops its messages.
     */
    private static class BaseFragmentHandler extends Handler {
        private WeakReference<OBDEWizardFragment> mFragment;

        /**
         * Leaves mFragment unset until setFragmentReference is called; getRefFragment returns null
         * in that state.
         */
        public BaseFragmentHandler() {
            super();
        }

        public BaseFragmentHandler(OBDEWizardFragment fragment) {
            super();

            mFragment = new WeakReference<OBDEWizardFragment>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            // The fragment may already be collected, so the reference is checked before
            // forwarding.
            OBDEWizardFragment fragment = mFragment.get();
            if (fragment != null) {
                fragment.handleMessage(message);
            }
        }

        /**
         * Returns null when no reference was set or the fragment has been collected.
         */
        public OBDEWizardFragment getRefFragment() {
            if (mFragment == null) {
                return null;
            } else {
                OBDEWizardFragment fragment = mFragment.get();
                return fragment;
            }
        }

        /**
         * Replaces any earlier reference, so later messages go to the newly set fragment.
         */
        public void setFragmentReference(OBDEWizardFragment fragment) {
            mFragment = new WeakReference<OBDEWizardFragment>(fragment);
        }
    }
}
