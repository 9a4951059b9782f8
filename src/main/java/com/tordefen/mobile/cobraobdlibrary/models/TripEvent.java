/*
 * Persists one trip event from the OBD unit in the TRIP_EVENTS table through ActiveAndroid.
 * fillFromGetRecordReply copies the event type, trip counters and a timestamp from a record reply.
 * One of the two fillGPSData overloads then adds a position, either from the device's NavData or
 * from an Android Location. The two fill steps write separate fields, so they can run in either
 * order, and the remaining members are plain accessors.
 */
package com.tordefen.mobile.cobraobdlibrary.models;

import android.location.Location;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.tordefen.mobile.cobraobdlibrary.command.OBDGetRecordReply;
import com.tordefen.mobile.cobraobdlibrary.gps.NavData;
import com.tordefen.mobile.cobraobdlibrary.utils.Utils;

import java.io.Serializable;

/**
 * Event in a trip with a GPS position and all unit data recorded.
 */
@Table(name="TRIP_EVENTS")
public class TripEvent extends Model implements Serializable {
    /**
     * Holds a one-letter code taken from the reply's record type; it stays null when the type is
     * not 0, 1 or 2 and no setter has run.
     */
    @Column(index = true, name = "event_type")                String tripEventType;
    @Column(name = "trip_start_time")                         long tripStartTime;
    @Column(index = true, name = "trip_id")                   int tripID;
    @Column(name = "rec_index")                               int recordIndex;
    @Column(name = "acc_distance")                            int accumulatedDistance;
    @Column(name = "acc_time")                                int accumulatedTime;
    @Column(name = "idle_time")                               int idleTime;
    @Column(name = "max_speed")                               int maxSpeed;
    @Column(name = "max_speed_delta")                         int maxSpeedDelta;
    /**
     * Holds a 1/0 flag when filled from NavData, but the Location accuracy in metres (0 if none)
     * when filled from a Location, so readers must know which path filled it.
     */
    @Column(name = "gps_accuracy")                            float gpsAccuracy;
    @Column(name = "gps_trip_accuracy")                       float gpsTripAccuracy;
    @Column(name = "gps_trip_accuracy_delta")                 float gpsTripAccuracyDelta;
    @Column(name = "gps_fix_time")                            long gpsFixTime;
    @Column(name = "gps_offset")                              int gpsOffset;
    @Column(name = "gps_speed")                               float gpsSpeed;
    @Column(name = "gps_heading")                             float gpsHeading;
    @Column(name = "gps_latitude")                            double gpsLatitude;
    @Column(name = "gps_longitude")                           double gpsLongitude;
    @Column(name = "gps_altitude")                            double gpsAltitude;
    @Column(name = "gps_sat_count")                           int gpsSatCount;
    /**
     * Stays false until a fillGPSData call supplies a position; the Location overload sets it back
     * to false when given null.
     */
    @Column(name = "has_gps")                                 boolean hasGpsData = false;
    /**
     * Holds epoch milliseconds derived from the reply's UTC delta, and is 0 until
     * fillFromGetRecordReply runs.
     */
    @Column(name = "trip_timestamp")                          long trip_timestamp = 0;
    
    /**
     * Maps record type 0, 1 and 2 to "D", "t" and "A". Any other type leaves tripEventType as it
     * was, while the counters and the timestamp below are always overwritten.
     */
    public void fillFromGetRecordReply(OBDGetRecordReply recReply) {
    	
        if( 0==recReply.getRecordType() ) {
        	this.tripEventType = "D";
        } else if( 1==recReply.getRecordType() ) {
        	this.tripEventType = "t";
        } else if( 2==recReply.getRecordType() ) {
        	this.tripEventType = "A";
        }
        
    	// Trip counters are copied exactly as the reply gives them, with no unit conversion.
    	this.tripID = recReply.getTripID();
    	this.recordIndex = recReply.getTripRecordIndex();
    	this.accumulatedDistance = recReply.getTripMileage();
    	this.accumulatedTime = recReply.getTripEngineOnTime();
    	this.idleTime = recReply.getTripIdleTime();
    	this.maxSpeed = recReply.getTripMaxSpeed();
    	this.maxSpeedDelta = recReply.getTripMaxSpeedDelta();
    	this.tripStartTime = tripStartTime;
    	// Converts the reply's delta timestamp (unsigned 32 bits, past 2^31 since 2018) through
    	// Utils to a Date and keeps its epoch milliseconds.
    	this.trip_timestamp = Utils.getUTCTimeFromDelta(recReply.getUtcTimestamp() & 0xFFFFFFFFL).getTime();
    }

