/*
 * Binds the month_data_layout, a LinearLayout root holding two TextViews for a month's name and
 * value. inflate builds the view from the layout resource and hands it to bind, which checks that
 * both text views exist before wrapping them.
 */
package com.tordefen.mobile.drivingbehaviourmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.drivingbehaviourmodule.R;

public final class MonthDataLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView txtMonthName;

  @NonNull
  public final TextView txtMonthValue;

  /**
   * Only bind calls this, after both text views have passed their null checks.
   */
  private MonthDataLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView txtMonthName,
      @NonNull TextView txtMonthValue) {
    this.rootView = rootView;
    this.txtMonthName = txtMonthName;
    this.txtMonthValue = txtMonthValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MonthDataLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // The row is inflated without a parent, so the caller must attach getRoot itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MonthDataLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false; when attachToParent is true, the row is added by addView
    // before bind runs.
    View root = inflater.inflate(R.layout.month_data_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MonthDataLayoutBinding bind(@NonNull View rootView) {
    // Any missing view leaves the block with its id kept for the error message.
    int id;
    missingId: {
      // txtMonthName is checked first, so if both views are missing, the error names txtMonthName.
      id = R.id.txtMonthName;
      TextView txtMonthName = ViewBindings.findChildViewById(rootView, id);
      if (txtMonthName == null) {
        break missingId;
      }

      id = R.id.txtMonthValue;
      TextView txtMonthValue = ViewBindings.findChildViewById(rootView, id);
      if (txtMonthValue == null) {
        break missingId;
      }

      // WeeklyDataLayoutBinding looks up the same two ids under a FrameLayout root, so a view from
      // that layout would pass both lookups here and then fail this cast with a
      // ClassCastException.
      return new MonthDataLayoutBinding((LinearLayout) rootView, txtMonthName, txtMonthValue);
    }
    // id holds the first missing view's id, and getResourceName turns it into the full resource
    // name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
