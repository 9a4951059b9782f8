// Stand-in for the Google Play services location host (absent here): only the members this app calls.
package com.google.android.gms.location;

/** How often and how precisely locations are wanted. Intervals are in milliseconds. */
public final class LocationRequest {

    /** The most precise location there is: satellite fixes as well as network ones. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    /** About block-level precision: network fixes. */
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 60 * 60 * 1000L;
    private long fastestInterval = interval / 6;
    private boolean fastestIntervalSet;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** The wanted time between locations. */
    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        if (!fastestIntervalSet) {
            fastestInterval = millis / 6;
        }
        return this;
    }

    /** Locations closer together in time than this are not delivered. */
    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        this.fastestIntervalSet = true;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }
}
