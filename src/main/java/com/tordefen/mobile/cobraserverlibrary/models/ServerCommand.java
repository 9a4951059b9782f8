package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

/**
 * A command the back-end queued for the OBD dongle (device/{id}/command/available); data is the
 * command text handed to the dongle protocol.
 */
public class ServerCommand implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;
	private String data;

	public String getId() {
		return id;
	}

	public String getData() {
		return data;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setData(String data) {
		this.data = data;
	}
}
