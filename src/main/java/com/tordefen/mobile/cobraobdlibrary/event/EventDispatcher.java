package com.tordefen.mobile.cobraobdlibrary.event;

import com.tordefen.mobile.cobraobdlibrary.sequencer.NextState;
import com.tordefen.mobile.cobraobdlibrary.sequencer.Sequencer;
import com.tordefen.mobile.shared.logger.Logger;

import java.util.Enumeration;
import java.util.Vector;

/**
 * 
 * Eventdispatcher singleton: queues notified events and calls back the registered listeners whose mask matches the event type
 *
 *
 */
public class EventDispatcher extends Sequencer {

	/**
	 * Created eagerly at class load, so getInstance() never returns null.
	 */
	private static EventDispatcher uniqueInstance 	= new EventDispatcher();
	private Vector<EventListenerElement> listenersHP= new Vector<EventListenerElement>();
	private Vector<EventListenerElement> listenersLP= new Vector<EventListenerElement>();
	private Vector<Event> events					= new Vector<Event>();
	
	/**
	 * Private constructor
	 */
	private EventDispatcher() {
	}

	/**
	 * Gets the unique instance of the EventDispatcher
	 * 
	 * @return the unique instance of the EventDispatcher
	 */
	public static EventDispatcher getInstance(){	
		return uniqueInstance;		
	}
	

	@Override
	public NextState processState(int state) {
		NextState next;
		Logger.debug("EventDispatcher", "Process State:"+state);
		switch (state) {
		case -1:	
				// Idle state reschedules itself with a very long delay; it only leaves idle when
				// notifyEvents() calls goInState(1).
				next		= new NextState(-1,15768000000000L);				
				break;
				
		case 1:
				// One event is dispatched per step; the state repeats with no delay until the
				// queue is empty, then returns to idle.
				if (events.size()>0){
					Event e = events.elementAt(0);
					events.removeElementAt(0);
					dispatchEvent(e);
				}
				if (events.size()>0){
					next = new NextState(1,0);		
				} else {
					next = new NextState(-1,0);
				}
				
			 	break;
		default:
			    Logger.warn("EventDispatcher", "processState() state="+state+" is not supported");
	        	next = new NextState(-1,0);
	        	break;
	    }
		return next;
	}

	
	/** 
	 * Called on the scheduler thread on each start occurrence
	 */
	public void sequencerIsStarting() {
		
	}
	

	/** 
	 * Called on the scheduler thread on each stop occurrence
	 */
	public void sequencerIsStopping() {
		
	}
	
	/**
	 * High priority listeners are all served before any low priority one; within each list,
	 * registration order is kept.
	 */
	private void dispatchEvent(Event e){
		for (Enumeration<EventListenerElement> enumeration = new Vector<EventListenerElement>(listenersHP).elements(); enumeration.hasMoreElements(); ) {
			// Each listener is wrapped separately so an exception in one callback neither stops
			// the others nor loses the rest of the dispatch.
			try{
		        EventListenerElement ele = enumeration.nextElement();
		        int evmask				 = ele.getEventMask();
		        // A listener whose mask shares no bit with the event type is skipped, so a mask of
		        // zero never receives anything.
		        if ((e.getType() & evmask)!=0)
		        	ele.el.processEvent(e);			        
			} catch(Exception ex){
				Logger.error("EventDispatcher","E178",ex);
			}		       
		}
		for (Enumeration<EventListenerElement> enumeration = new Vector<EventListenerElement>(listenersLP).elements(); enumeration.hasMoreElements(); ) {						
			try{
		        EventListenerElement ele = enumeration.nextElement();
		        int evmask				 = ele.getEventMask();
		        if ((e.getType() & evmask)!=0)
		        	ele.el.processEvent(e);			        
			} catch(Exception ex){
				Logger.error("EventDispatcher","E190",ex);
			}
		       
		}
        	
	}
	
	
	
	
	/*****************************
	 * Public API
	 *****************************/	
		
	/**
	 * Notify an event
	 * 
	 * @param e the notifying event
	 */	
	public void notifyEvents(Event e){
		// The queue is capped at 500 pending events; further events are logged and dropped, not
		// blocked.
		if (events.size()<500){
			events.addElement(e);
			Logger.debug("EventDispatcher", uniqueInstance+" notifyEvents() called,  Event= "+e.getType()+" "+e.getPayload());
			goInState(1);
		} else {
			Logger.error("EventDispatcher", "Dispatcher full, not possible to notify this event");
		}
	}
	
	/**
	 * Add a new listener
	 * 
	 * @param el the new listener
	 * @param eventsMask events you want to subscribe
	 * @param highPriority true to notify this listener before the low priority ones
	 */
	public void addListener(EventListener el, int eventsMask, boolean highPriority){
		
		if (el==null){
		    Logger.error("EventDispatcher", "Not possible to add this listener, reference is null");
		    return;
		}
		
		// The same listener may be added more than once and then receives each matching event once
		// per registration.
		if (highPriority)
			listenersHP.addElement(new EventListenerElement(el, eventsMask));
		else
			listenersLP.addElement(new EventListenerElement(el, eventsMask));
	}
	
	/**
	 * Add a new listener
	 * 
	 * @param el the new listener
	 * @param eventsMask events you want to subscribe
	 */
	public void addListener(EventListener el, int eventsMask){
		// Listeners added without a priority go to the high priority list.
		addListener(el,eventsMask,true);
	}
	
	/**
	 * Remove a listener
	 * 
	 * @param el the listener to remove
	 */
	public void removeListener(EventListener el){
	
		if (el==null){
		    Logger.error("EventDispatcher", "Impossible to remove this listener, reference is null");
		    return;
		}
		
		// Only the first matching registration is removed, searched by identity in the high
		// priority list before the low priority one.
		for (Enumeration<EventListenerElement> enumeration = listenersHP.elements(); enumeration.hasMoreElements(); ) {
	        EventListenerElement ele = enumeration.nextElement();	        
	        if (ele.el == el){
	        	listenersHP.removeElement(ele);
	        	return;
	        }
		}
		
		for (Enumeration<EventListenerElement> enumeration = listenersLP.elements(); enumeration.hasMoreElements(); ) {
	        EventListenerElement ele = enumeration.nextElement();	        
	        if (ele.el == el){
	        	listenersLP.removeElement(ele);
	        	return;
	        }
		}
		Logger.error("EventDispatcher", "removeListener(), Not able to find :"+el);
		return;
	}
	

	/**
	 * An EventListener plus the corresponding EventMask. This couple is used to associate an EventListener to an EventMask and allow the notification of the corresponding events
	 *
	 *
	 */
	public class EventListenerElement {

		private EventListener el 	= null;					/* Listener */
		private Integer eventMask	= null;					/* Mask */		
		
		/**
		 * Constructor
		 * 
		 * @param el the EventListener.
		 * @param eventMask the corresponding event filter
		 */
		public EventListenerElement(EventListener el, int eventMask) {
			// On a null listener the element is left with a null mask, so getEventMask() would
			// throw on unboxing; addListener filters null first.
			if (el == null) {
			    Logger.error("EventDispatcher", "Can't create an EventListenerElement, EventListener is null");
			    return;
			}
			this.el 		= el;
			this.eventMask	= eventMask;
		}
		
		
		/**
		 * Gets the event mask associated to this event listener
		 * 
		 * @return The event mask
		 */
		public int getEventMask() {
			return this.eventMask;
		}
		
		
	}



}
