/*
 * Sends queued system messages to the server in batches. Each dequeueFifo call checks the network
 * and wifi-only mode, reads up to the number of oldest messages given by parameter g9, and joins
 * them with '|' into a single HTTP post. It deletes the whole batch on success or on error code 2
 * and returns 0 sent, 1 failed, 2 no usable network or 3 empty. The constructor passes the three
 * phases of retry periods and durations to FifoManager unchanged.
 */
package com.tordefen.mobile.cobraobdserverlibrary.fifo;

import com.tordefen.mobile.cobraobdlibrary.fifo.Fifo;
import com.tordefen.mobile.cobraobdlibrary.fifo.FifoManager;
import com.tordefen.mobile.cobraobdlibrary.fifo.Message;
import com.tordefen.mobile.cobraobdserverlibrary.CobraOBDServerLibrary;
import com.tordefen.mobile.cobraobdserverlibrary.communication.server.GprsReply;
import com.tordefen.mobile.cobraobdserverlibrary.communication.server.Network;
import com.tordefen.mobile.cobraobdserverlibrary.communication.server.NetworkUtils;
import com.tordefen.mobile.cobraobdserverlibrary.params.Params;
import com.tordefen.mobile.shared.logger.Logger;

import java.util.Vector;

public class SystemFifoManager extends FifoManager{

	
	private Fifo fifo;
	private Network network;
	

	
	public SystemFifoManager(Network network, Fifo fifo, 
								int phase1RetryPeriodInMs, int phase1DurationInMs,
	  							int phase2RetryPeriodInMs, int phase2DurationInMs,
								int phase3RetryPeriodInMs){
		super(fifo,
				phase1RetryPeriodInMs, phase1DurationInMs,
				phase2RetryPeriodInMs, phase2DurationInMs,
				phase3RetryPeriodInMs);
		
		this.fifo=fifo;
		this.network=network;
	}
	
	
	@Override
	public int dequeueFifo(){
		Logger.debug(this.toString(),"* dequeueFifo()");
		int reply=0;
		
		if (!network.isNetworkOK())
			reply=2; //No Network
		else if (CobraOBDServerLibrary.getInstance().isWifiOnlyModeActive() && NetworkUtils.getCurrentConnectionMode()!=1){
			//Working in WifiOnly mode but the current connection is not a Wifi.
			Logger.debug(this.toString(),"WifiOnlyMode Active and Network mode=GSM");
			reply=2; //No Network
		}
		else{

			// For example, with g9=5 and three messages queued, getOldestMessages returns three,
			// and all three go out in one post.
			int maxMessagesPerPackage =  Params.getInt("g9");
			if (maxMessagesPerPackage < 1) 
				maxMessagesPerPackage = 1;  //At least one event per package		

			Vector<Message> v = fifo.getOldestMessages(maxMessagesPerPackage);

			if (v==null || v.size()==0)
				reply=3; //No more messages
			
			else{
				
				// Every message gets a leading '|' and substring(1) drops the first one, so
				// messages A, B and C become "A|B|C", and a single message is sent with no
				// separator.
				StringBuilder msgb = new StringBuilder();
				for (Message m: v){
					msgb.append('|');
					msgb.append(m.getMessage());
				}
				GprsReply gprsReply = network.httpPostToServer(3, msgb.substring(1), 9);
				
				if (gprsReply.isSuccessFul()){
					// This deletes v.size() rather than the batch limit, because the fifo may have
					// held fewer messages than the limit.
					fifo.deleteOldestMessages(v.size());	
					reply=0;
				}
				else{
					if (gprsReply.getErrorCode()==2){
						//Error code 2 -> Discard the messages
						fifo.deleteOldestMessages(v.size());
					}					
					// Other error codes leave the whole batch queued, so it is read and posted
					// again on the next call.
					reply=1; //Unable to send
				}
			}
			
		}
		
				
		Logger.debug(this.toString(),"* dequeuFifo() returned " + reply + ", Fifo Size= " + fifo.getSize());
		return reply;
	}

	
}
