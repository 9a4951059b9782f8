/*
 * Maps the library's server operations (login, contract loading, device commands, push
 * registration, trip and driving statistics) onto HTTPS REST calls and turns JSON replies into
 * model objects. Most calls pass through private helpers for three bases, SVR_URL, SI_URL and
 * SI_STATAPI_URL, each with a session or Basic variant and a token variant chosen by
 * serverLib.useTokenAuth. The helpers share currentUser, sessionId and lastSessionCheckTime with
 * the login methods, and log in again from memory or saved preferences when the user is missing or
 * the session or token has lapsed. Failures surface as CobraNetworkException: -1 no network, -1000
 * transport, -2000 bad JSON, -3000 server error, -10000 session or other.
 */
package com.tordefen.mobile.cobraserverlibrary;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.tordefen.mobile.cobraserverlibrary.events.TheftModeDetectedEvent;
import com.tordefen.mobile.cobraserverlibrary.helpers.XXTEACrypterDecrypter;
import com.tordefen.mobile.cobraserverlibrary.models.CommandStatus;
import com.tordefen.mobile.cobraserverlibrary.models.Configuration;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.Event;
import com.tordefen.mobile.cobraserverlibrary.models.EventsList;
import com.tordefen.mobile.cobraserverlibrary.models.GPSPositionInfo;
import com.tordefen.mobile.cobraserverlibrary.models.GeoFence;
import com.tordefen.mobile.cobraserverlibrary.models.KPI;
import com.tordefen.mobile.cobraserverlibrary.models.LatLng;
import com.tordefen.mobile.cobraserverlibrary.models.NotificationListItem;
import com.tordefen.mobile.cobraserverlibrary.models.OverallScore;
import com.tordefen.mobile.cobraserverlibrary.models.Property;
import com.tordefen.mobile.cobraserverlibrary.models.ServerCommand;
import com.tordefen.mobile.cobraserverlibrary.models.Trip;
import com.tordefen.mobile.cobraserverlibrary.models.TripEvent;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;
import com.github.kevinsawicki.http.HttpsRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.maps.android.SphericalUtil;

import de.greenrobot.event.EventBus;

import java.net.HttpCookie;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements RestProtocol against the endpoints configured on the CobraServerLibrary it is built
 * with; one instance keeps the logged-in user and the session between calls, so its methods depend
 * on the state earlier calls left behind.
 */
public class DefaultRestProtocolAdapter implements RestProtocol
{
	/**
	 * Source of endpoint URLs, API keys, feature flags such as useTokenAuth, useStatAPI and
	 * useAnalyticContracts, the Android Context and the Gson instance that maps replies into
	 * models.
	 */
	private CobraServerLibrary serverLib;
	/**
	 * The logged-in user, set by doLogin or doLoginV2 and cleared by logoutUser. The request
	 * helpers read its name, password, access token and expiry from here, and a null value makes
	 * them try an automatic login from saved preferences first.
	 */
	private User currentUser;
	/**
	 * Cookie session id from the legacy session/SSO login. While it is non-null it is sent as the
	 * sessionId cookie and enables the once-a-minute session check.
	 */
	private String sessionId = null;
	public boolean TRUSTCERTS = false;
	/**
	 * Wall-clock millis of the last session validation or login. The legacy helpers validate again
	 * only when more than 60,000 ms have passed, and doLoginV2 also uses it as the token issue
	 * time when computing expires_at.
	 */
	private long lastSessionCheckTime = 0;
	/**
	 * Push registration token handed in by loginUser. loadContractsAsync falls back to it, and
	 * saves it as appRegId, when no stored registration id matches the installed app version.
	 */
	String taskResultToken="";
	/**
	 * True while a login request is in flight. It stops the request helpers from starting another
	 * automatic login for the login's own request, and doServerRequest then leaves the parameter
	 * keys out of the debug log.
	 */
	private boolean performingLogin = false;
	
	/**
	 * Registration id last returned by getRegistrationId after its version check passed.
	 */
	private String regID;
	/**
	 * Raw appRegId value read from preferences by getRegistrationId, kept even when the version
	 * check then rejects it.
	 */
	private String prevRegId;
	/**
	 * Incremented at the start of every request helper call, before the network check, whether or
	 * not the request is then sent.
	 */
	private int cmdIndex;
	
	/**
	 * Only stores the library reference; no network call or login happens until a method is used.
	 */
	public DefaultRestProtocolAdapter(CobraServerLibrary serverLib)
	{
		this.serverLib = serverLib;
	}
	
	/**
	 * Builds the key bytes for XXTEACrypterDecrypter from the smik string resource passed through
	 * Utils.dk. getBytes() uses the platform default charset.
	 */
	private byte[] smik()
	{
		return Utils.dk(serverLib.ctx.getString(R.string.smik)).getBytes();
	}
	
	//============================================================================
	//PRIVATE METHODS
	//============================================================================
	private JSONObject doServerRequest(String method, String urlPath, Map<?,?> params)
				throws CobraNetworkException
	{
		// Sends one request to SVR_URL plus urlPath and returns the parsed reply, or null when the
		// body is empty or the literal text null. With token auth on, the whole job goes to
		// doServerRequestV2. Otherwise the steps run in a fixed order: network check, automatic
		// login when no user is held, session check at most once a minute, then the request, so
		// the request carries whatever session the re-login produced.
		if (serverLib.useTokenAuth)
		{
			return doServerRequestV2(method, urlPath,params);
		}		
		cmdIndex++;
		//check if network is available
		if (!serverLib.networkAvailable())
		{
			//network not available
			throw CobraNetworkException.buildFromException(-1, null, null);
		}
		// Automatic login runs when no user or no password is held, except during a login, because
		// doLogin sends its own request through this method. A false result from doLogin is only
		// logged and the request still goes out without a session cookie; an exception from
		// doLogin propagates to the caller.
		if ((currentUser == null || currentUser.getPassword()==null) && !performingLogin)
		{		
			// try to login again
			Logger.debug("Current user is null, try to login...");							
			// Credentials come from the saved preferences under the username and password keys;
			// the empty-string default means nothing was saved and no login is tried.
			SharedPreferences pref = new PrefsUtils(CobraServerLibrary.getInstance().ctx);

			String loginId = pref.getString("username","");
			String pwd = pref.getString("password", "");
			if (loginId != null && pwd != null && loginId.length() > 0 && pwd.length() > 0)										
			{				
				if (!doLogin(loginId,pwd,true)) //includes retrieving of contract details
					Logger.debug("Auto Login failed");
				else
					Logger.debug("Auto login succeded");				
				
			}
			else
				Logger.debug("No credentials available");
		}

		//Check for valid session, only if user is logged in
		if (currentUser != null && sessionId != null)
		{
			long currentTime = System.currentTimeMillis();
			// The check is throttled: with the last check at 0 ms, a request at 61,000 ms
			// validates the session again while one at 59,000 ms does not.
			if (currentTime - lastSessionCheckTime > 60*1000)
			{
				// The timestamp is stored before the nested doServerRequest call below, so that
				// nested call sees less than a minute elapsed and skips this block instead of
				// recursing into another session check.
				lastSessionCheckTime = currentTime;
				// Check if session is valid
				Logger.debug("Check if session is valid");
				boolean sessionExpired=false;
				try
				{
					// A reply without sessionId counts as expiry; so does any exception, including
					// the NullPointerException that a null reply causes on the next line.
					JSONObject serverAns = doServerRequest("GET", "session", null);
					String sid = serverAns.optString("sessionId", null);
					// no session id means the session has expired
					if (sid==null) 
						sessionExpired = true;
				}
				catch (Exception e)
				{
					// Ok we got another exception while checking for valid session
					sessionExpired = true;
				}
				if (sessionExpired)
				{
					// Session expired, try to login again
					boolean loginOK = false;
					// Re-login prefers the credentials held in memory and falls back to saved
					// preferences only when the in-memory name or password is missing or empty.
					if (currentUser != null && currentUser.getUser()!=null && currentUser.getUser().length()!=0 
							&& currentUser.getPassword()!=null && currentUser.getPassword().length()!=0)
					{
						loginOK = doLogin(currentUser.getUser(), currentUser.getPassword(),true);
					}
					else
					{
						//current user data lost, recover from preferences
						Logger.debug("current user data lost, recover from preferences");
	
						//retrieve from preferences 
						SharedPreferences pref = new PrefsUtils(CobraServerLibrary.getInstance().ctx);
	
						String loginId = pref.getString("username","");
						String pwd = pref.getString("password", "");
						if (loginId != null && pwd != null && loginId.length() > 0 && pwd.length() > 0)										
						{				
							loginOK = doLogin(loginId,pwd,true); //includes retrieving of contract details
							if (!loginOK)
								Logger.debug("Auto Login failed");
							else
								Logger.debug("Auto login succeded");						
						}
						else				
							Logger.debug("No credentials available");						
					}
					if (loginOK)
					{
						// Login after session expire done!							
						Logger.debug("Session recreated after login");
					}
					else
					{
						Logger.debug("login after session expire failed!");
						// -10000 reports that the session could not be recovered; the caller gets
						// this exception and the request itself is not sent.
						throw new CobraNetworkException(-10000,"Session expired!", null);
					}
				} //end if session expired					
			}//end elapsed time from last session check
		} //end if user was logged in


		try
		{
			HttpsRequest req;
			boolean form = false;
			// With parameters, a non-GET method sends them as a form body while GET appends them
			// to the URL; with no parameters the request is created bare for any method.
			if (params != null && !params.isEmpty())
			{
				if (!"GET".equals(method))
				{
					req = new HttpsRequest(serverLib.SVR_URL + urlPath, method);
					form = true;
				}
				else
				{
					//encode arguments on url and create get request
					req = HttpsRequest.get(serverLib.SVR_URL + urlPath, params,false);
				}
			}
			else
				req = new HttpsRequest(serverLib.SVR_URL + urlPath, method);
	
			req.accept("application/json");
			req.acceptCharset("UTF-8").followRedirects(true);
			// The legacy path authenticates the app with OBD_APIKEY; the token path sends
			// APIGEE_API_KEY under the same header name.
			req.header("apikey", serverLib.OBD_APIKEY);
			req.header("User-Agent", prepareUserAgentHTTPHeader());
	
			//Append cookies on request
			if (currentUser!=null && sessionId!=null)
				req.header("Cookie", new HttpCookie("sessionId",sessionId).toString());
	
			// All headers are set before form(), which writes the request body.
			if (form)
				req.form(params);	
			if (!performingLogin) //parameter values may hold passwords, log only the keys
				Logger.debug("params:"+ (params != null ? params.keySet() : null));
							
			// req.ok() performs the exchange; a 204 is accepted as well and usually yields an
			// empty body, hence a null result.
			if (req.ok() || req.code()==204)
			{								
				String respStr = req.body();
				JSONObject serverAns = null;
				if (respStr==null || respStr.isEmpty() || "null".equalsIgnoreCase(respStr))
				{
					return null;
				}
				else
				{
					
					// A top-level JSON array is wrapped as {"result": [...]}, so callers read
					// lists through optJSONArray("result") while this method still returns a
					// JSONObject.
					if (respStr.startsWith("["))
						serverAns = new JSONObject("{\"result\":"+respStr+"}");
					else
						serverAns = new JSONObject(respStr);
				}
					                
				// A successful status can still carry an error object, which is turned into a
				// -3000 exception. error.theft.in.progress also posts TheftModeDetectedEvent on
				// the default EventBus before throwing, and the inactivated or removed login codes
				// replace the server's message with a fixed suspended-contract text.
				if (serverAns.has("error"))
				{
					JSONObject error = null;
					error = serverAns.optJSONObject("error");

					String errCode = error.optString("code");
					if ("error.theft.in.progress".equals(errCode))
					{
						EventBus.getDefault().post(new TheftModeDetectedEvent(this));
						throw new CobraNetworkException(-3000, errCode, error.optString("message"), null);
					}
					
					if ("error.login.failed.inactivated".equals(errCode) ||
							"error.login.failed.removed".equals(errCode))
					{
						throw new CobraNetworkException(-3000, error.optString("code"), "Your contract has been suspended. Please contact support", null);
					}
					
					throw new CobraNetworkException(-3000, error.optString("code"), error.optString("message"), null);
	
				}			
				
				return serverAns;
			}
			// Any other status becomes an exception whose error code is the HTTP status itself,
			// such as 401 or 500.
			Logger.error("An error occurred");
			//raise ex on ERROR
			throw new CobraNetworkException(req.code(),"HTTP ERROR",req.message(),null);
		}
		catch (HttpsRequest.HttpRequestException ex)
		{
			Logger.error("HttpRequestEx",ex);
			// Transport failures wrapped by HttpsRequest become -1000; a body that is not valid
			// JSON becomes -2000 below.
			throw new CobraNetworkException(-1000, ex.getLocalizedMessage(), ex);
		}
		catch (JSONException ex)
		{
			Logger.error("JsonEx",ex);
			throw new CobraNetworkException(-2000, ex.getLocalizedMessage(), ex);
		}
	}
	
		/**
		 * Token-auth counterpart of doServerRequest with the same request building and reply
		 * handling. Validity is judged locally from the access token's expiry instead of a server
		 * session call, and the token is sent in a Bearer Authorization header rather than a
		 * cookie.
		 */
		private JSONObject doServerRequestV2(String method, String urlPath, Map<?,?> params)
				throws CobraNetworkException
		{		
			cmdIndex++;
			//check if network is available
			if (!serverLib.networkAvailable())
			{
				//network not available
				throw CobraNetworkException.buildFromException(-1, null, null);
			}
			
			if ((currentUser == null || currentUser.getPassword()==null) && !performingLogin)
			{		
				// try to login again
				Logger.debug("Current user is null, try to login...");							
				SharedPreferences pref = new PrefsUtils(CobraServerLibrary.getInstance().ctx);

				String loginId = pref.getString("username","");
				String pwd = pref.getString("password", "");
				if (loginId != null && pwd != null && loginId.length() > 0 && pwd.length() > 0)										
				{				
					if (!doLogin(loginId,pwd,true)) //includes retrieving of contract details
						Logger.debug("Auto Login failed");
					else
						Logger.debug("Auto login succeded");				
					
				}
				else
					Logger.debug("No credentials available");
			}
	
			
				//Check if token is valid
				if (currentUser != null && currentUser.getAccess_token()!=null)
				{
					long currentTime = System.currentTimeMillis();
					// Expiry is checked without a server round trip: a token issued at time T with
					// expires_in 600 is replaced by a fresh login on the first request at or after
					// T plus 600,000 ms.
					if (currentTime >= currentUser.getExpires_at())
					{
						Logger.debug("token expired!");
						
						// Token expired, try to login again
						boolean loginOK = false;
						if (currentUser != null && currentUser.getUser()!=null && currentUser.getUser().length()!=0 
								&& currentUser.getPassword()!=null && currentUser.getPassword().length()!=0)
						{
							loginOK = doLogin(currentUser.getUser(), currentUser.getPassword(),true);
						}
						else
						{
							//current user data lost, recover from preferences
							Logger.debug("current user data lost, recover from preferences");
		
							//retrieve from preferences 
							SharedPreferences pref = new PrefsUtils(CobraServerLibrary.getInstance().ctx);
		
							String loginId = pref.getString("username","");
							String pwd = pref.getString("password", "");
							if (loginId != null && pwd != null && loginId.length() > 0 && pwd.length() > 0)										
							{				
								loginOK = doLogin(loginId,pwd,true); //includes retrieving of contract details
								if (!loginOK)
									Logger.debug("Auto Login failed");
								else
									Logger.debug("Auto login succeded");						
							}
							else				
								Logger.debug("No credentials available");						
						}
						if (loginOK)
						{
							// Login after token expire done!							
							Logger.debug("Session recreated after login");
						}
						else
						{
							Logger.debug("login after token expire failed!");
							throw new CobraNetworkException(-10000,"Session expired!", null);
						}
					}//end if token expired					
				}//end if user has a token
			
			
			try
			{
				HttpsRequest req;
				boolean form = false;
				if (params != null && !params.isEmpty())
				{
					if (!"GET".equals(method))
					{
						req = new HttpsRequest(serverLib.SVR_URL + urlPath, method);
						form = true;
					}
					else
					{
						//encode arguments on url and create get request
						req = HttpsRequest.get(serverLib.SVR_URL + urlPath, params,false);
					}
				}
				else
					req = new HttpsRequest(serverLib.SVR_URL + urlPath, method);
		
				req.accept("application/json");
				req.acceptCharset("UTF-8").followRedirects(true);
				// When no token is held, for example after a failed automatic login, the request
				// goes out without an Authorization header.
				req.header("apikey", serverLib.APIGEE_API_KEY);
				//append tokens on header
				if (currentUser!=null && currentUser.getAccess_token()!=null)
					req.authorization("Bearer "+currentUser.getAccess_token());
				
				// 3.0.20 is only the fallback when the package lookup fails; otherwise the
				// installed versionName is sent as X_MOBILE_VERSION.
				String appVersion = "3.0.20";
				try
				{
					appVersion = serverLib.ctx.getPackageManager().getPackageInfo(serverLib.ctx.getPackageName(), 0).versionName;
				}
				catch (PackageManager.NameNotFoundException e1)
				{					
					Logger.error("PackageNameNotFound",e1);
				}
				// The mobile app code, version and OS headers travel with every token-mode request
				// to the main server.
				req.header("X_MOBILE_APP_CODE", serverLib.mobileAppCode);
				req.header("X_MOBILE_VERSION", appVersion);
				req.header("X_MOBILE_OS", "GOOGLE");
		
				if (form)
					req.form(params);	
								
				if (req.ok() || req.code()==204)
				{								
					String respStr = req.body();
					JSONObject serverAns = null;
					if (respStr==null || respStr.isEmpty() || "null".equalsIgnoreCase(respStr))
					{
						return null;
					}
					else
					{
						
						if (respStr.startsWith("["))
							serverAns = new JSONObject("{\"result\":"+respStr+"}");
						else
							serverAns = new JSONObject(respStr);
					}
						                
					if (serverAns.has("error"))
					{
						JSONObject error = null;
						error = serverAns.optJSONObject("error");
	
						String errCode = error.optString("code");
						if ("error.theft.in.progress".equals(errCode))
						{
							EventBus.getDefault().post(new TheftModeDetectedEvent(this));
							throw new CobraNetworkException(-3000, errCode, error.optString("message"), null);
						}
						
						if ("error.login.failed.inactivated".equals(errCode) ||
								"error.login.failed.removed".equals(errCode))
						{
							throw new CobraNetworkException(-3000, error.optString("code"), "Your contract has been suspended. Please contact support", null);
						}
						
						throw new CobraNetworkException(-3000, error.optString("code"), error.optString("message"), null);
					}			
					
					return serverAns;
				}
				Logger.error("An error occurred");
				//raise ex on ERROR
				throw new CobraNetworkException(req.code(),"HTTP ERROR",req.message(),null);
			}
			catch (HttpsRequest.HttpRequestException ex)
			{
				Logger.error("Error: "+ex);
				throw new CobraNetworkException(-1000, ex.getLocalizedMessage(), ex);
			}
			catch (JSONException ex)
			{
				Logger.error("Error: "+ex);
				throw new CobraNetworkException(-2000, ex.getLocalizedMessage(), ex);
			}
		}

