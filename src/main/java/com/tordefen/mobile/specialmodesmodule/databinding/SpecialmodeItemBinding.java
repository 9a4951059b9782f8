/*
 * Binds one special-mode list entry: an icon, a title, a status, a description, a remaining-time
 * text, a progress bar, an action button and a divider, all inside a ConstraintLayout root.
 * inflate can create one entry per mode and optionally add it to a container. bind checks all
 * eight children and only then builds the object, so any instance has every field set.
 */
package com.tordefen.mobile.specialmodesmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.appframework.ui.VodafoneButton;
import com.tordefen.mobile.specialmodesmodule.R;

public final class SpecialmodeItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * This is the app framework's button view, found under the button id.
   */
  @NonNull
  public final VodafoneButton button;

  /**
   * The divider is typed only as View, so any view class in the layout satisfies it.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final TextView modeDescription;

  @NonNull
  public final ImageView modeIcon;

  /**
   * A ProgressBar. The shown code does not set its range or mode.
   */
  @NonNull
  public final ProgressBar modeProgress;

  @NonNull
  public final TextView modeStatus;

  @NonNull
  public final TextView modeTitle;

  @NonNull
  public final TextView remainingTimeText;

  private SpecialmodeItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull VodafoneButton button, @NonNull View divider, @NonNull TextView modeDescription,
      @NonNull ImageView modeIcon, @NonNull ProgressBar modeProgress, @NonNull TextView modeStatus,
      @NonNull TextView modeTitle, @NonNull TextView remainingTimeText) {
    this.rootView = rootView;
    this.button = button;
    this.divider = divider;
    this.modeDescription = modeDescription;
    this.modeIcon = modeIcon;
    this.modeProgress = modeProgress;
    this.modeStatus = modeStatus;
    this.modeTitle = modeTitle;
    this.remainingTimeText = remainingTimeText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SpecialmodeItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The entry is inflated without being attached and then added by hand only when attachToParent
   * is true. That case needs a non-null parent.
   */
  @NonNull
  public static SpecialmodeItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.specialmode_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SpecialmodeItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The children are checked in the order written, and id is updated before each lookup. If both
    // the button and the divider were missing, the error would name the button, because it is
    // checked first.
    missingId: {
      id = R.id.button;
      VodafoneButton button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.mode_description;
      TextView modeDescription = ViewBindings.findChildViewById(rootView, id);
      if (modeDescription == null) {
        break missingId;
      }

      id = R.id.mode_icon;
      ImageView modeIcon = ViewBindings.findChildViewById(rootView, id);
      if (modeIcon == null) {
        break missingId;
      }

      id = R.id.mode_progress;
      ProgressBar modeProgress = ViewBindings.findChildViewById(rootView, id);
      if (modeProgress == null) {
        break missingId;
      }

      id = R.id.mode_status;
      TextView modeStatus = ViewBindings.findChildViewById(rootView, id);
      if (modeStatus == null) {
        break missingId;
      }

      id = R.id.mode_title;
      TextView modeTitle = ViewBindings.findChildViewById(rootView, id);
      if (modeTitle == null) {
        break missingId;
      }

      id = R.id.remaining_time_text;
      TextView remainingTimeText = ViewBindings.findChildViewById(rootView, id);
      if (remainingTimeText == null) {
        break missingId;
      }

      // Reached only after all eight lookups succeed. The root must also be a ConstraintLayout for
      // the cast to work.
      return new SpecialmodeItemBinding((ConstraintLayout) rootView, button, divider,
          modeDescription, modeIcon, modeProgress, modeStatus, modeTitle, remainingTimeText);
    }
    // The resource name of the first missing id becomes the message of the NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
