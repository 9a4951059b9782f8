/*
 * Holds typed references to the views of the fragment_monthly_distance layout and exposes them as
 * final fields. Either inflate overload builds the layout and passes its root to bind. bind looks
 * up each required child by id in a fixed order and throws at the first one that is absent. It
 * calls the private constructor only when all sixteen views are found. The root must itself be a
 * ScrollView, because bind casts to that type and getRoot returns it. Once built, the binding does
 * not change, since every field is final and set once.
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
import com.github.mikephil.charting.charts.BarChart;

public final class FragmentMonthlyDistanceBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which narrows the ViewBinding return type to
   * ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout afternoonLayout;

  @NonNull
  public final VodafoneButton btChangeDate;

  @NonNull
  public final Button btMonthlyDistanceInfo;

  /**
   * The three dot fields are declared as plain View, so no widget-specific methods are available
   * on them without a cast.
   */
  @NonNull
  public final View dailyAfternoonDot;

  @NonNull
  public final View dailyMorningDot;

  @NonNull
  public final View dailyNightDot;

  @NonNull
  public final ProgressBar loadingCircle;

  @NonNull
  public final Spinner monthSpinner;

  /**
   * Held with its concrete BarChart type from the charting library, so its chart API is usable
   * without a cast.
   */
  @NonNull
  public final BarChart monthlyDistanceGraph;

  @NonNull
  public final LinearLayout morningLayout;

  @NonNull
  public final LinearLayout nightLayout;

  @NonNull
  public final LinearLayout selectDateContainer;

  @NonNull
  public final TextView txtDailyValue1;

  @NonNull
  public final TextView txtDailyValue2;

  @NonNull
  public final TextView txtDailyValue3;

  @NonNull
  public final Spinner yearSpinner;

  /**
   * Private, so the only way to get an instance is through bind, which passes a constructor
   * argument only after checking that it is not null.
   */
  private FragmentMonthlyDistanceBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout afternoonLayout, @NonNull VodafoneButton btChangeDate,
      @NonNull Button btMonthlyDistanceInfo, @NonNull View dailyAfternoonDot,
      @NonNull View dailyMorningDot, @NonNull View dailyNightDot, @NonNull ProgressBar loadingCircle,
      @NonNull Spinner monthSpinner, @NonNull BarChart monthlyDistanceGraph,
      @NonNull LinearLayout morningLayout, @NonNull LinearLayout nightLayout,
      @NonNull LinearLayout selectDateContainer, @NonNull TextView txtDailyValue1,
      @NonNull TextView txtDailyValue2, @NonNull TextView txtDailyValue3,
      @NonNull Spinner yearSpinner) {
    this.rootView = rootView;
    this.afternoonLayout = afternoonLayout;
    this.btChangeDate = btChangeDate;
    this.btMonthlyDistanceInfo = btMonthlyDistanceInfo;
    this.dailyAfternoonDot = dailyAfternoonDot;
    this.dailyMorningDot = dailyMorningDot;
    this.dailyNightDot = dailyNightDot;
    this.loadingCircle = loadingCircle;
    this.monthSpinner = monthSpinner;
    this.monthlyDistanceGraph = monthlyDistanceGraph;
    this.morningLayout = morningLayout;
    this.nightLayout = nightLayout;
    this.selectDateContainer = selectDateContainer;
    this.txtDailyValue1 = txtDailyValue1;
    this.txtDailyValue2 = txtDailyValue2;
    this.txtDailyValue3 = txtDailyValue3;
    this.yearSpinner = yearSpinner;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static FragmentMonthlyDistanceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMonthlyDistanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here, even when attachToParent is true, so the inflater only uses parent
    // to produce layout params; attaching is done separately below.
    View root = inflater.inflate(R.layout.fragment_monthly_distance, parent, false);
    // parent must be non-null when attachToParent is true, otherwise addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so if a child is missing, the root has already been added to
    // parent when the exception is thrown.
    return bind(root);
  }

  /**
   * Works on any already inflated view, which must contain every required id and be a ScrollView
   * itself.
   */
  @NonNull
  public static FragmentMonthlyDistanceBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Lookups run in a fixed order. If afternoon_layout is found but btChangeDate is not, id
      // still holds R.id.btChangeDate when the block is left, so the exception names that view.
      // Views later in the order are not checked at all.
      id = R.id.afternoon_layout;
      LinearLayout afternoonLayout = ViewBindings.findChildViewById(rootView, id);
      if (afternoonLayout == null) {
        break missingId;
      }

      id = R.id.btChangeDate;
      VodafoneButton btChangeDate = ViewBindings.findChildViewById(rootView, id);
      if (btChangeDate == null) {
        break missingId;
      }

      id = R.id.btMonthlyDistanceInfo;
      Button btMonthlyDistanceInfo = ViewBindings.findChildViewById(rootView, id);
      if (btMonthlyDistanceInfo == null) {
        break missingId;
      }

      id = R.id.dailyAfternoonDot;
      View dailyAfternoonDot = ViewBindings.findChildViewById(rootView, id);
      if (dailyAfternoonDot == null) {
        break missingId;
      }

      id = R.id.dailyMorningDot;
      View dailyMorningDot = ViewBindings.findChildViewById(rootView, id);
      if (dailyMorningDot == null) {
        break missingId;
      }

      id = R.id.dailyNightDot;
      View dailyNightDot = ViewBindings.findChildViewById(rootView, id);
      if (dailyNightDot == null) {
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

      id = R.id.monthlyDistanceGraph;
      BarChart monthlyDistanceGraph = ViewBindings.findChildViewById(rootView, id);
      if (monthlyDistanceGraph == null) {
        break missingId;
      }

      // Layout ids here mix snake_case and camelCase; for example, morning_layout maps to the
      // field morningLayout. Search the layout by the id used in each lookup, not by the field
      // name.
      id = R.id.morning_layout;
      LinearLayout morningLayout = ViewBindings.findChildViewById(rootView, id);
      if (morningLayout == null) {
        break missingId;
      }

      id = R.id.night_layout;
      LinearLayout nightLayout = ViewBindings.findChildViewById(rootView, id);
      if (nightLayout == null) {
        break missingId;
      }

      id = R.id.selectDateContainer;
      LinearLayout selectDateContainer = ViewBindings.findChildViewById(rootView, id);
      if (selectDateContainer == null) {
        break missingId;
      }

      id = R.id.txtDailyValue1;
      TextView txtDailyValue1 = ViewBindings.findChildViewById(rootView, id);
      if (txtDailyValue1 == null) {
        break missingId;
      }

      id = R.id.txtDailyValue2;
      TextView txtDailyValue2 = ViewBindings.findChildViewById(rootView, id);
      if (txtDailyValue2 == null) {
        break missingId;
      }

      id = R.id.txtDailyValue3;
      TextView txtDailyValue3 = ViewBindings.findChildViewById(rootView, id);
      if (txtDailyValue3 == null) {
        break missingId;
      }

      id = R.id.yearSpinner;
      Spinner yearSpinner = ViewBindings.findChildViewById(rootView, id);
      if (yearSpinner == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups succeeded; the cast throws ClassCastException if the
      // bound root is not a ScrollView.
      return new FragmentMonthlyDistanceBinding((ScrollView) rootView, afternoonLayout,
          btChangeDate, btMonthlyDistanceInfo, dailyAfternoonDot, dailyMorningDot, dailyNightDot,
          loadingCircle, monthSpinner, monthlyDistanceGraph, morningLayout, nightLayout,
          selectDateContainer, txtDailyValue1, txtDailyValue2, txtDailyValue3, yearSpinner);
    }
    // Converts the numeric id left in id into its full package:type/entry resource name, so the
    // message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws rather than returning null, so callers never receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
