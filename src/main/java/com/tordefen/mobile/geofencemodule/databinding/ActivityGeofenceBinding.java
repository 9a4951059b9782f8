/*
 * Binds the views of the activity_geofence layout into a single holder, so callers reach the add
 * button, list, empty-state views, loading frame and toolbar through final fields instead of
 * repeated lookups. Both inflate overloads end in bind. bind resolves each required child id in a
 * fixed order and builds the holder only when all of them are present; otherwise it throws an
 * exception naming the first missing id. The root must be a RelativeLayout, and that one object
 * backs both getRoot and the container field.
 */
package com.tordefen.mobile.geofencemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.geofencemodule.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * The constructor is private, so instances come only from bind, and every public field holds a
 * view that bind found to be non-null.
 */
public final class ActivityGeofenceBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FloatingActionButton addgeofence;

  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final ImageView emptyIcon;

  @NonNull
  public final TextView emptyMessage;

  @NonNull
  public final FrameLayout geofenceLoadingContainer;

  @NonNull
  public final RelativeLayout itemContainer;

  @NonNull
  public final ListView list;

  @NonNull
  public final AppToolbar toolbar;

  private ActivityGeofenceBinding(@NonNull RelativeLayout rootView,
      @NonNull FloatingActionButton addgeofence, @NonNull RelativeLayout container,
      @NonNull ImageView emptyIcon, @NonNull TextView emptyMessage,
      @NonNull FrameLayout geofenceLoadingContainer, @NonNull RelativeLayout itemContainer,
      @NonNull ListView list, @NonNull AppToolbar toolbar) {
    this.rootView = rootView;
    this.addgeofence = addgeofence;
    this.container = container;
    this.emptyIcon = emptyIcon;
    this.emptyMessage = emptyMessage;
    this.geofenceLoadingContainer = geofenceLoadingContainer;
    this.itemContainer = itemContainer;
    this.list = list;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the same RelativeLayout object that is also stored in container.
    return rootView;
  }

  @NonNull
  public static ActivityGeofenceBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, nothing is attached, and the root's XML layout params are not resolved
    // against a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGeofenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false while still supplying parent lets the inflater size the root from the parent's
    // layout params, yet it returns the layout root itself, so bind always receives that root and
    // not the parent; attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_geofence, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGeofenceBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.addgeofence;
      FloatingActionButton addgeofence = ViewBindings.findChildViewById(rootView, id);
      if (addgeofence == null) {
        break missingId;
      }

      // The container id is on the root itself, and findChildViewById searches only below the
      // root, so the root is cast instead of being looked up; a root that is not a RelativeLayout
      // throws ClassCastException here.
      RelativeLayout container = (RelativeLayout) rootView;

      id = R.id.empty_icon;
      ImageView emptyIcon = ViewBindings.findChildViewById(rootView, id);
      if (emptyIcon == null) {
        break missingId;
      }

      id = R.id.empty_message;
      TextView emptyMessage = ViewBindings.findChildViewById(rootView, id);
      if (emptyMessage == null) {
        break missingId;
      }

      id = R.id.geofenceLoadingContainer;
      FrameLayout geofenceLoadingContainer = ViewBindings.findChildViewById(rootView, id);
      if (geofenceLoadingContainer == null) {
        break missingId;
      }

      id = R.id.item_container;
      RelativeLayout itemContainer = ViewBindings.findChildViewById(rootView, id);
      if (itemContainer == null) {
        break missingId;
      }

      id = R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.toolbar;
      AppToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityGeofenceBinding((RelativeLayout) rootView, addgeofence, container,
          emptyIcon, emptyMessage, geofenceLoadingContainer, itemContainer, list, toolbar);
    }
    // Only the first missing id in check order is reported: if empty_icon and list are both
    // absent, the message names empty_icon, because the block exits at that check.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
