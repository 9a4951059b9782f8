/*
 * Wraps the carfinder_widget_layout layout, whose LinearLayout root holds an image view and a text
 * view that are looked up by ID. Both inflate overloads end in bind. bind finds the two children
 * in order and either builds the binding or throws, naming the missing ID.
 */
package com.tordefen.mobile.carfindermodule.databinding;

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

import com.tordefen.mobile.carfindermodule.R;

public final class CarfinderWidgetLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView carfImgView;

  @NonNull
  public final TextView txtInfo;

  private CarfinderWidgetLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView carfImgView, @NonNull TextView txtInfo) {
    this.rootView = rootView;
    this.carfImgView = carfImgView;
    this.txtInfo = txtInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarfinderWidgetLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarfinderWidgetLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is not attached during inflation, so that the LinearLayout root reaches bind. An
    // attached inflate would return the parent instead.
    View root = inflater.inflate(R.layout.carfinder_widget_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarfinderWidgetLayoutBinding bind(@NonNull View rootView) {
    int id;
    // If carf_imgView is absent, the break leaves id set to that ID. txtInfo is then never looked
    // up, and the error path reports the image view.
    missingId: {
      id = R.id.carf_imgView;
      ImageView carfImgView = ViewBindings.findChildViewById(rootView, id);
      if (carfImgView == null) {
        break missingId;
      }

      id = R.id.txtInfo;
      TextView txtInfo = ViewBindings.findChildViewById(rootView, id);
      if (txtInfo == null) {
        break missingId;
      }

      // The root is cast only after both children are found. It must be a LinearLayout, or a
      // ClassCastException is thrown here.
      return new CarfinderWidgetLayoutBinding((LinearLayout) rootView, carfImgView, txtInfo);
    }
    // The numeric ID is converted to its resource name, so the exception says which of the two
    // views the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
