/*
 * Binds the speed-alert detail layout to typed references so code can edit one alert without id
 * lookups. inflate builds the tree from the layout resource and passes it to bind, which casts the
 * root and then finds each required child in a fixed order. The result exposes the speed number
 * picker, the enable switch with its two labels, the up and down triangle images, the save and
 * delete buttons and the toolbar. container and the private root are the same LinearLayout.
 */
package com.tordefen.mobile.speedalertmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.VodafoneButton;
import com.tordefen.mobile.appframework.ui.VodafoneSwitch;
import com.tordefen.mobile.speedalertmodule.R;

public final class ActivitySpeedAlertDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same instance as rootView; bind fills both from the single cast of the root.
   */
  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextView disableLabel;

  @NonNull
  public final TextView enableLabel;

  @NonNull
  public final VodafoneSwitch enableSwitch;

  @NonNull
  public final AppToolbar logintoolbar;

  @NonNull
  public final VodafoneButton speedAlertDelete;

  @NonNull
  public final VodafoneButton speedAlertSave;

  @NonNull
  public final NumberPicker speedPicker;

  @NonNull
  public final ImageView triangleDown;

  @NonNull
  public final ImageView triangleUp;

  private ActivitySpeedAlertDetailBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout container, @NonNull TextView disableLabel,
      @NonNull TextView enableLabel, @NonNull VodafoneSwitch enableSwitch,
      @NonNull AppToolbar logintoolbar, @NonNull VodafoneButton speedAlertDelete,
      @NonNull VodafoneButton speedAlertSave, @NonNull NumberPicker speedPicker,
      @NonNull ImageView triangleDown, @NonNull ImageView triangleUp) {
    this.rootView = rootView;
    this.container = container;
    this.disableLabel = disableLabel;
    this.enableLabel = enableLabel;
    this.enableSwitch = enableSwitch;
    this.logintoolbar = logintoolbar;
    this.speedAlertDelete = speedAlertDelete;
    this.speedAlertSave = speedAlertSave;
    this.speedPicker = speedPicker;
    this.triangleDown = triangleDown;
    this.triangleUp = triangleUp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySpeedAlertDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached and without parent-derived layout params; the caller must add it
    // somewhere or set it as content.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySpeedAlertDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater size the root from the parent's layout params
    // without attaching it. The conditional addView below then attaches it, so a null parent with
    // attachToParent true fails there.
    View root = inflater.inflate(R.layout.activity_speed_alert_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySpeedAlertDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order written, and id always holds the one being tried. Breaking out
    // therefore reports the first absent view: with speed_picker and triangle_up both missing, the
    // message names speed_picker.
    missingId: {
      // This cast runs before any lookup, so a root that is not a LinearLayout throws
      // ClassCastException even when every child id is present.
      LinearLayout container = (LinearLayout) rootView;

      id = R.id.disable_label;
      TextView disableLabel = ViewBindings.findChildViewById(rootView, id);
      if (disableLabel == null) {
        break missingId;
      }

      id = R.id.enable_label;
      TextView enableLabel = ViewBindings.findChildViewById(rootView, id);
      if (enableLabel == null) {
        break missingId;
      }

      id = R.id.enable_switch;
      VodafoneSwitch enableSwitch = ViewBindings.findChildViewById(rootView, id);
      if (enableSwitch == null) {
        break missingId;
      }

      id = R.id.logintoolbar;
      AppToolbar logintoolbar = ViewBindings.findChildViewById(rootView, id);
      if (logintoolbar == null) {
        break missingId;
      }

      id = R.id.speed_alert_delete;
      VodafoneButton speedAlertDelete = ViewBindings.findChildViewById(rootView, id);
      if (speedAlertDelete == null) {
        break missingId;
      }

      id = R.id.speed_alert_save;
      VodafoneButton speedAlertSave = ViewBindings.findChildViewById(rootView, id);
      if (speedAlertSave == null) {
        break missingId;
      }

      id = R.id.speed_picker;
      NumberPicker speedPicker = ViewBindings.findChildViewById(rootView, id);
      if (speedPicker == null) {
        break missingId;
      }

      id = R.id.triangle_down;
      ImageView triangleDown = ViewBindings.findChildViewById(rootView, id);
      if (triangleDown == null) {
        break missingId;
      }

      id = R.id.triangle_up;
      ImageView triangleUp = ViewBindings.findChildViewById(rootView, id);
      if (triangleUp == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeed, so every field of the returned object is
      // non-null.
      return new ActivitySpeedAlertDetailBinding((LinearLayout) rootView, container, disableLabel,
          enableLabel, enableSwitch, logintoolbar, speedAlertDelete, speedAlertSave, speedPicker,
          triangleDown, triangleUp);
    }
    // Resolves the failing id to its full resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
