/*
 * Builds the fixed 4-byte delete-record frame 0x77, 0x01, 0x03 with checksum 0x7B.
 */
package com.tordefen.mobile.cobraobdlibrary.command;

public class OBDDeleteRecordCommand extends OBDCommand {

    public byte[] getBytes() {
        payload = new byte[4];
        payload[0] = (byte)0x77;
        payload[1] = (byte)0x01;
        payload[2] = (byte)0x03;
        crc = computeCRC();
        payload[3]= crc;
        return payload;
    }
}
