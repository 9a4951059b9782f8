package com.tordefen.mobile.obdwizardmodule;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

/**
 * Registers the OBD wizards (pairing, OBD-E and BFD installation) and the diagnosis screen with the
 * app framework. The login flow and the device screen open the activity with "mode_wizard"; the
 * dashboard shows the diagnosis widget.
 */
public class OBDWizardModule implements CobraUIModule {

    @Override
    public String getName() {
        return "OBDWizardModule";
    }

    @Override
    public Class getActivityClass() {
        return OBDWizardActivity.class;
    }

    @Override
    public Fragment getFragment() {
        return null;
    }

    @Override
    public boolean hasWidget() {
        return true;
    }

    @Override
    public UIWidget getWidget() {
        return new DiagnosisWidget();
    }

    @Override
    public MenuItem[] getMenuItems(Context ctx) {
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
}
