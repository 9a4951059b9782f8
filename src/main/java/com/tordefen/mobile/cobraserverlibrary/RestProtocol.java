/*
 * Declares the back-end calls of the server library in one interface. They fall into groups:
 * contracts, device state and events; login, password and logout; device commands that answer with
 * a CommandStatus; stored device configurations; trips and trip points; and policy statistics
 * returned as raw JSONObject. Nearly all calls declare CobraNetworkException; deleteAccessToken
 * declares plain Exception, and getUnreadEvents, getReadEvents and logoutUser declare none.
 */
package com.tordefen.mobile.cobraserverlibrary;

import com.tordefen.mobile.cobraserverlibrary.models.CommandStatus;
import com.tordefen.mobile.cobraserverlibrary.models.Configuration;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.EventsList;
import com.tordefen.mobile.cobraserverlibrary.models.GPSPositionInfo;
import com.tordefen.mobile.cobraserverlibrary.models.GeoFence;
import com.tordefen.mobile.cobraserverlibrary.models.NotificationListItem;
import com.tordefen.mobile.cobraserverlibrary.models.ServerCommand;
import com.tordefen.mobile.cobraserverlibrary.models.Trip;
import com.tordefen.mobile.cobraserverlibrary.models.TripEvent;
import com.tordefen.mobile.cobraserverlibrary.models.User;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The calls the server library makes to the back-end; DefaultRestProtocolAdapter implements them.
 */
public interface RestProtocol
{
	/**
	 * Returns nothing, unlike loadUserContracts, so whatever it loads is not handed back by this
	 * call.
	 */
	void loadContractsAsync() throws CobraNetworkException;

	/**
	 * Declares plain Exception, so a caller that catches only CobraNetworkException will not
	 * compile against it.
	 */
	void deleteAccessToken() throws Exception;

	void enableNotifications(List<String> contractIds, String token) throws CobraNetworkException;

	void disableNotifications(List<String> contractIds, String token) throws CobraNetworkException;

	List<Contract> loadUserContracts(boolean withEvents, boolean saveUserOnCache) throws CobraNetworkException;

	/**
	 * Returns nothing, as does loadContractDetails; a result can only reach the caller through the
	 * objects passed in or by some other path.
	 */
	void loadDeviceStatus(Contract c) throws CobraNetworkException;

	void loadContractDetails(User user, Contract c) throws CobraNetworkException;

	List<Configuration> loadConfigurations(String deviceId) throws CobraNetworkException;

	EventsList loadDeviceEvents(Contract c, int lastNr) throws CobraNetworkException;

	User loginUser(String user, String pwd, boolean saveCredentials, String regToken) throws CobraNetworkException;

	boolean changePwd(String lang, String currentPwd, String newPwd) throws CobraNetworkException;

	/**
	 * Takes a list of ids with one flag for all of them; updateEventStatus does the same for a
	 * single id.
	 */
	void updateEventsStatus(List<String> eventIds, boolean toBeDeleted) throws CobraNetworkException;

	void updateEventStatus(String eventId, boolean toBeDeleted) throws CobraNetworkException;

	/**
	 * Like every set… method here, returns a CommandStatus; checkCommandStatus also returns one,
	 * from a command id given as text.
	 */
	CommandStatus setEngineLock(Contract c, boolean toBeEnabled) throws CobraNetworkException;

	/**
	 * Takes only the contract, while the garage, transport and protection modes each also take an
	 * end Date.
	 */
	CommandStatus setSpecialModes(Contract c) throws CobraNetworkException;

	CommandStatus setGarageMode(Contract c, Date endDate) throws CobraNetworkException;

	CommandStatus setTransportMode(Contract c, Date endDate) throws CobraNetworkException;

	CommandStatus setProtectionMode(Contract c, Date endDate) throws CobraNetworkException;

	CommandStatus checkCommandStatus(String cmdId) throws CobraNetworkException;

	GPSPositionInfo getLastDeviceGPSPosition(Contract c, boolean fromCmd, long timeoutMillis) throws CobraNetworkException;

	/**
	 * Declares no checked exception and returns an array, not a List, as getReadEvents also does.
	 */
	NotificationListItem[] getUnreadEvents(Contract contract);

