/*
 * Adds view binding, click wiring and thread dispatch to OBDWizardFragment. onCreate registers
 * with its own notifier and sets appLib. onViewCreated triggers onViewChanged, which binds
 * btRefuseTerms, wires the accept, abort and refuse buttons and then calls prepareView. Dialog
 * show and dismiss calls are run on the main thread, and reloadContractAfterActivation runs on a
 * background thread after a delay. onDestroyView clears the view references, and FragmentBuilder_
 * builds instances with arguments.
 */
package com.tordefen.mobile.obdwizardmodule;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.tordefen.mobile.appframework.CobraAppLib_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OBDWizardFragment_ extends OBDWizardFragment
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Same order as in the diagnosis fragment: registration happens while this notifier is
        // current, and appLib is ready before super.onCreate runs.
        OnViewChangedNotifier previousNotifier =
                OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null for every id while no content view is held.
        return contentView_ == null ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // There is no fallback inflation here. If the superclass returns null the fragment has no
        // view, and internalFindViewById returns null for every id.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Only btRefuseTerms is kept in a field, and the other buttons live in locals in
        // onViewChanged, so nothing else needs clearing.
        btRefuseTerms = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        btRefuseTerms = (Button) hasViews.internalFindViewById(R.id.btRefuseTerms);
        // These two buttons are needed only to attach listeners, so they stay local.
        View btAcceptTerms = hasViews.internalFindViewById(R.id.btAcceptTerms);
        View btAbortPairing3 = hasViews.internalFindViewById(R.id.btAbortPairing3);

        // Each listener is attached only if its view was found, and a missing id is skipped.
        if (btAcceptTerms != null) {
            btAcceptTerms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OBDWizardFragment_.this.termsAccepted();
                }
            });
        }
        if (btAbortPairing3 != null) {
            btAbortPairing3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OBDWizardFragment_.this.abortProcedure();
                }
            });
        }
        if (btRefuseTerms != null) {
            btRefuseTerms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OBDWizardFragment_.this.refuseTerms();
                }
            });
        }
        // prepareView runs after btRefuseTerms is bound and all listeners are set, so it can use
        // them.
        prepareView();
    }

    @Override
    public void showProgressDialog(final int id, final String msg) {
        // On the main thread the call runs at once. Otherwise it is posted to the main thread, and
        // the caller returns before it runs.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(id, msg);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    OBDWizardFragment_.super.showProgressDialog(id, msg);
                }
            }, 0L);
        }
    }

    @Override
    public void dismissDefaultProgressDialog() {
        // Same main-thread check as showProgressDialog.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    OBDWizardFragment_.super.dismissDefaultProgressDialog();
                }
            }, 0L);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment dialog, final String id) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialog, id);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    OBDWizardFragment_.super.dismissDialog(dialog, id);
                }
            }, 0L);
        }
    }

    @Override
    public void dismissDialog(final String fragTag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(fragTag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    OBDWizardFragment_.super.dismissDialog(fragTag);
                }
            }, 0L);
        }
    }

    @Override
    public void reloadContractAfterActivation() {
        // Waits 5000 ms, that is 5 s, before running the superclass reload on a background thread,
        // and the call itself returns at once. A Throwable is forwarded to the default
        // uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 5000L, "") {
            @Override
            public void execute() {
                try {
                    OBDWizardFragment_.super.reloadContractAfterActivation();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, OBDWizardFragment> {

        @Override
        public OBDWizardFragment build() {
            // Creates the subclass, so the binding and thread routing above are in effect behind
            // the OBDWizardFragment type.
            OBDWizardFragment_ fragment_ = new OBDWizardFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
