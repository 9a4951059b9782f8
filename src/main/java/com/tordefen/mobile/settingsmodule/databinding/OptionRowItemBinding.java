/*
 * Binds the option row layout, a relative container holding a label and a status text, to typed
 * fields. inflate builds the tree from the layout and passes it to bind. bind looks up both
 * children in order and throws with the missing id's name before constructing anything, so each
 * field of a returned binding is non-null.
 */
package com.tordefen.mobile.settingsmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.settingsmodule.R;

public final class OptionRowItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView optionLabel;

  @NonNull
  public final TextView optionStatus;

  private OptionRowItemBinding(@NonNull RelativeLayout rootView, @NonNull TextView optionLabel,
      @NonNull TextView optionStatus) {
    this.rootView = rootView;
    this.optionLabel = optionLabel;
    this.optionStatus = optionStatus;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OptionRowItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OptionRowItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching here lets parent supply layout parameters; the explicit addView runs only when
    // attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.option_row_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OptionRowItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // If option_label is found but option_status is not, id still holds the status id at the
    // break, so the exception names that view.
    missingId: {
      id = R.id.option_label;
      TextView optionLabel = ViewBindings.findChildViewById(rootView, id);
      if (optionLabel == null) {
        break missingId;
      }

      id = R.id.option_status;
      TextView optionStatus = ViewBindings.findChildViewById(rootView, id);
      if (optionStatus == null) {
        break missingId;
      }

      // The root cast throws ClassCastException when bind gets a view that is not a
      // RelativeLayout.
      return new OptionRowItemBinding((RelativeLayout) rootView, optionLabel, optionStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
