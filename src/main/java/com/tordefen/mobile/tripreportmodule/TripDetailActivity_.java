/*
 * Subclass of TripDetailActivity that injects its dependency and views and moves several parent
 * methods onto the right thread. During onCreate it installs its own view-change notifier,
 * registers itself with it and sets appLib, then runs the parent onCreate and restores the
 * previous notifier. Only afterwards is the layout set, and that fires onViewChanged, which binds
 * every view field and then calls initViews. Map drawing overrides hand the parent method to the
 * UI thread, and road loading overrides run it on a background executor. The nested builder starts
 * this subclass rather than the parent.
 */
package com.tordefen.mobile.tripreportmodule;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TripDetailActivity_ extends TripDetailActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Owned by this activity; it collects the listeners registered while it is the current
     * notifier and is notified each time the content view changes.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one, so the registration in init_ attaches
        // here; the returned notifier is put back once the parent onCreate is done.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // Runs after init_, so the parent onCreate can already use appLib, but no view field is
        // bound yet.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout after the parent onCreate means initViews always runs after the
        // parent's own setup.
        setContentView(R.layout.activity_tripdetail);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked; a wrong type at the call site fails with ClassCastException when
        // the result is assigned, and a missing id yields null.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Uses the activity as context, unlike TestActivity, which passes the application context.
        appLib = CobraAppLib_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView variant notifies, so replacing the content rebinds all fields and
        // calls initViews again.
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
        // Fields are bound in this order and initViews runs only after all of them, so it can rely
        // on every field being set, possibly to null if the layout lacks that id.
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        footer_header = ((RelativeLayout) hasViews.internalFindViewById(R.id.footer_header));
        button_car = ((FloatingActionButton) hasViews.internalFindViewById(R.id.button_car));
        trip_date = ((TextView) hasViews.internalFindViewById(R.id.trip_date));
        duration_value = ((TextView) hasViews.internalFindViewById(R.id.duration_value));
        speed_value = ((TextView) hasViews.internalFindViewById(R.id.speed_value));
        distance_value = ((TextView) hasViews.internalFindViewById(R.id.distance_value));
        average_speed_value = ((TextView) hasViews.internalFindViewById(R.id.average_speed_value));
        start_address = ((TextView) hasViews.internalFindViewById(R.id.start_address));
        start_time = ((TextView) hasViews.internalFindViewById(R.id.start_time));
        stop_address = ((TextView) hasViews.internalFindViewById(R.id.stop_address));
        stop_time = ((TextView) hasViews.internalFindViewById(R.id.stop_time));
        duration_label = ((TextView) hasViews.internalFindViewById(R.id.duration_label));
        speed_separator = hasViews.internalFindViewById(R.id.speed_separator);
        speed_layout = ((LinearLayout) hasViews.internalFindViewById(R.id.speed_layout));
        speed_label = ((TextView) hasViews.internalFindViewById(R.id.speed_label));
        distance_label = ((TextView) hasViews.internalFindViewById(R.id.distance_label));
        average_speed_label = ((TextView) hasViews.internalFindViewById(R.id.average_speed_label));
        kpi_label = ((TextView) hasViews.internalFindViewById(R.id.kpi_label));
        kpi_score = ((TextView) hasViews.internalFindViewById(R.id.kpi_score));
        speed_icon = ((ImageView) hasViews.internalFindViewById(R.id.speed_icon));
        kpi_image = ((TextView) hasViews.internalFindViewById(R.id.kpi_image));
        flag_icon = ((ImageView) hasViews.internalFindViewById(R.id.flag_icon));
        map_icon = ((ImageView) hasViews.internalFindViewById(R.id.map_icon));
        pin_icon = ((ImageView) hasViews.internalFindViewById(R.id.pin_icon));
        clock_icon = ((ImageView) hasViews.internalFindViewById(R.id.clock_icon));
        btEventMap = ((Button) hasViews.internalFindViewById(R.id.btEventMap));
        initViews();
    }

    @Override
    public void configureMapEvents() {
        // Hands the parent implementation to the UI thread with no delay and an empty id; the
        // caller returns without waiting for it to run.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // The qualified super call reaches the parent method directly, so it does not come
                // back into this override and dispatch again.
                TripDetailActivity_.super.configureMapEvents();
            }

        }
        , 0);
    }

    @Override
    public void drawMapEvents() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TripDetailActivity_.super.drawMapEvents();
            }

        }
        , 0);
    }

    @Override
    public void drawRoadsLines(final boolean isIncompleteTrip) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TripDetailActivity_.super.drawRoadsLines(isIncompleteTrip);
            }

        }
        , 0);
    }

    @Override
    public void drawRoadsLinesSnapped(final ArrayList<String>tripPathSnapped, final boolean isIncompleteTrip) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TripDetailActivity_.super.drawRoadsLinesSnapped(tripPathSnapped, isIncompleteTrip);
            }

        }
        , 0);
    }

    @Override
    public void loadTripRoads() {
        // Runs the parent loader on a background thread with empty id and serial strings and no
        // delay; the caller does not wait.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                // Any Throwable from the parent loader is handed to the thread's default
                // uncaught-exception handler, not left inside the executor.
                try {
                    TripDetailActivity_.super.loadTripRoads();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Same background dispatch as loadTripRoads, for the snapped variant.
     */
    @Override
    public void loadTripRoadsSnapped() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    TripDetailActivity_.super.loadTripRoadsSnapped();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds an intent aimed at this subclass, so the started activity goes through the injection
     * above.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<TripDetailActivity_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            super(context, TripDetailActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // With an Activity context the result comes back to that activity under requestCode.
            // Otherwise the activity is started plainly, so requestCode is ignored and no result
            // is delivered.
            if (context instanceof Activity) {
                Activity activity = ((Activity) context);
                ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            // The returned starter wraps the same context for follow-up calls after the launch.
            return new PostActivityStarter(context);
        }

    }

}
