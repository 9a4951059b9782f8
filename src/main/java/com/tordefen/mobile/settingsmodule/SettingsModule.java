/*
 * Registers the settings screen with the app framework as an activity-type module. It reports its
 * name and version, names SettingsActivity as the activity to open, and builds the menu entries
 * that lead to it. getMenuItems always returns a settings entry. When the current contract holds
 * the SMS counter privilege, it adds a second entry showing the remaining SMS count on a badge
 * tinted with the primary color. The privilege, device-type, contract-type and fragment queries
 * return null, and hasWidget returns false.
 */
package com.tordefen.mobile.settingsmodule;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;

/**
 * Settings is an activity meant to change the default/initial behaviors of the application related
 * to things like language, measurement units and date/time formats.
 *
 */
public class SettingsModule implements CobraUIModule {

    /**
     * Version number and label reported through getVersionCode and getVersionString.
     */
    static final public int VERSIONCODE = 1;
    static final public String VERSIONSTRING = "0.0.1";

    /**
     * Builds the settings module
     */
    public SettingsModule() {
    }

    @Override public String getName() {
        return "SettingsModule";
    }

    @Override public int getVersionCode() {
        return VERSIONCODE;
    }

    @Override public String getVersionString() {
        return VERSIONSTRING;
    }

    @Override public ModuleType getType() {
        return ModuleType.TYPE_ACTIVITY;
    }

    /**
     * Each call creates a new SettingsWidget with its own cached view.
     */
    @Override public UIWidget getWidget() {
        return new SettingsWidget();
    }

    @Override public boolean hasWidget() {
        return false;
    }

    /**
     * Icons are TextDrawables whose single character is drawn in the app icon font and shown
     * through a FIT_CENTER ImageView.
     */
    @Override public MenuItem[] getMenuItems(Context context) {
        //Build settings icon
        TextDrawable tdSettings = new TextDrawable(context);
        MenuItem settingsMenuItem = null;
        CobraAppLib cl = CobraAppLib.getInstance(null);

        //Get app icons font
        tdSettings.setTypeface(cl.getAppIconsFont());
        tdSettings.setText("u");

        ImageView imgSettings = new ImageView(context);
        imgSettings.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgSettings.setImageDrawable(tdSettings);

        // Reads the contract at the index stored in Prefs; a contract must exist there, since its
        // privilege is checked without a null test.
        Contract ctr = CobraAppLib.getInstance(null).getServerLib().getUser().getContract(Prefs.getAppPrefs().getCurrentContractIndex());

        //Check privilege
        if (ctr.hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_SMS_COUNTER)) {
            TextDrawable tdSMS = new TextDrawable(context);

            //Get app icons font
            tdSMS.setTypeface(cl.getAppIconsFont());
            tdSMS.setText("v");

            ImageView imgSMS = new ImageView(context);
            imgSMS.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imgSMS.setImageDrawable(tdSMS);

            TextView txtSMS = new TextView(context);
            txtSMS.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            ));
            txtSMS.setGravity(Gravity.CENTER);
            // The count is shown as text through string concatenation; e.g. a count of 7 displays
            // "7".
            txtSMS.setText("" + ctr.SMSCountAvailable);
            txtSMS.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            txtSMS.setTextColor(CobraAppLib.getInstance(null).getAppConfig().getPrimaryTextColor());

            // The sms_bg drawable is wrapped before tinting so the primary color applies to the
            // wrapped copy, which becomes the badge behind the count.
            Drawable drawable = context.getResources().getDrawable(R.drawable.sms_bg);
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, CobraAppLib.getInstance(null).getAppConfig().getPrimaryColor());
            txtSMS.setBackground(drawable);

            //Build the SMS counter menu item
            settingsMenuItem = new MenuItem(getName(), context.getString(R.string.sms_counter_title), imgSMS, txtSMS, true, true, 1);

            //We add something to the extras, just to indicate we show SMS count
            Bundle smsCounterExtras = new Bundle();
            // The showSMSCount extra marks this item as the SMS counter entry for whatever reads
            // its extras.
            smsCounterExtras.putBoolean("showSMSCount", true);
            settingsMenuItem.setExtras(smsCounterExtras);
        }

        // The settings entry always comes first and the SMS entry, when built, second, so the
        // array holds one or two items.
        if (settingsMenuItem == null)
            return new MenuItem[]{new MenuItem(getName(), context.getString(R.string.settings_toolbar_title), imgSettings, null, true, true, 1)};
        else
            return new MenuItem[]{new MenuItem(getName(), context.getString(R.string.settings_toolbar_title), imgSettings, null, true, true, 1), settingsMenuItem};
    }

    @Override public Class getActivityClass() {
        return SettingsActivity.class;
    }

    /**
     * The framework queries from here on all receive null.
     */
    @Override public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {
        return null;
    }

    @Override public CobraServerLibrary.DEVICETYPE[] allowedDevicesType() {
        return null;
    }

    @Override public CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType() {
        return null;
    }

    @Override public Fragment getFragment() {
        return null;
    }

}
