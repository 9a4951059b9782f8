/*
 * Base activity that screens can extend to get the shared app library, font helpers, progress
 * dialogs, theft handling and locale setup. onCreate locks the orientation, forces a secure,
 * edge-to-edge window and applies the app language once the Firebase token arrives.
 * getCurrentContract resolves the selected contract from the saved index, and isUnderTheft uses it
 * to decide whether to post a TheftEvent that CobraApp turns into a restart. Back presses go first
 * to an optional BackButtonHandler, and isInFront tracks whether the activity sits between
 * start/resume and pause/stop.
 */
package com.tordefen.mobile.appframework.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.AppLocale;
import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.R;
import com.tordefen.mobile.appframework.events.TheftEvent;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import de.greenrobot.event.EventBus;

import java.util.Locale;

public class CobraBaseActivity extends AppCompatActivity {
    protected CobraAppLib appLib;
    public AppConfiguration appConfig(){
        return appLib.getAppConfig();
    }
    /**
     * Set true in onStart and onResume, and false in onPause and onStop.
     */
    public boolean isInFront = false;
    public boolean isLogin = false;
    public boolean allowLandscape(){
        return getResources().getBoolean(R.bool.allowLandscape);
    }

    public boolean isTablet(){
        return getResources().getBoolean(R.bool.isTablet);
    }

    public boolean isPortrait(){return getResources().getConfiguration().orientation!=Configuration.ORIENTATION_LANDSCAPE;}
    public boolean isLandscape(){return getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;}
    /**
     * Filled in onAttachedToWindow: haveNotch tells whether a display cutout exists, and hNotch is
     * the height in pixels of its first bounding rectangle, 0 when there is none.
     */
    public boolean haveNotch=false;

    public int hNotch=0;

