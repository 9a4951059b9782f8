/*
 * Acts as one shared entry point for an OBD dongle. A single lazily created instance holds the
 * Android context, the active dongle and the current trip, and offers dongle bookkeeping, trip
 * queries, service control, firmware upload and bond-table access. configure must run first: it
 * stores the context that the preference, service, notification and broadcast calls use, and it
 * initializes the ActiveAndroid database behind the trip queries. Dongle records live in
 * SecurePreferences under fixed keys, and trips and their events are ActiveAndroid models.
 * Firmware upgrades and bond-table operations send memory read, write and erase telegrams through
 * the active dongle's sendCommand, and upgrades broadcast FirmwareUpgradeEvent progress while the
 * OTAP flag is set.
 */
package com.tordefen.mobile.cobraobdlibrary;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.NotificationCompat;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.tordefen.mobile.cobraobdlibrary.command.OBDCommandReply;
import com.tordefen.mobile.cobraobdlibrary.command.OBDEraseMemoryCommand;
import com.tordefen.mobile.cobraobdlibrary.command.OBDReadMemoryCommand;
import com.tordefen.mobile.cobraobdlibrary.command.OBDReadMemoryReply;
import com.tordefen.mobile.cobraobdlibrary.command.OBDWriteMemoryCommand;
import com.tordefen.mobile.cobraobdlibrary.command.OBDWriteMemoryReply;
import com.tordefen.mobile.cobraobdlibrary.device.CobraBluetoothDongle;
import com.tordefen.mobile.cobraobdlibrary.device.CobraOBDDevice;
import com.tordefen.mobile.cobraobdlibrary.models.Trip;
import com.tordefen.mobile.cobraobdlibrary.models.TripEvent;
import com.tordefen.mobile.cobraobdlibrary.utils.Format;
import com.tordefen.mobile.cobraobdlibrary.utils.Utils;
import com.tordefen.mobile.shared.logger.Logger;
import com.securepreferences.SecurePreferences;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * CobraOBDLibrary struttura dati del Library CobraOBD
 */
public class CobraOBDLibrary {

	/**
	 * Set by getInstance on its first call and returned unchanged on every later call.
	 */
	protected static CobraOBDLibrary _libraryInstance = null;

	/**
	 * Starts at 1 and is replaced only when configureCommProtocolVersion manages to persist a new
	 * value.
	 */
	public static int protocolVersion = 1;

	protected Context context;

	public static long realUtcTimeDelta = 0;

	/**
	 * The dongle that the upgrade and bond-table methods talk to; set through setActiveOBDDongle
	 * and cleared by removeDongles.
	 */
	protected CobraOBDDevice activeDongle;

	/**
	 * Guards configure so the context and database are set up only on the first call.
	 */
	protected boolean configured = false;

	private Trip currentTrip;

	CobraMainService mainService;

	boolean handlingCrash = false;

	private boolean configuringDongle = false;

	/**
	 * True between otapStarted and otapEnded; both upgrade methods set it before their first event
	 * and clear it in their finally blocks.
	 */
	private boolean otapInProgress = false;

	public static class ServiceIntervals {

		protected ServiceIntervals() {
		}

	}

	/**
	 * Only stored and returned by their accessors; the upgrade methods in this class do not read
	 * them.
	 */
	private boolean allowOtapUpdate = true;
	private boolean allowEROtapUpdate = true;

	private int currentCrashIndex = -1;

	protected CobraOBDLibrary() {

	}

	/**
	 * Singleton instance.
	 * 
	 * @return OBDLibrary instance
	 */
	public static CobraOBDLibrary getInstance() {
		// The first caller builds the instance, and later callers get the same object.
		if (_libraryInstance == null) {
			_libraryInstance = new CobraOBDLibrary();
		}
		return _libraryInstance;
	}

	public void removeDongles() {
		// Does nothing until configure has stored a context.
		if (context != null) {
			activeDongle = null;
			SecurePreferences prefs = new SecurePreferences(context);
			SecurePreferences.Editor edit = prefs.edit();
			edit.remove("defaultDongle");
			edit.remove("dongles");
			// The serial set is read from the stored preferences, which the pending removals do
			// not touch until commit, so every dongleinfos_<serial> entry is found and dropped
			// together with the set in one commit.
			Set<String> dongleSet = prefs.getStringSet("dongles_sn",
					new HashSet<String>());
			if (dongleSet != null && dongleSet.size() > 0) {
				for (String sn : dongleSet) {
					edit.remove("dongleinfos_" + sn);
				}
			}
			edit.remove("dongles_sn");
			edit.commit();

		}
	}
	
	public boolean addOBDDevice(String name, String address, int type,
			boolean isdefault) {
		// Needs the context stored by configure.
		SecurePreferences prefs = new SecurePreferences(context);
		SecurePreferences.Editor edit = prefs.edit();
		if (isdefault) {
			// The default dongle is kept as three fields joined by newlines, e.g. name Car,
			// address 00:11:22:33:44:55 and type 1; hasDefaultOBDDongleConfigured only checks that
			// this key exists.
			edit.putString("defaultDongle", name + "\n" + address + "\n" + type);
		}
		Set<String> dongleSet = prefs.getStringSet("dongles",
				new HashSet<String>());
		// Known dongles form a set of "type:address" strings, so adding the same pair twice leaves
		// one entry; the method returns false in either case.
		if (!dongleSet.contains(type + ":" + address)) {
			dongleSet.add(type + ":" + address);
		}
		edit.putStringSet("dongles", dongleSet);
		edit.commit();
		return false;
	}

