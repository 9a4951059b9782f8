package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;
import java.util.Date;

/**
 * One point of a trip track; tripIndex is its position in the track, distance (metres from the
 * previous point) is filled in by the app when it thins a track.
 */
public class TripEvent implements Serializable {

	private static final long serialVersionUID = 1L;
	private double latitude;
	private double longitude;
	private double direction;
	private int tripIndex;
	private Date dateTime;
	private double distance;

	/**
	 * Same position, index and time.
	 */
	public boolean isSameTo(TripEvent o) {
		if (o == null) return false;
		if (this.latitude != o.latitude || this.longitude != o.longitude) return false;
		if (this.tripIndex != o.tripIndex) return false;
		if (this.dateTime == null) return o.dateTime == null;
		return this.dateTime.equals(o.dateTime);
	}

	public Date getDateTime() {
		return dateTime;
	}

	public double getDistance() {
		return distance;
	}

	public double getDirection() {
		return direction;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getTripIndex() {
		return tripIndex;
	}

	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setDirection(double direction) {
		this.direction = direction;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setTripIndex(int tripIndex) {
		this.tripIndex = tripIndex;
	}
}
