/*
 * Holds one shared instance that keeps the back-end addresses and switches, the logged-in user,
 * the allowed network mode and the RestProtocol every server call goes through. Call getInstance
 * and then configure before anything else: until configure sets ctx, the network checks return
 * false and the user cache neither reads nor writes. loginUser and loadUserContracts update
 * currentUser and save it as Base64-encoded Java serialization in the app preferences that
 * PrefsUtils opens, so getUser can bring it back in a later run. The geofence helpers compute
 * fences from a contract's configurations without calling the server, and the remaining methods
 * pass straight through to the protocol.
 */
package com.tordefen.mobile.cobraserverlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Base64;

import com.tordefen.mobile.cobraserverlibrary.events.AllowedNetworkModeChangedEvent;
import com.tordefen.mobile.cobraserverlibrary.models.CommandStatus;
import com.tordefen.mobile.cobraserverlibrary.models.Configuration;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.EventsList;
import com.tordefen.mobile.cobraserverlibrary.models.GPSPositionInfo;
import com.tordefen.mobile.cobraserverlibrary.models.GeoFence;
import com.tordefen.mobile.cobraserverlibrary.models.NotificationListItem;
import com.tordefen.mobile.cobraserverlibrary.models.Property;
import com.tordefen.mobile.cobraserverlibrary.models.ServerCommand;
import com.tordefen.mobile.cobraserverlibrary.models.Trip;
import com.tordefen.mobile.cobraserverlibrary.models.TripEvent;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry point of the server library: holds the back-end addresses and settings, the logged-in
 * user, and hands the calls on to the RestProtocol implementation.
 */
public class CobraServerLibrary
{
	public enum APP_PRIVILEGE
	{
		MOB_ACTIVATE_HORN,
		MOB_CONTACT_SOC,
		MOB_DECLARE_EMERGENCY,
		MOB_DOOR_LOCK,
		MOB_DRIVING_BEHAVIOR,
		MOB_ENGINE_LOCK,
		MOB_FENCE,
		MOB_FIND_MY_CAR_ACCESS,
		MOB_GARAGE_MODE,
		MOB_LOCK,
		MOB_MESSAGE_ACCESS,
		MOB_MY_ACCOUNT,
		MOB_REPORT_BREAKDOWN,
		MOB_SELF_INSTALL,
		MOB_SMS_COUNTER,
		MOB_SM_FORCE_UNSET,
		MOB_SPECIAL_MODES,
		MOB_TRANSPORT_MODE,
		MOB_TRIP_REPORT
	}

	public enum DEVICETYPE
	{
		DEVICE_TYPE_SCD,
		DEVICE_TYPE_OBD
	}

	public enum CONTRACT_TYPE
	{
		CONTRACT_TYPE_UNKNOWN,
		CONTRACT_TYPE_AM,
		CONTRACT_TYPE_INSURANCE
	}

	/**
	 * Read only by networkTypeOk: WIFI_ONLY accepts a connected Wi-Fi network only, ANY accepts
	 * any connected network.
	 */
	public enum ALLOWED_NETWORK_MODE
	{
		NETWORK_MODE_ANY,
		NETWORK_MODE_WIFI_ONLY
	}

	/**
	 * Name of the preferences where the login screen's environment picker stores the addresses; the
	 * ones stored there are preferred to those handed to configure().
	 */
	private static final String ENV_PREFS = "env_prefs";
	/**
	 * Key in the PrefsUtils store holding the serialized user as Base64 text; saveUserToCache
	 * writes it, getCachedUser reads it and clearUserData removes it.
	 */
	private static final String PREF_CACHED_USER = "cached_user";

	public static boolean DEVEL_MODE = false;

	/**
	 * Created lazily by getInstance; the constructor is private, so this is the only instance.
	 */
	private static CobraServerLibrary instance;

	/**
	 * Set by configure to the application context when there is one; stays null until then.
	 */
	public Context ctx;
	/**
	 * Shared Gson whose Date adapter, registered in the constructor, accepts both numeric and text
	 * dates.
	 */
	public Gson gson;

