/*
 * Registers the messages feature with the app framework as an activity-type module. It requests
 * the message access privilege, reports its name and version, and names MessagesActivity as the
 * screen to open. It returns null for the contract-type filter, the device-type filter, the
 * fragment and the menu items.
 */
package com.tordefen.mobile.messagesmodule;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class MessagesModule implements CobraUIModule {

    public static final String VERSIONSTRING = "0.0.1";
    public static final int VERSIONCODE = 1;

    @Override
    public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {
        // A new one-element array is built on each call.
        return new CobraServerLibrary.APP_PRIVILEGE[]{CobraServerLibrary.APP_PRIVILEGE.MOB_MESSAGE_ACCESS};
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
        return "MessagesModule";
    }

    @Override
    public boolean hasWidget() {
        return false;
    }

    @Override
    public UIWidget getWidget() {
        // Each call builds a new MessagesWidget, and each of those caches its own view.
        return new MessagesWidget();
    }

    @Override
    public ModuleType getType() {
        // The activity type goes together with getActivityClass returning MessagesActivity and
        // getFragment returning null.
        return ModuleType.TYPE_ACTIVITY;
    }

    @Override
    public String getVersionString() {
        return VERSIONSTRING;
    }

    @Override
    public int getVersionCode() {
        return VERSIONCODE;
    }

    @Override
    public Class getActivityClass() {
        return MessagesActivity.class;
    }

    @Override
    public Fragment getFragment() {
        return null;
    }

    @Override
    public MenuItem[] getMenuItems(Context context) {
        return null;
    }
}
