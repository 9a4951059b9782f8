/*
 * Exposes the views of the fragment_monthly_score layout as final fields. These are a line chart,
 * two spinners, a date button, an info button, a progress bar, two containers and a no-data text.
 * inflate creates the layout and hands its root to bind. bind resolves the nine required children
 * by id in a fixed order and throws at the first one that is missing. The root must itself be a
 * ScrollView, since bind casts to that type and getRoot returns it.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.appframework.ui.VodafoneButton;
import com.tordefen.mobile.drivingbehaviourmodule.R;
import com.github.mikephil.charting.charts.LineChart;

public final class FragmentMonthlyScoreBinding implements ViewBinding {
  /**
   * Reachable only through getRoot, which returns it typed as ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final VodafoneButton btChangeDate;

  @NonNull
  public final Button btMonthlyScoreInfo;

  @NonNull
  public final ProgressBar loadingCircle;

  @NonNull
  public final Spinner monthSpinner;

  /**
   * Held as the charting library's LineChart, so its API is available without a cast.
   */
  @NonNull
  public final LineChart monthlyScoreGraph;

  @NonNull
  public final LinearLayout monthsDataContainer;

  @NonNull
  public final LinearLayout selectDateContainer;

  @NonNull
  public final TextView tvMonthlyScoreNoData;

  @NonNull
  public final Spinner yearSpinner;

  /**
   * Private; bind is its only caller and passes only views it has already checked for null.
   */
  private FragmentMonthlyScoreBinding(@NonNull ScrollView rootView,
      @NonNull VodafoneButton btChangeDate, @NonNull Button btMonthlyScoreInfo,
      @NonNull ProgressBar loadingCircle, @NonNull Spinner monthSpinner,
      @NonNull LineChart monthlyScoreGraph, @NonNull LinearLayout monthsDataContainer,
      @NonNull LinearLayout selectDateContainer, @NonNull TextView tvMonthlyScoreNoData,
      @NonNull Spinner yearSpinner) {
    this.rootView = rootView;
    this.btChangeDate = btChangeDate;
    this.btMonthlyScoreInfo = btMonthlyScoreInfo;
    this.loadingCircle = loadingCircle;
    this.monthSpinner = monthSpinner;
    this.monthlyScoreGraph = monthlyScoreGraph;
    this.monthsDataContainer = monthsDataContainer;
    this.selectDateContainer = selectDateContainer;
    this.tvMonthlyScoreNoData = tvMonthlyScoreNoData;
    this.yearSpinner = yearSpinner;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the root gets no layout params from a
   * container.
   */
  @NonNull
  public static FragmentMonthlyScoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMonthlyScoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; parent only supplies layout params, and attaching is done
    // by the explicit addView when requested.
    View root = inflater.inflate(R.layout.fragment_monthly_score, parent, false);
    // A null parent with attachToParent true makes addView throw NullPointerException, after the
    // layout has already been inflated.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts an already inflated view. For example, a root that lacks tvMonthlyScoreNoData but
   * holds every earlier id fails with a message naming tvMonthlyScoreNoData, and yearSpinner is
   * never looked up.
   */
  @NonNull
  public static FragmentMonthlyScoreBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btChangeDate;
      VodafoneButton btChangeDate = ViewBindings.findChildViewById(rootView, id);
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

      id = R.id.tvMonthlyScoreNoData;
      TextView tvMonthlyScoreNoData = ViewBindings.findChildViewById(rootView, id);
      if (tvMonthlyScoreNoData == null) {
        break missingId;
      }

      id = R.id.yearSpinner;
      Spinner yearSpinner = ViewBindings.findChildViewById(rootView, id);
      if (yearSpinner == null) {
        break missingId;
      }

      // Reached only when all nine lookups returned views; a root that is not a ScrollView makes
      // this cast throw ClassCastException.
      return new FragmentMonthlyScoreBinding((ScrollView) rootView, btChangeDate, btMonthlyScoreInfo,
          loadingCircle, monthSpinner, monthlyScoreGraph, monthsDataContainer, selectDateContainer,
          tvMonthlyScoreNoData, yearSpinner);
    }
    // Turns the numeric id of the first missing view into its resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
