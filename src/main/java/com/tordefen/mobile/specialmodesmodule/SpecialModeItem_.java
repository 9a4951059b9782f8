/*
 * Builds a SpecialModeItem view that inflates its own layout, binds its child views and wires its
 * button, with the AndroidAnnotations view-changed notifier in between. The constructor registers
 * this object as the only listener on a private notifier. onFinishInflate then inflates
 * specialmode_item into this view and fires that notifier. onViewChanged copies the child views
 * into the superclass fields, attaches modeTimerClick to the button and finally calls init. A flag
 * keeps inflation and binding to one pass.
 */
package com.tordefen.mobile.specialmodesmodule;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rey.material.widget.ProgressView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SpecialModeItem_
    extends SpecialModeItem
    implements HasViews, OnViewChangedListener
{

    /**
     * Set on the first onFinishInflate, so a later call neither adds a second copy of the layout
     * nor rebinds the fields and the click listener.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SpecialModeItem_(Context context) {
        super(context);
        init_();
    }

    /**
     * The constructor alone inflates nothing, so this calls onFinishInflate itself to have the
     * children, fields and listener ready before the view is returned.
     */
    public static SpecialModeItem build(Context context) {
        SpecialModeItem_ instance = new SpecialModeItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.specialmode_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // registerOnViewChangedListener adds to whichever notifier is current, so this instance's
        // notifier is swapped in just for that call and the previous one is put back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked: an id whose view has another type fails with ClassCastException
        // where the result is assigned, not here.
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is null when its id is missing from the inflated layout.
        modeTitle = ((TextView) hasViews.internalFindViewById(R.id.mode_title));
        modeIcon = ((TextView) hasViews.internalFindViewById(R.id.mode_icon));
        modeDecription = ((TextView) hasViews.internalFindViewById(R.id.mode_description));
        buttonText = ((Button) hasViews.internalFindViewById(R.id.button_text));
        specialmodes_progressbar_container = ((RelativeLayout) hasViews.internalFindViewById(R.id.specialmodes_progressbar_container));
        remaining_time_text = ((TextView) hasViews.internalFindViewById(R.id.remaining_time_text));
        modeProgress = ((ProgressView) hasViews.internalFindViewById(R.id.mode_progress));
        {
            // The click handler is attached only if the button exists, so a layout without it gets
            // no timer action.
            View view = hasViews.internalFindViewById(R.id.button_text);
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SpecialModeItem_.this.modeTimerClick();
                    }
                });
            }
        }
        // Runs last, after every field is assigned and the listener is set, so init can use them.
        init();
    }

}
