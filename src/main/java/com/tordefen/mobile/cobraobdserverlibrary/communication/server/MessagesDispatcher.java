package com.tordefen.mobile.cobraobdserverlibrary.communication.server;

import com.tordefen.mobile.cobraobdlibrary.fifo.Fifo;
import com.tordefen.mobile.cobraobdlibrary.fifo.Message;
import com.tordefen.mobile.cobraobdlibrary.sequencer.NextState;
import com.tordefen.mobile.cobraobdlibrary.sequencer.Sequencer;
import com.tordefen.mobile.shared.logger.Logger;

import java.util.Vector;

/*
 * The Messages Dispatcher is a singleton that dequeues a Vector of "messages" that must be sent to the server
 * (CRASH, SMS, SYSTEM or TRIP) and pushes each of them into the matching fifo.
 */
public class MessagesDispatcher extends Sequencer {

    // Our unique instance
    private static MessagesDispatcher uniqueInstance = new MessagesDispatcher();
    
    //Messages Queue, where messages are posted
    private Vector <MessageToServer>messagesQueue = new Vector <MessageToServer>();
    private Network                 network;    //pointer to the network object
    private Fifo                    smsFifo;    //pointer to the SMS   fifo
    private Fifo                    tripFifo;   //pointer to the TRIP  fifo
    private Fifo                    systemFifo; //pointer to the SYSTEM fifo 
    private Fifo                    crashFifo; //pointer to the CRASH fifo

    private MessagesDispatcher() {
    }
    
    
    public void configure(  Network network,
                            Fifo smsFifo,
                            Fifo tripFifo,
                            Fifo systemFifo,
                            Fifo crashFifo ) {
        Logger.info("MessageDispatcher", "configure()");
        this.network    = network;
        this.smsFifo    = smsFifo;
        this.tripFifo   = tripFifo;
        this.systemFifo = systemFifo;
        this.crashFifo  = crashFifo;
    }
    
    public static MessagesDispatcher getInstance() {
        return uniqueInstance;
    }
   
   
    
    
    //Callers post messages in the messages queue
    public boolean sendMessageToServer(MessageToServer msg) {
        Logger.info("MessageDispatcher", "sendMessageToServer() msg="+msg.getMessage()+ " xmitMode="+msg.getXmitMode());
        
        synchronized (messagesQueue) {
            messagesQueue.add(msg);
        }

        Logger.info("MessageDispatcher", " "+messagesQueue.size()+" messages are waiting in the MessagesQueue");

        // wake up the dispatcher if it is idle
        if (getState() == -1) goInState(1);
        return true;
    };
    
    @Override
    public void sequencerIsStarting() { // invoked before the state machine starts
        
    }

    @Override
    public void sequencerIsStopping() {  // invoked before the state machine stops
        
    }
    
    
    @Override
    public NextState processState(int state) {
        NextState ns = null;
        MessageToServer msg;
        int xmitMode;
        String messageBody;
        Logger.debug("MessageDispatcher", "Process State:"+state);
        
        switch (state) {
            case -1:    // idle: sleep for about 500 years
                Logger.debug("MessageDispatcher", "STATE_IDLE");
                // a message may have been posted while the dispatcher was going idle
                if (messagesQueue.size() > 0) ns = new NextState(1,0);
                else ns = new NextState(-1, 15768000000000L );
                break;
                
            case 1:     // dequeue
                Logger.debug("MessageDispatcher", "STATE_DEQUEUE");
                
                synchronized (messagesQueue) {
                    if (messagesQueue.size()>0 ) {
                        msg = messagesQueue.elementAt(0);
                        xmitMode    = msg.getXmitMode();
                        messageBody = msg.getMessage();
                        Logger.info("MessageDispatcher", "Processing msg="+messageBody+ " xmitMode="+xmitMode);
                        
                        switch (xmitMode) {
                            case 0: // crash
                                crashFifo.push( new Message(messageBody) );
                                break;
                            case 1: // sms
                                smsFifo.push( new Message(messageBody) );
                                break;
                                
                             case 2: // system
                                systemFifo.push( new Message(messageBody) );
                                break;
                                
                            case 3: // trip
                                tripFifo.push( new Message(messageBody) );
                                break;
                                
                             default:
                                 Logger.error("MessageDispatcher", "Invalid xmitMode");
                                 break;
                        }
                        messagesQueue.removeElementAt(0);
                    }
                } //synchronized (messagesQueue)
                
                // If there is another message waiting in the queue then process it...
                if (messagesQueue.size() > 0) ns = new NextState(1,0);
                else ns = new NextState(-1,0);         
                break;
                
            default:
                Logger.warn("MessageDispatcher", "processState() state="+state+" is not supported");
                ns = new NextState(-1,0);
                break;
        }
        return ns;
    }


}
