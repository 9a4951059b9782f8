/*
 * Base for commands framed with a 0x76 first byte. It checks a received frame's header, length and
 * one-byte additive checksum, and computes the same checksum for frames that subclasses build in
 * getBytes.
 */
package com.tordefen.mobile.cobraobdlibrary.command;

import com.tordefen.mobile.cobraobdlibrary.CobraException;
import com.tordefen.mobile.shared.logger.Logger;

public abstract class ERCommand  extends OBDCommand {

    /**
     * These fields hide the same-named fields of OBDCommand, so code here and in subclasses uses
     * these copies; computeCRC is overridden below so that it sums this class's payload.
     */
    int commandLen;
    int commandID;
    byte[] payload;
    byte crc = (byte) 0xFF;

    @Override
    protected void parsePayload(byte[] payload) throws CobraException {
        this.payload = payload;
        if (payload[0] != 0x76) {
            throw new CobraException(786437);
        }
        commandLen = payload[1] & 0xFF;
        commandID = payload[2] & 0xFF;
        crc = payload[payload.length - 1];
        if (payload.length != (commandLen + 3)) {
            Logger.debug("ERCommand", "payload len: %d, commandLen: %d", payload.length, commandLen);
            throw new CobraException(786437);
        }


        byte computedCRC = computeCRC();
        if (computedCRC != crc) {
            throw new CobraException(786438);
        }

    }

    @Override
    public byte computeCRC() {
        int computedCRC = 0;
        for (int i = 0; i <(payload.length - 1); i++ ){
            computedCRC += payload[i] & 0xFF;
        }
        computedCRC = computedCRC & 0xFF;
        return (byte) computedCRC;
    }
}