	//back-end addresses and keys
	public String SVR_URL;
	public String SI_URL;
	public String SI_STATAPI_URL;
	public String SERVER_OAUTH_URL;
	public String OAUTH_SCOPE;
	public String OAUTH_BASIC;
	public String APIGEE_API_KEY;
	/**
	 * configure fills this from the SDP_APIKEY entry, not from an entry named after the field.
	 */
	public String OBD_APIKEY;
	public String OBD_API_URL;
	public String OBD_SDP_URL;
	public String OBD_SDP_PWD;
	/**
	 * configure does not set this field or the three below it; they keep whatever callers assign.
	 */
	public String iamForgotPasswordUrl;
	public String mobileAppCode;
	public String organization;
	public String systemCode;

	/**
	 * configure does not touch these switches; callers set them directly.
	 */
	public boolean useTokenAuth = false;
	public boolean useStatAPI = false;
	public boolean useAnalyticContracts = false;
	/**
	 * When set, forces (true) or forbids (false) the HZ KPIs and sampling whatever the user's
	 * hzValues flag says.
	 */
	public Boolean forceHzKPI = null;
	public int currentAnalyticContractIndex = 0;
	/**
	 * The selected contract in demo mode, kept here instead of in the preferences.
	 */
	public int demoContractIndex = 0;

	/**
	 * Created once in the constructor and never replaced, so every call below goes to the same
	 * adapter.
	 */
	private RestProtocol protocol;
	/**
	 * Set by loginUser or from the cache by getCachedUser, and reset to null by clearUserData.
	 */
	private User currentUser;
	private boolean demoMode = false;
	/**
	 * Stays ANY until configure receives a non-null mode or setAllowedNetworkMode is called.
	 */
	private ALLOWED_NETWORK_MODE allowedNetworkMode = ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY;
	/**
	 * Only stored and returned here.
	 */
	private String senderID;