	/**
	 * Calls SI_URL with HTTP Basic authentication made of the user name and the XXTEA-encrypted,
	 * Base64-encoded password, and keeps the server's link header on array replies for paging.
	 * Token mode goes to doSMIRequestV2. Session upkeep still uses the main server's session
	 * endpoint through doServerRequest, since the SI endpoint itself is not asked.
	 */
	private JSONObject doSMIRequest(String method, String urlPath, Map<?,?> params) throws CobraNetworkException
	{
		if (serverLib.useTokenAuth)
		{
			return doSMIRequestV2(method, urlPath,params);
		}
		cmdIndex++;
		//check if network is available
		if (!serverLib.networkAvailable())
		{
			//network not available
			throw new CobraNetworkException(-1, null, null);
		}

		// Unlike doServerRequest, a missing user name also triggers automatic login, because the
		// Basic credentials below need both fields.
		if ((currentUser == null || currentUser.getPassword()==null || currentUser.getUser()==null) && !performingLogin)
		{		
			// try to login again
			Logger.debug("Current user is null, try to login...");			
				
			SharedPreferences pref = new PrefsUtils(CobraServerLibrary.getInstance().ctx);

			String loginId = pref.getString("username","");
			String pwd = pref.getString("password", "");
			if (loginId != null && pwd != null && loginId.length() > 0 && pwd.length() > 0)										
			{				
				if (!doLogin(loginId,pwd,true)) //includes retrieving of contract details
					Logger.debug("Auto Login failed");
				else
					Logger.debug("Auto login succeded 1");					
			}
			else
				Logger.debug("No credentials available");
		}
		
			//Check for valid session, only if user is logged in
			if (currentUser != null && sessionId != null)
			{
				long currentTime = System.currentTimeMillis();
				// Same one-minute throttle as doServerRequest, sharing lastSessionCheckTime with
				// it.
				if (currentTime - lastSessionCheckTime > 60*1000)
				{
					lastSessionCheckTime = currentTime;
					// Check if session is valid
					Logger.debug("Check if session is valid");
					boolean sessionExpired=false;
					try
					{
						// doServerRequest runs its own throttle against the lastSessionCheckTime
						// just updated here, so the nested call does not validate the session a
						// second time.
						JSONObject serverAns = doServerRequest("GET", "session", null);
						String sid = serverAns.optString("sessionId", null);
						// no session id means the session has expired
						if (sid==null) 
							sessionExpired = true;
					}
					catch (Exception e)
					{
						// Ok we got another exception while checking for valid session
						sessionExpired = true;
					}
					if (sessionExpired)
					{
						Logger.debug("Session expired!");
						// Session expired, try to login again
						boolean loginOK = false;
						if (currentUser != null && currentUser.getUser()!=null && currentUser.getUser().length()!=0 
								&& currentUser.getPassword()!=null && currentUser.getPassword().length()!=0)
						{
							loginOK = doLogin(currentUser.getUser(), currentUser.getPassword(),true);
						}
						else
						{
							//current user data lost, recover from preferences
							Logger.debug("current user data lost, recover from preferences");
		
							//retrieve from preferences 
							SharedPreferences pref = new PrefsUtils(CobraServerLibrary.getInstance().ctx);
		
							String loginId = pref.getString("username","");
							String pwd = pref.getString("password", "");
							if (loginId != null && pwd != null && loginId.length() > 0 && pwd.length() > 0)										
							{				
								loginOK = doLogin(loginId,pwd,true); //includes retrieving of contract details
								if (!loginOK)
									Logger.debug("Auto Login failed");
								else
									Logger.debug("Auto login succeded 2");
							}
							else				
								Logger.debug("No credentials available");						
						}
						if (!loginOK)
						{
							Logger.debug("login after session expire failed!");
							throw new CobraNetworkException(-10000,"Session expired!", null);
						}
					} //end if session expired					
				}//end elapsed time from last session check
			} //end if user was logged in
		
		
		try
		{
			// A password of 40 characters, then '#', then a payload is the combined stored form
			// accepted by doLogin; only the payload after '#', already encrypted and encoded, is
			// sent. Any other password is encrypted with the smik key here. A null currentUser at
			// this point throws, and the catch-all below reports it as -10000.
			String password = currentUser.getPassword();
			if (password.length() > 40 && password.charAt(40)=='#') //password already encrypted in base64
				password = password.substring(41);
			else
				password = HttpsRequest.Base64.encodeBytes(XXTEACrypterDecrypter.crypt(password.getBytes("UTF-8"), smik(), true));

			HttpsRequest req;
			boolean form = false;			
			if (params != null && !params.isEmpty())
			{
				if (!"GET".equals(method))
				{
					req = new HttpsRequest(serverLib.SI_URL + urlPath, method);
					form = true;
				}
				else
				{
					//encode arguments on url and create get request
					req = HttpsRequest.get(serverLib.SI_URL + urlPath, params,false);
				}
			}
			else
				req = new HttpsRequest(serverLib.SI_URL + urlPath, method);
				
			req.accept("application/json");
			req.acceptCharset("UTF-8").followRedirects(true);
			// SI calls get 60-second connect and read timeouts; the main server helpers leave the
			// library defaults.
			req.connectTimeout(60000);
			req.readTimeout(60000);

			req.basic(currentUser.getUser(), password);
			req.header("apikey", serverLib.OBD_APIKEY);
			req.header("User-Agent", prepareUserAgentHTTPHeader());

			if (form)
				req.form(params);	
				 
			
			if (req.ok() || req.code()==204)
			{
				String respStr = req.body();
				JSONObject serverAns = null;
				if (respStr==null || respStr.isEmpty() || "null".equalsIgnoreCase(respStr))
				{
					return null;
				}
				else
				{					
					// JSONTokener.nextValue reads only the first value to tell an array from an
					// object; an array is then parsed again from the full string.
					Object json = new JSONTokener(respStr).nextValue();
					if (json instanceof JSONArray)
					{
						JSONArray arr = new JSONArray(respStr);
						serverAns = new JSONObject();
						serverAns.put("result", arr);	
						// The link header is copied into the wrapped result so
						// getSMITripDetailsHertz can tell whether more pages exist; object replies
						// do not carry it.
						if (req.header("link")!=null)
							serverAns.put("link",req.header("link"));
					}
					else
						serverAns = new JSONObject(respStr);				
				}

				if (serverAns.has("error"))
				{
					JSONObject error = null;
					error = serverAns.optJSONObject("error");

					String errCode = error.optString("code");
					if ("error.theft.in.progress".equals(errCode))
					{
						EventBus.getDefault().post(new TheftModeDetectedEvent(this));
						throw new CobraNetworkException(-3000, errCode, error.optString("message"), null);
					}
					if ("error.login.failed.inactivated".equals(errCode) ||
							"error.login.failed.removed".equals(errCode))
					{
						throw new CobraNetworkException(-3000, error.optString("code"), "Your contract has been suspended. Please contact support", null);
					}
					
					throw new CobraNetworkException(-3000, error.optString("code"), error.optString("message"), null);
				}			
				
				return serverAns;
			}
			Logger.error("An error occurred");
			//raise ex on ERROR
			throw new CobraNetworkException(req.code(),"HTTP ERROR",req.message(),null);
		}
		catch (HttpsRequest.HttpRequestException ex)
		{
			throw new CobraNetworkException(-1000, ex.getLocalizedMessage(), ex);
		}
		catch (JSONException ex)
		{
			throw new CobraNetworkException(-2000, ex.getLocalizedMessage(), ex);
		}
		catch (Exception ex)
		{
			// Anything else, such as a character-set failure on the password bytes or a null user,
			// is reported as -10000 with the original exception as cause.
			throw new CobraNetworkException(-10000, ex.getLocalizedMessage(), ex);
		}
	}	

	/**
	 * Token variant of doSMIRequest: same SI_URL reply handling and timeouts, but it authenticates
	 * with the Bearer access token and replaces the token by a new login once its local expiry
	 * time has passed.
	 */
	private JSONObject doSMIRequestV2(String method, String urlPath, Map<?,?> params) throws CobraNetworkException
	{	
		cmdIndex++;
		//check if network is available
		if (!serverLib.networkAvailable())
		{
			//network not available
			throw new CobraNetworkException(-1, null, null);
		}

		if ((currentUser == null || currentUser.getPassword()==null || currentUser.getUser()==null) && !performingLogin)
		{		
			// try to login again
			Logger.debug("Current user is null, try to login...");			
				
			SharedPreferences pref = new PrefsUtils(CobraServerLibrary.getInstance().ctx);

			String loginId = pref.getString("username","");
			String pwd = pref.getString("password", "");
			if (loginId != null && pwd != null && loginId.length() > 0 && pwd.length() > 0)										
			{				
				if (!doLogin(loginId,pwd,true)) //includes retrieving of contract details
					Logger.debug("Auto Login failed");
				else
					Logger.debug("Auto login succeded 1");					
			}
			else
				Logger.debug("No credentials available");
		}
		
		
			//Check for valid token
			if (currentUser != null && currentUser.getAccess_token()!=null)
			{
				long currentTime = System.currentTimeMillis();
				// Same local expiry rule as doServerRequestV2: the comparison is against
				// expires_at stored at login, with no server call.
				if (currentTime >= currentUser.getExpires_at())
				{
					Logger.debug("token expired!");
					// Token expired, try to login again
					boolean loginOK = false;
					if (currentUser != null && currentUser.getUser()!=null && currentUser.getUser().length()!=0 
							&& currentUser.getPassword()!=null && currentUser.getPassword().length()!=0)
					{
						loginOK = doLogin(currentUser.getUser(), currentUser.getPassword(),true);
					}
					else
					{
						//current user data lost, recover from preferences
						Logger.debug("current user data lost, recover from preferences");
	
						//retrieve from preferences 
						SharedPreferences pref = new PrefsUtils(CobraServerLibrary.getInstance().ctx);
	
						String loginId = pref.getString("username","");
						String pwd = pref.getString("password", "");
						if (loginId != null && pwd != null && loginId.length() > 0 && pwd.length() > 0)										
						{				
							loginOK = doLogin(loginId,pwd,true); //includes retrieving of contract details
							if (!loginOK)
								Logger.debug("Auto Login failed");
							else
								Logger.debug("Auto login succeded 2");
						}
						else				
							Logger.debug("No credentials available");						
					}
					if (loginOK)
					{
						// Login after token expire done!							
						Logger.debug("Session recreated after login");
					}
					else
					{
						Logger.debug("login after session expire failed!");
						throw new CobraNetworkException(-10000,"Session expired!", null);
					}
				} //end if token expired					
			}//end if user has a token
		
		
		try
		{
			HttpsRequest req;
			boolean form = false;			
			if (params != null && !params.isEmpty())
			{
				if (!"GET".equals(method))
				{
					req = new HttpsRequest(serverLib.SI_URL + urlPath, method);
					form = true;
				}
				else
				{
					//encode arguments on url and create get request
					req = HttpsRequest.get(serverLib.SI_URL + urlPath, params,false);
				}
			}
			else
				req = new HttpsRequest(serverLib.SI_URL + urlPath, method);
			
			req.header("apikey", serverLib.APIGEE_API_KEY);
			
			req.accept("application/json");
			req.acceptCharset("UTF-8").followRedirects(true);
			req.connectTimeout(60000);
			req.readTimeout(60000);
			// currentUser is dereferenced here; if it is null the NullPointerException is caught
			// below and reported as -10000.
			req.authorization("Bearer "+currentUser.getAccess_token());		

			if (form)
				req.form(params);	
				 
			
			if (req.ok() || req.code()==204)
			{
				String respStr = req.body();
				JSONObject serverAns = null;
				if (respStr==null || respStr.isEmpty() || "null".equalsIgnoreCase(respStr))
				{
					return null;
				}
				else
				{					
					Object json = new JSONTokener(respStr).nextValue();
					if (json instanceof JSONArray)
					{
						JSONArray arr = new JSONArray(respStr);
						serverAns = new JSONObject();
						serverAns.put("result", arr);	
						if (req.header("link")!=null)
							serverAns.put("link",req.header("link"));
					}
					else
						serverAns = new JSONObject(respStr);				
				}

				if (serverAns.has("error"))
				{
					JSONObject error = null;
					error = serverAns.optJSONObject("error");

					String errCode = error.optString("code");
					if ("error.theft.in.progress".equals(errCode))
					{
						EventBus.getDefault().post(new TheftModeDetectedEvent(this));
						throw new CobraNetworkException(-3000, errCode, error.optString("message"), null);
					}
					if ("error.login.failed.inactivated".equals(errCode) ||
							"error.login.failed.removed".equals(errCode))
					{
						throw new CobraNetworkException(-3000, error.optString("code"), "Your contract has been suspended. Please contact support", null);
					}
					
					throw new CobraNetworkException(-3000, error.optString("code"), error.optString("message"), null);
				}			
				
				return serverAns;
			}
			Logger.error("An error occurred");
			//raise ex on ERROR
			throw new CobraNetworkException(req.code(),"HTTP ERROR",req.message(),null);
		}
		catch (HttpsRequest.HttpRequestException ex)
		{
			Logger.error("Error: "+ex);
			throw new CobraNetworkException(-1000, ex.getLocalizedMessage(), ex);
		}
		catch (JSONException ex)
		{
			Logger.error("Error: "+ex);
			throw new CobraNetworkException(-2000, ex.getLocalizedMessage(), ex);
		}
		catch (Exception ex)
		{
			Logger.error("Error: "+ex);
			throw new CobraNetworkException(-10000, ex.getLocalizedMessage(), ex);
		}
	}
	
	
	
