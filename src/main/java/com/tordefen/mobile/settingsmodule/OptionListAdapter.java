/*
 * Renders each Option as a row: the label in the app font and a status icon in the app icon font.
 * A checked row shows the icon and tints the label and icon with the configured primary color. An
 * unchecked row hides the icon and uses the default text color. Colors come from the hosting
 * SettingsActivity's app config, so the adapter's context must be that activity or the casts fail.
 */
package com.tordefen.mobile.settingsmodule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;

import java.util.List;

public class OptionListAdapter extends ArrayAdapter<Option> {

    /**
     * Row layout inflated fresh on every getView call; its root must be a RelativeLayout
     * containing option_label and option_status views.
     */
    private int resource;
    private LayoutInflater inflater;
    private Context context;

    public OptionListAdapter(Context cont, int resource, List<Option> objects) {
        super(cont, resource, objects);
        this.resource = resource;
        inflater = LayoutInflater.from(cont);
        context = cont;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout view = (RelativeLayout) inflater.inflate(resource, null);

        Option item = getItem(position);

        CobraAppLib appLib = CobraAppLib.getInstance(null);

        //Bind views
        TextView lblText = (TextView) view.findViewById(R.id.option_label);
        lblText.setText(item.getLabel());

        lblText.setTypeface(appLib.getAppFont());

        TextView statusIcon = (TextView) view.findViewById(R.id.option_status);
        statusIcon.setTypeface(appLib.getAppIconsFont());

        if (item.isChecked()) {
            statusIcon.setVisibility(View.VISIBLE);
            lblText.setTextColor(((SettingsActivity)context).appConfig().getPrimaryColor());
            statusIcon.setTextColor(((SettingsActivity)context).appConfig().getPrimaryColor());
        } else {
            statusIcon.setVisibility(View.INVISIBLE);
            lblText.setTextColor(((SettingsActivity)context).appConfig().getDefaultTextColor());
        }

        return view;
    }
}
