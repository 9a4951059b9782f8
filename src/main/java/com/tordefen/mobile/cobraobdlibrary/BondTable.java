/*
 * Holds a list of bonded-device entries, a stored address string and the index of the currently
 * connected device. Entries are appended in order and read back by position.
 */
package com.tordefen.mobile.cobraobdlibrary;

import java.util.Vector;

public class BondTable {

    private Vector<BondTableEntry> devices = new Vector<BondTableEntry>();

    String obdBTAddress;
    int currentConnectedIndex;

    BondTable() {}

    public void addDeviceEntry(BondTableEntry deviceEntry) {
        devices.add(deviceEntry);
    }

    public int getCurrentConnectedIndex() {
        return currentConnectedIndex;
    }

    public BondTableEntry getDeviceEntry(int index) {
        // Indexes outside 0 to 4 give null; an index inside that range goes straight to the
        // vector, so that entry must already have been added.
        return (index >= 0 && index <5 ) ? devices.get(index) : null;
    }

    public String toString() {
        int i;
        String s = "Devices:";
        for ( i = 0; i < 5 ;i++ ) {
            s += "\n" +devices.get(i);
        }
        s += "\nOBD BT Address:" +obdBTAddress + "\nCurrent connected device index:" +currentConnectedIndex;
        return s;
    }

    public void setObdBTAddress(String obdBTAddress) {
        this.obdBTAddress = obdBTAddress;
    }

    public void setCurrentConnectedIndex(int currentConnectedIndex) {
        this.currentConnectedIndex = currentConnectedIndex;
    }
}
