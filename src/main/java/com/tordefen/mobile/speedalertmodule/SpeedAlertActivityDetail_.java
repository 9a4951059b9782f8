/*
 * Extends SpeedAlertActivityDetail to inject appLib, bind views and clicks, keep data across
 * recreation, and run saveData and deleteData off the main thread. onCreate registers the activity
 * on a private notifier, sets appLib, restores data, runs the superclass and then sets the layout.
 * Each setContentView overload fires the notifier, so onViewChanged fills the view fields, wires
 * four click handlers and calls initViews. IntentBuilder_ builds intents that start this subclass.
 */
package com.tordefen.mobile.speedalertmodule;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.AppToolbar;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SpeedAlertActivityDetail_
    extends SpeedAlertActivityDetail
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap covers init_ and super.onCreate; it is undone before setContentView, which
        // fires the instance's own notifier directly.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after super.onCreate, so the superclass's onCreate still sees
        // every view field as null.
        setContentView(R.layout.activity_speed_alert_detail);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // No null guard: before a content view is set findViewById just finds nothing and returns
        // null.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Runs before restoreSavedInstanceState_ and super.onCreate, so both find appLib set.
        appLib = CobraAppLib_.getInstance_(this);
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every overload notifies, so replacing the content view rebinds all fields and listeners
        // to the new views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        logintoolbar = ((AppToolbar) hasViews.internalFindViewById(R.id.logintoolbar));
        triangle_up = ((ImageView) hasViews.internalFindViewById(R.id.triangle_up));
        max_speed = ((TextView) hasViews.internalFindViewById(R.id.max_speed));
        triangle_down = ((ImageView) hasViews.internalFindViewById(R.id.triangle_down));
        disable_label = ((TextView) hasViews.internalFindViewById(R.id.disable_label));
        enable_switch = ((SwitchCompat) hasViews.internalFindViewById(R.id.enable_switch));
        enable_label = ((TextView) hasViews.internalFindViewById(R.id.enable_label));
        // hr is kept as a plain View and is not cast.
        hr = hasViews.internalFindViewById(R.id.hr);
        speed_alert_delete = ((TextView) hasViews.internalFindViewById(R.id.speed_alert_delete));
        speed_alert_save = ((TextView) hasViews.internalFindViewById(R.id.speed_alert_save));
        {
            // Each handler is attached only when its view is found; a missing id is skipped, not
            // reported.
            View view = hasViews.internalFindViewById(R.id.triangle_up);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SpeedAlertActivityDetail_.this.triangle_upClicked();
                    }
                });
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.triangle_down);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SpeedAlertActivityDetail_.this.triangle_downClicked();
                    }
                });
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.speed_alert_delete);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SpeedAlertActivityDetail_.this.speed_alert_deleteClicked();
                    }
                });
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.speed_alert_save);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SpeedAlertActivityDetail_.this.speed_alert_saveClicked();
                    }
                });
            }
        }
        // Runs after the fields and listeners are in place; data has already been restored during
        // onCreate.
        initViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key "data", which restoreSavedInstanceState_ reads back.
        outState.putSerializable("data", data);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // On a first launch there is no bundle, and data is left unchanged.
        if (savedInstanceState == null) {
            return ;
        }
        // Restored before super.onCreate, so the superclass onCreate already sees the saved alert.
        data = ((SpeedAlert) savedInstanceState.getSerializable("data"));
    }

    @Override
    protected void saveData() {
        // Returns at once to the caller, such as the save click; the superclass body runs on a
        // background executor thread with no delay, and any failure goes to the default
        // uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    SpeedAlertActivityDetail_.super.saveData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void deleteData() {
        // Same handoff as saveData: the delete runs on a background executor thread and the caller
        // does not wait for it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    SpeedAlertActivityDetail_.super.deleteData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            // The intent targets this subclass, so the started activity gets the bindings and
            // background handling above.
            super(context, SpeedAlertActivityDetail_.class);
        }

    }

}
