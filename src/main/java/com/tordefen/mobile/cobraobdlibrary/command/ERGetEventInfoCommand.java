/*
 * Builds a 5-byte event-info request with id 0x05 followed by the event index. For index 1 the
 * checksum is 0x76 + 0x02 + 0x05 + 0x01 = 0x7E.
 */
package com.tordefen.mobile.cobraobdlibrary.command;

public class ERGetEventInfoCommand extends ERCommand {

    private int eindex;

    public ERGetEventInfoCommand() {

    }

    public ERGetEventInfoCommand(int eventIndex) {
        this.eindex = eventIndex;
    }

    public byte[] getBytes() {
        payload = new byte[5];
        payload[0] = (byte) 0x76;
        payload[1] = (byte) 0x02;
        payload[2] = (byte) 0x05;
        payload[3] = (byte) eindex;
        crc = computeCRC();

        payload[4] = crc;

        return payload;
    }
}