    /**
     * Fills from the device's own fix. Accuracy becomes 1 or 0 depending on isLocationAccurate,
     * the trip accuracy values and gpsOffset are zeroed, and hasGpsData is set even when the fix
     * is not accurate.
     */
    public void fillGPSData(NavData navData) {

    	this.gpsAccuracy = (navData.isLocationAccurate()) ? 1f : 0f; 
    	this.gpsTripAccuracy = 0f;
    	this.gpsTripAccuracyDelta = 0f;
    	this.gpsFixTime = navData.getGpsDate().getTime();
    	this.gpsOffset = 0;
    	this.gpsLatitude = navData.getLatitude();
    	this.gpsLongitude = navData.getLongitude();
    	// For example, a raw value of 120 gives 60 mph, and 60 times 0.44704 gives about 26.82
    	// m/s.
    	this.gpsSpeed = (navData.getSpeed() / 2f) * 0.44704f; // twice mph to metres per second
    	this.gpsHeading = navData.getDirection();
    	this.gpsAltitude = navData.getAltitude();
    	this.gpsSatCount = navData.getNumSatellites();
    	this.hasGpsData = true;
    }

    /**
     * A null location clears every GPS field to zero and marks the event as having no GPS.
     * Otherwise the position, speed in m/s and bearing come from the Location, while the satellite
     * count and the two trip accuracy values come from the caller, the ints widening to float.
     */
    public void fillGPSData(Location gpsLoc, int gpsSatCount, int gpsTripAccuracy, int gpsTripAccuracyDelta) {
        if( null==gpsLoc ) {
        	this.hasGpsData = false;
        	this.gpsAccuracy = 0f;
        	this.gpsTripAccuracy = 0f;
        	this.gpsTripAccuracyDelta = 0f;
        	this.gpsFixTime = 0;
        	this.gpsOffset = 0;
        	this.gpsLatitude = 0;
        	this.gpsLongitude = 0;
        	this.gpsSpeed = 0;
        	this.gpsHeading = 0;
        	this.gpsAltitude = 0;
        	this.gpsSatCount = 0;
        } else {
        	this.gpsAccuracy =  (gpsLoc.hasAccuracy()) ? gpsLoc.getAccuracy() : 0f; // Use real accuracy
        	this.gpsTripAccuracy = gpsTripAccuracy;
        	this.gpsTripAccuracyDelta = gpsTripAccuracyDelta;
        	// Location.getTime is in epoch milliseconds, matching the NavData path, which stores
        	// Date.getTime.
        	this.gpsFixTime = gpsLoc.getTime();
        	this.gpsOffset = 0;
        	this.gpsLatitude = gpsLoc.getLatitude();
        	this.gpsLongitude = gpsLoc.getLongitude();
        	this.gpsSpeed = gpsLoc.getSpeed();
        	this.gpsHeading = gpsLoc.getBearing();
        	this.gpsAltitude = gpsLoc.getAltitude();
        	this.gpsSatCount = gpsSatCount;
        	hasGpsData = true;
        }
    }

	public String getTripEventType() {
		return tripEventType;
	}

	public void setTripEventType(String tripEventType) {
		this.tripEventType = tripEventType;
	}

	public int getTripID() {
		return tripID;
	}

