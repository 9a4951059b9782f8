/*
 * Holds app-wide settings: branding strings and feature flags as public fields, and theme colors,
 * logos, background bitmaps and module names behind getters and setters. It also keeps a lazily
 * created map of arbitrary named resources. The Firebase token fields are static, so every
 * instance shares them. getFirebaseToken starts an asynchronous fetch whose callback hands the
 * token to setFirebaseToken, which stores both the full token and the part before the first colon.
 * Until that happens (or if the fetch fails), getAppId and getFirebaseFMC return the empty-string
 * defaults, unless setFirebaseToken is called directly.
 */
package com.tordefen.mobile.appframework;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Bean for App-related variables
 */
public class AppConfiguration {
    // Types
    public final static int APP_TYPE_CAR = 1;
    /**
     * Values for appType; the field below defaults to APP_TYPE_CAR.
     */
    public final static int APP_TYPE_BIKE = 2;

    // Consts
    public final static int SELF_INSTALL_V2 = 2;
    /**
     * Values for selfInstallType, which defaults to SELF_INSTALL_V2.
     */
    public final static int SELF_INSTALL_V3 = 3;

    // Variables
    public Boolean hzKPI;
    public String appName = "My Connected Car";
    public String privacy_title_string = "privacy_title";
    public String privacy_txt_string = "privacy_text";
    public boolean showBarilotto = false;
    public boolean titleCaseButtons = false;
    public String videoTutorialTitleString = "";
    public String videoTutorialUrlString = "";
    public boolean useCustomCarIcons = false;
    public boolean showDisclamerEngine = false;
    public String customCarIconName;
    public String appFont = "VodafoneRg.ttf";
    public String appFontBold = "VodafoneRgBd.ttf";
    public boolean hideDemoButton = false;
    public boolean enableEnvironmentSelection = false;
    public boolean defaultUnitsMiles = false;
    /**
     * Null by default, so code that reads the tabs must handle a missing array as well as an empty
     * one.
     */
    public DRIVING_BEHAVIOURS_TAB[] drivingBehavioursTabs = null;
    public int appType = AppConfiguration.APP_TYPE_CAR;
    /**
     * Both stay null unless assigned, unlike the string fields above, which default to non-null
     * values.
     */
    public String termsKey = null;
    public String storeAppId = null;
    public int selfInstallType = AppConfiguration.SELF_INSTALL_V2;
    public boolean enablePayPerUseMode = false;
    public boolean disableCarFinder = false;
    public boolean hideVersionString = false;
    public boolean centerLoginLogo = false;
    public boolean useGMSKeyForStaticMap = false;
    public boolean customerWebActive = false;
    public String customerWebURL ="";

    /**
     * Boxed Boolean, initialised by autoboxing false; if it is later set to null, unboxing it
     * throws.
     */
    public Boolean useAppLogoIcon = false;


    // Modules
    private List<String> availableModules = new ArrayList<String>();
    /**
     * Defaults returned by getLoginModuleName and getNavigationModuleName until the matching
     * setters replace them.
     */
    private String loginModuleName = "LoginModule";
    private String navigationModuleName = "NavigationModule";

    // Login page settings
    private Bitmap pageBackgroundImage;
    /**
     * All bitmaps stay null until their setters run, so every getter below may return null.
     */
    private Bitmap appLogo;
    private Bitmap appLogoAccent;
    private Bitmap appLogoPrimary;
    private Bitmap appLogoIcon;
    private Bitmap appLogoIconAccent;
    private Bitmap appLogoIconPrimary;
    private Bitmap termsLogo;

    private Bitmap accountBackgroundImage;

    // General Settings
    private boolean wifiOnlyMode;
    private boolean allowOfflineMode;
    private boolean demoMode;
    /**
     * Default returned by getRippleSpeed when setRippleSpeed is never called.
     */
    private float rippleSpeed = 15f;
    /**
     * Starts null and is created on the first setResource call, or replaced wholesale by
     * setGlobalResources.
     */
    private HashMap<String, Object> globalResources;

    // Color Resources
    private int primaryColor;
    /**
     * Int colors default to 0 until set; getPrimaryColorGradient treats a 0 gradient as unset.
     */
    private int primaryColorBase;
    private int primaryColorDark;
    private int primaryColorGradient;

