/*
 * Sends queued crash messages to the server one per dequeueFifo call: it first checks that the
 * network is up and, when wifi-only mode is on, that the connection is wifi, then posts the oldest
 * message and removes it from the fifo on success or on error code 2. The returned code reports
 * the outcome: 0 sent, 1 send failed, 2 no usable network, 3 fifo empty.
 */
package com.tordefen.mobile.cobraobdserverlibrary.fifo;

import com.tordefen.mobile.cobraobdlibrary.fifo.Fifo;
import com.tordefen.mobile.cobraobdlibrary.fifo.FifoManager;
import com.tordefen.mobile.cobraobdlibrary.fifo.Message;
import com.tordefen.mobile.cobraobdserverlibrary.CobraOBDServerLibrary;
import com.tordefen.mobile.cobraobdserverlibrary.communication.server.GprsReply;
import com.tordefen.mobile.cobraobdserverlibrary.communication.server.Network;
import com.tordefen.mobile.cobraobdserverlibrary.communication.server.NetworkUtils;
import com.tordefen.mobile.shared.logger.Logger;

import java.util.Vector;

public class CrashFifoManager extends FifoManager{

	
	private Fifo fifo;
	private Network network;
	

	
	public CrashFifoManager(Network network, Fifo fifo){
		super(fifo);
		this.fifo=fifo;
		this.network=network;
	}
	
	
	@Override
	public int dequeueFifo(){
		Logger.debug(this.toString(),"* dequeueFifo()");
		int reply=0;
		
		// Both network checks come before the fifo is read, so when no network is usable nothing
		// is read or deleted and the message stays queued.
		if (!network.isNetworkOK())
			reply=2; //No Network
		else if (CobraOBDServerLibrary.getInstance().isWifiOnlyModeActive() && NetworkUtils.getCurrentConnectionMode()!=1){
			//Working in WifiOnly mode but the current connection is not a Wifi.
			Logger.debug(this.toString(),"WifiOnlyMode Active and Network mode=GSM");
			reply=2; //No Network
		}
		else{

			Vector<Message> v = fifo.getOldestMessages(1);

			if (v==null || v.size()==0)
				reply=3; //No more messages
			
			else{
				
				Message m = v.elementAt(0);
				GprsReply gprsReply = network.httpPostToServer(4, m.getMessage(), 8);
				
				if (gprsReply.isSuccessFul()){
					fifo.deleteOldestMessages(1);	
					reply=0;
				}
				else{
					if (gprsReply.getErrorCode()==2){
						//Error code 2 -> Discard the message
						fifo.deleteOldestMessages(1);
					}
					// With any other error code the message is left in place, so the next call
					// retries the same oldest message.
					reply=1; //Unable to send
				}
			}
			
		}
		
				
		Logger.debug(this.toString(),"* dequeuFifo() returned " + reply + ", Fifo Size= " + fifo.getSize());
		return reply;
	}

	
}
