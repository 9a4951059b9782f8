package com.tordefen.mobile.cobraobdlibrary.fifo;

import com.tordefen.mobile.cobraobdlibrary.utils.Utils;

/**
 * This class implement a particular message of the MessageFifo
 * 
 *
 */
public class Message {

    /**
     * -1 marks a message not yet read from the database; stored rows get their id from the table.
     */
    private int id						= -1;
    private String message;
    private long creationTime;
    
	//Constructeur
	public Message(){
		// Rows read back overwrite this timestamp with the stored date.
		this.creationTime = (Utils.realDate()).getTime();
	}
    
	//Constructeur
	public Message(String message) {
		this.message = message;
		this.creationTime = (Utils.realDate()).getTime();
	}
	
	/**
	 * Gets a message from DB
	 * 
	 * @return message
	 */
	public String getMessage() {
		return message;
	}
	
	/**
	 * Gets the message's creation timestamp
	 * 
	 * @return the creation timestamp
	 */
	public long getCreationTime() {
		return creationTime;
	}
	
	/**
	 * Gets the ID of the message
	 * 
	 * @return ID of the message
	 */
	public int getID(){
		return this.id;
	}
	
	/**
	 * Sets the message
	 * 
	 * @param msg message to send
	 */
	public void setMessage(String msg) {
		this.message = msg;
	}
	
	/**
	 * Sets the creation timestamp
	 * 
	 * @param currentTimeInMs current date, timestamp format
	 */
	public void setCreationTime(long currentTimeInMs) {
		this.creationTime = currentTimeInMs;
	}
	
	/**
	 * Sets the message's ID
	 * 
	 * @param id	message's ID to set
	 */
	public void setID(int id){
		this.id=id;
	}
	

}
