/*
 * Parses a polling frame with a little-endian timestamp in bytes 3 to 6 followed by 15 bytes that
 * become the imei.
 */
package com.tordefen.mobile.cobraobdlibrary.command;

import com.tordefen.mobile.cobraobdlibrary.CobraException;

public class OBDPollingCommandOLDNOGPS extends OBDCommand {
	
	protected long timestamp;
	protected String imei;

	@Override
	protected void parsePayload(byte[] payload) throws CobraException {
		super.parsePayload(payload);
		int time0 = payload[3]&0xff;
		int time1 = payload[4]&0xff;
		int time2 = payload[5]&0xff;
		int time3 = payload[6]&0xff;
		timestamp = (time1 << 8) + time0 + (time2 << 16) + (time3 << 24);

		byte[] b = new byte[15];
		for (int i=0; i<15; i++) {
			b[i] = payload[7+i];
		}
		// Decoded with the platform default charset.
		imei = new String(b);
	}

}
