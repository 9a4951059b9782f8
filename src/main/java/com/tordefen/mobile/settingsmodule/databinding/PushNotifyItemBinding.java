/*
 * Binds the push notification row layout, a linear container with a toggle switch and a label, to
 * typed fields. bind looks up the switch first and the label second. It throws with the resource
 * name of whichever is absent, so a returned binding holds both views.
 */
package com.tordefen.mobile.settingsmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.appframework.ui.VodafoneSwitch;
import com.tordefen.mobile.settingsmodule.R;

/**
 * The switch and the label are reached through the public final fields, while the root stays
 * private behind getRoot.
 */
public final class PushNotifyItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final VodafoneSwitch itemSwitch;

  @NonNull
  public final TextView optionLabel;

  private PushNotifyItemBinding(@NonNull LinearLayout rootView,
      @NonNull VodafoneSwitch itemSwitch, @NonNull TextView optionLabel) {
    this.rootView = rootView;
    this.itemSwitch = itemSwitch;
    this.optionLabel = optionLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PushNotifyItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PushNotifyItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent only lends layout parameters here; attaching happens below on request and then
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.push_notify_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PushNotifyItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The switch is checked before the label, so when both are missing the error reports the
    // switch's id.
    missingId: {
      id = R.id.item_switch;
      VodafoneSwitch itemSwitch = ViewBindings.findChildViewById(rootView, id);
      if (itemSwitch == null) {
        break missingId;
      }

      id = R.id.option_label;
      TextView optionLabel = ViewBindings.findChildViewById(rootView, id);
      if (optionLabel == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new PushNotifyItemBinding((LinearLayout) rootView, itemSwitch, optionLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