	/**
	 * Statistics API request to SI_STATAPI_URL using Basic auth with the password as held in
	 * currentUser and a customerAuth header, where doSMIRequest sends the encrypted password.
	 * Session upkeep and reply parsing follow doSMIRequest; token mode goes to
	 * doSMIRequestStatApiIAM.
	 */
	private JSONObject doSMIRequestStatApi(String method, String urlPath, Map<?,?> params) throws CobraNetworkException
	{
		if (serverLib.useTokenAuth)
		{
			return doSMIRequestStatApiIAM(method, urlPath, params);
		}
		cmdIndex++;
		//check if network is available
		if (!serverLib.networkAvailable())
		{
			//network not available
			throw new CobraNetworkException(-1, null, null);
		}

		if ((currentUser == null || currentUser.getPassword()==null || currentUser.getUser()==null) && !performingLogin)
		{		
			// try to login again
			Logger.debug("Current user is null, try to login...");			
				
			SharedPreferences pref = new PrefsUtils(CobraServerLibrary.getInstance().ctx);

			String loginId = pref.getString("username","");
			String pwd = pref.getString("password", "");
			if (loginId != null && pwd != null && loginId.length() > 0 && pwd.length() > 0)										
			{				
				if (!doLogin(loginId,pwd,true)) //includes retrieving of contract details
					Logger.debug("Auto Login failed");
				else
					Logger.debug("Auto login succeded 1");					
			}
			else
				Logger.debug("No credentials available");
		}
		
			//Check for valid session, only if user is logged in
			if (currentUser != null && sessionId != null)
			{
				long currentTime = System.currentTimeMillis();
				// Same one-minute session throttle and nested session call as in the other legacy
				// helpers.
				if (currentTime - lastSessionCheckTime > 60*1000)
				{
					lastSessionCheckTime = currentTime;
					// Check if session is valid
					Logger.debug("Check if session is valid");
					boolean sessionExpired=false;
					try
					{
						JSONObject serverAns = doServerRequest("GET", "session", null);
						String sid = serverAns.optString("sessionId", null);
						// no session id means the session has expired
						if (sid==null) 
							sessionExpired = true;
					}
					catch (Exception e)
					{
						// Ok we got another exception while checking for valid session
						sessionExpired = true;
					}
					if (sessionExpired)
					{
						// Session expired, try to login again
						boolean loginOK = false;
						if (currentUser != null && currentUser.getUser()!=null && currentUser.getUser().length()!=0 
								&& currentUser.getPassword()!=null && currentUser.getPassword().length()!=0)
						{
							loginOK = doLogin(currentUser.getUser(), currentUser.getPassword(),true);
						}
						else
						{
							//current user data lost, recover from preferences
							Logger.debug("current user data lost, recover from preferences");
		
							//retrieve from preferences 
							SharedPreferences pref = new PrefsUtils(CobraServerLibrary.getInstance().ctx);
		
							String loginId = pref.getString("username","");
							String pwd = pref.getString("password", "");
							if (loginId != null && pwd != null && loginId.length() > 0 && pwd.length() > 0)										
							{				
								loginOK = doLogin(loginId,pwd,true); //includes retrieving of contract details
								if (!loginOK)
									Logger.debug("Auto Login failed");
								else
									Logger.debug("Auto login succeded 2");
							}
							else				
								Logger.debug("No credentials available");						
						}
						if (loginOK)
						{
							// Login after session expire done!							
							Logger.debug("Session recreated after login");
						}
						else
						{
							Logger.debug("login after session expire failed!");
							throw new CobraNetworkException(-10000,"Session expired!", null);
						}
					} //end if session expired					
				}//end elapsed time from last session check
			} //end if user was logged in
		
		
		try
		{
			String userpass = currentUser.getUser() + ":" + currentUser.getPassword();
			String basicAuth = "Basic " + HttpsRequest.Base64.encodeBytes(userpass.getBytes("UTF-8"));
			HttpsRequest req;
			boolean form = false;			
			if (params != null && !params.isEmpty())
			{
				if (!"GET".equals(method))
				{
					req = new HttpsRequest(serverLib.SI_STATAPI_URL + urlPath, method);
					form = true;
				}
				else
				{
					//encode arguments on url and create get request
					req = HttpsRequest.get(serverLib.SI_STATAPI_URL + urlPath, params,false);
				}
			}
			else
				req = new HttpsRequest(serverLib.SI_STATAPI_URL + urlPath, method);
				
			req.acceptCharset("UTF-8").followRedirects(true);
			req.connectTimeout(60000);
			req.readTimeout(60000);

			req.basic(currentUser.getUser(), currentUser.getPassword());
			// Among the request helpers only this one sends customerAuth: true.
			req.header("customerAuth", "true");
			req.header("apikey", serverLib.OBD_APIKEY);
			req.header("User-Agent", prepareUserAgentHTTPHeader());

			if (form)
				req.form(params);	
				 
			
			if (req.ok() || req.code()==204)
			{
				String respStr = req.body();
				JSONObject serverAns = null;
				if (respStr==null || respStr.isEmpty() || "null".equalsIgnoreCase(respStr))
				{
					return null;
				}
				else
				{					
					Object json = new JSONTokener(respStr).nextValue();
					if (json instanceof JSONArray)
					{
						JSONArray arr = new JSONArray(respStr);
						serverAns = new JSONObject();
						serverAns.put("result", arr);	
						// The link header is kept on array replies, as in doSMIRequest, so paged
						// statistics calls can continue.
						if (req.header("link")!=null)
							serverAns.put("link",req.header("link"));
					}
					else
						serverAns = new JSONObject(respStr);				
				}

				if (serverAns.has("error"))
				{
					JSONObject error = null;
					error = serverAns.optJSONObject("error");

					String errCode = error.optString("code");
					if ("error.theft.in.progress".equals(errCode))
					{
						EventBus.getDefault().post(new TheftModeDetectedEvent(this));
						throw new CobraNetworkException(-3000, errCode, error.optString("message"), null);
					}
					if ("error.login.failed.inactivated".equals(errCode) ||
							"error.login.failed.removed".equals(errCode))
					{
						throw new CobraNetworkException(-3000, error.optString("code"), "Your contract has been suspended. Please contact support", null);
					}
					
					throw new CobraNetworkException(-3000, error.optString("code"), error.optString("message"), null);
				}			
				
				return serverAns;
			}
			Logger.error("An error occurred");
			//raise ex on ERROR
			throw new CobraNetworkException(req.code(),"HTTP ERROR",req.message(),null);
		}
		catch (HttpsRequest.HttpRequestException ex)
		{
				throw new CobraNetworkException(-1000, ex.getLocalizedMessage(), ex);
		}
		catch (JSONException ex)
		{
			throw new CobraNetworkException(-2000, ex.getLocalizedMessage(), ex);
		}
		catch (Exception ex)
		{
			throw new CobraNetworkException(-10000, ex.getLocalizedMessage(), ex);
		}
	}
	
	
	/**
	 * Token variant for the statistics API: Bearer token plus mobile app code, version, OS,
	 * APIGEE_API_KEY and User-Agent headers, with the same expiry-driven re-login and array
	 * wrapping as the other token helpers.
	 */
	private JSONObject doSMIRequestStatApiIAM(String method, String urlPath, Map<?,?> params) throws CobraNetworkException
	{
		cmdIndex++;
		//check if network is available
		if (!serverLib.networkAvailable())
		{
			//network not available
			throw new CobraNetworkException(-1, null, null);
		}

		if ((currentUser == null || currentUser.getPassword()==null || currentUser.getUser()==null) && !performingLogin)
		{		
			// try to login again
			Logger.debug("Current user is null, try to login...");			
				
			SharedPreferences pref = new PrefsUtils(CobraServerLibrary.getInstance().ctx);

			String loginId = pref.getString("username","");
			String pwd = pref.getString("password", "");
			if (loginId != null && pwd != null && loginId.length() > 0 && pwd.length() > 0)										
			{				
				if (!doLogin(loginId,pwd,true)) //includes retrieving of contract details
					Logger.debug("Auto Login failed");
				else
					Logger.debug("Auto login succeded 1");					
			}
			else
				Logger.debug("No credentials available");
		}
		
		
			//Check for valid token
			if (currentUser != null && currentUser.getAccess_token()!=null)
			{
				long currentTime = System.currentTimeMillis();
				// The token is replaced only once the current time reaches expires_at; a request
				// just before that instant still uses the old token.
				if (currentTime >= currentUser.getExpires_at())
				{
					Logger.debug("token expired!");
					boolean loginOK = false;
						if (currentUser != null && currentUser.getUser()!=null && currentUser.getUser().length()!=0 
								&& currentUser.getPassword()!=null && currentUser.getPassword().length()!=0)
						{
							loginOK = doLogin(currentUser.getUser(), currentUser.getPassword(),true);
						}
						else
						{
							//current user data lost, recover from preferences
							Logger.debug("current user data lost, recover from preferences");
		
							//retrieve from preferences 
							SharedPreferences pref = new PrefsUtils(CobraServerLibrary.getInstance().ctx);
		
							String loginId = pref.getString("username","");
							String pwd = pref.getString("password", "");
							if (loginId != null && pwd != null && loginId.length() > 0 && pwd.length() > 0)										
							{				
								loginOK = doLogin(loginId,pwd,true); //includes retrieving of contract details
								if (!loginOK)
									Logger.debug("Auto Login failed");
								else
									Logger.debug("Auto login succeded 2");
							}
							else				
								Logger.debug("No credentials available");						
						}
						if (loginOK)
						{
							// Login after token expire done!							
							Logger.debug("Session recreated after login");
						}
						else
						{
							Logger.debug("login after session expire failed!");
							throw new CobraNetworkException(-10000,"Session expired!", null);
						}
					} //end if token expired					
				}//end if user has a token
		
		
		try
		{
			
			HttpsRequest req;
			boolean form = false;			
			if (params != null && !params.isEmpty())
			{
				if (!"GET".equals(method))
				{
					req = new HttpsRequest(serverLib.SI_STATAPI_URL + urlPath, method);
					form = true;
				}
				else
				{
					//encode arguments on url and create get request
					req = HttpsRequest.get(serverLib.SI_STATAPI_URL + urlPath, params,false);
				}
			}
			else
				req = new HttpsRequest(serverLib.SI_STATAPI_URL + urlPath, method);
				
			req.acceptCharset("UTF-8").followRedirects(true);
			req.connectTimeout(60000);
			req.readTimeout(60000);
			req.authorization("Bearer "+currentUser.getAccess_token());		
			// Falls back to 3.0.20 only when the package manager cannot find the app's own
			// package.
			String appVersion = "3.0.20";
			try
			{
				appVersion = serverLib.ctx.getPackageManager().getPackageInfo(serverLib.ctx.getPackageName(), 0).versionName;
			}
			catch (PackageManager.NameNotFoundException e1)
			{					
				Logger.error("PackageNameNotFound",e1);
			}
			req.header("X_MOBILE_APP_CODE", serverLib.mobileAppCode);
			req.header("X_MOBILE_VERSION", appVersion);			
			req.header("X_MOBILE_OS", "GOOGLE");
			req.header("apikey", serverLib.APIGEE_API_KEY);
			req.header("User-Agent", prepareUserAgentHTTPHeader());

			if (form)
				req.form(params);	
				 
			
			if (req.ok() || req.code()==204)
			{
				String respStr = req.body();
				JSONObject serverAns = null;
				if (respStr==null || respStr.isEmpty() || "null".equalsIgnoreCase(respStr))
				{
					return null;
				}
				else
				{					
					Object json = new JSONTokener(respStr).nextValue();
					if (json instanceof JSONArray)
					{
						JSONArray arr = new JSONArray(respStr);
						serverAns = new JSONObject();
						serverAns.put("result", arr);	
						if (req.header("link")!=null)
							serverAns.put("link",req.header("link"));
					}
					else
						serverAns = new JSONObject(respStr);				
				}

				if (serverAns.has("error"))
				{
					JSONObject error = null;
					error = serverAns.optJSONObject("error");

					String errCode = error.optString("code");
					if ("error.theft.in.progress".equals(errCode))
					{
						EventBus.getDefault().post(new TheftModeDetectedEvent(this));
						throw new CobraNetworkException(-3000, errCode, error.optString("message"), null);
					}
					if ("error.login.failed.inactivated".equals(errCode) ||
							"error.login.failed.removed".equals(errCode))
					{
						throw new CobraNetworkException(-3000, error.optString("code"), "Your contract has been suspended. Please contact support", null);
					}
					
					throw new CobraNetworkException(-3000, error.optString("code"), error.optString("message"), null);
				}			
				
				return serverAns;
			}
			Logger.error("An error occurred");
			//raise ex on ERROR
			throw new CobraNetworkException(req.code(),"HTTP ERROR",req.message(),null);
		}
		catch (HttpsRequest.HttpRequestException ex)
		{			
				throw new CobraNetworkException(-1000, ex.getLocalizedMessage(), ex);
		}
		catch (JSONException ex)
		{
			throw new CobraNetworkException(-2000, ex.getLocalizedMessage(), ex);
		}
		catch (Exception ex)
		{
			throw new CobraNetworkException(-10000, ex.getLocalizedMessage(), ex);
		}
	}

	
	/**
	 * Legacy login: posts the login name, a SHA-1 hash and the encrypted password to session/SSO,
	 * then stores the reply as currentUser together with the session id. Returns false only for
	 * empty credentials; other failures are thrown. With loadContractsNow it also loads contracts
	 * and registers for push before returning, so contract loading can make the login fail.
	 */
	public boolean doLogin(String usr, String pwd,boolean loadContractsNow) throws CobraNetworkException
	{
		if (serverLib.useTokenAuth)
		{
			return doLoginV2(usr, pwd, loadContractsNow);
		}
		
		if (usr==null || usr.length()==0 || pwd==null || pwd.length()==0) 
		{
			Logger.debug("cannot login, username or password are null");
			return false;
		}
			
		
		HashMap <String,String> params = null;
		String hashedPassword = null;
		String pendingPassword = null;

		params = new HashMap <String,String>();
		// Set before the request so doServerRequest skips its own automatic login for this call;
		// the finally block clears it even when the request throws.
		performingLogin=true;		
		try
		{
			String btMacAddress = "";
			try
			{
				// The combined form splits into the stored hash, the first 40 characters, and the
				// encrypted value after '#'. Otherwise both are computed here: sha1Hash yields 40
				// uppercase hex digits, lowered for the server, and the password is
				// XXTEA-encrypted and Base64-encoded.
				if (pwd.length() > 40 && pwd.charAt(40)=='#') //password already encrypted in base64
				{
					hashedPassword = pwd.substring(0, 40);
					pendingPassword = pwd.substring(41);
				}
				else
				{
					hashedPassword = sha1Hash(pwd).toLowerCase();
					pendingPassword = HttpsRequest.Base64.encodeBytes(XXTEACrypterDecrypter.crypt(pwd.getBytes("UTF-8"), smik(), true));
				}

				try
				{
					//requires BT permission (but BT can be turned off)
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter(); 
					// The adapter address is sent without colons, so AA:BB:CC:DD:EE:FF becomes
					// AABBCCDDEEFF; when the adapter or the permission is missing, the exception
					// is logged and the parameter stays empty.
					btMacAddress = adapter.getAddress().replaceAll("\\:", "");
				}
				catch (Exception ex) {Logger.error("LoginError",ex);
		
				}
			}
			catch (Exception ex) {pendingPassword=null;Logger.error("LoginError",ex);}
	
			params.put("login", usr);
			params.put("hashedPassword", hashedPassword);
			params.put("encryptedPassword", pendingPassword);		
			params.put("application", "CONNECTED_CAR");
			params.put("mobileAppCode", serverLib.mobileAppCode);
			// A fixed version string is sent here, independent of the installed versionName used
			// by the other requests.
			params.put("version", "4.65.1");
			params.put("os", "GOOGLE");
			params.put("BTMacAddress", btMacAddress);
	
			JSONObject serverAns = doServerRequest("POST", "session/SSO", params);
			// An empty reply or one without a user field counts as a failed login and is reported
			// as -2000.
			if (serverAns == null || serverAns.optString("user", "").isEmpty())
				throw new CobraNetworkException(-2000, "No user data found", null);
			else
			{
				currentUser = serverLib.gson.fromJson(serverAns.toString(), User.class);
				// The server's user name is kept as smiUser before the name typed at login
				// replaces it, and the password is stored exactly as passed, so the re-login paths
				// can replay both.
				currentUser.setSmiUser(currentUser.getUser()); // save smi username in case current username changes
				currentUser.setUser(usr);
				currentUser.setPassword(pwd);
				sessionId = serverAns.optString("sessionId", null);		
				currentUser.setSessionId(sessionId);
				
				// Marks the session as freshly validated, so requests in the next minute skip the
				// session check.
				lastSessionCheckTime = System.currentTimeMillis();
				
				if (loadContractsNow)
					loadContractsAsync();
			}
		}
		finally
		{
			performingLogin=false;
		}
	
	
		return true;
	}

		/**
		 * Token login: an OAuth password grant against SERVER_OAUTH_URL with the client
		 * credentials from OAUTH_BASIC in a Basic header, plus the user's name and password,
		 * OAUTH_SCOPE and organization. A reply holding access_token means success; otherwise
		 * error_description is thrown as -10000. Returns false only for empty credentials.
		 */
		public boolean doLoginV2(String usr, String pwd,boolean loadContractsNow) throws CobraNetworkException
		{
			
			if (usr==null || usr.length()==0 || pwd==null || pwd.length()==0) 
			{
				Logger.debug("cannot login, username or password are null");
				return false;
			}
				
			
			HashMap <String,String> params = null;


			params = new HashMap <String,String>();
			performingLogin=true;		
			try
			{
				//Get tokens by calling endpoint with client credentials
				HttpsRequest httpReq = HttpsRequest.post(serverLib.SERVER_OAUTH_URL);
				httpReq.useCaches(false);
				String auth = "Basic " + HttpsRequest.Base64.encode(serverLib.OAUTH_BASIC);
				httpReq.header("Authorization", auth);
				httpReq.contentType("application/x-www-form-urlencoded;charset=UTF-8");
				httpReq.acceptCharset("UTF-8");
				httpReq.header("apikey", serverLib.APIGEE_API_KEY);
				httpReq.header("X_MOBILE_APP_CODE", serverLib.mobileAppCode);
				httpReq.header("User-Agent", prepareUserAgentHTTPHeader());
				
				String appVersion = "3.0.20";
				try
				{
					appVersion = serverLib.ctx.getPackageManager().getPackageInfo(serverLib.ctx.getPackageName(), 0).versionName;
				}
				catch (PackageManager.NameNotFoundException e1)
				{					
					Logger.error("PackageNameNotFound",e1);
				}
				
				httpReq.header("X_MOBILE_VERSION", appVersion);			
				httpReq.header("X_MOBILE_OS", "GOOGLE");
				HttpsRequest.keepAlive(true);

				params.put("grant_type","password");
				params.put("scope",serverLib.OAUTH_SCOPE);
				params.put("username",usr);
				params.put("password",pwd);		
				params.put("org",serverLib.organization);		
				
				httpReq.form(params);
				// The body is read without checking the status, so JSON error replies are handled
				// by the access_token test below and non-JSON replies become -2000.
				String response = httpReq.body();
				JSONObject serverAns = null;

				try
				{
					serverAns = new JSONObject(response);
				}
				catch (JSONException e)
				{
					throw new CobraNetworkException(-2000, e.toString(), e);
				}
				if (!serverAns.optString("access_token", "").isEmpty())
				{
					// Gson maps the token reply onto User; the name and password are then set from
					// the arguments so the expiry-driven re-login can replay them.
					currentUser = serverLib.gson.fromJson(response, User.class);
					currentUser.setUser(usr);
					currentUser.setPassword(pwd);
					lastSessionCheckTime = System.currentTimeMillis();
					// expires_in is in seconds, 600 when absent: expires_in 3600 gives expires_at
					// equal to the login time plus 3,600,000 ms.
					long expiresIn = serverAns.optLong("expires_in",600)*1000;
					currentUser.setExpires_at((lastSessionCheckTime+expiresIn));
					// Marking the user as an SMI account makes getLastDeviceGPSPosition use the
					// statistics API lastPosition call.
					currentUser.setSmiAccount(true);										
					if (loadContractsNow)
						loadContractsAsync();
				}
				else
				{
					throw new CobraNetworkException(-10000, serverAns.optString("error_description"), null);
				}
			}
			finally
			{
				performingLogin=false;
			}
		
		
			return true;
		}
	
	/**
	 * Runs on the calling thread: loads all contracts into currentUser, then registers the push
	 * token for every contract id. loadContracts is called outside the try, so its failures
	 * propagate unchanged; later failures are recorded to Crashlytics, trigger deleteAccessToken
	 * and are rethrown only when they are CobraNetworkException.
	 */
	@Override
	public void loadContractsAsync ()  throws CobraNetworkException
	{		
		loadContracts(); // load all the contracts		
		
		//send reg_id to server
		try
		{
			ArrayList<String> contractIds = new ArrayList<String>();
				
			int numOfContracts = currentUser.getNumOfContracts();
			// Zero contracts is an error keyed login_no_activated_contract; the catch below
			// revokes the token and rethrows it, so the login that called this fails.
			if (numOfContracts==0)
				throw new CobraNetworkException(-10000, "login_no_activated_contract", "No contracts found", null);
			for (int j=0;j<numOfContracts;j++)
				contractIds.add(currentUser.getContract(j).contractId);

			// A stored id is used only when it matches the app version; otherwise the token passed
			// to loginUser is stored as appRegId and used instead. If that is empty as well,
			// registration is skipped.
			String regId = getRegistrationId(CobraServerLibrary.getInstance().ctx);
			if (regId==null || regId.length()==0)
			{				
				try
				{
					regId = taskResultToken;
					SharedPreferences pref = new PrefsUtils(CobraServerLibrary.getInstance().ctx);
					SharedPreferences.Editor edit = pref.edit();			
					edit.putString("appRegId", regId);
					edit.apply();				
				}
				catch (Exception e)
				{
					FirebaseCrashlytics.getInstance().recordException(new Exception("GetFirebaseToken", e));
					Logger.error("Error: "+e);
				}
			}
			
			if (regId !=null && regId.length()>0)
			{
				//register to enable notifications
				RegisterForNotifications(contractIds, regId);
			}
		}				
		catch (Exception e)
		{
			FirebaseCrashlytics.getInstance().recordException(new Exception("loadContractsAsync", e));
			Logger.error("MCC", e, "Error", new Object[0]);
			try {
				// Token revocation is best effort here: its own failure is only logged and the
				// original error is the one rethrown.
				deleteAccessToken();
			} catch (Exception e2) {
				Logger.error("MCC", e2, "Error", new Object[0]);

			}
			if (e instanceof CobraNetworkException)
				throw (CobraNetworkException) e;
		}
	}
	
	/**
	 * Revokes the current access token at SERVER_OAUTH_URL/revoke with the same client Basic
	 * credentials as login, and does nothing without a non-empty token. An OK reply whose
	 * successful flag is not true throws -3000, while a non-OK reply is only logged. The token
	 * stays in currentUser afterwards.
	 */
	@Override
	public void deleteAccessToken()	throws Exception
	{
		if(currentUser != null && currentUser.getAccess_token() != null && !currentUser.getAccess_token().isEmpty()) {
			HttpsRequest httpReq = new HttpsRequest(serverLib.SERVER_OAUTH_URL + "/revoke","POST");
			Map<String,String> parameters = new LinkedHashMap<String,String>();
			String auth = "Basic " + HttpsRequest.Base64.encode(serverLib.OAUTH_BASIC);
			httpReq.header("Authorization", auth);
			httpReq.contentType("application/x-www-form-urlencoded;charset=UTF-8");
			httpReq.acceptCharset("UTF-8");
			httpReq.header("apikey", serverLib.APIGEE_API_KEY);
			httpReq.header("X_MOBILE_APP_CODE", serverLib.mobileAppCode);
			httpReq.header("User-Agent", prepareUserAgentHTTPHeader());
			
			String appVersion = "3.0.20";
			try
			{
				appVersion = serverLib.ctx.getPackageManager().getPackageInfo(serverLib.ctx.getPackageName(), 0).versionName;
			}
			catch (PackageManager.NameNotFoundException e1)
			{					
				Logger.error("PackageNameNotFound",e1);
			}
			
			httpReq.header("X_MOBILE_VERSION", appVersion);			
			httpReq.header("X_MOBILE_OS", "GOOGLE");
			HttpsRequest.keepAlive(true);

			parameters.put("token_type","ACCESS_TOKEN");
			parameters.put("token",currentUser.getAccess_token());
			httpReq.form(parameters);
			if(httpReq.ok()) {
				String serverAns = httpReq.body();
				JSONObject response = new JSONObject(serverAns);
				Boolean deleted = response.optBoolean("successful", false);
				if (!deleted)
				{
					throw new CobraNetworkException(-3000, "Unable to delete token", null);
				}
			}else{
				Logger.debug("Error deleting token");
			}
		}
	}

	/**
	 * Returns the stored push registration id only when regIdAppVersion matches the installed
	 * versionName, with 3.0.0 assumed when no version was stored; otherwise, and on any exception
	 * (recorded to Crashlytics), it returns an empty string, which callers treat as no id.
	 */
	public String getRegistrationId (Context context) throws Exception
	{
		SharedPreferences prefs=null;
		try
		{
			prefs = new PrefsUtils(context);
			prevRegId = prefs.getString("appRegId", "");
			if (prevRegId.length()==0)
			{
				Logger.debug("SVRCommHandler", "registration not found",new Object[0]);
				return "";
			}		
			 
			String registeredVersion = prefs.getString("regIdAppVersion", "3.0.0");
			String currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		    if (!registeredVersion.equals(currentVersion)) 
		    {
		    	Logger.debug("SVRCommHandler", "App version changed or registration expired.",new Object[0]);
		    	
		    	
		        return ""; //regId not the right one
		    }
		    regID = prevRegId;
		    return regID;
		}
		catch (Exception e)
		{
			FirebaseCrashlytics.getInstance().recordException(new Exception("getRegistrationId", e));
		}
		return "";		
	}
	
	/**
	 * Posts one registration per contract to pushNotificationId/contracts, reusing the same
	 * parameter map with contractList replaced on each turn. Failures are recorded to Crashlytics
	 * and swallowed; since the try encloses the loop, the first failure skips the remaining
	 * contracts.
	 */
	public void RegisterForNotifications(List <String> contractIds,  String token) 
	{
		HashMap <String,String> params = new HashMap <String,String>();
		params.put("token", token);
		params.put("address","CONNECTED_CAR");
		params.put("type","GOOGLE");
		params.put("info",Build.MANUFACTURER + " " + Build.MODEL);
		
		// The language is the default locale's language code, unlike registerForNotifications,
		// which takes it as an argument.
		params.put("language",	Locale.getDefault().getLanguage().toString());		
		params.put("applicationUid",serverLib.ctx.getPackageName());
		
		try
		{
			for (String contractId:contractIds)
			{
				params.put("contractList",contractId);
				doServerRequest("POST", "pushNotificationId/contracts", params);
			}
		}
		catch (CobraNetworkException e)
		{
			FirebaseCrashlytics.getInstance().recordException(new Exception("pushNotificationId/contracts", e));
		}
	}

