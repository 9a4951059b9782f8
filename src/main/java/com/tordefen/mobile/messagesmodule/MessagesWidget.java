/*
 * Builds a small dashboard tile for messages: a view with the primary-color background, an
 * icon-font glyph and one line of text. getView inflates and styles the view on its first call and
 * caches it along with its two child views; later calls return that same view. updateWidgetView
 * writes only to the cached text view, so it does nothing until getView has run.
 */
package com.tordefen.mobile.messagesmodule;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;

public class MessagesWidget implements UIWidget {
    private View view;
    private TextView txtInfo;
    private ImageView imgView;

    @Override
    public void updateWidgetView(Context ctx) {
        // Also returns early when ctx is null, although ctx is not used past this check.
        if (view == null || ctx == null) {
            return;
        }

        // Shows a fixed message.
        txtInfo.setText("Messages: Not Set");
    }

    @Override
    public View getView(Context ctx, int x, int y) {
        // The x and y arguments are not used, and the context of the first call alone sets the
        // colors and font of the cached view.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the root's layout parameters from the XML are not
            // applied here; the caller's container decides them.
            view = inflater.inflate(R.layout.widget_layout, null);
            view.setBackgroundColor(CobraAppLib.getInstance(ctx).getAppConfig().getPrimaryColor());

            imgView = (ImageView) view.findViewById(R.id.imgView);
            TextDrawable iconMessages = new TextDrawable(ctx);
            iconMessages.setText("v");
            iconMessages.setTextColor(CobraAppLib.getInstance(ctx).getAppConfig().getPrimaryTextColor());
            // The icon typeface is loaded from the appicons.ttf asset on each first build of a
            // widget's view.
            Typeface tfAppIcons = Typeface.createFromAsset(ctx.getAssets(), "appicons.ttf");
            iconMessages.setTypeface(tfAppIcons);
            imgView.setImageDrawable(iconMessages);

            txtInfo = (TextView) view.findViewById(R.id.txtInfo);
            txtInfo.setTextColor(CobraAppLib.getInstance(ctx).getAppConfig().getPrimaryTextColor());
            // Fills the text at once, so the first view returned already shows the message line.
            updateWidgetView(ctx);
        }

        return view;
    }

    @Override
    public Point getPreferredSize() {
        // Both the preferred size and the title are reported as null.
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }
}
