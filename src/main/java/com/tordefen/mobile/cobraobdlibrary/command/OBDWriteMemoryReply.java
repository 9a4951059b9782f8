/*
 * Decodes a memory-write reply with the same layout as the command: a little-endian address at
 * bytes 3 to 6, a length at byte 7 and that many data bytes from byte 8.
 */
package com.tordefen.mobile.cobraobdlibrary.command;

import com.tordefen.mobile.cobraobdlibrary.CobraException;

import java.io.Serializable;

public class OBDWriteMemoryReply extends OBDCommandReply implements Serializable{

	protected int memAddress;
	protected int numBytes;
	protected byte [] data;
		
	@Override
	protected void parsePayload(byte [] payload) throws CobraException{
		super.parsePayload(payload);
		// Each mask keeps sign extension from leaking into the higher bytes.
		memAddress = (((int) payload[3])& 0xff) +(((int) payload[4]) << 8 & 0x0ff00)+ (((int) payload[5]) << 16 & 0x0ff0000)+ (((int) payload[6]) << 24 & 0xff000000) ;
		numBytes = (int) payload[7] & 0xff;
		data = new byte[numBytes];
		System.arraycopy(payload, 8, data, 0, numBytes);
	}
		
}
