/*
 * Builds a 42-byte polling request with id 0x20 and length byte 0x27 (39 + 3 = 42). Bytes 4 to 7
 * carry the low 32 bits of Utils.getDeltaFromUTCTime, lowest byte first, and bytes 9 to 40 stay
 * zero because a new Java array is zero-filled.
 */
package com.tordefen.mobile.cobraobdlibrary.command;

import com.tordefen.mobile.cobraobdlibrary.utils.Utils;

public class ERExtendedPollingCommand extends ERCommand {

    public byte[] getBytes() {
        payload = new byte[42];
        payload[0] = (byte)0x76;
        payload[1] = (byte)0x27;
        payload[2] = (byte)0x20;
        payload[3] = (byte)1;
        long time = Utils.getDeltaFromUTCTime();
        payload[4] = (byte)(time  & 0xFF);
        payload[5] = (byte)((time >> 8 ) & 0xFF);
        payload[6] = (byte)((time >> 16 ) & 0xFF);
        payload[7] = (byte)((time >> 24 ) & 0xFF);
        payload[8] = 0;
        crc = computeCRC();
        payload[41] = crc;
        return payload;
    }

}