	/**
	 * Same per-contract loop against pushNotificationId/contracts/enabled with PUT, but failures
	 * propagate and leave the later contracts unchanged. An empty list sends nothing.
	 */
	@Override
	public void enableNotifications(List <String> contractIds, String token)
			throws CobraNetworkException
	{
		HashMap <String,String> params = new HashMap <String,String>();
		params.put("token", token);
		params.put("address","CONNECTED_CAR");
		params.put("type","GOOGLE");
		params.put("info",Build.MANUFACTURER + " " + Build.MODEL);
		
		for (String contractId:contractIds)
		{
			params.put("contractList",contractId);
			doServerRequest("PUT", "pushNotificationId/contracts/enabled", params);
		}
		
	}
	
	/**
	 * Mirror of enableNotifications against the disabled endpoint, with the same
	 * stop-at-first-failure behaviour.
	 */
	@Override
	public void disableNotifications(List <String> contractIds, String token)
			throws CobraNetworkException
	{
		HashMap <String,String> params = new HashMap <String,String>();
		params.put("token", token);
		params.put("address","CONNECTED_CAR");
		params.put("type","GOOGLE");
		params.put("info",Build.MANUFACTURER + " " + Build.MODEL);
	
		for (String contractId:contractIds)
		{
			params.put("contractList",contractId);
			doServerRequest("PUT", "pushNotificationId/contracts/disabled", params);
		}
	}
	
	/**
	 * True only when the session endpoint answers with a sessionId key; an empty reply gives
	 * false, and request failures are thrown.
	 */
	private boolean checkSessionValid() throws CobraNetworkException
	{
		JSONObject servAns = doServerRequest("GET", "session", null);
		if (servAns!=null && servAns.has("sessionId"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the SHA-1 of the UTF-8 bytes as 40 uppercase hex digits, two per byte through %02X
	 * (a byte 0x0a prints as 0A), or null if hashing fails.
	 */
	private String sha1Hash(String query) {
        String hash = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] bytes = query.getBytes("UTF-8");
            md.update(bytes, 0, bytes.length);
            bytes = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02X", b));
            }
            
            hash = sb.toString();
        } catch (Throwable e) {
        	Logger.error("MCC", e, "Error", new Object[0]);
        }
        return hash;
    }
	
	/**
	 * Fetches the contract list and, for contracts not under theft, their device details and, when
	 * withEvents is set, the last 50 events. With saveUserOnCache the list also replaces
	 * currentUser's contracts and the user is saved to the library cache.
	 */
	@Override
	public List <Contract> loadUserContracts(boolean withEvents, boolean saveUserOnCache) throws CobraNetworkException
	{
		JSONObject serverAns = null;
		
		//query user configuration
		if (serverLib.useTokenAuth && serverLib.useAnalyticContracts)
		{
			String locale = Locale.getDefault().getLanguage();		
			// With token auth and analytic contracts enabled, the list comes from the OAuth
			// contract endpoint, reached through leading .. segments appended to SVR_URL; the
			// locale is the default language code and the os and version query values are fixed.
			serverAns = doServerRequest("GET", "../../../../sdp/vfa/sdp/daoc/mcc/oauth/v1/oauth/contract?locale="+locale+"&os=ANDROID&version=3.0.20", null);
		}
		else
			serverAns = doServerRequest("GET", "contract/list", null);
		
		// An empty reply is an error, whereas a reply without a contract array yields an empty
		// list.
		if (serverAns == null)
			throw new CobraNetworkException(-2000, "No contract data found", null);
		
		ArrayList <Contract> userContracts = new ArrayList <Contract>();
		if (serverAns.has("contract"))
		{
			JSONArray contractsArray = serverAns.optJSONArray("contract");
			for (int i=0;i<contractsArray.length();i++)
			{
				JSONObject item = contractsArray.optJSONObject(i);
				Contract c = serverLib.gson.fromJson(item.toString(), Contract.class);
				// Contracts flagged under theft are still returned, but without the detail and
				// event calls.
				if (!c.isUnderTheft)
				{
					loadContractDetails(currentUser,c);
					if (withEvents)
					{
						try
						{
							EventsList eventList = loadDeviceEvents(c, 50); // load last 50 events
							if (eventList!=null)
								c.lastEvents = eventList.events; //set the events in the contract
						}
						catch (CobraNetworkException e)
						{
							Logger.debug("Unable to load events:" + e.getErrorCode()+ " "+e.getMessage()); // warn, but don't throw
						}					
					}
				}
				// The analytic contract numbers are copied whenever present, theft or not; the
				// statistics calls use them as ccn.
				if(item.has("analyticContracts"))
					c.setAnalyticContracts(item.optJSONArray("analyticContracts"));
				userContracts.add(c);
					
			}
		}

		if (saveUserOnCache)
		{		
			currentUser.setContracts(userContracts);
			Logger.debug("User config succesfully read");
			//cache user
			CobraServerLibrary.getInstance().saveUserToCache();
		}
		
		return userContracts;
	}
	
	/**
	 * Used by loadContractsAsync: the same list and detail loading as loadUserContracts without
	 * events, plus an SMS credit lookup. The result is stored on currentUser after every
	 * successful run, and the user is not cached here.
	 */
	private void loadContracts() throws CobraNetworkException
	{
		JSONObject serverAns = null;
		
		//query user configuration
		if (serverLib.useTokenAuth && serverLib.useAnalyticContracts)
		{
			String locale = Locale.getDefault().getLanguage();		
			serverAns = doServerRequest("GET", "../../../../sdp/vfa/sdp/daoc/mcc/oauth/v1/oauth/contract?locale="+locale+"&os=ANDROID&version=3.0.20", null);
		}
		else
			serverAns = doServerRequest("GET", "contract/list", null);
		
		if (serverAns == null)
			throw new CobraNetworkException(-2000, "No contract data found", null);
		
		ArrayList <Contract> userContracts = new ArrayList <Contract>();
		if (serverAns.has("contract"))
		{
			JSONArray contractsArray = serverAns.optJSONArray("contract");
			for (int i=0;i<contractsArray.length();i++)
			{
				JSONObject item = contractsArray.optJSONObject(i);
				Contract c = serverLib.gson.fromJson(item.toString(), Contract.class);
				if (!c.isUnderTheft)
				{
					loadContractDetails(currentUser,c);
					try
					{
						// Credit is fetched only for contracts without a pinCode whose
						// SMSCountAvailable is still negative; a failed or empty lookup is logged
						// and leaves the contract as it was.
						if (c.pinCode==null && c.SMSCountAvailable<0)
							c.SMSCountAvailable = getSMSCredit(c.deviceId);
					}
					catch (Exception e)
					{
						Logger.error("LoadContracts", "Unable to get SMS count", new Object[0]);
					}
				}
				if(item.has("analyticContracts"))
					c.setAnalyticContracts(item.optJSONArray("analyticContracts"));
				userContracts.add(c);
					
			}
		}

				
		currentUser.setContracts(userContracts);
		Logger.debug("User config successfully read");
		
	}

	/**
	 * Refreshes only deviceStatus from device/<id>/data, leaving the contract unchanged when the
	 * reply body is empty.
	 */
	@Override
	public void loadDeviceStatus(Contract c) throws CobraNetworkException
	{
		JSONObject servAns = doServerRequest("GET", "device/"+c.deviceId+"/data", null);
		if (servAns != null)
			c.deviceStatus = servAns.optString("deviceStatus");
	}
	
	@Override
	public void loadContractDetails(User user, Contract c) throws CobraNetworkException
	{
		//load contract specific data
		JSONObject servAns = doServerRequest("GET", "device/"+c.deviceId+"/data", null);
		//the car's push choice saved in the settings (push_<contractId>)
		c.notificationsActive = new PrefsUtils(serverLib.ctx).getBoolean("push_" + c.contractId, true);

		try
		{
			// A configuration failure is ignored and leaves c.configurations as it was, so detail
			// loading continues.
			c.configurations = loadConfigurations(c.deviceId);
		}
		catch (Exception ex) {}
		
		// specialMode looks like GARAGE=..|TRANSPORT=..|FORCED_UNSET=..
		try
		{
			// Example: GARAGE=Y|TRANSPORT=N|FORCED_UNSET=N makes garage active, transport inactive
			// and protection deactivation inactive but available. Any status other than N counts
			// as active, and protectionDeactivationAvailable becomes true only when FORCED_UNSET
			// appears. An entry without '=' throws and stops the parsing of the later entries.
			String specialModetrimmed = servAns.optString("specialMode","").trim();
			String[] specialModes = null;
			if (specialModetrimmed.length()>0)
				specialModes = specialModetrimmed.split("\\|");
			c.protectionDeactivationAvailable = false;
			if (specialModes!=null && specialModes.length>0)
			{
				for (int i=0;i<specialModes.length;i++)
				{
					String k [] = specialModes[i].split("=");
					String mode = k[0];
					String status = k[1];
					if ("GARAGE".equals(mode))
						c.garageModeActive = !"N".equals(status);
					if ("TRANSPORT".equals(mode))
						c.transportModeActive = !"N".equals(status);
					if ("FORCED_UNSET".equals(mode))
					{
						c.protectionDeactivationActive = !"N".equals(status);
						c.protectionDeactivationAvailable=true;
					}
				}
			}
			
		}
		catch (Exception ex)
		{}
		
		c.speedLimitSpeed = servAns.optInt("alertSpeed");
		c.zoneDefinitionExp = servAns.optString("zoneDefinitionExp", null);
		// A non-null zoneDefinitionExp marks the geofence active, and only then is the active
		// GeoFence looked up from the library.
		c.geofenceActive = c.zoneDefinitionExp!=null;
		c.zone1Lat1 = servAns.optDouble("zone1Lat1");
		c.zone1Lon1 = servAns.optDouble("zone1Lon1");
		c.zone1Lat2 = servAns.optDouble("zone1Lat2");
		c.zone1Lon2 = servAns.optDouble("zone1Lon2");
		c.zone1Type = servAns.optString("zone1Type");
		
		if (c.geofenceActive)
			c.currentGeoFence = CobraServerLibrary.getInstance().getActiveGeofence(c);
		// Speed limit counts as active for any non-zero alertSpeed; optInt gives 0 when the key is
		// missing.
		c.speedLimitActive = c.speedLimitSpeed!=0;
		c.vehicleBatteryValue = servAns.optDouble("vehicleBatteryValue");
		c.backupBatteryValue = servAns.optDouble("backupBatteryValue");		
		c.gsmSignalLevel = servAns.optDouble("GSMSignalLevel");
		// engineLock above 0 means locked, and engineStatus must be ON, compared
		// case-insensitively, for the engine to count as running.
		c.engineLockActive = servAns.optInt("engineLock") > 0;
		c.engineStatus = "ON".equalsIgnoreCase(servAns.optString("engineStatus"));		
		c.isUnderTheft = servAns.optBoolean("isUnderTheft");
		c.deviceStatus = servAns.optString("deviceStatus");
		c.vehicleMileage = servAns.optDouble("vehicleMileage");
		c.engineLockStatusDate = Utils.parseStringDate(servAns.optString("engineLockStatusDate"));
		c.engineStatusUpdateDate = Utils.parseStringDate(servAns.optString("engineStatusUpdateDate"));
		c.deviceDataDate = Utils.parseStringDate(servAns.optString("deviceDataDate"));
		c.geoFenceStatusDate = Utils.parseStringDate(servAns.optString("zone1StatusDate"));
		c.specialModeStatusDate = Utils.parseStringDate(servAns.optString("specialModeStatusDate"));
		c.speedLimitStatusDate = Utils.parseStringDate(servAns.optString("speedLimitStatusDate"));		
		c.speedStatusDate = Utils.parseStringDate(servAns.optString("speedStatusDate"));
		c.mileageStatusDate = Utils.parseStringDate(servAns.optString("mileageStatusDate"));
			
		//a special mode whose expiry date is still in the future is active
		c.garageModeExp = Utils.parseStringDate(servAns.optString("garageModeExp"));
		c.transportModeExp	= Utils.parseStringDate(servAns.optString("transportModeExp"));
		c.forceUnsetModeExp = Utils.parseStringDate(servAns.optString("forceUnsetModeExp"));
		
		// Expiry dates can only switch modes on: a garageModeExp later than now sets
		// garageModeActive even when specialMode said N, while a past or missing one leaves the
		// value parsed above.
		if (c.garageModeExp!=null && c.garageModeExp.getTime() > System.currentTimeMillis())
			c.garageModeActive = true;
		if (c.transportModeExp!=null && c.transportModeExp.getTime() > System.currentTimeMillis())
			c.transportModeActive = true;
		if (c.forceUnsetModeExp!=null && c.forceUnsetModeExp.getTime() > System.currentTimeMillis())
			c.protectionDeactivationActive = true;
	
		try
		{
			// The position is read without sending a command, using a 2000 ms timeout; when that
			// gives null or throws, the coordinates from this same device/data reply are used
			// instead.
			GPSPositionInfo posInfo = getLastDeviceGPSPosition (c, false, 2000); //no longer from command
			
			if (posInfo!=null)
			{
				c.gpsPositionInfo = posInfo;
			}
			else
			{
				c.fillGPSInfoFromDeviceData (servAns); //from device/data
			}
		}
		catch (Exception ex)
		{
			c.fillGPSInfoFromDeviceData (servAns); //from device/data
		}	
	}
	
	/**
	 * Returns the device's configurations parsed by Gson into a Vector; the list is empty when the
	 * reply lacks a configuration array, and the result is null when the reply body is empty.
	 */
	@Override
	public List<Configuration> loadConfigurations (String deviceId) throws CobraNetworkException
	{
		JSONObject servAns = doServerRequest("GET", "device/"+deviceId+"/configuration/list", null);
		if (servAns!=null)
		{
			//parse config list 
			JSONArray conArray = servAns.optJSONArray("configuration");
			List<Configuration> configList  = new Vector <Configuration>();
			if (conArray != null)
			{
				for (int i=0;i<conArray.length();i++)
				{
					JSONObject item = conArray.optJSONObject(i);				
					Configuration cfg = serverLib.gson.fromJson(item.toString(), Configuration.class);	
					configList.add(cfg);
				}	
			}
			return configList;				
		}
		return null;
	}
	
	/**
	 * Asks for the last lastNr events of type CONNECTED_CAR, so 50 requests
	 * device/<id>/events/50/?type=CONNECTED_CAR, and maps the whole reply to EventsList; null when
	 * the body is empty.
	 */
	@Override
	public EventsList loadDeviceEvents(Contract c, int lastNr) throws CobraNetworkException
	{
		JSONObject serverAns = doServerRequest("GET", "device/"+c.deviceId+"/events/"+lastNr+"/?type=CONNECTED_CAR", null);
		if (serverAns!=null)
		{
			EventsList evList = serverLib.gson.fromJson(serverAns.toString(), EventsList.class);
			return evList;
		}
		return null;
	}
	
	/**
	 * Stores regToken for loadContractsAsync before logging in, then passes saveCredentials as
	 * doLogin's loadContractsNow flag. Returns currentUser on success and null only when doLogin
	 * reports empty credentials; other failures are thrown.
	 */
	@Override
	public User loginUser(String user, String pwd,boolean saveCredentials, String regToken) throws CobraNetworkException
	{
		taskResultToken = regToken;
		if (doLogin(user, pwd,saveCredentials))
		{
			if (currentUser!=null)
				currentUser.setPassword(pwd); //set the password in plain (note: it's not returned from server) 
			return currentUser;			
		}
		return null;
	}
	
	/**
	 * Picks the password-change route: the IAM endpoint when token auth is on, the SI endpoint for
	 * SMI accounts, and otherwise application/password/update with the lowercase SHA-1 of the
	 * current password and the new password as given. Non-network exceptions from the first two
	 * routes are wrapped as -10000.
	 */
	@Override
	public boolean changePwd(String lang, String currentPwd, String newPwd)
			throws CobraNetworkException
	{		
		if (serverLib.useTokenAuth)
		{
			try
			{
				return changePwdAuth ( currentPwd,  newPwd);
				
			}
			catch (Exception e)
			{
				if (e instanceof CobraNetworkException)
					throw (CobraNetworkException)e;
				else
					throw CobraNetworkException.buildFromException(-10000, e, "Unable to change the password");
			}
		}
		
		if (currentUser.getSmiAccount())
		{
			try
			{
				return changePwdSMI(lang, currentPwd, newPwd);
			}
			catch (Exception e)
			{
				if (e instanceof CobraNetworkException)
					throw (CobraNetworkException)e;
				else
					throw CobraNetworkException.buildFromException(-10000, e, "Unable to change the password");
			}
		}
		else
		{
			//Send sha-1 hashed current password
			HashMap <String,String> params = new HashMap <String,String>();
			params.put("currentPassword", sha1Hash(currentPwd).toLowerCase());
			params.put("newPassword", newPwd);		
			doServerRequest("POST", "application/password/update", params);
			return true;
		}
		
	}

	//change pwd authentication method
	public boolean changePwdAuth(String currentPwd, String newPwd) throws CobraNetworkException
	{
		//check if network is available
		if (!serverLib.networkAvailable())
		{
			//network not available
			throw new CobraNetworkException(-1, null, null);
		}
		
		// Posts a JSON body with the user name, organization, old password and the new password
		// twice, the second as confirmation, adding the Bearer token when one is held. Returns
		// true on an OK status; a failing status is turned into an exception from its status code
		// and response body.
		HttpsRequest req = null;
		try
		{
			URL url = new URL(serverLib.SERVER_OAUTH_URL);
			// Only the host is taken from SERVER_OAUTH_URL: the scheme is fixed to https, its port
			// and path are dropped, and systemCode ends the path.
			req = new HttpsRequest("https://" + url.getHost()+"/iam/vfa/changepassword/v1/"+serverLib.systemCode, "POST");
			
			req.accept("application/json");
			req.acceptCharset("UTF-8").followRedirects(true);
			req.header("apikey", serverLib.APIGEE_API_KEY);
			req.header("User-Agent", prepareUserAgentHTTPHeader());
			req.contentType("application/json", "UTF-8");

			req.connectTimeout(60000);
			req.readTimeout(60000);
			
			if (currentUser!=null && currentUser.getAccess_token()!=null)
				req.authorization("Bearer "+currentUser.getAccess_token());
				
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("username", currentUser.getUser());
			jsonObj.put("organization", serverLib.organization);
			jsonObj.put("oldpassword", currentPwd);
			jsonObj.put("newpassword", newPwd);
			jsonObj.put("newpasswordconfirm", newPwd);
			req.send(jsonObj.toString());
			
			int code = req.code();
			
			if (!req.ok())
			{
				String responseBody = req.body();
				throw CobraNetworkException.buildFromException(code, null, responseBody);
			}
			else return true;
		}
		catch (Exception e)
		{
			throw CobraNetworkException.buildFromException(req.code(),null, e.getMessage());
		}

	}
	
	
	//	change pwd SMI method	
	private boolean changePwdSMI(String lang, String currentPwd, String newPwd) throws Exception
	{
		//Send XXTEA encrypted passwords
		String oldPwdEncrypt = HttpsRequest.Base64.encodeBytes(XXTEACrypterDecrypter.crypt(currentPwd.getBytes(StandardCharsets.UTF_8), smik(), true));
		// Posts to SI_URL updatePassword using Basic credentials whose password is the encrypted
		// old password, with lang and the encrypted new password as form fields. Success needs an
		// OK status and customer.passwordUpdated equal to true, compared case-insensitively;
		// otherwise customer.message is thrown as -10000.
		HttpsRequest req = new HttpsRequest(serverLib.SI_URL+"updatePassword", "POST");
		req.acceptCharset("UTF-8");
		req.header("apikey", serverLib.APIGEE_API_KEY);
		req.header("User-Agent", prepareUserAgentHTTPHeader());

		req.connectTimeout(60000);
		req.readTimeout(60000);
		req.basic(currentUser.getUser(),oldPwdEncrypt);
		
		req.form("lang",lang);
		req.form("newPwd", HttpsRequest.Base64.encodeBytes(XXTEACrypterDecrypter.crypt(newPwd.getBytes(StandardCharsets.UTF_8), smik(), true)));
		
		int code = req.code();
		if (!req.ok())
		{
			String responseBody = req.body();
			Logger.debug("SVRCommHandler","Error: "+code,new Object[0]);
			throw CobraNetworkException.buildFromException(code,null,responseBody);
		}
		else
		{
			JSONObject customerresponse = new JSONObject(req.body());
			Logger.debug("SVRCommHandler","reply:"+customerresponse.toString(),new Object[0]);
			// A reply without a customer object throws a NullPointerException here, which
			// changePwd wraps as -10000.
			if (customerresponse.optJSONObject("customer").optString("passwordUpdated").equalsIgnoreCase("true"))
				return true;
			else
				throw new CobraNetworkException(-10000, customerresponse.optJSONObject("customer").optString("message"), null);
		}
	}
	
