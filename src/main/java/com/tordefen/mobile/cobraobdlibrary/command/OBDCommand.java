/*
 * Base for commands framed with a 0x77 first byte. parsePayload validates a received frame and
 * fills the length and id fields, while computeCRC gives the additive checksum that subclasses
 * place in the last byte of frames they build.
 */
package com.tordefen.mobile.cobraobdlibrary.command;

import com.tordefen.mobile.cobraobdlibrary.CobraException;
import com.tordefen.mobile.shared.logger.Logger;

public abstract class OBDCommand  {

    int commandLen;
    int commandID;
    byte[] payload;

    byte crc = (byte) 0xFF;

    protected void parsePayload(byte[] payload) throws CobraException {
        this.payload = payload;

        if (payload[0] != 0x77) {
            throw new CobraException(786437);
        }
        commandLen = payload[1] & 0xFF;
        commandID = payload[2] & 0xFF;
        crc = payload[payload.length - 1];
        // commandLen counts the id byte and the data bytes, so the frame adds the first byte, the
        // length byte and the checksum to it: a length of 1 means 4 bytes.
        if (payload.length != (commandLen + 3)) {
            Logger.debug("OBDCommand", "payload len:%d, commandLen: %d", payload.length, commandLen);
            throw new CobraException(786437);
        }

        byte computedCRC = computeCRC();
        if ( computedCRC != crc) {
            Logger.debug("OBDCommand", "INVALID CHECKSUM IN REPLY");
            throw new CobraException(786438);
        }

    }

    public byte computeCRC() {
        int computedCRC = 0;
        for (int i = 0; i <(payload.length - 1); i++ ){
            computedCRC += payload[i] & 0xFF;
        }
        computedCRC = computedCRC & 0xFF;
        return (byte) computedCRC;
    }
}
