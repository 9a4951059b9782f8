/*
 * Registers the account screen with the app framework as an activity-type module. It names
 * AccountActivity as the class to launch, offers no fragment or widget, requests one privilege and
 * supplies a single menu entry. The entry's icon is a text glyph drawn in the app's icon font
 * inside a fit-centered ImageView, and its title is the same string as the activity title.
 */
package com.tordefen.mobile.accountmodule;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class AccountModule implements CobraUIModule {
    public static final int VERSIONCODE = 1;
    public static final String VERSIONSTRING = "0.0.1";

    @Override
    public CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType() {
        // Returns null rather than an array; what that means is decided by the framework that
        // calls it.
        return null;
    }

    @Override
    public CobraServerLibrary.DEVICETYPE[] allowedDevicesType() {
        return null;
    }

    @Override
    public Class getActivityClass() {
        return AccountActivity.class;
    }

    @Override
    public Fragment getFragment() {
        return null;
    }

    @Override
    public String getName() {
        return "AccountModule";
    }

    @Override
    public int getVersionCode() {
        // Returns the same value as VERSIONCODE.
        return 1;
    }

    @Override
    public String getVersionString() {
        return VERSIONSTRING;
    }

    @Override
    public UIWidget getWidget() {
        return null;
    }

    @Override
    public boolean hasWidget() {
        return false;
    }

    @Override
    public CobraUIModule.ModuleType getType() {
        return CobraUIModule.ModuleType.TYPE_ACTIVITY;
    }

    @Override
    public MenuItem[] getMenuItems(Context context) {
        TextDrawable setting_drawable = new TextDrawable(context);
        setting_drawable.setTypeface(CobraAppLib.getInstance(null).getAppIconsFont());
        setting_drawable.setText("k");
        ImageView iv = new ImageView(context);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageDrawable(setting_drawable);
        // The entry is keyed by getName(), so it carries the same module name that AccountActivity
        // passes when it restarts the app.
        return new MenuItem[]{new MenuItem(getName(), CobraAppLib.context.getString(R.string.title_activity_account), iv, null, true, true, 1)};
    }

    @Override
    public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {
        return new CobraServerLibrary.APP_PRIVILEGE[]{CobraServerLibrary.APP_PRIVILEGE.MOB_MY_ACCOUNT};
    }
}
