/*
 * Sends queued trip messages to the server in batches through dequeueFifo. The call first requires
 * a working network and, in wifi-only mode, a wifi connection. It then takes up to g9 of the
 * oldest messages, joins them with '|' and posts them in one request. The batch is removed from
 * the fifo on success or on error code 2. The return code is 0 sent, 1 failed, 2 no usable
 * network, 3 empty.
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

public class TripFifoManager extends FifoManager{

	
	private Fifo fifo;
	private Network network;
	

	
	public TripFifoManager(Network network, Fifo fifo){
		super(fifo);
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

			// If g9 is 0 or negative, the batch size becomes 1, so each call still sends at least
			// one message.
			int maxMessagesPerPackage =  Params.getInt("g9");
			if (maxMessagesPerPackage < 1) 
				maxMessagesPerPackage =1;  //At least one event per package

			Vector<Message> v = fifo.getOldestMessages(maxMessagesPerPackage);

			if (v==null || v.size()==0)
				reply=3; //No more messages
			
			else{
				
				// The loop puts '|' before each message and substring(1) removes the leading one,
				// so two messages X and Y are posted as "X|Y".
				StringBuilder msgb = new StringBuilder();
				for (Message m: v){
					msgb.append('|');
					msgb.append(m.getMessage());
				}
				GprsReply gprsReply = network.httpPostToServer(3, msgb.substring(1), 5);
				
				if (gprsReply.isSuccessFul()){
					// The count comes from the messages actually read, so a short fifo (say 2
					// messages with g9=10) deletes exactly the 2 that were sent.
					fifo.deleteOldestMessages(v.size());	
					reply=0;
				}
				else{
					if (gprsReply.getErrorCode()==2){
						//Error code 2 -> Discard the messages
						fifo.deleteOldestMessages(v.size());
					}					
					// When the error is not code 2 the batch stays in the fifo, and the next call
					// posts the same messages again.
					reply=1; //Unable to send
				}
			}
			
		}
		
				
		Logger.debug(this.toString(),"* dequeuFifo() returned " + reply + ", Fifo Size= " + fifo.getSize());
		return reply;
	}

	
}
