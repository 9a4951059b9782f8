package com.tordefen.mobile.cobraobdlibrary.gps;

import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tordefen.mobile.cobraobdlibrary.utils.Format;
import com.tordefen.mobile.cobraobdlibrary.utils.Utils;
import com.tordefen.mobile.shared.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

/**
 * This class manages the gps data.
 * It stores some information about how many fixes are received and how accurate they are.
 *
 * Invoke getInstance() to get an already existing instance of this singleton class
 *
 */
public class GPSManager implements GpsStatus.Listener, LocationListener {

    /**
     * Set by the most recent constructor call, so getInstance returns null until one GPSManager
     * has been built and the last-built one after that.
     */
    private static GPSManager instance = null;

    private LocationManager locManager;
    /**
     * Wall clock minus fix time, captured at each accepted fix; isGpsValid subtracts it again so
     * that only drift since that fix counts.
     */
    private long gpsOffset; //difference between realtime and gpstime
    private Location lastLocation;

    private int totalFixes = 0, deltaFixes = 0;
    private int totalFixesOK = 0, deltaFixesOK = 0;
    private boolean gpsValid = false;
    private int numSatellites = 0;

    /**
     * <p>Location historical data</p>
     * <p>Internal class to store Locations with additional historic and quality data
     *     <ul>
     *         <li>location: The location itself</li>
     *         <li>numSatellites: Number of satellites in fix</li>
     *         <li>precision: precision (global)</li>
     *         <li>deltaPrecision: precision (delta)</li>
     *     <ul></p>
     */
    public static class LocationHistoricData {
        /**
         * Location itself
         */
        public Location location;
        /**
         * Number of satellites
         */
        public int numSatellites;
        /**
         * Precision (global)
         */
        public int precision;
        /**
         * Precision (delta)
         */
        public int deltaPrecision;

        /**
         * constructor without parameters
         */
        public LocationHistoricData()
        {

        }

        /**
         * constructor with parameters
         * @param location Location
         * @param numSatellites Number of satellites
         * @param precision Global precision
         * @param deltaPrecision Delta precision
         */
        public LocationHistoricData(Location location, int numSatellites, int precision, int deltaPrecision)
        {
            this.location = location;
            this.numSatellites = numSatellites;
            this.precision = precision;
            this.deltaPrecision = deltaPrecision;
        }
    }

    /**
     * History is capped at 300 entries; storeHistoricLocation drops the oldest entry first, so
     * index 0 is always the oldest fix kept.
     */
    private Vector<LocationHistoricData> locArray = new Vector<LocationHistoricData>(300);

    private boolean tracking = false;
    private boolean gpsOn = false;

    /**
     * Default constructor
     * @param ctx Context
     */
    public GPSManager(Context ctx)
	{
        // The constructor registers for satellite status at once, but location fixes only arrive
        // after startTracking.
        locManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // The GpsStatus API is refused from Android 12 on: newer systems report satellites
        // through GnssStatus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            locManager.registerGnssStatusCallback(gnssStatusCallback, new Handler(Looper.getMainLooper()));
        else
	        locManager.addGpsStatusListener(this);

        instance = this;
	}

    /**
     * Get location manager
     * @return
     */
    public LocationManager getLocManager() {
        return locManager;
    }

