/*
 * Maps one row of the TRIPS table through ActiveAndroid: each @Column field is a column, filled by
 * setters from the trip's Date values, coordinates and totals, and read back by the few getters.
 * Start and end times are stored as epoch milliseconds. The event list lives only on the instance,
 * built by setTripEvents or one event at a time by addTripEvent.
 */
package com.tordefen.mobile.cobraobdlibrary.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A trip recorded by the OBD Device, from its departure to its arrival, with the totals of its
 * last trip event. Its trip events are kept in TRIP_EVENTS and loaded on request.
 */
@Table(name="TRIPS")
public class Trip extends Model {
	/**
	 * trip_id and start_time are indexed columns, so lookups by trip id or by start time can use
	 * the index.
	 */
	@Column(index = true, name = "trip_id")		int tripID;
	@Column(index = true, name = "start_time")	long startTime;
	@Column(name = "end_time")					long endTime;
	@Column(name = "start_latitude")			double startLatitude;
	@Column(name = "start_longitude")			double startLongitude;
	@Column(name = "end_latitude")				double endLatitude;
	@Column(name = "end_longitude")				double endLongitude;
	@Column(name = "avg_speed")					int avgSpeed;
	@Column(name = "max_speed")					int maxSpeed;
	@Column(name = "total_distance")			int totalDistance;
	@Column(name = "total_time")				int totalTime;

	List<TripEvent> tripEvents;

	public Trip() {
		super();
	}

	public int getTripID() {
		return tripID;
	}

	public void setTripID(int tripID) {
		this.tripID = tripID;
	}

	/**
	 * Start time in epoch milliseconds, as stored in start_time.
	 */
	public long getStartTimestamp() {
		return startTime;
	}

	/**
	 * Stores Date.getTime(), e.g. a Date one second after the epoch gives 1000; a null Date throws
	 * NullPointerException.
	 */
	public void setStartTime(Date startTime) {
		this.startTime = startTime.getTime();
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime.getTime();
	}

	public void setStartLatitude(double startLatitude) {
		this.startLatitude = startLatitude;
	}

	public void setStartLongitude(double startLongitude) {
		this.startLongitude = startLongitude;
	}

	public void setEndLatitude(double endLatitude) {
		this.endLatitude = endLatitude;
	}

	public void setEndLongitude(double endLongitude) {
		this.endLongitude = endLongitude;
	}

	public void setAvgSpeed(int avgSpeed) {
		this.avgSpeed = avgSpeed;
	}

	public void setMaxSpeed(int maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public int getTotalDistance() {
		return totalDistance;
	}

	public void setTotalDistance(int totalDistance) {
		this.totalDistance = totalDistance;
	}

	public int getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(int totalTime) {
		this.totalTime = totalTime;
	}

	/**
	 * Returns the held list itself, or null when none was set or added, so changes to it change
	 * this trip's events.
	 */
	public List<TripEvent> getTripEvents() {
		return tripEvents;
	}

	/**
	 * Keeps the given list by reference, so later addTripEvent calls append to the caller's list.
	 */
	public void setTripEvents(List<TripEvent> tripEvents) {
		this.tripEvents = tripEvents;
	}

	/**
	 * Creates the list on the first call, so events can be added before any list was set.
	 */
	public void addTripEvent(TripEvent event) {
		if (tripEvents == null) {
			tripEvents = new ArrayList<TripEvent>();
		}
		tripEvents.add(event);
	}
}
