package com.tordefen.mobile.cobraserverlibrary.events;

/**
 * Posted when the server answers a request with the error code error.theft.in.progress.
 */
public class TheftModeDetectedEvent extends NetworkEvent {

	public TheftModeDetectedEvent(Object source) {
		super(source);
	}

}
