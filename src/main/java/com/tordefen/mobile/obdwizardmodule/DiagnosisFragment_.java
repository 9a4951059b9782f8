/*
 * Adds view binding, click wiring and thread dispatch to DiagnosisFragment, using the
 * AndroidAnnotations API. onCreate registers the fragment with its own view-change notifier and
 * fetches appLib. onCreateView keeps or inflates the layout, and onViewCreated fires the notifier
 * so that onViewChanged looks up every view field, attaches the click handlers and then calls
 * initViews. UI-facing methods are routed onto the main thread, the two diagnosis starts run on a
 * background thread, and each of them delegates to the superclass method. onDestroyView drops all
 * view references, and FragmentBuilder_ creates instances that carry arguments.
 */
package com.tordefen.mobile.obdwizardmodule;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.AppToolbar;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Implements HasViews so view lookups go through the retained content view, and
 * OnViewChangedListener so it gets the binding callback once the view exists.
 */
public final class DiagnosisFragment_ extends DiagnosisFragment
        implements HasViews, OnViewChangedListener {

    /**
     * Per-instance notifier whose only listener is this fragment, registered in init_ and fired
     * from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view returned from onCreateView. It is null before the view is created and after
     * onDestroyView, and while it is null every lookup returns null.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier the current one so the registration in init_ lands on it
        // and not on whatever notifier was current. The previous notifier is restored after
        // super.onCreate so other components keep theirs.
        OnViewChangedNotifier previousNotifier =
                OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // appLib is set before super.onCreate, so the superclass's onCreate can already use it.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked and takes effect at the caller's assignment, so an id whose view
        // has a different type fails there with a ClassCastException.
        return contentView_ == null ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The superclass may supply its own view. Only if it returns null is diagnosis_layout
        // inflated, and it is not attached to container because the framework adds the returned
        // view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.diagnosis_layout, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Clearing the references after super lets the old view hierarchy be collected while the
        // fragment instance lives on. If a new view is created, onViewChanged binds them again.
        super.onDestroyView();
        contentView_ = null;
        guideContainer = null;
        txtProgressMessage = null;
        diagnosisProgress = null;
        txtErrorCode = null;
        guideImg2 = null;
        guideImg3 = null;
        guideImg4 = null;
        toolbar = null;
        rootView = null;
        btTryAgain = null;
        btAbortPairing3 = null;
        txtTryAgain = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated, so the fields are bound only after the superclass has
        // handled the view. Firing the notifier calls onViewChanged below.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup returns null when the layout lacks the id, and the field then stays null.
        guideContainer = (ViewFlipper) hasViews.internalFindViewById(R.id.guideContainer);
        txtProgressMessage = (TextView) hasViews.internalFindViewById(R.id.txtProgressMessage);
        diagnosisProgress = (ProgressBar) hasViews.internalFindViewById(R.id.diagnosisProgress);
        txtErrorCode = (TextView) hasViews.internalFindViewById(R.id.txtErrorCode);
        guideImg2 = (ImageView) hasViews.internalFindViewById(R.id.guideImg2);
        guideImg3 = (ImageView) hasViews.internalFindViewById(R.id.guideImg3);
        guideImg4 = (ImageView) hasViews.internalFindViewById(R.id.guideImg4);
        toolbar = (AppToolbar) hasViews.internalFindViewById(R.id.toolbar);
        rootView = (ViewGroup) hasViews.internalFindViewById(R.id.rootView);
        btTryAgain = hasViews.internalFindViewById(R.id.btTryAgain);
        btAbortPairing3 = hasViews.internalFindViewById(R.id.btAbortPairing3);
        txtTryAgain = hasViews.internalFindViewById(R.id.txtTryAgain);
        // These four buttons are needed only to attach listeners, so they are kept in locals
        // rather than fields.
        View btProceed5 = hasViews.internalFindViewById(R.id.btProceed5);
        View btProceed3 = hasViews.internalFindViewById(R.id.btProceed3);
        View btCallCustomerNumber = hasViews.internalFindViewById(R.id.btCallCustomerNumber);
        View btAbortPairing = hasViews.internalFindViewById(R.id.btAbortPairing);

        // A listener is attached only when its view exists, and a missing id is skipped without
        // error.
        if (btProceed5 != null) {
            btProceed5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DiagnosisFragment_.this.clickedBtEnableBluetooth();
                }
            });
        }
        if (btProceed3 != null) {
            btProceed3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DiagnosisFragment_.this.clickedProceed();
                }
            });
        }
        if (btCallCustomerNumber != null) {
            btCallCustomerNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DiagnosisFragment_.this.clickedProceed();
                }
            });
        }
        if (btTryAgain != null) {
            btTryAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DiagnosisFragment_.this.clickedRetry();
                }
            });
        }
        if (btAbortPairing != null) {
            btAbortPairing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DiagnosisFragment_.this.clickedAbort();
                }
            });
        }
        if (btAbortPairing3 != null) {
            btAbortPairing3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DiagnosisFragment_.this.clickedAbort3();
                }
            });
        }
        // initViews runs last, after every field is bound and every listener is attached, so it
        // can rely on them.
        initViews();
    }

    @Override
    public void showProgressDialog(final int id, final String msg) {
        // On the main thread the call runs at once. From any other thread it is posted to the main
        // thread, and the caller returns before the dialog is shown.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(id, msg);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    DiagnosisFragment_.super.showProgressDialog(id, msg);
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
                    DiagnosisFragment_.super.dismissDefaultProgressDialog();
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
                    DiagnosisFragment_.super.dismissDialog(dialog, id);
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
                    DiagnosisFragment_.super.dismissDialog(fragTag);
                }
            }, 0L);
        }
    }

    @Override
    public void updateProgress(final int percentage, final String message) {
        // Unlike the dialog methods, this always posts, even from the main thread. The update is
        // therefore applied on a later main-loop pass and never synchronously.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DiagnosisFragment_.super.updateProgress(percentage, message);
            }
        }, 0L);
    }

    @Override
    public void showOKScreen() {
        // Always posted to the main thread, like updateProgress, so the screen switch happens
        // after the caller returns.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DiagnosisFragment_.super.showOKScreen();
            }
        }, 0L);
    }

    @Override
    public void showErrorScreen(final String errorCode) {
        // Always posted to the main thread, and errorCode is captured for the later run.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DiagnosisFragment_.super.showErrorScreen(errorCode);
            }
        }, 0L);
    }

    @Override
    public void startOBDDiagnosis() {
        // Runs the superclass diagnosis on a background thread with no delay, and the caller
        // returns at once. Any Throwable is passed to the default uncaught-exception handler
        // rather than ending only inside the executor task.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    DiagnosisFragment_.super.startOBDDiagnosis();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void startSVRDiagnosis() {
        // Same background dispatch and Throwable forwarding as startOBDDiagnosis.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    DiagnosisFragment_.super.startSVRDiagnosis();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Builder for callers, where args holds the arguments collected through the FragmentBuilder
     * API.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, DiagnosisFragment> {

        @Override
        public DiagnosisFragment build() {
            // Creates the subclass rather than DiagnosisFragment itself, so the binding and thread
            // routing above apply while callers see only the base type.
            DiagnosisFragment_ fragment_ = new DiagnosisFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
