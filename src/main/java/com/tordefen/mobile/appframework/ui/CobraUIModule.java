package com.tordefen.mobile.appframework.ui;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;

/**
 * Contract of an app module. Modules are created by name through CobraAppLib.getModuleWithName
 * (a public no-arg constructor is required) and then asked for their screen, their dashboard
 * widget, their menu entries and the filters that decide where they are shown. For the three
 * filter methods a null or empty array means no restriction.
 */
public interface CobraUIModule {

    /**
     * How the module presents itself; every module is launched through its activity class.
     */
    enum ModuleType {
        TYPE_ACTIVITY
    }

    /**
     * Modules that do not say otherwise are activity modules.
     */
    default ModuleType getType() {
        return ModuleType.TYPE_ACTIVITY;
    }

    /**
     * Unique simple name of the module, the one used in the available modules list.
     */
    String getName();

    /**
     * Modules that do not declare a version are at the first one (1, "0.0.1").
     */
    default int getVersionCode() {
        return 1;
    }

    default String getVersionString() {
        return "0.0.1";
    }

    /**
     * Activity started to open the module, or null if it has none.
     */
    Class getActivityClass();

    /**
     * Fragment showing the module inside another activity, or null.
     */
    Fragment getFragment();

    /**
     * Whether the dashboard shows a widget for this module; getWidget is only asked when true.
     */
    boolean hasWidget();

    UIWidget getWidget();

    /**
     * Entries the module adds to the main menu, or null for none.
     */
    MenuItem[] getMenuItems(Context ctx);

    /**
     * The module is shown when the current contract holds at least one of these privileges.
     */
    CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges();

    /**
     * The module is shown only for these contract types.
     */
    CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType();

    /**
     * The module is shown only for these device types.
     */
    CobraServerLibrary.DEVICETYPE[] allowedDevicesType();

    /**
     * A module is shown only if it passes all three filters: the current contract type is in its
     * allowed list, the contract's device type is in its allowed list, and the contract holds at
     * least one requested privilege. A null or empty array means no restriction for that filter.
     */
    default boolean isAllowedFor(Contract contract) {
        if (allowedContractsType() != null && allowedContractsType().length > 0) {
            boolean found = false;
            for (CobraServerLibrary.CONTRACT_TYPE type : allowedContractsType()) {
                if (type.equals(Prefs.getAppPrefs().getContractType())) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }

        if (allowedDevicesType() != null && allowedDevicesType().length > 0) {
            boolean found = false;
            for (CobraServerLibrary.DEVICETYPE type : allowedDevicesType()) {
                if (type.equals(contract.getDeviceType())) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }

        if (requestedPrivileges() != null && requestedPrivileges().length > 0) {
            boolean found = false;
            for (CobraServerLibrary.APP_PRIVILEGE apppriv : requestedPrivileges()) {
                if (contract.hasPrivilege(apppriv)) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }
}
