/*
 * Decodes a polling reply into record and write indexes, trip figures, current mileage, speed,
 * battery voltage, a VIN and a 16-bit status word, then hands the bytes from offset 45 to
 * ERPollingData. The status word is split into booleans right after it is read, and the getters
 * only return what parsePayload stored.
 */
package com.tordefen.mobile.cobraobdlibrary.command;

import com.tordefen.mobile.cobraobdlibrary.CobraException;
import com.tordefen.mobile.cobraobdlibrary.utils.Format;

import java.io.Serializable;

public class OBDPollingReply extends OBDCommandReply implements Serializable{
	
	protected int nextRecordIndex;
	protected int nextWriteIndex;
	protected int tripID;
	protected int tripIndex;
	protected int tripMileage;
	protected int tripMaxSpeed;
	protected int currentMileage;
	protected int currentSpeed;
	protected int batteryVoltage;
	protected String vin;
	
	// obd status fields
	protected boolean ignitionKeyOn;
	protected boolean engineOn;
	protected boolean serviceActivated;
	protected boolean plugged;
	protected boolean vehicleChanged;
	protected boolean crashDetected;
	protected boolean obdOk;
	protected boolean erOk;
	protected boolean commOk;
	protected boolean batteryConnected;
	protected boolean batteryOk;
	protected boolean memoryOk;
	
	/**
	 * Kept whole as well as split into the booleans below, so getObdStatus also exposes bits 12 to
	 * 15, which no boolean covers.
	 */
	protected int obdStatus;
	
	// ER polling data
	protected ERPollingData erData;
	
	
	@Override
	protected void parsePayload(byte[] payload) throws CobraException {
		super.parsePayload(payload);
		nextRecordIndex = (payload[3]&0xff) + ((payload[4]<<8)&0xff00);
		nextWriteIndex = (payload[5]&0xff) + ((payload[6]<<8)&0xff00);
		// tripID and currentMileage take four bytes each, unlike the 16-bit and 8-bit fields
		// around them.
		tripID = (payload[7]&0xff) + ((payload[8]<<8)&0xff00) + ((payload[9]<<16)&0xff0000) + ((payload[10]<<24)&0xff000000);
		tripIndex = (payload[11]&0xff) + ((payload[12]<<8)&0xff00);
		tripMileage = (payload[13]&0xff) + ((payload[14]<<8)&0xff00);
		tripMaxSpeed = payload[15]&0xff;
		currentMileage = (payload[16]&0xff) + ((payload[17]<<8)&0xff00) + ((payload[18]<<16)&0xff0000) + ((payload[19]<<24)&0xff000000);
		currentSpeed = payload[20]&0xff;
		batteryVoltage = (payload[21]&0xff) + ((payload[22]<<8)&0xff00);
		// The VIN field is 20 bytes, bytes 23 to 42, ending right before the status word.
		byte[] bvin = new byte[20];
		System.arraycopy(payload, 23, bvin, 0, 20);
		vin = Format.parseString(bvin);
		
		this.obdStatus = (payload[43]&0xff) + ((payload[44]<<8)&0xff00);
		
		this.erData = new ERPollingData(payload, 45);
		
		// Bits 0, 1, 2, 4 and 5 read as true when set, while bit 3 and bits 6 to 11 are inverted,
		// so a set bit means unplugged or a failed check. For obdStatus 0x0003 the key and engine
		// are on, plugged is true and every Ok flag is true.
		ignitionKeyOn = (obdStatus&0x01) == 1;
		engineOn = (obdStatus&0x02) == 2;
		serviceActivated = (obdStatus&0x04) != 0;
		plugged = (obdStatus&0x08) == 0;
		vehicleChanged = (obdStatus&0x10) != 0;
		crashDetected = (obdStatus&0x20) != 0;
		obdOk = (obdStatus&0x40) == 0;
		erOk = (obdStatus&0x80) == 0;
		commOk = (obdStatus&0x100) == 0;
		batteryConnected = (obdStatus&0x200) == 0;
		batteryOk = (obdStatus&0x400) == 0;
		memoryOk = (obdStatus&0x800) == 0;
	}
	
	public int getNextRecordIndex() {
		return nextRecordIndex;
	}
	
	public int getNextWriteIndex() {
		return nextWriteIndex;
	}

	public int getTripID() {
		return tripID;
	}

	public int getTripIndex() {
		return tripIndex;
	}

	public int getTripMileage() {
		return tripMileage;
	}

	public int getTripMaxSpeed() {
		return tripMaxSpeed;
	}

	public int getCurrentMileage() {
		return currentMileage;
	}

	public int getCurrentSpeed() {
		return currentSpeed;
	}

	public int getBatteryVoltage() {
		return batteryVoltage;
	}

	public String getVin() {
		return vin;
	}

	public boolean isIgnitionKeyOn() {
		return ignitionKeyOn;
	}

	public boolean isEngineOn() {
		return engineOn;
	}

	public boolean isServiceActivated() {
		return serviceActivated;
	}

	public boolean isVehicleChanged() {
		return vehicleChanged;
	}
	
	public boolean isBatteryOk() {
		return batteryOk;
	}

	public int getObdStatus() {
		return obdStatus;
	}

	public ERPollingData getErData() {
		return erData;
	}
	
}
