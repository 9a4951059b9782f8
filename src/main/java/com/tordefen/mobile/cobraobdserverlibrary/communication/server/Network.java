/*
 * Sends messages to the server either as SMS through the Android SmsManager or as an HTTP form
 * POST, and reports whether the device has an active network. sendSMS registers two broadcast
 * receivers, sends the text, then polls the volatile sent and delivered flags that those receivers
 * set until one is seen or the timeout passes. httpPostToServer checks the action, serial number
 * and network (using isNetworkOK), builds the form fields with a timestamp and CRC from
 * NetworkUtils, and maps the reply's first character to a GprsReply code. The request ID in Params
 * is advanced after every POST attempt.
 */
package com.tordefen.mobile.cobraobdserverlibrary.communication.server;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SmsManager;

import com.tordefen.mobile.cobraobdlibrary.utils.Format;
import com.tordefen.mobile.cobraobdlibrary.utils.Utils;
import com.tordefen.mobile.cobraobdserverlibrary.params.Params;
import com.tordefen.mobile.shared.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The Network class can issue both HTTP and SMS Messages to the server.
 */
public class Network {
	   /**
	    * Set from receiver callbacks and read by the polling loop in sendSMS, so they are
	    * volatile; both are reset to false at the start of each sendSMS call.
	    */
	   private volatile boolean	sms_sent=false;
	   private volatile boolean	sms_delivered=false;
	   /**
	    * Used to register and unregister the SMS receivers and to get the connectivity service.
	    */
	   private Context 	context;
		   
	   public Network( Context theContext ) {
		   context=theContext;
	   }

	   
	   
	   /*
	    * send SMS to server
	    */
	   public boolean sendSMSToServer(String message) {
		   // The destination number and the fixed two-minute wait both come from here; callers
		   // cannot change them.
		   String phoneNumber = Params.getString("gS");
		   long timeoutInMs = 120000;
		   
		   // Returns true as soon as the SENT result reports success, without waiting for
		   // delivery.
		   return sendSMS(phoneNumber, message, timeoutInMs, false); //checkDelivered=false, don't wait for DELIVERED_SMS_ACTION
	   }
	   
	   
	   
	   
	   /*
	    * send SMS
	    */
	    public boolean sendSMS(String phoneNumber, String message, long timeoutInMs, boolean checkIfDelivered) {
		   Logger.debug("Network", "sendSMS() called ");

		   Logger.debug("Network", "phoneNumber="+phoneNumber);
		   Logger.debug("Network", "message="+message);
           Logger.debug("Network", "message len="+message.length());            
            
           // SMS text is limited to 160 chars: a 200-char message is sent as its first 160 chars
           // and the rest is dropped.
           if (message.length() > 160) {
               Logger.debug("Network", "Message truncated to 160 chars for SMS max len");            
               message = message.substring(0,160);
           }
            
		   

	       // Start time is kept only for the completion log; the timeout uses its own stopTime
	       // taken after sending.
	       long   startTime   = Utils.realDate().getTime();
	       sms_sent=false;
	       sms_delivered=false;
	       
	       
	       // ---when the SMS has been sent--- 
	       String SENT_SMS_ACTION = "SENT_SMS_ACTION";
	       // The action strings here must match the IntentFilters registered below, or the
	       // receivers never fire.
	       Intent sentIntent=new Intent(SENT_SMS_ACTION); 
	       PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sentIntent,0);
	        
	       
	       // ---when the SMS has been delivered to the server---
	       String DELIVERED_SMS_ACTION="DELIVERED_SMS_ACTION";
	       Intent deliveryIntent=new Intent(DELIVERED_SMS_ACTION); 
	       PendingIntent deliverPI = PendingIntent.getBroadcast(context, 0, deliveryIntent,0);

	       
	       // ---Create BroadcastReceiver for SENT SMS---
	       BroadcastReceiver broadcastReceiverSENT = new BroadcastReceiver() {
           @Override
               public void onReceive(Context _context, Intent _intent) {
                   // A result other than RESULT_OK leaves sms_sent false, so the wait loop runs
                   // until the timeout and returns false.
                   Logger.debug("Network","SMS SENT RESULT:"+getResultCode());
                   switch (getResultCode() ) {
                   case Activity.RESULT_OK:
                       Logger.debug("Network", "SMS SENT");
                       sms_sent=true;
                       break;
                   }
               }
	       };
	         
	        
	        
