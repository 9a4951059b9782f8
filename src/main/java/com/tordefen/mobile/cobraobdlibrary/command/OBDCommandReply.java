/*
 * Base for replies to 0x77-framed commands, and a factory that turns a received telegram into the
 * matching reply type. buildFromTelegram picks a subclass by the id byte at index 2, and each
 * subclass's parsePayload runs the shared frame checks before requiring a zero status byte just
 * before the checksum.
 */
package com.tordefen.mobile.cobraobdlibrary.command;

import com.tordefen.mobile.cobraobdlibrary.CobraException;

public abstract class OBDCommandReply extends OBDCommand {

    protected int status;

    @Override
    protected void parsePayload(byte[] payload) throws CobraException {
        super.parsePayload(payload);
        // Status sits second from the end, right before the checksum; any nonzero value stops
        // parsing, and the status goes into the exception message.
        status = payload[payload.length - 2] & 0xFF;
        if (status != 0x00) {
            throw new CobraException(786439, "Reply status:" + status, null);
        }
    }

    public int getStatus() {
        return status;
    }

    public static OBDCommandReply buildFromTelegram(byte[] telegram) throws CobraException {
        // Five bytes is the shortest a reply can be: first byte, length, id, status and checksum.
        if (telegram == null || telegram.length < 5) {
            throw new CobraException(786433);
        }

        int cmdId = telegram[2] & 0xFF;
        OBDPollingReply reply;
        // a reply that fails to parse yields null
        switch (cmdId ) {
            case 1:
                try {
                    reply = new OBDPollingReply();
                    reply.parsePayload(telegram);
                    return reply;
                } catch (Exception e) {
                    return null;
                }
            case 2:
                try {
                    OBDGetRecordReply getRecordReply = new OBDGetRecordReply();
                    getRecordReply.parsePayload(telegram);
                    return getRecordReply;
                } catch (Exception e) {
                }
                return null;
            case 3:
                try {
                    OBDDeleteRecordReply deleteReply = new OBDDeleteRecordReply();
                    deleteReply.parsePayload(telegram);
                    return deleteReply;
                } catch (Exception e) {
                }
                return null;
            case 4:
                try {
                    OBDReadMemoryReply readMemReply = new OBDReadMemoryReply();
                    readMemReply.parsePayload(telegram);
                    return readMemReply;
                } catch (Exception e) {
                }
                return null;
            case 5:
                try {
                    OBDWriteMemoryReply writeMemReply = new OBDWriteMemoryReply();
                    writeMemReply.parsePayload(telegram);
                    return writeMemReply;
                } catch (Exception e) {
                }
                return null;
            default:
                throw new CobraException(786436);
        }
    }


}
