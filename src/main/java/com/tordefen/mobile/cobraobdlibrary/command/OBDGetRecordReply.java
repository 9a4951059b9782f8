/*
 * Decodes a get-record reply: parsePayload reads two 16-bit indexes, keeps a copy of the 128-byte
 * record that follows, and passes it to parseOBDRecord, which picks a layout from the record's
 * first byte. Format 3 goes to parseJOURecord, which decodes 15 timed samples of acceleration, rpm
 * and speed. Any other format fills the trip and vehicle fields, with format 2 shifting them two
 * bytes to fit wider validity flags. Each IsValid method tests one bit of validityFlags, and
 * fields a layout does not set are left as they were.
 */
package com.tordefen.mobile.cobraobdlibrary.command;

import com.tordefen.mobile.cobraobdlibrary.CobraException;
import com.tordefen.mobile.cobraobdlibrary.utils.Format;

import java.io.Serializable;

public class OBDGetRecordReply extends OBDCommandReply implements Serializable{
	
	/**
	 * One time slice of a format 3 record, decoded from 7 packed bytes; xyzAcc keeps the first
	 * five of those bytes as one 40-bit little-endian number.
	 */
	public static class JOUData implements Serializable {
		public int xAcc;
        public int yAcc;
        public int zAcc;
        public long xyzAcc;
        public int rpm;
        public int speed;
	}

	/**
	 * Both are read from payload bytes 3 to 6 as 16-bit little-endian values, before the record
	 * itself is decoded.
	 */
	protected int rdi;
	protected int wri;
	
	/**
	 * Starts at 1 and is overwritten by the first record byte; any value other than 2 or 3 is
	 * decoded with the format 1 layout.
	 */
	protected int format = 1;
	protected long validityFlags = 0;
	protected int recordType = 0;
	protected int utcTimestamp = 0;
	protected int obdStatus = 0;
	protected int vehicleSpeed = 0;
	protected int vehicleMileage = 0;
	protected int tripID = 0;
	protected int tripRecordIndex = 0;
	protected int tripMaxSpeed = 0;
	protected int crashIndex = 0;
	protected int tripMaxSpeedDelta = 0;
	protected int tripIdleTime = 0;
	protected int tripEngineOnTime = 0;
	protected int tripMileage = 0;
	protected byte[] gpsNav = null;
	protected int tripAcceleration1Counter = 0;
	protected int tripAcceleration2Counter = 0;
	protected int tripAcceleration3Counter = 0;
	protected int tripAcceleration4Counter = 0;
	protected int tripAcceleration5Counter = 0;
	protected int tripDeceleration1Counter = 0;
	protected int tripDeceleration2Counter = 0;
	protected int tripDeceleration3Counter = 0;
	protected int tripDeceleration4Counter = 0;
	protected int tripDeceleration5Counter = 0;
	protected int uc_timestamp = 0;
	protected int disconnectionCounter = 0;
	protected String vin = null;
	protected byte[] obdRecordBytes;
	protected String creationDate = null;
	
	// JOU fields
	protected int timeSegmentDuration;
	protected JOUData[] jouData = null;
	protected int erSnapshotStatus = 0;
	
	@Override
	protected void parsePayload(byte[] payload) throws CobraException {
		super.parsePayload(payload);
		// Masking each shifted byte with 0xff00 drops the sign bits Java carries over from
		// negative bytes: bytes 0x34 and 0x92 give 0x9234 = 37428, not a negative number.
		this.rdi = (payload[3]&0xff) + ((payload[4]<<8)&0xff00);
		this.wri = (payload[5]&0xff) + ((payload[6]<<8)&0xff00);
		
		// The payload must hold at least 135 bytes, because the record spans payload bytes 7 to
		// 134.
		obdRecordBytes = new byte[128];
		System.arraycopy(payload, 7, obdRecordBytes, 0, 128);
		
		parseOBDRecord(obdRecordBytes);
		
	}
	
