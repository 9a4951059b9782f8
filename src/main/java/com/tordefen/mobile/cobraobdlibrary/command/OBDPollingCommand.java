/*
 * Builds and parses a 27-byte polling frame holding a little-endian 32-bit timestamp in bytes 3 to
 * 6 and 19 navigation bytes; getBytes writes the same layout parsePayload reads.
 */
package com.tordefen.mobile.cobraobdlibrary.command;

import com.tordefen.mobile.cobraobdlibrary.CobraException;

public class OBDPollingCommand extends OBDCommand {
	
	protected long timestamp;
	protected byte[] compactNav = new byte[19];
	
	@Override
	protected void parsePayload(byte[] payload) throws CobraException {
		super.parsePayload(payload);
		int time0 = payload[3]&0xff;
		int time1 = payload[4]&0xff;
		int time2 = payload[5]&0xff;
		int time3 = payload[6]&0xff;
		timestamp = (time1 << 8) + time0 + (time2 << 16) + (time3 << 24);
		
		compactNav = new byte[19];
		System.arraycopy(payload, 7, compactNav, 0, 19);
	}

	
	public byte[] getBytes() {
		payload = new byte[27];
		
		payload[0] = (byte)0x77;
		// Byte 1 equals the 24 bytes that follow the first three, and the checksum fills the last
		// of them.
		payload[1] = (byte)24;
		payload[2] = (byte)1;
		
		payload[6] = (byte)((timestamp >> 24) & 0xff);
		payload[5] = (byte)((timestamp >> 16) & 0xff);
		payload[4] = (byte)((timestamp >> 8) & 0xff);
		payload[3] = (byte)((timestamp) & 0xff);
		
		System.arraycopy(compactNav, 0, payload, 7, 19);
		
		crc = computeCRC();
		payload[26] = crc;
		
		return payload;
	}


	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * Only the first 19 bytes are sent, so the array needs at least that many.
	 */
	public void setCompactNav(byte[] compactNav) {
		this.compactNav = compactNav;
	}

}
