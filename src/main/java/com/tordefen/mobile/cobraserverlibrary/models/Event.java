package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;
import java.util.Date;

/**
 * An alert raised by the device, as listed by device/{id}/events. reason is the alert code.
 */
public class Event implements Serializable {

  private static final long serialVersionUID = 1L;

  public String id;
  public String reason;
  public String theftReason;
  public Date creationDate;
  public Date gpsDate;
  public boolean alreadyRead;

  public double gpsLatitude;
  public double gpsLongitude;
  public String gpsSpeed;
  public Double vehicleSpeed;
  public double alertSpeed;

  /**
   * Whether a map is shown for the event's position (only when it has one).
   */
  public boolean showMap = true;

}