	private void parseOBDRecord(byte[] r) {
		format = r[0]&0xff;
		
		if (format == 3) {
			parseJOURecord(r);
		} else {
			int offset = 0;
			// Format 2 carries 32-bit validity flags in bytes 1 to 4 instead of 16 bits in bytes 1
			// and 2, so every later field moves two bytes on: recordType is byte 3 in format 1 and
			// byte 5 in format 2.
			if (format == 2) {
				offset = 2;
				validityFlags = (r[1]&0xff) + ((r[2]<<8)&0xff00) + ((r[3]<<16)&0xff0000) + ((r[4]<<24)&0xff000000);
			} else {
				validityFlags = (r[1]&0xff) + ((r[2]<<8)&0xff00);
			}
			recordType = r[3+offset]&0xff;
			utcTimestamp = (r[4+offset]&0xff) + ((r[5+offset]<<8)&0xff00) + ((r[6+offset]<<16)&0xff0000) + ((r[7+offset]<<24)&0xff000000);
			obdStatus = r[8+offset]&0xff;
			vehicleSpeed = r[9+offset]&0xff;
			vehicleMileage = (r[10+offset]&0xff) + ((r[11+offset]<<8)&0xff00) + ((r[12+offset]<<16)&0xff0000);
			tripID = (r[13+offset]&0xff) + ((r[14+offset]<<8)&0xff00) + ((r[15+offset]<<16)&0xff0000);
			tripRecordIndex = (r[16+offset]&0xff) + ((r[17+offset]<<8)&0xff00);
			tripMaxSpeed = r[18+offset]&0xff;
			crashIndex = r[19+offset]&0xff;
			tripMaxSpeedDelta = r[20+offset]&0xff;
			tripIdleTime = (r[21+offset]&0xff) + ((r[22+offset]<<8)&0xff00);
			tripEngineOnTime = (r[23+offset]&0xff) + ((r[24+offset]<<8)&0xff00) + ((r[25+offset]<<16)&0xff0000);
			tripMileage = (r[26+offset]&0xff) + ((r[27+offset]<<8)&0xff00);
			// The 19 navigation bytes occupy record bytes 28 to 46 plus offset, directly before
			// the ten 16-bit behaviour counters at 47 to 66.
			gpsNav = new byte[19];
			System.arraycopy(r, 28+offset, gpsNav, 0, 19);
			tripAcceleration1Counter = (r[47+offset]&0xff) + ((r[48+offset]<<8)&0xff00);
			tripAcceleration2Counter = (r[49+offset]&0xff) + ((r[50+offset]<<8)&0xff00);
			tripAcceleration3Counter = (r[51+offset]&0xff) + ((r[52+offset]<<8)&0xff00);
			tripAcceleration4Counter = (r[53+offset]&0xff) + ((r[54+offset]<<8)&0xff00);
			tripAcceleration5Counter = (r[55+offset]&0xff) + ((r[56+offset]<<8)&0xff00);
			tripDeceleration1Counter = (r[57+offset]&0xff) + ((r[58+offset]<<8)&0xff00);
			tripDeceleration2Counter = (r[59+offset]&0xff) + ((r[60+offset]<<8)&0xff00);
			tripDeceleration3Counter = (r[61+offset]&0xff) + ((r[62+offset]<<8)&0xff00);
			tripDeceleration4Counter = (r[63+offset]&0xff) + ((r[64+offset]<<8)&0xff00);
			tripDeceleration5Counter = (r[65+offset]&0xff) + ((r[66+offset]<<8)&0xff00);
			uc_timestamp = (r[67+offset]&0xff) + ((r[68+offset]<<8)&0xff00) + ((r[69+offset]<<16)&0xffff00) + ((r[70+offset]<<24)&0xff000000);
			disconnectionCounter = (r[71+offset]&0xff) + ((r[72+offset]<<8)&0xff00);
			// The VIN takes 17 bytes from 73 plus offset, so it ends at byte 89 or 91, inside the
			// 128-byte record.
			byte[] bvin = new byte[17];
			System.arraycopy(r, 73+offset, bvin, 0, 17);
			vin = Format.parseString(bvin);
		}

	}
	
