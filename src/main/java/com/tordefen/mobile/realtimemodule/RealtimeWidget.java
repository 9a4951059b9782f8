/*
 * Provides a dashboard widget for the realtime screen, building its view once and reusing it. The
 * first call to getView inflates realtime_widget_layout. It gives an icon drawable and a text icon
 * the configured primary color and the app icon font. Later calls return the same view. The title
 * is read from the app's static context.
 */
package com.tordefen.mobile.realtimemodule;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;

public class RealtimeWidget implements UIWidget {

    /**
     * Cached root view; null until the first getView, after which the context and size arguments
     * of later calls are ignored.
     */
    private View view;
    private ImageView imgView;


    public RealtimeWidget() {
    }


    @Override
    public void updateWidgetView(Context ctx) {
        if (view != null && ctx == null) {
        }
    }


    @Override
    public String getTitle() {
        return CobraAppLib.context.getString(R.string.title_activity_realtime);
    }

    @Override
    public View getView(Context ctx, int pref_width, int pref_height) {
        if (view == null) {

            LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so layout_ attributes on the layout's root are not
            // applied here.
            view = inflater.inflate(R.layout.realtime_widget_layout, null);
            view.setBackgroundColor(Color.WHITE);
            imgView = (ImageView) view.findViewById(R.id.imgView);
            TextDrawable textDrawable = new TextDrawable(ctx);
            textDrawable.setText("e");
            textDrawable.setTextColor(CobraAppLib_.getInstance_(ctx).getAppConfig().getPrimaryColor());
            Typeface custom_font = CobraAppLib_.getInstance_(ctx).getAppIconsFont();
            textDrawable.setTypeface(custom_font);
            imgView.setImageDrawable(textDrawable);

            // The text icon gets the same primary color and icon font as the drawable above.
            TextView smw_icon = (TextView) view.findViewById(R.id.realtime_calendar_icon);
            smw_icon.setTextColor(CobraAppLib_.getInstance_(ctx).getAppConfig().getPrimaryColor());
            smw_icon.setTypeface(custom_font);
            updateWidgetView(ctx);
        }
        return view;
    }
}
