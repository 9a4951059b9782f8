package com.tordefen.mobile.cobraobdlibrary.event;

import com.tordefen.mobile.cobraobdlibrary.utils.Utils;

/**
 * Event class used by {@link EventListener} to notify new incoming {@link Event}
 *
 *
 */

public class Event {
	
	/**
	 * Type is matched bitwise against each listener's mask, so a type with several bits set
	 * reaches listeners subscribed to any of them.
	 */
	private int		type			= 0;
	private String 	payload			= null;
	private long 	creationTime	= 0;
	private byte[] 	binaryPayload	= null;
	
	/**
	 * Constructor
	 * 
	 * @param type event's type
	 */
	public Event(int type) {
		this.type=type;
		// creationTime is taken once at construction, so it records when the event was raised, not
		// when it is dispatched.
		this.creationTime=Utils.realDate().getTime();
	}
	
	/**
	 * Constructor
	 * 
	 * @param type event's type
	 * @param payload event's payload
	 */
	public Event(int type, String payload) {
		this.type=type;
		this.payload=payload;
		this.creationTime=Utils.realDate().getTime();
	}
	
	/**
	 * Gets the payload
	 * 
	 * @return payload
	 */
	public String getPayload() {
		return payload;
	}
	
	/**
	 * Gets the type of event
	 * 
	 * @return type
	 */
	public int getType(){
		return this.type;
	}
	
	/**
	 * Returns the payload to string
	 * 
	 * @return payload
	 */
	public String toString(){
		return this.payload;
	}	
}
