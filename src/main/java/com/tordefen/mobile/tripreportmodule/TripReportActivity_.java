/*
 * Subclass of TripReportActivity that injects appLib and views and dispatches trip and customer
 * loading onto threads. onCreate uses the same order as the detail screen: it installs its own
 * notifier, registers itself, sets appLib, runs the parent onCreate and restores the notifier,
 * then sets the layout. That fires onViewChanged, which binds the month header, calendar, list,
 * toolbar and message views. It also attaches click listeners for the month views and finally
 * calls initViews. Trip loading runs in the background under the serial "loadTrips", customer info
 * under "workerThread", and loadTrips itself on the UI thread.
 */
package com.tordefen.mobile.tripreportmodule;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.Date;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TripReportActivity_
    extends TripReportActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier current so the registration in init_ attaches to it; the
        // previous notifier is restored after the parent onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set last, so onViewChanged and initViews run only after the parent
        // onCreate has finished.
        setContentView(R.layout.activity_tripreport);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(this);
    }

    /**
     * Each setContentView variant notifies, so any content replacement rebinds the fields and
     * reattaches the listeners.
     */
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
        current_month = ((android.widget.TextView) hasViews.internalFindViewById(R.id.current_month));
        current_month_arrow = ((ImageView) hasViews.internalFindViewById(R.id.current_month_arrow));
        calendar = ((MaterialCalendarView) hasViews.internalFindViewById(R.id.calendar));
        list = ((ListView) hasViews.internalFindViewById(R.id.list));
        current_month_container = ((RelativeLayout) hasViews.internalFindViewById(R.id.current_month_container));
        logintoolbar = ((AppToolbar) hasViews.internalFindViewById(R.id.logintoolbar));
        calendar_icon = ((ImageView) hasViews.internalFindViewById(R.id.calendar_icon));
        txtNoTripMessage = ((TextView) hasViews.internalFindViewById(R.id.txtNoTripMessage));
        // A listener is attached only when the layout holds that view; if the id is missing, the
        // matching click handler is never wired.
        if (current_month!= null) {
            current_month.setOnClickListener(new android.view.View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    // Forwards to the parent's handler and drops the clicked view.
                    TripReportActivity_.this.current_monthClicked();
                }

            });
        }
        if (current_month_arrow!= null) {
            current_month_arrow.setOnClickListener(new android.view.View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    TripReportActivity_.this.current_month_arrowClicked();
                }

            });
        }
        // The container, the month text and the arrow each forward to their own parent handler.
        if (current_month_container!= null) {
            current_month_container.setOnClickListener(new android.view.View.OnClickListener() {


                @Override
                public void onClick(android.view.View view) {
                    TripReportActivity_.this.current_month_containerClicked();
                }

            });
        }
        // Runs after the fields and listeners are in place, so the parent sees fully bound views.
        initViews();
    }

    /**
     * Package-private like the parent method; the parent implementation is handed to the UI thread
     * with no delay, and the caller does not wait for it.
     */
    @Override
    void loadTrips(final Integer lastTripId, final Date fromDate) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TripReportActivity_.super.loadTrips(lastTripId, fromDate);
            }

        }
        , 0);
    }

    @Override
    public void loadCustomerInfos() {
        // Tasks sharing the serial "workerThread" run one at a time in submission order. A
        // Throwable is passed to the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "workerThread") {


            @Override
            public void execute() {
                try {
                    TripReportActivity_.super.loadCustomerInfos();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void backgroundLoadTrips(final Integer lastTripId, final Date fromDate) {
        // The serial "loadTrips" queues repeated loads so they run one after another. It differs
        // from "workerThread", so trip and customer loading can run at the same time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "loadTrips") {


            @Override
            public void execute() {
                try {
                    TripReportActivity_.super.backgroundLoadTrips(lastTripId, fromDate);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds an intent for this subclass and keeps the base builder's start behavior unchanged.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<TripReportActivity_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            super(context, TripReportActivity_.class);
        }

    }

}
