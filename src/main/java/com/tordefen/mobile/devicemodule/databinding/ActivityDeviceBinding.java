/*
 * Holds typed references to the views of the activity_device layout. inflate creates the layout
 * and passes it to bind, which finds each required child by ID. bind returns a binding only when
 * every child is found; otherwise it throws an exception naming the first missing ID. getRoot
 * returns the top ConstraintLayout.
 */
package com.tordefen.mobile.devicemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.devicemodule.R;

public final class ActivityDeviceBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView_;

  @NonNull
  public final ImageView backgroundImage;

  @NonNull
  public final AppToolbar deviceToolbar;

  @NonNull
  public final FrameLayout fragmentContainer;

  /**
   * bind fills both rootView_ and this field from the same view, so getRoot() and rootView refer
   * to the same ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout rootView;

  private ActivityDeviceBinding(@NonNull ConstraintLayout rootView_,
      @NonNull ImageView backgroundImage, @NonNull AppToolbar deviceToolbar,
      @NonNull FrameLayout fragmentContainer, @NonNull ConstraintLayout rootView) {
    this.rootView_ = rootView_;
    this.backgroundImage = backgroundImage;
    this.deviceToolbar = deviceToolbar;
    this.fragmentContainer = fragmentContainer;
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivityDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached and is added to parent only on request; passing
    // true requires a non-null parent, or parent.addView throws.
    View root = inflater.inflate(R.layout.activity_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A null lookup leaves the block with id still holding that ID. For example, if device_toolbar
    // is absent, id is R.id.device_toolbar and the exception names it. The lookups run in a fixed
    // order, so only the first missing view is reported.
    missingId: {
      id = R.id.background_image;
      ImageView backgroundImage = ViewBindings.findChildViewById(rootView, id);
      if (backgroundImage == null) {
        break missingId;
      }

      id = R.id.device_toolbar;
      AppToolbar deviceToolbar = ViewBindings.findChildViewById(rootView, id);
      if (deviceToolbar == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a ConstraintLayout.
      ConstraintLayout rootView_ = (ConstraintLayout) rootView;

      return new ActivityDeviceBinding((ConstraintLayout) rootView, backgroundImage, deviceToolbar,
          fragmentContainer, rootView_);
    }
    // getResourceName returns the full "package:type/entry" form, which is added to the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
