/*
 * Binds the device widget layout, a LinearLayout root holding one image view and one text view, to
 * typed fields. inflate builds the views from the layout resource and passes the root to bind,
 * which checks both children and constructs the binding only when both are found; otherwise it
 * throws naming the absent one.
 */
package com.tordefen.mobile.devicemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.devicemodule.R;

public final class DeviceWidgetLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Set once by the private constructor from a lookup that bind has already checked for null, as
   * is deviceWidgetTxtInfo.
   */
  @NonNull
  public final ImageView deviceWidgetImgView;

  @NonNull
  public final TextView deviceWidgetTxtInfo;

  private DeviceWidgetLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView deviceWidgetImgView, @NonNull TextView deviceWidgetTxtInfo) {
    this.rootView = rootView;
    this.deviceWidgetImgView = deviceWidgetImgView;
    this.deviceWidgetTxtInfo = deviceWidgetTxtInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceWidgetLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceWidgetLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching happens in the next step so that bind
    // receives the widget root and not the parent.
    View root = inflater.inflate(R.layout.device_widget_layout, parent, false);
    // A true attachToParent with a null parent throws a NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceWidgetLayoutBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first one missing is reported by its id.
    int id;
    // The image view is looked up before the text view, so if both are missing the reported id is
    // deviceWidgetImgView.
    missingId: {
      id = R.id.deviceWidgetImgView;
      ImageView deviceWidgetImgView = ViewBindings.findChildViewById(rootView, id);
      if (deviceWidgetImgView == null) {
        break missingId;
      }

      id = R.id.deviceWidgetTxtInfo;
      TextView deviceWidgetTxtInfo = ViewBindings.findChildViewById(rootView, id);
      if (deviceWidgetTxtInfo == null) {
        break missingId;
      }

      // The cast requires the given root to be a LinearLayout, otherwise it throws
      // ClassCastException after both children were found.
      return new DeviceWidgetLayoutBinding((LinearLayout) rootView, deviceWidgetImgView,
          deviceWidgetTxtInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
