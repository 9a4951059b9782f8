package com.tordefen.mobile.cobraobdlibrary.event;

/***************************************************************************
*
*   Interface class for listening to the events sent by the
*   {@link EventDispatcher}.
*
*   
*
***************************************************************************/

public interface EventListener {
	


	/**
	 * Called when an event is received. Applications need to implement this
	 * callback to get the notification.
	 * 
	 * @param e the received event
	 */
	public void processEvent(Event e);

}