	/**
	 * Marks several events read or deleted in one POST, with the list under ids; toBeDeleted picks
	 * device/events/status/delete, otherwise the read path. A null or empty list sends nothing.
	 */
	@Override
	public void updateEventsStatus(List<String>eventIds, boolean toBeDeleted) throws CobraNetworkException
	{
		if (eventIds==null || eventIds.size()==0)
			return;
		
		HashMap <String,Object> params = new HashMap <String,Object>();
		params.put("ids", eventIds);
		
		String urlPath = "device/events/status/";
		if (toBeDeleted)
			urlPath += "delete";
		else
			urlPath += "read";
		try
		{
			doServerRequest("POST", urlPath, params);
		}
		catch (CobraNetworkException e)
		{
			if (e.getErrorCode()!=204)
				throw e;
		} 	
	}
	
	/**
	 * Single-event form of updateEventsStatus; the id goes under the same ids key as a plain
	 * string.
	 */
	@Override
	public void updateEventStatus (String eventId, boolean toBeDeleted) throws CobraNetworkException
	{
		HashMap <String,Object> params = new HashMap <String,Object>();
		params.put("ids", eventId);
		
		String urlPath = "device/events/status/";
		if (toBeDeleted)
			urlPath += "delete";
		else
			urlPath += "read";
		try
		{
			doServerRequest("POST", urlPath, params);
		}
		catch (CobraNetworkException e)
		{
			if (e.getErrorCode()!=204)
				throw e;
		}
	}
	
	/**
	 * Sends DC_SEC_LOCK or DC_SEC_UNLOCK and returns the command status, copying the SMS count
	 * left onto the contract. commandStatus may come as an array, whose first element is used, or
	 * as a single object. A FAILURE with status GSM_OFF becomes a gsm.off exception carrying the
	 * localized key-off message.
	 */
	@Override
	public CommandStatus setEngineLock (Contract c, boolean toBeEnabled) throws CobraNetworkException
	{
		
		HashMap <String,String> params = new HashMap <String,String>();
		addDeviceIdParam(c,params);
		String command = toBeEnabled?"DC_SEC_LOCK":"DC_SEC_UNLOCK";
		JSONObject serverAns = doServerRequest("POST", "command/family/"+command+"/send", params);
		
		//retrieve command object
		JSONArray commandStatusArray = serverAns.optJSONArray("commandStatus");
		if (commandStatusArray!=null)
		{
			try
			{
				CommandStatus commandStatus = serverLib.gson.fromJson(commandStatusArray.get(0).toString(), CommandStatus.class);
				c.SMSCountAvailable = commandStatus.SMSCountAvailable;
				//if failure under actual version the cmd was not sent successfully
				if ("FAILURE".equals(commandStatus.highStatus) && "GSM_OFF".equals(commandStatus.status))
				{
					throw new CobraNetworkException(-3000, "gsm.off", serverLib.ctx.getString(R.string.mcd30_keyoff_message), null);
				}
				return commandStatus;			
			}
			catch (JSONException e)
			{
				throw CobraNetworkException.buildFromException(-2000, e, null);
			}
		}
		else
		{
			//try as object
			CommandStatus commandStatus = serverLib.gson.fromJson(serverAns.optJSONObject("commandStatus").toString(), CommandStatus.class);	
			if (commandStatus!=null)
			{
				c.SMSCountAvailable = commandStatus.SMSCountAvailable;
				//if failure under actual version the cmd was not sent successfully
				if ("FAILURE".equals(commandStatus.highStatus) && "GSM_OFF".equals(commandStatus.status))
				{
					throw new CobraNetworkException(-3000, "gsm.off", serverLib.ctx.getString(R.string.mcd30_keyoff_message), null);
				}
			}
			return commandStatus;
		}
	}
	
	
	/**
	 * Sends all three special-mode durations in minutes in one DC_SPECIAL_MODE command, with -1
	 * for any mode whose expiry is missing or past. An active mode uses its configured duration,
	 * shortened to the minutes left when those are positive and fewer. Example: a 7,200,000 ms
	 * garage duration gives 120, 45 minutes left lower it to 45, and the arguments read
	 * GARAGE_DURATION=45 TRANSPORT_DURATION=-1 FORCED_UNSET_DURATION=-1.
	 */
	@Override
	public CommandStatus setSpecialModes (Contract c) throws CobraNetworkException
	{
		int garageModrem = -1;
		int transportModeRem = -1;
		int forceUnsetModeRem = -1;
		
		//calculate remaining minutes for all modes
		if (c.garageModeExp != null && c.garageModeExp.getTime() > System.currentTimeMillis())
		{
			// Integer division of milliseconds: 5,400,000 gives 90, and any duration under 60,000
			// ms gives 0.
			garageModrem = (int)(c.garageModeDuration/60000);
			if (c.garageModeExp!=null)
			{
				int minRem = Utils.getMinutesLeft(c.garageModeExp);
				if (minRem>0 && minRem<garageModrem)
					garageModrem = minRem;
			}
		}
		
		if (c.transportModeExp!=null && c.transportModeExp.getTime() > System.currentTimeMillis())
		{
			transportModeRem = (int)(c.transportModeDuration/60000);
			if (c.transportModeExp!=null)
			{
				int minRem = Utils.getMinutesLeft(c.transportModeExp);
				if (minRem>0 && minRem<transportModeRem)
					transportModeRem = minRem;
			}
		}
		
		if (c.forceUnsetModeExp != null && c.forceUnsetModeExp.getTime() > System.currentTimeMillis())
		{
			forceUnsetModeRem = (int)(c.protectionDeactivationDuration/60000);
			if (c.forceUnsetModeExp!=null)
			{
				int minRem = Utils.getMinutesLeft(c.forceUnsetModeExp);
				if (minRem>0 && minRem<forceUnsetModeRem)
					forceUnsetModeRem = minRem;
			}
		}
		

		HashMap<String, String> params = new HashMap <String,String>();
		addDeviceIdParam(c,params);
		params.put("arguments", "GARAGE_DURATION="+garageModrem+" TRANSPORT_DURATION="+transportModeRem+" FORCED_UNSET_DURATION="+forceUnsetModeRem);		
		JSONObject serverAns = doServerRequest("POST", "command/family/DC_SPECIAL_MODE/send", params);

		//retrieve command object
		CommandStatus commandStatus = serverLib.gson.fromJson(serverAns.optJSONObject("commandStatus").toString(), CommandStatus.class);	
		if (commandStatus!=null)
		{
			c.SMSCountAvailable = commandStatus.SMSCountAvailable;
			// Quota and GSM-off failures are thrown; other statuses are returned to the caller as
			// they are.
			throwIfFailure(commandStatus);
		}
		return commandStatus;
	}
	
	/**
	 * Sends only the garage duration: the minutes left until endDate, or -1 when endDate is null
	 * or not in the future; the other modes are left out of the arguments.
	 */
	@Override
	public CommandStatus setGarageMode (Contract c, Date endDate) throws CobraNetworkException
	{
		int minsGarageExp = -1;
		if (endDate!=null && endDate.getTime() > System.currentTimeMillis())
		{
			minsGarageExp = Utils.getMinutesLeft(endDate);
		}
		HashMap<String, String> params = new HashMap <String,String>();
		addDeviceIdParam(c,params);
		params.put("arguments", "GARAGE_DURATION="+minsGarageExp);
		JSONObject serverAns = doServerRequest("POST", "command/family/DC_SPECIAL_MODE/send", params);
		//retrieve command object
		CommandStatus commandStatus = serverLib.gson.fromJson(serverAns.optJSONObject("commandStatus").toString(), CommandStatus.class);	
		if (commandStatus!=null)
		{
			c.SMSCountAvailable = commandStatus.SMSCountAvailable;
			throwIfFailure(commandStatus);
		}
		return commandStatus;
	}
	
	/**
	 * Transport-mode counterpart of setGarageMode, with the same -1 rule for a missing or past
	 * endDate.
	 */
	@Override
	public CommandStatus setTransportMode (Contract c, Date endDate) throws CobraNetworkException
	{
		int minsTransportExp = -1;
		if (endDate!=null && endDate.getTime() > System.currentTimeMillis())
		{
			minsTransportExp = Utils.getMinutesLeft(endDate);
		}
				
		HashMap<String, String> params = new HashMap <String,String>();
		addDeviceIdParam(c,params);
		params.put("arguments", "TRANSPORT_DURATION="+minsTransportExp);
		JSONObject serverAns = doServerRequest("POST", "command/family/DC_SPECIAL_MODE/send", params);
		//retrieve command object
		CommandStatus commandStatus = serverLib.gson.fromJson(serverAns.optJSONObject("commandStatus").toString(), CommandStatus.class);	
		if (commandStatus!=null)
		{
			c.SMSCountAvailable = commandStatus.SMSCountAvailable;
			throwIfFailure(commandStatus);
		}
		return commandStatus;
	}
	
	/**
	 * Protection-deactivation counterpart of setGarageMode, sent as FORCED_UNSET_DURATION with the
	 * same -1 rule.
	 */
	@Override
	public CommandStatus setProtectionMode (Contract c, Date endDate) throws CobraNetworkException
	{
		int minsProtectionExp = -1;
		if (endDate!=null && endDate.getTime() > System.currentTimeMillis())
		{
			minsProtectionExp = Utils.getMinutesLeft(endDate);
		}		
		HashMap<String, String> params = new HashMap <String,String>();
		addDeviceIdParam(c,params);
		params.put("arguments", "FORCED_UNSET_DURATION="+minsProtectionExp);
		JSONObject serverAns = doServerRequest("POST", "command/family/DC_SPECIAL_MODE/send", params);
		//retrieve command object
		CommandStatus commandStatus = serverLib.gson.fromJson(serverAns.optJSONObject("commandStatus").toString(), CommandStatus.class);
		if (commandStatus!=null)
		{
			c.SMSCountAvailable = commandStatus.SMSCountAvailable;
			throwIfFailure(commandStatus);
		}		
		return commandStatus;
	}
	
	/**
	 * Polls command/statuses for one command id and stores the SMS count left under sms_count in
	 * preferences before the failure check, so a failed command still updates the saved count.
	 */
	@Override
	public CommandStatus checkCommandStatus(String cmdId) throws CobraNetworkException
	{
		HashMap <String,String> params = new HashMap<String, String>();
		params.put("commandList", cmdId);
		JSONObject serverAns = doServerRequest("POST", "command/statuses", params);
		CommandStatus commandStatus = serverLib.gson.fromJson(serverAns.optJSONObject("commandStatus").toString(), CommandStatus.class);	
		//saving SMS count in shared preferences
		SharedPreferences prefs = new PrefsUtils(serverLib.ctx);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("sms_count", commandStatus.SMSCountAvailable);
		editor.apply();
		
		throwIfFailure(commandStatus);
		return commandStatus;
	}


	/**
	 * Turns two FAILURE statuses into -3000 exceptions with localized messages, QUOTA_EXCEEDED as
	 * quota.exceeded and GSM_OFF as gsm.off; every other status, other failures included, is left
	 * to the caller.
	 */
	private void throwIfFailure(CommandStatus commandStatus)
			throws CobraNetworkException
	{
		if ("FAILURE".equals(commandStatus.highStatus) && "QUOTA_EXCEEDED".equals(commandStatus.status))
		{
			throw new CobraNetworkException(-3000, "quota.exceeded", serverLib.ctx.getString(R.string.quota_exceeded), null);
		}
		
		if ("FAILURE".equals(commandStatus.highStatus) && "GSM_OFF".equals(commandStatus.status))
		{
			throw new CobraNetworkException(-3000, "gsm.off", serverLib.ctx.getString(R.string.mcd30_keyoff_message), null);
		}
				
	}	
	
	/**
	 * With fromCmd, the device is first asked for fresh GPS data and polled up to timeoutMillis,
	 * giving null if the command did not succeed, and the position is then read from the device
	 * properties. Without it no command is sent: SMI accounts read the statistics API
	 * lastPosition, others the device properties; a null user or contract gives null.
	 */
	@Override
	public GPSPositionInfo getLastDeviceGPSPosition (Contract c, boolean fromCmd, long timeoutMillis) throws CobraNetworkException
	{	
		if (fromCmd)
		{
			//check command status
			if (isCommandStatusUnsuccessful(c, timeoutMillis))
				return null;
			
			//get gps position from property
			return getGpsPositionInfoFromPropertiesRequest(c);
		}
		else
		{
			if (currentUser == null || c == null)
				return null;
			if (currentUser.getSmiAccount())
			{
				return getGpsPositionInfoFromLastPositionRequest(c);
			}
			else
			{
				return getGpsPositionInfoFromPropertiesRequest(c);
			}
		}
	}

	/**
	 * Sends GET_GPS_DATA and waits for delivery. SUCCESS and PENDING_WAKEUP both count as success,
	 * so a device waiting for wake-up still lets the caller read properties; a reply whose
	 * commandStatus maps to null counts as success too.
	 */
	private boolean isCommandStatusUnsuccessful(Contract c, long timeoutMillis) throws CobraNetworkException
	{
		HashMap<String, String> params = new HashMap<String, String>();
		addDeviceIdParam(c, params);				
		//send command
		JSONObject servAns = doServerRequest("POST", "command/family/GET_GPS_DATA/send", params);
		
		CommandStatus cmdStatus = serverLib.gson.fromJson(servAns.optJSONObject("commandStatus").toString(), CommandStatus.class);
		if (cmdStatus==null)
			return false;
		
		c.SMSCountAvailable = cmdStatus.SMSCountAvailable;
		cmdStatus = waitForCommandDelivery(cmdStatus.commandId, timeoutMillis);
		return !("SUCCESS".equals(cmdStatus.highStatus) || "PENDING_WAKEUP".equals(cmdStatus.highStatus));
	}

	private void addDeviceIdParam(Contract c, HashMap<String, String> params)
	{
		// Every device command and property request names its target under the deviceId form
		// parameter.
		params.put("deviceId", c.deviceId);
	}
	
	/**
	 * POSTs to device/<id>/properties with includeGPSData=true; an empty reply gives null, and a
	 * reply GPSPositionInfo cannot read becomes -10000.
	 */
	private GPSPositionInfo getGpsPositionInfoFromPropertiesRequest(Contract c) throws CobraNetworkException
	{
		HashMap<String, String> params = new HashMap<String, String>();
		addDeviceIdParam(c, params);
		params.put("includeGPSData", "true");
		JSONObject serverAns = doServerRequest("POST", "device/"+c.deviceId+"/properties", params);
		if (serverAns == null) return null;
		
		try
		{
			return new GPSPositionInfo(serverAns);
		}
		catch (Exception e)
		{
			throw new CobraNetworkException(-10000, e.getMessage(), e);
		}
	}

	private GPSPositionInfo getGpsPositionInfoFromLastPositionRequest(Contract c) throws CobraNetworkException
	{
		// The ccn is the contract's analytic contract number at
		// serverLib.currentAnalyticContractIndex, so switching that index switches which position
		// is read.
		String reqUrl = "lastPosition?ccn="+c.getAnalyticContractNumber(serverLib.currentAnalyticContractIndex);
		JSONObject serverAns = doSMIRequestStatApi("GET", reqUrl,null);

		if (serverAns == null) return null;

		try
		{
			return GPSPositionInfo.newInstanceFromLastPositionResponse(serverAns);
		}
		catch (Exception e)
		{
			throw new CobraNetworkException(-10000, e.getMessage(), e);
		}
	}
	
	/**
	 * Checks once, then every 3 s while highStatus is PENDING and less than timeoutMillis has
	 * passed on the elapsedRealtime clock. The test comes before each sleep, so a 2000 ms timeout
	 * allows at most two checks about 3 s apart and the call can run one sleep past the timeout.
	 * The last status is returned whatever it is.
	 */
	private CommandStatus waitForCommandDelivery(String cmdId, long timeoutMillis) throws CobraNetworkException
	{
		long startTime = SystemClock.elapsedRealtime();
		CommandStatus status =  checkCommandStatus(cmdId);
		while ("PENDING".equals(status.highStatus) && (SystemClock.elapsedRealtime()-startTime)<timeoutMillis)
		{
			//check again after 3 secs
			SystemClock.sleep(3000);
			status = checkCommandStatus(status.commandId);
		}
		return status;
	}
	
	
	
	/**
	 * Builds notification items from the unread events in contract.lastEvents, in list order,
	 * translating the reason and any theft reason into display messages and a priority.
	 */
	@Override
	public NotificationListItem[] getUnreadEvents(Contract contract)
	{
		ArrayList <Event> alerts = contract.lastEvents;
		List <NotificationListItem> unread_alerts = new ArrayList<NotificationListItem>();
		if (alerts!=null && !alerts.isEmpty())
		{
			for (Event event:alerts) 
			{
				if (event.alreadyRead)
					continue;
				NotificationListItem event_item = new NotificationListItem();
				event_item.contractId = contract.contractId;
				event_item.code = event.id;
				event_item.eventDateTime = event.creationDate;
				event_item.gpsDate = event.gpsDate;
				event_item.eventType = 1; // received event
				event_item.speedAlert = -1.0; // speed undefined
				event_item.isRead = event.alreadyRead;
				event_item.reason = event.reason;;
				
				// A one-element array is passed so getTranslatedAlertMessage can hand back a
				// priority, read from priority[0] afterwards.
				int[] priority = new int[1];
				event_item.msg = Utils.getTranslatedAlertMessage(serverLib.ctx, event.reason, priority);
				event_item.priority = priority[0];
				
				// A position is attached only when both coordinates are non-zero; otherwise
				// position and showMap keep the item's defaults.
				if (event.gpsLatitude!=0 && event.gpsLongitude!=0)
				{
					event_item.position = new LatLng (event.gpsLatitude,event.gpsLongitude);
					event_item.showMap = event.showMap;
				}
				
				if (event.theftReason!=null && !event.theftReason.isEmpty())
				{
					event_item.theftReason =  Utils.getTranslatedAlertMessage(serverLib.ctx, event.theftReason, priority);
				}

				// Speed preference: vehicleSpeed when present, else alertSpeed when positive, else
				// gpsSpeed parsed from text, and -1.0 when none applies. A non-numeric gpsSpeed
				// throws NumberFormatException out of this method.
				if (event.vehicleSpeed!=null)
				{
					event_item.speedAlert = event.vehicleSpeed;
				}
				else if (event.alertSpeed>0)
				{
					event_item.speedAlert = event.alertSpeed;				
				}
				else if (event.gpsSpeed!=null && !event.gpsSpeed.isEmpty())
				{
					event_item.speedAlert = Double.parseDouble(event.gpsSpeed);
				}
					
				if (!event_item.isRead)
					unread_alerts.add(event_item);
			}
		}
		return unread_alerts.toArray(new NotificationListItem[0]);
	}
	
