/*
 * Gives typed access to the views of the fragment_weekly_score layout, whose root is a ScrollView
 * holding two Buttons, a ProgressBar, two Spinners, an MPAndroidChart LineChart and two
 * LinearLayouts. Both inflate overloads end in bind. bind finds all eight children by id in field
 * order, then either builds the instance through the private constructor or throws, naming the
 * first id it could not find.
 */
package com.tordefen.mobile.drivingbehaviourmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.drivingbehaviourmodule.R;
import com.github.mikephil.charting.charts.LineChart;

public final class FragmentWeeklyScoreBinding implements ViewBinding {
  /**
   * The layout's top view, kept private and returned by getRoot as a ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btChangeDate;

  @NonNull
  public final Button btMonthlyScoreInfo;

  @NonNull
  public final ProgressBar loadingCircle;

  @NonNull
  public final Spinner monthSpinner;

  @NonNull
  public final LineChart monthlyScoreGraph;

  @NonNull
  public final LinearLayout monthsDataContainer;

  @NonNull
  public final LinearLayout selectDateContainer;

  @NonNull
  public final Spinner yearSpinner;

  /**
   * Only bind calls this, after every argument has passed its null check.
   */
  private FragmentWeeklyScoreBinding(@NonNull ScrollView rootView, @NonNull Button btChangeDate,
      @NonNull Button btMonthlyScoreInfo, @NonNull ProgressBar loadingCircle,
      @NonNull Spinner monthSpinner, @NonNull LineChart monthlyScoreGraph,
      @NonNull LinearLayout monthsDataContainer, @NonNull LinearLayout selectDateContainer,
      @NonNull Spinner yearSpinner) {
    this.rootView = rootView;
    this.btChangeDate = btChangeDate;
    this.btMonthlyScoreInfo = btMonthlyScoreInfo;
    this.loadingCircle = loadingCircle;
    this.monthSpinner = monthSpinner;
    this.monthlyScoreGraph = monthlyScoreGraph;
    this.monthsDataContainer = monthsDataContainer;
    this.selectDateContainer = selectDateContainer;
    this.yearSpinner = yearSpinner;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWeeklyScoreBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attaching, the caller must place getRoot in a view tree itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWeeklyScoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, and the parent only supplies layout params; attaching, when asked,
    // is done separately by addView.
    View root = inflater.inflate(R.layout.fragment_weekly_score, parent, false);
    if (attachToParent) {
      // The root is added before bind runs, so it stays in the parent even if bind throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWeeklyScoreBinding bind(@NonNull View rootView) {
    // Any missing view leaves the block with its id kept for the error message.
    int id;
    missingId: {
      // Lookups run in field order. For example, if both buttons are found but loadingCircle is
      // not, id is left at R.id.loadingCircle, and monthSpinner and the later ids are never tried.
      id = R.id.btChangeDate;
      Button btChangeDate = ViewBindings.findChildViewById(rootView, id);
      if (btChangeDate == null) {
        break missingId;
      }

      id = R.id.btMonthlyScoreInfo;
      Button btMonthlyScoreInfo = ViewBindings.findChildViewById(rootView, id);
      if (btMonthlyScoreInfo == null) {
        break missingId;
      }

      id = R.id.loadingCircle;
      ProgressBar loadingCircle = ViewBindings.findChildViewById(rootView, id);
      if (loadingCircle == null) {
        break missingId;
      }

      id = R.id.monthSpinner;
      Spinner monthSpinner = ViewBindings.findChildViewById(rootView, id);
      if (monthSpinner == null) {
        break missingId;
      }

      id = R.id.monthlyScoreGraph;
      // The chart type comes from the local variable, so a view with this id that is not a
      // LineChart fails on the assignment rather than coming back null.
      LineChart monthlyScoreGraph = ViewBindings.findChildViewById(rootView, id);
      if (monthlyScoreGraph == null) {
        break missingId;
      }

      id = R.id.monthsDataContainer;
      LinearLayout monthsDataContainer = ViewBindings.findChildViewById(rootView, id);
      if (monthsDataContainer == null) {
        break missingId;
      }

      id = R.id.selectDateContainer;
      LinearLayout selectDateContainer = ViewBindings.findChildViewById(rootView, id);
      if (selectDateContainer == null) {
        break missingId;
      }

      id = R.id.yearSpinner;
      Spinner yearSpinner = ViewBindings.findChildViewById(rootView, id);
      if (yearSpinner == null) {
        break missingId;
      }

      // A root that is not a ScrollView passes the child lookups and then fails here with a
      // ClassCastException.
      return new FragmentWeeklyScoreBinding((ScrollView) rootView, btChangeDate,
          btMonthlyScoreInfo, loadingCircle, monthSpinner, monthlyScoreGraph, monthsDataContainer,
          selectDateContainer, yearSpinner);
    }
    // id holds the first missing view's id, and getResourceName gives its full package:type/name
    // form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers see a missing view as a NullPointerException, not as a null return.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
