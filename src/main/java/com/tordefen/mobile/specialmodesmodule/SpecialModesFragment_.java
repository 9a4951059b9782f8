/*
 * Extends SpecialModesFragment to inject appLib, bind its views, add its menu and route some calls
 * onto fixed threads. onCreate registers the fragment on a private notifier. onCreateView supplies
 * the root view and onViewCreated fires the notifier, so onViewChanged fills modesList and
 * update_date and runs initializeViews. Dialog and alert methods are moved to the main thread
 * through UiThreadExecutor, while reloadData runs on BackgroundExecutor. onDestroyView clears the
 * view references, so lookups between view lifetimes return null.
 */
package com.tordefen.mobile.specialmodesmodule;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SpecialModesFragment_
    extends SpecialModesFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Root view used for lookups; it is null before onCreateView and after onDestroyView.
     */
    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes the registration inside init_ land on this fragment's notifier; the
        // previous notifier comes back only after super.onCreate has run.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookups made before the view exists or after it is destroyed return null instead of
        // throwing.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass wins; fragment_special_modes is inflated only when it returns
        // null, and it is not attached to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_special_modes, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping these references stops the fragment from holding a destroyed view hierarchy
        // while it stays alive.
        contentView_ = null;
        modesList = null;
        update_date = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // appLib is assigned before super.onCreate runs, so the superclass onCreate can already
        // use it.
        appLib = CobraAppLib_.getInstance_(getActivity());
        // Without this call onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after the superclass's onViewCreated, so contentView_ is already set and the
        // lookups in onViewChanged find the views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        modesList = ((LinearLayout) hasViews.internalFindViewById(R.id.modes_list));
        update_date = ((TextView) hasViews.internalFindViewById(R.id.update_date));
        // Called only after both fields are assigned.
        initializeViews();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_special_modes, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, SpecialModesFragment>
    {


        @Override
        public SpecialModesFragment build() {
            // Creates this subclass so the bindings and thread routing apply; args are the
            // arguments gathered by FragmentBuilder.
            SpecialModesFragment_ fragment_ = new SpecialModesFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the superclass runs at once; from any other thread the call is posted
        // with no delay and returns before the dialog appears. The three methods below use the
        // same check.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    SpecialModesFragment_.super.showProgressDialog(reqCode, message);
                }
            }, 0);
        }
    }

    @Override
    public void dismissDefaultProgressDialog() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    SpecialModesFragment_.super.dismissDefaultProgressDialog();
                }
            }, 0);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment dialogFragment, final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialogFragment, tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    SpecialModesFragment_.super.dismissDialog(dialogFragment, tag);
                }
            }, 0);
        }
    }

    @Override
    public void dismissDialog(final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    SpecialModesFragment_.super.dismissDialog(tag);
                }
            }, 0);
        }
    }

    @Override
    public void onEventBackgroundThread(final SpecialModesFragment.UpdateInfobar event) {
        // Always posted, even from the main thread, so despite its name the superclass handler
        // runs on the UI thread after this returns.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SpecialModesFragment_.super.onEventBackgroundThread(event);
            }
        }, 0);
    }

    @Override
    void showAlertError(final Exception x) {
        // Always posted to the UI thread, so the alert shows after the caller returns, whatever
        // thread it came from.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SpecialModesFragment_.super.showAlertError(x);
            }
        }, 0);
    }

    @Override
    void showAlertError(final String x) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SpecialModesFragment_.super.showAlertError(x);
            }
        }, 0);
    }

    @Override
    public void reloadData(final boolean force) {
        // Returns at once; the superclass reload runs on a background executor thread, with the
        // 100 in the task meaning a 100 ms delay before it starts.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 100, "") {
            @Override
            public void execute() {
                try {
                    SpecialModesFragment_.super.reloadData(force);
                } catch (Throwable e) {
                    // A failure is handed to the default uncaught-exception handler instead of
                    // stopping at the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
