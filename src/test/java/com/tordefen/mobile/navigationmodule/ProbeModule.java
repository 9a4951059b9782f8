/*
 * Supplies the navigation tests with a module whose behaviour is fully known: a single menu row
 * whose extras can be traced into the started intent, and a widget that counts its updates.
 * MainScreen.open adds NAME to the available modules, and the navigation screen keeps the module
 * only when the contract's type, device type and privileges pass its three filter arrays.
 */
package com.tordefen.mobile.navigationmodule;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

/**
 * A module for the tests: a menu row with extras and
 * a widget that counts its updates, for AM contracts on SCD devices holding MOB_CONTACT_SOC.
 */
public class ProbeModule implements CobraUIModule {
    /**
     * The fully qualified class name, which is the same string MainScreen.open adds to the
     * available modules, so the registry entry matches getName.
     */
    public static final String NAME = ProbeModule.class.getName();

    /**
     * Left empty because tests only compare this activity's class name against the started intent.
     */
    public static class ProbeActivity extends Activity {
    }

    @Override public String getName() { return NAME; }
    @Override public Class getActivityClass() { return ProbeActivity.class; }
    @Override public Fragment getFragment() { return null; }
    @Override public boolean hasWidget() { return true; }

    @Override
    public UIWidget getWidget() {
        return new UIWidget() {
            // view is assigned only in getView, so getView must run before updateWidgetView.
            TextView view;
            int updates;
            @Override public View getView(Context ctx, int width, int height) {
                view = new TextView(ctx);
                view.setText("Probe widget");
                FrameLayout frame = new FrameLayout(ctx);
                frame.addView(view);
                return frame;
            }
            @Override public void updateWidgetView(Context ctx) {
                // The pre-increment makes the first update read "Probe widget 1".
                view.setText("Probe widget " + (++updates));
            }
            @Override public String getTitle() { return "Probe"; }
        };
    }

    @Override
    public MenuItem[] getMenuItems(Context ctx) {
        MenuItem item = new MenuItem(getName(), "Probe", new ImageView(ctx), null, true, true, 1);
        Bundle extras = new Bundle();
        extras.putBoolean("probe", true);
        // These extras are what the menu test reads back as the "probe" boolean on the started
        // intent.
        item.setExtras(extras);
        return new MenuItem[] {item};
    }

    /**
     * Together with the two filters below, this keeps the row off contracts lacking
     * MOB_CONTACT_SOC, the AM type or an SCD device, such as the OBD contract in the menu test.
     */
    @Override public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {
        return new CobraServerLibrary.APP_PRIVILEGE[] {CobraServerLibrary.APP_PRIVILEGE.MOB_CONTACT_SOC};
    }
    @Override public CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType() {
        return new CobraServerLibrary.CONTRACT_TYPE[] {CobraServerLibrary.CONTRACT_TYPE.CONTRACT_TYPE_AM};
    }
    @Override public CobraServerLibrary.DEVICETYPE[] allowedDevicesType() {
        return new CobraServerLibrary.DEVICETYPE[] {CobraServerLibrary.DEVICETYPE.DEVICE_TYPE_SCD};
    }
}
