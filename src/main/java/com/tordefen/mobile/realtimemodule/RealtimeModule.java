/*
 * Registers the realtime screen with the app framework. It gives the module name, points to
 * RealtimeActivity_ as its activity, supplies a RealtimeWidget and one menu entry, and restricts
 * itself to OBD devices. In demo mode both the widget and the menu entry are turned off, based on
 * the server library of the shared CobraAppLib instance.
 */
package com.tordefen.mobile.realtimemodule;

import android.content.Context;
import android.graphics.Typeface;
import androidx.fragment.app.Fragment;
import android.widget.ImageView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class RealtimeModule implements CobraUIModule {
    @Override
    public Class getActivityClass() {
        return RealtimeActivity_.class;
    }

    @Override
    public Fragment getFragment() {
        // The module offers no fragment, only the activity class above.
        return null;
    }

    @Override
    public String getName() {
        return "RealtimeModule";
    }

    @Override
    public boolean hasWidget() {
        // Demo mode disables the widget; the same check guards getMenuItems.
        return !CobraAppLib_.getInstance_(null).getServerLib().isDemoMode();
    }

    @Override
    public UIWidget getWidget() {
        RealtimeWidget widget = new RealtimeWidget();
        return widget;
    }




    @Override
    public MenuItem[] getMenuItems(Context ctx) {
        MenuItem[] items = null;
        // In demo mode items stays null, so callers get null rather than an empty array.
        if (!CobraAppLib_.getInstance_(null).getServerLib().isDemoMode()) {
            TextDrawable textDrawable = new TextDrawable(ctx);
            Typeface custom_font = CobraAppLib_.getInstance_(null).getAppIconsFont();
            textDrawable.setTypeface(custom_font);
            textDrawable.setText("e");
            textDrawable.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());

            ImageView iconView = new ImageView(ctx);
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iconView.setImageDrawable(textDrawable);

            items = new MenuItem[] {
                    new MenuItem(getName(), ctx.getString(R.string.title_activity_realtime), iconView, null, true, true, 1)
            };
        }

        return items;
    }

    @Override
    public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {
        // Returns null, not an empty array; allowedContractsType does the same.
        return null;
    }


    @Override
    public CobraServerLibrary.DEVICETYPE[] allowedDevicesType() {
        // Builds a new one-element array on each call that holds only DEVICE_TYPE_OBD.
        return new CobraServerLibrary.DEVICETYPE[]{CobraServerLibrary.DEVICETYPE.DEVICE_TYPE_OBD};
    }

    @Override
    public CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType() {
        return null;
    }
}
