/*
 * Binds the device_info_item layout, a LinearLayout row holding two TextViews, infoItemField and
 * infoItemValue. inflate creates the row unattached and passes it to bind. bind looks up both
 * children and returns the binding only when both exist. Otherwise it throws NullPointerException
 * naming the ID that failed.
 */
package com.tordefen.mobile.devicemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.devicemodule.R;

public final class DeviceInfoItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView infoItemField;

  @NonNull
  public final TextView infoItemValue;

  private DeviceInfoItemBinding(@NonNull LinearLayout rootView, @NonNull TextView infoItemField,
      @NonNull TextView infoItemValue) {
    this.rootView = rootView;
    this.infoItemField = infoItemField;
    this.infoItemValue = infoItemValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceInfoItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceInfoItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching; if attachToParent is true, parent must be non-null because
    // addView is called on it directly.
    View root = inflater.inflate(R.layout.device_info_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceInfoItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // The field view is checked first, so if both views are missing only info_item_field is
      // named in the exception.
      id = R.id.info_item_field;
      TextView infoItemField = ViewBindings.findChildViewById(rootView, id);
      if (infoItemField == null) {
        break missingId;
      }

      id = R.id.info_item_value;
      TextView infoItemValue = ViewBindings.findChildViewById(rootView, id);
      if (infoItemValue == null) {
        break missingId;
      }

      // The root must be a LinearLayout or the cast throws ClassCastException.
      return new DeviceInfoItemBinding((LinearLayout) rootView, infoItemField, infoItemValue);
    }
    // id still holds the last ID tried, which is the one whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
