package com.tordefen.mobile.appframework;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.tordefen.mobile.appframework.events.AppConfigurationChanged;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.shared.logger.Logger;
import com.drivemode.android.typeface.TypefaceHelper;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * This is the main interface with the library, application modules must get a reference of this
 * by calling getInstance(contex), call configure(AppConfiguration) inside application code and
 * then listen on events of type AppConfigurationChanged to detect in runtime configuration changes
 * made by modules to the base application configuration passed at startup
 */
public class CobraAppLib {
    private boolean configured = false;
    private static CobraAppLib _instance = null;
    private AppConfiguration appConfig;

    private CobraServerLibrary serverLib;
    private UserCredentials userCredentials;

    private AppLocale[] supportedLocales;
    private Typeface appFont = null;
    private Typeface appFontBold = null;
    private Typeface appIcons = null;
    private Typeface appIconsBold = null;

    public static Context context;

    /**
     * Retrieve a reference to the library
     * @param ctx context of the application to retrieve resources
     */
    public static CobraAppLib getInstance(Context ctx) {
        // The singleton is created lazily on first call and is not synchronized, so two threads
        // racing here on first use could each build an instance. Later calls ignore their ctx
        // argument.
        if (_instance == null) {
            try {
                // The application context is kept rather than the caller's, so that a short-lived
                // Activity is not held by the static field. If getApplicationContext() throws a
                // NullPointerException, the passed context is stored as is.
                _instance = new CobraAppLib(ctx.getApplicationContext());
            } catch (NullPointerException e) {
                _instance = new CobraAppLib(ctx);
            }
        }
        return _instance;
    }

    private CobraAppLib(Context ctx) {
        // This assigns the static field, so every instance and every static user (Prefs, for
        // example) shares whichever context was set last.
        this.context = ctx;
    }

    public void configure(AppConfiguration appConfig) {
        // The Firebase token is requested before anything else is configured, on every call,
        // including repeated ones.
        AppConfiguration.getFirebaseToken();

        this.appConfig = appConfig;

        serverLib = CobraServerLibrary.getInstance();

        // Registration with EventBus happens only on the first configure. A second register of the
        // same subscriber would make EventBus throw, so the configured flag guards against it.
        if (!configured) {
            EventBus.getDefault().register(this);

            //loads default font only
            getAppFont();
            getAppIconsFont();
        }
        configured = true;
    }

    public void releaseResources() {
        // This does not reset the configured flag, so a later configure() will not register with
        // EventBus again.
        EventBus.getDefault().unregister(this);
    }

    public void updateConfiguration(AppConfiguration appConfig) {
        this.appConfig = appConfig;
        updateConfiguration();
    }

    public void updateConfiguration() {
        // Subscribers receive whatever appConfig currently holds, including null if configure was
        // never called.
        EventBus.getDefault().post(new AppConfigurationChanged(this.appConfig));
    }

    public AppConfiguration getAppConfig() {
        return appConfig;
    }

    /**
     * return if is module available in the current configuration
      * @param moduleName the simple module name;
     * @return
     */
    public boolean isModuleAvailable(String moduleName) {

        // A null name, a missing config or a null module list all mean "not available". The login
        // and navigation exemptions below are not consulted in that case.
        if (moduleName == null || appConfig == null || appConfig.getAvailableModules() == null)
            return false;

        if (appConfig.getAvailableModules().contains(moduleName))
            return true;
        // in any case .. allow always the loginModulName and navigationModuleName modules to be
        // presebnted...
        if (moduleName.equals(appConfig.getLoginModuleName()))
            return true;
        if (moduleName.equals(appConfig.getNavigationModuleName()))
            return true;

        return false;
    }

