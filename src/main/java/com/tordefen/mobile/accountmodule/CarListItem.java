/*
 * Shows one contract's vehicle as a list row with a collapsible details panel. init(Contract)
 * fills in the name, plate, icon and four info rows. Only when appType is 1 does it also install a
 * tap handler that collapses every sibling row's panel and toggles this one. expand and collapse
 * animate the panel height over 700 ms and rotate the row's arrow. Each returns early when the
 * panel is already in its target state, so calling collapse on closed rows does nothing.
 */
package com.tordefen.mobile.accountmodule;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;

public class CarListItem extends LinearLayout {
    /**
     * Set only by init(Contract); the three view-style constructors leave it null.
     */
    CobraAppLib appLib;

    public CarListItem(Context context) {
        super(context);
        init();
    }

    public CarListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CarListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CarListItem(Context context, Contract c) {
        super(context);
        init(c);
    }

    /**
     * Inflates the row layout only and binds no data.
     */
    public void init() {
        inflate(getContext(), R.layout.car_list_item, this);
    }

    public void init(Contract c) {
        this.appLib = CobraAppLib.getInstance(null);
        // The name text joins maker, model and color with spaces; for example maker A, model B and
        // color red give "A B red".
        inflate(getContext(), R.layout.car_list_item, this);
        ((TextView) findViewById(R.id.car_name)).setText(c.asset.maker + " " + c.asset.model + " " + c.asset.color);
        ((TextView) findViewById(R.id.plate_number)).setText(c.asset.plateNumber);
        this.appLib.applyAppFontToTextView((TextView) findViewById(R.id.car_name));
        ((TextView) findViewById(R.id.plate_number)).setTypeface(this.appLib.getAppFont());
        ((TextView) findViewById(R.id.arrow)).setTypeface(this.appLib.getAppIconsFont());
        if (this.appLib.getAppConfig().appType == 2) {
            // INVISIBLE rather than GONE, so the arrow's space in the row is kept.
            findViewById(R.id.arrow).setVisibility(4);
        }
        if (this.appLib.getAppConfig().useCustomCarIcons) {
            ImageView image = (ImageView) findViewById(R.id.car_icon_image);
            // The icon drawable is looked up by name at runtime, using a file name derived from
            // the model.
            String file = Utils.getCarFileName(c.asset.model);
            image.setImageResource(getResources().getIdentifier(file, "drawable", getContext().getPackageName()));
        } else {
            TextView image2 = (TextView) findViewById(R.id.car_icon);
            image2.setText("d");
            image2.setTypeface(this.appLib.getAppIconsFont());
        }
        LinearLayout container = (LinearLayout) findViewById(R.id.contract_info_container);
        Resources r = getResources();
        // The contract number uses the analytic contract index saved in app prefs, and both dates
        // go through Utils.formatDate.
        container.addView(new InfoItem(getContext(), r.getString(R.string.label_contract_number), c.getAnalyticContractNumber(Prefs.getAppPrefs().getCurrentAnalyticContractIndex())));
        container.addView(new InfoItem(getContext(), r.getString(R.string.label_contract_type), c.contractType));
        container.addView(new InfoItem(getContext(), r.getString(R.string.label_activation_date), Utils.formatDate(c.activationDate)));
        container.addView(new InfoItem(getContext(), r.getString(R.string.label_expiration_date), Utils.formatDate(c.expirationDate)));
        // For any appType other than 1 the row gets no tap handler and stays static.
        if (this.appLib.getAppConfig().appType != 1) {
            return;
        }
        // Tapping an item collapses all siblings and toggles this item's details
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout info_container = (LinearLayout) v.findViewById(R.id.contract_info_main_container);
                LinearLayout main_container = (LinearLayout) v.getParent();
                // Every row's panel is collapsed first, this one included. A panel that was open
                // is still VISIBLE right after, because collapse hides it only when its animation
                // ends, so the check below collapses it again; a closed panel expands.
                for (int i = 0; i < main_container.getChildCount(); i++) {
                    View current = main_container.getChildAt(i);
                    CarListItem.collapse(current.findViewById(R.id.contract_info_main_container));
                }
                if (info_container.getVisibility() == 8) {
                    CarListItem.expand(info_container);
                } else {
                    CarListItem.collapse(info_container);
                }
            }
        });
    }

    public static void expand(final View v) {
        if (v.getVisibility() == 0) {
            return;
        }
        // Measures the panel to get its natural content height before the layout height is set to
        // 0 and the panel is made visible.
        v.measure(-1, -2);
        final int targetHeight = v.getMeasuredHeight();
        v.getLayoutParams().height = 0;
        v.setVisibility(0);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The height grows from 0 to the target; with a target of 300 px and an
                // interpolated time of 0.5 it is 150. At exactly 1.0 it switches to WRAP_CONTENT
                // (-2), so later content changes still resize the panel.
                v.getLayoutParams().height = interpolatedTime == 1.0f ? -2 : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(700L);
        // The decelerate factor of 2 makes the motion fast at first and slow near the end.
        a.setInterpolator(new DecelerateInterpolator(2.0f));
        v.startAnimation(a);
        // The arrow is looked up in the panel's parent, so the panel must sit directly under a
        // view that contains R.id.arrow. fillAfter keeps the arrow turned 180 degrees after the
        // animation ends.
        TextView rotation_textview = (TextView) ((View) v.getParent()).findViewById(R.id.arrow);
        RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 180.0f, rotation_textview.getWidth() / 2, rotation_textview.getHeight() / 2);
        rotateAnimation.setDuration(400L);
        rotateAnimation.setFillAfter(true);
        rotation_textview.startAnimation(rotateAnimation);
    }

    public static void collapse(final View v) {
        if (v.getVisibility() == 8) {
            return;
        }
        // The animation starts from the last measured height, so the panel must already have been
        // laid out.
        final int initialHeight = v.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1.0f) {
                    v.setVisibility(8);
                    return;
                }
                // With an initial height of 300 px and a time of 0.5, the height is 300 - 150 =
                // 150. At 1.0 the view is set GONE instead of given height 0; expand resets the
                // height to 0 the next time it opens.
                v.getLayoutParams().height = initialHeight - ((int) (initialHeight * interpolatedTime));
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(700L);
        a.setInterpolator(new DecelerateInterpolator(2.0f));
        v.startAnimation(a);
        TextView rotation_textview = (TextView) ((View) v.getParent()).findViewById(R.id.arrow);
        // Turns the arrow back from 180 to 0 degrees over 400 ms and keeps it there.
        RotateAnimation rotateAnimation = new RotateAnimation(180.0f, 0.0f, rotation_textview.getWidth() / 2, rotation_textview.getHeight() / 2);
        rotateAnimation.setDuration(400L);
        rotateAnimation.setFillAfter(true);
        rotation_textview.startAnimation(rotateAnimation);
    }
}
