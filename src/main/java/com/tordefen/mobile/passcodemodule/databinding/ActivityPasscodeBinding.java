/*
 * Wraps the activity_passcode layout. Its root FrameLayout is itself the passcode container, so
 * both fields refer to the same view; inflate builds the view tree and bind wraps an existing one.
 */
package com.tordefen.mobile.passcodemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.tordefen.mobile.passcodemodule.R;

public final class ActivityPasscodeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout passcodeContainer;

  private ActivityPasscodeBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout passcodeContainer) {
    this.rootView = rootView;
    this.passcodeContainer = passcodeContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPasscodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPasscodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the result as the layout root rather than the parent, which bind needs;
    // attaching is then done by hand only when requested.
    View root = inflater.inflate(R.layout.activity_passcode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPasscodeBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No lookup is needed because the container is the root view, taken by a direct cast.
    FrameLayout passcodeContainer = (FrameLayout) rootView;

    return new ActivityPasscodeBinding((FrameLayout) rootView, passcodeContainer);
  }
}