    private int primaryTextColor;
    private int altTextColor;
    private int accentColor;
    private int accentColorBase;
    private int accentColorDark;
    private int accentTextColor;
    private int defaultBgColor;
    private int fabColor;
    private int defaultTextColor;

    // Barilotto Colors
    private int barilottoBaseColor;
    private int barilottoLevel1Color;
    private int barilottoLevel2Color;

    // Static Map Section
    private Bitmap map;
    private boolean isStaticMapVisible = false;

    /**
     * Starts as an empty map, so getWidgetIcon returns a non-null map unless setWidgetIcon passes
     * null.
     */
    private HashMap<String, Integer> widgetIcon = new HashMap<>();
    private int iconSize = 16;

    // Modules base class path
    private String modulesBaseClassPath = "com.tordefen.mobile";

    // Firebase Token Section
    private static String firebaseToken = "";
    /**
     * Static, like firebaseToken: written only by setFirebaseToken and shared by every
     * AppConfiguration instance.
     */
    private static String firebaseTokenFMC = ""; // full FMC token

    // Show/hide Settings
    private boolean showLoginTopBar = true;

    /**
     * Values that can fill drivingBehavioursTabs.
     */
    public enum DRIVING_BEHAVIOURS_TAB {
        DB_AVERAGE_SCORE_FRAGMENT,
        DB_BIKE_TIME_USAGE_FRAGMENT,
        DB_BIKE_USAGE_FRAGMENT,
        DB_DAILY_DISTANCE_FRAGMENT,
        DB_JOURNEY_LENGTH_FRAGMENT,
        DB_MONTHLY_DISTANCE_FRAGMENT,
        DB_MONTHLY_SCORE_FRAGMENT,
        DB_OVERALL_SCORE_FRAGMENT,
        DB_REWARDING_POINTS_FRAGMENT,
        DB_ROAD_TYPE_FRAGMENT,
        DB_USAGE_FRAGMENT,
        DB_WEEKLY_SCORE_FRAGMENT,
        DB_PAYPERUSE_FRAGMENT
    };

    /**
     * Returns at once; the token is stored later on the task's completion callback, so reading
     * getAppId right after this call can still give the old value.
     */
    public static void getFirebaseToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // A failed fetch leaves both stored token fields as they were.
                        if (!task.isSuccessful()){
                            return;
                        }