	private void parseJOURecord(byte[] r) {
		// Format 3 sends seven flag bytes, and each byte is widened to long before shifting so
		// bits above 31 survive; the IsValid methods still read bits 0 to 16.
		validityFlags = (r[1]&0xffL) + (((long)r[2]<<8)&0xff00L) + (((long)r[3]<<16)&0xff0000L) + (((long)r[4]<<24)&0xff000000L) + (((long)r[5]<<32)&0xff00000000L)
				+ (((long)r[6]<<40)&0xff0000000000L) + (((long)r[7]<<48)&0xff000000000000L);
		recordType = r[8]&0xff;
		utcTimestamp = (r[9]&0xff) + ((r[10]<<8)&0xff00) + ((r[11]<<16)&0xff0000) + ((r[12]<<24)&0xff000000);
		// Byte 13 holds a field the other formats lack, and this layout sets no speed, mileage,
		// navigation, counters or VIN.
		timeSegmentDuration = r[13]&0xff;
		obdStatus = r[14]&0xff;
		tripID = (r[15]&0xff) + ((r[16]<<8)&0xff00) + ((r[17]<<16)&0xff0000);
		tripRecordIndex = (r[18]&0xff) + ((r[19]<<8)&0xff00);
		
		erSnapshotStatus = r[125] & 0xff;
		
		jouData = new JOUData[15];
		for (int i=0; i<15; i++) {
			JOUData jd = new JOUData();
			// Samples run from byte 20 to 124, 7 bytes each, and their first 3 bytes pack two
			// 12-bit values: bytes 0x34, 0xA2, 0x5C give xAcc 0x234 = 564 (byte 0 plus the low
			// nibble) and yAcc 0x5CA = 1482 (the high nibble plus byte 2 shifted up four bits).
			jd.xAcc = (r[20+i*7] & 0xff) + ((r[21+i*7] & 0x0f) << 8);
			jd.yAcc = ((r[21+i*7] & 0xf0) >> 4 & 0x0f) + ((r[22+i*7] & 0xff) << 4);
			// zAcc is 12 bits from byte 3 and the low nibble of byte 4; the high nibble of byte 4
			// shows up only in xyzAcc.
			jd.zAcc = (r[23+i*7] & 0xff) + ((r[24+i*7] & 0x0f) << 8);
			// The rpm byte counts steps of 100, so a byte of 30 gives 3000.
			jd.rpm = (r[25+i*7] & 0xff) * 100;
			jd.speed = r[26+i*7] & 0xff;
			jd.xyzAcc = (r[20+i*7]&0xffL) + (((long)r[21+i*7]<<8)&0xff00L) + (((long)r[22+i*7]<<16)&0xff0000L) + (((long)r[23+i*7]<<24)&0xff000000L) + (((long)r[24+i*7]<<32)&0xff00000000L);
			
			jouData[i] = jd;
		}
	}

	public byte[] getCompactNavData() {
		return gpsNav;
	}

	public int getRdi() {
		return rdi;
	}

	@Override
	public int getStatus() {
		return status;
	}

	public int getFormat() {
		return format;
	}

	public long getValidityFlags() {
		return validityFlags;
	}

	public int getRecordType() {
		return recordType;
	}

	public int getUtcTimestamp() {
		return utcTimestamp;
	}

	public int getObdStatus() {
		return obdStatus;
	}

	public int getVehicleSpeed() {
		return vehicleSpeed;
	}

	public int getVehicleMileage() {
		return vehicleMileage;
	}

	public int getTripID() {
		return tripID;
	}

	public int getTripRecordIndex() {
		return tripRecordIndex;
	}

	public int getTripMaxSpeed() {
		return tripMaxSpeed;
	}

	public int getCrashIndex() {
		return crashIndex;
	}

	public int getTripMaxSpeedDelta() {
		return tripMaxSpeedDelta;
	}

	public int getTripIdleTime() {
		return tripIdleTime;
	}

	public int getTripEngineOnTime() {
		return tripEngineOnTime;
	}

	
	public byte[] getObdrecordBytes() {
		return obdRecordBytes;
	}

	public int getTripMileage() {
		return tripMileage;
	}

