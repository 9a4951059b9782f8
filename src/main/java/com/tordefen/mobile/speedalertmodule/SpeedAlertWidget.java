/*
 * A small card showing the speed alert limit currently set on the selected vehicle's device.
 * getView inflates and wires the layout once and then reuses it. updateWidgetView starts a
 * LoadSpeedAlert task, whose progress bar replaces the arrow until the answer comes back. The task
 * reads the limit from the device configurations on a background thread and formats it in the
 * user's units on the UI thread.
 */
package com.tordefen.mobile.speedalertmodule;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.models.Configuration;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.Property;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;

import java.util.HashMap;
import java.util.List;

public class SpeedAlertWidget implements UIWidget {

    /**
     * Null until the first getView; the other view fields are assigned along with it, and
     * updateWidgetView does nothing while it is null.
     */
    private View view = null;
    private ImageView iconIV;
    private TextView titleTV;
    private TextView stateTV;
    private ImageView arrowTV;
    private ProgressBar progressBar;

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        arrowTV.setVisibility(View.GONE);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
        arrowTV.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateWidgetView(Context context) {

        // Without an inflated view there are no fields to update, so no task is started; otherwise
        // every call starts a new task.
        if (view == null || context == null) return;

        new LoadSpeedAlert().execute();
    }

    @Override
    public String getTitle() {
        return CobraAppLib.context.getString(R.string.speed_alert_title);
    }

    @Override
    public View getView(Context context, int width, int height) {

        // Inflation happens only once, so later calls with other sizes get the same view.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.speedalert_widget_layout, null);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            titleTV = (TextView) view.findViewById(R.id.title);
            stateTV = (TextView) view.findViewById(R.id.state);
            arrowTV = (ImageView) view.findViewById(R.id.arrow);
            iconIV = (ImageView) view.findViewById(R.id.icon);

            // An app-specific icon under the "speed" key replaces the default speed icon.
            HashMap<String, Integer> widget_icons = CobraAppLib.getInstance(context).getAppConfig().getWidgetIcon();
            if (widget_icons.containsKey("speed")) {
                iconIV.setImageResource(widget_icons.get("speed"));
            } else {
                iconIV.setImageResource(R.drawable.ic_speed);
            }

            Typeface iconsFont = CobraAppLib.getInstance(null).getAppIconsFont();
            int colorPrimary = CobraAppLib.getInstance(context).getAppConfig().getPrimaryColor();

            // Without the icon font, the arrow keeps whatever image the layout gives it.
            if (iconsFont != null) {
                TextDrawable d = new TextDrawable(context);
                d.setTextColor(colorPrimary);
                d.setTypeface(iconsFont);
                d.setText(">");
                arrowTV.setImageDrawable(d);

            } else {
                Logger.debug("icons font is null!");
            }

            titleTV.setText(getTitle());
            updateWidgetView(context);
        }

        return view;
    }

    @Override
    public Point getPreferredSize() {
        return null;
    }

    /**
     * The result is the limit stored on the server. It is null when there is no user, no contract
     * at the selected index, no configuration list, no active configuration with a C_ALERT_SPEED
     * value, or a network error.
     */
    protected class LoadSpeedAlert extends AsyncTask<Void, Void, Double> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected Double doInBackground(Void... params) {

            CobraAppLib app = CobraAppLib.getInstance(CobraAppLib.context);
            User user = app.getServerLib().getUser();
            if (user == null)
                return null;

            Contract contract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
            if (contract == null)
                return null;

            try {
                List<Configuration> configurations = app.getServerLib().loadConfigurations(contract.deviceId);
                if (configurations == null)
                    return null;

                // The first activated configuration with a non-null C_ALERT_SPEED wins; inactive
                // ones are skipped even when they carry the property.
                for (Configuration conf : configurations) {
                    Property prop = conf.propertyList.getProperty("C_ALERT_SPEED");
                    if (prop != null && prop.getValue() != null && conf.isActivated) {
                        return prop.getDoubleValue();
                    }
                }

            } catch (CobraNetworkException e) {
                Logger.error("MCC", e, "Error");
                return null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Double value) {
            hideProgress();
            // Rounds to a multiple of 5 as the detail screen does. A stored 50 shows as "80 Km/h"
            // (50*1.61=80.5, /5 rounds to 16, times 5 is 80) or as "50mph".
            if (value != null) {
                String name;
                if ("Km".equals(Prefs.getAppPrefs().getDistanceUnits())) {
                    name = ((int) Math.round(value * 1.61 / 5)) * 5 + " Km/h";
                } else {
                    name = ((int) Math.round(value / 5)) * 5 + "mph";
                }
                stateTV.setText(name);

            } else {
                stateTV.setText(R.string.sa_no_set);
            }
        }
    }
}
