/*
 * Binds the tripreport_widget_layout to typed fields: a FrameLayout root and its arrow, icon,
 * progress bar, state and title views. Inflation always goes through bind, which finds the five
 * views by ID and throws if any is absent, so every field of a built instance is non-null.
 */
package com.tordefen.mobile.tripreportmodule.databinding;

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

import com.tordefen.mobile.tripreportmodule.R;

public final class TripreportWidgetLayoutBinding implements ViewBinding {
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
  public final TextView title;

  private TripreportWidgetLayoutBinding(@NonNull FrameLayout rootView, @NonNull ImageView arrow,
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
  public static TripreportWidgetLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TripreportWidgetLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that bind receives the layout root. When attachToParent is
    // true the root is added to parent afterwards, so parent must then be non-null.
    View root = inflater.inflate(R.layout.tripreport_widget_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TripreportWidgetLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so a break leaves it on the first view not found. With title
    // missing, for instance, arrow through state are found and the message names title.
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

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the layout's top view to be a FrameLayout; any other type throws
      // ClassCastException here.
      return new TripreportWidgetLayoutBinding((FrameLayout) rootView, arrow, icon, progressBar,
          state, title);
    }
    // Resolves the failing ID to its resource name and reports it in the NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
