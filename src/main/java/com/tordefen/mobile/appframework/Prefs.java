/*
 * Stores app settings and session values in one SharedPreferences store, using an encrypted file
 * and falling back to a plain private one when the encrypted store cannot be created. A single
 * lazily created instance is reached through getAppPrefs, and its constructor reads
 * CobraAppLib.context, so CobraAppLib.getInstance must have run first. Setters only queue changes
 * on one shared Editor and return this for chaining. Nothing is written until save commits, and
 * getters read stored values only, so they don't see queued changes before then. While
 * CobraServerLibrary is in demo mode, the current contract index is read from and written to it
 * instead of the store.
 */
package com.tordefen.mobile.appframework;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.shared.logger.Logger;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * utility class for preferences
 */
public class Prefs {
    //constants
    private static final String PREFS_NAME = "app_prefs";
    /**
     * CobraAppLib.resetApp opens this same file name, with the same schemes, to read appRegId, and
     * falls back to the same "app_prefs" name; renaming either constant here would make the two
     * readers use different files.
     */
    private static final String ENCRYPTED_PREFS_NAME = "encrypted_app_prefs";
    private static final String PREF_USERNAME = "username";
    private static final String PREF_PASSWORD = "password";
    private static final String PREF_SECCODE = "sec_code";
    private static final String PREF_BIOMETRIC = "biometric_enabled";
    private static final String PREF_ACCESS_TOKEN = "access_token";
    private static final String PREF_REFRESH_TOKEN = "refresh_token";
    private static final String PREF_APP_LANG = "app_language";
    private static final String PREF_ACCEPTED_TERMS = "terms_accepted_new";
    private static final String PREF_ACCEPTED_PRIVACY = "privacy_accepted_new";
    private static final String PREF_DISTANCE_UNITS = "dist_units";
    private static final String PREF_DATE_FORMAT = "date_format";
    private static final String PREF_TIME_FORMAT = "time_format";
    private static final String PREF_CURRENT_CONTRACT_INDEX = "contract_index";
    private static final String PREF_CURRENT_ANALYTIC_CONTRACT_INDEX = "subcontract_index";

    public static final String PUSH = "push_";

    public static final String NOTIF_NUMBER = "notif_number";

    public static final String GPS_NOTIF = "gps_notif_";

    public static final String TRANSPORT_DURATION = "transport_mode_duration_";

    public static final String GARAGE_MODE_DURATION = "garage_mode_duration_";

    //Snap to roads enabled
    public static final String SNAP_TO_ROADS_KEY = "SNAP_TO_ROADS2";

    public static final String WIFI_ONLY = "wifionly_";

    //driving events preferences
    public static final String DRIVING_INDEX = "driving_index";

    //system rearm expire timestamp
    public static final String SYSTEM_REARM_EXPIRE = "system_rearm_expire_time";

    public static final String ATTEMPTS_LEFT = "attempts_left";

    //attributes
    private final SharedPreferences sharedPrefs;
    /**
     * Pending-change buffer shared by every setter; it is created by edit() and kept after save,
     * so later setters keep queuing on it.
     */
    private SharedPreferences.Editor editor;
    private static Prefs _instance;


    /**
     * Values stored for distance units and used by getDistanceUnits as its default when nothing is
     * stored.
     */
    public static final String UNITS_MILES = "Miles";
    public static final String UNITS_KM = "Km";

    public static final String TIME_FORMAT_12H = "12h";
    public static final String TIME_FORMAT_24H = "24h";

    public static final String DATE_FORMAT_DMY = "dd/MM/yyyy";
    public static final String DATE_FORMAT_MDY = "MM/dd/yyyy";
    public static final String DATE_FORMAT_YMD = "yyyy-MM-dd";