	       // ---register for the SENT SMS result---
	       context.registerReceiver(broadcastReceiverSENT, new IntentFilter(SENT_SMS_ACTION));

	       // Sets the flag whatever the result code is; only consulted when checkIfDelivered is
	       // true.
	       BroadcastReceiver broadcastReceiverDELIVERED = new BroadcastReceiver() {
	       @Override
	            public void onReceive(Context _context, Intent _intent) {
	                Logger.debug("Network", "SMS DELIVERED");
	            	sms_delivered=true;
	            }
	        };
	        // Both receivers are registered before sending so an early result broadcast is not
	        // missed. Without a handler argument Android runs onReceive on the main thread, so the
	        // flags can only change while the wait loop runs on another thread.
	        context.registerReceiver(broadcastReceiverDELIVERED, new IntentFilter(DELIVERED_SMS_ACTION));
	        
	        //
	        // Send the SMS message
	        //
	        SmsManager sms = SmsManager.getDefault();
	        // If sending throws, both receivers are unregistered before rethrowing so none stays
	        // registered.
	        try {
	        	sms.sendTextMessage(phoneNumber, null, message, sentPI, deliverPI);
	        } catch (RuntimeException e) {
	        	context.unregisterReceiver(broadcastReceiverDELIVERED);
	        	context.unregisterReceiver(broadcastReceiverSENT);
	        	throw e;
	        }
	        
	        
	        
	        //
	        // Wait until the SMS is sent (or delivered) or the timeout expires
	        //
	        boolean reply = false;
	        // With timeoutInMs = 120000 the loop checks the flags every 100 ms for up to two
	        // minutes.
	        long   stopTime = Utils.realDate().getTime() + timeoutInMs;

