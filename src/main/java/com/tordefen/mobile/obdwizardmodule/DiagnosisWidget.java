package com.tordefen.mobile.obdwizardmodule;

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
 * A dashboard widget that builds its view once, on the first getView call, and returns that same
 * view on every later call. The view is a white card with an icon-font glyph and a label, both in
 * the app primary color. updateWidgetView fills the label, and only after the view exists.
 */
public class DiagnosisWidget implements UIWidget {

    private View view;
    private TextView txtInfo;
    private ImageView imgView;


    @Override
    public void updateWidgetView(Context context) {
        if (view == null || context == null)
            return;

        // The text is a fixed literal, not a string resource.
        txtInfo.setText("Perform diagnosis");
    }

    @Override
    public String getTitle() {
        return CobraAppLib.context.getString(R.string.diag_title);
    }

    @Override
    public View getView(Context context, int desiredWidth, int desiredHeight) {
        // Later calls return the cached view built with the first context, whatever width and
        // height they pass.
        if (view == null) {

            // Inflating with a null root means the layout_ attributes on the XML root are not
            // applied.
            view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.obdwizard_widget_layout, null);
            view.setBackgroundColor(Color.WHITE);


            imgView = (ImageView) view.findViewById(R.id.imgView);
            TextDrawable td = new TextDrawable(context);
            td.setText("u");
            td.setTextColor(CobraAppLib.getInstance(context).getAppConfig().getPrimaryColor());
            td.setTypeface(CobraAppLib.getInstance(null).getAppIconsFont());
            imgView.setImageDrawable(td);

            txtInfo = (TextView) view.findViewById(R.id.txtInfo);
            txtInfo.setTextColor(CobraAppLib.getInstance(context).getAppConfig().getPrimaryColor());

            // Fills the label right away, so the first view returned is already complete.
            updateWidgetView(context);
        }

        return view;
    }

    @Override
    public Point getPreferredSize() {
        return null;
    }

}
