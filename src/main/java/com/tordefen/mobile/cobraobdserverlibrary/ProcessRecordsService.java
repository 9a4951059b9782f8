/*
 * Drains the locally stored device records that are not yet marked as sent, and turns each one
 * into shared parameter values plus an outgoing server event, alert or crash report.
 * onHandleIntent loads the unsent rows oldest first. It calls fillRecordParams to decode each
 * stored telegram into the static Params store, then dispatches by record type to
 * processTripRecord, processCrashRecord or a direct ComProtocol call. Params is one shared store,
 * so each record's values overwrite the previous record's, and the dispatch step relies on
 * fillRecordParams having already run for the same record. Crash handling also talks to the active
 * dongle, waits, and reports progress through broadcasts and main-thread toasts.
 */
package com.tordefen.mobile.cobraobdserverlibrary;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.tordefen.mobile.cobraobdlibrary.CobraOBDLibrary;
import com.tordefen.mobile.cobraobdlibrary.command.ERGetEventInfoCommand;
import com.tordefen.mobile.cobraobdlibrary.command.OBDCommandReply;
import com.tordefen.mobile.cobraobdlibrary.command.OBDGetRecordReply;
import com.tordefen.mobile.cobraobdlibrary.device.CobraOBDDevice;
import com.tordefen.mobile.cobraobdlibrary.er.EventRecorder;
import com.tordefen.mobile.cobraobdlibrary.gps.GPSManager;
import com.tordefen.mobile.cobraobdlibrary.gps.NavData;
import com.tordefen.mobile.cobraobdlibrary.models.Record;
import com.tordefen.mobile.cobraobdlibrary.models.Trip;
import com.tordefen.mobile.cobraobdlibrary.models.TripEvent;
import com.tordefen.mobile.cobraobdlibrary.utils.Format;
import com.tordefen.mobile.cobraobdlibrary.utils.Utils;
import com.tordefen.mobile.cobraobdserverlibrary.communication.server.ComProtocol;
import com.tordefen.mobile.cobraobdserverlibrary.params.Params;
import com.tordefen.mobile.shared.logger.Logger;

import java.util.Date;
import java.util.List;

/**
 * As an IntentService, each start request is handled on a single worker thread, one at a time, so
 * the sleeps and device I/O here do not block the UI thread.
 */
public class ProcessRecordsService extends IntentService {

