/*
 * Describes the login feature to the app framework's module system: an activity-type module named
 * "LoginModule", version code 1 and version string "0.0.1". Its screen is LoginActivity, or a
 * LoginFragment when a fragment is requested. It offers no widget or menu items, and it returns
 * null for the privilege, contract-type and device-type arrays.
 */
package com.tordefen.mobile.loginmodule;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class LoginModule implements CobraUIModule {
    public static final int VERSIONCODE=1;
    public static final String VERSIONSTRING="0.0.1";

    @Override
    public ModuleType getType() {
        return ModuleType.TYPE_ACTIVITY; //Tipo di modulo
    }

    @Override
    public String getName() {
        return "LoginModule"; //Nome univoco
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
    public UIWidget getWidget() {
        // Consistent with hasWidget() returning false.
        return null;
    }

    @Override
    public Fragment getFragment() {
        // Each call builds a new fragment with no arguments, unlike LoginActivity, which passes
        // "fromsettings".
        return new LoginFragment(); //Classe da usare
    }

    @Override
    public Class getActivityClass() {
        return LoginActivity.class; //Alternativa: ActivityClass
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
    public boolean hasWidget() {
        return false;
    }

    @Override
    public MenuItem[] getMenuItems(Context ctx) {
        return null;
    }
}