    /**
     * Start tracking location data
     * @param minTime Min time
     * @param minDistance Min distance
     */
    public void startTracking(long minTime, float minDistance)
        {
        // Callbacks are posted to the main looper, so onLocationChanged and onGpsStatusChanged run
        // on the UI thread whichever thread calls this.
        locManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                minTime,
                minDistance,
                this, Looper.getMainLooper());
        tracking = true;
    }

    /**
     * Stop tracking
     */
    public void stopTracking()
    {
        locManager.removeUpdates(this);
        tracking = false;
    }

    /**
     * Reset fixes counters
     */
    public void resetCounters()
    {
        // Total and delta counters are reset together so that the delta can never exceed the
        // total.
        totalFixes = totalFixesOK = 0;
        resetDelta();
    }

    /**
     * Reset delta counters
     */
    public void resetDelta()
    {
        deltaFixes = deltaFixesOK = 0;
    }

    /**
     * Release all used resources
     */
    public void release()
    {
        stopTracking();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            locManager.unregisterGnssStatusCallback(gnssStatusCallback);
        else
            locManager.removeGpsStatusListener(this);
        locArray.clear();
    }

    /**
     * Get total precision
     * @return
     */
    public int getPrecision()	//%
    {
        // Integer percentage of fixes with accuracy of 40 m or better, e.g. 30 good out of 40
        // fixes gives 75; zero fixes gives 0 rather than dividing by zero.
        return totalFixes == 0 ? 0 : totalFixesOK * 100 / totalFixes;
    }

    /**
     * Get delta precision
     * @return
     */
    public int  getDeltaPrecision()	//%
    {
        return deltaFixes == 0 ? 0 : ((deltaFixesOK) * 100) / deltaFixes;
    }

    /**
     * Each entry is tagged with the precision figures as they stood right after this fix was
     * counted.
     */
    private void storeHistoricLocation(Location loc, int numSatellites, int precision, int deltaPrecision)
    {
        // Removing index 0 of a Vector shifts every remaining element, so each insert costs up to
        // 300 moves once the history is full.
        if (locArray.size() >= 300)
            locArray.remove(0);
        LocationHistoricData lhd = new LocationHistoricData(loc, numSatellites, precision, deltaPrecision);
        locArray.add(lhd);
    }

    /**
     * Get last location for an specified timestamp
     * @param timestamp Timestamp
     * @return
     */
    public LocationHistoricData getLastlocationForTimestamp(long timestamp)
    {
        // Walks from newest to oldest, so the first match is the latest fix at or before the
        // timestamp.
        int nloc = locArray.size();
        LocationHistoricData data;
        for (int i = nloc - 1; i >= 0; i--)
        {
            data = locArray.get(i);
            if (data.location.getTime() <= timestamp)
            {
                Logger.debug("GPSManager", "returning location at index " + i + "/" + (nloc - 1) + " with timestamp " + data.location.getTime() + "<=" + timestamp);
                return data;
            }
        }
        Logger.debug("GPSManager", "No acceptable location found on GPS history");
        return null;
    }

    /**
     * Get a precise location for an specified timestamp
     * @param timestamp Timestamp
     * @param maxDelta Max delta position
     * @return
     */
    public LocationHistoricData getPreciseLocationForTimestamp(long timestamp, long maxDelta)
    {
        // Returns the newest fix within maxDelta on either side of the timestamp, which need not
        // be the closest one.
        int nloc = locArray.size();
        LocationHistoricData data;
        for (int i = nloc - 1; i >= 0; i--)
        {
            data = locArray.get(i);
            if (Math.abs(data.location.getTime() - timestamp) <= maxDelta)
            {
                Logger.debug("GPSManager", "returning location at index " + i + "/" + (nloc - 1) + " with timestamp " + data.location.getTime() + "<=" + timestamp);
                return data;
            }
        }
        Logger.debug("GPSManager", "No acceptable location found on GPS history");
        return null;
    }

    /**
     * Counts the satellites used in the fix, as onGpsStatusChanged does
     */
    private final GnssStatus.Callback gnssStatusCallback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            int ns = 0;
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                if (status.usedInFix(i))
                    ns++;
            }
            numSatellites = ns;
        }
    };

    /**
     * GPS status changed
     * @param event Event
     */
    public void onGpsStatusChanged (int event)
    {
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS)
        {
            int ns = 0;
            // Passing null asks the location manager for a fresh GpsStatus object.
            GpsStatus status = locManager.getGpsStatus(null);
            Iterable<GpsSatellite> sats = status.getSatellites();
            Iterator<GpsSatellite> satIterator = sats.iterator();
            while(satIterator.hasNext()) {
                GpsSatellite sat = satIterator.next();
                // Only satellites actually used in the fix are counted, not every satellite in
                // view.
                if (sat.usedInFix())
                    ns++;
            }
            numSatellites = ns;
        }
    }

    /**
     * Reports a new received location
     * @param location Location
     */
    public void onLocationChanged(Location location) {
        // Every fix is counted, including rejected ones, so poor accuracy lowers both precision
        // figures.
        totalFixes ++;
        deltaFixes ++;
        gpsOn = true;

    	// Fixes with no accuracy or accuracy worse than 80 m are rejected: they are not stored and
    	// they clear gpsValid.
    	if (location.hasAccuracy() && location.getAccuracy()  <= 80.0F)
    	{
            gpsValid = true;
            lastLocation = location;
            gpsOffset = Utils.realDate().getTime() - lastLocation.getTime();
            // Only fixes of 40 m or better count as good, so a fix between 40 and 80 m is stored
            // yet lowers precision.
            if (location.getAccuracy()  <= 40.0F)
            {
                totalFixesOK ++;
                deltaFixesOK ++;
            }
            // Precision is read after the counters are updated, so the stored figures include this
            // fix.
            storeHistoricLocation(location, getNumSatellites(), getPrecision(), getDeltaPrecision());
    	}
        else
        {
            gpsValid = false;
        }
    }

    /**
     * Status changed
     * @param provider Provider
     * @param status Status
     * @param extras Extra data
     */
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Logger.debug("GPSManager", "gps Provider " + provider + " status changed to " + status);
    }

    /**
     * Provider enabled
     * @param provider Provider
     */
    public void onProviderEnabled(String provider) {
        Logger.debug("GPSManager", "gps Provider enabled:" + provider);
        if (LocationManager.GPS_PROVIDER.equals(provider))
            gpsOn = true;
    }

    /**
     * Provider disabled
     * @param provider Provider
     */
    public void onProviderDisabled(String provider) {
        Logger.debug("GPSManager", "gps Provider disabled:" + provider);
        if (LocationManager.GPS_PROVIDER.equals(provider))
        {
            gpsValid=false;
            gpsOn = false;
        }
    }

    //=============ENCODING OF GPS LOCATION HISTORICAL==================

    /**
     * Get last navigation data
     * @param from From timestamp
     * @param to To timestamp
     * @param defaultReply Default reply
     * @param includeRef Include refernece
     * @return
     */
    public String getLastNav(long from, long to, String defaultReply, boolean includeRef)
    {
        // Returns the Base64 of a 21-byte reference block followed by 5-byte delta samples, or
        // defaultReply when nothing can be encoded or an exception occurs.
        Vector lastLocations = new Vector();

        try {
            // Locking locArray guards this scan against other synchronized Vector operations, but
            // the per-element Vector calls elsewhere take that lock only one call at a time.
            synchronized (locArray)
            {
                int indexStart = -1;
                int indexEnd = -1;
                long timeStart = -1;
                long timeEnd = -1;
                // find the earliest and latest locations within the requested interval
                for (int i = 0; i < locArray.size(); i++)
                {
                    LocationHistoricData historicData = locArray.get(i);
                    long time = historicData.location.getTime();
                    // Accepts fixes within one second either side of the window; a fix time of 0
                    // is treated as unset.
                    if (time != 0 && time > (from - 1000) && time < (to + 1000))
                    {
                        if (timeStart == -1 || time < timeStart) {
                            indexStart = i;
                            timeStart = time;
                        }
                        if (timeEnd == -1 || time > timeEnd) {
                            indexEnd = i;
                            timeEnd = time;
                        }
                    }
                }

                Logger.info("GPSManager", " \ufffd\ufffd indexStart=" + indexStart + " timeStart=" + timeStart +
                            " indexEnd=" + indexEnd + " timeEnd=" + timeEnd
                );


                // if start and end of the trip has been found, generate the gpsNavs array using that locations,
                // otherwise if there are locations, just add the closer (last) one so we can generate a "fake" trip
                if (indexStart != -1 && indexEnd != -1)
                    for (int i = indexEnd; i >= indexStart; i--){
                        // Samples are collected from newest to oldest, so the newest fix becomes
                        // the reference and each later sample lies further back in time.
                        lastLocations.addElement(locArray.get(i));
                    }
                else if (locArray.size() > 0 && includeRef)
                    lastLocations.addElement(locArray.get(locArray.size()-1));
                else
                    lastLocations = null;
            }

            byte[] lastGpsNavArray;
            if (lastLocations == null || lastLocations.size() == 0)
            {
                lastGpsNavArray = null;
            }
            else
            {
                if (lastLocations.size()==1)
                {
                    lastGpsNavArray =
                            encodeTheReferenceLocation((LocationHistoricData) lastLocations.elementAt(0));

                    // msn is the window length in whole seconds, kept to 8 bits, minus one; e.g.
                    // from=0 and to=9000 gives (10000/1000)&0xff - 1 = 9.
                    int msn = (int)(((to - from + 1000)/1000) & 0xff) - 1;
                    if (msn < 0)
                        msn = 0;
                    int rsn = 0;

                    // Bytes 19 and 20 of the reference block hold msn and the sample count, and
                    // are filled in only here.
                    lastGpsNavArray[19] = (byte) msn;
                    lastGpsNavArray[20] = (byte) rsn;
                }
                else
                {
                    Logger.info("GPSManager", "\ufffdSTEP3_c3, size=" + lastLocations.size());
                    int msn = (int)(((to - from + 1000)/1000) & 0xff) - 1;
                    // Space for the reference header plus 5 bytes for each location, which is
                    // enough even if every delta encodes.
                    int navArrayMaxSize = 16 + lastLocations.size() * 5;
                    Logger.info("GPSManager", "\ufffdnavArrayMaxSize=" + navArrayMaxSize);
                    byte[] tempArray = new byte[ navArrayMaxSize ];

                    int k = 0;
                    int sampleNumber=0;

                    byte[] ref =
                            encodeTheReferenceLocation((LocationHistoricData) lastLocations.elementAt(0));

                    System.arraycopy(ref, 0, tempArray, 0, ref.length);


                    for (k = 1; k < lastLocations.size(); k++)
                    {
                        // Each sample is encoded against the sample just before it, which is
                        // newer, so time deltas are positive.
                        byte[] result =
                                encodeALocation(
                                        (LocationHistoricData) lastLocations.elementAt(k - 1),
                                        (LocationHistoricData) lastLocations.elementAt(k));
                        if (result != null)
                        {
                            //we copy the result to the array
                            System.arraycopy(result, 0, tempArray, 16 + k * 5, result.length);
                            sampleNumber++;
                        }
                        else
                        {
                            // The first delta that does not fit ends the sequence, and every older
                            // fix is dropped.
                            break;
                        }
                    }

                    Logger.info("GPSManager", "\ufffd end of loop sampleIndex=" + k);


                    //set msn and rsn
                    tempArray[19] = (byte)msn;
                    // Holds the number of encoded samples minus one, so no samples at all gives
                    // 0xff.
                    tempArray[20] = (byte) (sampleNumber-1 & 0xff);

                    //create the gpsNavArray now knowing the actual size of it
                    lastGpsNavArray = new byte[ 16 + 5 + sampleNumber * 5];

                    System.arraycopy(tempArray, 0, lastGpsNavArray, 0, lastGpsNavArray.length);
                }


            }

            // A valid block is 21 + 5n bytes long, which always leaves a remainder of 1 when
            // divided by 5; anything else keeps the default reply.
            if (lastGpsNavArray != null && lastGpsNavArray.length % 5 == 1)
            {
                String lastGpsNavArrayHex = Format.byteArrayToStringBase64(lastGpsNavArray);

                defaultReply = lastGpsNavArrayHex;
            }

        }
        catch (Exception e)
        {
            Logger.error("GPSManager", e, "E984");
        }
        return defaultReply;
    }

    /**
     * Encodes a location as a delta against a reference location into 5 bytes:
     *
     * byte 0: latitude delta (reference - location, in 1e-5 deg) + 128
     * byte 1: longitude delta (reference - location, in 1e-5 deg) + 128
     * byte 2: direction (bearing) / 2
     * byte 3: speed
     * byte 4: bit 7 lowest bit of the doubled speed, bits 0-6 seconds between both fixes
     *
     * Returns null if the deltas do not fit.
     *
     * @param referenceLoc ReferenceLoc
     * @param location Location
     * @return
     */
    public byte[] encodeALocation(LocationHistoricData referenceLoc,
                                  LocationHistoricData location)
                                {
        byte[] result=null;
        try
        {
            if (referenceLoc != null && location != null)
            {
                long ref_fixTimeInMs = referenceLoc.location.getTime();
                int  ref_latitude  = (int)(referenceLoc.location.getLatitude()*100000);
                int  ref_longitude = (int)(referenceLoc.location.getLongitude()*100000);

                long loc_fixTimeInMs = location.location.getTime();
                int  loc_latitude  = (int)(location.location.getLatitude()*100000);
                int  loc_longitude = (int)(location.location.getLongitude()*100000);
                short loc_speed = (short)(location.location.getSpeed());
                short loc_direction = (short)(location.location.getBearing());


                // A positive value means the location is older than its reference; more than 127
                // s, a newer location, or a lat/long delta outside -128..127 units of 1e-5 degrees
                // makes the method return null.
                long deltaTime_int = (ref_fixTimeInMs-loc_fixTimeInMs)/1000;
                int deltaLat_int   = ref_latitude-loc_latitude+128;
                int deltaLong_int  = ref_longitude-loc_longitude+128;

                if (deltaTime_int >= 0 && deltaTime_int <= 127	&&
                        deltaLat_int >= 0 && deltaLat_int <= 255 	&&
                        deltaLong_int >= 0 && deltaLong_int <= 255
                        )
                {
                    long deltaTime = deltaTime_int & 0x000000007fl;
                    int deltaLat = deltaLat_int & 0x00000000ff;
                    int deltaLong = deltaLong_int & 0x00000000ff;
                    //speed is doubled and split between bytes 3 and 4
                    loc_speed *= 2;
                    // A bearing of 511 maps to 255; any other bearing is stored as a half, e.g.
                    // 179 becomes 89.
                    if (loc_direction == 511)
                        loc_direction = 255;
                    else
                        loc_direction /= 2;


                    byte[] compressedPos = new byte[5];
                    compressedPos[0] = (byte)deltaLat;
                    compressedPos[1] = (byte)deltaLong;
                    compressedPos[2] = (byte)loc_direction;
                    //speed requires byte conversion because it does not fit in a byte
                    compressedPos[3] = (byte)((loc_speed>>1) & (0x000000ff));
                    compressedPos[4] = (byte)(((deltaTime & 0x000000007fl) | ((loc_speed << 7) & 0x00000080)) & (0x000000ff));
                    result = compressedPos;


                }
                else
                {
                    Logger.error("GPSManager", "encodeALocation ERROR2");
                }
            }
            else
            {
                Logger.error("GPSManager", "encodeALocation ERROR1");
            }
        }
        catch (Exception e)
        {
            Logger.error("GPSManager", e, "E130");
        }



        return result;
    }

    /**
     * Check if GPS is valid
     * @return
     */
    public boolean isGpsValid()	//STATE
    {
        // Valid only while the last fix passed the accuracy test and no more than 5 s have
        // passed since that fix was received.
        boolean aux = false;
        if (gpsValid &&
                lastLocation != null)
        {
            long val = (Utils.realDate().getTime() - lastLocation.getTime())- gpsOffset;
            if (val > 5000 )
                Logger.debug("GPSManager", "lastlocation timediff > 5s:" + val);
            else
                aux = gpsValid;
        }
        return aux;
    }

    /**
     * Get number of satellites
     * @return
     */
    public int 		getNumSatellites() { 	return numSatellites;	}

    /**
     * Get last location
     * @return
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Check if is tracking
     * @return
     */
    public boolean isTracking() {
        return tracking;
    }

    /**
     * Check if is gps on
     * @return
     */
    public boolean isGpsOn() {
        return gpsOn;
    }

    /**
     * gps nav structure
     * @return
     * example: 1466071130508,A,010616,102450,45.12345678901234,9.123456789012345,39.0121,179.76,99.6,u,11,03,0,1466071129508,1466071132115
     */
    public String generateGPSNav() {
        String navgpsRet;
        //example: 1466071130508,A,010616,102450,45.12345678901234,9.123456789012345,39.0121,179.76,99.6,u,11,03,0,1466071129508,1466071132115
        if (lastLocation != null && lastLocation.getLatitude()!=0.0)
        {

            // The calendar is not used afterwards; timestamps come from the fix time and
            // Utils.realDate.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTime(Utils.realDate()); //now
            long timestamp = cal.getTimeInMillis();
            Date date = new Date(lastLocation.getTime());

            long dateloc = date.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyHHmmss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String st = sdf.format(date);
            // Speed is converted from m/s to mph by multiplying by 2.237, and precision is
            // reported as a two-digit value from 00 to 20, e.g. 75 % becomes 15.
            navgpsRet = "" + dateloc + "," + "A" + "," + st.substring(0,6) + "," + st.substring(6)
                    + "," + lastLocation.getLatitude() + "," + lastLocation.getLongitude() + "," +
                    (lastLocation.getSpeed()*2.237) + "," + lastLocation.getBearing()
                    + "," + lastLocation.getAltitude() + "," + ("u") + "," + (getNumSatellites()) + "," +
                    String.format("%02d",getPrecision()/5) + "," + (0) + "," +
                    (date.getTime()) + "," + Utils.realDate().getTime();
        }
        else
        {
            navgpsRet = "";
            Logger.debug("GPSManager", "location empty:" + lastLocation);
        }

        return navgpsRet;
    }

    /**
     * Encodes the reference location
     * @param referenceLoc Reference location
     * @return
     */
    public byte[] encodeTheReferenceLocation(LocationHistoricData referenceLoc)
    {
        // The 21 bytes are packed big-endian: date and time, 25-bit latitude, 26-bit longitude,
        // 9-bit speed, 9-bit bearing, 14-bit altitude, 24-bit offset, flags, then bytes 19 and 20
        // for the caller.
        byte[] result = new byte[21];
        int[] gDateAndTime = Utils.getDateAndTimeFromGpsFixTime(referenceLoc.location.getTime());

        int day = gDateAndTime[0]&31;//5bit only up to value 31
        int month = gDateAndTime[1]&15;//4bits only up to value 15
        int year = (gDateAndTime[2]-2000)&127; //7bit only up to value 127=2127
        int hours =  gDateAndTime[3]&31;//5bit only up to value 31h
        int minutes = gDateAndTime[4]&63;//6bit only up to value 63
        int seconds=  gDateAndTime[5]&63;//6bit only up to value 63
        // Offset by 90 degrees so the value is never negative; e.g. 45.12345 gives 4512345 +
        // 9000000 = 13512345.
        int actualLat = (int)(referenceLoc.location.getLatitude()*100000) + 9000000;//3bytes+1bit offsetted 90deg * 1e5 edge
        actualLat &= 0x01ffffff;

        int actualLongitude = (int)((referenceLoc.location.getLongitude()*100000)) + 18000000;//3bytes+2bits offsetted 180deg * 1e5 edge
        actualLongitude &= 0x03ffffff;

        // Stored as twice the speed in mph, despite the name; e.g. 10 m/s gives (int)(44.74) = 44,
        // and anything above 511 wraps under the 9-bit mask.
        int actualSpeedKmhx2 = (int)(referenceLoc.location.getSpeed()*2*2.237);//9 bits, speed in mph*2
        actualSpeedKmhx2 &= 0x01ff;

        int actualDirectionDeg = (int)referenceLoc.location.getBearing();
        actualDirectionDeg &= 0x01ff;

        // Offset by 1000 m, so altitudes from -1000 m to 15383 m fit in 14 bits.
        int actualAltitude = (int)referenceLoc.location.getAltitude()+1000; //14bits = 16383, using offset of 1000 to support negative altitudes
        actualAltitude &= 0x3fff;


        //now the delta
        int locFixTimeDeltaS = 0;
        int isValidDelta = 0;
        long timeFixed = Utils.getUTCTime();
        if (timeFixed == -1)
        {
            locFixTimeDeltaS = 0;
            isValidDelta = 0;
        }
        else
        {
            // Seconds between the fix and the current UTC time, masked to 24 bits; a result of -1
            // from getUTCTime clears the valid-offset flag instead.
            locFixTimeDeltaS = (int)(((timeFixed - referenceLoc.location.getTime())/1000) & 0x00ffffff);
            isValidDelta = 1;
        }


        int numberSatellites = referenceLoc.numSatellites & 0x1f;//5bits


        int wfield = 0;//wfield

        //reference flag (bit 2) plus the upper 2 bits of the number of satellites
        int flags = 4 + (numberSatellites&24)/8;

        int flags2 = (numberSatellites&7)*32 //lower 3 bits of the number of satellites
                +16 //gps on
                +(isValidDelta*8) //offset valid
                +(2*0) //source
                +0;//encoding

        // Bit 7 of byte 0 is always set, which NavData reads as the valid flag.
        result[0] = (byte)((day<<2) | 0x00000080 | (month>>2));
        result[1] = (byte)((month<<6) | (year>>1));
        result[2] = (byte)(((year<<7)|(hours<<2)) | (minutes >> 4) );
        result[3] = (byte)((minutes<<4) | (seconds>>2));
        result[4] = (byte)((seconds<<6) | ((actualLat>>19) & 0x3f));
        result[5] = (byte)((actualLat>>11) & 0x000000ff /*mask*/);
        result[6] = (byte)((actualLat>>3) & 0x000000ff /*mask*/);

        result[7] = (byte)(((actualLat << 5)|(actualLongitude>>21)) & 0x000000ff /*mask*/);
        result[8] = (byte)(actualLongitude>>13);
        result[9] = (byte)(actualLongitude>>5);
        result[10] = (byte)(((actualLongitude<<3) | (actualSpeedKmhx2>>6)));
        result[11] = (byte)(((actualSpeedKmhx2<<2)|(actualDirectionDeg>>7)));
        result[12] = (byte)(((actualDirectionDeg<<1)|(actualAltitude>>13)));
        result[13] = (byte)(actualAltitude>>5);
        result[14] = (byte)(((actualAltitude<<3))|(locFixTimeDeltaS>>21));
        result[15] = (byte)(locFixTimeDeltaS>>13);
        result[16] = (byte)(locFixTimeDeltaS>>5);
        result[17] = (byte)(((locFixTimeDeltaS<<3)&0xf8)|flags); //lowest 5 bits of the offset plus flags
        result[18] = (byte)(flags2);
        result[19] = (byte)wfield;
        result[20] = (byte)0x00;


        return result;
    }

    /**
     * Get GPS manager instance
     * @return
     */
    public static GPSManager getInstance()
    {
        return instance;
    }
}
