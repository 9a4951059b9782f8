/*
 * Sends queued messages to the server by SMS, one per dequeueFifo call, and deletes the oldest
 * message only when sendSMSToServer reports success. There is no wifi-only check here. The return
 * code is 0 sent, 1 send failed, 2 no network, 3 fifo empty.
 */
package com.tordefen.mobile.cobraobdserverlibrary.fifo;

import com.tordefen.mobile.cobraobdlibrary.fifo.Fifo;
import com.tordefen.mobile.cobraobdlibrary.fifo.FifoManager;
import com.tordefen.mobile.cobraobdlibrary.fifo.Message;
import com.tordefen.mobile.cobraobdserverlibrary.communication.server.Network;
import com.tordefen.mobile.shared.logger.Logger;

import java.util.Vector;

public class SMSFifoManager extends FifoManager{

	
	private Fifo fifo;
	private Network network;
	

	
	public SMSFifoManager(Network network, Fifo fifo){
		super(fifo);
		this.fifo=fifo;
		this.network=network;
	}
	
	
	@Override
	public int dequeueFifo(){
		Logger.debug(this.toString(),"DequeueFifo()");
		int reply=0;
		
		if (!network.isNetworkOK())
			reply=2; //No Network
		else{

		
			Vector<Message> v = fifo.getOldestMessages(1);

			if (v==null || v.size()==0)
				reply=3; //No more messages
			
			else{
				
				Message m = v.elementAt(0);
				boolean sendOK = network.sendSMSToServer(m.getMessage());
				
				// A failed send deletes nothing, so the same message is tried again on the next
				// call.
				if (sendOK){
					fifo.deleteOldestMessages(1);	
					reply=0;
				}
				else
					reply=1; //Unable to send
			}
			
		}
		
				
		Logger.debug(this.toString(),"DequeuFifo() returned " + reply + ", Fifo Size= " + fifo.getSize());
		return reply;
	}

	
}
