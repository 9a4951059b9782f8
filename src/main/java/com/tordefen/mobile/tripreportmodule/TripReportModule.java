/*
 * Describes the trip report feature to the app framework: a fixed name, the activity type with
 * TripReportActivity as its screen, no fragment, no widget, the version constants and one menu
 * entry. The entry's icon is a glyph of the app icon font shown through an ImageView, and its
 * label is the trip_report_title string. The module asks for the MOB_TRIP_REPORT privilege and
 * returns null for the allowed contract and device types.
 */
package com.tordefen.mobile.tripreportmodule;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

/**
 * Registers the trip report screen with the app framework. The screen is an activity with one
 * menu entry and no home widget.
 */
public class TripReportModule implements CobraUIModule {

    /**
     * Returned by getVersionString and getVersionCode.
     */
    public final static String VERSIONSTRING = "0.0.1";
    public final static int VERSIONCODE = 1;

    @Override
    public String getName() {
        // Callers such as the test helpers find modules by this string through getModuleWithName,
        // so renaming it changes how the module is looked up.
        return "TripReportModule";
    }

    @Override
    public boolean hasWidget() {
        return false;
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
        return TripReportActivity.class;
    }

    @Override
    public Fragment getFragment() {
        return null;
    }

    @Override
    public UIWidget getWidget() {
        return null;
    }

    @Override
    public MenuItem[] getMenuItems(Context context) {

        // A new drawable and ImageView are built with the given context on each call, so each
        // caller gets its own icon view.
        TextDrawable textDrawable = new TextDrawable(context);
        // The "y" glyph of the app icon font (the calendar of the trip report) is the menu icon.
        textDrawable.setTypeface(CobraAppLib.getInstance(null).getAppIconsFont());
        textDrawable.setText("y");

        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageDrawable(textDrawable);

        // The label is read through CobraAppLib.context, not through the context argument.
        return new MenuItem[]{
                new MenuItem(
                        getName(),
                        CobraAppLib.context.getString(R.string.trip_report_title),
                        imageView,
                        null,
                        true,
                        true,
                        1)
        };
    }

    @Override
    public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {
        return new CobraServerLibrary.APP_PRIVILEGE[]{CobraServerLibrary.APP_PRIVILEGE.MOB_TRIP_REPORT};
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
