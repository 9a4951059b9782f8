/*
 * Decodes a memory-read reply: a little-endian 32-bit address, a one-byte count, and that many
 * data bytes copied from offset 8.
 */
package com.tordefen.mobile.cobraobdlibrary.command;

import com.tordefen.mobile.cobraobdlibrary.CobraException;

import java.io.Serializable;

public class OBDReadMemoryReply extends OBDCommandReply implements Serializable{
	protected int memAddress;
	protected int numBytes;
	protected byte[] data;
	
	@Override
	protected void parsePayload(byte[] payload) throws CobraException {
		super.parsePayload(payload);

		memAddress = (payload[3]&0xff) + ((payload[4]<<8)&0xff00) + ((payload[5]<<16)&0xff0000) + ((payload[6]<<24)&0xff000000);
		numBytes = payload[7]&0xff;

		// The payload must hold 8 + numBytes bytes; a count of 16 copies bytes 8 to 23.
		data = new byte[numBytes];
		System.arraycopy(payload, 8, data, 0, numBytes);
	}

	public byte[] getData() {
		return data;
	}

}
