/*
 * Parses a delete-record reply after the shared checks, then reads rdi and wri as 16-bit
 * little-endian values from bytes 3 to 4 and 5 to 6.
 */
package com.tordefen.mobile.cobraobdlibrary.command;

import com.tordefen.mobile.cobraobdlibrary.CobraException;

public class OBDDeleteRecordReply extends OBDCommandReply {

    private int rdi;
    private int wri;

    @Override
    protected void parsePayload(byte[] payload) throws CobraException {
        super.parsePayload(payload);
        rdi = (payload[3] & 0xFF) + ((payload[4] << 8) & 0x0000FF00);
        wri = (payload[5] & 0xFF) + ((payload[6] << 8) & 0x0000FF00);
    }

    public int getRdi() {
        return rdi;
    }

    public int getWri() {
        return wri;
    }



}