    /**
     * get the instance of the module after resolving the full class path using appConfig.modulesBaseClassPath
     * @param moduleName simple name of the module
     * @return
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    public CobraUIModule getModuleWithName(String moduleName) throws ClassNotFoundException, InstantiationException, IllegalAccessException {

        if (!isModuleAvailable(moduleName))
            return null;

        String className = moduleName;
        String simpleName = moduleName;

        // There are three name forms. "a.b.Foo" is used as given. ".Foo" becomes base + ".foo" +
        // ".Foo" because moduleName keeps its dot. For example, with base "x.y", "Foo" becomes
        // "x.y.foo.Foo".
        if (moduleName.lastIndexOf('.') > 0) {
            //passed a full path class
            simpleName = moduleName.substring(moduleName.lastIndexOf('.')+1);
        }else if (moduleName.startsWith(".")) {
            simpleName = moduleName.substring(1);
            className = appConfig.getModulesBaseClassPath() + moduleName.toLowerCase() + moduleName;
        }else {
            //passed a simple module name or class name, get the full class path
            className = appConfig.getModulesBaseClassPath() + "." + simpleName.toLowerCase() + "." + simpleName;
        }

        // This throws ClassCastException if the resolved class is not a CobraUIModule. It needs a
        // public no-arg constructor.
        CobraUIModule m = (CobraUIModule) Class.forName(className).newInstance();
        return m;
    }


    /**
     * configuration event was changed by other modules ... do a little debug
     * to check it works
     * @param event
     */
    public void onEvent(Object event) {
        System.out.println("Ricevuto evento:" + event);
    }

