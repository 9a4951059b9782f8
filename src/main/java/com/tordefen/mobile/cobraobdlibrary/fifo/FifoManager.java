package com.tordefen.mobile.cobraobdlibrary.fifo;

import com.tordefen.mobile.cobraobdlibrary.event.Event;
import com.tordefen.mobile.cobraobdlibrary.event.EventDispatcher;
import com.tordefen.mobile.cobraobdlibrary.event.EventListener;
import com.tordefen.mobile.cobraobdlibrary.sequencer.NextState;
import com.tordefen.mobile.cobraobdlibrary.sequencer.Sequencer;
import com.tordefen.mobile.cobraobdlibrary.utils.Utils;
import com.tordefen.mobile.shared.logger.Logger;

/**
 * FifoManager is an abstract class to be extened by classe using a MsgFifo It's implement a simple algorithm to empty fifo against a 'dequeueFifo() method' to be implemented by derived classe
 * 
 * 
 *
 */
public abstract class FifoManager extends Sequencer implements EventListener {

	private Fifo fifo;
	/**
	 * -1 means no phase start time yet; the phase checks then keep retrying in the current phase.
	 */
	private long refTimestamp 			= -1; 

	private long phase1RetryPeriodInMs	= 10000;	/* standard values */
	private long phase1DurationInMs		= 120000;	/* standard values */
	private long phase2RetryPeriodInMs	= 300000;	/* standard values */
	private long phase2DurationInMs		= 1200000;	/* standard values */
	private long phase3RetryPeriodInMs	= 3600000;	/* standard values */

	/**
	 * FifoManager constructor using the standard retry periods and durations
	 * 
	 * @param fifo the Fifo to be managed
	 */
	public FifoManager(Fifo fifo) {

		this.fifo = fifo;
		displaySettings();

	}
	
	/**
	 * FifoManager constructor
	 * 
	 * Set internal FifoManager variables
	 * 
	 * @param fifo the Fifo to be managed
	 * @param phase1RetryPeriodInMs period of retry in phase 1
	 * @param phase1DurationInMs duration of phase 1
	 * @param phase2RetryPeriodInMs period of retry in phase 2
	 * @param phase2DurationInMs	duration of phase 2
	 * @param phase3RetryPeriodInMs	period of retry in phase 3
	 */
	public FifoManager(Fifo fifo,int phase1RetryPeriodInMs, int phase1DurationInMs, int phase2RetryPeriodInMs, int phase2DurationInMs, int phase3RetryPeriodInMs){
		this.fifo = fifo;

		this.phase1RetryPeriodInMs	= phase1RetryPeriodInMs;
		this.phase1DurationInMs		= phase1DurationInMs;

		this.phase2RetryPeriodInMs	= phase2RetryPeriodInMs;
		this.phase2DurationInMs		= phase2DurationInMs;

		this.phase3RetryPeriodInMs	= phase3RetryPeriodInMs;

		displaySettings();
	}


	private void displaySettings(){
		Logger.info("FifoManager", "FifoManager created" );
		Logger.debug("FifoManager", "* fifo= "+this.fifo.getDatabaseName() );
		Logger.debug("FifoManager", "* phase1RetryPeriodInMs= "+this.phase1RetryPeriodInMs );
		Logger.debug("FifoManager", "* phase1DurationInMs= "+this.phase1DurationInMs );
		Logger.debug("FifoManager", "* phase2RetryPeriodInMs= "+this.phase2RetryPeriodInMs );
		Logger.debug("FifoManager", "* phase2DurationInMs= "+this.phase2DurationInMs );
		Logger.debug("FifoManager", "* phase3RetryPeriodInMs= "+this.phase3RetryPeriodInMs );

	}

