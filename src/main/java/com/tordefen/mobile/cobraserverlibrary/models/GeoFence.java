/*
 * Holds a geofence either as a center point with radius and map zoom level or as a
 * north-west/south-east corner pair, plus an id, name, alert type and selection state, and is
 * Serializable. Each non-empty constructor fills either the corner fields or the center fields and
 * leaves the others at their defaults, so a center-only fence has all four corners at 0.0. equals
 * matches by name when both names are set and otherwise by the corners within a tolerance, while
 * hashCode also mixes in center, radius, id, zoom and name.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;
import java.util.Date;

/**
 * Definition of the geofence object
 *
 */
public class GeoFence implements Serializable {
    private static final long serialVersionUID = 1L;
    public double centerLat, centerLng;
    public double radius = 5000;
    public float mapZoomLevel = 11.722F;
    public double nwLatitude = 0.0;
    public double nwLongitude = 0.0;
    public double seLatitude = 0.0;
    public double seLongitude = 0.0;

    public int id;
    /**
     * Set to the moment the object is created unless assigned later.
     */
    public Date updateDate = new Date();

    public boolean selected = false;
    public long duration;
    public String name;


    public GeoFence(){
    }

    public GeoFence(double nwLatitude, double nwLongitude, double seLatitude, double seLongitude) {
        this.nwLatitude = nwLatitude;
        this.nwLongitude = nwLongitude;
        this.seLatitude = seLatitude;
        this.seLongitude = seLongitude;
    }

    public GeoFence(double centerLat, double centerLng) {
        this.centerLat = centerLat;
        this.centerLng = centerLng;
    }

    /**
     * Constructor to generate corresponding geofence
     *
     * @param name              The name of the geofence
     * @param centerLat         The center latitude of the defined geofence
     * @param centerLng         The center longitude of the defined geofence
     * @param radius            The radius of the defined geofence
     * @param mapZoomLevel      The zoomlevel of the defined geofence
     */
    public GeoFence(String name, double centerLat, double centerLng, double radius, float mapZoomLevel) {
        this.name = name;
        this.centerLat = centerLat;
        this.centerLng = centerLng;
        this.radius = radius;
        this.mapZoomLevel = mapZoomLevel;
    }

    /**
     * Copies the LatLng's coordinates into centerLat and centerLng; getCenterPosition builds a new
     * LatLng from them on every call.
     */
    public void setCenter(com.google.android.gms.maps.model.LatLng center) {
        this.centerLat = center.latitude;
        this.centerLng = center.longitude;
    }

    public com.google.android.gms.maps.model.LatLng getCenterPosition() {
        return new com.google.android.gms.maps.model.LatLng(centerLat, centerLng);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GeoFence geoFence = (GeoFence) o;


        // When both names are set, only the names decide. Otherwise each corner coordinate may
        // differ by at most 0.001, so nwLatitude 45.0000 against 45.0008 passes. Center, radius
        // and id are not compared here, so two unnamed fences made with the center-only
        // constructor are equal because all their corners are 0.0.
        if (name!=null && geoFence.name!=null)
            return  name.equals(geoFence.name);

        return Math.abs(this.nwLatitude-geoFence.nwLatitude)<=0.001 &&
               Math.abs(this.nwLongitude-geoFence.nwLongitude)<=0.001 &&
               Math.abs(this.seLatitude-geoFence.seLatitude)<=0.001 &&
               Math.abs(this.seLongitude-geoFence.seLongitude)<=0.001;
    }

    @Override
    public int hashCode() {
        long temp;
        temp = Double.doubleToLongBits(centerLat);
        int result = 31 + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(centerLng);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + id;
        result = 31 * result + Float.floatToIntBits(mapZoomLevel);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        temp = Double.doubleToLongBits(nwLatitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(nwLongitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(radius);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(seLatitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(seLongitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString(){
        return this.name == null ? "UNNAMED" : this.name;
    }


    /**
     * Possible values of alertType; a new fence starts as BOTH.
     */
    public static final String ALERT_TYPE_BOTH = "BOTH";
    public static final String ALERT_TYPE_IN = "INPUT";
    public static final String ALERT_TYPE_OUT = "OUTPUT";
    public String alertType =ALERT_TYPE_BOTH;
}
