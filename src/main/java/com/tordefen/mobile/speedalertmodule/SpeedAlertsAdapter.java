/*
 * List adapter for the speed alerts screen. Each row shows one alert's limit in the user's units
 * plus a switch. Tapping a row opens SpeedAlertActivityDetail with that alert, and flipping the
 * switch saves the alert through the owning SpeedAlertActivity. Rows are recycled, so the
 * listeners are attached once per inflated view and find their alert through view tags set on
 * every bind.
 */
package com.tordefen.mobile.speedalertmodule;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.VodafoneSwitch;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;

import java.util.ArrayList;

public class SpeedAlertsAdapter extends BaseAdapter {

    private SpeedAlertActivity activity;
    private ArrayList<SpeedAlert> list;
    /**
     * True while getView sets the switch from the model, so the switch listener can tell a bind
     * from a user toggle.
     */
    private boolean settingswitch = false;

    public SpeedAlertsAdapter(ArrayList<SpeedAlert> list, SpeedAlertActivity activity) {
        this.list = list;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    /**
     * The id is the limit truncated to a long, so alerts with equal limits share an id.
     */
    @Override
    public long getItemId(int position) {
        return (long) ((SpeedAlert) getItem(position)).getSpeedLimit();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SpeedAlert item = (SpeedAlert) getItem(position);
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.speed_alert_item, null);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SpeedAlert data = (SpeedAlert) view.getTag();

                    Intent intent = new Intent(activity, SpeedAlertActivityDetail.class);

                    intent.putExtra(SpeedAlertActivityDetail.SPEED_ALERT_KEY, data);
                    activity.startActivity(intent);
                }
            });

            final VodafoneSwitch enable_switch = (VodafoneSwitch) convertView.findViewById(R.id.enable_switch);
            enable_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Ignores the change fired by setChecked during binding; otherwise recycling a
                    // row would save the alert it now shows.
                    if (settingswitch)
                        return;

                    Contract currentContract = activity.getCurrentContract();

                    String pinCode = currentContract.pinCode;

                    SpeedAlert data = (SpeedAlert) enable_switch.getTag();
                    if (data == null) return;

                    // Changes the alert object held in the list in place, saves it, then redraws
                    // the rows.
                    data.setActive(enable_switch.isChecked());
                    activity.saveData(data);
                    notifyDataSetChanged();
                }
            });
        }
        TextView speedTV = (TextView) convertView.findViewById(R.id.speed);
        VodafoneSwitch enableSwitch = (VodafoneSwitch) convertView.findViewById(R.id.enable_switch);


        int realSpeed;
        String units;
        if ("Km".equals(Prefs.getAppPrefs().getDistanceUnits())) {
            // Same rounding as the detail screen: a stored 31 shows as "50 km/h" (31*1.61=49.91,
            // /5 rounds to 10) or as "30 mph".
            realSpeed = ((int) Math.round(item.getSpeedLimit() * 1.61 / 5)) * 5;
            units = "km/h";
        } else {
            realSpeed = ((int) Math.round(item.getSpeedLimit() / 5)) * 5;
            units = "mph";
        }
        speedTV.setText(String.format("%d %s", realSpeed, units));

        // The guard is set only around setChecked, so binding never triggers a save.
        settingswitch = true;
        enableSwitch.setChecked(item.isActive());
        settingswitch = false;
        enableSwitch.setOnColor(activity.appConfig().getPrimaryColor());


        // Tags are refreshed on every bind so that listeners created at inflation act on the row's
        // current alert.
        convertView.setTag(item);
        enableSwitch.setTag(item);


        ImageView speedIconTV = convertView.findViewById(R.id.speed_icon);
        CobraAppLib app = CobraAppLib.getInstance(null);
        TextDrawable d = new TextDrawable(speedIconTV.getContext());
        d.setTypeface(app.getAppIconsFont());
        d.setTextColor(speedIconTV.getContext().getColor(R.color.grey_700));
        d.setText("i");
        speedIconTV.setImageDrawable(d);

        return convertView;
    }

    /**
     * Only swaps the backing list; the list view shows the new items after notifyDataSetChanged is
     * called.
     */
    public void setList(ArrayList<SpeedAlert> list) {
        this.list = list;
    }
}