	public JSONObject getDongleWithSerial(Context ctx, String serialNumber) {
		String sn = serialNumber;
		// Stored serials are keyed by at most 11 characters, so a 14-character serial such as
		// ABCDEFGHIJKLMN is looked up as ABCDEFGHIJK.
		if (serialNumber.length() > 11) {
			sn = serialNumber.substring(0, 11); // get always the first 11
												// characters of the id
		}
		SecurePreferences prefs = new SecurePreferences(ctx);
		Set<String> dongleSet = prefs.getStringSet("dongles_sn",
				new HashSet<String>());
		// Returns null when the serial is not in dongles_sn, when its info entry is missing, or
		// when the stored text is not valid JSON.
		if (dongleSet.contains(sn)) {
			String dongleInfos = prefs.getString("dongleinfos_" + sn, null);
			if (dongleInfos != null) {
				try {
					return new JSONObject(dongleInfos);
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	/**
	 * controlla l'esistenza di un dongle OBD
	 */
	public boolean hasDefaultOBDDongleConfigured(Context context) {
		SecurePreferences prefs = new SecurePreferences(context);
		String defDongle = prefs.getString("defaultDongle", null);
		return (defDongle != null);
	}

	/**
	 * Configure the communication protocol version
	 */
	public boolean configureCommProtocolVersion(int protocolVersion) {
        // Uses the stored context, so configure must have run.
        SecurePreferences pref = new SecurePreferences(context);
		SecurePreferences.Editor editor = pref.edit();
		editor.putInt("protocolVersion", protocolVersion);
		boolean result = editor.commit();
		// The static field changes only after a successful commit, so a failed write leaves the
		// in-memory version as it was.
		if (result)
            CobraOBDLibrary.protocolVersion = protocolVersion;
		return result;
	}
	
	/**
	 * Configura la libreria.
	 * @param ctx set context
     */
	public void configure(Context ctx) {

		// Only the first call has any effect: a later call with another context keeps the first
		// context and does not reinitialize the database.
		if (!configured) {
			Logger.debug("CobraOBDLibrary",
					"Initializing ActiveAndroid db:cobraobd.db V2");
			context = ctx;

			Configuration dbConfiguration = new Configuration.Builder(ctx)
					.setDatabaseName("cobraobd.db").setDatabaseVersion(2)
					.create();

			// Trips and trip events are ActiveAndroid models, so every query method below depends
			// on this initialization.
			ActiveAndroid.initialize(dbConfiguration);

			configured = true;
		}
	}

	/**
	 * Delete All trips
	 * 
	 * @return Number of deleted elements
	 */
	public int deleteAllTrips() {
		// Trips are removed first, then all events. The count is the size of the list that the
		// event delete returns, or 0 when that is null, and trips are not counted.
		new Delete().from(Trip.class).execute();
		List<TripEvent> deletedElements = new Delete().from(TripEvent.class)
				.execute();
		return deletedElements == null ? 0 : deletedElements.size();
	}

	/**
	 * get trips events
	 * 
	 * @param skip
	 *            number of records to skip
	 * @param maxResults
	 *            max number of returned records
	 * @return list of trips events
	 */
	public List<TripEvent> getTripEvents(int skip, int maxResults) {
		// Newest first by row Id. E.g. skip 20 with maxResults 10 yields the 21st to 30th newest
		// events.
		List<TripEvent> events = new Select().distinct()
				.from(TripEvent.class).orderBy("Id desc").offset(skip)
				.limit(maxResults).execute();
		return events;
	}

	/**
	 * get the trip record by id
	 * 
	 * @param tripId
	 *            Trip ID
	 * @param loadEvents
	 *            load Trip events
	 * @return Trip Object
	 */
	public Trip getTripRecord(int tripId, long startTimestamp,
			boolean loadEvents) {
		Trip trip = null;
		// A trip id can occur with several start times. Without a positive timestamp, the latest
		// start for that id is chosen; otherwise both id and start time must match.
		if (startTimestamp <= 0) {
			trip = new Select().from(Trip.class).where("trip_id=" + tripId)
					.orderBy("start_time desc").executeSingle();
		} else {
			trip = new Select()
					.from(Trip.class)
					.where("trip_id=" + tripId + " and start_time="
							+ startTimestamp).orderBy("start_time desc")
					.executeSingle();
		}

		// Events belong to a trip by both id and start time and are attached in record-index
		// order. With loadEvents false or no matching trip, the events are left unset.
		if (loadEvents && trip != null) {
			List<TripEvent> events = new Select()
					.from(TripEvent.class)
					.where("trip_id=" + trip.getTripID()
							+ " and trip_start_time="
							+ trip.getStartTimestamp()).orderBy("rec_index")
					.execute();
			trip.setTripEvents(events);
		}
		return trip;
	}

	/**
	 * Termina il viaggio
	 * 
	 * @param trip
	 *            Current Trip Object to terminate
	 * @return result of the operation
	 */
	public boolean terminateTrip(Trip trip) {
		boolean result = false;
		Logger.debug("OBDLibrary", "handling terminate trip");
		// An existing event of type A means the trip already has an arrival, so nothing is written
		// and false is returned.
		TripEvent arrEv = new Select()
				.from(TripEvent.class)
				.where("event_type='A' and trip_id=" + trip.getTripID()
						+ " and trip_start_time=" + trip.getStartTimestamp())
				.executeSingle();
		if (arrEv != null) {
			Logger.debug("OBDLibrary", "trip " + trip.getTripID()
					+ " already has an arrival event, no need to terminate it");
		} else {
			// The arrival is built from the event with the latest trip timestamp for this id and
			// start time.
			TripEvent lastEvent = new Select()
					.from(TripEvent.class)
					.where("trip_id=" + trip.getTripID()
							+ " and trip_start_time=" + trip.getStartTimestamp())
					.orderBy("trip_timestamp desc").executeSingle();
			if (lastEvent != null) {
				// Copies the last event's accumulated values, GPS readings, speeds and indexes,
				// changing only the type to A.
				TripEvent ev = new TripEvent();
				ev.setAccumulatedDistance(lastEvent.getAccumulatedDistance());
				ev.setAccumulatedTime(lastEvent.getAccumulatedTime());
				ev.setGpsAccuracy(lastEvent.getGpsAccuracy());
				ev.setGpsAltitude(lastEvent.getGpsAltitude());
				ev.setGpsFixTime(lastEvent.getGpsFixTime());
				ev.setGpsHeading(lastEvent.getGpsHeading());
				ev.setGpsLatitude(lastEvent.getGpsLatitude());
				ev.setGpsLongitude(lastEvent.getGpsLongitude());
				ev.setGpsOffset(lastEvent.getGpsOffset());
				ev.setGpsSatCount(lastEvent.getGpsSatCount());
				ev.setGpsSpeed(lastEvent.getGpsSpeed());
				ev.setGpsTripAccuracy(lastEvent.getGpsTripAccuracy());
				ev.setGpsTripAccuracyDelta(lastEvent.getGpsTripAccuracyDelta());
				ev.setIdleTime(lastEvent.getIdleTime());
				ev.setMaxSpeed(lastEvent.getMaxSpeed());
				ev.setMaxSpeedDelta(lastEvent.getMaxSpeedDelta());
				ev.setRecordIndex(lastEvent.getRecordIndex());
				ev.setTrip_timestamp(lastEvent.getTrip_timestamp());
				ev.setTripEventType("A");
				ev.setTripID(lastEvent.getTripID());
				ev.setTripStartTime(lastEvent.getTripStartTime());
				ev.save();
				// True is returned only on this path, after the new arrival has been saved.
				result = true;
			} else {
				Logger.error("OBDLibrary",
						"Cannot create an Arrival Event, no trip event found");
			}
		}
		return result;
	}

	/**
	 * Both interactive calls go through startService; the exit request also sets DO_NOT_START next
	 * to the false flag in the service's start intent.
	 */
	public void enterInteractiveMode() {
		Intent serviceIntent = new Intent(context, CobraMainService.class);
		serviceIntent.putExtra("EXTRA_INTERACTIVE", true);
		context.startService(serviceIntent);
		return;
	}

	public void exitInteractiveMode() {
		Intent serviceIntent = new Intent(context, CobraMainService.class);
		serviceIntent.putExtra("EXTRA_INTERACTIVE", false);
		serviceIntent.putExtra("DO_NOT_START", true);
		context.startService(serviceIntent);
		return;
	}

	public void startOBDService() {
		Intent serviceIntent = new Intent(context, CobraMainService.class);
		context.startService(serviceIntent);
		return;
	}

	/**
	 * START_ALWAYS is the only difference from startOBDService.
	 */
	public void startOBDServiceForPairing() {
		Intent serviceIntent = new Intent(context, CobraMainService.class);
		serviceIntent.putExtra("START_ALWAYS", true);
		context.startService(serviceIntent);
		return;
	}

	/**
	 * The forcekill extra rides on the intent passed to stopService.
	 */
	public void stopOBDService() {
		Intent serviceIntent = new Intent(context, CobraMainService.class);
		serviceIntent.putExtra("forcekill", true);
		context.stopService(serviceIntent);
		return;
	}

	public void setActiveOBDDongle(CobraOBDDevice dongle) {
		this.activeDongle = dongle;
	}

	public CobraBluetoothDongle createBluetoothDongleInstance(Context ctx,
			String macAddr, String devName) {
		CobraBluetoothDongle dongle = new CobraBluetoothDongle(ctx, devName,
				macAddr);
		return dongle;
	}

	public CobraOBDDevice getActiveDongle() {
		return this.activeDongle;
	}

	/**
	 * Get the Current Active Trip
	 * 
	 * @return current Trip object
	 */
	public Trip getCurrentTrip() {
		return currentTrip;
	}

	/**
	 * Set the current Trip Object
	 * 
	 * @param currentTrip
	 *            Trip object
	 */
	public void setCurrentTrip(Trip currentTrip) {
		this.currentTrip = currentTrip;
	}

	/**
	 * Perform OBD Firmware Upgrade
	 * 
	 * @param obd_app_version
	 *            obd application version
	 * @param sourceStream
	 *            Load the binary from stream
	 * @param startImmediately
	 *            start the upgrade immediately
	 * @param timeoutInMs
	 *            upgrade timeout in ms
	 * @return result code from the operation
	 */
	public int upgradeOBDFirmware(String obd_app_version,
			InputStream sourceStream, boolean startImmediately, long timeoutInMs) {
		// Requires configure for the context, and an active dongle, whose firmware version is read
		// before the try block.
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		int otapNotificationID = 0x1004;
		NotificationCompat.Builder otapNotification = null;

		// Marks the upgrade as running; the finally block clears the flag on every exit from the
		// try.
		this.otapStarted();

		// One event object is reused and republished at each step. It is type 1 here and type 2 in
		// the ER upgrade, and it carries the current and target versions.
		FirmwareUpgradeEvent fuEvent = new FirmwareUpgradeEvent(1, 
				activeDongle.getFirmwareVersion(), obd_app_version);
		fuEvent.setCurrentStep(1);
		this.publishFirmwareUpgradeEvent(fuEvent);

		try {
			long starttime = Utils.realDate().getTime();

			// notify user
			otapNotification = new NotificationCompat.Builder(context)
			        .setContentTitle(context.getString(R.string.obd_firmware_upgrade_title))
					.setContentText(context.getString(R.string.downloading_new_firmware))
					.setSmallIcon(R.drawable.red_notify).setAutoCancel(false);

			otapNotification.setContentText(context.getString(R.string.copying_new_firmware));
			mNotificationManager.notify(otapNotificationID,  otapNotification.build());

			// Stays 0 if the version is null, shorter than three characters or not numeric, and
			// the check below treats 0 like an old firmware.
			int fwV = 0;

			// the version number is taken from the last 3 digits
			try {
				String cvs = activeDongle.getFirmwareVersion();
				// Only the last three characters are parsed, e.g. a version ending in 305 gives
				// 305 and one ending in 312 gives 312.
				fwV = Integer.parseInt(
						cvs.substring(cvs.length() - 3, cvs.length()), 10);
			} catch (Exception ex) {

			}

			Logger.debug("OBDLibrary", "CurrentVersionNumber:" + fwV);

			int _flagsMemoryAddress = 0xF9000000;
			long _eraseMemoryAddress = 0xF9100000L;
			long _writeMemoryAddress = 0xF9100000L;

			// Versions up to 311, including a failed parse, first get the admin-mode write and
			// then use the alternate flag and erase addresses; the write address is the same in
			// both cases. E.g. 305 takes this branch and 312 does not.
			if (fwV <= 311) {
				// enter admin mode
				OBDWriteMemoryCommand wmc = new OBDWriteMemoryCommand(0xF0000000, 0x20, new byte[] {  });
				activeDongle.sendCommand(wmc.getBytes(), 5000, 1);
				Logger.debug("OBDLibrary", "entered admin mode");

				_flagsMemoryAddress = 0x80080000;
				_eraseMemoryAddress = 0x80000000;
			}

			// erase memory flags
			Logger.debug("OBDLibrary", "Erasing flag memory...");

			// Flag memory is erased before the image is written; the reply is not checked.
			OBDEraseMemoryCommand emc = new OBDEraseMemoryCommand(_flagsMemoryAddress, 0x01000);
			activeDongle.sendCommand(emc.getBytes(), 5000, 1);

			fuEvent.setCurrentStep(2);
			this.publishFirmwareUpgradeEvent(fuEvent);

			// Writes exactly 131072 bytes from the stream. A stream that ends earlier makes
			// writeFileToMemory throw, and the upgrade then ends with result 7.
			long crc = writeFileToMemory(activeDongle, sourceStream,
					131072, _eraseMemoryAddress, _writeMemoryAddress,
					fuEvent);

			byte[] startAddress = new byte[] {};
			// Three 4-byte writes at addresses four bytes apart, then a 1-byte write of 1 at a
			// fourth address, where the ER path writes 2. None of their replies are checked.
			OBDWriteMemoryCommand wmc = new OBDWriteMemoryCommand(-117440496,
					4, startAddress);
			activeDongle.sendCommand(wmc.getBytes(), 5000, 1);

			wmc = new OBDWriteMemoryCommand(-117440492, 4, new byte[] {});
			activeDongle.sendCommand(wmc.getBytes(), 5000, 1);

			wmc = new OBDWriteMemoryCommand(-117440488, 4, new byte[] {});
			activeDongle.sendCommand(wmc.getBytes(), 5000, 1);

			Logger.debug("OBDLibrary", "start,stop and crc");

			// Updating BIT-otap
			wmc = new OBDWriteMemoryCommand(-117440512, 1, new byte[] { 0x01 });
			activeDongle.sendCommand(wmc.getBytes(), 5000, 1);

			Logger.debug("OBDLibrary", "Update otap bit to 1");

			// Without startImmediately the image is left staged and the user is told to turn the
			// key off. With it, the device is reset and watched until it comes back.
			if (startImmediately) {
				Logger.debug("OBDLibrary", "Sending reset");
				// An empty command is what this class sends as a reset, here and in resetDongle.
				activeDongle.sendCommand(new byte[] {}, 1000, 1);
				otapNotification.setContentText(this.context.getString(R.string.flashing_new_firmware));
				mNotificationManager.notify(otapNotificationID, otapNotification.build());
				
				fuEvent.setCurrentStep(3);
				this.publishFirmwareUpgradeEvent(fuEvent);
				Logger.debug("OBDLibrary", "Waiting for device to upgrade itself");

				// Wait 1 minute for device to send update to firmware
				Thread.sleep(60 * 1000);

				// After a fixed 60-second wait, the connection is released and the cached version
				// cleared, so the loop below waits for a fresh version from the reconnected
				// device.
				activeDongle.releaseResources();
				activeDongle.setFirmwareVersion(null);
				Logger.debug("OBDLibrary", "Connection released");

				// firmware update could take a long time, check for timeout
				if (Utils.realDate().getTime() - starttime > timeoutInMs) {
					// errore: timeout
					throw new Exception("OTAP Timeout reached");
				}
				// The timeout counts from starttime, so the erase and write time is included. E.g.
				// with a 120000 ms timeout, the check after the 60-second wait passes only if
				// erase and write took under 60 seconds.
				Thread.sleep(30 * 1000);
				fuEvent.setCurrentStep(4);
				this.publishFirmwareUpgradeEvent(fuEvent);

				Logger.debug("OBDLibrary", "Waiting reconnect...");
				// Polls every 10 seconds until the dongle reports state 32 and a non-empty
				// firmware version. The thrown text contains Timeout, so the catch maps it to
				// result 11.
				while ((activeDongle.getState() != 32)
						|| activeDongle.getFirmwareVersion() == null
						|| activeDongle.getFirmwareVersion().length() == 0) {
					// reconnect could take a long time, check for timeout
					if (Utils.realDate().getTime() - starttime > timeoutInMs) {
						// errore: timeout
						throw new Exception("OTAP Timeout reached");
					}
					Thread.sleep(10 * 1000);
				}
				Logger.debug("OBDLibrary", "Device restarted...");
				otapNotification.setContentText(this.context.getString(R.string.verifying_new_firmware));
				mNotificationManager.notify(otapNotificationID,
						otapNotification.build());
				fuEvent.setCurrentStep(5);
				this.publishFirmwareUpgradeEvent(fuEvent);

				// Success needs the reported version to equal the requested one exactly; any
				// difference returns 10, after the finally block republishes the event.
				if (activeDongle.getFirmwareVersion().equals(obd_app_version)) {
					otapNotification.setContentText(this.context.getString(R.string.firmware_upgraded,
									activeDongle.getFirmwareVersion()));
					mNotificationManager.notify(otapNotificationID,
							otapNotification.build());
					fuEvent.setCurrentStep(6);
					fuEvent.setCompleted(true);
					fuEvent.setResultCode(0);
					this.publishFirmwareUpgradeEvent(fuEvent);
				} else {
					Logger.debug(
							"OBDLibrary",
							"Firmware check failed: "
									+ activeDongle.getFirmwareVersion()
									+ " != " + obd_app_version);
					otapNotification.setContentText(this.context.getString(R.string.firmware_not_installed));
					mNotificationManager.notify(otapNotificationID, otapNotification.build());

					fuEvent.setCurrentStep(6);
					fuEvent.setCompleted(true);
					fuEvent.setResultCode(10);
					this.publishFirmwareUpgradeEvent(fuEvent);
					return 10;
				}

				// A second reset, sent only after a verified upgrade; the method then returns 0
				// once the finally block has run.
				Logger.debug("OBDLibrary", "Sending reset");
				activeDongle.sendCommand(new byte[] {}, 1000, 1);

			} else {
				// Staged path: reports result 0 at once, since the device installs the image
				// later.
				otapNotification.setContentText(this.context.getString(R.string.firmware_ready_to_install, obd_app_version));
				otapNotification.setSubText(this.context.getString(R.string.turn_key_off));
				mNotificationManager.notify(otapNotificationID, otapNotification.build());

				fuEvent.setCurrentStep(6);
				fuEvent.setCompleted(true);
				fuEvent.setResultCode(0);
				this.publishFirmwareUpgradeEvent(fuEvent);

			}

		} catch (Exception e) {
			Logger.debug("OBDLibrary", "Failed to update firmware");
			// Only messages with Timeout after their first character count, e.g. "OTAP Timeout
			// reached" has it at index 5 and gives 11. Every other failure, including a null
			// message, gives 7.
			if (e.getMessage() != null && e.getMessage().indexOf("Timeout") > 0) {
				//notify user

				fuEvent.setCurrentStep(6);
				fuEvent.setCompleted(true);
				fuEvent.setResultCode(11);
				this.publishFirmwareUpgradeEvent(fuEvent);

				otapNotification.setContentText(this.context.getString(R.string.firmware_failed));
				mNotificationManager.notify(otapNotificationID, otapNotification.build());

				return 11;
			} else {

				fuEvent.setCurrentStep(6);
				fuEvent.setCompleted(true);
				fuEvent.setResultCode(7);
				this.publishFirmwareUpgradeEvent(fuEvent);

				otapNotification.setContentText(this.context.getString(R.string.firmware_failed));
				mNotificationManager.notify(otapNotificationID, otapNotification.build());

				return 7;
			}

		} finally {
			// Runs after every return above too, so listeners usually receive the completed step-6
			// event twice, and the OTAP flag is cleared even on failure.
			fuEvent.setCurrentStep(6);
			fuEvent.setCompleted(true);
			this.publishFirmwareUpgradeEvent(fuEvent);

			this.otapEnded();
		}
		// Reached after a verified upgrade or a staged one.
		return 0;
	}

	/**
	 * Perform ER Firmware Upgrade
	 * 
	 * @param er_app_version
	 *            ER application version
	 * @param sourceStream
	 *            InputStream to Firmware
	 * @param fileLength
	 *            firmware file size
	 * @param startImmediately
	 *            If true it start upgrade immediately
	 * @param timeoutInMs
	 *            upgrade timeout in ms
	 * @return result code
	 */
	public int upgradeERFirmware(String er_app_version,
			InputStream sourceStream, long fileLength,
			boolean startImmediately, long timeoutInMs) {

		// Same flow as upgradeOBDFirmware, but with its own notification id, event type 2, a fixed
		// 32768-byte image, no admin-mode step, 5-second polling and failure code 8 instead of 7.
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		int otapNotificationID = 0x1005;
		NotificationCompat.Builder otapNotification = null;

		this.otapStarted();
		FirmwareUpgradeEvent fuEvent = new FirmwareUpgradeEvent(2, 
				activeDongle.getERFirmwareVersion(), er_app_version);
		fuEvent.setCurrentStep(1);
		this.publishFirmwareUpgradeEvent(fuEvent);

		try {
			long starttime = Utils.realDate().getTime();

			// notify user
			otapNotification = new NotificationCompat.Builder(context)
					.setContentTitle(context.getString(R.string.er_fw_upgrade))
					.setContentText(context.getString(R.string.er_downloading))
					.setSmallIcon(R.drawable.red_notify).setAutoCancel(false);

			otapNotification.setContentText(context
					.getString(R.string.er_copying));
			mNotificationManager.notify(otapNotificationID,
					otapNotification.build());

			int fwV = 0;

			long _eraseMemoryAddress = 0xF9200000L;
			long _writeMemoryAddress = 0xF9200000L;

			try {
				// Dots are removed before parsing, e.g. 1.0.4 becomes 104; a null or non-numeric
				// version leaves 0.
				String cvs = activeDongle.getERFirmwareVersion().replace(".", "");
				fwV = Integer.parseInt(cvs, 10);
			} catch (Exception ex) {

			}

			Logger.debug("OBDLibrary", "CurrentVersionNumber:" + fwV);

			// erase memory (only flags)
			Logger.debug("OBDLibrary",
					context.getString(R.string.erasing_flash_memory));
			// Always erases flags at the address the OBD path uses for firmware above 311.
			OBDEraseMemoryCommand emc = new OBDEraseMemoryCommand(0xF9000000,
					0x01000);
			activeDongle.sendCommand(emc.getBytes(), 5000, 1);

			// pad the unread part of the buffer with 0xFF
			byte[] memBuffer = new byte[32768];
			// A single read may return fewer bytes, so reading continues into the rest of the
			// buffer until it is full or the stream ends. E.g. a 20000-byte file fills bytes 0 to
			// 19999 and the remaining 12768 become 0xFF; bytes past 32768 are never read.
			int br = sourceStream.read(memBuffer);
			int n;
			while (br > 0 && br < 32768 && (n = sourceStream.read(memBuffer, br, 32768 - br)) > 0)
				br += n;
			// An empty stream leaves br at -1, so this fill throws and the catch returns 8.
			Arrays.fill(memBuffer, br, 32768, (byte) 0xFF);
			ByteArrayInputStream bais = new ByteArrayInputStream(memBuffer);

			fuEvent.setCurrentStep(2);
			this.publishFirmwareUpgradeEvent(fuEvent);
			// The padded buffer gives writeFileToMemory exactly the 32768 bytes it is told to
			// write.
			long crc = writeFileToMemory(activeDongle, bais,
					32768, _eraseMemoryAddress,
					_writeMemoryAddress, fuEvent);

			byte[] startAddress = new byte[] { 0x00, 0x00, 0x00, 0x00 };
			// The same trio of 4-byte writes as the OBD path, at the next three addresses.
			OBDWriteMemoryCommand wmc = new OBDWriteMemoryCommand(-117440480,
					4, startAddress);
			activeDongle.sendCommand(wmc.getBytes(), 5000, 1);

			wmc = new OBDWriteMemoryCommand(-117440476, 4, new byte[] {});
			activeDongle.sendCommand(wmc.getBytes(), 5000, 1);

			wmc = new OBDWriteMemoryCommand(-117440472, 4, new byte[] {});
			activeDongle.sendCommand(wmc.getBytes(), 5000, 1);

			Logger.debug("OBDLibrary", "start,stop and crc");

			// Updating BIT-otap
			wmc = new OBDWriteMemoryCommand(-117440512, 1, new byte[] { 0x02 });
			// The otap byte gets 2 here and 1 in the OBD path, at the same address.
			activeDongle.sendCommand(wmc.getBytes(), 5000, 1);
			Logger.debug("OBDLibrary", "Update otap bit to 2");

			if (startImmediately) {
				Logger.debug("OBDLibrary", "Sending reset");
				activeDongle.sendCommand(new byte[] {}, 1000, 1);
				otapNotification.setContentText(context
						.getString(R.string.flashing_er_fw));
				mNotificationManager.notify(otapNotificationID,
						otapNotification.build());
				fuEvent.setCurrentStep(3);
				this.publishFirmwareUpgradeEvent(fuEvent);
				
				Logger.debug("OBDLibrary",
						"Waiting for device to upgrade itself");
				// Wait for device to send update to firmware
				Thread.sleep(60 * 1000);

				activeDongle.releaseResources();
				activeDongle.setERFirmwareVersion(null);
				Logger.debug("OBDLibrary", "Connection released");

				// firmware update could take a long time, check for timeout
				if (Utils.realDate().getTime() - starttime > timeoutInMs) {
					// errore: timeout
					throw new Exception("OTAP Timeout reached");
				}

				Thread.sleep(30 * 1000);
				fuEvent.setCurrentStep(4);
				this.publishFirmwareUpgradeEvent(fuEvent);

				Logger.debug("OBDLibrary", "Waiting reconnect...");
				// The same reconnect wait as the OBD path, but it checks the ER version and polls
				// every 5 seconds.
				while ((activeDongle.getState() != 32)
						|| activeDongle.getERFirmwareVersion() == null
						|| activeDongle.getERFirmwareVersion().length() == 0) {
					// reconnect could take a long time, check for timeout
					if (Utils.realDate().getTime() - starttime > timeoutInMs) {
						// errore: timeout
						throw new Exception("OTAP Timeout reached");
					}
					Thread.sleep(5 * 1000);  //wait 5 seconds
				}
				Logger.debug("OBDLibrary", "Device restarted...");
				fuEvent.setCurrentStep(5);
				this.publishFirmwareUpgradeEvent(fuEvent);
				otapNotification.setContentText(context
						.getString(R.string.verifying_er_fw));
				mNotificationManager.notify(otapNotificationID,
						otapNotification.build());

				String newERVersion = activeDongle.getERFirmwareVersion();
				Logger.debug("OBDLibrary", "Actual ER firmware version:"
						+ newERVersion);
				// Exact string comparison; on a mismatch result 10 is returned.
				if (!newERVersion.equals(er_app_version)) {
					otapNotification.setContentText(context
							.getString(R.string.er_fw_not_installed));
					mNotificationManager.notify(otapNotificationID,
							otapNotification.build());
					fuEvent.setCurrentStep(6);
					fuEvent.setResultCode(10);
					this.publishFirmwareUpgradeEvent(fuEvent);
					return 10;
				} else {
					otapNotification.setContentText(context.getString(
							R.string.er_upgraded, newERVersion));
					mNotificationManager.notify(otapNotificationID,
							otapNotification.build());
					fuEvent.setCurrentStep(6);
					fuEvent.setResultCode(0);
					this.publishFirmwareUpgradeEvent(fuEvent);
				}

				Logger.debug("OBDLibrary", "Sending reset");
				activeDongle.sendCommand(new byte[] {}, 1000, 1);

				return 0;
			} else {
				otapNotification.setContentText(context.getString(
						R.string.firmware_ready_to_install, er_app_version));
				otapNotification.setSubText(context
						.getString(R.string.turn_key_off));
				mNotificationManager.notify(otapNotificationID,
						otapNotification.build());
				fuEvent.setCurrentStep(6);
				fuEvent.setResultCode(0);
				this.publishFirmwareUpgradeEvent(fuEvent);
				return 0;
			}

		} catch (Exception e) {
			Logger.debug("OBDLibrary", "Failed to update firmware");

			// The same Timeout test as the OBD path; other failures give 8.
			if (e.getMessage() != null && e.getMessage().indexOf("Timeout") > 0) {
				// notify user
				fuEvent.setCurrentStep(6);
				fuEvent.setResultCode(11);
				this.publishFirmwareUpgradeEvent(fuEvent);
				otapNotification.setContentText(context
						.getString(R.string.er_firmware_failed));
				mNotificationManager.notify(otapNotificationID,
						otapNotification.build());
				
				return 11;
			} else {

				fuEvent.setCurrentStep(6);
				fuEvent.setResultCode(8);
				this.publishFirmwareUpgradeEvent(fuEvent);

				otapNotification.setContentText(context
						.getString(R.string.er_firmware_failed));
				mNotificationManager.notify(otapNotificationID,
						otapNotification.build());
				return 8;
			}

		} finally {
			// Republished on every exit, and the OTAP flag is cleared.
			fuEvent.setCurrentStep(6);
			this.publishFirmwareUpgradeEvent(fuEvent);

			this.otapEnded();
		}
	}

	/**
	 * Erases the target region, then streams totalLen bytes in 128-byte chunks as memory-write
	 * telegrams and returns the unsigned byte sum of everything written. Any erase, read or write
	 * failure closes the stream and throws with the byte count reached so far.
	 */
	private long writeFileToMemory(CobraOBDDevice device,
			InputStream sourceStream, long totalLen, long eraseAddr,
			long memAddress, FirmwareUpgradeEvent fuEvent) throws Exception {
		long crc = 0;

		BufferedInputStream bis = new BufferedInputStream(sourceStream);

		// The erase length is the total size but never below 0x1000: 32768 and 131072 are used as
		// they are, and a 2000-byte total would still erase 4096 bytes.
		int blockLen = (int) totalLen;
		if (blockLen < 0x01000)
			blockLen = 0x01000;

		OBDEraseMemoryCommand emc = new OBDEraseMemoryCommand(
				(int) (eraseAddr & 0xFFFFFFFF), blockLen);

		// A null reply means no answer to the erase, which aborts before any data is written.
		byte[] reply = device.sendCommand(emc.getBytes(), 5000, 1);

		if (reply == null) {
			bis.close();
			throw new Exception("Erase memory failed");
		}

		byte[] buffer = new byte[0x80];

		int totalBytesRead = 0;
		long currentMemAddress = memAddress;
		// The loop ends once the written count reaches totalLen. A stream that ends early makes
		// read return -1, which throws.
		while (totalBytesRead < totalLen) {
			int bytesRead = bis.read(buffer);
			if (bytesRead < 0) {
				bis.close();
				throw new Exception("read file failed, total bytes handled:"
						+ totalBytesRead);
			} else {
				byte[] memDataBuffer;
				// A short read is copied into an array of exactly bytesRead bytes, while a full
				// 128-byte chunk is passed as the shared buffer.
				if (bytesRead == 0x80)
					memDataBuffer = buffer;
				else {
					memDataBuffer = new byte[bytesRead];
					System.arraycopy(buffer, 0, memDataBuffer, 0, bytesRead);
				}

				// Bytes are added as unsigned values, e.g. 0xFF and 0x01 add 255 and 1.
				for (int i = 0; i < bytesRead; i++)
					crc += (buffer[i] & 0xFF);

				OBDWriteMemoryCommand wmc = new OBDWriteMemoryCommand(
						(int) (currentMemAddress & 0xFFFFFFFF), bytesRead,
						memDataBuffer);
				OBDWriteMemoryReply rmr = null;
				// Up to three attempts per chunk. A missing reply or a non-zero status clears
				// reply and retries, an exception also waits 500 ms first, and status 0 stops the
				// retries.
				for (int tryc = 0; tryc < 3; tryc++) {
					try {
						reply = device.sendCommand(wmc.getBytes(), 2000, 3);
						if (reply == null) {
							continue;
						} else {
							rmr = (OBDWriteMemoryReply) OBDCommandReply
									.buildFromTelegram(reply);
							if (rmr.getStatus() == 0)
								break;
							else
								reply = null;
						}
					} catch (Exception ex) {
						reply = null;
						Thread.sleep(500);
					}
				}

				// After three failed attempts reply is null, and the write aborts with the count
				// of bytes already confirmed.
				if (reply == null || rmr == null) {
					bis.close();
					throw new Exception("Write memory failed, total bytes handled:"
							+ totalBytesRead);
				} else if (rmr.getStatus() != 0) {
					bis.close();
					throw new Exception("Write memory failed, total bytes handled:"
							+ totalBytesRead);
				}

				// Address and count advance by the bytes actually sent, so the next chunk lands
				// right after this one.
				totalBytesRead += bytesRead;
				currentMemAddress += bytesRead;

				Logger.debug("OBDLibrary", "writing in progress, written:"
						+ totalBytesRead + " ->" + totalBytesRead * 100.0 / totalLen + "%");

				// Integer percent of totalLen, e.g. 65536 of 131072 gives 50. An event is
				// broadcast after every chunk, which makes 1024 broadcasts for a 131072-byte
				// image.
				int progress = (int) (totalBytesRead * 100.0 / totalLen);
				fuEvent.setProgress(progress);
				
				this.publishFirmwareUpgradeEvent(fuEvent);

			}
		}
		bis.close();

		Logger.debug("OBDLibrary", "Write completed!");

		return crc;
	}

	/**
	 * return the crash status.
	 * 
	 * @return true if handling crash
	 */
	public boolean isHandlingCrash() {
		return handlingCrash;
	}

	/**
	 * set crash status.
	 * 
	 * @param handlingCrash
	 *            crash status
	 */
	public void setHandlingCrash(boolean handlingCrash) {
		this.handlingCrash = handlingCrash;
	}

	/**
	 * get bonding table of the currently connected device. Throws if no
	 * connection is present or if the device does not support the cobra obd
	 * bonding table.
	 * 
	 * @throws CobraException
	 */
	public BondTable getCurrentDeviceBondTable() throws CobraException {
		BondTable bondTable = null;
		// Reading needs a Bluetooth dongle that is present and not in state 0. Null or state 0
		// gives 786440, and another dongle type gives 786441.
		if (activeDongle == null) {
			throw new CobraException(786440);
		}
		if (activeDongle.getState() == 0) {
			throw new CobraException(786440);
		}

		if (!(activeDongle instanceof CobraBluetoothDongle))
			throw new CobraException(786441);

		// Any failure below, including a CobraException from getBondTableDeviceEntry, is rewrapped
		// as code -3000 with the cause attached.
		try {
			bondTable = new BondTable();
			// The five device slots are read one after another, each through three read telegrams.
			for (int i = 0; i < 5; i++) {
				Logger.debug("OBDLibrary", "Reading bonding table device entry " + i);
				BondTableEntry entry = getBondTableDeviceEntry(i);
				bondTable.addDeviceEntry(entry);
				Logger.debug("OBDLibrary","bonded device " + i + "=" + entry);
			}
			// read obd bluetooth address
			Logger.debug("OBDLibrary", "Reading bonding table obd addr");
			// A separate 12-byte area is read and parsed with Format.parseString as the dongle's
			// own address.
			OBDReadMemoryCommand rmc = new OBDReadMemoryCommand(
					0xF8000F00, 12);
			byte[] reply = activeDongle.sendCommand(rmc.getBytes(), 5000, 3);
			Logger.debug("OBDLibrary", "obd addr reply:"
					+ Utils.byteArrayToString(reply));
			OBDReadMemoryReply rmr = (OBDReadMemoryReply) OBDCommandReply
					.buildFromTelegram(reply);
			byte[] data = rmr.getData();
			String obdAddr = Format.parseString(data);
			bondTable.setObdBTAddress(obdAddr);

			// read current connected index
			Logger.debug("OBDLibrary","Reading bonding table current connected index");
			rmc = new OBDReadMemoryCommand(0xF8000F0C, 1);
			reply = activeDongle.sendCommand(rmc.getBytes(), 5000, 3);
			Logger.debug("OBDLibrary","device index reply:" + Utils.byteArrayToString(reply));

			rmr = (OBDReadMemoryReply) OBDCommandReply.buildFromTelegram(reply);
			// The single byte is masked to 0..255, so a stored 0x80 becomes 128 rather than -128.
			bondTable.setCurrentConnectedIndex(rmr.getData()[0] & 0xFF);

			return bondTable;
		} catch (Exception e) {
			throw new CobraException(-3000, e);
		}

	}

	/**
	 * gets the bond table device entry at index
	 * 
	 * @param index
	 *            entry to be retrieved
	 * @return the read bond table entry
	 * @throws CobraException
	 */
	public BondTableEntry getBondTableDeviceEntry(int index)
			throws CobraException {
		if (activeDongle == null) {
			throw new CobraException(786440);
		}
		if (activeDongle.getState() == 0) {
			throw new CobraException(786440);
		}

		if (!(activeDongle instanceof CobraBluetoothDongle))
			throw new CobraException(786441);
		// Valid slots are 0 to 4; others are rejected with the same code as a wrong dongle type.
		if (index < 0 || index >= 5)
			throw new CobraException(786441);

		// The entry image is 32 bytes: name at 0, address at 16, flag byte at 28. Bytes 29 to 31
		// stay zero from the fill.
		byte[] bondTableDeviceData = new byte[32];

		Arrays.fill(bondTableDeviceData, (byte) 0);

		try {
			// Each slot lies 32 bytes apart from the table base, e.g. index 2 starts at
			// 0xF8000440.
			OBDReadMemoryCommand rmc = new OBDReadMemoryCommand(0xF8000400
					+ index * 32, 16);
			byte[] reply = activeDongle.sendCommand(rmc.getBytes(), 5000, 3);
			Logger.debug("OBDLibrary", "device " + index + " name reply:" + Utils.byteArrayToString(reply));
			OBDReadMemoryReply rmr = (OBDReadMemoryReply) OBDCommandReply
					.buildFromTelegram(reply);
			System.arraycopy(rmr.getData(), 0, bondTableDeviceData, 0x00, 16);

			rmc = new OBDReadMemoryCommand(0xF8000400 + index
					* 32 + 16, 12);
			reply = activeDongle.sendCommand(rmc.getBytes(), 5000, 3);
			Logger.debug("OBDLibrary", "device " + index + " obd addr reply:"+ Utils.byteArrayToString(reply));
			byte[] data = new byte[12];

			// The address bytes come straight from the raw reply starting at offset 8, not through
			// the reply parser. A shorter or null reply throws here and becomes -3000.
			System.arraycopy(reply, 8, data, 0, 12);
			System.arraycopy(data, 0, bondTableDeviceData, 0x10, 12);

			rmc = new OBDReadMemoryCommand(0xF8000400 + index
					* 32 + 28, 1);
			reply = activeDongle.sendCommand(rmc.getBytes(), 5000, 3);
			Logger.debug("OBDLibrary", "device " + index + " obd flags reply:"
					+ Utils.byteArrayToString(reply));

			rmr = (OBDReadMemoryReply) OBDCommandReply.buildFromTelegram(reply);
			System.arraycopy(rmr.getData(), 0, bondTableDeviceData, 0x1C, 1);

			// The entry is decoded from offset 0 of the assembled image.
			BondTableEntry deviceEntry = new BondTableEntry(
					bondTableDeviceData, 0);
			return deviceEntry;

		} catch (Exception e) {
			throw new CobraException(-3000, e);
		}

	}

	/**
	 * set bond table device entry for index, writing the device name and the
	 * flags of the given entry
	 * 
	 * @param deviceEntry
	 *            entry to be set (no other fields are sent to the pairing
	 *            table)
	 * @param index
	 *            index of bond table
	 * @throws CobraException
	 */
	public void updateBondingTableDeviceEntry(BondTableEntry deviceEntry,
			int index) throws CobraException {

		if (activeDongle == null) {
			throw new CobraException(786440);
		}
		// Writing demands state 32, which is stricter than the reads, since those reject only
		// state 0.
		if (activeDongle.getState() != 32) {
			throw new CobraException(786440);
		}

		if (!(activeDongle instanceof CobraBluetoothDongle))
			throw new CobraException(786441);
		if (deviceEntry == null)
			throw new CobraException(786441);
		if (index < 0 || index >= 5)
			throw new CobraException(786441);

		try {
			// The name is cut to 15 bytes, so the 16-byte field ends with at least one zero byte;
			// e.g. a 20-byte name keeps its first 15 bytes. If getDeviceName returns null, this
			// throws and becomes -3000.
			byte[] name = deviceEntry.getDeviceName().getBytes();
			byte[] nameArr = new byte[16];
			System.arraycopy(name, 0, nameArr, 0, Math.min(15, name.length));

			// name
			OBDWriteMemoryCommand wmc = new OBDWriteMemoryCommand(0xF8000400
					+ index * 32, 16, nameArr);

			byte[] reply = activeDongle.sendCommand(wmc.getBytes(), 5000, 3);
			if (reply == null)
				throw new Exception("Write failed");

			// Only the low 8 bits of the flags are sent, to offset 28 of the slot. The address
			// bytes at offset 16 are never written.
			byte[] flags = { (byte) (deviceEntry.getFlags() & 0xFF) };
			wmc = new OBDWriteMemoryCommand(
					0xF8000400 + index * 32 + 28, 1, flags);
			reply = activeDongle.sendCommand(wmc.getBytes(), 5000, 3);
			Logger.debug("OBDLibrary",
					"Write device flag reply:"
							+ Utils.byteArrayToString(reply));
			if (reply == null)
				throw new Exception("Write failed");

		} catch (Exception e) {
			throw new CobraException(-3000, e);
		}

	}

	/**
	 * Reset bonding table
	 * 
	 * @throws CobraException
	 */
	public void resetBondingTable() throws CobraException {

		if (activeDongle == null) {
			throw new CobraException(786440);
		}
		if (activeDongle.getState() != 32) {
			throw new CobraException(786440);
		}

		if (!(activeDongle instanceof CobraBluetoothDongle))
			throw new CobraException(786441);
		CobraBluetoothDongle dongle = (CobraBluetoothDongle) activeDongle;

		byte[] reply;
		try {
			// enter admin mode
			OBDWriteMemoryCommand wmc = new OBDWriteMemoryCommand(
					0xF0000000, 32, new byte[] {  });
			// The same admin-mode write that the OBD upgrade sends for older firmware; its reply
			// is ignored, and only the erase reply is checked.
			activeDongle.sendCommand(wmc.getBytes(), 5000, 1);

			// erase bonding table
			OBDEraseMemoryCommand eraseCommand = new OBDEraseMemoryCommand(
					0xF8000400, 0x01000);
			// Erases 0x1000 bytes from the table base, which covers all five 32-byte slots.
			reply = activeDongle.sendCommand(eraseCommand.getBytes(),
					5000, 3);

		} catch (Exception e) {
			throw new CobraException(-3000, e);
		}
		// A missing erase reply is reported as -3000 with no cause.
		if (reply == null) {
			throw new CobraException(-3000, null);
		}
	}

	/**
	 * reset the dongle
	 * 
	 * @throws CobraException
	 */
	public void resetDongle() throws CobraException {
		if (activeDongle == null) {
			throw new CobraException(786440);
		}
		if (activeDongle.getState() != 32) {
			throw new CobraException(786440);
		}

		if (!(activeDongle instanceof CobraBluetoothDongle))
			throw new CobraException(786441);
		try {
			// The empty command used as a reset in the upgrade flows; its reply is not checked.
			activeDongle.sendCommand(new byte[] {}, 1000, 1);
		} catch (Exception e) {
			throw new CobraException(-3000, e);
		}
	}

	/**
	 * returns whether the rule to use actual foreground service is enabled.
	 * 
	 * @return true if enabled.
	 */
	public boolean foregroundServiceEnabled() {
		SecurePreferences pref = new SecurePreferences(context);
		// Defaults to enabled when the preference was never written.
		return pref.getBoolean("foreground_service_enabled", true);
	}

	public boolean isConfiguringDongle() {
		return configuringDongle;
	}

	public void setConfiguringDongle(boolean configuringDongle) {
		this.configuringDongle = configuringDongle;
	}

	public void otapStarted() {
		otapInProgress = true;
	}

	public void otapEnded() {
		otapInProgress = false;
	}

	public boolean isOTAPinProgress() {
		return otapInProgress;
	}

	/**
	 * Each call broadcasts the event under a fixed action, so receivers registered for it get
	 * every step and progress update. It needs the context set by configure.
	 */
	public void publishFirmwareUpgradeEvent(FirmwareUpgradeEvent event) {
		Intent i = new Intent("com.tordefen.mobile.cobraobdlibrary.FIRMWARE_UPGRADE_EVENT");
		i.putExtra("EXTRA_FW_UPGRADE_EVENT", event);
		context.sendBroadcast(i);
	}

	public boolean isAllowOtapUpdate() {
		return allowOtapUpdate;
	}

	public void setAllowOtapUpdate(boolean allowOtapUpdate) {
		this.allowOtapUpdate = allowOtapUpdate;
	}

	public boolean isAllowEROtapUpdate() {
		return allowEROtapUpdate;
	}

	public void setAllowEROtapUpdate(boolean allowEROtapUpdate) {
		this.allowEROtapUpdate = allowEROtapUpdate;
	}

	public Context getContext() {
		return context;
	}

}
