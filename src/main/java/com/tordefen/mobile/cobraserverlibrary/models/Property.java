package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

/**
 * One key/value setting of a configuration, e.g. C_ALERT_SPEED=50. Values travel as text.
 */
public class Property implements Serializable {

  private static final long serialVersionUID = 1L;

  public String key;
  public String value;

  public Property() {}

  public Property(String key, String value)
  {
    this.key = key;
    this.value = value;
  }

  public String getValue()
  {
    return value;
  }

  /**
   * The value as a number; throws NumberFormatException (or NullPointerException) when it is not one.
   */
  public double getDoubleValue()
  {
    return Double.parseDouble(value.trim());
  }
}
