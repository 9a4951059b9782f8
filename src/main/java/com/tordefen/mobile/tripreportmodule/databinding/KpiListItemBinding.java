/*
 * Binds the kpi_list_item layout: a LinearLayout root holding a DotsView and a label, both found
 * by ID. The inflate methods end in bind. bind looks up the two children in order, throws with the
 * first missing ID's resource name and otherwise stores them through the private constructor.
 */
package com.tordefen.mobile.tripreportmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.tripreportmodule.DotsView;
import com.tordefen.mobile.tripreportmodule.R;

public final class KpiListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * DotsView is this module's own view class; the view under kpi_dots must be that class or a
   * subclass, or bind throws ClassCastException.
   */
  @NonNull
  public final DotsView kpiDots;

  @NonNull
  public final TextView kpiLabel;

  private KpiListItemBinding(@NonNull LinearLayout rootView, @NonNull DotsView kpiDots,
      @NonNull TextView kpiLabel) {
    this.rootView = rootView;
    this.kpiDots = kpiDots;
    this.kpiLabel = kpiLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KpiListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, or addView throws a
   * NullPointerException.
   */
  @NonNull
  public static KpiListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.kpi_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KpiListItemBinding bind(@NonNull View rootView) {
    int id;
    // If kpi_dots is missing, id stays R.id.kpi_dots and the label lookup never runs, so only the
    // first absent view is reported.
    missingId: {
      id = R.id.kpi_dots;
      DotsView kpiDots = ViewBindings.findChildViewById(rootView, id);
      if (kpiDots == null) {
        break missingId;
      }

      id = R.id.kpi_label;
      TextView kpiLabel = ViewBindings.findChildViewById(rootView, id);
      if (kpiLabel == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new KpiListItemBinding((LinearLayout) rootView, kpiDots, kpiLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
