/*
 * Draws a horizontal progress bar from two TextViews in a RelativeLayout. A full-size track in the
 * security progress colour is added first, and a bar in the app's primary colour sits on top of
 * it; setProgress sets the bar's width as a percentage of this layout's width.
 */
package com.tordefen.mobile.securitymodule;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;

public class HProgressBar extends RelativeLayout {
    private TextView bar;
    private Context ctx;
    /**
     * Obtained with a null context while the field initialiser runs, before initViews reads the
     * primary colour from it.
     */
    private CobraAppLib appLib = CobraAppLib.getInstance(null);

    public HProgressBar(Context context) {
        super(context);
        ctx = context;
        initViews();
    }

    public HProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        initViews();
    }

    public HProgressBar(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        ctx = context;
        initViews();
    }

    public void initViews() {
        Log.d("HProgressBar", "initView");

        TextView currentProgress = new TextView(ctx);
        currentProgress.setBackgroundColor(getResources().getColor(R.color.security_bg_progressbar));
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        currentProgress.setLayoutParams(layoutParams);
        addView(currentProgress);

        bar = new TextView(ctx);
        // Starts at zero width so nothing shows until setProgress is called.
        layoutParams = new ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);

        bar.setLayoutParams(layoutParams);
        bar.setBackgroundColor(appLib.getAppConfig().getPrimaryColor());
        addView(bar);

    }

    public void setProgress(double progress) {
        ViewGroup.LayoutParams layoutParams = bar.getLayoutParams();
        // Other values are scaled and truncated: width 300 at progress 33.3 gives 99.9, so 99.
        // Before layout getWidth is 0, which leaves the bar empty.
        if (progress == 100)
            layoutParams.width = getWidth();
        else
            layoutParams.width = (int) (getWidth() / 100.0 * progress);
        bar.setLayoutParams(layoutParams);
    }
}