	private CobraServerLibrary()
	{
		//server dates are text in Utils.dateFormatter's format, or milliseconds
		gson = new GsonBuilder()
				.registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, typeOfT, context) -> {
					// A number is read as milliseconds since the epoch and text goes to
					// Utils.parseStringDate; a JSON object or array makes getAsJsonPrimitive
					// throw, which fails the whole parse.
					JsonPrimitive p = json.getAsJsonPrimitive();
					if (p.isNumber())
						return new Date(p.getAsLong());
					return Utils.parseStringDate(p.getAsString());
				})
				.create();
		protocol = new DefaultRestProtocolAdapter(this);
	}

	/**
	 * synchronized, so two threads calling it first at the same time still get one instance.
	 */
	public static synchronized CobraServerLibrary getInstance()
	{
		if (instance == null)
			instance = new CobraServerLibrary();
		return instance;
	}

	/**
	 * Sets the context, demo mode and allowed network, and the back-end addresses. servers holds the
	 * default addresses under the keys the environment picker uses in the "env_prefs" preferences
	 * (SVR, SI, SI_STATAPI, OAUTH, OAUTH_SCOPE, OAUTH_BASIC, APIGEE_APIKEY, OBD_API, SDP_API,
	 * SDP_API_PWD, SDP_APIKEY, and LOG for the log upload address Logger.serverUrl); a value stored there wins. It may be null: the addresses already set
	 * are kept unless the preferences hold others.
	 */
	public void configure(Context ctx, boolean demoMode, ALLOWED_NETWORK_MODE networkMode, HashMap<String, String> servers)
	{
		// Keeping the application context means an Activity passed in is not held on to by this
		// long-lived object.
		this.ctx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		this.demoMode = demoMode;
		// A null mode keeps the current one; unlike setAllowedNetworkMode, no
		// AllowedNetworkModeChangedEvent is posted here.
		if (networkMode != null)
			this.allowedNetworkMode = networkMode;

		// Opened as a plain SharedPreferences file, separate from the PrefsUtils store.
		SharedPreferences env = this.ctx.getSharedPreferences(ENV_PREFS, Context.MODE_PRIVATE);
		// Each address goes through serverValue: for example, with env SVR empty and servers SVR
		// set, the servers value is used; with neither, SVR_URL keeps its previous value.
		SVR_URL = serverValue(env, servers, "SVR", SVR_URL);
		SI_URL = serverValue(env, servers, "SI", SI_URL);
		SI_STATAPI_URL = serverValue(env, servers, "SI_STATAPI", SI_STATAPI_URL);
		SERVER_OAUTH_URL = serverValue(env, servers, "OAUTH", SERVER_OAUTH_URL);
		OAUTH_SCOPE = serverValue(env, servers, "OAUTH_SCOPE", OAUTH_SCOPE);
		OAUTH_BASIC = serverValue(env, servers, "OAUTH_BASIC", OAUTH_BASIC);
		APIGEE_API_KEY = serverValue(env, servers, "APIGEE_APIKEY", APIGEE_API_KEY);
		OBD_API_URL = serverValue(env, servers, "OBD_API", OBD_API_URL);
		OBD_SDP_URL = serverValue(env, servers, "SDP_API", OBD_SDP_URL);
		OBD_SDP_PWD = serverValue(env, servers, "SDP_API_PWD", OBD_SDP_PWD);
		OBD_APIKEY = serverValue(env, servers, "SDP_APIKEY", OBD_APIKEY);
		// Logger.serverUrl is static on Logger, so this changes the log upload address for the
		// whole app.
		Logger.serverUrl = serverValue(env, servers, "LOG", Logger.serverUrl);

		Logger.debug("ServerLib configured, demo:" + demoMode + ", SVR:" + SVR_URL + ", SI:" + SI_URL + ", STAT:" + SI_STATAPI_URL);
	}

	/**
	 * Precedence is a stored non-empty value, then a non-null value in servers, then current; an
	 * empty stored value counts as absent, but an empty string in servers is still used.
	 */
	private static String serverValue(SharedPreferences env, HashMap<String, String> servers, String key, String current)
	{
		String stored = env.getString(key, null);
		if (stored != null && stored.length() > 0)
			return stored;
		if (servers != null && servers.get(key) != null)
			return servers.get(key);
		return current;
	}

	public boolean isDemoMode()
	{
		return demoMode;
	}

	public void setSenderID(String senderID)
	{
		this.senderID = senderID;
	}

	public String getSenderID()
	{
		return senderID;
	}

	public void setAllowedNetworkMode(ALLOWED_NETWORK_MODE mode)
	{
		this.allowedNetworkMode = mode;
		// Posted after the field is set, so subscribers that query the library see the new mode;
		// it is posted even when the mode did not change.
		EventBus.getDefault().post(new AllowedNetworkModeChangedEvent(this, mode));
	}

	/**
	 * True when the phone has a connected network, of any type.
	 */
	public boolean networkAvailable()
	{
		// Ignores the allowed mode; networkTypeOk checks that too.
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	/**
	 * True when the connected network is one the allowed network mode accepts (Wi-Fi only, or any).
	 */
	public boolean networkTypeOk()
	{
		NetworkInfo info = activeNetwork();
		if (info == null || !info.isConnected())
			return false;
		// Example: with WIFI_ONLY and a mobile-data connection this returns false, while
		// networkAvailable still returns true.
		if (allowedNetworkMode == ALLOWED_NETWORK_MODE.NETWORK_MODE_WIFI_ONLY)
			return info.getType() == ConnectivityManager.TYPE_WIFI;
		return true;
	}

	private NetworkInfo activeNetwork()
	{
		// Before configure there is no context, so both network checks report no network.
		if (ctx == null)
			return null;
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which both callers treat as
		// offline.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	//============================================================================
	// USER
	//============================================================================

	/**
	 * The logged-in user; when nobody has logged in during this run, the user saved by the last
	 * session (see getCachedUser), or null.
	 */
	public User getUser()
	{
		// getCachedUser sets currentUser itself when it reads a user, so its return value is not
		// needed here.
		if (currentUser == null)
			getCachedUser();
		return currentUser;
	}

	/**
	 * The user saved by saveUserToCache, or null. When no user is logged in it becomes the current
	 * one, so the app can go on offline. Its session id is not saved.
	 */
	public User getCachedUser()
	{
		if (ctx == null)
			return null;
		// Read through PrefsUtils, so the encrypted store is used when it could be created.
		String data = new PrefsUtils(ctx).getString(PREF_CACHED_USER, null);
		if (data == null || data.length() == 0)
			return null;
		try
		{
			// Any failure, such as text that is not Base64 or data that no longer matches the User
			// class, is logged and gives null, and currentUser stays unchanged.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP)));
			User user = (User) in.readObject();
			in.close();
			// A user already logged in this run is never replaced by the cached one.
			if (currentUser == null)
				currentUser = user;
			return user;
		}
		catch (Exception e)
		{
			Logger.error("ServerLib", e, "Unable to read the cached user");
			return null;
		}
	}

	/**
	 * Saves the current user with its contracts in the app preferences. Nothing is saved in demo mode.
	 */
	public void saveUserToCache()
	{
		// Demo mode never writes, so a demo session cannot overwrite the cache of a real user.
		if (ctx == null || currentUser == null || demoMode)
			return;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(currentUser);
			out.close();
			// apply writes in the background, so a getCachedUser right after may run before the
			// write reaches disk.
			new PrefsUtils(ctx).edit().putString(PREF_CACHED_USER, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
		}
		catch (Exception e)
		{
			Logger.error("ServerLib", e, "Unable to cache the user");
		}
	}

	/**
	 * Logs the user out and forgets the cached user.
	 */
	public void clearUserData()
	{
		// The protocol is asked to log out before local state is cleared.
		protocol.logoutUser();
		currentUser = null;
		if (ctx != null)
			new PrefsUtils(ctx).edit().remove(PREF_CACHED_USER).apply();
	}

	public User loginUser(String user, String pwd, boolean saveCredentials, String regToken) throws CobraNetworkException
	{
		// A null result leaves the previous currentUser and the cache untouched.
		User u = protocol.loginUser(user, pwd, saveCredentials, regToken);
		if (u != null)
		{
			currentUser = u;
			saveUserToCache();
		}
		return u;
	}

	/**
	 * Reloads the contracts; with saveUserOnCache they become the current user's and the user is
	 * cached.
	 */
	public List<Contract> loadUserContracts(boolean withEvents, boolean saveUserOnCache) throws CobraNetworkException
	{
		List<Contract> contracts = protocol.loadUserContracts(withEvents, saveUserOnCache);
		//the protocol stores them on the user it logged in; keep the current user in step
		if (saveUserOnCache && currentUser != null && contracts != null && currentUser.getContracts() != contracts)
		{
			currentUser.setContracts(new ArrayList<Contract>(contracts));
			saveUserToCache();
		}
		return contracts;
	}

	//============================================================================
	// COMMANDS
	//============================================================================

	/**
	 * Checks the command again every 3 seconds while it is pending, for at most timeoutMillis, and
	 * returns its last status (still pending when the time ran out).
	 */
	public CommandStatus waitForCommandCompleted(CommandStatus status, long timeoutMillis) throws CobraNetworkException
	{
		// A null status returns null without any server call.
		if (status == null)
			return null;
		long startTime = SystemClock.elapsedRealtime();
		// The first check happens at once; the loop then sleeps 3 seconds between checks and
		// blocks the calling thread for the whole wait.
		CommandStatus current = protocol.checkCommandStatus(status.commandId);
		// Example: with a 10000 ms timeout and a command that stays pending, checks run at about
		// 0, 3, 6, 9 and 12 seconds, because the time is tested before each sleep, so the wait can
		// exceed the timeout by up to one interval.
		while (current.isPending() && (SystemClock.elapsedRealtime() - startTime) < timeoutMillis)
		{
			SystemClock.sleep(3000);
			current = protocol.checkCommandStatus(status.commandId);
		}
		return current;
	}

	//============================================================================
	// GEOFENCES
	//============================================================================

	/**
	 * The fences stored in the contract's configurations (those with zone coordinates), most
	 * recently updated first.
	 */
	public ArrayList<GeoFence> getGeofences(Contract c)
	{
		// A null contract or configuration list gives an empty list, never null.
		ArrayList<GeoFence> geofences = new ArrayList<GeoFence>();
		if (c == null || c.configurations == null)
			return geofences;
		for (Configuration cfg : c.configurations)
		{
			// Configurations without all four zone properties, or with values that do not parse as
			// numbers, are skipped.
			GeoFence gf = geofenceFromConfiguration(cfg);
			if (gf != null)
				geofences.add(gf);
		}
		Collections.sort(geofences, new Comparator<GeoFence>()
		{
			@Override
			public int compare(GeoFence g1, GeoFence g2)
			{
				// A fence without a date counts as now, so it sorts ahead of every dated fence.
				Date d1 = g1.updateDate == null ? new Date() : g1.updateDate;
				Date d2 = g2.updateDate == null ? new Date() : g2.updateDate;
				// Comparing d2 to d1 reverses the natural order, giving newest first.
				return d2.compareTo(d1);
			}
		});
		return geofences;
	}

	/**
	 * The contract's active fence: the first activated or selected fence configuration; when none is,
	 * the zone the device reports (zone1* fields of the contract), or null when it reports none.
	 */
	public GeoFence getActiveGeofence(Contract c)
	{
		if (c == null)
			return null;
		if (c.configurations != null)
		{
			for (Configuration cfg : c.configurations)
			{
				// Only configurations marked activated or selected are candidates; the first one
				// that yields a fence wins.
				if (!cfg.isActivated && !cfg.isSelected)
					continue;
				GeoFence gf = geofenceFromConfiguration(cfg);
				if (gf != null)
				{
					// Marked selected even when the configuration was only selected, whereas
					// geofenceFromConfiguration copies isActivated alone.
					gf.selected = true;
					return gf;
				}
			}
		}
		// NaN in any coordinate, or all four coordinates zero, means the device reports no zone.
		if (Double.isNaN(c.zone1Lat1) || Double.isNaN(c.zone1Lon1) || Double.isNaN(c.zone1Lat2) || Double.isNaN(c.zone1Lon2)
				|| (c.zone1Lat1 == 0 && c.zone1Lon1 == 0 && c.zone1Lat2 == 0 && c.zone1Lon2 == 0))
			return null;
		// A fence built this way has no name, id or date, only the coordinates, the optional alert
		// type and the values set by fillCenterAndRadius.
		GeoFence gf = new GeoFence(c.zone1Lat1, c.zone1Lon1, c.zone1Lat2, c.zone1Lon2);
		if (c.zone1Type != null && c.zone1Type.length() > 0)
			gf.alertType = c.zone1Type;
		gf.selected = true;
		fillCenterAndRadius(gf);
		return gf;
	}

	private GeoFence geofenceFromConfiguration(Configuration cfg)
	{
		if (cfg.propertyList == null)
			return null;
		Property lat1 = cfg.propertyList.getProperty("C_ZONE1_LAT_1");
		Property lon1 = cfg.propertyList.getProperty("C_ZONE1_LON_1");
		Property lat2 = cfg.propertyList.getProperty("C_ZONE1_LAT_2");
		Property lon2 = cfg.propertyList.getProperty("C_ZONE1_LON_2");
		if (lat1 == null || lon1 == null || lat2 == null || lon2 == null)
			return null;
		try
		{
			GeoFence gf = new GeoFence(lat1.getDoubleValue(), lon1.getDoubleValue(), lat2.getDoubleValue(), lon2.getDoubleValue());
			gf.name = cfg.label;
			gf.id = cfg.id;
			// Follows isActivated only; getActiveGeofence sets selected itself for the fence it
			// returns.
			gf.selected = cfg.isActivated;
			// Falls back to the creation date, so a configuration never updated sorts by its
			// creation time.
			gf.updateDate = cfg.updateDate == null ? cfg.creationDate : cfg.updateDate;
			// Without a C_ZONE1_TYPE value the alert type stays whatever the GeoFence constructor
			// set.
			Property type = cfg.propertyList.getProperty("C_ZONE1_TYPE");
			if (type != null && type.value != null)
				gf.alertType = type.value;
			fillCenterAndRadius(gf);
			return gf;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	//the center is the middle of the box, the radius half its width along the north edge
	private void fillCenterAndRadius(GeoFence gf)
	{
		// Example: nwLatitude 46.0 and seLatitude 45.8 give centerLat 45.9; longitudes are
		// averaged the same way.
		gf.centerLat = (gf.nwLatitude + gf.seLatitude) / 2;
		gf.centerLng = (gf.nwLongitude + gf.seLongitude) / 2;
		// Zoom level 0 is set on every fence, whatever its size.
		gf.mapZoomLevel = 0;
		float[] r = new float[1];
		// distanceBetween writes the distance in meters into r[0]; measured along the north edge,
		// so a box 2000 m wide gets radius 1000 whatever its height.
		Location.distanceBetween(gf.nwLatitude, gf.nwLongitude, gf.nwLatitude, gf.seLongitude, r);
		gf.radius = r[0] / 2;
	}

	//============================================================================
	// STATISTICS
	//============================================================================

	/**
	 * The entry of a KPI list whose code ("code" or "Code") is kpiCode, or defaultValue.
	 */
	public JSONObject getKpiObject(JSONArray kpis, String kpiCode, JSONObject defaultValue)
	{
		// A null list or code returns defaultValue without searching.
		if (kpis == null || kpiCode == null)
			return defaultValue;
		for (int i = 0; i < kpis.length(); i++)
		{
			JSONObject kpi = kpis.optJSONObject(i);
			if (kpi == null)
				continue;
			// "code" wins over "Code" when both exist; an entry with neither yields null and never
			// matches, and the first match in list order is returned.
			if (kpiCode.equals(kpi.optString("code", kpi.optString("Code", null))))
				return kpi;
		}
		return defaultValue;
	}

	//============================================================================
	// CALLS HANDED ON TO THE PROTOCOL
	//============================================================================

	public void loadDeviceStatus(Contract c) throws CobraNetworkException
	{
		// This method and all those below call the protocol method of the same name with the same
		// arguments and return its result unchanged, adding no checks.
		protocol.loadDeviceStatus(c);
	}

	public List<Configuration> loadConfigurations(String deviceId) throws CobraNetworkException
	{
		return protocol.loadConfigurations(deviceId);
	}

	public EventsList loadDeviceEvents(Contract c, int lastNr) throws CobraNetworkException
	{
		return protocol.loadDeviceEvents(c, lastNr);
	}

	public List<Configuration> addConfiguration(String deviceId, Configuration newConfig) throws CobraNetworkException
	{
		return protocol.addConfiguration(deviceId, newConfig);
	}

	public List<Configuration> updateConfiguration(String deviceId, Configuration updatedConfig) throws CobraNetworkException
	{
		return protocol.updateConfiguration(deviceId, updatedConfig);
	}

	public List<Configuration> deleteConfiguration(String deviceId, int configId) throws CobraNetworkException
	{
		return protocol.deleteConfiguration(deviceId, configId);
	}

	public GPSPositionInfo getLastDeviceGPSPosition(Contract c, boolean fromCmd, long timeoutMillis) throws CobraNetworkException
	{
		return protocol.getLastDeviceGPSPosition(c, fromCmd, timeoutMillis);
	}

	public CommandStatus setEngineLock(Contract c, boolean toBeEnabled) throws CobraNetworkException
	{
		return protocol.setEngineLock(c, toBeEnabled);
	}

	public CommandStatus setGarageMode(Contract c, Date endDate) throws CobraNetworkException
	{
		return protocol.setGarageMode(c, endDate);
	}

	public CommandStatus setTransportMode(Contract c, Date endDate) throws CobraNetworkException
	{
		return protocol.setTransportMode(c, endDate);
	}

	public CommandStatus setProtectionMode(Contract c, Date endDate) throws CobraNetworkException
	{
		return protocol.setProtectionMode(c, endDate);
	}

	public CommandStatus setSystemDisarmed(Contract c, boolean toBeEnabled) throws CobraNetworkException
	{
		return protocol.setSystemDisarmed(c, toBeEnabled);
	}

	public CommandStatus setSystemArmed(Contract c, boolean toBeEnabled) throws CobraNetworkException
	{
		return protocol.setSystemArmed(c, toBeEnabled);
	}

	public CommandStatus setDissuasionSequence(Contract c, boolean toBeEnabled) throws CobraNetworkException
	{
		return protocol.setDissuasionSequence(c, toBeEnabled);
	}

	public CommandStatus setSpeedLimit(Contract c, double speed, int alertId) throws CobraNetworkException
	{
		return protocol.setSpeedLimit(c, speed, alertId);
	}

	public CommandStatus setGeofence(Contract c, GeoFence geoFence) throws CobraNetworkException
	{
		return protocol.setGeofence(c, geoFence);
	}

	public void updateEventStatus(String eventId, boolean toBeDeleted) throws CobraNetworkException
	{
		protocol.updateEventStatus(eventId, toBeDeleted);
	}

	public NotificationListItem[] getUnreadEvents(Contract contract)
	{
		return protocol.getUnreadEvents(contract);
	}

	public NotificationListItem[] getReadEvents(Contract contract)
	{
		return protocol.getReadEvents(contract);
	}

	public boolean changePwd(String lang, String currentPwd, String newPwd) throws CobraNetworkException
	{
		return protocol.changePwd(lang, currentPwd, newPwd);
	}

	public JSONObject forgotPassword(String locale, String user, String answer1, String answer2) throws CobraNetworkException
	{
		return protocol.forgotPassword(locale, user, answer1, answer2);
	}

	public JSONObject forgotPasswordSMI(String lang, String user) throws CobraNetworkException
	{
		return protocol.forgotPasswordSMI(lang, user);
	}

	public void enableNotifications(List<String> contractIds, String token) throws CobraNetworkException
	{
		protocol.enableNotifications(contractIds, token);
	}

	public void disableNotifications(List<String> contractIds, String token) throws CobraNetworkException
	{
		protocol.disableNotifications(contractIds, token);
	}

	/**
	 * Declares plain Exception instead of CobraNetworkException, so callers must catch more
	 * broadly here.
	 */
	public void deleteAccessToken() throws Exception
	{
		protocol.deleteAccessToken();
	}

	public JSONObject getSMICustomerInfos(String lang) throws CobraNetworkException
	{
		return protocol.getSMICustomerInfos(lang);
	}

	public JSONObject getMonthlyPolicyScores(String policyId, String lang) throws CobraNetworkException
	{
		return protocol.getMonthlyPolicyScores(policyId, lang);
	}

	public JSONObject getMonthlyMileage(String policyId, String lang) throws CobraNetworkException
	{
		return protocol.getMonthlyMileage(policyId, lang);
	}

	public JSONObject getWeeklyScore(String policyId, String lang) throws CobraNetworkException
	{
		return protocol.getWeeklyScore(policyId, lang);
	}

	public JSONObject getDailyMileage(String policyId, String lang, String startDate, String endDate) throws CobraNetworkException
	{
		return protocol.getDailyMileage(policyId, lang, startDate, endDate);
	}

	public JSONObject getRoadTypeDayPart(String policyId, String lang, String startDate, String endDate) throws CobraNetworkException
	{
		return protocol.getRoadTypeDayPart(policyId, lang, startDate, endDate);
	}

	public JSONObject getRoadType(String policyId, String lang, String startDate, String endDate) throws CobraNetworkException
	{
		return protocol.getRoadType(policyId, lang, startDate, endDate);
	}

	public JSONObject getJourneyDistribution(String policyId, String lang, String startDate, String endDate) throws CobraNetworkException
	{
		return protocol.getJourneyDistribution(policyId, lang, startDate, endDate);
	}

	public List<Trip> getSMITrips(String policyId, String lang, String startDate, String endDate) throws CobraNetworkException
	{
		return protocol.getSMITrips(policyId, lang, startDate, endDate);
	}

	public List<Trip> getIncompleteTripDetails(String ccn) throws CobraNetworkException
	{
		return protocol.getIncompleteTripDetails(ccn);
	}

	public List<Trip> getDeviceTripsAM(String deviceId, Date startDate, Date stopDate) throws CobraNetworkException
	{
		return protocol.getDeviceTripsAM(deviceId, startDate, stopDate);
	}

	public List<TripEvent> getTripDetails(String deviceId, int tripId) throws CobraNetworkException
	{
		return protocol.getTripDetails(deviceId, tripId);
	}

	public HashMap<String, Object> getSMITripDetailsHertz(String policyId, String lang, String startDate, String endDate, int tripId, int sampleGranularity) throws CobraNetworkException
	{
		return protocol.getSMITripDetailsHertz(policyId, lang, startDate, endDate, tripId, sampleGranularity);
	}

	public ServerCommand getFirstCommand(String deviceId) throws CobraNetworkException
	{
		return protocol.getFirstCommand(deviceId);
	}

	public void deleteServerCommand(String cmdId) throws CobraNetworkException
	{
		protocol.deleteServerCommand(cmdId);
	}

	/**
	 * Like the other pass-throughs, the answer is returned as the protocol gives it, without
	 * reading any field here.
	 */
	public JSONObject getMinAppVersion() throws CobraNetworkException
	{
		return protocol.getMinAppVersion();
	}
}
