/*
 * Builds the fixed 4-byte get-record frame 0x77, 0x01, 0x02 with checksum 0x7A, which is the byte
 * sum modulo 256.
 */
package com.tordefen.mobile.cobraobdlibrary.command;

public class OBDGetRecordCommand extends OBDCommand {

    public byte[] getBytes() {
        payload = new byte[4];
        payload[0] = (byte)0x77;
        payload[1] = (byte)0x01;
        payload[2] = (byte)0x02;
        crc = computeCRC();
        payload[3]= crc;
        return payload;
    }
}
