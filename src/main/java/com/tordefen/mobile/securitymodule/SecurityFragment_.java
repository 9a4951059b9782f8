/*
 * Extends SecurityFragment with view binding, click and switch wiring, an options menu, and thread
 * routing for its dialog, view-update and command methods. During onCreate the fragment registers
 * itself with its own OnViewChangedNotifier. When onViewCreated fires that notifier, onViewChanged
 * looks up each widget in the inflated layout, attaches listeners and finally calls prepareView.
 * Dialog calls and updateView run at once on the main thread and are posted to it from any other
 * thread. reloadData and the three send…Command methods always run their base versions on a
 * background executor. onDestroyView clears every widget field that onViewChanged binds, and
 * FragmentBuilder_ builds this subclass, not the base class, and attaches its argument bundle.
 */
package com.tordefen.mobile.securitymodule;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.rey.material.widget.ProgressView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SecurityFragment_
    extends SecurityFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Notifier private to this instance. onCreate makes it the current one while init_ registers
     * this fragment as its listener, and onViewCreated fires it to start view binding.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view from onCreateView. internalFindViewById searches only inside it, and it is null
     * before the view is created and again after onDestroyView.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier the current one and keeps the old one. The swap wraps
        // init_ and super.onCreate, so the registration in init_ and any made during
        // super.onCreate attach here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restores the previous notifier so that registrations by objects created later do not
        // land on this fragment's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Returns null when no view exists yet or the id is absent from the layout, which is why
     * onViewChanged null-checks before attaching listeners.
     */
    public<T extends View> T internalFindViewById(int id) {
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // A view returned by the base class wins. fragment_security is inflated only when the base
        // returns null, with attachToRoot false because the fragment manager adds the view to
        // container itself.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_security, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment can outlive its view, for example on the back stack. Dropping these
        // references lets the old hierarchy be garbage collected, and code running before the next
        // onViewChanged sees null fields.
        contentView_ = null;
        security_logintoolbar = null;
        engineSwitch = null;
        engineIcon = null;
        engineDisableText = null;
        disarm_progress = null;
        disarm_button = null;
        disarm_remaining_time_text = null;
        disarm_progressbar_container = null;
        disarmIcon = null;
        dissuasionIcon = null;
        dissuasion_button = null;
        engineContainer = null;
        disarmContainer = null;
        dissuasionContainer = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Uses getActivity, which is non-null here because init_ runs from onCreate, after the
        // fragment is attached.
        appLib = com.tordefen.mobile.appframework.CobraAppLib_.getInstance_(getActivity());
        // Without this the fragment manager would not call onCreateOptionsMenu below, and
        // menu_security would not be shown.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base onViewCreated, so binding happens only once the base class has done
        // its own view setup. The notifier then calls onViewChanged on this fragment.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Receives this fragment as hasViews, so every lookup searches contentView_. If a layout id
     * points at a different widget type, the cast throws ClassCastException.
     */
    public void onViewChanged(HasViews hasViews) {
        security_logintoolbar = ((AppToolbar) hasViews.internalFindViewById(R.id.security_logintoolbar));
        engineSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.engineSwitch));
        engineIcon = ((TextView) hasViews.internalFindViewById(R.id.engineIcon));
        engineDisableText = ((TextView) hasViews.internalFindViewById(R.id.engineDisableText));
        disarm_progress = ((ProgressView) hasViews.internalFindViewById(R.id.disarm_progress));
        disarm_button = ((Button) hasViews.internalFindViewById(R.id.disarm_button));
        disarm_remaining_time_text = ((TextView) hasViews.internalFindViewById(R.id.disarm_remaining_time_text));
        disarm_progressbar_container = ((RelativeLayout) hasViews.internalFindViewById(R.id.disarm_progressbar_container));
        disarmIcon = ((TextView) hasViews.internalFindViewById(R.id.disarmIcon));
        dissuasionIcon = ((TextView) hasViews.internalFindViewById(R.id.dissuasionIcon));
        dissuasion_button = ((Button) hasViews.internalFindViewById(R.id.dissuasion_button));
        engineContainer = ((RelativeLayout) hasViews.internalFindViewById(R.id.engineContainer));
        disarmContainer = ((RelativeLayout) hasViews.internalFindViewById(R.id.disarmContainer));
        dissuasionContainer = ((RelativeLayout) hasViews.internalFindViewById(R.id.dissuasionContainer));
        // Each listener is attached only when its widget was found, so a layout lacking an id
        // leaves that field null instead of throwing.
        if (disarm_button != null) {
            disarm_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    systemdisarmClicked();
                }
            });
        }
        if (dissuasion_button != null) {
            dissuasion_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    dissuasionClicked();
                }
            });
        }
        if (engineSwitch!= null) {
            // The checked-change listener also fires when code calls setChecked, not only on user
            // taps, so engineCheckedChanged sees programmatic changes too.
            engineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    engineCheckedChanged(buttonView, isChecked);
                }
            });
        }
        // Called last, after every field is bound and every listener set, so prepareView can rely
        // on both.
        prepareView();
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_security, menu);
        // Stored for the base class after inflation. findItem returns null if menu_security has no
        // such id.
        refreshMenuItem = menu.findItem(R.id.security_reloadMenu);
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the base method runs synchronously. From any other thread it is
        // posted to the main looper with zero delay, and the caller returns before it runs. The
        // dismiss and updateView overrides below follow the same split.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            String tag_ = "";
            UiThreadExecutor.runTask(tag_, new Runnable() {
                @Override
                public void run() {
                    SecurityFragment_.super.showProgressDialog(reqCode, message);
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
                    SecurityFragment_.super.dismissDefaultProgressDialog();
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
                    SecurityFragment_.super.dismissDialog(dialogFragment, tag);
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
                    SecurityFragment_.super.dismissDialog(tag);
                }
            }
            , 0);
        }
    }

    /**
     * Code running in the background tasks below can call this to request a view update, because
     * the update itself always runs on the main thread.
     */
    @Override
    public void updateView() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.updateView();
        } else {
            String tag_ = "";
            UiThreadExecutor.runTask(tag_, new Runnable() {
                @Override
                public void run() {
                    SecurityFragment_.super.updateView();
                }
            }
            , 0);
        }
    }

    @Override
    public void reloadData() {
        String tag_ = "";
        // The base reloadData runs on a background thread after a 1000 ms delay, not on the
        // caller's thread, so this returns at once. View work it triggers should go through the
        // main-thread overrides above.
        long delay_ = 1000;
        final BackgroundExecutor.Task task_ = new BackgroundExecutor.Task(tag_, delay_, "") {


            @Override
            public void execute() {
                try {
                    SecurityFragment_.super.reloadData();
                } catch (Throwable e) {
                    // A throwable from the base method is handed to the default uncaught-exception
                    // handler along with the worker thread, rather than propagating out of
                    // execute.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        ;
        BackgroundExecutor.execute(task_);
    }

    /**
     * Runs the base disarm command on a background thread with no delay. activate is final so the
     * task can capture it.
     */
    public void sendSystemDisarmCommand(final boolean activate) {
        String tag_ = "";
        long delay_ = 0;
        final BackgroundExecutor.Task task_ = new BackgroundExecutor.Task(tag_, delay_, "") {


            @Override
            public void execute() {
                try {
                    SecurityFragment_.super.sendSystemDisarmCommand(activate);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        ;
        BackgroundExecutor.execute(task_);
    }

    /**
     * Same pattern as sendSystemDisarmCommand: the base dissuasion command runs off the main
     * thread, and this method returns before it completes.
     */
    public void sendDissuasionCommand() {
        String tag_ = "";
        long delay_ = 0;
        final BackgroundExecutor.Task task_ = new BackgroundExecutor.Task(tag_, delay_, "") {


            @Override
            public void execute() {
                try {
                    SecurityFragment_.super.sendDissuasionCommand();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        ;
        BackgroundExecutor.execute(task_);
    }

    /**
     * lockEngine is passed through unchanged to the base method, which runs on a background thread
     * with no delay.
     */
    public void sendEngineOnCommand(final boolean lockEngine) {
        String tag_ = "";
        long delay_ = 0;
        final BackgroundExecutor.Task task_ = new BackgroundExecutor.Task(tag_, delay_, "") {


            @Override
            public void execute() {
                try {
                    SecurityFragment_.super.sendEngineOnCommand(lockEngine);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        ;
        BackgroundExecutor.execute(task_);
    }

    /**
     * A static helper to build the SecurityFragment instances with the required arguments.
     * 
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<SecurityFragment_.FragmentBuilder_, SecurityFragment>
    {


        @Override
        public SecurityFragment build() {
            // Builds this subclass rather than SecurityFragment itself, because the view binding,
            // listeners and thread routing exist only here. args is the bundle the builder filled.
            SecurityFragment_ fragment_ = new SecurityFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