	public ProcessRecordsService() {
		// The name passed to the superclass names that worker thread.
		super("CobraProcessRecordsService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ComProtocol comProtocol = CobraOBDServerLibrary.getInstance()
				.getComProtocol();
		// The id extra defaults to -1 when absent and is only logged. Every unsent record in
		// storage is processed, whichever record triggered this start.
		long recordId = intent.getLongExtra("EXTRA_RECORDID", -1);
		Logger.debug("ProcessRecordService",
				"----- ProcessRecordService ----- started with recordId:"
						+ recordId);
		try {
			// Selects rows whose sent flag is false in ascending Id order, so records are handled
			// in the order they were stored.
			List<Record> recordsToParse = new Select()
					.from(Record.class)
					.where("sent = ?", false)
					.orderBy("Id ASC")
					.execute();
			if (recordsToParse == null || recordsToParse.size() == 0) {
				Logger.debug("ProcessRecordService", "Found 0 records to be sent");
			} else {
				int numRec = recordsToParse.size();
				Logger.debug("ProcessRecordService", "Found " + numRec
						+ " records to be sent");

				for (Record r : recordsToParse) {
					// Pauses 100 ms before every record, so a batch of 20 records spends at least
					// two seconds sleeping.
					Thread.sleep(100);
					boolean recordProcessed = false;
					int recordType = r.getRecordType();
					int recordIndex = r.getRecordIndex();
					long recId = r.getId();
					Logger.debug("ProcessRecordService", "Process record "
							+ recId + ", type:" + recordType + ", index:"
							+ recordIndex);

					// Must come before the dispatch. The transmit calls below run only after
					// Params holds this record's values, and the trip handler overwrites some of
					// those values.
					fillRecordParams(r);

					switch (recordType) {

					// Types 0, 1 and 2 all go through the trip handler. That handler tells
					// departure, intermediate and arrival apart by the decoded trip event, not by
					// this number.
					case 0:
						processTripRecord(r);
						recordProcessed = true;
						break;
					case 1:
						processTripRecord(r);
						recordProcessed = true;
						break;
					case 2:
						processTripRecord(r);
						recordProcessed = true;
						break;
					// Types 3 and 9 send event codes 0 and 7, and type 4 sends alert 0, directly
					// with only the Params filled by fillRecordParams.
					case 3:
						Logger.debug("CobraOBD", "Ini event received");
						comProtocol
								.transmitEvent(0);
						recordProcessed = true;
						break;
					case 4:
						Logger.debug("CobraOBD", "Unpowered event received");
						comProtocol.transmitAlert(0);
						recordProcessed = true;
						break;
					case 5:
						processCrashRecord(r);
						recordProcessed = true;
						break;
					case 9:
						comProtocol
								.transmitEvent(7);
						recordProcessed = true;
						break;
					// Unknown types are still flagged as processed, so they are removed below
					// instead of being selected again on every run.
					default:
						Logger.error("ProcessRecordService",
								"Unknown record type:" + recordType);
						recordProcessed = true;
						break;
					}
					// A processed row is flagged sent, saved, then deleted from storage. If any
					// step above throws, the loop ends at the catch below. The current record and
					// the later ones keep sent false and are selected again on the next start.
					if (recordProcessed) {
						r.setSent(true);
						r.save();
						r.delete();
					}
				}
			}

		} catch (Exception e) {
			// Exceptions are logged and swallowed, so the service still ends normally and logs its
			// end line.
			Logger.error("ProcessRecordService", e, "Error processing records");
		}
		Logger.debug("ProcessRecordService", "----- ProcessRecordService ended -----");
	}

	/**
	 * Decodes the record's stored telegram as a get-record reply and writes each field into Params
	 * under its key, but only when the reply marks that field valid. Validity flags and format are
	 * always stored as integers. Every string key is first set to the empty string, so a field
	 * that is invalid in this record reports empty instead of keeping the previous record's value.
	 * Most numbers go through Format.intToString with 64; the trip id and trip record index use
	 * 16.
	 */
	public void fillRecordParams(Record record) throws Exception {
		OBDGetRecordReply recordReply = null;

		// create the object from blob

		recordReply = (OBDGetRecordReply) OBDCommandReply.buildFromTelegram(record.getRecord());


		Params.setInt("Am", (int) recordReply.getValidityFlags());

		Params.setInt("Al", recordReply.getFormat());

		Params.setString("An", "");
		Params.setString("Ao", "");
		Params.setString("Ap", "");
		Params.setString("Aq", "");
		Params.setString("Ar", "");
		Params.setString("As", "");
		Params.setString("At", "");
		Params.setString("Au", "");
		Params.setString("Av", "");
		Params.setString("Aw", "");
		Params.setString("Ax", "");
		Params.setString("Ay", "");
		Params.setString("Az", "");
		Params.setString("A0", "");
		Params.setString("A1", "");
		Params.setString("A2", "");
		Params.setString("A3", "");
		Params.setString("A4", "");
		Params.setString("A5", "");
		Params.setString("A6", "");
		Params.setString("A7", "");
		Params.setString("A8", "");
		Params.setString("A9", "");
		Params.setString("A*", "");
		Params.setString("BA", "");
		Params.setString("A-", "");
		Params.setString("Ak", "");

		if (recordReply.recordTypeIsValid()) {
			Params.setString("An",
					Format.intToString(recordReply.getRecordType(), 64));
		}

		if (recordReply.utcTimestampIsValid()) {
			Params.setString("Ao",
					Format.intToString(recordReply.getUtcTimestamp(), 64));
		}

		if (recordReply.obdStatusIsValid()) {
			Params.setString("Ap",
					Format.intToString(recordReply.getObdStatus(), 64));
		}

		if (recordReply.vehicleSpeedIsValid()) {
			Params.setString("Aq",
					Format.intToString(recordReply.getVehicleSpeed(), 64));
		}

		if (recordReply.vehicleMileageIsValid()) {
			Params.setString("Ar",
					Format.intToString(recordReply.getVehicleMileage(), 64));
		}

		if (recordReply.tripIdIsValid()) {
			Params.setString("As",
					Format.intToString(recordReply.getTripID(), 16));
		}

		if (recordReply.tripRecordIndexIsValid()) {
			Params.setString("At",
					Format.intToString(recordReply.getTripRecordIndex(), 16));
		}

		// The maximum speed is divided by 1.61 and rounded before encoding. For example, 100
		// becomes 62.11 and is stored as 62. The speed delta below is scaled the same way.
		if (recordReply.tripMaxSpeedIsValid()) {
			Params.setString(
					"Au",
					Format.intToString(
							Math.round(recordReply.getTripMaxSpeed() / 1.61f),
							64));
		}

		if (recordReply.crashIndexIsValid()) {
			Params.setString("Av",
					Format.intToString(recordReply.getCrashIndex(), 64));
		}

		if (recordReply.tripMaxSpeedDeltaIsValid()) {
			Params.setString("Aw", Format.intToString(Math.round(recordReply
					.getTripMaxSpeedDelta() / 1.61f), 64));
		}

		if (recordReply.tripIdleTimeIsValid()) {
			Params.setString("Ax",
					Format.intToString(recordReply.getTripIdleTime(), 64));
		}

		if (recordReply.vehicleTotalEngineOnTimeIsValid()) {
			Params.setString("Ay",
					Format.intToString(recordReply.getTripEngineOnTime(), 64));
		}

		if (recordReply.tripMileageIsValid()) {
			Params.setString("Az",
					Format.intToString(recordReply.getTripMileage(), 64));
		}

		if (recordReply.gpsCompactNavIsValid()) {
			Params.setString("A0", Format.byteArrayToStringBase64(recordReply
					.getCompactNavData()));
		}

		if (recordReply.drivingBehaviourCountersAreValid()) {
			// Each counter is masked with 0xffff to keep its low 16 bits as a non-negative value,
			// so a counter read as -1 is encoded as 65535. All ten counters share this single
			// validity check.
			Params.setString(
					"A1",
					Format.intToString(
							recordReply.getTripAcceleration1Counter() & 0xffff,
							64));
			Params.setString(
					"A2",
					Format.intToString(
							recordReply.getTripAcceleration2Counter() & 0xffff,
							64));
			Params.setString(
					"A3",
					Format.intToString(
							recordReply.getTripAcceleration3Counter() & 0xffff,
							64));
			Params.setString(
					"A4",
					Format.intToString(
							recordReply.getTripAcceleration4Counter() & 0xffff,
							64));
			Params.setString(
					"A5",
					Format.intToString(
							recordReply.getTripAcceleration5Counter() & 0xffff,
							64));
			Params.setString(
					"A6",
					Format.intToString(
							recordReply.getTripDeceleration1Counter() & 0xffff,
							64));
			Params.setString(
					"A7",
					Format.intToString(
							recordReply.getTripDeceleration2Counter() & 0xffff,
							64));
			Params.setString(
					"A8",
					Format.intToString(
							recordReply.getTripDeceleration3Counter() & 0xffff,
							64));
			Params.setString(
					"A9",
					Format.intToString(
							recordReply.getTripDeceleration4Counter() & 0xffff,
							64));
			Params.setString(
					"A*",
					Format.intToString(
							recordReply.getTripDeceleration5Counter() & 0xffff,
							64));
		}

		if (recordReply.ucTimestampIsValid()) {
			Params.setString("A-",
					Format.intToString(recordReply.getUc_timestamp(), 64));
		}

		// "Ak" gets the phone's current UTC time in ddMMyyHHmmss form, not the record's timestamp.
		// It is set only when the record's UTC timestamp is valid.
		if (recordReply.utcTimestampIsValid()) {
			Params.setString("Ak", Utils.getUTCTimeString("ddMMyyHHmmss"));
		}

		if (recordReply.disconnectionCounterIsValid()) {
			Params.setString("BA",
					Format.intToString(recordReply.getDisconnectionCounter(), 64));
		}

		// Logs the raw timestamp, its encoded "Ao" string, and that string decoded back with
		// b64StringToLong, so the encoding round trip shows in the log. When the timestamp was
		// invalid, "Ao" is empty here.
		Logger.debug("ProcessRecordsService",
				"Record timestamp:" + recordReply.getUtcTimestamp() + " -> "
						+ Params.getString("Ao") + " -> "
						+ Format.b64StringToLong(Params.getString("Ao")));

		Params.getAlias("BI");
		
	}

	/**
	 * Rebuilds the reply and resets the per-trip Params on a departure. It then builds a
	 * TripEvent, attaches a position, creates or updates the matching Trip, stores the event, and
	 * finally transmits an event code derived from the event type. Events that arrive in separate
	 * service runs are linked through CobraOBDLibrary's current trip.
	 */
	public void processTripRecord(Record record) throws Exception {
		OBDGetRecordReply recordReply = null;

		// create the object from blob
		recordReply = (OBDGetRecordReply) OBDCommandReply.buildFromTelegram(record.getRecord());

		int recType = record.getRecordType();

		Logger.debug("ProcessRecordService", "trip record data: max speed:"
				+ recordReply.getTripMaxSpeed());
		Logger.debug("ProcessRecordService", "trip record data:"
				+ Utils.byteArrayToString(recordReply.getObdrecordBytes()));

		Logger.debug("ProcessRecordService", "Record timestamp:"
				+ recordReply.getUtcTimestamp() + ", uc_timestamp:"
				+ recordReply.getUc_timestamp() + ", timestamp date="
				+ Utils.getUTCTimeFromDelta(recordReply.getUtcTimestamp())
				+ ", UC time date:"
				+ Utils.getUTCTimeFromDelta(recordReply.getUc_timestamp()));

		GPSManager gpsManager = GPSManager.getInstance();
		CobraOBDLibrary cobraLib = CobraOBDLibrary.getInstance();

		// trip departure record
		if (recType == 0) {

			recordReply.getTripID();
			recordReply.getVehicleMileage();
			recordReply.getUtcTimestamp();

			Params.setString("At",
					Format.intToString(recordReply.getTripRecordIndex(), 16));
			Params.setString("Az", Format.intToString(recordReply.getVehicleMileage(), 64)); // mileage
			Params.setString("Ax", Format.intToString(0, 64));
			Params.setString("Au", Format.intToString(0, 64));
			Params.setString("Aw", Format.intToString(0, 64));

			Params.setInt("YE", 0);
			Params.setInt("YD", 0);
			Params.setString("A*", Format.intToString(0, 64));
			Params.setString("A9", Format.intToString(0, 64));
			Params.setString("A8", Format.intToString(0, 64));
			Params.setString("A7", Format.intToString(0, 64));
			Params.setString("A6", Format.intToString(0, 64));
			Params.setString("A5", Format.intToString(0, 64));
			Params.setString("A4", Format.intToString(0, 64));
			Params.setString("A3", Format.intToString(0, 64));
			Params.setString("A2", Format.intToString(0, 64));
			Params.setString("A1", Format.intToString(0, 64));

			if (!gpsManager.isTracking()) {
				gpsManager.startTracking(1000, 0f);
			}
			gpsManager.resetCounters();

		}

		TripEvent tripEvent = new TripEvent();
		tripEvent.fillFromGetRecordReply(recordReply);

		Logger.debug(
				"ProcessRecordService",
				"trip event details=type "
						+ tripEvent.getTripEventType() + ", trip id: "
						+ tripEvent.getTripID() + ", record index "
						+ tripEvent.getRecordIndex() + ", accumulated distance: "
						+ tripEvent.getAccumulatedDistance()
						+ ", accumulated time: " + tripEvent.getAccumulatedTime());

		Logger.debug(
				"ProcessRecordService",
				"trip event speed:" + tripEvent.getMaxSpeed()
						+ ", utc is valid:"
						+ recordReply.utcTimestampIsValid());

		Logger.debug(
				"ProcessRecordService",
				"disconnection counter:" + recordReply.getDisconnectionCounter() + " " +
						recordReply.disconnectionCounterIsValid());

		NavData navData = new NavData(recordReply.getCompactNavData());
		Logger.debug("ProcessRecordService", "nav data returned:" + navData
				+ ", is nav data valid:" + recordReply.gpsCompactNavIsValid());

		// Looks up the phone's location history at the record's timestamp, after converting it
		// from the device's delta time to a Java time. A found location is preferred; otherwise
		// the record's own compact navigation data is used.
		GPSManager.LocationHistoricData recLoc = gpsManager
				.getLastlocationForTimestamp(Utils.getUTCTimeFromDelta(
						recordReply.getUtcTimestamp()).getTime());

		if (recLoc != null) {
			// timeDelta is only logged. The found location is used however far its time is from
			// the record's.
			long timeDelta = Math.abs(recordReply.getUtcTimestamp()
					- Utils.getDeltaFromUTCTime(recLoc.location.getTime()));
			Logger.debug("ProcessRecordService", "GPS timeDelta:" + timeDelta
					+ ", valid:" + gpsManager.isGpsValid() + ", precision: "
					+ recLoc.precision + ", numSat:" + recLoc.numSatellites);
			Logger.debug("ProcessRecordService", "APPEND GPS Value ("
					+ recLoc.location.getAccuracy() + "):"
					+ recLoc.location.getLatitude() + ", "
					+ recLoc.location.getLongitude());

			tripEvent.fillGPSData(recLoc.location, recLoc.numSatellites, recLoc.precision, recLoc.deltaPrecision);

		} else {
			tripEvent.fillGPSData(navData);
			Logger.debug("ProcessRecordService",
					"No valid GPS position found for record timestamp, filling with record gps data:"
							+ navData);
		}

		Logger.debug(
				"ProcessRecordService",
				"trip event gps fix time:"
						+ tripEvent.getGpsFixTime() + ", "
						+ new Date(tripEvent.getGpsFixTime()));

		Trip arrivalTrip = null;

		// Event type "D" always creates and saves a new Trip and makes it current, replacing any
		// trip that was still current.
		if ("D".equals(tripEvent
				.getTripEventType())) {

			Trip trip = new Trip();
			trip.setTripID(tripEvent.getTripID());
			trip.setStartLatitude(tripEvent.getGpsLatitude());
			trip.setStartLongitude(tripEvent.getGpsLongitude());
			trip.setStartTime(new Date(tripEvent.getTrip_timestamp()));

			trip.save();

			cobraLib.setCurrentTrip(trip);

			Logger.debug("ProcessRecordService", "Created new Trip record");

		} else if ("A".equals(tripEvent
				.getTripEventType())) {

			Trip trip = cobraLib.getCurrentTrip();
			
			// When the arrival belongs to the current trip, that trip is kept and updated.
			// Otherwise the trip is looked up by id in storage.
			if (trip != null && trip.getTripID() == tripEvent.getTripID()) {
				arrivalTrip = trip;
				Logger.debug("ProcessRecordService", "Arrival matches current trip");
			} else {
				trip = cobraLib.getTripRecord(tripEvent.getTripID(), 0, false);
				arrivalTrip = trip;
				Logger.debug("ProcessRecordService",
						"Trip record reloaded from db:" + trip);
			}
			
			if (trip != null) {
				// Average speed is accumulated distance times 360 divided by accumulated time, and
				// zero time gives 0 instead of a division by zero. For example, distance 500 and
				// time 1800 give 500 × 360 / 1800 = 100.
				trip.setAvgSpeed(tripEvent.getAccumulatedTime() == 0?0:tripEvent
						.getAccumulatedDistance() * 360 /(tripEvent
						.getAccumulatedTime()));
				trip.setEndLatitude(tripEvent.getGpsLatitude());
				trip.setEndLongitude(tripEvent.getGpsLongitude());
				trip.setEndTime(new Date(tripEvent.getTrip_timestamp()));
				trip.setMaxSpeed(tripEvent.getMaxSpeed());
				trip.setTotalDistance(tripEvent.getAccumulatedDistance());
				trip.setTotalTime(tripEvent.getAccumulatedTime());
				trip.save();
			} else {
				// With no trip found, the arrival event is still saved below, but it has no trip
				// to be attached to.
				Logger.error(
						"ProcessRecordService",
						"Trip record not found on arrival event with id:"
								+ tripEvent.getTripID() + ", start time:"
								+ tripEvent.getTripStartTime());
			}

		} else if ("t".equals(tripEvent
				.getTripEventType())) {

			Trip trip = cobraLib.getCurrentTrip();
			// When an intermediate "t" event's trip is not current, the trip is reloaded from
			// storage. If none is stored, it is recreated from this event's position and
			// timestamp, so later events of the same trip find it as current.
			if (trip == null || trip.getTripID() != tripEvent.getTripID()) {

				trip = cobraLib.getTripRecord(tripEvent.getTripID(), 0, false);
				Logger.debug("ProcessRecordService",
						"Trip record reloaded from db:" + trip);

				if (trip != null) {
					cobraLib.setCurrentTrip(trip);
				} else {
					trip = new Trip();
					trip.setTripID(tripEvent.getTripID());
					trip.setStartLatitude(tripEvent.getGpsLatitude());
					trip.setStartLongitude(tripEvent.getGpsLongitude());
					trip.setStartTime(new Date(tripEvent.getTrip_timestamp()));

					trip.save();

					cobraLib.setCurrentTrip(trip);

					Logger.debug("ProcessRecordService",
							"Partial trip recreated");
				}
			}

			// Intermediate events update the running totals but leave the end position and end
			// time alone; only an arrival sets those.
			if (trip != null) {
				trip.setAvgSpeed(tripEvent.getAccumulatedTime() == 0?0:tripEvent
						.getAccumulatedDistance() * 360 /(tripEvent
						.getAccumulatedTime()));
				trip.setMaxSpeed(tripEvent.getMaxSpeed());
				trip.setTotalDistance(tripEvent.getAccumulatedDistance());
				trip.setTotalTime(tripEvent.getAccumulatedTime());
				trip.save();

				Logger.debug("ProcessRecordService",
						"Updated Trip record with event data");
			}
		}

		// The event is saved whether or not any trip branch above matched.
		Long tripSaveResult = tripEvent.save();
		Logger.debug("ProcessRecordService",
				"Trip event saved with result:" + tripSaveResult);

		// An arrival is attached to the trip it updated above. Any other event is attached to
		// whatever trip is current after the branches above. That may be a trip from earlier
		// records when this event matched none of them.
		Trip trip = "A".equals(tripEvent.getTripEventType()) ? arrivalTrip
				: cobraLib.getCurrentTrip();
		if (trip != null) {
			trip.addTripEvent(tripEvent);
			Logger.debug("ProcessRecordService", "trip event added to trip record");
		}
		
		Logger.debug("CobraOBD", "TripEventReceived:" + tripEvent.getTripID()
				+ "-" + tripEvent.getTripEventType() + ", pos:"
				+ tripEvent.getGpsLatitude() + "," + tripEvent.getGpsLongitude()
				+ ", sat:" + tripEvent.getGpsSatCount() + ", acc:"
				+ tripEvent.getGpsAccuracy() + ", max speed:"
				+ tripEvent.getMaxSpeed() + ", gpsSpeed:"
				+ tripEvent.getGpsSpeed());

		// Maps the event type to the code sent to the server: "D" to 1, "A" to 2, "t" to 3, and
		// any other type to 0.
		int evType = 0;
		if ("D".equals(tripEvent
				.getTripEventType())) {
			evType = 1;
		} else if ("t".equals(tripEvent
				.getTripEventType())) {
			evType = 3;
		} else if ("A".equals(tripEvent
				.getTripEventType())) {
			evType = 2;
		}

		CobraOBDLibrary.getInstance().getActiveDongle()
				.getSN();

		// These writes replace values that fillRecordParams set from the raw record, so the
		// transmitted trip totals come from the TripEvent. Speeds are scaled by 1.61 and rounded
		// here too, for example 161 becomes 100.
		Params.setString("Az", Format.intToString(tripEvent.getAccumulatedDistance(), 64));
		Params.setString("Ax", Format.intToString(tripEvent.getIdleTime(), 64));
		Params.setString("Au", Format.intToString(Math.round(tripEvent.getMaxSpeed() / 1.61f), 64));
		Params.setString("Aw", Format.intToString(Math.round(tripEvent.getMaxSpeedDelta() / 1.61f), 64));
		Params.setInt("YD", (int) tripEvent.getGpsTripAccuracy());
		Params.setInt("YE", (int) tripEvent.getGpsTripAccuracyDelta());
		
        // The server library builds a GPS navigation string from the event. It is stored under
        // "BP" with the other values before the event is transmitted.
        String internalGPSNav = CobraOBDServerLibrary.getInstance().generateGPSNavFromTripEvent(tripEvent);
		
        Params.setString("BP", internalGPSNav);
        
        Logger.debug("ServerMainService", "internalGPSNav calculated="+internalGPSNav);

		CobraOBDServerLibrary.getInstance().getComProtocol()
				.transmitEvent(evType);
	}
	
	/**
	 * Handles a crash record only when bit 0 of the OBD status is set; otherwise it just logs. The
	 * crash path queries the dongle for event recorder info, fills the crash Params and broadcasts
	 * the crash. It then downloads the crash snapshot, waits until 35 seconds after the crash
	 * start time, builds the GPS crash picture and broadcasts it. The handling-crash flag is set
	 * for the whole path and cleared in finally, even when a step throws.
	 */
	public void processCrashRecord(Record record) throws Exception {
		OBDGetRecordReply recordReply = null;

		// create the object from blob
		recordReply = (OBDGetRecordReply) OBDCommandReply.buildFromTelegram(record.getRecord());

		record.getRecordType();
		GPSManager.getInstance();
		final CobraOBDLibrary cobraLib = CobraOBDLibrary.getInstance();
		final CobraOBDDevice activeDongle = cobraLib.getActiveDongle();

		// Example: status 0x05 has bit 0 set and is handled; status 0x04 does not and is
		// discarded.
		if ((recordReply.getObdStatus()&1) > 0) {

			try {
				//mark crash handling as in progress
				cobraLib.setHandlingCrash(true);

				//1st - get the ER record info
				Logger.debug("ProcessRecordsService", "Requesting ER record info");
				Params.setInt("BS", 0);
				ERGetEventInfoCommand eicmd = new ERGetEventInfoCommand(recordReply.getCrashIndex());
				Logger.debug("ProcessRecordsService", "GetEventInfoCommand:\n"+Utils.byteArrayToString(eicmd.getBytes()));
				byte[] er_reply = activeDongle.sendCommand(eicmd.getBytes(), 2000, 3);
				Logger.debug("ProcessRecordsService", "GetEventInforeply:\n"+Utils.byteArrayToString(er_reply));

				//2nd - Fill crash info
				Logger.debug("ProcessRecordsService", "ER record info received, fill crash info");
				EventRecorder crashRecorder = new EventRecorder(recordReply);     
				Params.reloadDefaultValue("BC", false, false, true);
				// The event-info reply from the dongle is passed in with the crash index, and the
				// result feeds both "BV" and "BC".
				EventRecorder.FillCrashEventInfoResultObject fillCrashEventInfoResult = crashRecorder.fillCrashEventInfo(recordReply.getCrashIndex(), er_reply);
				
				// Formats the values named Phi, Theta and Psi as zero-padded three-digit numbers,
				// the snapshot status as two hex digits, and then the current UTC time. For
				// example, 5, 12, 270 and status 26 give "005:012:270:1A:" followed by the time.
				Params.setString("BV", String.format("%03d:%03d:%03d:%02X:%s", 
						fillCrashEventInfoResult.P_iERCrashSnapShot_Phi, 
						fillCrashEventInfoResult.P_iERCrashSnapShot_Theta, 
						fillCrashEventInfoResult.P_iERCrashSnapShot_Psi,
						fillCrashEventInfoResult.snapshotStatus,
						Utils.getUTCTimeString("ddMMyyHHmmss")));

				Params.setString("BC", Format.byteArrayToStringBase64(fillCrashEventInfoResult.erCrashInfoData));

				//notify crash event
				notifyCrashEvent();

				//3rd - show a message indicating the creation of the crash log
				Handler h = new Handler(Looper.getMainLooper());

				h.post(new Runnable() {
					@Override
					public void run() {
						Toast t = Toast.makeText(getApplicationContext(), getString(R.string.creating_crash_log), Toast.LENGTH_LONG);
						t.show();						
					}
				});

				//4th get the crash picture data and store it in the params
				long crashT0 = crashRecorder.getCrashT0Time();
				long waitDelay = 2000;
				int crashIndex = recordReply.getCrashIndex();
				Logger.debug("ProcessRecordsService", "Getting crash picture");
				EventRecorder.CrashEventSnapshotResultObject crashSnapshotResult = crashRecorder.getCrashEventSnapshot(activeDongle, crashIndex);    
				Logger.debug("ProcessRecordsService", "Crash picture result:" + crashSnapshotResult.status);
				Logger.debug("ProcessRecordsService", "DownloadErrorCode:" + crashSnapshotResult.errorCode);
				// The snapshot bytes are stored whatever the status is; the computed value is
				// logged only when the status is 0.
				Params.setString("BB", Format.byteArrayToStringBase64(crashSnapshotResult.entireByteArray));
				if(crashSnapshotResult.status == 0)
					Logger.debug("ProcessRecordsService", "Computed crash picture:" + Params.getString("BB"));

				//get delay time
				if(Utils.realDate().getTime() < crashT0 + 35000)
				{
					waitDelay = crashT0 + 35000 - Utils.realDate().getTime();
					if(waitDelay<0)
						waitDelay=0;
				}
				
				
				Logger.debug("ProcessRecordsService", "crashT0:"+new Date(crashT0) + ", current Time:"+new Date()+ ", delay:"+ waitDelay);
				
				//wait timeout if needed
				if(waitDelay > 0)
				{
					Logger.debug("ProcessRecordsService", "Waiting "+waitDelay+"ms before taking GPS picture");
					try {
						// An interrupt ends the wait early and is ignored, and the GPS picture is
						// then built at once.
						Thread.sleep(waitDelay);
					} catch (InterruptedException e) {
					}	
				}
				
				//5th get the GPS crash picture data and store it in the params
				Logger.debug("ProcessRecordsService", "Getting GPS crash picture");
				String gpsCrashPictureString = crashRecorder.buildERGpsCrashPicture("");
				crashSnapshotResult.crashGPSPicture = gpsCrashPictureString;
				Logger.debug("ProcessRecordsService", "Gps picture:"+gpsCrashPictureString);
				Params.setString("BR", gpsCrashPictureString);
				
				notifyCrashPicture(crashSnapshotResult);
				// The flag is cleared here before the completion toast and again in finally, so it
				// ends up off on every path out of the block.
				CobraOBDLibrary.getInstance().setHandlingCrash(false);

				//6th - show a message indicating the crash log is completed
				h.post(new Runnable() {
					@Override
					public void run() {
						Toast t = Toast.makeText(getApplicationContext(), getString(R.string.crash_log_completed), Toast.LENGTH_LONG);
						t.show();						
					}
				});
			} finally {
				//crash handling is over
				CobraOBDLibrary.getInstance().setHandlingCrash(false);
			}
		} else {
			Logger.debug("ProcessRecordsService", "Crash event discarded because in first mode");
		}
	}
	
	/**
	 * Broadcasts the crash action with no extras, once the crash Params are filled and before the
	 * slower snapshot download.
	 */
	public void notifyCrashEvent() {
		Intent crashEventIntent = new Intent("com.tordefen.mobile.cobraobdlibrary.ACTION_CRASH_EVENT");
		sendBroadcast(crashEventIntent);
	}
	
	/**
	 * Sends the snapshot result as an extra, including the GPS picture string set just before the
	 * call. Intent.putExtra accepts this object only if it is Serializable or Parcelable.
	 */
	public void notifyCrashPicture(EventRecorder.CrashEventSnapshotResultObject snapshotResult) {
		Intent crashEventIntent = new Intent("com.tordefen.mobile.cobraobdlibrary.ACTION_CRASH_PICTURE_TAKEN_EVENT");
		crashEventIntent.putExtra("EXTRA_CRASHPICTURE", snapshotResult);
		sendBroadcast(crashEventIntent);
	}

}
