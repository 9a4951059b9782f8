package com.tordefen.mobile.cobraobdlibrary;

import com.securepreferences.SecurePreferences;
import com.tordefen.svr.MyConnectedCarApp;

/**
 * The app started again after its OBD dongle was paired: the pairing (as the wizard stores it) and
 * short polling intervals are in the library's settings before the app's own start runs.
 */
public class PairedDongleApp extends MyConnectedCarApp {

    public static final String ADDRESS = "00:1A:7D:10:70:02", NAME = "1070_OBD1002", PIN = "4821";

    @Override
    public void onCreate() {
        ObdTestSupport.forgetSingletons();
        CobraOBDLibrary.getInstance().configure(this);
        CobraOBDLibrary.getInstance().addOBDDevice(NAME, ADDRESS, 0, true);
        new SecurePreferences(this).edit().putString("pinCode", PIN).putString(ADDRESS + "_pinCode", PIN)
                .putInt("polling_bg_interval", 1).putInt("bt_active_interval", 1).commit();
        super.onCreate();
    }
}
