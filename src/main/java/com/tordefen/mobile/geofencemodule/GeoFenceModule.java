/*
 * Registers the geofence feature with the app framework as an activity-type module. It names
 * itself, requests the MOB_FENCE privilege, and supplies a GeoFenceWidget plus a single menu entry
 * that opens GeoFenceActivity. It returns null for the allowed contract and device types and
 * offers no fragment.
 */
package com.tordefen.mobile.geofencemodule;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class GeoFenceModule implements CobraUIModule {
    /**
     * Reported through getVersionCode and getVersionString.
     */
    public static final int VERSIONCODE=1;
    public static final String VERSIONSTRING="0.0.1";

    @Override
    public String getName() {
        return "GeoFenceModule";
    }

    @Override
    public int getVersionCode(){
        return VERSIONCODE;
    }

    @Override
    public String getVersionString(){
        return VERSIONSTRING;
    }

    public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges(){
        return new CobraServerLibrary.APP_PRIVILEGE[]{CobraServerLibrary.APP_PRIVILEGE.MOB_FENCE};
    }

    public  CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType() {
        return null;
    }


    public  CobraServerLibrary.DEVICETYPE[] allowedDevicesType() {
        return null;
    }

    @Override
    public boolean hasWidget() {
        return true;
    }

    @Override
    public UIWidget getWidget() {
        // Returns a new widget instance on every call.
        return new GeoFenceWidget();
    }

    @Override
    public ModuleType getType() {
        return ModuleType.TYPE_ACTIVITY;
    }

    @Override
    public MenuItem[] getMenuItems(Context ctx ) {
        // The menu icon is a glyph drawn from the app's icon font, wrapped in an ImageView that
        // scales it to fit.
        TextDrawable icon = new TextDrawable(ctx);
        Typeface font = CobraAppLib.getInstance(null).getAppIconsFont();
        icon.setTypeface(font);
        icon.setText("s");

        ImageView iv = new ImageView(ctx);
        iv.setScaleType( ImageView.ScaleType.FIT_CENTER );
        iv.setImageDrawable( icon );

        // The label is read through the static CobraAppLib.context rather than through the ctx
        // parameter.
        return new MenuItem[]{new MenuItem(getName(), CobraAppLib.context.getString(R.string.geofence_title_activity_geofence), iv, null, true, true, 1)
        };
    }

    @Override
    public Class getActivityClass() {
        return GeoFenceActivity.class;
    }

    @Override
    public Fragment getFragment() {
        return null;
    }
}