	public int getTripAcceleration1Counter() {
		return tripAcceleration1Counter;
	}

	public int getTripAcceleration2Counter() {
		return tripAcceleration2Counter;
	}

	public int getTripAcceleration3Counter() {
		return tripAcceleration3Counter;
	}

	public int getTripAcceleration4Counter() {
		return tripAcceleration4Counter;
	}

	public int getTripAcceleration5Counter() {
		return tripAcceleration5Counter;
	}

	public int getTripDeceleration1Counter() {
		return tripDeceleration1Counter;
	}

	public int getTripDeceleration2Counter() {
		return tripDeceleration2Counter;
	}

	public int getTripDeceleration3Counter() {
		return tripDeceleration3Counter;
	}

	public int getTripDeceleration4Counter() {
		return tripDeceleration4Counter;
	}

	public int getTripDeceleration5Counter() {
		return tripDeceleration5Counter;
	}

	public int getUc_timestamp() {
		return uc_timestamp;
	}

	public int getDisconnectionCounter() {
		return disconnectionCounter;
	}

	public String getVin() {
		return vin;
	}

	/**
	 * Replaces the decoded timestamp without touching validityFlags, so utcTimestampIsValid still
	 * reports the bit from the record.
	 */
	public void setUtcTimestamp(int utcTimestamp) {
		this.utcTimestamp = utcTimestamp;
	}
	
	/**
	 * Bit 0 of validityFlags; the methods below test bits 1 to 16 the same way, one field per bit.
	 */
	public boolean recordTypeIsValid() {
		return (this.validityFlags&0x01) != 0;
	}
	
	public boolean utcTimestampIsValid() {
		return (this.validityFlags&0x02) != 0;
	}
	
	public boolean obdStatusIsValid() {
		return (this.validityFlags&0x04) != 0;
	}
	
	public boolean vehicleSpeedIsValid() {
		return (this.validityFlags&0x08) != 0;
	}
	
	public boolean vehicleMileageIsValid() {
		return (this.validityFlags&0x10) != 0;
	}
	
	public boolean tripIdIsValid() {
		return (this.validityFlags&0x20) != 0;
	}
	
	public boolean tripRecordIndexIsValid() {
		return (this.validityFlags&0x40) != 0;
	}
	
	public boolean tripMaxSpeedIsValid() {
		return (this.validityFlags&0x80) != 0;
	}
	
	public boolean crashIndexIsValid() {
		return (this.validityFlags&0x100) != 0;
	}
	
	public boolean tripMaxSpeedDeltaIsValid() {
		return (this.validityFlags&0x200) != 0;
	}
	
	public boolean tripIdleTimeIsValid() {
		return (this.validityFlags&0x400) != 0;
	}
	
	public boolean vehicleTotalEngineOnTimeIsValid() {
		return (this.validityFlags&0x800) != 0;
	}
	
	public boolean tripMileageIsValid() {
		return (this.validityFlags&0x1000) != 0;
	}
	
	/**
	 * Bit 13 covers the bytes returned by getCompactNavData, and bit 14 covers all ten
	 * acceleration and deceleration counters together.
	 */
	public boolean gpsCompactNavIsValid() {
		return (this.validityFlags&0x2000) != 0;
	}
	
	public boolean drivingBehaviourCountersAreValid() {
		return (this.validityFlags&0x4000) != 0;
	}
	
	public boolean ucTimestampIsValid() {
		return (this.validityFlags&0x8000) != 0;
	}

	public boolean disconnectionCounterIsValid() {
		return (this.validityFlags&0x10000) != 0;
	}

	public int getTimeSegmentDuration() {
		return timeSegmentDuration;
	}
	
	/**
	 * An index outside the array gives null instead of an exception; jouData is filled, with 15
	 * entries, only by a format 3 record.
	 */
	public JOUData getJouDataForTime(int tIndex) {
		if (tIndex >= 0 && tIndex < jouData.length) {
			return jouData[tIndex];
		}
		return null;
	}

	public int getErSnapshotStatus() {
		return erSnapshotStatus;
	}
	
}
