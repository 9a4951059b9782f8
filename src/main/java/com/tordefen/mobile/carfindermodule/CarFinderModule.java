/*
 * Registers the car-finder feature with the app framework as an activity-type module. The
 * framework is pointed at CarFinderActivity rather than being given a fragment or a widget. The
 * module reports a fixed name and version, builds a single menu entry and requests one server
 * privilege. The entry's title depends on the configured appType.
 */
package com.tordefen.mobile.carfindermodule;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class CarFinderModule implements CobraUIModule {

    public final static String VERSIONSTRING = "0.0.1";
    public final static int VERSIONCODE = 1;

    @Override
    public String getName() {
        return "CarFinderModule";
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
    public ModuleType getType() {
        return ModuleType.TYPE_ACTIVITY;
    }

    @Override
    public Class getActivityClass() {
        return CarFinderActivity.class;
    }

    @Override
    public Fragment getFragment() {
        // No fragment is supplied, which matches TYPE_ACTIVITY: the screen comes from
        // getActivityClass instead.
        return null;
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
    public MenuItem[] getMenuItems(Context context) {
        // The icon is one character drawn in the app icons font by a TextDrawable, hosted in an
        // ImageView that scales it to fit with 1 dp of top padding.
        TextDrawable iconD = new TextDrawable(context);
        iconD.setTypeface(CobraAppLib.getInstance(null).getAppIconsFont());
        iconD.setText("n");
        ImageView v = new ImageView(context);
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setImageDrawable(iconD);
        v.setPadding(0, Utils.dpToPx(1.0F, context.getResources()), 0, 0);
        // The title is read through CobraAppLib.context, not the context passed in; the context
        // passed in is used only to build the icon view.
        String menuTitle = CobraAppLib.context.getString(R.string.title_activity_carfinder);
        // app type 2 is the bike variant
        if (CobraAppLib.getInstance(null).getAppConfig().appType == 2)
            menuTitle = CobraAppLib.context.getString(R.string.title_activity_carfinder_bike);
        // The entry's first argument is getName(), so it carries the same identifier the module
        // reports for itself.
        MenuItem[] res = {
                new MenuItem(getName(), menuTitle, v, null, true, true, 1)
        };
        return res;
    }

    @Override
    public CobraServerLibrary.DEVICETYPE[] allowedDevicesType() {
        return null;
    }

    @Override
    public CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType() {
        return null;
    }

    @Override
    public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {
        // The only privilege requested is the find-my-car access privilege.
        return new CobraServerLibrary.APP_PRIVILEGE[]{CobraServerLibrary.APP_PRIVILEGE.MOB_FIND_MY_CAR_ACCESS};
    }

}
