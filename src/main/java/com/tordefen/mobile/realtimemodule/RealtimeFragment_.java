/*
 * Extends RealtimeFragment to bind its speed views and route dialog calls onto the main thread.
 * onCreate registers this object with its own OnViewChangedNotifier and fetches the CobraAppLib
 * instance before the parent's onCreate runs. onViewCreated fires the notifier, whose callback
 * onViewChanged looks up the speed container and the two speed text views and then calls
 * afterViews. onDestroyView clears those references, and FragmentBuilder_ creates instances with
 * their arguments set.
 */
package com.tordefen.mobile.realtimemodule;

import android.os.Bundle;
import android.os.Looper;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RealtimeFragment_
    extends RealtimeFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registrations made in init_ and in the parent's onCreate go to this instance's notifier;
        // the earlier global notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast to the caller's expected type; a mismatch with the layout shows up as a
        // ClassCastException where the result is assigned.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No fallback inflation: if the parent returns null, contentView_ stays null, every lookup
        // in onViewChanged returns null, and all three view fields end up null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views are released so a fragment that outlives its view hierarchy does not hold it.
        contentView_ = null;
        SpeedContainer = null;
        realtimeCurrentSpeedText = null;
        realtimeCurrentSpeedUnitText = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Assigned before super.onCreate runs, so the parent's onCreate can already use appLib.
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs only after the parent's onViewCreated, so the lookups below see the finished view
        // tree.
        onViewChangedNotifier_ .notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        SpeedContainer = ((RelativeLayout) hasViews.internalFindViewById(R.id.SpeedContainer));
        realtimeCurrentSpeedText = ((TextView) hasViews.internalFindViewById(R.id.realtimeCurrentSpeedText));
        realtimeCurrentSpeedUnitText = ((TextView) hasViews.internalFindViewById(R.id.realtimeCurrentSpeedUnitText));
        // afterViews is called only after all three fields are assigned, some possibly null.
        afterViews();
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // Main-thread calls go straight to the parent; calls from any other thread are posted to
        // the UI thread with zero delay and run after this method returns.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    RealtimeFragment_.super.showProgressDialog(reqCode, message);
                }

            }
            , 0);
        }
    }

    @Override
    public void dismissDefaultProgressDialog() {
        // Same main-thread check and posting as showProgressDialog.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    RealtimeFragment_.super.dismissDefaultProgressDialog();
                }

            }
            , 0);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment dialogFragment, final String tag) {
        // Same main-thread check and posting as showProgressDialog.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialogFragment, tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    RealtimeFragment_.super.dismissDialog(dialogFragment, tag);
                }

            }
            , 0);
        }
    }

    @Override
    public void dismissDialog(final String tag) {
        // Same main-thread check and posting as showProgressDialog.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    RealtimeFragment_.super.dismissDialog(tag);
                }

            }
            , 0);
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<RealtimeFragment_.FragmentBuilder_, RealtimeFragment>
    {


        @Override
        public RealtimeFragment build() {
            // Returns the subclass, so the view binding above applies, with the builder's args
            // bundle as its arguments.
            RealtimeFragment_ fragment_ = new RealtimeFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
