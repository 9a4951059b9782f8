package com.tordefen.mobile.devicemodule;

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
 * Supplies a small home-screen widget view with an icon glyph and an info line, both coloured with
 * the app config's primary colour. getView builds the view on its first call and caches it, so
 * later calls return the same instance and ignore their width and height. updateWidgetView
 * currently writes a fixed "not set" text.
 */
public class DeviceWidget implements UIWidget {
    private View view;
    private ImageView imgView;
    private TextView txtInfo;

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public Point getPreferredSize() {
        return null;
    }

    @Override
    public View getView(Context context, int width, int height) {
        // Built once; the context passed on the first call is the one used for inflation and
        // colours.
        if(view == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.device_widget_layout, null);
            view.setBackgroundColor(Color.WHITE);

            imgView = (ImageView) view.findViewById(R.id.deviceWidgetImgView);
            TextDrawable td = new TextDrawable(context);
            td.setText("d");
            td.setTextColor(CobraAppLib.getInstance(context).getAppConfig().getPrimaryColor());

            td.setTypeface(CobraAppLib.getInstance(context).getAppIconsFont());
            imgView.setImageDrawable(td);

            txtInfo = (TextView) view.findViewById(R.id.deviceWidgetTxtInfo);

            txtInfo.setTextColor(CobraAppLib.getInstance(context).getAppConfig().getPrimaryColor());

            // Fills in the text right after building, so the first view returned already shows
            // content.
            updateWidgetView(context);
        }
        return view;
    }

    @Override
    public void updateWidgetView(Context context) {
        // Does nothing until getView has built the view, or when no context is given.
        if(view == null || context == null) return;

        txtInfo.setText("Device: Not Set");
    }
}
