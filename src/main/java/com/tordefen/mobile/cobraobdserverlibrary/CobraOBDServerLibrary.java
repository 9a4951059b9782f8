/*
 * Keeps process-wide server-library state behind a lazily created singleton: the Context and app
 * name set once by configure, a lazily fetched ComProtocol, a reference to the running
 * CobraServerMainService and a Wi-Fi-only flag. configure must run before the service start and
 * stop, preference and app-version methods, because they all use the stored Context. The command
 * polling interval is persisted in SecurePreferences. The class also turns a TripEvent with GPS
 * data into one comma-separated navigation record.
 */
package com.tordefen.mobile.cobraobdserverlibrary;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.tordefen.mobile.cobraobdlibrary.models.TripEvent;
import com.tordefen.mobile.cobraobdlibrary.utils.Utils;
import com.tordefen.mobile.cobraobdserverlibrary.communication.server.ComProtocol;
import com.tordefen.mobile.shared.logger.Logger;
import com.securepreferences.SecurePreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CobraOBDServerLibrary {

    private static CobraOBDServerLibrary _instance = null;

    protected CobraOBDServerLibrary() {
    }

    /**
     * The object is created on the first call; every later call returns that same object.
     */
    public static CobraOBDServerLibrary getInstance() {
        if (_instance == null) {
            _instance = new CobraOBDServerLibrary();
        }
        return _instance;
    }

    //  #######################################################################
    //
    //          LIB STATE
    //
    //  #######################################################################

    protected      Context    context;
    private String              appName;
    /**
     * Guards configure so that later calls keep the first Context and app name.
     */
    private boolean configured = false;
    private ComProtocol comProtocol;
    private CobraServerMainService serverMainServiceInstance;

    private boolean wifiOnlyModeActive = false;

    public ComProtocol getComProtocol() {
        // Fetched on first use and cached, so later calls skip ComProtocol.getInstance.
        if (comProtocol == null) comProtocol = ComProtocol.getInstance();
        return comProtocol;
    }

    /**
     * Only the first call takes effect; later calls, even with a different Context or name, are
     * ignored.
     */
    public void configure(Context ctx, String appName) {
        if (!configured) {
            context = ctx;

            this.appName = appName;
            configured = true;
        }
    }

    //  #######################################################################
    //
    //          PUBLIC METHODS
    //
    //  #######################################################################

    public void startServerService() {

        Intent serviceIntent = new Intent(context, CobraServerMainService.class);
        context.startService(serviceIntent);
    }

    public void startServerServiceForPairing() {

        Intent serviceIntent = new Intent(context, CobraServerMainService.class);
        // Starts the same service as startServerService but marks the intent with START_ALWAYS set
        // to true.
        serviceIntent.putExtra("START_ALWAYS", true);
        context.startService(serviceIntent);
    }

    public void stopServerService() {

        Intent serviceIntent = new Intent(context, CobraServerMainService.class);
        context.stopService(serviceIntent);
    }

    /**
     * Returns whether the commit succeeded; getServerCommandPollingInterval reads the value back
     * under the same key.
     */
    public boolean configureServiceIntervals(long serverCommandsPollingInterval) {
        SecurePreferences pref = new SecurePreferences(context);
        SecurePreferences.Editor editor = pref.edit();
        editor.putLong("serverCommandsPollingInterval", serverCommandsPollingInterval);
        return editor.commit();
    }

    public long getServerCommandPollingInterval() {
        SecurePreferences pref = new SecurePreferences(context);

        // Falls back to 10 when nothing has been stored; otherwise returns the stored value in
        // whatever unit the caller used.
        return pref.getLong("serverCommandsPollingInterval", 10);
    }

    /**
     * Returns an empty string, after logging trip ID, record index and event type, when the event
     * has no GPS data. Otherwise it builds 15 comma-separated fields: fix time in ms, "A", date,
     * time, latitude, longitude, speed times 2.237, heading, altitude, "u", satellite count,
     * accuracy divided by 5 as at least two digits, "0", fix time again, trip timestamp. For
     * example, accuracy 23 gives "04" and accuracy 500 gives "100".
     */
    String generateGPSNavFromTripEvent(TripEvent event) {

        String s = "";

        if (!event.hasGpsData()) {
            Logger.debug("OBDServerLibrary", "event:" + event.getTripID() + ":" + event.getRecordIndex() + ":" + event.getTripEventType() + " has not GPS Data");
            return s;
        }

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(Utils.realDate());
        long currTimeUTC = cal.getTimeInMillis();
        Date gpsTime = new Date(event.getGpsFixTime());
        long time = gpsTime.getTime();

        // Format dates (GPS NAV)
        // "ddMMyyHHmmss"
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Formatted in UTC as ddMMyyHHmmss, so the first six characters form the date field and
        // the rest the time field; a fix at 14:05:09 UTC gives "140509".
        String dt = sdf.format(gpsTime);

        // Generate the NAV (CSV)
            s = time + "," +
                    "" + "A" + "," +
                    dt.substring(0, 6) + "," +
                    dt.substring(6) + "," +
                    "" + event.getGpsLatitude() + "," +
                    "" + event.getGpsLongitude() + "," +
                    "" + (event.getGpsSpeed() * 2.237) + "," +
                    "" + event.getGpsHeading() + "," +
                    "" + event.getGpsAltitude() + "," +
                    "" + "u" + "," +
                    "" + event.getGpsSatCount() + "," +
                    "" + String.format("%02d", (int) (event.getGpsAccuracy() / 5)) + "," +
                    "" + "0" + "," +
                    "" + gpsTime.getTime() + "," +
                    event.getTrip_timestamp();

        return s;
    }


    /**
     * Stays null until setServerMainServiceInstance is called.
     */
    public CobraServerMainService getServerMainServiceInstance() {
        return serverMainServiceInstance;
    }

    public void setServerMainServiceInstance(CobraServerMainService serverMainServiceInstance) {
        this.serverMainServiceInstance = serverMainServiceInstance;
    }



    public boolean isWifiOnlyModeActive() {
        return wifiOnlyModeActive;
    }

    /**
     * Each change is logged with the new value.
     */
    public void setWifiOnlyModeActive(boolean wifiOnlyModeActive) {
        this.wifiOnlyModeActive = wifiOnlyModeActive;
        Logger.debug("OBDServerLibrary", "WiFi-Only mode activation changed to: " + wifiOnlyModeActive);
    }


    /**
     * Method to obtain version of the current Android OS release
     * @return Android OS version in Cobra Format
     */
    public String getOSVersion(){
        // Prefixes the Android release string with "A.".
        String s = "A." + android.os.Build.VERSION.RELEASE;
        return s;
    }

    /**
     * Method used To generate version of the current app used.
     * @return app version in Cobra Format
     */
    public String getAppVersion(){
        String s = "";

        try {
            // Reads the versionName of the app's own package; if that lookup throws
            // NameNotFoundException, the empty string is returned.
            PackageInfo pInfo = this.context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            s = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return s;
    }


    public String getAppName() {
        return appName;
    }

    public Context getContext() {
        return context;
    }
}