    /**
     * Builds the encrypted store with a master key from MasterKeys.AES256_GCM_SPEC, AES256_SIV for
     * keys and AES256_GCM for values. If creation throws GeneralSecurityException or IOException,
     * it returns the plain PREFS_NAME file opened in mode 0 (Context.MODE_PRIVATE) instead, and
     * values written to one file are not present in the other.
     */
    private SharedPreferences createEncryptedSharedPrefs(Context ctx) {
        try {
            return  EncryptedSharedPreferences.create(
                    ENCRYPTED_PREFS_NAME,
                    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                    ctx,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            return ctx.getSharedPreferences(PREFS_NAME, 0);
        }
    }

    /**
     * CobraAppLib.context must be non-null here, and it is set only when CobraAppLib.getInstance
     * creates its instance.
     */
    public Prefs() {
        sharedPrefs = createEncryptedSharedPrefs(CobraAppLib.context);
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards, so all callers
     * share one editor and one set of pending changes.
     */
    public static Prefs getAppPrefs() {
        if (_instance == null) {
            _instance = new Prefs();
        }

        return _instance;
    }

    /**
     * Builds a per-device key: a contract with deviceId 42 gives "wifionly_42", while a null
     * contract gives plain "wifionly".
     */
    public static String getKeyWifiOnly(Contract c) {
        return "wifionly" + (c == null ? "" : "_" + c.deviceId);
    }

    public Prefs setUsername(String username) {
        edit().putString(PREF_USERNAME, username);
        return this;
    }

    public CobraServerLibrary.CONTRACT_TYPE getContractType() {
        String username = getUsername();

        if (username != null) {
            int index = username.indexOf('@');
            if (index > 0)
                return CobraServerLibrary.CONTRACT_TYPE.CONTRACT_TYPE_INSURANCE;

            return CobraServerLibrary.CONTRACT_TYPE.CONTRACT_TYPE_AM;
        }

        return CobraServerLibrary.CONTRACT_TYPE.CONTRACT_TYPE_UNKNOWN;
    }

    public String getUsername() {
        return getString(PREF_USERNAME, null);
    }

    public String getAccessToken() {
        return getString(PREF_ACCESS_TOKEN, null);
    }

    public Prefs setAccessToken(String token) {
        edit().putString(PREF_ACCESS_TOKEN, token);
        return this;
    }

    public String getRefereshToken() {
        return getString(PREF_REFRESH_TOKEN, null);
    }

    public Prefs setRefreshToken(String token) {
        edit().putString(PREF_REFRESH_TOKEN, token);
        return this;
    }

    /**
     * In demo mode the value lives in CobraServerLibrary.demoContractIndex and the stored
     * preference is ignored; otherwise an unset preference reads as 0.
     */
    public int getCurrentContractIndex() {
        if (CobraServerLibrary.getInstance().isDemoMode())
            return CobraServerLibrary.getInstance().demoContractIndex;

        return getInt(PREF_CURRENT_CONTRACT_INDEX, 0);
    }

    public int getCurrentAnalyticContractIndex() {
        return getInt(PREF_CURRENT_ANALYTIC_CONTRACT_INDEX, 0);
    }

    /**
     * Demo mode changes the in-memory demo index at once, while the normal path only queues the
     * write until save.
     */
    public Prefs setCurrrentContractIndex(int index) {
        if (CobraServerLibrary.getInstance().isDemoMode())
            CobraServerLibrary.getInstance().demoContractIndex = index;
        else
            // The preference is written only outside demo mode, so the real selection is kept.
            edit().putInt(PREF_CURRENT_CONTRACT_INDEX, index);
        Logger.debug("set currentContractIndex to " + index);
        return this;
    }

    public Prefs setCurrrentAnalyticContractIndex(int index) {
        edit().putInt(PREF_CURRENT_ANALYTIC_CONTRACT_INDEX, index);
        return this;
    }

    public Prefs setPassword(String passwd) {
        edit().putString(PREF_PASSWORD, passwd);
        return this;
    }

    public String getPassword() {
        return getString(PREF_PASSWORD, null);
    }

    public Prefs setTermsAccepted(boolean accepted) {
        edit().putBoolean(PREF_ACCEPTED_TERMS, accepted);
        return this;
    }

    public Prefs setPrivacyAccepted(boolean accepted) {
        edit().putBoolean(PREF_ACCEPTED_PRIVACY, accepted);
        return this;
    }

    public boolean getTermsAccepted() {
        return getBoolean(PREF_ACCEPTED_TERMS, false);
    }

    public boolean getPrivacyAccepted() {
        return getBoolean(PREF_ACCEPTED_PRIVACY, false);
    }

    public Prefs setSecurityCode(String passwd) {
        edit().putString(PREF_SECCODE, passwd);
        return this;
    }

    public String getSeccode() {
        return getString(PREF_SECCODE, null);
    }

    public Prefs setBiometricEnabled(boolean enabled) {
        edit().putBoolean(PREF_BIOMETRIC, enabled);
        return this;
    }

    public boolean isBiometricEnabled() {
        return getBoolean(PREF_BIOMETRIC, false);
    }

    public Prefs setAppLanguage(String lang) {
        edit().putString(PREF_APP_LANG, lang);
        return this;
    }

    /**
     * Passing null lets a caller detect an unset language. CobraAppLib.getCurrentLanguageCode
     * relies on this before it picks and stores a locale, while the no-argument form reads an
     * unset value as "en".
     */
    public String getAppLanguage(String defaultLang) {
        return getString(PREF_APP_LANG, defaultLang);
    }

    public String getAppLanguage() {
        return getString(PREF_APP_LANG, "en");
    }

    public Prefs setDistanceUnits(String units) {
        edit().putString(PREF_DISTANCE_UNITS, units);
        return this;
    }

    /**
     * The default when nothing is stored follows AppConfiguration.defaultUnitsMiles. CobraAppLib
     * must therefore have been configured first, or getAppConfig returns null.
     */
    public String getDistanceUnits() {
        if (CobraAppLib.getInstance(CobraAppLib.context).getAppConfig().defaultUnitsMiles == true)
            return getString(PREF_DISTANCE_UNITS, UNITS_MILES);
        else
            return getString(PREF_DISTANCE_UNITS, UNITS_KM);
    }

    public Prefs setDateFormat(String dateFormat) {
        edit().putString(PREF_DATE_FORMAT, dateFormat);
        return this;
    }

    /**
     * Returns a SimpleDateFormat pattern that CobraAppLib.formatDate uses as given; an unset value
     * means DATE_FORMAT_DMY.
     */
    public String getDateFormat() {
        return getString(PREF_DATE_FORMAT, DATE_FORMAT_DMY);
    }


    public Prefs setTimeFormat(String timeFormat) {
        edit().putString(PREF_TIME_FORMAT, timeFormat);
        return this;
    }

    /**
     * CobraAppLib.formatTime uses "hh:mm a" only for an exact TIME_FORMAT_12H match; any other
     * value, including this default, gives 24-hour "HH:mm".
     */
    public String getTimeFormat() {
        return getString(PREF_TIME_FORMAT, TIME_FORMAT_24H);
    }

    /**
     * Obtain a reference to the shared preferences editor
     * @return The editor for preferences, use Prefs.save to save the editor changes
     */
    public SharedPreferences.Editor edit() {
        // The editor is created once and never reset, so changes from different callers pile up on
        // it until the next save commits them all together.
        if (editor == null) {
            editor = sharedPrefs.edit();
        }

        return editor;
    }

    /**
     * For strings and enum
     * @param key preference key
     * @param val pref string value
     * @return
     */
    public Prefs setString(String key, String val) {
        edit().putString(key, val);
        return this;

    }

    /**
     * For strings and enum
     * @param key pref key
     * @param defVal default value
     * @return preference value
     */
    public String getString(String key, String defVal) {
        // Reads committed values only: a value put through edit() is not returned here until save
        // has committed it.
        return sharedPrefs.getString(key, defVal);
    }

    /**
     * for boolean vals
     * @param key
     * @param val
     * @return
     */
    public Prefs setBoolean(String key, boolean val) {
        edit().putBoolean(key, val);
        return this;
    }

    public boolean getBoolean(String key, boolean defVal) {
        return sharedPrefs.getBoolean(key, defVal);
    }

    /**
     * for with float va
     * @param key
     * @param val
     * @return
     */
    public Prefs setFloat(String key, float val) {
        edit().putFloat(key, val);
        return this;
    }

    public float getFloat(String key, float defVal) {
        return sharedPrefs.getFloat(key, defVal);
    }

    /**
     * for int value
     * @param key
     * @param val
     * @return
     */
    public Prefs setInt(String key, int val) {
        edit().putInt(key, val);
        return this;
    }

    public int getInt(String key, int defVal) {
        return sharedPrefs.getInt(key, defVal);
    }

    /**
     * for long value
     * @param key
     * @param val
     * @return
     */
    public Prefs setLong(String key, long val) {
        edit().putLong(key, val);
        return this;
    }

    public long getLong(String key, long defVal) {
        return sharedPrefs.getLong(key, defVal);
    }

    public Prefs deleteEntry(String key) {
        edit().remove(key);
        return this;
    }

    /**
     * Queues removal of every key. On commit, Android applies the clear before any puts queued on
     * the same editor, so values set before or after clear in one batch survive.
     */
    public Prefs clear() {
        edit().clear();
        return this;
    }

    /**
     * Save pending on changes done
     * @return true if done false otherwise
     */
    public boolean save() {
        // Returns false without writing when neither a setter nor edit() has ever been called.
        if (editor == null)
            return false;

        // commit writes synchronously on the calling thread and returns whether the write
        // succeeded.
        boolean result = editor.commit();

        return result;
    }

}
