/*
 * Binds the time_select_layout view tree to typed fields. inflate builds the views from the
 * layout, and bind looks up the one required TextView by id and wraps it with the RelativeLayout
 * root. getRoot hands that root back to the caller.
 */
package com.tordefen.mobile.specialmodesmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.specialmodesmodule.R;

public final class TimeSelectLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView smTxtsep;

  private TimeSelectLayoutBinding(@NonNull RelativeLayout rootView, @NonNull TextView smTxtsep) {
    this.rootView = rootView;
    this.smTxtsep = smTxtsep;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TimeSelectLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TimeSelectLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never allowed to attach the view itself. When attachToParent is true the
    // root is added here instead, so parent must be non-null in that case.
    View root = inflater.inflate(R.layout.time_select_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TimeSelectLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.sm_txtsep;
      TextView smTxtsep = ViewBindings.findChildViewById(rootView, id);
      if (smTxtsep == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout, so bind only accepts a view tree whose root is that
      // type.
      return new TimeSelectLayoutBinding((RelativeLayout) rootView, smTxtsep);
    }
    // Reached only when the TextView is absent. The id is turned into its resource name so the
    // exception says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