	@Override
	public NextState processState(int state) {
		NextState next;

		Logger.debug("FifoManager", "* Process State: " + state);

		switch (state) {
		case -1:
			Logger.info("FifoManager", "STATE_IDLE");

			// Idle state waits a very long time and is left through processEvent() or
			// reEnterPhase1().
			next = new NextState(-1, 15768000000000L);

			break;

		case 1:
			Logger.info("FifoManager", "STATE_PHASE1");
			int dequeueFifoRet;
			
			dequeueFifoRet = dequeueFifo();
			/* Exit Condition Test */
			if (fifo.getSize() == 0) {
				next = new NextState(-1, 0);
			}
			else{

				// A success restarts phase 1 with a 1 s pace and resets the phase timer, so
				// failures count time from the last success.
				if (dequeueFifoRet==0){
					refTimestamp = Utils.realDate().getTime();
					next = new NextState(1, 1000); // 1s
				}
				/* Transition Condition Test */
				else if ((refTimestamp == -1)|| ((Utils.realDate().getTime() - refTimestamp) < phase1DurationInMs)) {
					next = new NextState(1, phase1RetryPeriodInMs);
				} else {
					Logger.info("FifoManager", "* Phase1 Timeout");
					next = new NextState(2, 0);
					refTimestamp = Utils.realDate().getTime();
				}
			}
			break;

		case 2:
			Logger.info("FifoManager", "STATE_PHASE2");
			dequeueFifoRet = dequeueFifo();
			/* Exit Condition Test */
			if (fifo.getSize() == 0) {

				next = new NextState(-1, 0);
			}
			else{				
				if (dequeueFifoRet==0){
					refTimestamp = Utils.realDate().getTime();
					next = new NextState(1, 1000); // 1s
				}
				/* Transition Condition Test */
				else if ((refTimestamp == -1)|| (((Utils.realDate().getTime() - refTimestamp) < phase2DurationInMs))) {
					next = new NextState(2, phase2RetryPeriodInMs);

				} else {
					Logger.info("FifoManager", "* Phase2 Timeout");
					next = new NextState(3, 0);
					refTimestamp = Utils.realDate().getTime();

				}				
			}
			break;
			
		case 3:
			Logger.info("FifoManager", "STATE_PHASE3");
			/* DEQUEUE FIFO */
			dequeueFifoRet = dequeueFifo();
			/* Exit Condition Test */
			if (fifo.getSize() == 0)
				next = new NextState(-1, 0);
			else{
				// Phase 3 has no timeout; it retries hourly until a success sends it back to phase
				// 1 immediately.
				if (dequeueFifoRet==0){
					refTimestamp = Utils.realDate().getTime();
					next = new NextState(1, 0); // 0s
				}else
					next = new NextState(3, phase3RetryPeriodInMs);
			}	
			break;
			
			
			

		default:
			Logger.warn("FifoManager", "processState() state="+state+" is not supported");
			next = new NextState(-1, 0);
			break;

		}
		return next;
	}

	/**
	 * dequeue one message from the fifo
	 * @return
	 * 		0 if the message was dequeued, any other value to retry later
	 * 		
	 */
	public abstract int dequeueFifo();

	@Override
	public void sequencerIsStarting() {
		// Subscribes only to event 256, raised by Fifo.push(); registration lasts while the
		// sequencer runs.
		EventDispatcher.getInstance().addListener(this,256);
	}

	@Override
	public void sequencerIsStopping() {
		EventDispatcher.getInstance().removeListener(this);
	}

	@Override
	public void processEvent(Event e) {
		switch (e.getType()) {			
			case 256:
							// Only an idle manager is woken; a running phase keeps its own
							// schedule and is not reset by new messages.
							if (getState()==-1){
								if (fifo.getSize() >0){
									Logger.debug("FifoManager", "* processEvent(), Record added in the fifo ,while sequencer was in Idle State");
									/* Reenter in the phase 1 state */
									goInState(1);
									// The timer is set after the state change, so phase 1 measures
									// its duration from this wake-up.
									refTimestamp = Utils.realDate().getTime();
									
								}
							}
							break;
			default:
							break;
		}
		return;
	}
	
	/**
	 * Forces phase 1 whatever the current phase, resetting the retry timer.
	 */
	public void reEnterPhase1(){
		Logger.debug("FifoManager", this+": re-enter phase 1");
		/* Reenter in the phase 1 state */
		goInState(1);
		refTimestamp = Utils.realDate().getTime();
			
		
	}
}
