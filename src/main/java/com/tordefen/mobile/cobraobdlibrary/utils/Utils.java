/*
 * Gathers time helpers around one clock source, realDate, plus a hex dump and a date parser.
 * realDate shifts the time since boot by the library's stored UTC delta, and the UTC,
 * formatted-string and compact-delta helpers all read it, so they agree on "now". The delta
 * helpers pack epoch milliseconds into counts of 125 ms from a fixed base and unpack them.
 */
package com.tordefen.mobile.cobraobdlibrary.utils;

import android.os.SystemClock;

import com.tordefen.mobile.cobraobdlibrary.CobraOBDLibrary;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Utils {

    public static SimpleDateFormat dateFormatter =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * With a zero delta this is the wall clock; otherwise it is milliseconds since boot plus the
     * delta, which setting the device clock does not move.
     */
    public static Date realDate () {

        if (CobraOBDLibrary.realUtcTimeDelta==0) return new Date();
        else return new Date(SystemClock.elapsedRealtime() + CobraOBDLibrary.realUtcTimeDelta);
    }

    public static long getUTCTime() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(realDate());
        long currTimeUTC = cal.getTimeInMillis();
        return currTimeUTC;
    }
    public static String getUTCTimeString(String format){
        SimpleDateFormat sdf = new SimpleDateFormat(format);

        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(realDate());
        return sdf.format(cal.getTime());
    }


    public static long getDeltaFromUTCTime() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(realDate());
        // Integer division drops the remainder: 1,000 ms or 1,100 ms after the base both give 8.
        long delta = (cal.getTimeInMillis() - 1262304000000L) / 125;
        return delta;
    }
    public static long getDeltaFromUTCTime(long timestamp) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(timestamp);
        long delta = (cal.getTimeInMillis() - 1262304000000L) / 125;
        return delta;
    }
    public static Date getUTCTimeFromDelta(long delta) {
        // Restores time only to 125 ms steps: delta 8 gives the base plus 1,000 ms.
        long currTimeUTC = delta * 125 + 1262304000000L;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(currTimeUTC);
        return cal.getTime();
    }
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String byteArrayToString(byte[] arr) {
        if (arr==null || arr.length==0) return "";
        // Three characters per byte, so the text ends in a space: {0x0A, (byte) 0xFF} gives "0A FF
        // ".
        char[] hexChars = new char[arr.length * 3];
        for (int j = 0; j < arr.length; j++) {
            int v = arr[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }

    public static int[] getDateAndTimeFromGpsFixTime(long utcFixTimeInMs) {

        Date d = new Date(utcFixTimeInMs);
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("UTC"));
        c.setTime(d);
        // Fields are day, month, year, hour, minute, second in UTC; Calendar.MONTH is zero-based,
        // hence the +1.
        int [] reply = new int[]{c.get(Calendar.DAY_OF_MONTH),c.get(Calendar.MONTH)+1,c.get(Calendar.YEAR),c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),c.get(Calendar.SECOND)};
        return reply;
    }

    public static Date parseStringDate(String dateStr) {
        if (dateStr != null && !dateStr.isEmpty()) {
            Date date = null;
            String s = dateStr;
            // Any letter case of UNLIMITED maps to a far-future timestamp; null, empty or
            // unparseable text returns null.
            if ("UNLIMITED".equalsIgnoreCase(dateStr))
                s = "2100-01-01T00:00:00";
            try {
                // The formatter is a shared static, so its zone is set again before every parse.
                dateFormatter.setTimeZone(TimeZone.getTimeZone("X"));
                date = dateFormatter.parse(s);
            } catch (ParseException e) {
                date = null;
            }
            return date;
        } else {
            return null;
        }


    }

}
