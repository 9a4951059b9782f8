/*
 * Wraps the carfinder_list_dir layout, whose root is a single TextView with no children to look
 * up. Both inflate overloads end in bind, which only checks for null and casts the root.
 */
package com.tordefen.mobile.carfindermodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.tordefen.mobile.carfindermodule.R;

public final class CarfinderListDirBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private CarfinderListDirBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static CarfinderListDirBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarfinderListDirBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching so that the returned view is the TextView itself
    // and not the parent. It is added to the parent afterwards if requested.
    View root = inflater.inflate(R.layout.carfinder_list_dir, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarfinderListDirBinding bind(@NonNull View rootView) {
    // The annotation is not enforced at runtime, so a null root is rejected here explicitly with a
    // named exception.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws a ClassCastException if the given view is not a TextView.
    return new CarfinderListDirBinding((TextView) rootView);
  }
}
