/*
 * Extends SettingFragment with binding for a title, save and cancel buttons and a settings layout,
 * plus main-thread routing for its dialog methods. onCreate registers the fragment with its own
 * OnViewChangedNotifier, and onViewCreated fires it. onViewChanged then binds the four widgets,
 * attaches three click listeners and calls initView. onDestroyView clears those four fields, and
 * FragmentBuilder_ returns this subclass with the builder's argument bundle.
 */
package com.tordefen.mobile.settingsmodule;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SettingFragment_
    extends SettingFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier that onViewCreated fires to start binding. init_ registers the
     * fragment on it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Null until onCreateView and again after onDestroyView, and lookups return null in those
     * windows.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ and super.onCreate both run while this notifier is current, so their registrations
        // attach here. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public<T extends View> T internalFindViewById(int id) {
        // Returns null for a missing view or id, which the null checks in onViewChanged rely on.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // fragment_setting is inflated only when the base class returns no view. attachToRoot
            // is false because the fragment manager attaches the view itself.
            contentView_ = inflater.inflate(R.layout.fragment_setting, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these lets the old view tree be collected while the fragment object survives
        // its view.
        contentView_ = null;
        titleView = null;
        buttonSave = null;
        buttonCancel = null;
        settingLayout = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Needs the host activity, which is attached by the time onCreate calls init_.
        appLib = com.tordefen.mobile.appframework.CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Called by the notifier with this fragment as hasViews, so each lookup searches contentView_.
     * A mismatched widget type makes its cast throw.
     */
    public void onViewChanged(HasViews hasViews) {
        titleView = ((TextView) hasViews.internalFindViewById(R.id.title));
        buttonSave = ((AppCompatButton) hasViews.internalFindViewById(R.id.button_save));
        buttonCancel = ((AppCompatButton) hasViews.internalFindViewById(R.id.button_cancel));
        settingLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.setting_layout));
        // Listeners are set only on widgets the layout contains, so a missing id leaves its field
        // null without error.
        if (buttonCancel != null) {
            buttonCancel.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    cancelClick();
                }
            });
        }
        if (buttonSave != null) {
            buttonSave.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    saveClick();
                }
            });
        }
        // The layout itself is clickable and routes taps to layoutClicked.
        if (settingLayout != null) {
            settingLayout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    layoutClicked();
                }
            });
        }
        // Runs last, once the four fields and all listeners are in place.
        initView();
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // Runs directly on the main thread. From elsewhere it is posted there with zero delay, and
        // the caller does not wait. The dismiss overrides below follow the same rule.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            String tag_ = "";
            UiThreadExecutor.runTask(tag_, new Runnable() {
                @Override
                public void run() {
                    SettingFragment_.super.showProgressDialog(reqCode, message);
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
                    SettingFragment_.super.dismissDefaultProgressDialog();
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
                    SettingFragment_.super.dismissDialog(dialogFragment, tag);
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
                    SettingFragment_.super.dismissDialog(tag);
                }
            }
            , 0);
        }
    }

    /**
     * A static helper to build the SettingFragment instances with the required arguments.
     * 
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<SettingFragment_.FragmentBuilder_, SettingFragment>
    {


        @Override
        public SettingFragment build() {
            // Building the subclass is what gives the fragment its bindings and listeners. args
            // carries the builder's arguments.
            SettingFragment_ fragment_ = new SettingFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
