/*
 * Binds one speed-alert list row layout to typed references for its enable switch, speed text,
 * speed description and icon. inflate creates the row from the layout resource and passes it to
 * bind, which finds each required child by id and stores them in a new holder. getRoot returns the
 * row's FrameLayout, which has no separate public field.
 */
package com.tordefen.mobile.speedalertmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.appframework.ui.VodafoneSwitch;
import com.tordefen.mobile.speedalertmodule.R;

public final class SpeedAlertItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final VodafoneSwitch enableSwitch;

  @NonNull
  public final TextView speed;

  @NonNull
  public final TextView speedDescription;

  @NonNull
  public final ImageView speedIcon;

  private SpeedAlertItemBinding(@NonNull FrameLayout rootView,
      @NonNull VodafoneSwitch enableSwitch, @NonNull TextView speed,
      @NonNull TextView speedDescription, @NonNull ImageView speedIcon) {
    this.rootView = rootView;
    this.enableSwitch = enableSwitch;
    this.speed = speed;
    this.speedDescription = speedDescription;
    this.speedIcon = speedIcon;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SpeedAlertItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SpeedAlertItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; the row is attached solely by the addView
    // below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.speed_alert_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SpeedAlertItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated before each search, so a break leaves it holding the first id that was not
    // found, and later ids are not tried.
    missingId: {
      id = R.id.enable_switch;
      VodafoneSwitch enableSwitch = ViewBindings.findChildViewById(rootView, id);
      if (enableSwitch == null) {
        break missingId;
      }

      id = R.id.speed;
      TextView speed = ViewBindings.findChildViewById(rootView, id);
      if (speed == null) {
        break missingId;
      }

      id = R.id.speed_description;
      TextView speedDescription = ViewBindings.findChildViewById(rootView, id);
      if (speedDescription == null) {
        break missingId;
      }

      id = R.id.speed_icon;
      ImageView speedIcon = ViewBindings.findChildViewById(rootView, id);
      if (speedIcon == null) {
        break missingId;
      }

      // The root is cast only after all four children are found. A root of another type fails here
      // with ClassCastException, after the missing-view checks have passed.
      return new SpeedAlertItemBinding((FrameLayout) rootView, enableSwitch, speed,
          speedDescription, speedIcon);
    }
    // Reached only from a break, with id naming the missing child.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
