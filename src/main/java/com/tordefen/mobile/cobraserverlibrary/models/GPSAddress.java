package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Street address of a position, as the server sends it in the "address" entry of the device
 * properties.
 */
public class GPSAddress implements Serializable {

  private static final long serialVersionUID = 1L;

  public String street;
  public String number;
  public String city;

  public GPSAddress() {}

  public void fill(JSONObject json)
  {
    if(json == null) return;
    street = json.optString("street", null);
    number = json.optString("number", "");
    city = json.optString("city", "");
  }
}
