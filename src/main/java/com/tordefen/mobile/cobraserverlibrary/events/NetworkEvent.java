package com.tordefen.mobile.cobraserverlibrary.events;

/**
 * Base of the events the server library posts on the EventBus; carries the object that raised it.
 */
public class NetworkEvent {

	private Object source;

	public NetworkEvent(Object source) {
		this.source = source;
	}

	public Object getSource() {
		return source;
	}

	public void setSource(Object source) {
		this.source = source;
	}

}
