/*
 * Binds the activity_login layout, whose root is itself the FrameLayout used as the login
 * container, so getRoot() and loginContainer return the same view.
 */
package com.tordefen.mobile.loginmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.tordefen.mobile.loginmodule.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout loginContainer;

  private ActivityLoginBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout loginContainer) {
    this.rootView = rootView;
    this.loginContainer = loginContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds the view manually, so bind receives the layout root
    // rather than the parent. attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child lookup is needed because the container is the root; a root that is not a
    // FrameLayout fails here with ClassCastException.
    FrameLayout login_container = (FrameLayout) rootView;

    return new ActivityLoginBinding((FrameLayout) rootView, login_container);
  }
}