    //Clear all user data.
    public boolean resetApp() throws Exception {
        //cobra specific logic
        if (serverLib.getUser() != null) {
            List<String> contractIds = new ArrayList<>();
            int size = serverLib.getUser().getNumOfContracts();
            for (int i = 0; i < size; i++) {
                Contract c = serverLib.getUser().getContract(i);
                String pin = c.pinCode;
                if (pin != null) {
                    // This call's result is discarded and has no effect on the loop.
                    pin.length();
                }
                contractIds.add(c.contractId);
            }
            
            SharedPreferences prefs;
            try {
                // The regID is read from the encrypted store when it can be opened. If that fails,
                // it falls back to the plain "app_prefs" file, the same fallback Prefs uses.
                prefs = EncryptedSharedPreferences.create(
                        "encrypted_app_prefs",
                        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                        CobraServerLibrary.getInstance().ctx,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
            } catch (Exception e) {
                prefs = CobraServerLibrary.getInstance().ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
            }
            // The default is an empty string when no registration id has been stored.
            String appRegId = prefs.getString("appRegId", "");
            // The order matters: notifications are disabled while the access token still exists,
            // then the token is deleted, then user data is cleared.
            serverLib.disableNotifications(contractIds, appRegId);
            serverLib.deleteAccessToken();
            serverLib.clearUserData();
        }

        // App preferences are wiped even when no user is logged in. Any exception thrown above
        // propagates, and this step is then skipped.
        Prefs.getAppPrefs().clear().save();
        return true;
    }

    public AppLocale[] getSupportedLocales() {

        // The result is cached after the first call, including the English-only fallback, so an
        // asset problem is never retried.
        if (supportedLocales == null) {
            try {
                InputStream is = context.getAssets().open("supportedlanguages.txt");
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                Properties props = new Properties();
                props.load(reader);
                reader.close();

                String suppLocales = props.getProperty("supported_locales", "en");
                // The -1 limit keeps empty entries. For example, "en,,it" yields an AppLocale with
                // code "" and name "???".
                String[] codes = suppLocales.split("\\,", -1);

                ArrayList<AppLocale> tmp = new ArrayList<>();
                for (String code : codes) {
                    tmp.add(new AppLocale(code.trim(), props.getProperty(code.trim(), "???")));
                }

                supportedLocales = tmp.toArray(new AppLocale[0]);
            } catch (Exception e) {
                // Any read or parse failure ends up here, and the list is guaranteed to be
                // non-empty.
                supportedLocales = new AppLocale[] {
                        new AppLocale("en", "English")
                };
            }
        }

        return supportedLocales;
    }

    /**
     * return a locale given the language code (2 chars code_XX_CODEX)
     * @param code
     * @return
     */
    public AppLocale getLocaleByCode(String code) {
        for (AppLocale l : getSupportedLocales()) {
            if (l.getCode().equalsIgnoreCase(code))
                return l;
        }
        return null;
    }

    /**
     * return an AppLocale from language/country codes
     * @param lang
     * @param country
     * @return
     */
    public AppLocale getLocaleByCode(String lang, String country) {

        AppLocale[] locales = getSupportedLocales();

        for (AppLocale l : locales) {
            // Codes follow the Android resource-qualifier form. For example, lang "pt" and country
            // "BR" are matched against "pt-rBR", ignoring case.
            if (l.getCode().equalsIgnoreCase(lang + "-r" + country))
                return l;
        }

        //not found
        for (AppLocale l : locales) {
            if (l.getCode().equalsIgnoreCase(lang))
                return l;
        }

        //return null means not supported
        return null;
    }

    /**
     * Helper methos that retrieve the current language code from preferences or
     * if not set trying to match system language/country code to the supported locales
     * if not matched but system code is supported put system code in preferences
     * else set fallback language to English ('en')
     * @return the current language code to set for UI localization
     */
    public String getCurrentLanguageCode() {

        // A stored language always wins, even if it is no longer among the supported locales.
        String code = Prefs.getAppPrefs().getAppLanguage(null);

        if (code != null) {
            Logger.debug("CurrentLanguageCode=" + code);
            return code;
        }

        AppLocale locale = getLocaleByCode(Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
        if (locale == null) {
            Logger.debug("System locale is " + Locale.getDefault().getLanguage() + ", force to 'en'");
            locale = getLocaleByCode("en");
            if (locale == null)
                locale = getLocaleByCode(getSupportedLocales()[0].getCode());
        }

        // The resolved code is persisted, so the system locale is consulted only until the first
        // run stores a value.
        Prefs.getAppPrefs().setAppLanguage(locale.getCode()).save();
        code = locale.getCode();
        Logger.debug("CurrentLanguageCode=" + code);
        return  code;
    }

    public String getAppFontName() {
        return appConfig.appFont;
    }

    public String getAppFontBoldName() {
        return appConfig.appFontBold;
    }

    public String getAppIconsFontName() {
        // The bold icon font resolves to the same asset, so appIcons and appIconsBold are separate
        // Typeface objects loaded from one file.
        return "appicons.ttf";
    }

    public String getAppIconsFontBoldName() {
        return "appicons.ttf";
    }

    public Typeface getAppFont() {
        if (appFont == null) {
            // The result is cached for the lifetime of the singleton. A config change to appFont
            // does not reload an already-loaded typeface.
            appFont = Typeface.createFromAsset(context.getAssets(), getAppFontName());
        }

        return appFont;
    }

    public Typeface getAppFontBold() {
        if (appFontBold == null) {
            appFontBold = Typeface.createFromAsset(context.getAssets(), getAppFontBoldName());
        }

        return appFontBold;
    }

    public Typeface getAppIconsFont() {
        if (appIcons == null) {
            appIcons = Typeface.createFromAsset(context.getAssets(), getAppIconsFontName());
        }

        return appIcons;
    }

    public Typeface getAppIconsFontBold() {
        if (appIconsBold == null) {
            appIconsBold = Typeface.createFromAsset(context.getAssets(), getAppIconsFontBoldName());
        }

        return appIconsBold;
    }

    public String formatDate(Date date) {
        // A new formatter is built on every call using the default locale. The pattern comes
        // straight from prefs, so an invalid stored pattern throws IllegalArgumentException.
        DateFormat formatter = new SimpleDateFormat(Prefs.getAppPrefs().getDateFormat());
        String s = formatter.format(date);
        return s;
    }

    public String formatTime(Date date) {

        DateFormat formatter;

        if (Prefs.TIME_FORMAT_12H.equals(Prefs.getAppPrefs().getTimeFormat())) {
            // With "hh:mm a" the am/pm marker follows the default locale.
            formatter = new SimpleDateFormat("hh:mm a");
        } else {
            formatter = new SimpleDateFormat("HH:mm");
        }


        String s = formatter.format(date);
        return s;
    }

    /**
     * cascade style (bold or italic) to actual one
     * @param textView
     * @return
     */
    public void applyAppFontToTextView(TextView textView) {

        // Only bold is carried over. Italic and bold-italic map to 0 (normal), despite the
        // description above.
        int style = Typeface.NORMAL;

        if (textView.getTypeface() != null) {
            boolean isBold = textView.getTypeface().isBold();
            if (isBold)
                style = 1;
        }

        applyAppFontToTextView(textView, style);
    }

    /**
     * force to apply the app font to a textview and set the style passed
     * @param textView the textview to change typeface
     */
    public void applyAppFontToTextView(TextView textView, int style) {
        switch (style) {
            // Any style other than 1, including 2 (italic) and 3 (bold-italic), uses the regular
            // font name but passes the style through unchanged.
            case 0:
            default:
                TypefaceHelper.getInstance().setTypeface(textView, getAppFontName(), style);
                break;
            case 1:
                TypefaceHelper.getInstance().setTypeface(textView, getAppFontBoldName(), style);
                break;
        }
    }

    /**
     * automatically apply the app font (apply the style of each textview if set...)
     * @param parentView
     */
    public void applyAppFontToViewGroup(ViewGroup parentView) {

        final int childCount = parentView.getChildCount();

        // Loop through all of the children.
        for (int i = 0; i < childCount; i++) {
            // Get the next child.
            final View child = parentView.getChildAt(i);

            // This recurses into nested groups depth-first. Non-text leaf views are left
            // untouched.
            if (child instanceof ViewGroup) {
                applyAppFontToViewGroup((ViewGroup)child);
            } else if (child instanceof TextView) {
                applyAppFontToTextView((TextView) child);
            }
        }
    }

    /**
     * automatically apply the app font (apply the style of each textview if set...)
     * @param parentView
     */
    public void applyAppFontToViewGroup(ViewGroup parentView, int style) {

        final int childCount = parentView.getChildCount();

        // Loop through all of the children.
        for (int i = 0; i < childCount; i++) {
            // Get the next child.
            final View child = parentView.getChildAt(i);

            if (child instanceof ViewGroup) {
                applyAppFontToViewGroup((ViewGroup)child, style);
            } else if (child instanceof TextView) {
                applyAppFontToTextView((TextView) child, style);
            }
        }
    }

    /**
     * cascade style (bold or italic) to actual one
     * @param textView
     * @return
     */
    public void applyAppIconFontToTextView(TextView textView) {

        int style = Typeface.NORMAL;

        if (textView.getTypeface() != null) {
            boolean isBold = textView.getTypeface().isBold();
            if (isBold)
                style = 1;
        }

        applyAppIconFontToTextView(textView, style);
    }

    /**
     * force to apply the app font to a textview and set the style passed
     * @param textView the textview to change typeface
     */
    public void applyAppIconFontToTextView(TextView textView, int style) {
        switch (style) {
            case 0:
            default:
                TypefaceHelper.getInstance().setTypeface(textView, getAppIconsFontName(), style);
                break;
            case 1:
                TypefaceHelper.getInstance().setTypeface(textView, getAppIconsFontBoldName(), style);
                break;
        }
    }

    public CobraServerLibrary getServerLib() {
        return serverLib;
    }

    public int getContractsCount() {
        int count = 0;

        try {
            // If there is no user, the NullPointerException is caught and logged, and the method
            // reports 0.
            count = serverLib.getUser().getNumOfContracts();
        }catch (Exception e) {
            Logger.error("AppLib", e, "Error gettin contracts count:");
        }

        return count;
    }

    public int getActivatedContractsCount() {
        int count = 0;
        try {
            List<Contract> contracts = serverLib.getUser().getContracts();
            for (Contract c : contracts) {
                if (c.activationDate != null)
                    count++;
            }
        } catch (Exception e) {
            Logger.error("AppLib", e, "Error gettin contracts count:");
        }

        return count;
    }

    public int getFirstActiveContractIndex() {
        try {
            List<Contract> contracts = serverLib.getUser().getContracts();

            int index = 0;
            // A contract counts as active when it has a non-null activationDate. The index
            // returned is its position in getContracts(), and -1 means none is active or an error
            // occurred.
            for (Contract c : contracts) {
                if (c.activationDate != null)
                    return index;
                index++;
            }
            return -1;
        } catch (Exception e) {
            Logger.error("AppLib", e, "Error gettin contracts count:");
        }

        return -1;
    }

    /**
     * return value of the given metadata key in AndroidManifest.xml file of the app
     * @param key
     * @return
     */
    public String getMetaData(String key) {
        String authKey = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // This returns null when the key is absent. If the app has no metadata at all, the
            // NullPointerException is caught and null is returned.
            authKey = ai.metaData.getString(key);
        } catch (Exception e) {
            Logger.error("AppLib", e, "Error retrieving metadata " + key);
        }

        return authKey;
    }

    public boolean isConfigured() {
        return configured;
    }
}
