/*
 * Builds list rows from an array of MenuItem. Each row shows the item's title, its icon view in
 * the left box and its accessory view in the right box, and the title gets the app font from
 * CobraAppLib. A row passed in as convertView is reused, so each bind empties both boxes before
 * filling them.
 */
package com.tordefen.mobile.navigationmodule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.ui.MenuItem;

public class MenuAdapter extends ArrayAdapter<MenuItem> {
    public MenuAdapter(@NonNull Context context, int resource, MenuItem[] menuItems) {
        super(context, resource, menuItems);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Inflates R.layout.menu_item only when no reused row is given; otherwise the old row's
        // views are kept and overwritten below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.menu_item, null);
        }

        MenuItem menuItem = getItem(position);
        TextView txtMenuTitle = convertView.findViewById(R.id.txtMenuTitle);
        FrameLayout leftContainer = convertView.findViewById(R.id.leftViewContainer);

        txtMenuTitle.setText(menuItem .getTitle());

        // add icon in the left box
        leftContainer.removeAllViews();
        // The MenuItem supplies the view object itself, and a View can have only one parent. So
        // the view's current parent is emptied before the view is added here, because adding a
        // view that still has a parent throws.
        View lView = menuItem.getIcon();
        if (lView != null) {
            ViewGroup vieParent = (ViewGroup)lView.getParent();
            if (vieParent != null) {
                vieParent.removeAllViews();
            }
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            leftContainer.addView(lView, layoutParams);
        }

        //  add accessory in the right box
        FrameLayout rightContainer = convertView.findViewById(R.id.RightViewContainer);
        // Emptied so that a reused row does not keep the previous item's accessory. The accessory
        // keeps its own size (wrap content), while the icon fills its box.
        rightContainer.removeAllViews();
        View rView =menuItem.getAccessory();
        if (rView != null) {
            ViewGroup vieParent = (ViewGroup)rView.getParent();
            if (vieParent != null) {
                vieParent.removeAllViews();
            }
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            rightContainer.addView(rView, layoutParams);
        }

        // The font is applied on every bind, so reused rows also get it.
        CobraAppLib cobraAppLib = CobraAppLib.getInstance(getContext());
        cobraAppLib.applyAppFontToTextView(txtMenuTitle);
        return convertView;
    }
}
