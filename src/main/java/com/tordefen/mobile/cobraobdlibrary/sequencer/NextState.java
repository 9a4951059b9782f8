/*
 * An immutable pair returned by Sequencer.processState, giving the state to run next and the
 * milliseconds to pause first.
 */
package com.tordefen.mobile.cobraobdlibrary.sequencer;

/**
 * Used by {@link Sequencer}.
 */
public class NextState {
	private int nextState;
	private long pauseTimeInMs;
	
	public NextState(int nextState, long pauseTimeInMs) {
		this.nextState = nextState;
		this.pauseTimeInMs = pauseTimeInMs;
	}

	public int getNextState() {
		return nextState;
	}

	public long getPauseTimeInMs() {
		return pauseTimeInMs;
	}
}