	        while (true     &&
	               Utils.realDate().getTime() <= stopTime      ){
	        	if (checkIfDelivered==false && sms_sent==true) {
	        		reply = true;
	        		break;
	        	}
	        	if (sms_delivered==true && checkIfDelivered==true) {
	        		reply = true;
	        		break;
	        	}
	        	try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Logger.error("Network", e, "E80");
                    // Restores the interrupt status and stops waiting; reply stays false unless a
                    // flag was already seen.
                    Thread.currentThread().interrupt();
                    break;
                }
	        }
	        
	        if (!reply) {
	        	Logger.debug("Network", "SMS Timeout");
	        }
	        
	        
	        // Receivers are removed on every normal exit path, success or timeout.
	        context.unregisterReceiver(broadcastReceiverDELIVERED);
	        context.unregisterReceiver(broadcastReceiverSENT);                
	        Logger.debug("Network", "sendSMS() completed in "+(Utils.realDate().getTime()-startTime)+" ms, reply:"+reply);

	        
	        return reply;
	    }


	    
	    
	    
	    /**
	     * Returns a GprsReply whose code is 0 to 3 from the server reply, or -1 malformed reply,
	     * -3 exception, -5 no serial number, -6 unsupported action, -8 no network.
	     */
	    public GprsReply httpPostToServer(int gprsAction, String dataToPost, int gprsPriority) {
	    	GprsReply gprsReply=null;
	    	int		gprsRequestID, encoding;
	    	String 	url, action, requestID, serialNumber, timestamp, priority, crc, identifier;
	    	
	    	Logger.info("Network", "httpPostToServer()");
	    	Logger.info("Network", "gprsAction="+gprsAction);
	    	Logger.info("Network", "dataToPost= "+dataToPost);

	    	url = Params.getString("gT");
	    	
			gprsRequestID = Params.getInt("BO");
			// Request ID 0 is never sent: the increment runs here and the ID is read from Params
			// again when the fields are built.
			if (gprsRequestID==0x00000000) {
				// skip request ID 0
				Params.incrementGprsRequestID();
			}
	    	// Only actions 3 and 4 are handled; any other value returns code -6 without touching
	    	// the network.
	    	if (gprsAction==3 ||
	    		gprsAction==4		){

	    		// Request Validation
	    		if (gprsPriority < 0  ||
	    			gprsPriority > 9   ) {
	    			// Out-of-range priorities are not rejected: for example 12 or -1 becomes 0 and
	    			// the post still proceeds.
	    			Logger.warn("Network", "httpPostToServer(), invalid priority "+gprsPriority);
	    			gprsPriority = 0;
	    		}
	    		

	    		if (gprsAction==3 ) {
	    			url     = Params.getString("gT");
	    		} else if (gprsAction==4) {
	    			url     = Params.getString("gT");
	    		}
	    		action = "u";

	    		serialNumber = Params.getString("AF");
	    		// A blank serial number aborts with code -5 before any network check or request ID
	    		// increment.
	    		if ( serialNumber.trim().equals("") ) {
	    			Logger.error("Network", "httpPostToServer() , Abort because OBD S/N is unknown");
	    			gprsReply = new GprsReply(false,null,-5);   //unknown S/N
	        		
	        	} else {		

	        		if ( isNetworkOK() == false ) {

	        			Logger.error("Network", "httpPostToServer(), Abort because network is KO");
		    			gprsReply = new GprsReply(false,null,-8);   //no network

	        	    } else {
	        		
	        	
	        			//
	        			// send message to the server
	        			//
	        			HttpClient httpclient = null;
	        			try {

	        				// create a new HttpClient and Post Header  
	        				httpclient = new DefaultHttpClient();
	        				HttpPost httppost = new HttpPost(url);
	
	        				// Add your data                    
	        				requestID  = Integer.toString(Params.getInt("BO"));
	        				// Gives "ddMMyyHHmmss" in UTC plus the fixed ":000000" suffix.
	        				timestamp  = NetworkUtils.uTCTimeToString()+":000000";
	        				encoding   = 0;
	        				priority   = Integer.toString(gprsPriority);
	        				identifier = "s";
	        					
	        				StringBuffer s = new StringBuffer(timestamp);
        				// The checksum is based on timestamp + constant + serial number
	        				s.append(Params.getString("gU"));
	        				s.append(serialNumber);
	        				// The CRC is 8 hex digits computed over timestamp, then the "gU"
	        				// parameter, then the serial number, in that order.
	        				crc = NetworkUtils.computeCRC( s.toString() );
	
	
	        				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        				nameValuePairs.add(new BasicNameValuePair("a", action)); 			//a: action
	        				nameValuePairs.add(new BasicNameValuePair("q", requestID));   		//q: request id
	        				nameValuePairs.add(new BasicNameValuePair("s", serialNumber));   	//s: serial number
	        				nameValuePairs.add(new BasicNameValuePair("t", timestamp));   		//t: timestamp
	        				nameValuePairs.add(new BasicNameValuePair("d", dataToPost));   		//d: data
	        				nameValuePairs.add(new BasicNameValuePair("e", ""+encoding));       //e: encoding
	        				nameValuePairs.add(new BasicNameValuePair("i", identifier));        //i: identifier 
	        				nameValuePairs.add(new BasicNameValuePair("p", priority));  		//p: priority
	        				nameValuePairs.add(new BasicNameValuePair("c", crc));  				//c: CRC
	        				String btMac = Params.getString("AE").toLowerCase();
	        				String btMacParam = "";
	        				// Only a 12-character value is encoded; any other length sends an
	        				// empty "b" field. A 12-char value that is not hex makes parseLong
	        				// throw, which is caught below as code -3.
	        				if (btMac.length()==12) {
	        					btMacParam = Format.longToStringBase64(  Long.parseLong(btMac,16) );
	        					// An encoded value longer than 8 characters is replaced by an
	        					// empty string.
	        					if ( btMacParam.length()>8 ) btMacParam = "";
	        				}
	        				nameValuePairs.add(new BasicNameValuePair("b", btMacParam));        //b: bluetooth MAC
	        				
	        				Logger.debug("Network", "url= "+url);
	        				Logger.debug("Network", "data= "+dataToPost);
	        				Logger.debug("Network", "action= "+action);
	        				Logger.debug("Network", "requestID= "+requestID);
	        				Logger.debug("Network", "serialNumber= "+serialNumber);
	        				Logger.debug("Network", "timestamp= "+timestamp);
	        				Logger.debug("Network", "encoding= "+encoding);
	        				Logger.debug("Network", "identifier= "+identifier);
	        				Logger.debug("Network", "priority= "+priority);
	        				Logger.debug("Network", "crc= "+crc);
	        				Logger.debug("Network", "bt mac= "+btMacParam);
	        				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	
	        				//Execute HTTP Post Request
	        				HttpResponse httpResponse = httpclient.execute(httppost);
	        				HttpEntity httpEntity = httpResponse.getEntity();
	        				// The reply is trimmed, so leading whitespace does not affect the
	        				// prefix check below.
	        				String httpResponseStr = EntityUtils.toString(httpEntity).trim();
	        				Logger.info("Network", "HTTP_RESPONSE="+httpResponseStr);
	        				// Only a reply starting with "0" counts as success; for example "2xyz"
	        				// gives success false with code 2, and "OK" gives -1.
	        				if ( httpResponseStr.startsWith("0") ) {
	        					gprsReply = new GprsReply(true,httpResponseStr,0);
	
	        				} else if ( httpResponseStr.startsWith("1") ) {
	        					gprsReply = new GprsReply(false,httpResponseStr,1);
	
	        				} else if ( httpResponseStr.startsWith("2") ) {
	        					gprsReply = new GprsReply(false,httpResponseStr,2);
	
	        				} else if ( httpResponseStr.startsWith("3") ) {
	        					gprsReply = new GprsReply(false,httpResponseStr,3);
	
	        				} else {
	        					gprsReply = new GprsReply(false,httpResponseStr,-1);   //malformed reply
	        				}
	
	
	        			} catch (Exception e) {
	        				// Any failure while building, sending or reading the request ends here
	        				// as code -3.
	        				Logger.error("Network", e, "E304 to url:"+url);
	        				gprsReply = new GprsReply(false, null, -3);   //network exception
	        			} finally {
	        				if (httpclient != null) {
	        					// The connection manager is shut down on every path once the
	        					// client exists, including after exceptions.
	        					httpclient.getConnectionManager().shutdown();
	        				}
	        			}                        
	        			Logger.debug("Network", "increment GprsRequestID");
	        			// Reached after both success and exception, so each POST attempt uses a
	        			// new request ID.
	        			Params.incrementGprsRequestID();    //increment the RequestID 
	        			Logger.debug("Network", "httpPostToServer() completed ");
	        		}
	        	}        		
	    	} else {
	    		Logger.error("Network", "httpPostToServer() Action Not Supported");
	    		gprsReply = new GprsReply(false,null,-6);
	    	}
	    	return gprsReply;
	    }

	    
	    
	 
    
    /**
     * Returns true only when the connectivity service and an active network both exist and the
     * network reports available; roaming and type are only logged.
     */
    public boolean isNetworkOK() {
        Logger.debug("Network", "isNetworkOK() called");
        boolean reply = false;
        boolean networkIsAvailable;
        boolean networkIsRoaming;
        int 	networkType;
        String  networkTypeName;

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null) {
                networkIsAvailable = info.isAvailable(); 
                networkTypeName    = info.getTypeName();
                networkType        = info.getType();
                networkIsRoaming   = info.isRoaming();
                
                Logger.debug("Network", "networkIsAvailable ="+networkIsAvailable);
                Logger.debug("Network", "networkTypeName ="+networkTypeName);
                Logger.debug("Network", "networkType ="+networkType);
                Logger.debug("Network", "networkIsRoaming ="+networkIsRoaming);
                reply = networkIsAvailable ;
            }
        }
        Logger.info("Network", "isNetworkOK() returned: "+reply);
        return reply;
    }
    
    
    
}
