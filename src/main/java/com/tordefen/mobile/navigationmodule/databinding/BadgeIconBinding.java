/*
 * Binding for R.layout.badge_icon, whose root is itself the counter TextView, so rootView and
 * tvCounter are the same object. bind does no id lookup; it only checks for null and casts the
 * root.
 */
package com.tordefen.mobile.navigationmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.tordefen.mobile.navigationmodule.R;

public final class BadgeIconBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView tvCounter;

  private BadgeIconBinding(@NonNull TextView rootView, @NonNull TextView tvCounter) {
    this.rootView = rootView;
    this.tvCounter = tvCounter;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static BadgeIconBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BadgeIconBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached; with attachToParent true it is then added to parent, which
    // must be non-null.
    View root = inflater.inflate(R.layout.badge_icon, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BadgeIconBinding bind(@NonNull View rootView) {
    // The check runs at runtime because the @NonNull annotation is not enforced. A root that is
    // not a TextView fails at the cast below with ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    TextView textView = (TextView) rootView;

    return new BadgeIconBinding((TextView) rootView, textView);
  }
}
