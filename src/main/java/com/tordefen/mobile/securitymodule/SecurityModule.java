/*
 * Describes the security feature to the app framework as an activity-type module. It names
 * SecurityActivity as its screen, supplies a SecurityWidget and a single menu item, and lists the
 * server privileges it requests. The version values are constants and the name comes from the
 * class.
 */
package com.tordefen.mobile.securitymodule;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class SecurityModule implements CobraUIModule {
    public static final int VERSIONCODE = 1;
    public static final String VERSIONSTRING = "0.0.1";

    @Override
    public Fragment getFragment() {
        // No fragment is supplied; the module is opened through getActivityClass.
        return null;
    }

    @Override
    public Class getActivityClass() {
        return SecurityActivity.class;
    }

    @Override
    public ModuleType getType() {
        return ModuleType.TYPE_ACTIVITY;
    }

    @Override
    public String getName() {
        // The same name is passed as the first argument of the menu item built below.
        return SecurityModule.class.getSimpleName();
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
    public boolean hasWidget() {
        return true;
    }

    @Override
    public UIWidget getWidget() {
        // A new widget is created on every call, and each instance keeps its own view and
        // executor.
        return new SecurityWidget();
    }

    @Override
    public MenuItem[] getMenuItems(Context context) {
        // The icon is the '&' glyph of the app's icon font, drawn into a TextDrawable and scaled
        // to fit inside an ImageView.
        TextDrawable iconText = new TextDrawable(context);
        iconText.setTypeface(CobraAppLib.getInstance(context).getAppIconsFont());
        iconText.setText("&");

        ImageView icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setImageDrawable(iconText);

        MenuItem item = new MenuItem(getName(), context.getString(R.string.sec_widget_title), icon, null, true, true, 1);

        return new MenuItem[] { item };
    }

    @Override
    public CobraServerLibrary.DEVICETYPE[] allowedDevicesType() {
        return new CobraServerLibrary.DEVICETYPE[] {
        };
    }

    @Override
    public CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType() {
        return new CobraServerLibrary.CONTRACT_TYPE[] {
        };
    }

    @Override
    public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {
        // MOB_LOCK and MOB_ENGINE_LOCK are also the privileges SecurityWidget checks when choosing
        // which state to display.
        return new CobraServerLibrary.APP_PRIVILEGE[] {
                CobraServerLibrary.APP_PRIVILEGE.MOB_ACTIVATE_HORN,
                CobraServerLibrary.APP_PRIVILEGE.MOB_DOOR_LOCK,
                CobraServerLibrary.APP_PRIVILEGE.MOB_ENGINE_LOCK,
                CobraServerLibrary.APP_PRIVILEGE.MOB_LOCK
        };
    }

}
