/*
 * Describes the navigation feature to the app framework as a CobraUIModule: its name, version
 * string 0.0.1 and code 1, and that it opens as an activity, MainActivity. It provides no
 * fragment, widget or menu items. It returns null, not empty arrays, for requested privileges,
 * allowed contract types and allowed device types.
 */
package com.tordefen.mobile.navigationmodule;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class NavigationModule implements CobraUIModule {

    public static final String VERSIONSTRING = "0.0.1";
    public static final int VERSIONCODE = 1;

    @Override
    public String getVersionString() {
        return VERSIONSTRING;
    }

    @Override
    public int getVersionCode() {
        return VERSIONCODE;
    }

    @Override
    public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {
        return null;
    }

    @Override
    public CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType() {
        return null;
    }

    @Override
    public CobraServerLibrary.DEVICETYPE[] allowedDevicesType() {
        return null;
    }

    @Override
    public String getName() {
        return "NavigationModule";
    }

    /**
     * TYPE_ACTIVITY matches getActivityClass returning MainActivity, while getFragment and
     * getWidget return null.
     */
    @Override
    public ModuleType getType() {
        return ModuleType.TYPE_ACTIVITY;
    }

    @Override
    public Class getActivityClass() {
        return MainActivity.class;
    }

    @Override
    public Fragment getFragment() {
        return null;
    }

    @Override
    public UIWidget getWidget() {
        return null;
    }

    /**
     * Stays false to match getWidget returning null.
     */
    @Override
    public boolean hasWidget() {
        return false;
    }

    /**
     * Returns null rather than an empty array.
     */
    @Override
    public MenuItem[] getMenuItems(Context context) {
        return null;
    }
}