    /**
     * Default Constructor
     */
    public CobraBaseActivity(){
        super();
        appLib=CobraAppLib.getInstance(this);
    }
    /**
     * Returns null when no user is loaded. A saved index past the end is reset to 0 and persisted,
     * so later reads agree; for example, index 2 for a user with two contracts becomes 0.
     */
    public Contract getCurrentContract(){


        User user=appLib.getServerLib().getUser();
        if(user==null){
            return null;
        }
        int currentContractIndex=Prefs.getAppPrefs().getCurrentContractIndex();
        if(currentContractIndex>=user.getNumOfContracts()){
            Logger.debug("Resetting contract index to 0");
            Prefs.getAppPrefs().setCurrrentContractIndex(0).save();
            currentContractIndex=0;
        }
        Contract contract=user.getContract(currentContractIndex);
        return contract;
    }
    /*
     * Handler that may consume the back button press before the activity does.
     */
    public interface BackButtonHandler {
        /**
         * Return true to consume the press; false lets onBackPressed fall through to the default
         * behaviour.
         */
        public boolean backButtonPressed();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // Cutout data exists only from API 28; any exception here, such as missing insets, is
            // logged and the notch fields keep their current values.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                DisplayCutout notch = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                // Check if the device has a display notch
                haveNotch = (notch != null);
                if (haveNotch) {hNotch = notch.getBoundingRects().get(0).height();}
            }
        }catch(Exception e){
            Logger.error("MCC",e,"Error");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Portrait is locked unless the allowLandscape resource is true.
        if(!getResources().getBoolean(R.bool.allowLandscape)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The token is fetched asynchronously. Only on success is it stored and the locale
        // updated, so a failed fetch leaves the locale as it was.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful() ) {
                    String token = task.getResult();
                    AppConfiguration.setFirebaseToken(token);
                    updateAppLocale();
                }
            }
        });
        // Layout-stable fullscreen plus a transparent status bar lets content draw under the
        // status bar; FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void applyAppFontToTextView(TextView textView){
        CobraAppLib.getInstance(this).applyAppFontToTextView(textView);
    }
    public void applyAppFontToTextView(TextView textView,int fontFace){
        CobraAppLib.getInstance(this).applyAppFontToTextView(textView,fontFace);
    }
    public void applyAppFontToViewGroup(ViewGroup view)
    {
        CobraAppLib.getInstance(this).applyAppFontToViewGroup(view);
    }
    public void applyAppFontToViewGroup(ViewGroup view,int fontFace)
    {
        CobraAppLib.getInstance(this).applyAppFontToViewGroup(view,fontFace);
    }
    public void applyAppIconFontToTextView(TextView textView){
        CobraAppLib.getInstance(this).applyAppIconFontToTextView(textView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isInFront = true;
    }

    @Override
    protected void onStop() {
        isInFront = false;
        super.onStop();
    }

    @Override
    protected void onPause() {
        isInFront = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInFront = true;
    }


    /**
     * Both arguments are ignored: it posts an empty TheftEvent, which CobraApp handles off the
     * main thread, and finishes this activity.
     */
    public void restartApp(String fromInstance,String cause){
        Logger.debug("App restarted due to data inconsistence");
        EventBus.getDefault().post(new TheftEvent());
        finish();
    }

    /**
     * Any dialog already under the progress_dialog tag is dismissed first, so an earlier one is
     * replaced. Exceptions are swallowed, and in that case the dialog is not shown.
     */
    public void showDefaultProgressDialog(int theme,String message){
        try{
            dismissDefaultProgressDialog();

            DialogFragment dialogFragment=CobraDialogFragment.buildProgressDialog(null,theme,null,message,false,0);
            dialogFragment.show(getSupportFragmentManager(),"progress_dialog");

        }catch(Exception e){}
    }

    public void dismissDefaultProgressDialog(){
        dismissDialog(null,"progress_dialog");
    }

    /**
     * Returns true when the current contract is flagged as under theft, optionally also triggering
     * restartApp; returns false when there is no user or contract.
     */
    public boolean isUnderTheft(boolean restartAppIfUnderTheft){
        Contract contract=getCurrentContract();
        if(contract!=null && contract.isUnderTheft){
            if(restartAppIfUnderTheft){
                restartApp(""+CobraBaseActivity.this,"is under theft");
            }
            return true;
        }
        return false;
    }

    /**
     * A given fragment is dismissed directly. With null, the fragment manager is searched by tag
     * and only a DialogFragment is dismissed. Exceptions are ignored.
     */
    public void dismissDialog(DialogFragment dialogFragment,String fragmentTag){
        try{
            if(dialogFragment!=null){
                dialogFragment.dismiss();
            }else{
                Fragment pdf=getSupportFragmentManager().findFragmentByTag (fragmentTag);
                if (pdf!=null && pdf instanceof DialogFragment){
                    ((DialogFragment)pdf).dismiss();
                }
            }

        }catch(Exception e){}
    }

    protected BackButtonHandler backButtonHandler;

    @Override
    public void onBackPressed() {
        // Without a handler, or when the handler returns false, the default back behaviour runs.
        boolean isBackPressed=false;
        if(backButtonHandler!=null){
            isBackPressed=backButtonHandler.backButtonPressed();
        }

        if(!isBackPressed){
            super.onBackPressed();
        }

    }

    /**
     * A code with a hyphen is split on "-r" into language and region, so "pt-rBR" gives
     * Locale("pt","BR"); otherwise a language-only Locale is built. The new locale becomes the JVM
     * default and is written into the base context's resources, and on API 26 and later into the
     * application resources too.
     */
    public void updateAppLocale(){
        String locale = appLib.getCurrentLanguageCode();
        Logger.debug("Updating locale to:"+locale);
        Locale newLocale=null;

        if(locale.indexOf("-")>0){
            String[] localeParts=locale.split("-r",-1);
            newLocale=new Locale(localeParts[0],localeParts[1]);
        }else {
            newLocale = new Locale(locale);
        }
        Locale.setDefault(newLocale);
        Configuration configuration = new Configuration();
        configuration.locale = newLocale;
        getBaseContext().getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Resources resources = getApplicationContext().getResources();
            Configuration appConfiguration = resources.getConfiguration();
            appConfiguration.setLocale(newLocale);
            resources.updateConfiguration(appConfiguration, resources.getDisplayMetrics());
        }
    }
    /**
     * Returns the saved language. When none is saved, it uses the system language if that matches
     * a supported locale code and "en" otherwise, then saves the choice so later calls return it
     * directly.
     */
    public String getAppLocale(){
        String locale = Prefs.getAppPrefs().getAppLanguage(null);
        if(locale==null){
            locale=Locale.getDefault().getLanguage();
            boolean isLocaleSupported=false;
            AppLocale[] locales=appLib.getSupportedLocales();
            for(AppLocale aLocale: locales){
                if(aLocale.getCode().equals(locale)){
                    isLocaleSupported=true;
                    break;
                }
            }
            if(!isLocaleSupported){
                Logger.debug("System locale is "+locale+", force to 'en'");
                locale="en";
            }
            Prefs.getAppPrefs().setAppLanguage(locale).save();
        }
        return locale;
    }

    public BackButtonHandler getBackButtonHandler() {
        return backButtonHandler;
    }

    public void setBackButtonHandler(BackButtonHandler handler){
        this.backButtonHandler = handler;
    }
}