	NotificationListItem[] getReadEvents(Contract contract);

	CommandStatus setSystemDisarmed(Contract c, boolean toBeEnabled) throws CobraNetworkException;

	CommandStatus setSystemArmed(Contract c, boolean toBeEnabled) throws CobraNetworkException;

	CommandStatus setDissuasionSequence(Contract c, boolean toBeEnabled) throws CobraNetworkException;

	CommandStatus setSpeedLimit(Contract c, double speed, int alertId) throws CobraNetworkException;

	CommandStatus setGeofence(Contract c, GeoFence geoFence) throws CobraNetworkException;

	void registerForNotifications(List<String> contractIds, String token, String language) throws CobraNetworkException;

	/**
	 * Add, update and delete each return a List<Configuration>, as loadConfigurations does for the
	 * same deviceId; delete names the entry by its int id.
	 */
	List<Configuration> addConfiguration(String deviceId, Configuration newConfig) throws CobraNetworkException;

	List<Configuration> updateConfiguration(String deviceId, Configuration updatedConfig) throws CobraNetworkException;

	List<Configuration> deleteConfiguration(String deviceId, int configId) throws CobraNetworkException;

	JSONObject forgotPassword(String locale, String user, String answer1, String answer2) throws CobraNetworkException;

	JSONObject forgotPasswordSMI(String lang, String user) throws CobraNetworkException;

	/**
	 * The result is a boxed Integer, so null is a possible value and unboxing it without a check
	 * would throw.
	 */
	Integer getSMSCredit(String deviceId) throws CobraNetworkException;

	List<Trip> getIncompleteTripDetails(String ccn) throws CobraNetworkException;

	/**
	 * Dates are passed as text here and in the policy calls below, while getDeviceTripsAM takes
	 * Date objects; the interface fixes no text format.
	 */
	List<Trip> getSMITrips(String policyId, String lang, String startDate, String endDate) throws CobraNetworkException;

	List<Trip> getDeviceTrips(String deviceId, Integer lastTripId) throws CobraNetworkException;

	List<Trip> getDeviceTripsAM(String deviceId, Date startDate, Date stopDate) throws CobraNetworkException;

	List<TripEvent> getTripDetails(String deviceId, int tripId) throws CobraNetworkException;

	ServerCommand getFirstCommand(String deviceId) throws CobraNetworkException;

	void deleteServerCommand(String cmdId) throws CobraNetworkException;

	/**
	 * The policy statistics come back as raw JSONObject, leaving all parsing to the caller.
	 */
	JSONObject getSMICustomerInfos(String lang) throws CobraNetworkException;

	JSONObject getMonthlyPolicyScores(String policyId, String lang) throws CobraNetworkException;

	JSONObject getMonthlyMileage(String policyId, String lang) throws CobraNetworkException;

	JSONObject getWeeklyScore(String policyId, String lang) throws CobraNetworkException;

	JSONObject getDailyMileage(String policyId, String lang, String startDate, String endDate) throws CobraNetworkException;

	JSONObject getRoadTypeDayPart(String policyId, String lang, String startDate, String endDate) throws CobraNetworkException;

	JSONObject getRoadType(String policyId, String lang, String startDate, String endDate) throws CobraNetworkException;

	JSONObject getJourneyDistribution(String policyId, String lang, String startDate, String endDate) throws CobraNetworkException;

	JSONObject getTripStatistics(String policyId, String lang, String startDate, String endDate, int tripId) throws CobraNetworkException;

	JSONObject getTripTracks(String policyId, String lang, String startDate, String endDate, int tripId, int sampleGranularity, int limit, int offset) throws CobraNetworkException;

	List<TripEvent> getSMITripDetails(String policyId, String lang, String startDate, String endDate, int tripId) throws CobraNetworkException;

	/**
	 * Returns a HashMap of String to Object, so callers must cast each value to the type they
	 * expect.
	 */
	HashMap<String, Object> getSMITripDetailsHertz(String policyId, String lang, String startDate, String endDate, int tripId, int sampleGranularity) throws CobraNetworkException;

	JSONObject getMinAppVersion() throws CobraNetworkException;

	void logoutUser();
}