	/**
	 * Mirror of getUnreadEvents that keeps only read events; these items carry no gpsDate.
	 */
	@Override
	public NotificationListItem[] getReadEvents(Contract contract)
	{
		ArrayList <Event> alerts = contract.lastEvents;
		List <NotificationListItem> read_alerts = new ArrayList<NotificationListItem>();
		if (alerts!=null && !alerts.isEmpty())
		{
			for (Event event:alerts) 
			{
				NotificationListItem event_item = new NotificationListItem();
				event_item.contractId = contract.contractId;
				event_item.code = event.id;
				event_item.eventDateTime = event.creationDate;
				event_item.eventType = 1; // received event
				event_item.isRead = event.alreadyRead;
				event_item.reason = event.reason;
				event_item.speedAlert = -1.0; // speed undefined
				
				int[] priority = new int[1];
				event_item.msg = Utils.getTranslatedAlertMessage(serverLib.ctx, event.reason, priority);
				event_item.priority = priority[0];
				
				if (event.gpsLatitude!=0 && event.gpsLongitude!=0)
				{
					event_item.position = new LatLng (event.gpsLatitude,event.gpsLongitude);
					event_item.showMap = event.showMap;
				}
				
				if (event.theftReason!=null && !event.theftReason.isEmpty())
				{
					event_item.theftReason =  Utils.getTranslatedAlertMessage(serverLib.ctx, event.theftReason, priority);
				}

				if (event.vehicleSpeed!=null)
				{
					event_item.speedAlert = event.vehicleSpeed;
				}
				else if (event.alertSpeed>0)
				{
					event_item.speedAlert = event.alertSpeed;				
				}
				else if (event.gpsSpeed!=null && !event.gpsSpeed.isEmpty())
				{
					event_item.speedAlert = Double.parseDouble(event.gpsSpeed);
				}
				
				if (event_item.isRead)
					read_alerts.add(event_item);
			}
		}
		return read_alerts.toArray(new NotificationListItem[0]);
	}
	
	/**
	 * true sends DC_CAR_UNLOCK and false DC_CAR_LOCK, with an empty arguments value; result
	 * handling matches setEngineLock's single-object case.
	 */
	@Override
	public CommandStatus setSystemDisarmed (Contract c, boolean toBeEnabled) throws CobraNetworkException
	{
		HashMap <String,String> params = new HashMap<String, String>();
		String command = toBeEnabled?"DC_CAR_UNLOCK":"DC_CAR_LOCK";
		addDeviceIdParam(c,params);
		params.put("arguments", "");
		JSONObject serverAns = doServerRequest("POST", "command/family/"+command+"/send", params);
		
		CommandStatus commandStatus = serverLib.gson.fromJson(serverAns.optJSONObject("commandStatus").toString(), CommandStatus.class);
		if (commandStatus!=null)
		{
			c.SMSCountAvailable = commandStatus.SMSCountAvailable;
			if ("FAILURE".equals(commandStatus.highStatus) && "GSM_OFF".equals(commandStatus.status))
			{
				throw new CobraNetworkException(-3000, "gsm.off", serverLib.ctx.getString(R.string.mcd30_keyoff_message), null);
			}
		}	
		return commandStatus;
	}
	
	/**
	 * true sends CAR_LOCK and false CAR_UNLOCK, without the DC_ prefix used by setSystemDisarmed;
	 * result handling is the same.
	 */
	@Override
	public CommandStatus setSystemArmed (Contract c, boolean toBeEnabled) throws CobraNetworkException
	{
		HashMap <String,String> params = new HashMap<String, String>();
		String command = toBeEnabled?"CAR_LOCK":"CAR_UNLOCK";
		addDeviceIdParam(c,params);
		params.put("arguments", "");
		JSONObject serverAns = doServerRequest("POST", "command/family/"+command+"/send", params);	
		CommandStatus commandStatus = serverLib.gson.fromJson(serverAns.optJSONObject("commandStatus").toString(), CommandStatus.class);
		if (commandStatus!=null)
		{
			c.SMSCountAvailable = commandStatus.SMSCountAvailable;
			if ("FAILURE".equals(commandStatus.highStatus) && "GSM_OFF".equals(commandStatus.status))
			{
				throw new CobraNetworkException(-3000, "gsm.off", serverLib.ctx.getString(R.string.mcd30_keyoff_message), null);
			}
		}
		return commandStatus;
	}
	
	/**
	 * Starts or stops the horn sequence with DC_HORN_ON or DC_HORN_OFF, copying the SMS count and
	 * throwing on GSM_OFF like the other commands.
	 */
	@Override
	public CommandStatus setDissuasionSequence (Contract c, boolean toBeEnabled) throws CobraNetworkException
	{
		HashMap <String,String> params = new HashMap <String,String>();
		String command = toBeEnabled?"DC_HORN_ON":"DC_HORN_OFF";
		addDeviceIdParam(c,params);
		params.put("arguments", "");
		JSONObject serverAns = doServerRequest("POST", "command/family/"+command+"/send", params);	
		
		CommandStatus commandStatus = serverLib.gson.fromJson(serverAns.optJSONObject("commandStatus").toString(), CommandStatus.class);
		if  (commandStatus!=null)
		{
			c.SMSCountAvailable = commandStatus.SMSCountAvailable;
			if ("FAILURE".equals(commandStatus.highStatus) && "GSM_OFF".equals(commandStatus.status))
			{
				throw new CobraNetworkException(-3000, "gsm.off", serverLib.ctx.getString(R.string.mcd30_keyoff_message), null);
			}
		}
		return commandStatus;
			
	}
	
	@Override
	public CommandStatus setSpeedLimit (Contract c, double speed, int alertId) throws CobraNetworkException
	{
		HashMap <String,String> params = new HashMap <String,String>();
		addDeviceIdParam(c,params);
		// Speed 90.0 with alertId 3 gives SPEED_ALERT_THRESHOLD=90.0 CONFIG_ID=3; the double goes
		// through string concatenation, so whole numbers keep their .0.
		params.put("arguments", "SPEED_ALERT_THRESHOLD="+speed+" CONFIG_ID="+alertId);
		JSONObject serverAns = doServerRequest("POST", "command/family/DC_SPEED_LIMIT/send", params);
		
		CommandStatus commandStatus = serverLib.gson.fromJson(serverAns.optJSONObject("commandStatus").toString(), CommandStatus.class);
		if (commandStatus!=null)
		{
			c.SMSCountAvailable = commandStatus.SMSCountAvailable;
			if ("FAILURE".equals(commandStatus.highStatus) && "GSM_OFF".equals(commandStatus.status))
			{
				throw new CobraNetworkException(-3000, "gsm.off", serverLib.ctx.getString(R.string.mcd30_keyoff_message), null);
			}
		}
		return commandStatus;
		
	}
	

	/**
	 * A null geoFence sends DC_DELETE_ZONE with only the deviceId. Otherwise DC_SET_ZONE carries
	 * the north-west and south-east corners, the alert type in upper case, a zero delay and the
	 * fence id as CONFIG_ID.
	 */
	@Override
	public CommandStatus setGeofence (Contract c, GeoFence geoFence) throws CobraNetworkException
	{
		HashMap <String,String> params = new HashMap <String, String>();		
		addDeviceIdParam(c,params);
		String command = "DC_DELETE_ZONE";
		if (geoFence!=null)
		{
			command = "DC_SET_ZONE";
			//add all the zone x,y coords and alert type
			String argsStr = "LATITUDE1="+geoFence.nwLatitude+" LONGITUDE1="+geoFence.nwLongitude+" LATITUDE2="+geoFence.seLatitude+" LONGITUDE2="+geoFence.seLongitude+" ALERT_TYPE="+geoFence.alertType.toUpperCase()+" DELAY=0 CONFIG_ID="+geoFence.id;
						
			params.put("arguments", argsStr);
		}
		JSONObject serverAns = doServerRequest("POST", "command/family/"+command+"/send", params);	
		
		CommandStatus commandStatus = serverLib.gson.fromJson(serverAns.optJSONObject("commandStatus").toString(), CommandStatus.class);	
		if (commandStatus!=null)
		{
			c.SMSCountAvailable = commandStatus.SMSCountAvailable;
			if ("FAILURE".equals(commandStatus.highStatus) && "GSM_OFF".equals(commandStatus.status))
			{
				throw new CobraNetworkException(-3000, "gsm.off", serverLib.ctx.getString(R.string.mcd30_keyoff_message), null);
			}
		}
		return commandStatus;
		
	}
	
	/**
	 * Sends every contract id in one request under contractList. Each id is appended as
	 * &contractList=<id>, then the first 14 characters (4+10, the length of one &contractList=
	 * prefix) are cut, so ids A and B give A&contractList=B as the stored value.
	 */
	@Override
	public void registerForNotifications (List <String> contractIds, String token, String language) throws CobraNetworkException
	{
		HashMap <String,String> params = new HashMap <String,String>();
		params.put("token", token);
		params.put("address","CONNECTED_CAR");
		params.put("type","GOOGLE");
		params.put("info",Build.MANUFACTURER + " " + Build.MODEL);
		params.put("language",language);
		
		String contractIdsParam = "";
		
		for (String s:contractIds)
		{
			contractIdsParam = contractIdsParam+"&contractList="+ s;
			
		}
		contractIdsParam = contractIdsParam.substring(4+10);
		
		params.put("contractList",contractIdsParam); //first is always contractList (not contractList1!!)
		doServerRequest("POST", "pushNotificationId/contracts", params);
	}
	
	/**
	 * Creates a configuration from label, isSelected and each property as its own form field keyed
	 * by the property key, then returns the device's configuration list from the reply, or null
	 * for an empty reply. A null config is rejected with -3000 before any call.
	 */
	@Override
	public List <Configuration> addConfiguration (String deviceId, Configuration newConfig) throws CobraNetworkException
	{
		if (newConfig == null)
			throw new CobraNetworkException(-3000, "Invalid data", null);
		
		HashMap <String,String> params = new HashMap <String,String>();
		params.put("label", newConfig.label);
		params.put("isSelected",""+newConfig.isSelected);
		
		for (Property p:newConfig.propertyList.properties)
			params.put(p.key, p.value);
		
		JSONObject servAns = doServerRequest("POST", "device/"+deviceId+"/configuration/create", params);
		if (servAns!=null)
		{
			//parse config list 
			JSONArray conArray = servAns.optJSONArray("configuration");
			List<Configuration> configList  = new Vector <Configuration>();
			for (int i=0;i<conArray.length();i++)
			{
				JSONObject item = conArray.optJSONObject(i);				
				Configuration cfg = serverLib.gson.fromJson(item.toString(), Configuration.class);	
				configList.add(cfg);
			}				
			return configList;
		}		
		return null;
		
	}
	
	/**
	 * Same as addConfiguration but also sends isActivated and targets configuration/update/<id>; a
	 * null config is not checked here.
	 */
	@Override
	public List <Configuration> updateConfiguration (String deviceId, Configuration updatedConfig) throws CobraNetworkException
	{
		HashMap <String,String> params = new HashMap <String,String>();
		params.put("label", updatedConfig.label);
		params.put("isSelected",""+updatedConfig.isSelected);
		params.put("isActivated", ""+updatedConfig.isActivated);
		for (Property p:updatedConfig.propertyList.properties)
			params.put(p.key, p.value);
		
		JSONObject servAns = doServerRequest("POST", "device/"+deviceId+"/configuration/update/"+updatedConfig.id, params);
		if (servAns!=null)
		{
			//parse config list 
			JSONArray conArray = servAns.optJSONArray("configuration");
			List<Configuration> configList  = new Vector <Configuration>();
			for (int i=0;i<conArray.length();i++)
			{
				JSONObject item = conArray.optJSONObject(i);				
				Configuration cfg = serverLib.gson.fromJson(item.toString(), Configuration.class);	
				configList.add(cfg);
			}				
			return configList;
		}		
		return null;
		
	}
	
	/**
	 * Deletes one configuration and returns the remaining list from the reply, or null when the
	 * body is empty.
	 */
	@Override
	public List <Configuration> deleteConfiguration (String deviceId, int configId) throws CobraNetworkException
	{
		JSONObject servAns = doServerRequest("DELETE", "device/"+deviceId+"/configuration/"+configId, null);
		if (servAns!=null)
		{
			//parse config list 
			JSONArray conArray = servAns.optJSONArray("configuration");
			List<Configuration> configList  = new Vector <Configuration>();
			for (int i=0;i<conArray.length();i++)
			{
				JSONObject item = conArray.optJSONObject(i);				
				Configuration cfg = serverLib.gson.fromJson(item.toString(), Configuration.class);	
				configList.add(cfg);
			}				
			return configList;
		}		
		return null;
	}
	
	/**
	 * Requests a lost-password action on the main server; the security answers are sent only when
	 * both are given, and the raw reply is returned, null for an empty body.
	 */
	@Override
	public JSONObject forgotPassword (String locale, String user, String answer1, String answer2) throws CobraNetworkException
	{
		HashMap <String,String> params = new HashMap <String,String>();
		params.put("login", user);
		params.put("application","CONNECTED_CAR");
		params.put("locale",locale);
		if (answer1!=null && answer2!=null)
		{
			params.put("answer1", answer1);
			params.put("answer2", answer2);
		}
		JSONObject serverAns = doServerRequest("POST", "application/password/lost", params);
		return serverAns;
	}
	
	/**
	 * Calls the SMI forgotten password service.
	 */
	@Override
	public JSONObject forgotPasswordSMI(String lang, String user) throws CobraNetworkException
	{
		// Sends lang and username as a PUT form to SI_URL without user credentials. A failing
		// status becomes an exception from its code and body, and an OK body that is not JSON
		// becomes -2000.
		if (!serverLib.networkAvailable())
		{
			//network not available
			throw new CobraNetworkException(-1, null, null);
		}
		
		HttpsRequest req = new HttpsRequest(serverLib.SI_URL+"forgottenPassword", "PUT");
		req.acceptCharset("UTF-8");
		req.header("apikey", serverLib.APIGEE_API_KEY);	
		req.header("User-Agent", prepareUserAgentHTTPHeader());
		req.accept("application/json");	
		
		req.connectTimeout(60000);
		req.readTimeout(60000);
		
		req.form("lang",lang);
		req.form("username", user);
		
		if (!req.ok())
		{
			String responseBody = req.body();
			throw CobraNetworkException.buildFromException(req.code(),null,responseBody);
		}
		else
		{
			String res = req.body();
			JSONObject serverAns=null;
			try
			{
				serverAns = new JSONObject(res);
			}
			catch (JSONException e)
			{
				throw CobraNetworkException.buildFromException(-2000, e, null);
			}
			return serverAns;
		}				
	}

	/**
	 * Calls the Forgot Password IAM method.
	 */
	private JSONObject forgotPasswordAuth(String lang, String user) throws CobraNetworkException
	{
		// Posts JSON with the user name and organization to the IAM forgot-password service; a
		// failing status becomes an exception from its code and body, and the parsed reply is
		// returned otherwise.
		if (!serverLib.networkAvailable())
		{
			//network not available
			throw new CobraNetworkException(-1, null, null);
		}
		HttpsRequest req = new HttpsRequest("https://test-api.telematics.example/iam/vfa/forgotpassword/v1", "POST");
		try
		{
			req.accept("application/json");
			req.acceptCharset("UTF-8").followRedirects(true);
			req.header("apikey", serverLib.APIGEE_API_KEY);
			req.header("User-Agent", prepareUserAgentHTTPHeader());
			req.contentType("application/json", "UTF-8");

			req.connectTimeout(60000);
			req.readTimeout(60000);
				
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("username", user);
			jsonObj.put("organization", serverLib.organization);
			req.send(jsonObj.toString());
			
			int code = req.code();
			
			if (!req.ok())
			{
				String responseBody = req.body();
				throw CobraNetworkException.buildFromException(code, null, responseBody);
			}
			else
			{
				String res = req.body();
				JSONObject respObj=null;
				try
				{
					respObj = new JSONObject(res);
				}
				catch (JSONException e)
				{
					throw CobraNetworkException.buildFromException(-2000, e, null);
				}
				return respObj;
			}							
		}
		catch (Exception e)
		{
			throw CobraNetworkException.buildFromException(req.code(),null, e.getMessage());
		}
	}
	
	/**
	 * Reads SMSCountAvailable as text and parses it in base 10. Returns null when the reply is
	 * empty, the field is missing or empty, or the text is no valid int; 3000000000, for instance,
	 * exceeds the int range.
	 */
	@Override
	public Integer getSMSCredit (String deviceId) throws CobraNetworkException
	{
		JSONObject serverAns = doServerRequest("GET", "device/"+deviceId+"/sms/credit", null);
		if (serverAns!=null)
		{
			String val = serverAns.optString("SMSCountAvailable",null);
			if (val!=null && val.length()>0)
			{
				try
				{
					return Integer.parseInt(val, 10);
				}
				catch (NumberFormatException e)
				{
					//overflow
					return null;
				}
				
			}
					
		}		
		return null;
	}
		

