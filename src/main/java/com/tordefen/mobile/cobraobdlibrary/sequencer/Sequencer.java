package com.tordefen.mobile.cobraobdlibrary.sequencer;

import com.tordefen.mobile.cobraobdlibrary.utils.Format;
import com.tordefen.mobile.shared.logger.Logger;

/**
 * A sequencer can start an run a simple sequence of states in a separate thread.<br>
 * It is recommended that states do not take more than a few seconds. States also need 
 * sleeps to be interruptable.<br>
 * For a state to not take more than 1 second, it is recommended to not perform network 
 * operations (ReST method calls, etc.), since sometimes requests can take several seconds 
 * (timeout for example).<br>
 * Network operations should be done "in the background", so as to avoid blocking a sequencer.
 */
public abstract class Sequencer implements Runnable {
	private volatile boolean isRunning = false;
	private volatile Thread thread;
	/**
	 * -1 is the first state handed to processState after start.
	 */
	private int state = -1;
	private NextState next = null;
	/**
	 * A non-null value overrides next's state on the coming loop and also skips the pause.
	 */
	private volatile Integer requestedState = null;

	/**
	 * Method that processes the execution and change of each state in the sequence of states.
	 * 
	 * @param state Current state which needs to be processed.
	 * @return The next state to process, and the milliseconds to pause the sequencer in the current state.
	 */
	public abstract NextState processState(int state);
	
	/**
	 * Notifies when the sequencer is starting, so that initialization task can be performed.
	 */
	public abstract void sequencerIsStarting();

	/**
	 * Notifies when the sequencer is stopping, so that finalization tasks can be performed.
	 */
	public abstract void sequencerIsStopping();

	
	public final boolean start() {
		if( isRunning ) {
			Logger.error("Sequencer", "Sequencer is already started");
			return false;
		}
		// This placeholder is overwritten before it is read, because run() sets next from
		// processState first.
		state = -1;
        // We'll take 500 years for the pause time (500*365*24*3600*1000= 15768000000000)
		next = new NextState(-1, 15768000000000L);
		thread = new Thread(this);
		// Lowest priority keeps the state loop from competing with other threads.
		thread.setPriority(Thread.MIN_PRIORITY);
		// Set before the thread starts, so a stop() right after start() is not rejected as already
		// stopped.
		isRunning = true;
		thread.start();
		
		Logger.info("Sequencer", "\ufffd " + Format.getClassName(this)+" started");

		return true;
	}

	public final boolean stop() {
		if( !isRunning ){
			Logger.error("Sequencer", "Sequencer is already stopped");
			return false;
		}
		// The loop checks this flag before and after each state. A state being processed finishes
		// first, and a stop during the 1 second sleep waits for that sleep to end.
		isRunning = false;
		// Notifying on the thread object cuts short the pause in run(), which waits on the same
		// monitor.
		synchronized(thread) { 
			thread.notifyAll(); // Wakeup without restarting state
		}
		
		Logger.info("Sequencer", "\ufffd " + Format.getClassName(this)+" stopped");

		return true;
	}
	
	public final int getState() {
		return state;
	}

	/**
	 * Forces the sequencer to go directly to a certain state.<br>
	 * That state will be executed next, and when finished, the sequencer continues with the next state it should 
	 * have. If the need is to cancel the next state, this method should be called twice.<br>
	 * If you need to cancel the resume of the sequencer, it is recommended to set a flag for the "requestedState" 
	 * to not do anything or to not restart the state pause.<br> 
	 * 
	 * @param requestedState State to set the sequencer after its current state finishes.
	 */
	public final void goInState(int requestedState) {
		Logger.debug("Sequencer", "goInState() requestedState=" + requestedState + "  (" + thread + ")");
		// This is set before the notify, so the woken loop sees it and takes it as the next state.
		this.requestedState = requestedState;
		// Before start() the request is still stored and is applied at the first state change once
		// the thread runs.
		if (thread != null) {
			synchronized(thread) {
				thread.notifyAll();				
			}
		} else {
			Logger.error("Sequencer", "goInState() called, but thread not started (" + thread + ")");
		}
	}

	/**
	 * The main loop of the Sequencer. Each loop will process the current state and pause the 
	 * configured number of milliseconds.
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		Logger.debug("Sequencer", "Thread started");

		// isRunning was already set by start(); only the loop of the current thread keeps running.
		final Thread self = Thread.currentThread();

		//Codigo de inicializacion de la secuencia
		sequencerIsStarting();
		
		while(isRunning && self==thread) {
			
			// Wait at least 1 second before executing the next state,  
			// so as to give other threads a chance to acquire locks (while one is forcing state). 
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				// This sleep should not be interrupted for it only gives a chance to other threads.
				// There is no need to log to avoid noise.
			}

			if( !isRunning || self!=thread ) {
				break;
			}

			// This is needed in order for next state to be null if a state with 0 milliseconds is executed, and no real state change is done.
			next = null;			
			
			next = processState(state);
			if( !isRunning || self!=thread ) {
				break;
			}
			
			if( null==this.requestedState && next!=null) {
				long pauseTime = next.getPauseTimeInMs();
				// notifyAll from stop() or goInState() can end this wait early.
				if( 0!=pauseTime ) {
					try {
						synchronized(self) {
							if( isRunning && self==thread ) {
								self.wait(pauseTime);
							}
						}
					} catch (InterruptedException e) {
						Logger.error("Sequencer", e, "E101");                      
					}  
				}
			}
			
			if( null==this.requestedState) {
				// If processState returns null and no state was requested, this throws and ends
				// the thread without calling sequencerIsStopping.
				state = next.getNextState();
			} else {
				state = this.requestedState;
				// Cleared after use, so the override applies to one transition only.
				this.requestedState = null;
			}			
		}

		Logger.debug("Sequencer", "Thread stopped");
		sequencerIsStopping();
	} 
}
