/*
 * Binds the daily-distance layout to typed fields so callers never search by id themselves. The
 * two inflate methods build the view tree from R.layout.fragment_daily_distance and pass its root
 * to bind. bind looks up seventeen required child views in a fixed order and builds the holder
 * only if every one is found. If any is missing, bind throws instead of returning a partly filled
 * binding. Each instance is immutable once built, and getRoot hands back the ScrollView at the top
 * of the tree.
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

public final class FragmentDailyDistanceBinding implements ViewBinding {
  /**
   * Top of the inflated tree. bind casts the given root to ScrollView, so the layout's outermost
   * element must be a ScrollView or bind fails with a ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout afternoonLayout;

  @NonNull
  public final VodafoneButton btChangeDate;

  @NonNull
  public final Button btDailyDistanceInfo;

  /**
   * The three dot views are typed only as View, so just base View methods such as background or
   * visibility can be used without a cast.
   */
  @NonNull
  public final View dailyAfternoonDot;

  /**
   * Chart view from the MPAndroidChart library, which callers fill with data after binding.
   */
  @NonNull
  public final BarChart dailyDistanceGraph;

  @NonNull
  public final View dailyMorningDot;

  @NonNull
  public final View dailyNightDot;

  @NonNull
  public final Spinner daySpinner;

  @NonNull
  public final ProgressBar loadingCircle;

  @NonNull
  public final Spinner monthSpinner;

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

  private FragmentDailyDistanceBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout afternoonLayout, @NonNull VodafoneButton btChangeDate,
      @NonNull Button btDailyDistanceInfo, @NonNull View dailyAfternoonDot,
      @NonNull BarChart dailyDistanceGraph, @NonNull View dailyMorningDot,
      @NonNull View dailyNightDot, @NonNull Spinner daySpinner, @NonNull ProgressBar loadingCircle,
      @NonNull Spinner monthSpinner, @NonNull LinearLayout morningLayout,
      @NonNull LinearLayout nightLayout, @NonNull LinearLayout selectDateContainer,
      @NonNull TextView txtDailyValue1, @NonNull TextView txtDailyValue2,
      @NonNull TextView txtDailyValue3, @NonNull Spinner yearSpinner) {
    this.rootView = rootView;
    this.afternoonLayout = afternoonLayout;
    this.btChangeDate = btChangeDate;
    this.btDailyDistanceInfo = btDailyDistanceInfo;
    this.dailyAfternoonDot = dailyAfternoonDot;
    this.dailyDistanceGraph = dailyDistanceGraph;
    this.dailyMorningDot = dailyMorningDot;
    this.dailyNightDot = dailyNightDot;
    this.daySpinner = daySpinner;
    this.loadingCircle = loadingCircle;
    this.monthSpinner = monthSpinner;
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
   * With a null parent, LayoutInflater cannot build LayoutParams for the root, so the root's
   * layout_ attributes are dropped until the view is added to a container.
   */
  @NonNull
  public static FragmentDailyDistanceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDailyDistanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent always false even when a parent is given. The parent is still
    // used to generate correct LayoutParams, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.fragment_daily_distance, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDailyDistanceBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which names it in the error.
    int id;
    // Each step sets id before the lookup, so id always holds the view that failed. For example,
    // if daySpinner is absent, the first seven lookups pass, id becomes R.id.daySpinner, and the
    // break skips the constructor.
    missingId: {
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

      id = R.id.btDailyDistanceInfo;
      Button btDailyDistanceInfo = ViewBindings.findChildViewById(rootView, id);
      if (btDailyDistanceInfo == null) {
        break missingId;
      }

      id = R.id.dailyAfternoonDot;
      View dailyAfternoonDot = ViewBindings.findChildViewById(rootView, id);
      if (dailyAfternoonDot == null) {
        break missingId;
      }

      id = R.id.dailyDistanceGraph;
      BarChart dailyDistanceGraph = ViewBindings.findChildViewById(rootView, id);
      if (dailyDistanceGraph == null) {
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

      id = R.id.daySpinner;
      Spinner daySpinner = ViewBindings.findChildViewById(rootView, id);
      if (daySpinner == null) {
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

      // Reached only when all seventeen lookups succeeded; the cast relies on the ScrollView root
      // noted on rootView.
      return new FragmentDailyDistanceBinding((ScrollView) rootView, afternoonLayout, btChangeDate,
          btDailyDistanceInfo, dailyAfternoonDot, dailyDistanceGraph, dailyMorningDot,
          dailyNightDot, daySpinner, loadingCircle, monthSpinner, morningLayout, nightLayout,
          selectDateContainer, txtDailyValue1, txtDailyValue2, txtDailyValue3, yearSpinner);
    }
    // getResourceName returns the full name in package:type/entry form, so the message shows
    // something like ...:id/daySpinner rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
