package com.tordefen.mobile.cobraobdlibrary.device;

import com.tordefen.mobile.cobraobdlibrary.command.OBDPollingReply;

public interface CobraOBDDevice {

	public abstract void connect(boolean directConnection) throws Exception;

	public abstract int getState();

	public abstract String getAddress();

	public abstract String getSN();

	public abstract void setSN(String sn);

	public abstract String getFirmwareVersion();

	public abstract void setFirmwareVersion(String firmwareVersion);

	public abstract String getVIN();

	public abstract void setVIN(String vIN);

	/*
	 * Sends the command to the connected dongle and collects the reply.
	 * 
	 * @param command The byte array containing the command. At this point the
	 * byte array is already encoded.
	 * 
	 * @param timeout The timeout parameter is in milliseconds
	 * 
	 * @param retry The maximum number of attempts
	 * 
	 * @return A byte array containing the reply bytes. It is the responsibility
	 * of the caller to instantiate the appropriate class and interpret the
	 * reply bytes.
	 * 
	 * @throws Exception
	 */
	public abstract byte[] sendCommand(byte[] command, long timeout, int retry) throws Exception;

	public abstract OBDPollingReply getLastPollingReply();

	public abstract void setLastPollingReply(OBDPollingReply setLastPollingReply);

	public abstract void setState(int state);

	public abstract String waitForSyncMessage(int timeout) throws Exception;

	public abstract void releaseResources();

	String getERFirmwareVersion();

	void setERFirmwareVersion(String eRFirmwareVersion);

	String getOBDHardwareVersion();

	void setOBDHardwareVersion(String oBDHardwareVersion);

	String getOBDBootloaderVersion();

	void setOBDBootloaderVersion(String oBDBootloaderVersion);

	String getOBDERBootloaderVersion();

	void setOBDERBootloaderVersion(String oBDERBootloaderVersion);

	String getOBDBTModuleApplicationVersion();

	void setOBDBTModuleApplicationVersion(String oLDBTModuleApplicationVersion);

	String getOBDBTModuleBootloaderVersion();

	void setOBDBTModuleBootloaderVersion(String oLDBTModuleBootloaderVersion);
}
