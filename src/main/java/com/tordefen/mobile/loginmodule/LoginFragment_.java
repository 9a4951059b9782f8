/*
 * Extends LoginFragment to build and wire the login screen: it inflates the layout when the parent
 * supplies no view, binds the widget fields and click listeners once the view exists, and moves
 * selected parent methods onto the main thread or a background executor. onCreate registers this
 * object with its own notifier; onViewCreated fires that notifier, which calls onViewChanged to
 * look up each view through internalFindViewById against contentView_. onDestroyView clears every
 * reference again. UI methods post their parent body to the main thread, some only when called
 * from another thread. Login, status and forgot-password work runs its parent body on
 * BackgroundExecutor and passes any Throwable to the default uncaught-exception handler.
 */
package com.tordefen.mobile.loginmodule;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LoginFragment_ extends LoginFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Root of the current view hierarchy, set in onCreateView and cleared in onDestroyView;
     * internalFindViewById searches only this view, so lookups return null outside that window.
     */
    private View contentView_;
    /**
     * Notifier owned by this fragment; the listener registered in init_ attaches here, and
     * onViewCreated triggers it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installing this fragment's notifier as the current one is what makes
        // registerOnViewChangedListener in init_ attach to it; the previous notifier is kept so it
        // can be put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so appLib is already assigned when the parent's
        // onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restoring the previous notifier keeps later registrations made elsewhere from landing on
        // this fragment's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast to T is unchecked, so a mismatched widget type only fails with
        // ClassCastException where the result is assigned.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent may build its own view; fragment_login is inflated only when it returns null,
        // with attachToRoot false because the fragment manager adds the returned view to the
        // container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_login, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // After the parent tears down, every view reference is dropped so the fragment holds
        // nothing from the destroyed hierarchy; the next onCreateView and onViewCreated pass binds
        // fresh ones.
        super.onDestroyView();
        contentView_ = null;
        rootView = null;
        bgImageView = null;
        txtVersion = null;
        txtUsername = null;
        txtPassword = null;
        btLogin = null;
        btDemo = null;
        btWeb = null;
        btForgotPassword = null;
        loginPanel = null;
        askPasscodePanel = null;
        btSetPasscode = null;
        btIgnorePasscode = null;
        lblLoginTitle = null;
        ivLogoLogin = null;
        ivLogoTerms = null;
        ivLogoPrivacy = null;
        ivLogoLoginTablet = null;
        ivLogoTermsTablet = null;
        ivLogoPrivacyTablet = null;
        title_privacy = null;
        txt_privacy = null;
        chkShowPwd = null;
        login_termsLayout = null;
        login_privacyLayout = null;
        btAcceptTerms = null;
        btRefuseTerms = null;
        btAcceptPrivacy = null;
        btRefusePrivacy = null;
        askEmailForgotPassword = null;
        txtUsernameForgotPassword = null;
        btAskEmailForgotPassword = null;
        btCancelForgotPassword = null;
        txt_terms = null;
    }

    /**
     * Registering this object is what later causes onViewChanged to run; appLib comes from
     * CobraAppLib_.getInstance_ with the hosting activity, which is why this must happen during
     * onCreate rather than construction.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The parent's onViewCreated runs first, then notifyViewChanged calls onViewChanged on
        // each registered listener, which here is this fragment, so binding happens after the
        // parent's own setup.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup goes through internalFindViewById on contentView_; an id absent from the
        // layout yields null, and the matching listener block below is then skipped rather than
        // failing.
        rootView = ((RelativeLayout) hasViews.internalFindViewById(R.id.login_view_root));
        bgImageView = ((ImageView) hasViews.internalFindViewById(R.id.bgImageView));
        txtVersion = ((TextView) hasViews.internalFindViewById(R.id.txtVersion));
        txtUsername = ((MaterialEditText) hasViews.internalFindViewById(R.id.txtUsername));
        txtPassword = ((MaterialEditText) hasViews.internalFindViewById(R.id.txtPassword));
        btLogin = ((Button) hasViews.internalFindViewById(R.id.btLogin));
        btDemo = ((Button) hasViews.internalFindViewById(R.id.btDemo));
        btWeb = ((Button) hasViews.internalFindViewById(R.id.btweb));
        btForgotPassword = ((Button) hasViews.internalFindViewById(R.id.btForgotPassword));
        loginPanel = ((ViewGroup) hasViews.internalFindViewById(R.id.loginPanel));
        askPasscodePanel = ((ViewGroup) hasViews.internalFindViewById(R.id.askPasscodePanel));
        btSetPasscode = ((Button) hasViews.internalFindViewById(R.id.btSetPasscode));
        btIgnorePasscode = ((Button) hasViews.internalFindViewById(R.id.btIgnorePasscode));
        lblLoginTitle = ((TextView) hasViews.internalFindViewById(R.id.lblLoginTitle));
        ivLogoLogin = ((ImageView) hasViews.internalFindViewById(R.id.ivLogoLogin));
        ivLogoTerms = ((ImageView) hasViews.internalFindViewById(R.id.ivLogoTerms));
        ivLogoPrivacy = ((ImageView) hasViews.internalFindViewById(R.id.ivLogoPrivacy));
        ivLogoLoginTablet = ((ImageView) hasViews.internalFindViewById(R.id.ivLogoLoginTablet));
        ivLogoTermsTablet = ((ImageView) hasViews.internalFindViewById(R.id.ivLogoTermsTablet));
        ivLogoPrivacyTablet = ((ImageView) hasViews.internalFindViewById(R.id.ivLogoPrivacyTablet));
        title_privacy = ((TextView) hasViews.internalFindViewById(R.id.title_privacy));
        txt_privacy = ((TextView) hasViews.internalFindViewById(R.id.txt_privacy));
        chkShowPwd = ((CheckBox) hasViews.internalFindViewById(R.id.chkShowPwd));
        // These two have no cast, so the generic return type adapts to whatever type the fields
        // are declared with.
        login_termsLayout = hasViews.internalFindViewById(R.id.login_termsLayout);
        login_privacyLayout = hasViews.internalFindViewById(R.id.login_privacyLayout);
        btAcceptTerms = ((Button) hasViews.internalFindViewById(R.id.btAcceptTerms));
        btRefuseTerms = ((Button) hasViews.internalFindViewById(R.id.btRefuseTerms));
        btAcceptPrivacy = ((Button) hasViews.internalFindViewById(R.id.btAcceptPrivacy));
        btRefusePrivacy = ((Button) hasViews.internalFindViewById(R.id.btRefusePrivacy));
        askEmailForgotPassword = ((ViewGroup) hasViews.internalFindViewById(R.id.askEmailForgotPassword));
        txtUsernameForgotPassword = ((MaterialEditText) hasViews.internalFindViewById(R.id.txtUsernameForgotPassword));
        btAskEmailForgotPassword = ((Button) hasViews.internalFindViewById(R.id.btAskEmailForgotPassword));
        btCancelForgotPassword = ((Button) hasViews.internalFindViewById(R.id.btCancelForgotPassword));
        txt_terms = ((TextView) hasViews.internalFindViewById(R.id.txt_terms));
        // Each listener is guarded by a null check, so a layout that lacks a given button still
        // binds the rest.
        if (btForgotPassword!= null) {
            btForgotPassword.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    LoginFragment_.this.forgotPasswordClicked();
                }

            }
            );
        }
        if (btWeb!= null) {
            btWeb.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    LoginFragment_.this.btWebClicked();
                }

            }
            );
        }
        if (btAskEmailForgotPassword!= null) {
            btAskEmailForgotPassword.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    LoginFragment_.this.askEmailForgotPasswordClicked();
                }

            }
            );
        }
        if (btCancelForgotPassword!= null) {
            btCancelForgotPassword.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    LoginFragment_.this.cancelForgotPasswordClicked();
                }

            }
            );
        }
        if (btLogin!= null) {
            btLogin.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    LoginFragment_.this.loginClicked();
                }

            }
            );
            // Returning true marks the long press as handled, so Android does not also deliver a
            // click and loginClicked is not called for the same press.
            btLogin.setOnLongClickListener(new OnLongClickListener() {


                @Override
                public boolean onLongClick(View view) {
                    LoginFragment_.this.loginLongClicked();
                    return true;
                }

            }
            );
        }
        if (btSetPasscode!= null) {
            btSetPasscode.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    LoginFragment_.this.setPasscodeClicked();
                }

            }
            );
        }
        if (btDemo!= null) {
            btDemo.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    LoginFragment_.this.demoClicked();
                }

            }
            );
        }
        if (btIgnorePasscode!= null) {
            btIgnorePasscode.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    LoginFragment_.this.ignorePasscodeClicked();
                }

            }
            );
        }
        if (chkShowPwd!= null) {
            // A click listener rather than a checked-change listener means showPasswordclicked
            // runs on user taps only, not when code calls setChecked.
            chkShowPwd.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    LoginFragment_.this.showPasswordclicked();
                }

            }
            );
        }
        if (btRefuseTerms!= null) {
            btRefuseTerms.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    LoginFragment_.this.termsRefused();
                }

            }
            );
        }
        if (btRefusePrivacy!= null) {
            btRefusePrivacy.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    LoginFragment_.this.privacyRefused();
                }

            }
            );
        }
        if (btAcceptTerms!= null) {
            btAcceptTerms.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    LoginFragment_.this.termsAccepted();
                }

            }
            );
        }
        if (btAcceptPrivacy!= null) {
            btAcceptPrivacy.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    LoginFragment_.this.privacyAccepted();
                }

            }
            );
        }
        // initViews runs last, after every field and listener above has been assigned, so it can
        // rely on them.
        initViews();
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the parent runs directly and the dialog is shown before this returns;
        // from any other thread the call is posted with no delay and returns at once.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    LoginFragment_.super.showProgressDialog(reqCode, message);
                }

            }
            , 0);
        }
    }

    /**
     * Same thread rule as showProgressDialog: direct on the main thread, posted otherwise, so a
     * dismiss from a worker thread takes effect only after the main thread reaches the posted
     * task.
     */
    @Override
    public void dismissDefaultProgressDialog() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    LoginFragment_.super.dismissDefaultProgressDialog();
                }

            }
            , 0);
        }
    }

    /**
     * Both dismissDialog overloads follow the same direct-or-post rule, so either is callable from
     * background code such as performLogin.
     */
    @Override
    public void dismissDialog(final DialogFragment dialogFragment, final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialogFragment, tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    LoginFragment_.super.dismissDialog(dialogFragment, tag);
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
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    LoginFragment_.super.dismissDialog(tag);
                }

            }
            , 0);
        }
    }

    /**
     * Unlike the dialog methods this always posts, even from the main thread, so the error appears
     * only after the current main-thread work finishes.
     */
    @Override
    void showLoginError(final Exception x) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_.super.showLoginError(x);
            }

        }
        , 0);
    }

    @Override
    void showVersionError() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_.super.showVersionError();
            }

        }
        , 0);
    }

    /**
     * Direct on the main thread, posted from other threads, like the dialog methods.
     */
    @Override
    public void startOffline() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.startOffline();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    LoginFragment_.super.startOffline();
                }

            }
            , 0);
        }
    }

    /**
     * Always posted, so code after a call to launchNavigationModule still runs before navigation
     * starts.
     */
    @Override
    void launchNavigationModule() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_.super.launchNavigationModule();
            }

        }
        , 0);
    }

    /**
     * Called with the result of the forgot-password work; posting hands res to the parent on the
     * main thread whatever thread produced it.
     */
    @Override
    public void completeForgotPasswordSMI(final Object res) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_.super.completeForgotPasswordSMI(res);
            }

        }
        , 0);
    }

    @Override
    void launchOBDWizard(final int OBDType) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_.super.launchOBDWizard(OBDType);
            }

        }
        , 0);
    }

    /**
     * This is the only wrapper with a delay, 500 ms, while hideLoginPanel uses 0. If
     * showLoginPanel is called at 0 ms and hideLoginPanel at 100 ms, the hide runs at about 100 ms
     * and the show at about 500 ms, so the panel ends up shown.
     */
    @Override
    void showLoginPanel() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_.super.showLoginPanel();
            }

        }
        , 500);
    }

    @Override
    void hideLoginPanel() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_.super.hideLoginPanel();
            }

        }
        , 0);
    }

    /**
     * Both question strings are captured as finals so the posted task passes them unchanged to the
     * parent.
     */
    @Override
    public void showForgotPasswordFragment(final String q1, final String q2) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_.super.showForgotPasswordFragment(q1, q2);
            }

        }
        , 0);
    }

    /**
     * showAskPasscode, showTerms and showPrivacy all post unconditionally, so each runs after the
     * caller returns.
     */
    @Override
    public void showAskPasscode() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_.super.showAskPasscode();
            }

        }
        , 0);
    }

    @Override
    public void showTerms() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_.super.showTerms();
            }

        }
        , 0);
    }

    @Override
    public void showPrivacy() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_.super.showPrivacy();
            }

        }
        , 0);
    }

    @Override
    void checkUserStatus() {
        // The parent's checkUserStatus runs on a BackgroundExecutor thread with no delay; the
        // caller returns immediately and receives neither a result nor an exception.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LoginFragment_.super.checkUserStatus();
                } catch (Throwable e) {
                    // A Throwable from the parent is not rethrown to the caller, which has already
                    // returned; it goes to the thread's default uncaught-exception handler
                    // instead.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Username and password are captured as finals and read on the background thread, so the
     * parent's performLogin must reach the UI only through the posting wrappers such as
     * showLoginError or dismissDefaultProgressDialog.
     */
    @Override
    void performLogin(final String username, final String password) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LoginFragment_.super.performLogin(username, password);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Runs the parent's forgot-password request off the calling thread; its outcome is expected to
     * come back through completeForgotPasswordSMI, which reposts to the main thread.
     */
    @Override
    public void doForgotPasswordSMI() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LoginFragment_.super.doForgotPasswordSMI();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Same background pattern; showForgotPasswordFragment above is the main-thread path for
     * handing questions back to the screen.
     */
    @Override
    public void retrieveSecurityQuestions() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LoginFragment_.super.retrieveSecurityQuestions();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Because this runs in the background, any widget reads or writes in the parent's
     * performLoginClicked happen off the main thread unless they go through the wrappers above.
     */
    @Override
    void performLoginClicked() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LoginFragment_.super.performLoginClicked();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds instances through FragmentBuilder; build returns a LoginFragment_ typed as
     * LoginFragment, so view binding and thread routing apply, which a plain new LoginFragment
     * would not get.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, LoginFragment>
    {


        @Override
        public LoginFragment build() {
            LoginFragment_ fragment_ = new LoginFragment_();
            // args is the bundle collected by the builder; it is set on the new instance before
            // anything attaches it, which setArguments requires.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
