/*
 * Builds the request for one event by index, in one of two frame shapes chosen by firstRequest: a
 * 5-byte frame holding only the index, or a 9-byte frame that also carries the current and total
 * packet numbers.
 */
package com.tordefen.mobile.cobraobdlibrary.command;

public class ERGetEventCommand extends ERCommand {

    private boolean firstRequest = true;
    private int eindex;
    private int currentPacket = 0;
    private int totalPackets = 0;

    public ERGetEventCommand() {
    }

    /**
     * Returns a ERGetEventCommand configured to request event specified by param
     * @param eindex
     */
    public ERGetEventCommand(int eindex,  boolean firstRequest, int currentPacket, int totalPackets) {
        this.eindex = eindex;
        this.firstRequest = firstRequest;
        this.currentPacket = currentPacket;
        this.totalPackets = totalPackets;
    }


    public byte[] getBytes() {
        if (firstRequest) {
            payload = new byte[5];
            payload[0] = (byte) 0x76;
            payload[1] = (byte) 0x02;
            payload[2] = (byte) 0x03;
            // Only the low 8 bits of eindex are sent, so 257 goes out as 1.
            payload[3] = (byte) eindex;
            crc = computeCRC();

            payload[4] = crc;
        } else {
            payload = new byte[9];
            payload[0] = (byte) 0x76;
            payload[1] = (byte) 0x06;
            payload[2] = (byte) 0x03;
            payload[3] = (byte) eindex;
            // Packet numbers go out as 16-bit little-endian values, so 300 is sent as 0x2C and
            // then 0x01; any bits above 16 are dropped.
            payload[4] = (byte) (currentPacket & 0xFF);
            payload[5] = (byte) ((currentPacket >> 8) & 0xFF);
            payload[6] = (byte) (totalPackets & 0xFF);
            payload[7] = (byte) ((totalPackets >> 8) & 0xFF);

            crc = computeCRC();

            payload[8] = crc;
        }
        return payload;
    }
}
