/*
 * A horizontal-layout row that shows one field label and its value. The constructor inflates the
 * row layout into itself, sets both texts and applies the app font to each.
 */
package com.tordefen.mobile.devicemodule;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;

public class DeviceInfoItem extends LinearLayout {

    public DeviceInfoItem(Context context, String field,  String value) {
        super(context);
        init(field, value);
    }

    private void init(String field, String value) {

        CobraAppLib appLib = CobraAppLib.getInstance(null);

        // Inflating with this as the parent adds the row's views as children, so the findViewById
        // calls below find them.
        inflate(getContext(), R.layout.device_info_item, this);

        TextView fieldTV  = findViewById(R.id.info_item_field);
        TextView valueTV  = findViewById(R.id.info_item_value);

        fieldTV.setText(field);
        valueTV.setText(value);
        appLib.applyAppFontToTextView(fieldTV);
        appLib.applyAppFontToTextView(valueTV);
    }
}
