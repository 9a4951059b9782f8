/*
 * Builds and parses a memory-write frame: header bytes 0 to 2, a little-endian address at bytes 3
 * to 6, the data length at byte 7, the data from byte 8, and a CRC last. getBytes writes this
 * layout, and parsePayload reads it back into the fields.
 */
package com.tordefen.mobile.cobraobdlibrary.command;

import com.tordefen.mobile.cobraobdlibrary.CobraException;

public class OBDWriteMemoryCommand extends OBDCommand{

	protected int memAddress;
	protected int numBytes;
	protected byte [] writeData;
	
	public OBDWriteMemoryCommand(){
		super();
	}

	public OBDWriteMemoryCommand(int memAddress, int numBytes, byte [] writeData){
		this.memAddress = memAddress;
		this.numBytes = numBytes;
		this.writeData = writeData;
	}
	
	
	protected void parsePayload(byte [] payload) throws CobraException {
		int a,b,c,d;
		
		super.parsePayload(payload);

		// Little-endian: bytes 0x10, 0x20, 0x00, 0x00 give address 0x2010.
		a = ((int)payload[3]) & 0xff;
		b = ((int)payload[4]) & 0xff;
		c = ((int)payload[5]) & 0xff;
		d = ((int)payload[6]) & 0xff;
		memAddress = a + (b << 8) + (c << 16) + (d << 24);
		
		numBytes = ((int)payload[7]) & 0xff;
		
		writeData = new byte[numBytes];
		
		System.arraycopy(payload, 8, writeData, 0, numBytes);
		
	}

	public byte[] getBytes(){
		
		// The frame is numBytes + 9 long, so 4 data bytes give 13 bytes with the CRC at index 12.
		payload = new byte[numBytes + 9];
		payload[0] = (byte) 0x77;
		payload[1] = (byte) (numBytes + 6);
		payload[2] = (byte) 5;
		payload[6] = (byte)((memAddress >> 24) & 0xff);
		payload[5] = (byte)((memAddress >> 16) & 0xff);
		payload[4] = (byte)((memAddress >> 8) & 0xff);
		payload[3] = (byte)(memAddress & 0xff);
		payload[7] = (byte)(numBytes & 0xff);
		System.arraycopy(writeData, 0, payload, 8, numBytes);
		crc = computeCRC();
		payload[numBytes + 8] = crc;
		
		return payload;
	}
	
}
