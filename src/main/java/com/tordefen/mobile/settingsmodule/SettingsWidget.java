/*
 * Supplies a small widget view. The layout is inflated once on the first getView call and given a
 * white background, the settings glyph from the app icon font, and an info text. The glyph and
 * text both use the primary color, and the view is then reused. updateWidgetView only sets the
 * info text and does nothing until getView has built the view.
 */
package com.tordefen.mobile.settingsmodule;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;

/**
 * Widget showing the settings icon and a status text
 */
public class SettingsWidget implements UIWidget {

    /**
     * Cached root; once set, later getView calls return it unchanged and ignore their context and
     * size arguments.
     */
    private View view;
    private ImageView imgView;
    private TextView txtInfo;

    @Override public void updateWidgetView(Context context) {
        if (view == null || context == null)
            return;

        String info_string = "Settings: ";

        // The text is fixed; each update shows "Settings: Not Set".
        txtInfo.setText(info_string + "Not Set");
    }

    @Override public View getView(Context context, int maxWidth, int maxHeight) {
        if (view == null) {
            view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.widget_layout, null);

            view.setBackgroundColor(Color.WHITE);

            imgView = (ImageView) view.findViewById(R.id.imgView);

            //Build settings icon
            TextDrawable td = new TextDrawable(context);

            td.setText("u");
            td.setTextColor(CobraAppLib.getInstance(context).getAppConfig().getPrimaryColor());

            CobraAppLib cl = CobraAppLib.getInstance(null);
            td.setTypeface(cl.getAppIconsFont());

            imgView.setImageDrawable(td);

            //Set text color
            txtInfo = (TextView) view.findViewById(R.id.txtInfo);
            txtInfo.setTextColor(CobraAppLib.getInstance(context).getAppConfig().getPrimaryColor());

            updateWidgetView(context);
        }
        return view;
    }

    /**
     * No preferred size or title is offered; both return null.
     */
    @Override public Point getPreferredSize() {
        return null;
    }

    @Override public String getTitle() {
        return null;
    }
}