	public void setTripID(int tripID) {
		this.tripID = tripID;
	}

	public int getRecordIndex() {
		return recordIndex;
	}

	public void setRecordIndex(int recordIndex) {
		this.recordIndex = recordIndex;
	}

	public int getAccumulatedDistance() {
		return accumulatedDistance;
	}

	public void setAccumulatedDistance(int accumulatedDistance) {
		this.accumulatedDistance = accumulatedDistance;
	}

	public int getAccumulatedTime() {
		return accumulatedTime;
	}

	public void setAccumulatedTime(int accumulatedTime) {
		this.accumulatedTime = accumulatedTime;
	}

	public int getIdleTime() {
		return idleTime;
	}

	public void setIdleTime(int idleTime) {
		this.idleTime = idleTime;
	}

	public int getMaxSpeed() {
		return maxSpeed;
	}

	public void setMaxSpeed(int maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public int getMaxSpeedDelta() {
		return maxSpeedDelta;
	}

	public void setMaxSpeedDelta(int maxSpeedDelta) {
		this.maxSpeedDelta = maxSpeedDelta;
	}

	public float getGpsAccuracy() {
		return gpsAccuracy;
	}

	public void setGpsAccuracy(float gpsAccuracy) {
		this.gpsAccuracy = gpsAccuracy;
	}

	public long getGpsFixTime() {
		return gpsFixTime;
	}

	public void setGpsFixTime(long gpsFixTime) {
		this.gpsFixTime = gpsFixTime;
	}

	public float getGpsSpeed() {
		return gpsSpeed;
	}

	public void setGpsSpeed(float gpsSpeed) {
		this.gpsSpeed = gpsSpeed;
	}

	public float getGpsHeading() {
		return gpsHeading;
	}

	public void setGpsHeading(float gpsHeading) {
		this.gpsHeading = gpsHeading;
	}

	public double getGpsLatitude() {
		return gpsLatitude;
	}

	public void setGpsLatitude(double gpsLatitude) {
		this.gpsLatitude = gpsLatitude;
	}

	public double getGpsLongitude() {
		return gpsLongitude;
	}

	public void setGpsLongitude(double gpsLongitude) {
		this.gpsLongitude = gpsLongitude;
	}

	public double getGpsAltitude() {
		return gpsAltitude;
	}

	public void setGpsAltitude(double gpsAltitude) {
		this.gpsAltitude = gpsAltitude;
	}

	public int getGpsSatCount() {
		return gpsSatCount;
	}

	public void setGpsSatCount(int gpsSatCount) {
		this.gpsSatCount = gpsSatCount;
	}

	/**
	 * Reports whether the last fill supplied a position; there is no setter, so only the fill
	 * methods change it.
	 */
	public boolean hasGpsData() {
		return hasGpsData;
	}

	public int getGpsOffset() {
		return gpsOffset;
	}

	public void setGpsOffset(int gpsOffset) {
		this.gpsOffset = gpsOffset;
	}

	public float getGpsTripAccuracy() {
		return gpsTripAccuracy;
	}

	public void setGpsTripAccuracy(float gpsTripAccuracy) {
		this.gpsTripAccuracy = gpsTripAccuracy;
	}

	public float getGpsTripAccuracyDelta() {
		return gpsTripAccuracyDelta;
	}

	public void setGpsTripAccuracyDelta(float gpsTripAccuracyDelta) {
		this.gpsTripAccuracyDelta = gpsTripAccuracyDelta;
	}

	/**
	 * Returns the epoch milliseconds set in fillFromGetRecordReply; the setter below overwrites
	 * the value without any conversion.
	 */
	public long getTrip_timestamp() {
		return trip_timestamp;
	}

	public void setTrip_timestamp(long trip_timestamp) {
		this.trip_timestamp = trip_timestamp;
	}

	public long getTripStartTime() {
		return tripStartTime;
	}

	public void setTripStartTime(long tripStartTime) {
		this.tripStartTime = tripStartTime;
	}
}
