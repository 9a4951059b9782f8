/*
 * A LinearLayout row that inflates info_item into itself, fills its label and value TextViews from
 * the constructor arguments, and applies the app font to both through the CobraAppLib singleton.
 */
package com.tordefen.mobile.accountmodule;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;

public class InfoItem extends LinearLayout {

	public InfoItem(Context context, String field, String value) {
		super(context);
		init(field,value);
	}

	private void init(String field, String value) {
		final CobraAppLib appLib = CobraAppLib.getInstance(null);
		// Inflating with this as the root attaches the layout's children here, so the findViewById
		// calls below find them.
		inflate(getContext(), R.layout.info_item, this);
		TextView fieldT = (TextView) findViewById(R.id.info_item_field);
		fieldT.setText(field);
		TextView valueT = (TextView) findViewById(R.id.info_item_value);
		valueT.setText(value);

		appLib.applyAppFontToTextView(findViewById(R.id.info_item_field));
		appLib.applyAppFontToTextView(findViewById(R.id.info_item_value));
	}

}
