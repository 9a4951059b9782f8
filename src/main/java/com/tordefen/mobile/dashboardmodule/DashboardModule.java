/*
 * Registers the dashboard with the app framework as a module named "DashboardModule", and creates
 * a new DashboardFragment each time one is requested. The module has no activity, menu items or
 * widget. It returns null for requested privileges and for allowed contract and device types.
 */
package com.tordefen.mobile.dashboardmodule;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class DashboardModule implements CobraUIModule {

    public static final int VERSIONCODE = 1;
    public static final String VERSIONSTRING = "0.0.1";

    @Override
    public CobraUIModule.ModuleType getType() {
        return ModuleType.TYPE_ACTIVITY;
    }

    @Override
    public Fragment getFragment() {
        return new DashboardFragment();
    }

    @Override
    public String getName() {
        // The name keys the fragment's module and widget maps and is compared with event module
        // names.
        return "DashboardModule";
    }


    @Override
    public Class getActivityClass() {
        // A null activity class makes a tap on this module do nothing.
        return null;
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
    public int getVersionCode() {
        return VERSIONCODE;
    }

    @Override
    public String getVersionString() {
        return VERSIONSTRING;
    }


    @Override
    public MenuItem[] getMenuItems(Context context) {
        return null;
    }

    @Override
    public UIWidget getWidget() {
        return null;
    }

    @Override
    public boolean hasWidget() {
        // Returning false means preparePortraitLayout never asks this module for a widget.
        return false;
    }
}
