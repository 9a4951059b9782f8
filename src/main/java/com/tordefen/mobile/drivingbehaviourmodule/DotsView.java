package com.tordefen.mobile.drivingbehaviourmodule;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The KPI dot row of the driving behaviour screens: the trip report's DotsView under this
 * package's name.
 */
public class DotsView extends com.tordefen.mobile.tripreportmodule.DotsView {

    public DotsView(Context context) {
        super(context);
    }

    public DotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DotsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
