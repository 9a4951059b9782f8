package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;
import java.util.Date;

/**
 * A device configuration stored on the server: a speed alert (property C_ALERT_SPEED) or a fence
 * (C_ZONE1_LAT_1 … C_ZONE1_TYPE).
 */
public class Configuration implements Serializable {

  private static final long serialVersionUID = 1L;

  public int id;
  public String label;
  public boolean isSelected;
  public boolean isActivated;
  public Date creationDate;
  public Date updateDate;
  public PropertyList propertyList = new PropertyList();

  public Configuration() {}

  public Configuration(int id, String label, boolean isSelected, boolean isActivated, PropertyList propertyList)
  {
    this.id = id;
    this.label = label;
    this.isSelected = isSelected;
    this.isActivated = isActivated;
    this.propertyList = propertyList;
  }
}
