/*
 * Serializable GPS fix holding position, speed, heading, timestamp and an optional address, filled
 * either from a server property list or from a last-position response. fill walks the property
 * array and sets fields by key, while the static factory reads flat latitude, longitude and
 * heading fields.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import com.tordefen.mobile.cobraserverlibrary.Utils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class GPSPositionInfo implements Serializable{
  
  private static final long serialVersionUID = 1L;
  public double latitude;
  public double longitude;
  public double speed;
  public double direction;
  public Date   gpsDate = new Date();
  
  public GPSAddress address;
  
  public GPSPositionInfo(){}
  
  public GPSPositionInfo(JSONObject json)
  {
    fill(json);
  }
  
  /**
   * Leaves speed and direction at 0 and address null.
   */
  public GPSPositionInfo(double lat, double lon, Date gpsDate)
  {
    this.latitude = lat;
    this.longitude =lon;
    this.gpsDate = gpsDate;
  }
  
  /**
   * Keys match case-insensitively; a missing value reads as "0", so the field becomes 0.0, and a
   * non-numeric value makes Double.parseDouble throw.
   */
  public void fill(JSONObject json)
  {
    JSONArray properties = json.optJSONArray("property");
    for(int a = 0; a < properties.length();a++)
    {
      JSONObject property = properties.optJSONObject(a);
      if(property.has("key"))
      {
        String key = property.optString("key");
        String value = property.optString("value", "0");
        String updateDate = property.optString("updateDate");
        if("GPSLatitude".equalsIgnoreCase(key))
          latitude = Double.parseDouble(value);
        else if("GPSLongitude".equalsIgnoreCase(key))
          longitude = Double.parseDouble(value);
        else if("GPSSpeed".equalsIgnoreCase(key))
          speed = Double.parseDouble(value);
        else if("GPSDirection".equalsIgnoreCase(key))
          direction = Double.parseDouble(value);
        else if("D_GPS_DATE".equalsIgnoreCase(key)){
          // The date comes from updateDate, not value; a parse failure keeps the previous gpsDate.
          try{gpsDate = Utils.dateFormatter.parse(updateDate);}catch(Exception e){}
        }
      }
      else if(property.has("address")){
        JSONObject addObj = property.optJSONObject("address");
        address = new GPSAddress();
        address.fill(addObj);
      }
    }
  }

  
  public static GPSPositionInfo newInstanceFromLastPositionResponse(JSONObject geolocationObj)
  {
    GPSPositionInfo gpsPositionInfo = new GPSPositionInfo();
    gpsPositionInfo.latitude = geolocationObj.optDouble("latitude", 0.0);
    gpsPositionInfo.longitude = geolocationObj.optDouble("longitude", 0.0);
    gpsPositionInfo.direction = geolocationObj.optDouble("heading", 0.0);
    
    try
    {
      // A missing systemDate passes the current Date's toString to the parser, and any exception
      // falls back to now; speed is never set here and stays 0.
      gpsPositionInfo.gpsDate = Utils.parseFullStringDate(geolocationObj.optString("systemDate", new Date().toString()));
    }
    catch(Exception e)
    {
      gpsPositionInfo.gpsDate = new Date();
    }

    return gpsPositionInfo;
  }
  


}
