/*
 * Binds the journey-length layout to typed fields. inflate builds the tree from
 * R.layout.fragment_journey_length and hands the root to bind. bind resolves every required child
 * by id in one fixed sequence and then passes them, in the same order, to a private constructor.
 * Most fields are TextViews in five-per-row groups (Average, Community, Percentage, Title, Total),
 * one group per distance band. The group names and the control views (date button, spinners,
 * loading circle, chart) overlap with the daily-distance binding. A missing view stops binding
 * with an exception naming it, so a holder always has all fields set.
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

public final class FragmentJourneyLengthBinding implements ViewBinding {
  /**
   * bind casts the root to ScrollView, so the layout's outermost element must be one.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final VodafoneButton btChangeDate;

  /**
   * Bound from R.id.btDailyDistanceInfo, the same id the daily-distance binding uses, so both
   * layouts must declare a view with that id.
   */
  @NonNull
  public final Button btDailyDistanceInfo;

  @NonNull
  public final BarChart journeyLengthGraph;

  @NonNull
  public final ProgressBar loadingCircle;

  @NonNull
  public final Spinner monthSpinner;

  /**
   * The five views of each distance band are looked up and stored together. Adding a band means
   * adding all five fields, five lookups and five constructor arguments.
   */
  @NonNull
  public final TextView over80kmAverage;

  @NonNull
  public final TextView over80kmCommunity;

  @NonNull
  public final TextView over80kmPercentage;

  @NonNull
  public final TextView over80kmTitle;

  @NonNull
  public final TextView over80kmTotal;

  @NonNull
  public final LinearLayout selectDateContainer;

  /**
   * Typed as LinearLayout; if the layout element at R.id.table is changed to another container
   * type, this field type must change with it.
   */
  @NonNull
  public final LinearLayout table;

  @NonNull
  public final TextView to16kmAverage;

  @NonNull
  public final TextView to16kmCommunity;

  @NonNull
  public final TextView to16kmPercentage;

  @NonNull
  public final TextView to16kmTitle;

  @NonNull
  public final TextView to16kmTotal;

  @NonNull
  public final TextView to80kmAverage;

  @NonNull
  public final TextView to80kmCommunity;

  @NonNull
  public final TextView to80kmPercentage;

  @NonNull
  public final TextView to80kmTitle;

  @NonNull
  public final TextView to80kmTotal;

  @NonNull
  public final TextView to8kmAverage;

  @NonNull
  public final TextView to8kmCommunity;

  @NonNull
  public final TextView to8kmPercentage;

  @NonNull
  public final TextView to8kmTitle;

  @NonNull
  public final TextView to8kmTotal;

  @NonNull
  public final TextView txtTitleDistance;

  @NonNull
  public final TextView under1kmAverage;

  @NonNull
  public final TextView under1kmCommunity;

  @NonNull
  public final TextView under1kmPercentage;

  @NonNull
  public final TextView under1kmTitle;

  @NonNull
  public final TextView under1kmTotal;

  @NonNull
  public final Spinner yearSpinner;

  /**
   * Arguments are positional, and most share the TextView type. Swapping two of them still
   * compiles but wires a field to the wrong view, so this list must stay in the same order as the
   * call in bind.
   */
  private FragmentJourneyLengthBinding(@NonNull ScrollView rootView,
      @NonNull VodafoneButton btChangeDate, @NonNull Button btDailyDistanceInfo,
      @NonNull BarChart journeyLengthGraph, @NonNull ProgressBar loadingCircle,
      @NonNull Spinner monthSpinner, @NonNull TextView over80kmAverage,
      @NonNull TextView over80kmCommunity, @NonNull TextView over80kmPercentage,
      @NonNull TextView over80kmTitle, @NonNull TextView over80kmTotal,
      @NonNull LinearLayout selectDateContainer, @NonNull LinearLayout table,
      @NonNull TextView to16kmAverage, @NonNull TextView to16kmCommunity,
      @NonNull TextView to16kmPercentage, @NonNull TextView to16kmTitle,
      @NonNull TextView to16kmTotal, @NonNull TextView to80kmAverage,
      @NonNull TextView to80kmCommunity, @NonNull TextView to80kmPercentage,
      @NonNull TextView to80kmTitle, @NonNull TextView to80kmTotal,
      @NonNull TextView to8kmAverage, @NonNull TextView to8kmCommunity,
      @NonNull TextView to8kmPercentage, @NonNull TextView to8kmTitle,
      @NonNull TextView to8kmTotal, @NonNull TextView txtTitleDistance,
      @NonNull TextView under1kmAverage, @NonNull TextView under1kmCommunity,
      @NonNull TextView under1kmPercentage, @NonNull TextView under1kmTitle,
      @NonNull TextView under1kmTotal, @NonNull Spinner yearSpinner) {
    this.rootView = rootView;
    this.btChangeDate = btChangeDate;
    this.btDailyDistanceInfo = btDailyDistanceInfo;
    this.journeyLengthGraph = journeyLengthGraph;
    this.loadingCircle = loadingCircle;
    this.monthSpinner = monthSpinner;
    this.over80kmAverage = over80kmAverage;
    this.over80kmCommunity = over80kmCommunity;
    this.over80kmPercentage = over80kmPercentage;
    this.over80kmTitle = over80kmTitle;
    this.over80kmTotal = over80kmTotal;
    this.selectDateContainer = selectDateContainer;
    this.table = table;
    this.to16kmAverage = to16kmAverage;
    this.to16kmCommunity = to16kmCommunity;
    this.to16kmPercentage = to16kmPercentage;
    this.to16kmTitle = to16kmTitle;
    this.to16kmTotal = to16kmTotal;
    this.to80kmAverage = to80kmAverage;
    this.to80kmCommunity = to80kmCommunity;
    this.to80kmPercentage = to80kmPercentage;
    this.to80kmTitle = to80kmTitle;
    this.to80kmTotal = to80kmTotal;
    this.to8kmAverage = to8kmAverage;
    this.to8kmCommunity = to8kmCommunity;
    this.to8kmPercentage = to8kmPercentage;
    this.to8kmTitle = to8kmTitle;
    this.to8kmTotal = to8kmTotal;
    this.txtTitleDistance = txtTitleDistance;
    this.under1kmAverage = under1kmAverage;
    this.under1kmCommunity = under1kmCommunity;
    this.under1kmPercentage = under1kmPercentage;
    this.under1kmTitle = under1kmTitle;
    this.under1kmTotal = under1kmTotal;
    this.yearSpinner = yearSpinner;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentJourneyLengthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentJourneyLengthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams here, because attaching is always deferred to the
    // explicit addView below.
    View root = inflater.inflate(R.layout.fragment_journey_length, parent, false);
    // A true attachToParent with a null parent throws a NullPointerException at addView, so
    // callers must pass a parent whenever they ask to attach.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each ViewBindings.findChildViewById call searches below rootView for one id and returns null
   * when nothing matches. A null result ends the whole bind rather than leaving a field unset.
   */
  @NonNull
  public static FragmentJourneyLengthBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which names it in the error.
    int id;
    // Lookups run in the listed order, not in layout order. If both to8kmTitle and under1kmTotal
    // are missing, only to8kmTitle, checked first, appears in the error.
    missingId: {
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

      id = R.id.journeyLengthGraph;
      BarChart journeyLengthGraph = ViewBindings.findChildViewById(rootView, id);
      if (journeyLengthGraph == null) {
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

      id = R.id.over80kmAverage;
      TextView over80kmAverage = ViewBindings.findChildViewById(rootView, id);
      if (over80kmAverage == null) {
        break missingId;
      }

      id = R.id.over80kmCommunity;
      TextView over80kmCommunity = ViewBindings.findChildViewById(rootView, id);
      if (over80kmCommunity == null) {
        break missingId;
      }

      id = R.id.over80kmPercentage;
      TextView over80kmPercentage = ViewBindings.findChildViewById(rootView, id);
      if (over80kmPercentage == null) {
        break missingId;
      }

      id = R.id.over80kmTitle;
      TextView over80kmTitle = ViewBindings.findChildViewById(rootView, id);
      if (over80kmTitle == null) {
        break missingId;
      }

      id = R.id.over80kmTotal;
      TextView over80kmTotal = ViewBindings.findChildViewById(rootView, id);
      if (over80kmTotal == null) {
        break missingId;
      }

      id = R.id.selectDateContainer;
      LinearLayout selectDateContainer = ViewBindings.findChildViewById(rootView, id);
      if (selectDateContainer == null) {
        break missingId;
      }

      id = R.id.table;
      LinearLayout table = ViewBindings.findChildViewById(rootView, id);
      if (table == null) {
        break missingId;
      }

      // Ids are checked in string order, so to16km comes before to80km, which comes before to8km.
      // This reflects sorting, not distance order.
      id = R.id.to16kmAverage;
      TextView to16kmAverage = ViewBindings.findChildViewById(rootView, id);
      if (to16kmAverage == null) {
        break missingId;
      }

      id = R.id.to16kmCommunity;
      TextView to16kmCommunity = ViewBindings.findChildViewById(rootView, id);
      if (to16kmCommunity == null) {
        break missingId;
      }

      id = R.id.to16kmPercentage;
      TextView to16kmPercentage = ViewBindings.findChildViewById(rootView, id);
      if (to16kmPercentage == null) {
        break missingId;
      }

      id = R.id.to16kmTitle;
      TextView to16kmTitle = ViewBindings.findChildViewById(rootView, id);
      if (to16kmTitle == null) {
        break missingId;
      }

      id = R.id.to16kmTotal;
      TextView to16kmTotal = ViewBindings.findChildViewById(rootView, id);
      if (to16kmTotal == null) {
        break missingId;
      }

      id = R.id.to80kmAverage;
      TextView to80kmAverage = ViewBindings.findChildViewById(rootView, id);
      if (to80kmAverage == null) {
        break missingId;
      }

      id = R.id.to80kmCommunity;
      TextView to80kmCommunity = ViewBindings.findChildViewById(rootView, id);
      if (to80kmCommunity == null) {
        break missingId;
      }

      id = R.id.to80kmPercentage;
      TextView to80kmPercentage = ViewBindings.findChildViewById(rootView, id);
      if (to80kmPercentage == null) {
        break missingId;
      }

      id = R.id.to80kmTitle;
      TextView to80kmTitle = ViewBindings.findChildViewById(rootView, id);
      if (to80kmTitle == null) {
        break missingId;
      }

      id = R.id.to80kmTotal;
      TextView to80kmTotal = ViewBindings.findChildViewById(rootView, id);
      if (to80kmTotal == null) {
        break missingId;
      }

      id = R.id.to8kmAverage;
      TextView to8kmAverage = ViewBindings.findChildViewById(rootView, id);
      if (to8kmAverage == null) {
        break missingId;
      }

      id = R.id.to8kmCommunity;
      TextView to8kmCommunity = ViewBindings.findChildViewById(rootView, id);
      if (to8kmCommunity == null) {
        break missingId;
      }

      id = R.id.to8kmPercentage;
      TextView to8kmPercentage = ViewBindings.findChildViewById(rootView, id);
      if (to8kmPercentage == null) {
        break missingId;
      }

      id = R.id.to8kmTitle;
      TextView to8kmTitle = ViewBindings.findChildViewById(rootView, id);
      if (to8kmTitle == null) {
        break missingId;
      }

      id = R.id.to8kmTotal;
      TextView to8kmTotal = ViewBindings.findChildViewById(rootView, id);
      if (to8kmTotal == null) {
        break missingId;
      }

      // txtTitleDistance sits among the band groups only because of the same name ordering; it is
      // a single view, not part of a five-view row.
      id = R.id.txtTitleDistance;
      TextView txtTitleDistance = ViewBindings.findChildViewById(rootView, id);
      if (txtTitleDistance == null) {
        break missingId;
      }

      id = R.id.under1kmAverage;
      TextView under1kmAverage = ViewBindings.findChildViewById(rootView, id);
      if (under1kmAverage == null) {
        break missingId;
      }

      id = R.id.under1kmCommunity;
      TextView under1kmCommunity = ViewBindings.findChildViewById(rootView, id);
      if (under1kmCommunity == null) {
        break missingId;
      }

      id = R.id.under1kmPercentage;
      TextView under1kmPercentage = ViewBindings.findChildViewById(rootView, id);
      if (under1kmPercentage == null) {
        break missingId;
      }

      id = R.id.under1kmTitle;
      TextView under1kmTitle = ViewBindings.findChildViewById(rootView, id);
      if (under1kmTitle == null) {
        break missingId;
      }

      id = R.id.under1kmTotal;
      TextView under1kmTotal = ViewBindings.findChildViewById(rootView, id);
      if (under1kmTotal == null) {
        break missingId;
      }

      id = R.id.yearSpinner;
      Spinner yearSpinner = ViewBindings.findChildViewById(rootView, id);
      if (yearSpinner == null) {
        break missingId;
      }

      // Reached only after all lookups succeed; the argument order here must match the
      // constructor's parameter list exactly.
      return new FragmentJourneyLengthBinding((ScrollView) rootView, btChangeDate,
          btDailyDistanceInfo, journeyLengthGraph, loadingCircle, monthSpinner, over80kmAverage,
          over80kmCommunity, over80kmPercentage, over80kmTitle, over80kmTotal, selectDateContainer,
          table, to16kmAverage, to16kmCommunity, to16kmPercentage, to16kmTitle, to16kmTotal,
          to80kmAverage, to80kmCommunity, to80kmPercentage, to80kmTitle, to80kmTotal, to8kmAverage,
          to8kmCommunity, to8kmPercentage, to8kmTitle, to8kmTotal, txtTitleDistance,
          under1kmAverage, under1kmCommunity, under1kmPercentage, under1kmTitle, under1kmTotal,
          yearSpinner);
    }
    // id still holds the value set just before the failed lookup, so getResourceName resolves the
    // missing view's name in package:id/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps callers from ever holding a binding with a null
    // field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
