package com.tordefen.mobile.cobraobdlibrary.gps;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * GPS navigation data
 * Contains the decoded information of a compact GPS fix
 */
public class NavData
{
    private Date	gpsDate;
    private double 	latitude;
    private double 	longitude;
    private int 	speed;
    private int 	direction;
    private int 	altitude;
    private int 	offset;
    private int 	ref;
    private int		numSatellites;
    private boolean locationAccurate;
    private boolean gpsOn;
    private boolean validOffset;
    private boolean valid;
    private int 	source;

    /**
     * Default constructor
     */
    public NavData()
    {}


    /**
     * Constructor by compact GPS nav data
     * @param compactGpsNavData Compact GPS nav data
     */
    public NavData(byte[] compactGpsNavData)
    {
        fillWithCompactGPSNavData(compactGpsNavData);
    }

    /**
     * Fill with compact GPS dat
     * @param cgd Compact GPS data
     */
    public void fillWithCompactGPSNavData(byte[] cgd)
    {
        // Unpacks the layout written by GPSManager.encodeTheReferenceLocation; the array must hold
        // at least 19 bytes or indexing throws.
        valid = ((cgd[0] & 0x80) >> 7) > 0;
        int day = (cgd[0] >> 2) & 31 /*(00011111)*/;
        // Bytes are signed, so each shifted part is masked to stop sign bits from leaking into
        // neighbouring fields.
        int month =  (cgd[1] >> 6 &  3 /*(00000011)*/) + (cgd[0] << 2 & 12 /*(00001100)*/);
        int year =  (cgd[2] >> 7 & 1 /*(00000001)*/) + (cgd[1] << 1 & 126 /*(01111110)*/);

        int hours =  (cgd[2] >> 2) & 31 /*(00011111)*/;
        int min =  (cgd[3] >> 4 & 15 /*(00001111)*/) + (cgd[2] << 4 & 48 /*(00110000)*/);
        int sec =  (cgd[4] >> 6 & 3 /*(00000011)*/) + (cgd[3] << 2 & 60 /*(00111100)*/);
        Calendar gc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Calendar months start at 0, hence month - 1; milliseconds are set to 0 so the time
        // depends only on the block.
        gc.set(year + 2000, month - 1, day, hours, min, sec);
        gc.set(Calendar.MILLISECOND, 0);
        gpsDate = gc.getTime();

        // Removes the 90-degree offset written by the encoder and scales from 1e-5 degree units
        // back to degrees.
        latitude = (
                ((cgd[7] >> 5 & 7 /*(00000111)*/ ) +
                        (cgd[6] << 3 & 2040 /*(11111111000)*/ ) +
                        (cgd[5] << 11 & 522240 /*(1111111100000000000)*/ ) +
                        (cgd[4] << 19 & 33030144l /*(1111110000000000000000000)*/ ))
                        - 9000000l
        ) /100000.
        ;
        longitude = (
                ((cgd[10] >> 3 & 31 /*(00011111)*/ ) +
                        (cgd[9] << 5 & 8160 /*(1111111100000)*/ ) +
                        (cgd[8] << 13 & 2088960 /*(111111110000000000000)*/ ) +
                        (cgd[7] << 21 & 65011712l /*(11111000000000000000000000)*/ ))
                        - 18000000l
        ) /100000.
        ;

        // Holds twice the speed in mph, as written by the encoder, not km/h.
        speed =  ((cgd[11] >> 2 & 63 /*(000111111)*/) + (cgd[10] << 6 & 448 /*(111000000)*/)) ;

        direction =  (cgd[12] >> 1 & 127 /*(001111111)*/) + (cgd[11] << 7 & 384 /*(110000000)*/) ;

        // Removes the 1000 m offset added when encoding.
        altitude = (cgd[14] >> 3 & 31 /*(00011111)*/) + (cgd[13] << 5 & 8160 /*(1111111100000)*/) + (cgd[12] << 13 & 8192 /*(10000000000000)*/) - 1000;

        offset = (cgd[17] >> 3 & 31 /*(00011111)*/) + (cgd[16] << 5 & 8160 /*(1111111100000)*/) + (cgd[15] << 13 & 2088960)
                + (cgd[14] << 21 & 14680064);

        ref = ((cgd[17] & 4 /*(00000100)*/ ) == 4)?1:0;

        numSatellites = (cgd[18] >> 5 & 7 /*(0000111)*/ ) + (cgd[17] << 3 & 24 /*(00011000)*/ );
        gpsOn = ((cgd[18] & 16 /*(00010000)*/) == 16);
        validOffset = ((cgd[18] & 8 /*(00001000)*/ ) == 8);
        // The encoder never sets this bit or the source bit, so for its blocks both read as false
        // and 0.
        locationAccurate =  ((cgd[18] & 4 /*(00000100)*/ ) == 4);
        source = ((cgd[18] & 2 /*(00000010)*/ ) == 2)?1:0;
    }

    /**
     * Get string representation
     * @return
     */
    public String toString()
    {
        return "pos:" + latitude + "," + longitude + ", alt:" + altitude + ", numSat:" + numSatellites + ", date:" + gpsDate + ", date timestamp:" + (gpsDate != null ? gpsDate.getTime() : null);
    }

    /**
     * Get GPS date
     * @return
     */
    public Date getGpsDate() {
        return gpsDate;
    }

    /**
     * Get latitude
     * @return
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Get longitude
     * @return
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Get speed
     * @return
     */
    public int getSpeed() {
        return speed;
    }

    /**
     * Get direction
     * @return
     */
    public int getDirection() {
        return direction;
    }

    /**
     * Get altitude
     * @return
     */
    public int getAltitude() {
        return altitude;
    }

    /**
     * Get number of satellites
     * @return
     */
    public int getNumSatellites() {
        return numSatellites;
    }

    /**
     * Check if location is accuarte
     * @return
     */
    public boolean isLocationAccurate() {
        return locationAccurate;
    }
}
