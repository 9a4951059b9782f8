/*
 * Extends PasscodeFragment to bind its views and route dialog calls onto the main thread. onCreate
 * registers this object with a private OnViewChangedNotifier and fetches the CobraAppLib instance.
 * onViewCreated fires that notifier, whose callback onViewChanged looks up each view by id,
 * attaches the confirm button's click handler and then calls initViews. onDestroyView clears the
 * view fields again. The four dialog methods run on the main thread, being posted there when
 * called from another thread, and FragmentBuilder_ creates instances with their arguments already
 * set.
 */
package com.tordefen.mobile.passcodemodule;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PasscodeFragment_
    extends PasscodeFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Notifier owned by this instance; only listeners registered while it is the current global
     * notifier, which is during onCreate, receive its notifyViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view from onCreateView; it is null before that and after onDestroyView, so
     * internalFindViewById returns null at those times.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier the current one so the registration in init_ lands on it,
        // and restores the earlier notifier only after super.onCreate, so registrations made by
        // the parent's onCreate land here as well.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the type the caller assigns to must match the view declared for that id,
        // or a ClassCastException surfaces at the assignment.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent may supply its own root; only when it returns null is fragment_passcode
        // inflated, with attachToRoot false because the fragment manager attaches the view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_passcode, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every view reference is dropped so a fragment that outlives its view, for example on the
        // back stack, does not keep the dead view tree alive.
        contentView_ = null;
        pasc_bgImageView = null;
        txtOldPasscode = null;
        txtPasscode = null;
        txtConfirmPasscode = null;
        passcode_container_l = null;
        txtPasscodeBoxTitle = null;
        btConfirmPasscode = null;
        passcode_toolbar = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Assigned during init_, which runs before super.onCreate, so the parent's onCreate can
        // already use appLib.
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged on each listener registered with this notifier, which here is this
        // fragment, after the parent's own onViewCreated.
        onViewChangedNotifier_ .notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any lookup yields null if the id is missing from the current root; of these fields only
        // the button is null-checked before use.
        pasc_bgImageView = ((ImageView) hasViews.internalFindViewById(R.id.pasc_bgImageView));
        txtOldPasscode = ((MaterialEditText) hasViews.internalFindViewById(R.id.txtOldPasscode));
        txtPasscode = ((MaterialEditText) hasViews.internalFindViewById(R.id.txtPasscode));
        txtConfirmPasscode = ((MaterialEditText) hasViews.internalFindViewById(R.id.txtConfirmPasscode));
        passcode_container_l = ((FrameLayout) hasViews.internalFindViewById(R.id.passcode_container_l));
        txtPasscodeBoxTitle = ((TextView) hasViews.internalFindViewById(R.id.txtPasscodeBoxTitle));
        btConfirmPasscode = ((Button) hasViews.internalFindViewById(R.id.btConfirmPasscode));
        passcode_toolbar = ((AppToolbar) hasViews.internalFindViewById(R.id.passcode_toolbar));
        if (btConfirmPasscode!= null) {
            btConfirmPasscode.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PasscodeFragment_.this.btConfirmClicked();
                }

            }
            );
        }
        // initViews runs last, once all eight fields are assigned and the click listener is
        // attached.
        initViews();
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // Calls already on the main thread go straight to the parent; from any other thread the
        // call is posted to the UI thread with an empty id and zero delay, so it happens after
        // this method returns.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    PasscodeFragment_.super.showProgressDialog(reqCode, message);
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
                    PasscodeFragment_.super.dismissDefaultProgressDialog();
                }

            }
            , 0);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment dialogFragment, final String tag) {
        // Same main-thread check and posting as showProgressDialog; both arguments are final so
        // the posted Runnable can capture them.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialogFragment, tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    PasscodeFragment_.super.dismissDialog(dialogFragment, tag);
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
                    PasscodeFragment_.super.dismissDialog(tag);
                }

            }
            , 0);
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<PasscodeFragment_.FragmentBuilder_, PasscodeFragment>
    {


        @Override
        public PasscodeFragment build() {
            // Builds the subclass so the wiring above takes effect, and attaches the arguments
            // collected in the builder's args bundle before returning it.
            PasscodeFragment_ fragment_ = new PasscodeFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
