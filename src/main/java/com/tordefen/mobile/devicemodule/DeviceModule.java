/*
 * Registers the device screen with the app framework as an activity-type module named
 * "DeviceModule", launched through DeviceActivity. It offers no widget and no fragment, and it
 * returns null for requested privileges, allowed contract types and allowed device types.
 * getMenuItems builds the single menu entry, drawing its icon as a glyph from the app icon font.
 */
package com.tordefen.mobile.devicemodule;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class DeviceModule implements CobraUIModule {
    public final static int VERSIONCODE = 1;
    public final static String VERSIONSTRING = "0.0.1";

    @Override
    public String getName() {
        // The module's name, also passed as the first argument of its menu item, so the two stay
        // in step.
        return "DeviceModule";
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
    public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {
        return null;
    }

    @Override
    public CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType()
    {
        return null;
    }

    @Override
    public CobraServerLibrary.DEVICETYPE[] allowedDevicesType(){
    return null;
}

    @Override
    public Class getActivityClass() {
        return DeviceActivity.class;
    }

    @Override
    public boolean hasWidget() {
        return false;
    }

    @Override
    public UIWidget getWidget() {
        return null;
    }

    @Override
    public ModuleType getType() {
        return ModuleType.TYPE_ACTIVITY;
    }

    @Override
    public MenuItem[] getMenuItems(Context context) {

        // The icon is a text glyph drawn with the app icon font and wrapped in a new ImageView on
        // each call.
        TextDrawable iconDrawable	= new TextDrawable(context);
        iconDrawable.setTypeface(CobraAppLib.getInstance(null).getAppIconsFont());
        iconDrawable.setText("X");
        ImageView iconView 	= new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setImageDrawable(iconDrawable);

        // The title is read through the static CobraAppLib.context rather than the context
        // parameter.
        return new MenuItem[]{
                new MenuItem(getName(), CobraAppLib.context.getString(R.string.title_activity_device), iconView,  null, true, true, 1),
        };
    }

    @Override
    public Fragment getFragment() {
        return null;
    }
}
