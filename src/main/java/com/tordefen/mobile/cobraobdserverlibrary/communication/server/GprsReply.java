/*
 * Carries the outcome of a server exchange (a success flag, the raw reply text and an error code),
 * all fixed at construction.
 */
package com.tordefen.mobile.cobraobdserverlibrary.communication.server;

public class GprsReply {
	
	private boolean success;
	private String serverReply;
	private int errorCode;
	
	public GprsReply(boolean success, String serverReply, int errorCode) {
		this.success = success;
		this.serverReply = serverReply;
		this.errorCode = errorCode;
	}
	
	public boolean isSuccessFul() {
		return success;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	@Override
	public String toString() {
		// The reply text has no getter and can only be seen here.
		return "success:" + success + ", errorCode:" + errorCode + ", serverReply:" + serverReply; 
	}
	
}
