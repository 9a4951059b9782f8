/*
 * Binds security_widget_layout, a FrameLayout root holding an arrow image, an icon image, a
 * progress bar and three texts: state, states list and title. Either inflate overload inflates the
 * layout and hands the root to bind. bind looks up the six ids in order and builds the binding
 * only if all exist; otherwise it names the first missing id in a NullPointerException.
 */
package com.tordefen.mobile.securitymodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.securitymodule.R;

/**
 * Built only by bind; the private constructor and final fields tie each instance to one inflated
 * tree.
 */
public final class SecurityWidgetLayoutBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ImageView arrow;

    @NonNull
    public final ImageView icon;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final TextView state;

    @NonNull
    public final TextView statesList;

    @NonNull
    public final TextView title;

    private SecurityWidgetLayoutBinding(@NonNull FrameLayout rootView, @NonNull ImageView arrow,
            @NonNull ImageView icon, @NonNull ProgressBar progressBar, @NonNull TextView state,
            @NonNull TextView statesList, @NonNull TextView title) {
        this.rootView = rootView;
        this.arrow = arrow;
        this.icon = icon;
        this.progressBar = progressBar;
        this.state = state;
        this.statesList = statesList;
        this.title = title;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SecurityWidgetLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SecurityWidgetLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflated with attach false so that bind gets the layout root; when attachToParent is
        // true, parent must be non-null for the addView below.
        View root = inflater.inflate(R.layout.security_widget_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SecurityWidgetLayoutBinding bind(@NonNull View rootView) {
        int id;
        // A null lookup breaks out with id still set to the failed resource, skipping the return;
        // for example, a layout with no progressBar breaks at that step and the message ends in
        // id/progressBar.
        missingId: {
            id = R.id.arrow;
            ImageView arrow = ViewBindings.findChildViewById(rootView, id);
            if (arrow == null) {
                break missingId;
            }

            id = R.id.icon;
            ImageView icon = ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.state;
            TextView state = ViewBindings.findChildViewById(rootView, id);
            if (state == null) {
                break missingId;
            }

            id = R.id.states_list;
            TextView statesList = ViewBindings.findChildViewById(rootView, id);
            if (statesList == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // The root is only cast, never looked up, so a root that is not a FrameLayout throws
            // ClassCastException here after all six lookups succeed.
            return new SecurityWidgetLayoutBinding((FrameLayout) rootView, arrow, icon, progressBar, state, statesList,
                    title);
        }
        // Reached only after a break.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
