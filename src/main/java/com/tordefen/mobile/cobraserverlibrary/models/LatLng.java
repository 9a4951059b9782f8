/*
 * Holds a position in a form Java serialization can store, turning it into the Google Maps type
 * only when needed.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

/**
 * A serializable position; getLatLng() gives the maps LatLng for drawing it.
 */
public class LatLng implements Serializable {

  private static final long serialVersionUID = 1L;

  public double latitude;
  public double longitude;

  public LatLng() {}

  public LatLng(double latitude, double longitude)
  {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  /**
   * Builds a new maps object on each call; changing it does not touch these fields.
   */
  public com.google.android.gms.maps.model.LatLng getLatLng()
  {
    return new com.google.android.gms.maps.model.LatLng(latitude, longitude);
  }
}
