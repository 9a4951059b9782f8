/*
 * Binds the overall_kpi_row_layout, a ConstraintLayout row holding a DotsView and two TextViews
 * for a name and a rating. Both inflate overloads end in bind, which finds the three children by
 * id in field order and builds the instance through the private constructor, or throws naming the
 * first missing id.
 */
package com.tordefen.mobile.drivingbehaviourmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.drivingbehaviourmodule.DotsView;
import com.tordefen.mobile.drivingbehaviourmodule.R;

public final class OverallKpiRowLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final DotsView kpiDots;

  @NonNull
  public final TextView kpiName;

  @NonNull
  public final TextView kpiRating;

  /**
   * Only bind calls this, after all three children have passed their null checks.
   */
  private OverallKpiRowLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull DotsView kpiDots,
      @NonNull TextView kpiName, @NonNull TextView kpiRating) {
    this.rootView = rootView;
    this.kpiDots = kpiDots;
    this.kpiName = kpiName;
    this.kpiRating = kpiRating;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverallKpiRowLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the row is neither attached nor given layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverallKpiRowLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attachToRoot stays false, and attaching, when
    // asked, is done by addView before bind.
    View root = inflater.inflate(R.layout.overall_kpi_row_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverallKpiRowLayoutBinding bind(@NonNull View rootView) {
    // Any missing view leaves the block with its id kept for the error message.
    int id;
    missingId: {
      // Lookups run in field order. For example, if kpi_dots is found but kpi_name is not, id is
      // left at R.id.kpi_name and kpi_rating is never tried.
      id = R.id.kpi_dots;
      // The result type comes from the local variable, so a view with this id that is not a
      // DotsView fails on the assignment rather than coming back null.
      DotsView kpiDots = ViewBindings.findChildViewById(rootView, id);
      if (kpiDots == null) {
        break missingId;
      }

      id = R.id.kpi_name;
      TextView kpiName = ViewBindings.findChildViewById(rootView, id);
      if (kpiName == null) {
        break missingId;
      }

      id = R.id.kpi_rating;
      TextView kpiRating = ViewBindings.findChildViewById(rootView, id);
      if (kpiRating == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout passes the child lookups and then fails on this cast
      // with a ClassCastException.
      return new OverallKpiRowLayoutBinding((ConstraintLayout) rootView, kpiDots, kpiName,
          kpiRating);
    }
    // This line is reached only through a break, so id names the first missing view, reported as a
    // NullPointerException with its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
