/*
 * Binds the car_container_fragment layout, a ScrollView root holding one LinearLayout exposed as
 * carListContainer. Both inflate overloads end in bind, which succeeds only if that one child is
 * found.
 */
package com.tordefen.mobile.accountmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.accountmodule.R;

public final class CarContainerFragmentBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout carListContainer;

  private CarContainerFragmentBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout carListContainer) {
    this.rootView = rootView;
    this.carListContainer = carListContainer;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static CarContainerFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarContainerFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself. When attachToParent is true it is added below,
    // so parent must then be non-null.
    View root = inflater.inflate(R.layout.car_container_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarContainerFragmentBinding bind(@NonNull View rootView) {
    // id always holds the view currently looked up, so the error names the missing one.
    int id;
    missingId: {
      id = R.id.car_list_container;
      LinearLayout carListContainer = ViewBindings.findChildViewById(rootView, id);
      if (carListContainer == null) {
        break missingId;
      }

      // With a single lookup, only one id can appear in the error below. A root that is not a
      // ScrollView fails in this cast instead.
      return new CarContainerFragmentBinding((ScrollView) rootView, carListContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
