/*
 * Event object that carries an allowed network mode, set at construction and replaceable through
 * its setter, next to the source object handed to NetworkEvent.
 */
package com.tordefen.mobile.cobraserverlibrary.events;

import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class AllowedNetworkModeChangedEvent extends NetworkEvent {

	private CobraServerLibrary.ALLOWED_NETWORK_MODE networkMode;

	public AllowedNetworkModeChangedEvent(Object source, CobraServerLibrary.ALLOWED_NETWORK_MODE networkMode) {
		super(source);
		this.networkMode = networkMode;
	}

	public CobraServerLibrary.ALLOWED_NETWORK_MODE getNetworkMode() {
		return networkMode;
	}

	public void setNetworkMode(CobraServerLibrary.ALLOWED_NETWORK_MODE networkMode) {
		this.networkMode = networkMode;
	}

}
