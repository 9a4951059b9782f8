/*
 * Serializable contract model holding device, customer, mode and zone state as public fields, with
 * helpers that derive device type, self-install eligibility and arm status from those fields.
 * Identity rests only on contractId. setAnalyticContracts and fillGPSInfoFromDeviceData rebuild
 * their target fields from org.json input, and getAnalyticContractNumber then picks a number from
 * the list the former built, or falls back to contractNumber.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.Utils;
import com.tordefen.mobile.shared.logger.Logger;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Contract implements Serializable{

  private static final long serialVersionUID = 1L;
  
  public String deviceId;
  
  public String contractId;
  public String contractNumber;
  public String contractType;
  public String serialNumber;

  public long garageModeMinDuration;
  public long transportModeMinDuration;

  public String serviceProviderName;
  public String serviceProviderCode;
  
  public String productCode;
  
  public boolean isUnderTheft = false;
  
  public GPSPositionInfo gpsPositionInfo;
  public ArrayList<Event> lastEvents;
  public CarAsset asset;
  PackageList packageList;
  public int SMSCountAvailable = -1;
  
  public double vehicleBatteryValue;
  public double backupBatteryValue;

  
  /**
   * a 4 digit PIN code marks an OBD device
   */
  public String pinCode;

  public Date lastUpdateDate= new Date();

  /**
   * 1000 × 60 × 60 = 3,600,000 ms, one hour; the transport mode and protection deactivation
   * durations start from the same default.
   */
  public long garageModeDuration = 1000L * 60L * 60L;
  public long transportModeDuration = 1000L * 60L * 60L;

  public boolean speedLimitActive;
  public boolean geofenceActive;
  
  public String zone1Type;
  public double zone1Lat1;
  public double zone1Lon1;
  public double zone1Lat2;
  public double zone1Lon2;

  public Date speedStatusDate;
  public Date speedLimitStatusDate;

  public boolean garageModeActive;

  public boolean transportModeActive;
  public boolean dissuasionSequence;

  public boolean engineLockActive;

  public boolean protectionDeactivationActive;

  public boolean isUnderPrivacy;
  public Date privacyDate;

  public Date garageModeExp;

  public Date transportModeExp;
  public Date specialModeStatusDate = new Date();

  public boolean protectionDeactivationAvailable = true;
  public long    protectionDeactivationDuration = 1000L * 60L * 60L;
  public long    protectionDeactivationMinDuration;

  public boolean systemArmed; 

  public Date forceUnsetModeExp;

  public double speedLimitSpeed = 0;

  /**
   * Gson reads and writes this field under the JSON key zone1StatusDate rather than its field
   * name.
   */
  @SerializedName("zone1StatusDate")
  public Date geoFenceStatusDate = new Date();

  public String zoneDefinitionExp;
  public GeoFence currentGeoFence;
  
  public Date theftDate;

  public String emergencyPhone;

  @SerializedName( "customerService" )
  public String customerServicePhone;

  public String SOCPhone;

  public String SOCEmail;

  public String breakdownPhone;

  public Date activationDate;
  public Date expirationDate;

  public String customerFirstName;

  public String customerLastName;

  public Date engineLockStatusDate = new Date();
  public Date engineStatusUpdateDate = new Date();

  public String countryOfService;
  
  public double vehicleMileage;
  
  public boolean engineStatus;
  
  public boolean notificationsActive = true;
  
  public List<Configuration> configurations;
  
  public ConstraintList constraintList;
  
  public String deviceStatus;
  
  public Assistance assistance;

  public Date deviceDataDate = new Date();
  public Date mileageStatusDate = new Date();

  
  /**
   * Starts empty, not null; setAnalyticContracts replaces the whole list.
   */
  public  ArrayList<AnalyticContract> analyticContracts = new ArrayList<AnalyticContract>();
  
  public PropertyList propertyGroupList;
  public PrivilegeList privilegeList;
  
  public Date systemRearmExpireTime;
  
  public double gsmSignalLevel;

  /**
   * Hashes contractId alone, matching equals; a null id gives 31 × 1 + 0 = 31.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ( ( contractId == null ) ? 0 : contractId.hashCode() );
    return result;
  }

  public Contract()
  {
  }

  public Contract(String contractId)
  {
    super();
    this.contractId = contractId;
  }

  /**
   * Two contracts are equal when they are of the exact same class and their contractId values
   * match, both null included; every other field is ignored.
   */
  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
      return true;
    if( obj == null )
      return false;
    if( getClass() != obj.getClass() )
      return false;
    Contract other = (Contract)obj;
    if( contractId == null )
    {
      if( other.contractId != null )
        return false;
    }
    else if( !contractId.equals( other.contractId ) )
      return false;
    return true;
  }

  /**
   * Builds a fresh list and assigns it whole, so earlier entries are discarded; a null array
   * yields an empty list.
   */
  public void setAnalyticContracts(JSONArray analyticContractsJSONArray){
    
    ArrayList<AnalyticContract> localAnalyticContracts = new ArrayList<AnalyticContract>();
    if(analyticContractsJSONArray == null)
      analyticContracts = localAnalyticContracts;
    else
    {
      for(int a = 0; a < analyticContractsJSONArray.length();a++)
      {
        // A non-object entry gives null here; each getString below then throws, the catch keeps
        // the empty defaults, and the key check drops the entry.
        JSONObject cObj = analyticContractsJSONArray.optJSONObject(a);
        String vodafoneContractKey = "";
        String serviceProfileCode = "";
        String serviceProvider = "";
        String vodafoneCampaignLabel = "";
        String serviceProductDescription = "";
        
        // A missing key throws and leaves the empty default in place.
        try{vodafoneContractKey = cObj.getString("vodafoneContractKey");}catch(Exception e){}
        try{serviceProfileCode = cObj.getString("serviceProfileCode");}catch(Exception e){}
        try{serviceProvider = cObj.getString("serviceProviderCode");}catch(Exception e){}
        try{serviceProductDescription = cObj.getString("serviceProductDescription");}catch(Exception e){}
        try{vodafoneCampaignLabel = cObj.getString("serviceProfileDescription");}catch(Exception e){}
        
        // Falls back to serviceProfileDescription, for example when serviceProductDescription is
        // absent.
        if("".equals(serviceProductDescription))
          serviceProductDescription = vodafoneCampaignLabel;

        
        AnalyticContract ac = new AnalyticContract(vodafoneContractKey,serviceProfileCode,serviceProvider,serviceProductDescription);
        
        // Only entries with a non-empty contract key are kept, so the result may be shorter than
        // the input array.
        if(!"".equals(vodafoneContractKey))
          localAnalyticContracts.add(ac);
      }

      
      this.analyticContracts = localAnalyticContracts;
    }
  }
  
  /**
   * Compares each listed privilege to the enum constant's toString, ignoring case; a null list or
   * null privileges give false.
   */
  public boolean hasPrivilege(CobraServerLibrary.APP_PRIVILEGE priv)
  {
    if(privilegeList != null)
    {
      if(privilegeList.privileges != null)
        for(String p : privilegeList.privileges)
          if(p.equalsIgnoreCase(priv.toString()))
            return true;
    }
    return false;
  }
  
  public CobraServerLibrary.DEVICETYPE getDeviceType()
  {
    // Exactly four characters marks an OBD device; a null PIN or any other length, for example
    // "12345", falls to SCD.
    if(pinCode != null && pinCode.length() == 4)
      return CobraServerLibrary.DEVICETYPE.DEVICE_TYPE_OBD;
    return CobraServerLibrary.DEVICETYPE.DEVICE_TYPE_SCD;
  }
  
  /**
   * True only when productCode is one of the four listed codes and either contractType names the
   * self-install contract or the MOB_SELF_INSTALL privilege is held; other product codes give
   * false even with the privilege.
   */
  public boolean isOBDEAutoInstall()
  {
    if("2031".equals(productCode) || "2033".equals(productCode) || "2035".equals(productCode) || "2037".equals(productCode))
    {
      if("OBD-E_Self-Install".equalsIgnoreCase(contractType) ||
         "DEMO_OBD-E_Self-Install".equals(contractType) ||
         "OBD-E_Self-Install".equals(contractType) )
        return true;
      else
      {
        if(hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_SELF_INSTALL))
          return true;
      }

    }
    
    return false;
  }
  
  /**
   * Always replaces gpsPositionInfo with a new object, so any earlier address and direction are
   * lost.
   */
  public void fillGPSInfoFromDeviceData(JSONObject gpsInfo)
  {
    gpsPositionInfo = new GPSPositionInfo();
    // optDouble returns NaN for a missing key, so absent coordinates become NaN rather than 0.
    gpsPositionInfo.latitude = gpsInfo.optDouble("GPSLatitude");
    gpsPositionInfo.longitude = gpsInfo.optDouble("GPSLongitude");
    gpsPositionInfo.speed = gpsInfo.optDouble("GPSSpeed");
    try
    {
      // A missing, empty or unparseable date keeps the time set when GPSPositionInfo was
      // constructed.
      String gpsDate = gpsInfo.optString("GPSDate",null);
      if(gpsDate != null && gpsDate.length() > 0)
        gpsPositionInfo.gpsDate = Utils.dateFormatter.parse(gpsDate);
    }
    catch (ParseException e){}


    // Only logs; exact 0,0 coordinates are kept, and NaN coordinates do not match this test.
    if( gpsPositionInfo.latitude == 0.0 && gpsPositionInfo.longitude == 0.0 )
    {
      Logger.debug( "Gps info are null in device data" );
    }
  }
  
  /**
   * Returns contractNumber unless the library enables analytic contracts and the list has an entry
   * at id; with two entries, id 1 gives the second key while id 2 or -1 gives contractNumber.
   */
  public String getAnalyticContractNumber(int id)
  {
    if(!CobraServerLibrary.getInstance().useAnalyticContracts) return contractNumber;
    
    if(analyticContracts == null || analyticContracts.isEmpty()) return contractNumber;
    
    if(id >=0 && id < analyticContracts.size())
    {
      return analyticContracts.get(id).vodafoneContractKey;
    }
    
    return contractNumber;
  }
  /**
   * Only the two listed product codes qualify, and then only with the MOB_SELF_INSTALL privilege;
   * contractType is not checked here.
   */
  public boolean isBFDAutoInstall()
  {
    if("2510".equals(productCode) || "2515".equals(productCode))
    {
      return this.hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_SELF_INSTALL);
    }
    
    return false;
  }
  
  /**
   * Each check compares deviceStatus exactly and case-sensitively, so a null status makes all four
   * false.
   */
  public boolean isSystemArmSet(){return "SET".equals(deviceStatus);}
  public boolean isSystemArmUnset(){return "UNSET".equals(deviceStatus);}
  public boolean isSystemArmArming(){return "ARMING".equals(deviceStatus);}
  public boolean isSystemArmDisarming(){return "DISARMING".equals(deviceStatus);}
}