	/**
	 * Fetches the trip still in progress from the statistics API and builds Trip objects with
	 * start and stop positions and a time-ordered list of track points. Without useStatAPI no
	 * request is made and an empty list is returned.
	 */
	@Override
	public List<Trip> getIncompleteTripDetails(String ccn) throws CobraNetworkException
	{
		JSONObject tripsObj = null;

		boolean hz = serverLib.getUser().isHzValues();
		// forceHzKPI, when set, overrides the user's Hz flag; Hz selects JOU sampling and the
		// JOUData array, otherwise TRI and TRIData.
		if (serverLib.forceHzKPI != null)
			hz = serverLib.forceHzKPI;
		if (serverLib.useStatAPI)
		{
			tripsObj = doSMIRequestStatApi("GET", "incompleteTripDetails?ccn="+ccn+"&sampling="+(hz ? "JOU" : "TRI"), null);
			Logger.debug("new IncompleteTripDetails call:" + tripsObj);
		}
		List<Trip> trips = new ArrayList<Trip>();

		if (tripsObj == null) return trips;
		
		JSONArray tripsArr = serverLib.useStatAPI ? (hz ? tripsObj.optJSONArray("JOUData") : tripsObj.optJSONArray("TRIData")) : tripsObj.optJSONArray("result");
		if  (tripsArr != null && tripsArr.length() > 0) 
		{
			// Timestamps carry milliseconds and a literal Z and are read in UTC; the formatter is
			// created per call.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

			int jsonTripsLen = tripsArr.length();
			// A single entry with a null tripID means no trip is running, so an empty list is
			// returned.
			if (jsonTripsLen == 1 && tripsArr.optJSONObject(0).isNull("tripID"))
			{
				//return empty trips list
				return trips;
			}
			for (int k = 0; k < jsonTripsLen; k++)
			{
				try
				{
					JSONObject tripObj = tripsArr.optJSONObject(k);
					Trip trip = serverLib.gson.fromJson(tripObj.toString(), Trip.class);
					long tripId = tripObj.getLong("tripID");
					trip.setTripId(tripId);
					String startDateStr = tripObj.getString("start");
					Date startDate = formatter.parse(startDateStr);
					trip.setStartDate(startDate);
					trip.setStopDate(null);
					trip.setHasTrip(true);
					trip.setKpis(new ArrayList<KPI>());
					trip.setTripEvents(new ArrayList<TripEvent>());

					JSONArray pointsArr = serverLib.useStatAPI ? tripObj.optJSONArray("tripPoints") : tripObj.optJSONArray("trackPoints");
					int pointsArrLen = pointsArr != null ? pointsArr.length() : -1;
					double distanceKm = 0.0;
					for (int i = 0; i < pointsArrLen; i++)
					{
						TripEvent newTripEvent = new TripEvent();
						// Points are read from last to first, and i counts reads, not positions;
						// indexes are rebuilt after the sort below.
						JSONObject jsonTrackPoint = pointsArr.optJSONObject(pointsArrLen-1-i);
						if (jsonTrackPoint == null) break;
						String type = jsonTrackPoint.getString("eventType");
						// eventType D sets the trip start and A the stop. Without isGoodForMap, a
						// latitude or longitude whose integer part is 0 marks that position unfit
						// for the map.
						if (type.equals("D"))
						{
							trip.setStartLatitude(jsonTrackPoint.optDouble("latitude", 0));
							trip.setStartLongitude(jsonTrackPoint.optDouble("longitude", 0));

							if (jsonTrackPoint.has("isGoodForMap"))
							{
								trip.setStartPositionGoodForMap(jsonTrackPoint.optBoolean("isGoodForMap", true));
							}
							//if the properties do not exist, could still have 0-0 position in HD values
							else if ((int)trip.getStartLatitude()==0 || (int)trip.getStartLongitude() == 0)
								trip.setStartPositionGoodForMap(false);

						}
						type = jsonTrackPoint.getString("eventType");
						if (type.equals("A"))
						{
							trip.setStopLatitude(jsonTrackPoint.optDouble("latitude", 0));
							trip.setStopLongitude(jsonTrackPoint.optDouble("longitude", 0));
							trip.setStopLongitude(jsonTrackPoint.optDouble("longitude", 0));

							if (jsonTrackPoint.has("isGoodForMap"))
								trip.setStopPositionGoodForMap(jsonTrackPoint.optBoolean("isGoodForMap", true));
							else if ((int)trip.getStopLatitude()==0 || (int)trip.getStopLongitude() == 0)
								trip.setStopPositionGoodForMap(false);
						}

						double lat = jsonTrackPoint.optDouble("latitude", 0);
						double lon = jsonTrackPoint.optDouble("longitude", 0);

						String tripDateTime = jsonTrackPoint.optString("timestamp", null);
						if (tripDateTime!=null)
						{
							try {
								Date date = formatter.parse(tripDateTime);
								try{
									newTripEvent.setDateTime(date);
								}
								catch (Exception e) {}
							} catch (Exception e2) {}
						}

						// The distance step is added between this point and the previously added
						// one, skipping pairs whose earlier point has a zero coordinate.
						if (i>0 && trip.getTripEvents().get(i-1) != null)
						{
							TripEvent tep  = trip.getTripEvents().get(i-1);
							if (tep.getLatitude() != 0 && tep.getLongitude() != 0)
							{

								com.google.android.gms.maps.model.LatLng pos1 = new com.google.android.gms.maps.model.LatLng(lat, lon);
								com.google.android.gms.maps.model.LatLng pos2 = new com.google.android.gms.maps.model.LatLng(tep.getLatitude(), tep.getLongitude());
								double distMeters = SphericalUtil.computeDistanceBetween(pos1, pos2);

								distanceKm += distMeters;
							}
						}

						newTripEvent.setLatitude(lat);
						newTripEvent.setLongitude(lon);
						newTripEvent.setTripIndex(i);
						trip.getTripEvents().add(newTripEvent);
					}

					trip.setDistance(distanceKm);

					// Sorting by timestamp places events without one ahead of dated ones.
					Collections.sort(trip.getTripEvents(), new Comparator<TripEvent>() {

						@Override
						public int compare(TripEvent lhs, TripEvent rhs) {
							// Do some null checks also
							if (lhs.getDateTime() == null) return -1;
							if (rhs.getDateTime() == null) return 1;
							return lhs.getDateTime().compareTo(rhs.getDateTime());
						}
					});

					//recalculate trip indexes
					for (int i = 0; i < trip.getTripEvents().size(); i++)
						trip.getTripEvents().get(i).setTripIndex(i);

					trips.add(trip);


				} catch (ParseException e)
				{
					// A trip that fails to parse is logged and skipped; the other trips are still
					// returned.
					Logger.error("MCC", e, "IncompleteTripDetails parse exception: %s", e.getMessage());
				} catch (JSONException e)
				{
					Logger.error("MCC", e, "IncompleteTripDetails JSON exception: %s", e.getMessage());
				}
			}
		}
		return trips;
	}
		
	
	/**
	 * Lists finished trips between startDate and endDate through getTripStatistics without a trip
	 * id. Reads JOUData or TRIData by the Hz setting from the statistics API, or result from the
	 * older API, and maps each entry into a Trip with distances, speeds, times, KPIs, overall
	 * score and track points.
	 */
	@Override
	public List <Trip> getSMITrips (String policyId,String lang,String startDate, String endDate) throws CobraNetworkException
	{ //{"JOUData":[{"tripID":42,"mileage":0.5,"duration":59,"start":"2015-07-21T14:30:31.436Z","end":"2015-07-21T14:32:52.916Z"}]}
		
		JSONObject tripsObj = getTripStatistics (policyId, lang, startDate, endDate,0); //no trip id
		List <Trip> trips = new ArrayList <Trip> ();
		
		if (tripsObj==null) return trips;
		
		JSONArray tripsArr = null;
		boolean hz = serverLib.getUser().isHzValues();
		if (serverLib.forceHzKPI != null)
			hz = serverLib.forceHzKPI;

		if (serverLib.useStatAPI)
		{
			if (hz)
			{
				tripsArr = tripsObj.optJSONArray("JOUData");
			}
			else
			{
				tripsArr = tripsObj.optJSONArray("TRIData");				
			}
		}
		else
			tripsArr = tripsObj.optJSONArray("result");
		
		if (tripsArr!=null && tripsArr.length()>0)
		{
			int jsonTripsLen = tripsArr.length();
			for (int i=0;i<jsonTripsLen;i++)
			{
				try {
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
					
					JSONObject tripObj = tripsArr.optJSONObject(i);
					Trip trip = serverLib.gson.fromJson(tripObj.toString(), Trip.class);
										
					String startDateStr = tripObj.getString("start");
					Date startDate1 = formatter.parse(startDateStr);
					
					String stopDateStr = tripObj.getString("end");
					Date stopDate1 = formatter.parse(stopDateStr);
					
					trip.setStartDate(startDate1);
					trip.setStopDate(stopDate1);
										
					// totalDistance 123 is stored as 1230.
					trip.setDistance(10*tripObj.optDouble("totalDistance", 0.0));//totalDistance is in decameters
					//read the other new fields
	    			trip.setEstimatedFuelConsumption(tripObj.optDouble("estimatedFuelConsumption", 0.0));
	    			trip.setMaxSpeedUrban(tripObj.optDouble("maxSpeedUrban", 0.0));
	    			trip.setMaxSpeedExtraUrban(tripObj.optDouble("maxSpeedExtraUrban", 0.0));
	    			trip.setMaxSpeedMotorway(tripObj.optDouble("maxSpeedMotorway", 0.0));
	    			trip.setTopSpeed(tripObj.optDouble("maxSpeedOverall", 0.0));
	    			
	    			// totalDrivenTime is truncated to int; when 0, running time falls back to end
	    			// minus start in whole seconds, so a 141,480 ms gap gives 141.
	    			trip.setRunningTime ((int) tripObj.optDouble("totalDrivenTime", 0));
	    			if (trip.getRunningTime()==0)
	    			{
	    				try
	    				{
	    					trip.setRunningTime((int)((stopDate1.getTime()-startDate1.getTime())/1000)); //seconds !
	    				}catch (Exception e) {Logger.debug("error setting trip duration");}
	    			}
	    			
	    			trip.setTotalIdleTime(tripObj.optDouble("totalIdleTime", 0));

	    			
	    			trip.setTotalDistanceNoGps(tripObj.optDouble("totalDistanceNoGps", 0));
	    			trip.setTotalDistanceUrban(tripObj.optDouble("totalDistanceUrban", 0));
	    			trip.setTotalDistanceExtraUrban(tripObj.optDouble("totalDistanceExtraUrban", 0));
	    			trip.setTotalDistanceMotorway(tripObj.optDouble("totalDistanceMotorway", 0));
								
					trip.setTripId(tripObj.getLong("tripID"));
					// The averageSpeed value Gson mapped from the entry is scaled by ten here, so
					// 4.2 becomes 42.
					trip.setAverageSpeed(trip.getAverageSpeed() * 10);
					
					trip.setHasTrip(true);
					trip.setKpis(new ArrayList <KPI>());
					
					//read trip optional KPIS, score					
					JSONArray kpiList = tripObj.optJSONArray("kpis");
					if (kpiList!=null)
					{
						int len = kpiList.length();
						for (int k=0;k<len;k++)
						{
							JSONObject kpiObj = kpiList.optJSONObject(k);
							if (kpiObj==null)
								break;
							KPI k1 = new KPI();							
							try
							{
								// Each KPI field is read under its capitalised key, with the
								// lowercase key as fallback and 0 for missing numbers. A null
								// entry ends the KPI loop, and a KPI equal to one already added is
								// not added again.
								String val = kpiObj.optString("Code", kpiObj.optString("code",null));
								if (val!=null)
									k1.setCode(val);
								val = kpiObj.optString("Name", kpiObj.optString("name",null));
								if (val!=null)
									k1.setName(val);
								k1.setValue(kpiObj.optInt("Value", kpiObj.optInt("value")));
								k1.setMaxScore(kpiObj.optInt("MaxScore", kpiObj.optInt("maxScore")));
								k1.setScoreDesc(kpiObj.optString("scoreDesc",null));
								if (!trip.getKpis().contains(k1))
									trip.getKpis().add(k1);
							}
							catch (Exception e)
							{}
						}
					}					
					// An empty OverallScore is set first so the trip keeps one when the score
					// object is missing or cannot be read.
					trip.setOverallScore (new OverallScore());
					JSONObject ovscore = tripObj.optJSONObject("overallScore");
					OverallScore os = new OverallScore();
					try
					{
						os.setScore(ovscore.optInt("Score",ovscore.getInt("score")));
						os.setMaxScore(ovscore.optInt("MaxScore", ovscore.getInt("maxScore")));
						String desc = ovscore.optString("ScoreDesc",ovscore.optString("scoreDesc", null));
						if (desc!=null)
							os.setScoreDesc(desc);
						trip.setOverallScore(os);
					}
					catch (Exception ex){}
										
					//GPS
					trip.setTripEvents(new ArrayList<TripEvent>());
					
					JSONArray pointsArr = null;
					if (serverLib.useStatAPI)
						pointsArr = tripObj.optJSONArray("tripPoints");
					else
						pointsArr = tripObj.optJSONArray("trackPoints");
					
					// -1 skips the loop entirely when there is no points array.
					int pointsArrLen = pointsArr!=null ? pointsArr.length() : -1;
					for (int jj = 0; jj < pointsArrLen; jj++) 
					{
						TripEvent newTripEvent = new TripEvent();
						JSONObject jsonTrackPoint = pointsArr.optJSONObject(jj);
						if (jsonTrackPoint == null)
							break;
						
						String type = jsonTrackPoint.getString("eventType");
						if (type.equals("D")) //startPos
						{
						
							trip.setStartLatitude(jsonTrackPoint.optDouble("latitude", 0));
							trip.setStartLongitude(jsonTrackPoint.optDouble("longitude", 0));		
														
							if (jsonTrackPoint.has("isGoodForMap"))
								trip.setStartPositionGoodForMap(jsonTrackPoint.optBoolean("isGoodForMap", true));
							//if the properties do not exist, could still have 0-0 position in HD values
							else if ((int)trip.getStartLatitude()==0 || (int)trip.getStartLongitude()==0)
								trip.setStartPositionGoodForMap(false);
						}
						type = jsonTrackPoint.getString("eventType");
						if (type.equals("A")) //stop pos
						{
							trip.setStopLatitude(jsonTrackPoint.optDouble("latitude", 0));
							trip.setStopLongitude(jsonTrackPoint.optDouble("longitude", 0));
							
							if (jsonTrackPoint.has("isGoodForMap"))
								trip.setStopPositionGoodForMap(jsonTrackPoint.optBoolean("isGoodForMap", true));
							else
							//if the properties do not exist, could still have 0-0 position in HD values
							if ((int)trip.getStopLatitude()==0 || (int)trip.getStopLongitude()==0)
								trip.setStopPositionGoodForMap(false);	
						}
						
						newTripEvent.setLatitude(jsonTrackPoint.optDouble("latitude", 0));
						newTripEvent.setLongitude(jsonTrackPoint.optDouble("longitude",0));
						// Unlike getIncompleteTripDetails, points keep reply order and each takes
						// its array position as index.
						newTripEvent.setTripIndex(jj);
						trip.getTripEvents().add(newTripEvent);
					}					
					
					trips.add(trip);
					
				} catch (ParseException | JSONException e){
					//skip trips that cannot be parsed
				}				
			}			
		}
		return trips;
	}
	
	/**
	 * Gets trip summaries for a device, all of them or, with a positive lastTripId, with that id
	 * added to the query; a zero or negative lastTripId returns null without calling. Trips with
	 * distance under 1.0 are left out.
	 */
	@Override
	public List<Trip> getDeviceTrips(String deviceId, Integer lastTripId) throws CobraNetworkException
	{
		String command = "device/"+deviceId+"/trips/summary?deviceId="+deviceId;
		if (lastTripId != null)
		{
			if (lastTripId>0)
			{
				command+="&lastTripId="+lastTripId;
			}
			else
			{
				return null;
			}
		}
		JSONObject tripsObj = doServerRequest("GET", command, null);
		JSONArray tripsArr = tripsObj.optJSONArray("trip");
		List <Trip> trips = new ArrayList <Trip> ();
		
		if (tripsArr!=null && tripsArr.length()>0)
		{
			int jsonTripsLen = tripsArr.length();
			for (int i=0;i<jsonTripsLen;i++)
			{
				JSONObject tripObj = tripsArr.optJSONObject(i);
				Trip trip = serverLib.gson.fromJson(tripObj.toString(), Trip.class);		
				
				if (trip.getDistance()<1.0) continue;
				
				trips.add(trip);
			}
		}
		
		return trips;
	}
	
	/**
	 * Requests trip summaries between two instants formatted in UTC as yyyy-MM-dd'T'HH:mm:ss and
	 * reads the first result object, which holds parallel arrays indexed by trip. Index i builds
	 * one Trip from the i-th element of every array, and tripIds fixes the count.
	 */
	@Override
	public List<Trip> getDeviceTripsAM(String deviceId, Date startDate, Date stopDate) throws CobraNetworkException
	{
		SimpleDateFormat formatterUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		formatterUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		String startDateStr = formatterUTC.format(startDate);
		String stopDateStr = formatterUTC.format(stopDate);
		
		String command = "device/"+deviceId+"/trips/summary/v2?from="+startDateStr+"&to="+stopDateStr;
		JSONObject tripsObj = doServerRequest("GET", command, null);
		JSONObject resultObj = tripsObj.optJSONArray("result").optJSONObject(0);
		
		JSONArray tripId_arr = resultObj.optJSONArray("tripIds");
		JSONArray departureGPSDates_arr = resultObj.optJSONArray("departureGPSDates");
		JSONArray arrivalGPSDates_arr = resultObj.optJSONArray("arrivalGPSDates");
		JSONArray departureGPSLatitudes_arr = resultObj.optJSONArray("departureGPSLatitudes");
		JSONArray departureGPSLongitudes_arr = resultObj.optJSONArray("departureGPSLongitudes");
		JSONArray arrivalGPSLatitudes_arr = resultObj.optJSONArray("arrivalGPSLatitudes");
		JSONArray arrivalGPSLongitudes_arr = resultObj.optJSONArray("arrivalGPSLongitudes");
		JSONArray runingTimes_arr = resultObj.optJSONArray("runningTimes");
		JSONArray distances_arr = resultObj.optJSONArray("distances");
		JSONArray hasTripTs_arr = resultObj.optJSONArray("hasTripTs");
		JSONArray maxSpeeds_arr = resultObj.optJSONArray("maxSpeeds");
		
		List <Trip> trips = new ArrayList <Trip> ();
		int jsonTripsLen = tripId_arr.length();
		
		for (int i=0;i<jsonTripsLen;i++)
		{			
			Trip trip = new Trip();
			trip.setDistance(distances_arr.optDouble(i));
			// hasTrip is true only for the exact text Y.
			trip.setHasTrip(hasTripTs_arr.optString(i).equals("Y"));
			trip.setRunningTime(runingTimes_arr.optInt(i));
			
			// Departure and arrival dates arrive as epoch milliseconds.
			trip.setStartDate(new Date(departureGPSDates_arr.optLong(i)));
			trip.setStartLatitude(departureGPSLatitudes_arr.optDouble(i));
			trip.setStartLongitude(departureGPSLongitudes_arr.optDouble(i));
			trip.setStopDate(new Date(arrivalGPSDates_arr.optLong(i)));
			trip.setStopLatitude(arrivalGPSLatitudes_arr.optDouble(i));
			trip.setStopLongitude(arrivalGPSLongitudes_arr.optDouble(i));
			trip.setTripId(tripId_arr.optLong(i));
			
			// A zero running time falls back to arrival minus departure in whole seconds.
			if (trip.getRunningTime()==0)
			{
				try
				{
					trip.setRunningTime((int)((trip.getStopDate().getTime()-trip.getStartDate().getTime())/1000));
				}
				catch (Exception e){Logger.debug("error setting trip duration");}
			}
			
			trip.setTopSpeed(maxSpeeds_arr.optDouble(i));
			
			//calculate average speed
			trip.setAverageSpeed(trip.getDistance()*3600/trip.getRunningTime());
			
			// Short trips are dropped only after all fields are computed.
			if (trip.getDistance()<1.0) continue;
			
			trips.add(trip);
			
		}		
		return trips;
	}
	
	
	/**
	 * Reads the location points of one trip and inserts each at the front, so the returned list is
	 * in reverse reply order.
	 */
	@Override
	public List <TripEvent> getTripDetails(String deviceId, int tripId) throws CobraNetworkException
	{
		String command =  "device/"+deviceId+"/trip/"+tripId;
		JSONObject tripsObj = doServerRequest("GET", command, null);
		JSONArray tripLocation = tripsObj.optJSONArray("location");
		
		
		List <TripEvent> trips = new ArrayList <TripEvent> ();
		
		if (tripLocation!=null && tripLocation.length()>0)
		{
			int jsonTripsLen = tripLocation.length();
			for (int i=0;i<jsonTripsLen;i++)
			{
				JSONObject tripObj = tripLocation.optJSONObject(i);
				TripEvent trip = serverLib.gson.fromJson(tripObj.toString(), TripEvent.class);		
				trips.add(0,trip); //add at first position
			}
		}
		return trips;
	}
	
	
	/**
	 * Get the first 'Not Delivered' Command from the system.
	 */
	@Override
	public ServerCommand getFirstCommand(String deviceId) throws CobraNetworkException
	{
		// Skips the call and returns null when networkTypeOk rejects the current connection; an
		// empty reply also gives null.
		if (!serverLib.networkTypeOk())
		{
			Logger.debug("Network type not ok, skip getFirstCommand");
			return null;
		}
		
		String urlPath = "device/"+deviceId+"/command/available";
		JSONObject cmd = doServerRequest("GET", urlPath, null);		
		if (cmd==null)
			return null;
		else
			return  serverLib.gson.fromJson(cmd.toString(), ServerCommand.class);			
	}
	
	/**
	 * Marks a command delivered with a PUT carrying the id both in the path and as commandId.
	 */
	@Override
	public void deleteServerCommand(String cmdId) throws CobraNetworkException
	{
		String urlPath = "command/"+cmdId+"/notification/delivered";
		HashMap <String,String> params = new HashMap <String,String>();
		params.put("commandId",cmdId);
		doServerRequest("PUT", urlPath, params);			
	}

	/**
	 * With useStatAPI the customer is looked up by URL-encoded user name through the statistics
	 * API, and any failure is wrapped as -10000; otherwise the older SI customer endpoint is asked
	 * with the language.
	 */
	@Override
	public JSONObject getSMICustomerInfos(String lang) throws CobraNetworkException
	{
		if (serverLib.useStatAPI)
		{
			try
			{
				return doSMIRequestStatApi("GET", "customer?customerUsername="+URLEncoder.encode(currentUser.getUser()),null);
			}
			catch (Exception e)
			{
				throw new CobraNetworkException(-10000, e.getLocalizedMessage(), e);
			}
		}

		return doSMIRequest("GET", "customer?lang="+lang,null);
	}
	
	/**
	 * The statistics API needs only the ccn; the older report also takes the language.
	 */
	@Override
	public JSONObject getMonthlyPolicyScores(String policyId, String lang) throws CobraNetworkException
	{
		if (serverLib.useStatAPI)
			return doSMIRequestStatApi("GET", "monthlyPolicyScores?ccn="+policyId,null);
		else
			return doSMIRequest("GET", "report/"+policyId+"/monthlyPolicyScores?lang="+lang,null); //old api

	}
	
