/*
 * Gives typed access to the device_container_fragment layout: its FrameLayout root and the
 * carListContainer LinearLayout. inflate creates the view unattached and passes it to bind. bind
 * returns the binding only when carListContainer is found, and throws otherwise.
 */
package com.tordefen.mobile.devicemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.devicemodule.R;

public final class DeviceContainerFragmentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout carListContainer;

  private DeviceContainerFragmentBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout carListContainer) {
    this.rootView = rootView;
    this.carListContainer = carListContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceContainerFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceContainerFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching; when attachToParent is true, parent must be non-null or addView
    // throws.
    View root = inflater.inflate(R.layout.device_container_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceContainerFragmentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // If car_list_container is missing, control breaks out of the block and the exception below
    // names that ID.
    missingId: {
      id = R.id.car_list_container;
      LinearLayout carListContainer = ViewBindings.findChildViewById(rootView, id);
      if (carListContainer == null) {
        break missingId;
      }

      // The root is cast to FrameLayout, so a layout with any other root type throws
      // ClassCastException here.
      return new DeviceContainerFragmentBinding((FrameLayout) rootView, carListContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
