/*
 * Extends MainFragment with view binding, click wiring, handling of the info menu item, and thread
 * routing for dialog and reload calls. In onCreate the fragment registers itself with its own
 * OnViewChangedNotifier. onViewCreated fires that notifier, and onViewChanged then binds the
 * layout's rows, switches and containers, wires seven click handlers and calls afterViews. Dialog
 * methods run on the main thread, either directly or posted from other threads, while reloadData
 * always runs its base version on a background executor after a delay. onDestroyView clears each
 * widget field that onViewChanged binds, and FragmentBuilder_ creates this subclass with the
 * builder's argument bundle.
 */
package com.tordefen.mobile.settingsmodule;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MainFragment_
    extends MainFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * This instance's notifier. init_ registers the fragment on it while it is the current one,
     * and onViewCreated triggers it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root of the inflated layout. It is null before onCreateView and after onDestroyView, and
     * internalFindViewById then returns null.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap also wraps super.onCreate, so any listener registered during it attaches to
        // this fragment's notifier. The old notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public<T extends View> T internalFindViewById(int id) {
        // Returns null when there is no view yet or the id is not in the layout, so callers must
        // null-check.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Falls back to fragment_main only when the base class supplies no view. attachToRoot
            // is false because the fragment manager attaches the view itself.
            contentView_ = inflater.inflate(R.layout.fragment_main, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping these references lets the destroyed hierarchy be collected while the fragment
        // itself lives on, for example on the back stack.
        contentView_ = null;
        language_item = null;
        distance_and_speed_item = null;
        date_item = null;
        time_item = null;
        passcodeSwitch = null;
        settingsLayout = null;
        contractsLayout = null;
        privacyLinkView = null;
        wifiSwitch = null;
        gpsSwitch = null;
        snapToRoadSwitch = null;
        gpsContainer = null;
        wifiContainer = null;
        snapToRoadsContainer = null;
        obdSeparator = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Uses getActivity, which is available here because init_ runs from onCreate, after the
        // fragment is attached.
        appLib = com.tordefen.mobile.appframework.CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding runs after the base onViewCreated, and the notifier then calls back
        // onViewChanged on this fragment.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Receives this fragment as hasViews, so each lookup searches contentView_. A layout id bound
     * to an unexpected widget type makes its cast throw ClassCastException.
     */
    public void onViewChanged(HasViews hasViews) {
        language_item = ((LinearLayout) hasViews.internalFindViewById(R.id.language_item));
        distance_and_speed_item = ((LinearLayout) hasViews.internalFindViewById(R.id.distance_and_speed_item));
        date_item = ((LinearLayout) hasViews.internalFindViewById(R.id.date_item));
        time_item = ((LinearLayout) hasViews.internalFindViewById(R.id.time_item));
        passcodeSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.passcode_switch));
        settingsLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.settings_list));
        contractsLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.contracts_list));
        privacyLinkView = ((TextView) hasViews.internalFindViewById(R.id.privacy_title));
        wifiSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.wifionly_switch));
        gpsSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.nogps_switch));
        snapToRoadSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.snaptoroads_switch));
        gpsContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.gpsContainer));
        wifiContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.wifiContainer));
        snapToRoadsContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.snapToRoadsContainer));
        obdSeparator = hasViews.internalFindViewById(R.id.obdSeparator);
        // These two views are looked up only to attach click listeners and are not kept in fields,
        // so onDestroyView has nothing to clear for them.
        View view_mycobra_terms = hasViews.internalFindViewById(R.id.mycobra_terms);
        View view_google_terms = hasViews.internalFindViewById(R.id.google_terms);
        // Each row gets a listener only if it exists in the layout. A missing id leaves the field
        // null rather than throwing.
        if (language_item != null) {
            language_item.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    languageClick(view);
                }
            });
        }
        if (distance_and_speed_item != null) {
            distance_and_speed_item.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    distanceClick(view);
                }
            });
        }
        if (date_item != null) {
            date_item.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    dateClick(view);
                }
            });
        }
        if (time_item != null) {
            time_item.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    timeClick(view);
                }
            });
        }
        // The terms and privacy handlers take no argument, unlike the settings rows above, which
        // receive the clicked view.
        if (view_mycobra_terms != null) {
            view_mycobra_terms.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    cobraTermsClick();
                }
            });
        }
        if (privacyLinkView!= null) {
            privacyLinkView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    cobraPrivacyClick();
                }
            });
        }
        if (view_google_terms != null) {
            view_google_terms.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    googleTermsClick();
                }
            });
        }
        // Runs after all fields are bound and all listeners set, so afterViews can rely on them.
        afterViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId_ = item.getItemId();
        boolean result_ ;
        // The info item is consumed here and the method returns true. Every other item falls
        // through to the base class, whose result is returned unchanged.
        if (itemId_ == R.id.info_button) {
            infoButton();
            result_ = true;
        } else {
            result_ = super.onOptionsItemSelected(item);
        }
        return result_;
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // Main-thread callers run the base method at once. Others post it to the main looper with
        // zero delay and return before it runs. The three dismiss overrides follow the same rule.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            String tag_ = "";
            UiThreadExecutor.runTask(tag_, new Runnable() {
                @Override
                public void run() {
                    MainFragment_.super.showProgressDialog(reqCode, message);
                }
            }
            , 0);
        }
    }

    @Override
    public void dismissDefaultProgressDialog() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();
        } else {
            String tag_ = "";
            UiThreadExecutor.runTask(tag_, new Runnable() {
                @Override
                public void run() {
                    MainFragment_.super.dismissDefaultProgressDialog();
                }
            }
            , 0);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment dialogFragment, final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialogFragment, tag);
        } else {
            String tag_ = "";
            UiThreadExecutor.runTask(tag_, new Runnable() {
                @Override
                public void run() {
                    MainFragment_.super.dismissDialog(dialogFragment, tag);
                }
            }
            , 0);
        }
    }

    @Override
    public void dismissDialog(final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(tag);
        } else {
            String tag_ = "";
            UiThreadExecutor.runTask(tag_, new Runnable() {
                @Override
                public void run() {
                    MainFragment_.super.dismissDialog(tag);
                }
            }
            , 0);
        }
    }

    @Override
    public void reloadData() {
        String tag_ = "";
        // The base reload runs on a background thread after 1000 ms, so the caller returns
        // immediately. View changes it makes should use the main-thread overrides above.
        long delay_ = 1000;
        final BackgroundExecutor.Task task_ = new BackgroundExecutor.Task(tag_, delay_, "") {


            @Override
            public void execute() {
                try {
                    MainFragment_.super.reloadData();
                } catch (Throwable e) {
                    // Throwables from the base reload go to the default uncaught-exception handler
                    // together with the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        ;
        BackgroundExecutor.execute(task_);
    }

    /**
     * A static helper to build the MainFragment instances with the required arguments.
     * 
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<MainFragment_.FragmentBuilder_, MainFragment>
    {


        @Override
        public MainFragment build() {
            // Creates the subclass so that the bindings, listeners and thread routing above are in
            // effect. args is the bundle collected by the builder.
            MainFragment_ fragment_ = new MainFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
