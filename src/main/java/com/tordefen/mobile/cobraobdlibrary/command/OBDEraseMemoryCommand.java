/*
 * Encodes an erase request into a 12-byte frame with id 0x06, holding a 32-bit memory address and
 * a 32-bit byte count, both little-endian. It can also decode the same layout back from a received
 * frame.
 */
package com.tordefen.mobile.cobraobdlibrary.command;

import com.tordefen.mobile.cobraobdlibrary.CobraException;

public class OBDEraseMemoryCommand extends OBDCommand {

    protected int memAddress;
    protected int numBytes;

    public OBDEraseMemoryCommand() {

    }

    public OBDEraseMemoryCommand(int memAddress, int numBytes) {
        this.memAddress = memAddress;
        this.numBytes = numBytes;
    }


    @Override
    protected void parsePayload(byte[] payload) throws CobraException {
        super.parsePayload(payload);
        int b0 = payload[3] & 0xFF;
        int b1 = payload[4] & 0xFF;
        int b2 = payload[5] & 0xFF;
        int b3 = payload[6] & 0xFF;
        // Bytes are assembled lowest first; a top byte of 0x80 or more gives a negative int,
        // because the sum reaches the sign bit.
        memAddress = b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);

        b0 = payload[7] & 0xFF;
        b1 = payload[8] & 0xFF;
        b2 = payload[9] & 0xFF;
        b3 = payload[10] & 0xFF;
        numBytes = b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
    }

    public byte[] getBytes() {
        payload = new byte[12];
        payload[0] = (byte) 0x77;
        payload[1] = (byte) 0x09;
        payload[2] = (byte) 0x06;
        // Address 0x00012345 goes out as 0x45, 0x23, 0x01, 0x00 in bytes 3 to 6. The length byte 9
        // plus 3 gives the 12-byte frame.
        payload[6] = (byte) ((this.memAddress>>24) & 0xFF);
        payload[5] = (byte) ((this.memAddress>>16) & 0xFF);
        payload[4] = (byte) ((this.memAddress>>8) & 0xFF);
        payload[3] = (byte) (this.memAddress & 0xFF);
        payload[7] = (byte) (this.numBytes & 0xFF);
        payload[8] = (byte) ((this.numBytes>>8) & 0xFF);
        payload[9] = (byte) ((this.numBytes>>16) & 0xFF);
        payload[10] = (byte) ((this.numBytes>>24) & 0xFF);
        crc = computeCRC();
        payload[11] = crc;
        return payload;
    }
}
