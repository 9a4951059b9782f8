/*
 * Binds the geofence_widget_layout, a FrameLayout root with an arrow, an icon, a progress bar, a
 * state text and a title, into one holder. Both inflate overloads hand the root to bind. bind
 * resolves the five children in a fixed order and either returns the holder or throws an exception
 * naming the first id that is absent.
 */
package com.tordefen.mobile.geofencemodule.databinding;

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

import com.tordefen.mobile.geofencemodule.R;

/**
 * Instances are built only by bind, so each field is a non-null view found under the root.
 */
public final class GeofenceWidgetLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView arrow;

  @NonNull
  public final ImageView icon;

  /**
   * The progress bar is bound like any other child; nothing here sets its visibility or progress.
   */
  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView state;

  @NonNull
  public final TextView title;

  private GeofenceWidgetLayoutBinding(@NonNull FrameLayout rootView, @NonNull ImageView arrow,
      @NonNull ImageView icon, @NonNull ProgressBar progressBar, @NonNull TextView state,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.arrow = arrow;
    this.icon = icon;
    this.progressBar = progressBar;
    this.state = state;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GeofenceWidgetLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GeofenceWidgetLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only shapes the root's layout params at inflation; attaching is a
    // separate addView, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.geofence_widget_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GeofenceWidgetLayoutBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.arrow;
      // Lookup order is arrow, icon, progressBar, state, title, so with both icon and title
      // missing the error names icon.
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

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast to FrameLayout last, so a mismatched root type surfaces as
      // ClassCastException rather than through the missing-id path.
      return new GeofenceWidgetLayoutBinding((FrameLayout) rootView, arrow, icon, progressBar,
          state, title);
    }
    // The message is built from the id kept by the failed check, turned into its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
