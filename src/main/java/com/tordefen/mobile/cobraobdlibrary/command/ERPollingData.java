/*
 * Serializable snapshot decoded from a 22-byte block at a given offset. Single-byte fields and
 * 16-bit little-endian fields are read in a fixed order and kept as non-negative ints.
 */
package com.tordefen.mobile.cobraobdlibrary.command;

import java.io.Serializable;

public class ERPollingData implements Serializable{
    private int crashIndex;
    private int flags;
    private int wakeUpMask;
    private int plus30Voltage;
    private int xlast;
    private int ylast;
    private int zlast;
    private int xsnap;
    private int ysnap;
    private int zsnap;
    private int snapStatus;
    private int fwVer;
    private int hwVer;

    public ERPollingData() {}

    /**
     * The buffer must hold at least offset plus 22 bytes: three single bytes, seven byte pairs
     * from +3 to +16, one byte at +17, and pairs at +18 and +20.
     */
    public ERPollingData(byte [] data, int offset) {
        crashIndex = data[offset + 0 ] & 0xFF;
        flags = data[offset + 1 ] & 0xFF;
        wakeUpMask = data[offset + 2] & 0xFF;
        // Masking the shifted high byte with 0xFF00 removes sign extension, so the bytes 0x34 and
        // 0x80 give 0x34 + 0x8000 = 32820 rather than a negative number.
        plus30Voltage = (data[offset + 3 ]  & 0xFF) + ((data[offset + 4]  << 8) & 0xFF00   );
        xlast = (data[offset + 5 ]   & 0xFF) + ((data[offset + 6]  << 8) & 0xFF00   );
        ylast = (data[offset + 7  ]  & 0xFF) + ((data[offset + 8 ]  << 8) & 0xFF00   );
        zlast = (data[offset + 9  ] & 0xFF)  + ((data[offset + 10 ]  << 8) & 0xFF00   );
        xsnap = (data[offset + 11]  & 0xFF)  + ((data[offset + 12 ]  << 8) & 0xFF00   );
        ysnap = (data[offset + 13 ] & 0xFF)  + ((data[offset + 14]  << 8) & 0xFF00   );
        zsnap = (data[offset + 15 ] & 0xFF)  + ((data[offset + 16]  << 8) & 0xFF00   );
        snapStatus = data[offset + 17] & 0xFF;
        fwVer =  (data[offset + 18] & 0xFF)  + ((data[offset + 19]  << 8) & 0xFF00   );
        hwVer =  (data[offset + 20] & 0xFF)  + ((data[offset + 21]  << 8) & 0xFF00   );
    }



    public int getCrashIndex() {
        return crashIndex;
    }

    public int getXlast() {
        return xlast;
    }

    public int getYlast() {
        return ylast;
    }

    public int getZlast() {
        return zlast;
    }

    public int getXsnap() {
        return xsnap;
    }

    public int getYsnap() {
        return ysnap;
    }

    public int getZsnap() {
        return zsnap;
    }

    public int getSnapStatus() {
        return snapStatus;
    }
}