	/**
	 * With useStatAPI, asks for twelve calendar months ending with the current one: the start is
	 * the first day of the month eleven months back at 00:00:00.000, the end the last day of the
	 * current month at 23:59:59.999. The older API takes only the language.
	 */
	@Override
	public JSONObject getMonthlyMileage(String policyId,String lang) throws CobraNetworkException
	{
		if (serverLib.useStatAPI)
		{	
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(new Date());
			calendar.set(GregorianCalendar.DATE, 1);
			calendar.set(GregorianCalendar.HOUR_OF_DAY, 23);
			calendar.set(GregorianCalendar.MINUTE, 59);
			calendar.set(GregorianCalendar.SECOND, 59);
			calendar.set(GregorianCalendar.MILLISECOND, 999);
			
			//last day of the current month
			calendar.add(GregorianCalendar.MONTH, 1);
			calendar.add(GregorianCalendar.DATE, -1);
			
			GregorianCalendar lastYearDate = new GregorianCalendar();
			lastYearDate.setTime(new Date());
			lastYearDate.set(GregorianCalendar.DATE, 1);
			lastYearDate.set(GregorianCalendar.HOUR_OF_DAY, 0);
			lastYearDate.set(GregorianCalendar.MINUTE, 0);
			lastYearDate.set(GregorianCalendar.SECOND, 0);
			lastYearDate.set(GregorianCalendar.MILLISECOND, 0);
			lastYearDate.add(GregorianCalendar.MONTH, -11);
			
			SimpleDateFormat formatterUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			
			return doSMIRequestStatApi("GET", "monthlyStatistics?ccn="+policyId+"&start="+formatterUTC.format(lastYearDate.getTime())+"&end="+formatterUTC.format(calendar.getTime()),null);
		}
		else
			return doSMIRequest("GET", "report/"+policyId+"/monthlyMileage?lang="+lang, null);
	}
	
	/**
	 * Weekly scores come from the older SI report only; no statistics API branch exists.
	 */
	@Override
	public JSONObject getWeeklyScore(String policyId,String lang) throws CobraNetworkException
	{
		return doSMIRequest("GET", "report/"+policyId+"/weeklyPolicyScores?lang="+lang,null);
	}
		
	/**
	 * Dates arrive as dd/MM/yyyy: substring(6) takes the year, 3 to 5 the month and 0 to 2 the
	 * day, so DD/MM/YYYY becomes YYYY-MM-DD. The range runs from T00:00:00.000Z on the start day
	 * to T23:59:59.999Z on the end day, colons URL-encoded as %3A.
	 */
	@Override
	public JSONObject getDailyMileage(String policyId,String lang, String startDate, String endDate) throws CobraNetworkException
	{
		if (serverLib.useStatAPI)
		{
			//From dd/MM/yyyy to yyyy-MM-dd
			String start = startDate.substring(6)+"-"+startDate.substring(3,5)+"-"+startDate.substring(0,2);
			String end = endDate.substring(6)+"-"+endDate.substring(3,5)+"-"+endDate.substring(0,2);
			return doSMIRequestStatApi("GET", "dailyMileage?ccn="+policyId+"&start="+start+"T00%3A00%3A00.000Z&end="+end+"T23%3A59%3A59.999Z",null);
		}
		else
			return doSMIRequest("GET", "report/"+policyId+"/dailyMileage?lang="+lang+"&start="+startDate+"&end="+endDate,null);
	}
	
	/**
	 * Same date conversion and routing as getDailyMileage, for the road-type-by-day-part report.
	 */
	@Override
	public JSONObject getRoadTypeDayPart(String policyId,String lang, String startDate, String endDate) throws CobraNetworkException
	{
		if (serverLib.useStatAPI)
		{
			//From dd/MM/yyyy to yyyy-MM-dd
			String start = startDate.substring(6)+"-"+startDate.substring(3,5)+"-"+startDate.substring(0,2);
			String end = endDate.substring(6)+"-"+endDate.substring(3,5)+"-"+endDate.substring(0,2);
			return doSMIRequestStatApi("GET", "roadTypeDayPart?ccn="+policyId+"&start="+start+"T00%3A00%3A00.000Z&end="+end+"T23%3A59%3A59.999Z",null);
		}
		else
		return doSMIRequest("GET", "report/"+policyId+"/roadTypeDayPart?lang="+lang+"&start="+startDate+"&end="+endDate, null);
	}
	
	/**
	 * Same date conversion and routing as getDailyMileage, for the road-type report.
	 */
	@Override
	public JSONObject getRoadType(String policyId,String lang, String startDate, String endDate) throws CobraNetworkException
	{
		if (serverLib.useStatAPI)
		{
			//From dd/MM/yyyy to yyyy-MM-dd
			String start = startDate.substring(6)+"-"+startDate.substring(3,5)+"-"+startDate.substring(0,2);
			String end = endDate.substring(6)+"-"+endDate.substring(3,5)+"-"+endDate.substring(0,2);
			return doSMIRequestStatApi("GET", "roadType?ccn="+policyId+"&start="+start+"T00%3A00%3A00.000Z&end="+end+"T23%3A59%3A59.999Z",null);
		}
		else
		return doSMIRequest("GET", "report/"+policyId+"/roadType?lang="+lang+"&start="+startDate+"&end="+endDate,null);
	}
	
	/**
	 * Same date conversion and routing as getDailyMileage, for the journey distribution report;
	 * the older API keeps dd/MM/yyyy.
	 */
	@Override
	public JSONObject getJourneyDistribution(String policyId,String lang, String startDate, String endDate) throws CobraNetworkException
	{
		if (serverLib.useStatAPI)
		{
			//From dd/MM/yyyy to yyyy-MM-dd
			String start = startDate.substring(6)+"-"+startDate.substring(3,5)+"-"+startDate.substring(0,2);
			String end = endDate.substring(6)+"-"+endDate.substring(3,5)+"-"+endDate.substring(0,2);
			return doSMIRequestStatApi("GET", "journeyDistribution?ccn="+policyId+"&start="+start+"T00%3A00%3A00.000Z&end="+end+"T23%3A59%3A59.999Z",null);
		}
		else
			return doSMIRequest("GET", "report/"+policyId+"/journeyDistribution?lang="+lang+"&start="+startDate+"&end="+endDate,null); // old API dd/MM/yyyy
	}
	
	/**
	 * Get trip statistics: running time, average speed, total distance for each trip between startDate and endDate. 
	 * If tripId is defined, fetch details (lat, lon, etc) for the trip identified by tripId.
	 */
	@Override
	public JSONObject getTripStatistics (String policyId,String lang, String startDate, String endDate, int tripId) throws CobraNetworkException
	{
		// The sampling expression reduces to JOU for Hz and TRI otherwise. The older API puts the
		// dates into startDateFrom and startDateTo with fixed times, and without a trip id filters
		// with eventType=DA.
		boolean hz =  serverLib.getUser().isHzValues();
		if (serverLib.forceHzKPI != null)
			hz = serverLib.forceHzKPI;
		
		if (serverLib.useStatAPI)
			return getTripStatisticsStatAPI(policyId, lang, startDate, endDate, tripId, hz);
		else
		if (tripId!=0)
			return doSMIRequest("GET", "report/"+policyId+"/tripStatistics?lang="+lang+"&startDateFrom="+startDate+"T00:00:00.000Z&startDateTo="+endDate+"T23:59:59.000Z&tripId="+tripId+"&sampling="+(!hz ? "TRI" : (hz ? "JOU":"TRI")), null); //tripid on old api is tripid !
		else
			return doSMIRequest("GET", "report/"+policyId+"/tripStatistics?lang="+lang+"&startDateFrom="+startDate+"T00:00:00.000Z&startDateTo="+endDate+"T23:59:59.000Z&eventType=DA&sampling="+(!hz ? "TRI" : (hz ? "JOU":"TRI")), null);
	}
	
	/**
	 * With a trip id the dates go unchanged into startDateFrom and startDateTo with ccn and lang;
	 * without one, start and end get the day's first and last millisecond appended.
	 */
	public JSONObject getTripStatisticsStatAPI (String policyId,String lang, String startDate, String endDate, int tripId, boolean hz) throws CobraNetworkException
	{
		if (tripId!=0)
			return doSMIRequestStatApi("GET", "tripStatistics?ccn="+policyId+"&lang="+lang+"&startDateFrom="+startDate+"&startDateTo="+endDate+"&tripId="+tripId+"&sampling="+(!hz ? "TRI" : (hz ? "JOU":"TRI")), null);
		else
			return doSMIRequestStatApi("GET", "tripStatistics?ccn="+policyId+"&start="+startDate+"T00:00:00.000Z&end="+endDate+"T23:59:59.999Z&sampling="+(!hz ? "TRI" : (hz ? "JOU":"TRI")), null);
	}
	
	/**
	 * Gets the HZ track for the selected trip, one page (limit, offset) at a time.
	 */
	@Override
	public JSONObject getTripTracks (String policyId,String lang, String startDate, String endDate, int tripId, int sampleGranularity, int limit, int offset) throws CobraNetworkException
	{
		// With useStatAPI the page request goes to getTripDetailsStatApi. Otherwise a granularity
		// below 60 asks the older tracks report for Hz tracks: 10 adds
		// &tracksHz=TRUE&sampleGranularityFilterSeconds=10, while 60 or more adds &tracksHz=FALSE.
		if (serverLib.useStatAPI)
			return getTripDetailsStatApi (policyId, lang, startDate, tripId, sampleGranularity, limit, offset);
		else
		{
			boolean hz = sampleGranularity<60;
			return doSMIRequest("GET", "report/tracks?ccn="+policyId+"&lang="+lang+"&startDateFrom="+startDate+"&startDateTo="+endDate+"&tripId="+tripId+"&limit="+limit+"&offset="+offset
					+ (hz ? "&tracksHz=TRUE&sampleGranularityFilterSeconds="+sampleGranularity : "&tracksHz=FALSE"), null);
		}	
	}

	private JSONObject getTripDetailsStatApi(String policyId, String lang, String startDate, int tripId, int sampleGranularity, int limit, int offset) throws CobraNetworkException
	{
		// Sampling is JOU only for a Hz user asking for a granularity below 60, and the
		// trip_details_additional_parametres string resource is appended as extra query text.
		return doSMIRequestStatApi("GET", "tripDetails?ccn="+policyId+"&start="+startDate+"&tripId="+tripId+"&offset="+offset+"&sampleGranularityFilter="+sampleGranularity+"&sampling="+((serverLib.getUser().isHzValues() && sampleGranularity<60) ? "JOU" : "TRI")+getAdditionalDataParameters(), null);
	}

	private String getAdditionalDataParameters()
	{
		return serverLib.ctx.getString(R.string.trip_details_additional_parametres);
	}

	/**
	 * Reads the trackPoints of each result entry returned by getTripStatistics for one trip and
	 * keeps the points with a usable position. Indexes count kept points only, so they stay
	 * contiguous after skipped ones.
	 */
	@Override
	public List<TripEvent> getSMITripDetails(String policyId, String lang, String startDate, String endDate, int tripId)
			throws CobraNetworkException
	{
		JSONObject tripsDetailsObj = getTripStatistics (policyId, lang, startDate, endDate,tripId);
		List <TripEvent> events = new ArrayList <TripEvent> ();
		
		if (tripsDetailsObj==null) return events;
		
		JSONArray tripsArr = tripsDetailsObj.optJSONArray("result");
		
		
		if (tripsArr!=null && tripsArr.length()>0)
		{
			int jsonTripsLen = tripsArr.length();
			for (int i=0;i<jsonTripsLen;i++)
			{
				try
				{
					JSONObject tripObj = tripsArr.optJSONObject(i);
					JSONArray pointsArr = tripObj.getJSONArray("trackPoints");
					
					int pointsArrLen = pointsArr.length();
					int goodIndex = 0;
					for (int jj = 0; jj < pointsArrLen; jj++) 
					{
						TripEvent newTripEvent = new TripEvent();
						JSONObject jsonTrackPoint = pointsArr.optJSONObject(jj);
						
						if (jsonTrackPoint == null)
							break;
						
						try
						{
							// A point with deltaGpsAccuracy below 100 is skipped; points without
							// the key are kept.
							if (jsonTrackPoint.has("deltaGpsAccuracy"))
							{
								try
								{
									if (jsonTrackPoint.optDouble("deltaGpsAccuracy",0)<100) continue;								
								}
								catch (Exception ex1)
								{
									Logger.error("TripEventError",ex1);
								}
							}
							
							newTripEvent.setLatitude(jsonTrackPoint.getDouble("latitude"));
							newTripEvent.setLongitude(jsonTrackPoint.getDouble("longitude"));
							
							// A zero latitude or longitude marks an unusable fix, so the point is
							// dropped without taking an index.
							if (newTripEvent.getLatitude() == 0 || newTripEvent.getLongitude() == 0)
								continue;
							
							newTripEvent.setTripIndex(goodIndex);
							newTripEvent.setDirection(jsonTrackPoint.getDouble("heading"));
						
							events.add(newTripEvent);
							goodIndex++;
						}
						catch (JSONException jse)
						{
							// A point missing latitude, longitude or heading ends the reading of
							// that trip's points; points already added stay.
							break;
						}
					}
				} catch (JSONException e){
				}
			}
		}
		
		return events;
	}

	/**
	 * Downloads a trip's track in pages of 5000 through getTripTracks, advancing offset by 5000
	 * while the reply carries a link value, and merges the kept points into tripevents. For Hz
	 * users on the statistics API the JOUData events go into mapevents. Each key is put only when
	 * non-empty, and a null page returns null for the whole call.
	 */
	@Override
	public HashMap<String, Object> getSMITripDetailsHertz(String policyId, String lang, String startDate, String endDate, int tripId, int sampleGranularity)
			throws CobraNetworkException
	{
		List<TripEvent> events = new ArrayList <> ();
		JSONArray mapEvents = new JSONArray();

		int offset = 0;
		boolean noMoreTracks = false;
		int goodIndex = 0;
		while (!noMoreTracks)
		{
			JSONObject jsonAnswer = getTripTracks(policyId, lang, startDate, endDate, tripId, sampleGranularity, 5000, offset);
			if (jsonAnswer == null) return null;

			// optString gives an empty string when link is absent, which ends paging after this
			// page has been processed.
			String link = jsonAnswer.optString("link");

			if (link.equals(""))
				noMoreTracks =  true;
			else offset+=5000;
			List<TripEvent> newevents = new ArrayList<>();

			JSONArray eventsArr;
			if (serverLib.useStatAPI)
			{
				if (serverLib.getUser().isHzValues())
				{
					eventsArr = jsonAnswer.optJSONArray("JOUData").optJSONObject(0).optJSONArray("tripPoints");
					JSONArray hzEvents = jsonAnswer.optJSONArray("JOUData").optJSONObject(0).optJSONArray("events");
					if (hzEvents != null && hzEvents.length() > 0)
					{
						for (int j = 0; j < hzEvents.length(); j++)
							mapEvents.put(hzEvents.optJSONObject(j));
					}
				}
				else
				{
					eventsArr = jsonAnswer.optJSONArray("TRIData").optJSONObject(0).optJSONArray("tripPoints");
				}
			}
			else
				eventsArr = jsonAnswer.optJSONArray("result");

			if (eventsArr!=null && eventsArr.length()>0)
			{
				int eventsArrLen = eventsArr.length();
				for (int jj = 0; jj < eventsArrLen; jj++)
				{
					try
					{
						JSONObject jsonEvent = eventsArr.optJSONObject(jj);
						TripEvent newTripEvent = new TripEvent();
						if (jsonEvent == null) break;

						if (jsonEvent.has("deltaGpsAccuracy"))
						{
							try
							{
								// -1000 is the fallback for a value that is not numeric; only
								// values strictly between -1000 and 100 skip the point, so an
								// unreadable accuracy keeps it.
								double deltaAccuracy = jsonEvent.optDouble("deltaGpsAccuracy",-1000);
								if (deltaAccuracy < 100 && deltaAccuracy > -1000) continue;
							}
							catch (Exception ex1)
							{
								Logger.error("TripDetailError",ex1);
							}
						}
						
						newTripEvent.setLatitude(jsonEvent.getDouble("latitude"));
						newTripEvent.setLongitude(jsonEvent.getDouble("longitude"));

						if (newTripEvent.getLatitude() == 0 || newTripEvent.getLongitude() == 0)
							continue;

						// goodIndex runs across pages, so indexes keep counting from the previous
						// page.
						newTripEvent.setTripIndex(goodIndex);
						newTripEvent.setDirection(jsonEvent.optDouble("heading"));
						goodIndex++;
						newevents.add(newTripEvent);
					}
					catch (JSONException jse)
					{
						// A point missing latitude or longitude is logged and skipped, and reading
						// continues with the next point.
						Logger.error("MCC", jse, "Error", new Object[0]);
					}
				}
			}
			events.addAll(newevents);
		}

		HashMap <String,Object> result = new HashMap <String,Object> ();
		if (!events.isEmpty())
			result.put("tripevents", events);
		if (mapEvents!=null && mapEvents.length()>0)
			result.put("mapevents", mapEvents);

		return result;
	}
	
	/**
	 * Posts the package name and ANDROID to the versioncheck path on SVR_URL's scheme and
	 * authority, dropping its path, and returns the parsed reply; any failure after the network
	 * check is logged and gives null.
	 */
	@Override
	public JSONObject getMinAppVersion() throws CobraNetworkException
	{
		if (!serverLib.networkAvailable())
		{
			throw CobraNetworkException.buildFromException(-1, null, null);
		}
		
		try
		{
			
			URL url = new URL(serverLib.SVR_URL);
			HttpsRequest req = HttpsRequest.post(url.getProtocol() + "://" + url.getAuthority() + "/dep/vfa/mcc/versioncheck/v1").followRedirects(true);
			req.header("apikey", serverLib.OBD_APIKEY);
			req.header("User-Agent", prepareUserAgentHTTPHeader());
			req.contentType("application/json;charset=UTF-8");
			
			JSONObject params = new JSONObject();
			params.put("applicationUID", serverLib.ctx.getPackageName());
			params.put("operatingSystem", "ANDROID");
			
			req.send(params.toString());
			
		
			String jsonAns = req.body();
			JSONObject ans = new JSONObject(jsonAns);
			return ans;			
		}
		catch (Exception e)
		{
			Logger.error("ServerLib", e,"Error checking app version", new Object[0]);
		}
		return null;
	}
	
	/**
	 * Builds a User-Agent of the form <package>/<versionName> (Build/0 / <VM version> Android
	 * <release>); pver stays 0. A package p at version 2.1 on VM 2.1.0 and Android 11 gives p/2.1
	 * (Build/0 / 2.1.0 Android 11). An empty release is written as 1.0, and a failed package
	 * lookup yields an empty string.
	 */
	private String prepareUserAgentHTTPHeader()
	{	
		String pkgName = "";
		String vers = "";
		int pver = 0;
        StringBuilder strbldr = new StringBuilder(64);
       
		try
		{
			PackageInfo info = serverLib.ctx.getPackageManager().getPackageInfo(serverLib.ctx.getPackageName(),
	                            0);
			pkgName = info.packageName;
			vers = info.versionName;

			strbldr.append(pkgName);
			
			strbldr.append("/"+vers);
			strbldr.append(" (");
			
			strbldr.append("Build/");
			strbldr.append(pver);        
	        strbldr.append(" / ");        

	        strbldr.append(System.getProperty("java.vm.version")); // Dalvik version
	        strbldr.append(" Android ");
	        String ver = Build.VERSION.RELEASE;
	        strbldr.append(ver.length()>0 ? ver : "1.0");
	        strbldr.append(")");
		}
		catch (Exception e)
		{
			Logger.error("Error: "+e);
		}

		return strbldr.toString();
        
	}

	/**
	 * Forgets the user and session locally only: no server call or token revocation is made, and
	 * the saved preferences are untouched, so the next request may log in again from them.
	 */
	@Override
	public void logoutUser()
	{
		currentUser = null;
		sessionId = null;	
	}
}
