/*
 * Holds one trip's times, distances, speeds, positions, addresses, KPIs, overall score and events,
 * mostly through plain getters and setters. A trip counts as incomplete while stopDate is null.
 * That choice routes getTripDurationString either to a live elapsed time from startDate to now or
 * to the stored runningTime in seconds. Speeds and map-position flags are boxed, with null meaning
 * unset, and their getters replace null with a default. isSameTo compares trips by id and by their
 * event lists in order.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import com.tordefen.mobile.shared.logger.Logger;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Trip implements Serializable {

	private static final long serialVersionUID = 1L;
	private Date startDate = null;
	private Date stopDate = null;
	private double distance;
	private List<KPI> kpis = null;
	private OverallScore overallScore = null;
	private double totalDistanceUrban;
	private double totalDistanceExtraUrban;
	private int runningTime;
	/**
	 * Null means no explicit flag was set; the getters then judge the position from the
	 * coordinates.
	 */
	private Boolean isStartPositionGoodForMap = null;
	private Boolean isStopPositionGoodForMap = null;
	/**
	 * Null means not set: getTopSpeed and the max speed getters then report 0, and getAverageSpeed
	 * reports -1.
	 */
	private Double topSpeed = null;
	private Double maxSpeedUrban = null;
	private Double maxSpeedExtraUrban = null;
	private Double maxSpeedMotorway = null;
	private Double averageSpeed = null;
	private double totalIdleTime;
	private double totalDistanceMotorway;
	private double totalDistanceNoGps;
	private double estimatedFuelConsumption;
	private double startLatitude;
	private double startLongitude;
	private double stopLatitude;
	private double stopLongitude;
	private boolean hasTrip = false;
	private long tripId;
	private List<TripEvent> tripEvents = null;
	private String startAddress = null;
	private String stopAddress = null;

	
	
	/**
	 * force_hour selects HH:MM:SS instead of HH:MM in both branches.
	 */
	public String getTripDurationString(Boolean force_hour){
		if(this.isIncomplete()){
			return getIncompleteTripDurationString(force_hour);
		}else{
			return getCompleteTripDurationString(force_hour);
		}
	}
	
	public String getIncompleteTripDurationString(Boolean force_hour) {
		// Without a start date, an open trip reads as zero time in the requested format.
		if (startDate == null)
			if(force_hour)
				return "00:00:00";
			else 
				return "00:00";
		
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		java.util.Date now = calendar.getTime();
		// A startDate later than now makes millis negative, and the fields then print with minus
		// signs.
		long millis = now.getTime() - startDate.getTime();
		// Hours do not wrap at 24, so a trip open for 26 hours reads as 26:00.
		long hour1 = millis / (1000 * 60 * 60);
		// For example, 5,430,000 ms gives hour 1, minute 90 % 60 = 30 and second 5430 % 60 = 30,
		// so 01:30:30.
		long min1 = (millis / (1000 * 60)) % 60;
		long sec1 = (millis / (1000)) % 60;
		if(force_hour)
			return String.format("%02d:%02d:%02d", hour1, min1,sec1);
		else 
			return String.format("%02d:%02d", hour1, min1);
	}

	public String getCompleteTripDurationString(Boolean force_hour) {

		// runningTime is split as seconds. For example, 3725 gives 1 hour, (3725 - 3600) / 60 = 2
		// minutes and 5 seconds, so 01:02:05 or 01:02.
		long hour = this.runningTime / 3600;
		long min = (this.runningTime - hour*3600)/60;
		long sec = this.runningTime - hour*3600 - min*60;
		if(force_hour){
			return String.format("%02d:%02d:%02d", hour, min, sec);
		}
		else {
			return String.format("%02d:%02d", hour, min);
		}
		
	}

	public boolean isSameTo(Trip o){
		if(o==null) return false;
		// The check is one-sided: an incomplete argument never matches a complete trip, but an
		// incomplete trip can still match a complete argument when ids and events agree.
		if(o.isIncomplete() && !this.isIncomplete()) return false;
		if(this.tripId!=o.getTripId()) return false;
		// A null event list on both sides counts as the same.
		if(this.getTripEvents()==null) return o.getTripEvents()==null;
		// Events are compared pairwise by index, so the same events in a different order do not
		// match.
		if(o.getTripEvents()==null || this.getTripEvents().size()!=o.getTripEvents().size()) return false;
		try {
			for(int i=0;i<this.getTripEvents().size();i++){
				if(!this.getTripEvents().get(i).isSameTo(o.getTripEvents().get(i))){
					return false;
				}
			}
		}catch (Exception ex){
			Logger.error("Trip", ex, "Error while comparing two trips");
		}
		return true;
	}

	/**
	 * Returning -1 lets callers tell an unset average apart from a stored zero.
	 */
	public double getAverageSpeed() {
		if(averageSpeed==null)
			return -1;
		else
			return averageSpeed.doubleValue();
	}

	public void setAverageSpeed(double averageSpeed) {
		this.averageSpeed = averageSpeed;
	}

	public double getTopSpeed() {
		if(topSpeed==null)
			return 0;
		else
			return topSpeed.doubleValue();
	}

	/**
	 * The three max speed getters return 0 when the speed was not set.
	 */
	public double getMaxSpeedUrban() {
		if(maxSpeedUrban==null)
			return 0;
		return maxSpeedUrban;
	}

	public void setMaxSpeedUrban(double maxSpeedUrban) {
		this.maxSpeedUrban = maxSpeedUrban;
	}

	public double getMaxSpeedExtraUrban() {
		if(maxSpeedExtraUrban==null)
			return 0;
		return maxSpeedExtraUrban;
	}

	public void setMaxSpeedExtraUrban(double maxSpeedExtraUrban) {
		this.maxSpeedExtraUrban = maxSpeedExtraUrban;
	}

	public double getMaxSpeedMotorway() {
		if(maxSpeedMotorway==null)
			return 0;
		return maxSpeedMotorway;
	}

	public void setMaxSpeedMotorway(double maxSpeedMotorway) {
		this.maxSpeedMotorway = maxSpeedMotorway;
	}

	public boolean getStartPositionGoodForMap() {
		if (isStartPositionGoodForMap == null) {
            // The int casts truncate toward zero, so a position counts as usable only if either
            // coordinate has a magnitude of at least 1. For example, (45.2, 0.0) is usable and
            // (0.4, -0.9) is not.
            return (int) startLatitude != 0 || (int) startLongitude != 0;
        }
		return isStartPositionGoodForMap.booleanValue();
	}

	public boolean getStopPositionGoodForMap() {
		if (isStopPositionGoodForMap == null) {
            // Same truncation rule as the start position, applied to the stop coordinates.
            return (int) stopLatitude != 0 || (int) stopLongitude != 0;
        }
		return isStopPositionGoodForMap.booleanValue();
	}

	public double getDistance() {
		return distance;
	}

	public double getEstimatedFuelConsumption() {
		return estimatedFuelConsumption;
	}

	public List<KPI> getKpis() {
		return kpis;
	}

	/**
	 * OverallScore
	 * 
	 * @return entire score
	 */
	public OverallScore getOverallScore() {
		return overallScore;
	}

	public int getRunningTime() {
		return runningTime;
	}

	public String getStartAddress() {
		return startAddress;
	}

	public Date getStartDate() {
		return startDate;
	}

	public double getStartLatitude() {
		return startLatitude;
	}

	public double getStartLongitude() {
		return startLongitude;
	}

	public String getStopAddress() {
		return stopAddress;
	}

	public Date getStopDate() {
		return stopDate;
	}

	public double getStopLatitude() {
		return stopLatitude;
	}

	public double getStopLongitude() {
		return stopLongitude;
	}

	public double getTotalDistanceExtraUrban() {
		return totalDistanceExtraUrban;
	}

	public double getTotalDistanceMotorway() {
		return totalDistanceMotorway;
	}

	public double getTotalDistanceNoGps() {
		return totalDistanceNoGps;
	}

	public double getTotalDistanceUrban() {
		return totalDistanceUrban;
	}

	public double getTotalIdleTime() {
		return totalIdleTime;
	}

	public List<TripEvent> getTripEvents() {
		return tripEvents;
	}

	public long getTripId() {
		return tripId;
	}

	public boolean isHasTrip() {
		return hasTrip;
	}

	/**
	 * Drives the choice in getTripDurationString and the one-sided check in isSameTo.
	 */
	public boolean isIncomplete() {
		return this.stopDate == null;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setEstimatedFuelConsumption(double estimatedFuelConsumption) {
		this.estimatedFuelConsumption = estimatedFuelConsumption;
	}

	public void setHasTrip(boolean hasTrip) {
		this.hasTrip = hasTrip;
	}

	public void setKpis(List<KPI> kpis) {
		this.kpis = kpis;
	}

	public void setOverallScore(OverallScore overallScore) {
		this.overallScore = overallScore;
	}

	public void setRunningTime(int runningTime) {
		this.runningTime = runningTime;
	}

	public void setStartAddress(String startAddress) {
		this.startAddress = startAddress;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setStartLatitude(double startLatitude) {
		this.startLatitude = startLatitude;
	}

	public void setStartLongitude(double startLongitude) {
		this.startLongitude = startLongitude;
	}

	/**
	 * Passing null restores the coordinate-based check in getStartPositionGoodForMap.
	 */
	public void setStartPositionGoodForMap(Boolean isStartPositionGoodForMap) {
		this.isStartPositionGoodForMap = isStartPositionGoodForMap;
	}

	public void setStopAddress(String stopAddress) {
		this.stopAddress = stopAddress;
	}

	public void setStopDate(Date stopDate) {
		this.stopDate = stopDate;
	}

	public void setStopLatitude(double stopLatitude) {
		this.stopLatitude = stopLatitude;
	}

	public void setStopLongitude(double stopLongitude) {
		this.stopLongitude = stopLongitude;
	}

	public void setStopPositionGoodForMap(Boolean isStopPositionGoodForMap) {
		this.isStopPositionGoodForMap = isStopPositionGoodForMap;
	}

	/**
	 * Unlike the other speed setters, this one takes a boxed Double, so passing null returns
	 * getTopSpeed to 0.
	 */
	public void setTopSpeed(Double topSpeed) {
		this.topSpeed = topSpeed;
	}

	public void setTotalDistanceExtraUrban(double totalDistanceExtraUrban) {
		this.totalDistanceExtraUrban = totalDistanceExtraUrban;
	}

	public void setTotalDistanceMotorway(double totalDistanceMotorway) {
		this.totalDistanceMotorway = totalDistanceMotorway;
	}

	public void setTotalDistanceNoGps(double totalDistanceNoGps) {
		this.totalDistanceNoGps = totalDistanceNoGps;
	}

	public void setTotalDistanceUrban(double totalDistanceUrban) {
		this.totalDistanceUrban = totalDistanceUrban;
	}

	public void setTotalIdleTime(double totalIdleTime) {
		this.totalIdleTime = totalIdleTime;
	}

	public void setTripEvents(List<TripEvent> tripEvents) {
		this.tripEvents = tripEvents;
	}

	public void setTripId(long tripId) {

		this.tripId = tripId;
	}
}
