/*
 * Extends GeoFenceActivity with view lookup, click wiring and thread dispatch through the
 * AndroidAnnotations runtime. In onCreate the instance registers with its own notifier, injects
 * appLib, runs the base onCreate and then sets the activity_geofence layout. Each setContentView
 * overload fires the notifier, which calls onViewChanged to bind views, hook up the add button and
 * call initViews. Dialog and view updates are sent to the main thread, while querying, saving and
 * loading configurations run as background tasks, so their callers return before that work has
 * finished.
 */
package com.tordefen.mobile.geofencemodule;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.cobraserverlibrary.models.GeoFence;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GeoFenceActivity_
    extends GeoFenceActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listeners registered in init_, and each setContentView overload fires it, so
     * onViewChanged runs again on every layout change.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static current notifier is swapped for this instance's notifier so the registration
        // in init_ lands here, and the previous one is put back afterwards so later registrations
        // elsewhere are not caught by this activity.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout here fires onViewChanged, which binds the view fields and then calls
        // initViews.
        setContentView(R.layout.activity_geofence);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast to whatever type the caller assigns to; it yields null when the id is not
        // in the current layout, and a mismatched view type fails with ClassCastException at the
        // assignment.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // appLib is injected before super.onCreate runs, so the base onCreate can already use it.
        appLib = CobraAppLib_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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
        container = ((RelativeLayout) hasViews.internalFindViewById(R.id.container));
        toolbar = ((AppToolbar) hasViews.internalFindViewById(R.id.toolbar));
        empty_message = ((TextView) hasViews.internalFindViewById(R.id.empty_message));
        list = ((AbsListView) hasViews.internalFindViewById(R.id.list));
        empty_icon = ((ImageView) hasViews.internalFindViewById(R.id.empty_icon));
        addgeofence = ((FloatingActionButton) hasViews.internalFindViewById(R.id.addgeofence));
        geofenceLoadingContainer = ((FrameLayout) hasViews.internalFindViewById(R.id.geofenceLoadingContainer));
        // The click handler is attached only when the layout contains the button, so a layout
        // without it does not throw here.
        if (addgeofence!= null) {
            addgeofence.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GeoFenceActivity_.this.addgeofenceClicked();
                }

            }
            );
        }
        // Called only after every field above is assigned, so initViews sees the bound views, or
        // null for any absent from the layout.
        this.initViews();
    }

    @Override
    public void showProgressDialog() {
        // On the main thread the base method runs at once, while from any other thread it is
        // posted to the main thread with no delay and this call returns before the dialog changes.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    GeoFenceActivity_.super.showProgressDialog();
                }
            }
            , 0L);
        }
    }

    @Override
    public void showProgressDialog(final int messageId) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(messageId);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    GeoFenceActivity_.super.showProgressDialog(messageId);
                }
            }
            , 0L);
        }
    }

    @Override
    public void hideProgressDialog() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.hideProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    GeoFenceActivity_.super.hideProgressDialog();
                }
            }
            , 0L);
        }
    }

    @Override
    protected void markGeoFenceAsCurrent(final GeoFence geofence) {
        // Posted to the main thread even when already called from it, so the base method runs
        // after the current message finishes rather than inline.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GeoFenceActivity_.super.markGeoFenceAsCurrent(geofence);
            }
        }
        , 0L);
    }

    @Override
    protected void completeViews() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GeoFenceActivity_.super.completeViews();
            }
        }
        , 0L);
    }

    @Override
    public void queryData() {
        // The base query runs on a background thread, and any Throwable is handed to the default
        // uncaught exception handler rather than lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    GeoFenceActivity_.super.queryData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void saveGeoFence(final GeoFence geoFence, final boolean activate) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    GeoFenceActivity_.super.saveGeoFence(geoFence, activate);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void loadConfigurations(final boolean reloadContracts) {
        // Queued with a 1000 ms delay, so configurations load on a background thread about one
        // second after this call returns.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {


            @Override
            public void execute() {
                try {
                    GeoFenceActivity_.super.loadConfigurations(reloadContracts);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Returns a builder whose intent targets GeoFenceActivity_, so the started activity gets the
     * view binding and thread dispatch above rather than the bare base class.
     */
    public static GeoFenceActivity_.IntentBuilder_ intent(Context context) {
        return new GeoFenceActivity_.IntentBuilder_(context);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<GeoFenceActivity_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            super(context, GeoFenceActivity_.class);
        }

    }

}
