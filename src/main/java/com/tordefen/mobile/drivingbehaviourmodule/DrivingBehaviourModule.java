/*
 * Registers the driving-behaviour feature with the app framework as an activity-type UI module. It
 * names DrivingBehaviourActivity as the screen to open, supplies a DrivingBehaviourWidget and no
 * fragment, and builds a single menu entry. It also declares the privilege the feature asks for,
 * while its contract and device filters both return null.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class DrivingBehaviourModule implements CobraUIModule {

    /**
     * Reported through getVersionString and getVersionCode.
     */
    public final static String VERSIONSTRING = "0.0.1";
    public final static int VERSIONCODE = 1;

    @Override
    public String getName() {
        return "DrivingBehaviourModule";
    }

    @Override
    public boolean hasWidget() {
        return true;
    }

    @Override
    public ModuleType getType() {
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
        return DrivingBehaviourActivity.class;
    }

    @Override
    public Fragment getFragment() {
        return null;
    }

    @Override
    public UIWidget getWidget() {
        return new DrivingBehaviourWidget();
    }

    @Override
    public MenuItem[] getMenuItems(Context context) {

        // The menu icon is glyph "f" of the app icon font, drawn into an ImageView scaled to fit.
        TextDrawable textDrawable = new TextDrawable(context);
        textDrawable.setTypeface(CobraAppLib.getInstance(null).getAppIconsFont());
        textDrawable.setText("f");

        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageDrawable(textDrawable);

        // Pay-per-use mode overrides the title; otherwise appType 2 selects the bike title, and
        // any other type keeps the default one.
        String pageTitle = CobraAppLib.context.getString(R.string.db_title);
        if (CobraAppLib.getInstance(null).getAppConfig().appType == 2)
            pageTitle = CobraAppLib.context.getString(R.string.db_title_bike);
        if (CobraAppLib.getInstance(null).getAppConfig().enablePayPerUseMode) {
            pageTitle = context.getString(R.string.payperuse_title);
        }

        // The entry carries getName(), the same string that names the module.
        return new MenuItem[]{
                new MenuItem(
                        getName(),
                        pageTitle,
                        imageView,
                        null,
                        true,
                        true,
                        1)
        };
    }

    @Override
    public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {
        // Both branches return MOB_DRIVING_BEHAVIOR, so demo mode does not change the requested
        // privilege.
        if (CobraAppLib.getInstance(null).getServerLib().isDemoMode()) {
            return new CobraServerLibrary.APP_PRIVILEGE[]{CobraServerLibrary.APP_PRIVILEGE.MOB_DRIVING_BEHAVIOR};

        } else
            return new CobraServerLibrary.APP_PRIVILEGE[]{CobraServerLibrary.APP_PRIVILEGE.MOB_DRIVING_BEHAVIOR};
    }

    @Override
    public CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType() {

        // Returns null in both demo and normal mode.
        if (CobraAppLib.getInstance(null).getServerLib().isDemoMode()) return null;

        return null;
    }

    @Override
    public CobraServerLibrary.DEVICETYPE[] allowedDevicesType() {
        return null;
    }
}