                        // Only successful tasks reach this point, so getResult returns the fetched
                        // token instead of throwing.
                        AppConfiguration.setFirebaseToken(task.getResult());

                    }
                });
    }


    /**
     * Splits on colons and keeps the first piece as the app id. For example, "a:b:c" gives "a",
     * and a token with no colon is kept whole. A null token makes split throw, and the catch
     * stores null. An input of ":" splits into an empty array because trailing empty pieces are
     * dropped, so indexing throws and the catch stores ":" unchanged.
     */
    public static void setFirebaseToken(String newToken){
        try {
            // the app id is the part of the token before the first colon
            firebaseToken = newToken.split(":")[0];
        } catch (Exception e) {
            firebaseToken = newToken;
        }
        // Runs after the try/catch whatever the outcome, so the full token is always stored even
        // when the split fails.
        firebaseTokenFMC = newToken;
    }

    /**
     * Returns null both when no resource was ever stored and when the key is absent or mapped to
     * null, so callers cannot tell these cases apart.
     */
    public Object getResource(String key) {
        if (globalResources == null) {
            return null;
        }
        return globalResources.get(key);
    }

    /**
     * Creating the map here lets getResource run safely before any resource exists; an existing
     * key is overwritten.
     */
    public void setResource(String key, Object resource) {
        if (globalResources == null) {
            globalResources = new HashMap<>();
        }
        globalResources.put(key, resource);
    }

    /**
     * Gives the part of the stored token before the first colon, as set by setFirebaseToken.
     */
    public static String getAppId() {
        return firebaseToken;
    }

    /**
     * Gives the full token, as passed to setFirebaseToken.
     */
    public static String getFirebaseFMC() {
        return firebaseTokenFMC;
    }

    public int getAccentColor() {
        return accentColor;
    }

    public int getAccentColorBase() {
        return accentColorBase;
    }

    public int getAccentColorDark() {
        return accentColorDark;
    }

    public int getAccentTextColor() {
        return accentTextColor;
    }

    public Bitmap getAccountBackgroundImage() {
        return accountBackgroundImage;
    }

    public int getAltTextColor() {
        return altTextColor;
    }

    public Bitmap getAppLogo() {
        return appLogo;
    }

    public Bitmap getAppLogoAccent() {
        return appLogoAccent;
    }

    public Bitmap getAppLogoIcon() {
        return appLogoIcon;
    }

    public Bitmap getAppLogoIconAccent() {
        return appLogoIconAccent;
    }

    public Bitmap getAppLogoIconPrimary() {
        return appLogoIconPrimary;
    }

    public Bitmap getAppLogoPrimary() {
        return appLogoPrimary;
    }

    /**
     * Returns the live list itself, so a caller's additions or removals change this configuration
     * directly.
     */
    public List<String> getAvailableModules() {
        return availableModules;
    }

    /**
     * Stores the given reference as it is; passing null makes getAvailableModules return null.
     */
    public void setAvailableModules(List<String> availableModules) {
        this.availableModules = availableModules;
    }

    public int getBarilottoBaseColor() {
        return barilottoBaseColor;
    }

    public int getBarilottoLevel1Color() {
        return barilottoLevel1Color;
    }

    public int getBarilottoLevel2Color() {
        return barilottoLevel2Color;
    }

    public int getDefaultBgColor() {
        return defaultBgColor;
    }

    public int getDefaultTextColor() {
        return defaultTextColor;
    }

    public int getFabColor() {
        return fabColor;
    }

    /**
     * Null until setResource or setGlobalResources runs.
     */
    public HashMap<String, Object> getGlobalResources() {
        return globalResources;
    }

    public int getIconSize() {
        return iconSize;
    }

    public String getLoginModuleName() {
        return loginModuleName;
    }

    public Bitmap getMap() {
        return map;
    }

    public String getModulesBaseClassPath() {
        return modulesBaseClassPath;
    }

    public String getNavigationModuleName() {
        return navigationModuleName;
    }

    public Bitmap getPageBackgroundImage() {
        return pageBackgroundImage;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getPrimaryColorBase() {
        return primaryColorBase;
    }

    public int getPrimaryColorDark() {
        return primaryColorDark;
    }

    // falls back to the primary color when no gradient color is set
    public int getPrimaryColorGradient() {
        // Example: with the primary color set to 0xFF112233 and no gradient set, this returns
        // 0xFF112233. As a result, a gradient of 0 (fully transparent black) can never be returned
        // unless the primary color is also 0.
        return primaryColorGradient == 0 ? primaryColor : primaryColorGradient;
    }

    public int getPrimaryTextColor() {
        return primaryTextColor;
    }

    public float getRippleSpeed() {
        return rippleSpeed;
    }

    /**
     * Defaults to true, so the top bar shows unless it is switched off explicitly.
     */
    public boolean getShowLoginTopBar() {
        return showLoginTopBar;
    }

    public Bitmap getTermsLogo() {
        return termsLogo;
    }


    public HashMap<String, Integer> getWidgetIcon() {
        return widgetIcon;
    }

    /**
     * Reads the public showBarilotto field, so a direct field write and setShowBarilotto both
     * change the result.
     */
    public boolean hasBarilotto() {
        return showBarilotto;
    }

    public boolean isAllowOfflineMode() {
        return allowOfflineMode;
    }

    public boolean isDemoMode() {
        return demoMode;
    }

    /**
     * False until setStaticMapVisible(true); it is kept separately from whether a map bitmap has
     * been set.
     */
    public boolean isStaticMapVisible() {
        return isStaticMapVisible;
    }

    public boolean isWifiOnlyMode() {
        return wifiOnlyMode;
    }

    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
    }

    public void setAccentColorBase(int accentColorBase) {
        this.accentColorBase = accentColorBase;
    }

    public void setAccentColorDark(int accentColorDark) {
        this.accentColorDark = accentColorDark;
    }

    public void setAccentTextColor(int accentTextColor) {
        this.accentTextColor = accentTextColor;
    }

    public void setAccountBackgroundImage(Bitmap accountBackgroundImage) {
        this.accountBackgroundImage = accountBackgroundImage;
    }

    public void setAllowOfflineMode(boolean allowOfflineMode) {
        this.allowOfflineMode = allowOfflineMode;
    }

    public void setAltTextColor(int altTextColor) {
        this.altTextColor = altTextColor;
    }

    public void setAppLogo(Bitmap appLogo) {
        this.appLogo = appLogo;
    }

    public void setAppLogoAccent(Bitmap appLogoAccent) {
        this.appLogoAccent = appLogoAccent;
    }

    public void setAppLogoIcon(Bitmap appLogoIcon) {
        this.appLogoIcon = appLogoIcon;
    }

    public void setAppLogoIconAccent(Bitmap appLogoIconAccent) {
        this.appLogoIconAccent = appLogoIconAccent;
    }

    public void setAppLogoIconPrimary(Bitmap appLogoIconPrimary) {
        this.appLogoIconPrimary = appLogoIconPrimary;
    }

    public void setAppLogoPrimary(Bitmap appLogoPrimary) {
        this.appLogoPrimary = appLogoPrimary;
    }

    public void setBarilottoBaseColor(int barilottoBaseColor) {
        this.barilottoBaseColor = barilottoBaseColor;
    }

    public void setBarilottoLevel1Color(int barilottoLevel1Color) {
        this.barilottoLevel1Color = barilottoLevel1Color;
    }

    public void setBarilottoLevel2Color(int barilottoLevel2Color) {
        this.barilottoLevel2Color = barilottoLevel2Color;
    }

    public void setDefaultBgColor(int defaultBgColor) {
        this.defaultBgColor = defaultBgColor;
    }

    public void setDefaultTextColor(int defaultTextColor) {
        this.defaultTextColor = defaultTextColor;
    }

    public void setDemoMode(boolean demoMode) {
        this.demoMode = demoMode;
    }

    public void setFabColor(int fabColor) {
        this.fabColor = fabColor;
    }

    /**
     * Replaces the whole map; passing null returns getResource to giving null until the next
     * setResource creates a new map.
     */
    public void setGlobalResources(HashMap<String, Object> globalResources) {
        this.globalResources = globalResources;
    }

    public void setIconSize(int iconSize) {
        this.iconSize = iconSize;
    }

    public void setLoginModuleName(String loginModuleName) {
        this.loginModuleName = loginModuleName;
    }

    public void setMap(Bitmap map) {
        this.map = map;
    }

    public void setModulesBaseClassPath(String modulesBaseClassPath) {
        this.modulesBaseClassPath = modulesBaseClassPath;
    }

    public void setNavigationModuleName(String navigationModuleName) {
        this.navigationModuleName = navigationModuleName;
    }

    public void setPageBackgroundImage(Bitmap pageBackgroundImage) {
        this.pageBackgroundImage = pageBackgroundImage;
    }

    public void setPrimaryColor(int primaryColor) {
        this.primaryColor = primaryColor;
    }

    public void setPrimaryColorBase(int primaryColorBase) {
        this.primaryColorBase = primaryColorBase;
    }

    public void setPrimaryColorDark(int primaryColorDark) {
        this.primaryColorDark = primaryColorDark;
    }

    public void setPrimaryColorGradient(int primaryColorGradient) {
        this.primaryColorGradient = primaryColorGradient;
    }

    public void setPrimaryTextColor(int primaryTextColor) {
        this.primaryTextColor = primaryTextColor;
    }

    public void setRippleSpeed(float rippleSpeed) {
        this.rippleSpeed = rippleSpeed;
    }

    public void setShowBarilotto(boolean showBarilotto) {
        this.showBarilotto = showBarilotto;
    }

    public void setShowLoginTopBar(boolean showLoginTopBar) {
        this.showLoginTopBar = showLoginTopBar;
    }

    /**
     * The only setter for this flag; the field has no this-prefix because the parameter name
     * differs.
     */
    public void setStaticMapVisible(boolean staticMapVisible) {
        isStaticMapVisible = staticMapVisible;
    }

    public void setTermsLogo(Bitmap termsLogo) {
        this.termsLogo = termsLogo;
    }

    /**
     * Stores the given map reference without copying it, so later changes to the caller's map show
     * up here.
     */
    public void setWidgetIcon(HashMap<String, Integer> widgetIcon) {
        this.widgetIcon = widgetIcon;
    }

    public void setWifiOnlyMode(boolean wifiOnlyMode) {
        this.wifiOnlyMode = wifiOnlyMode;
    }


}
