/*
 * Registers the speed alert feature with the app framework. It opens SpeedAlertActivity as a full
 * activity with no fragment, supplies a SpeedAlertWidget, asks for the MOB_FENCE privilege and
 * contributes a single menu entry.
 */
package com.tordefen.mobile.speedalertmodule;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class SpeedAlertModule implements CobraUIModule {

    public final static int VERSIONCODE = 2;
    public final static String VERSIONSTRING = "0.0.2";

    @Override
    public String getVersionString() {
        return VERSIONSTRING;
    }

    @Override
    public int getVersionCode() {
        return VERSIONCODE;
    }

    @Override
    public ModuleType getType() {
        return ModuleType.TYPE_ACTIVITY;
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
    public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {
        return new CobraServerLibrary.APP_PRIVILEGE[]{CobraServerLibrary.APP_PRIVILEGE.MOB_FENCE};
    }

    @Override
    public Class getActivityClass() {
        return SpeedAlertActivity.class;
    }

    @Override
    public Fragment getFragment() {
        return null;
    }

    @Override
    public UIWidget getWidget() {
        // Returns a new widget on every call; each instance inflates and caches its own view.
        return new SpeedAlertWidget();
    }

    @Override
    public boolean hasWidget() {
        return true;
    }

    /**
     * The menu icon is one glyph from the app's icon font, drawn by a TextDrawable inside a
     * fit-centre ImageView. The item is built from the module name and the localized speed alert
     * title.
     */
    @Override
    public MenuItem[] getMenuItems(Context context) {
        TextDrawable d = new TextDrawable(context);
        d.setTypeface(CobraAppLib.getInstance(null).getAppIconsFont());
        d.setText("O");
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageDrawable(d);
        return new MenuItem[]{
                new MenuItem(
                        getName(),
                        context.getString(R.string.speed_alert_title),
                        imageView,
                        null,
                        true,
                        true,
                        1)
        };
    }

    @Override
    public String getName() {
        return "SpeedAlertModule";
    }
}
