/*
 * Decodes one fixed-size device record from a byte buffer: a 16-byte name field at the offset, a
 * 12-byte address field after it, and one flags byte at offset plus 28, so a record spans 29
 * bytes.
 */
package com.tordefen.mobile.cobraobdlibrary;

import com.tordefen.mobile.cobraobdlibrary.utils.Format;

public class BondTableEntry {

    String deviceName = "";
    String deviceBTAddress = "";
    int flags = 0;

    BondTableEntry() {}

    BondTableEntry(byte[] data, int offset) {
        fillFromData(data, offset);
    }

    void fillFromData(byte[] data, int offset) {
        deviceName = Format.parseString(data, offset, 16).trim();
        // A name made entirely of question marks is stored as empty, and the address field gets
        // the same treatment below.
        if (deviceName.equals("????????????????"))
            deviceName = "";
        deviceBTAddress = Format.parseString(data, offset + 16, 12).trim();
        if (deviceBTAddress.equals("????????????"))
            deviceBTAddress = "";
        flags = data[offset + 28] & 0xFF;

    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceBTAddress() {
        return deviceBTAddress;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String toString() {
        String s;
        s = deviceBTAddress + "," + deviceName + "," + flags;
        return s;
    }
}
