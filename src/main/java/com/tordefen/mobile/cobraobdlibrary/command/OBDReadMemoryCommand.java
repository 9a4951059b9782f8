/*
 * Builds a 9-byte request for numBytes of memory at a 32-bit address, and parses the same layout
 * back.
 */
package com.tordefen.mobile.cobraobdlibrary.command;

import com.tordefen.mobile.cobraobdlibrary.CobraException;

public class OBDReadMemoryCommand extends OBDCommand{
	
	protected int memAddress;
	protected int numBytes;
	
	/**
	 * Leaves both fields zero until parsePayload fills them.
	 */
	public OBDReadMemoryCommand() {}
	
	public OBDReadMemoryCommand(int memAddress, int numBytes) {
		this.memAddress = memAddress;
		this.numBytes = numBytes;
	}

	@Override
	protected void parsePayload(byte[] payload) throws CobraException {
		super.parsePayload(payload);
		int addr0 = payload[3]&0xff;
		int addr1 = payload[4]&0xff;
		int addr2 = payload[5]&0xff;
		int addr3 = payload[6]&0xff;
		memAddress = (addr1<<8) + addr0 + (addr2<<16) + (addr3<<24);
		numBytes = payload[7]&0xff;
	}

	
	public byte[] getBytes() {
		payload = new byte[9];
		
		payload[0] = (byte)0x77;
		// Byte 1 equals the six bytes after the first three.
		payload[1] = (byte)6;
		payload[2] = (byte)4;
		
		payload[6] = (byte)((memAddress>>24) & 0xff);
		payload[5] = (byte)((memAddress>>16) & 0xff);
		payload[4] = (byte)((memAddress>>8) & 0xff);
		payload[3] = (byte)((memAddress) & 0xff);
		
		// Only the low 8 bits of numBytes are sent, so 300 goes out as 44.
		payload[7] = (byte)(numBytes & 0xff);
		
		crc = computeCRC();
		payload[8] = crc;
		
		return payload;
	}

}
