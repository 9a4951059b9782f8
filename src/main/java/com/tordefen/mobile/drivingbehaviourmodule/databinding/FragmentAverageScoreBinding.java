/*
 * Binds the average-score fragment layout, rooted in a ScrollView, to seventeen child views: a
 * line chart, a plain View, a Button and fourteen TextViews. The inflate overloads create the tree
 * and hand its root to bind. bind resolves every child by id in field order and returns a fully
 * populated binding, or throws for the first id it cannot find. Callers use getRoot() as the
 * fragment's view and then read the public fields, which are final, so each binding keeps the same
 * views for its whole life.
 */
package com.tordefen.mobile.drivingbehaviourmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.drivingbehaviourmodule.R;
import com.github.mikephil.charting.charts.LineChart;

public final class FragmentAverageScoreBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LineChart averageScoreWeeklyGraph;

  @NonNull
  public final View baseBarBg;

  @NonNull
  public final TextView bhAverageTip1;

  @NonNull
  public final TextView bhAverageTip2;

  @NonNull
  public final TextView bhAverageTxtAverageScore;

  @NonNull
  public final TextView bhAverageTxtCurrentScore;

  @NonNull
  public final Button btAverageScoreInfo;

  @NonNull
  public final TextView car1;

  @NonNull
  public final TextView car2;

  @NonNull
  public final TextView icCar11;

  @NonNull
  public final TextView icCar12;

  @NonNull
  public final TextView icCar21;

  @NonNull
  public final TextView icCar22;

  @NonNull
  public final TextView icCar31;

  @NonNull
  public final TextView icCar32;

  @NonNull
  public final TextView icCar41;

  @NonNull
  public final TextView icCar42;

  /**
   * All eighteen parameters are positional and fourteen share the TextView type, so the argument
   * order in bind must match this list; swapping two TextViews would still compile.
   */
  private FragmentAverageScoreBinding(@NonNull ScrollView rootView,
      @NonNull LineChart averageScoreWeeklyGraph, @NonNull View baseBarBg,
      @NonNull TextView bhAverageTip1, @NonNull TextView bhAverageTip2,
      @NonNull TextView bhAverageTxtAverageScore, @NonNull TextView bhAverageTxtCurrentScore,
      @NonNull Button btAverageScoreInfo, @NonNull TextView car1, @NonNull TextView car2,
      @NonNull TextView icCar11, @NonNull TextView icCar12, @NonNull TextView icCar21,
      @NonNull TextView icCar22, @NonNull TextView icCar31, @NonNull TextView icCar32,
      @NonNull TextView icCar41, @NonNull TextView icCar42) {
    this.rootView = rootView;
    this.averageScoreWeeklyGraph = averageScoreWeeklyGraph;
    this.baseBarBg = baseBarBg;
    this.bhAverageTip1 = bhAverageTip1;
    this.bhAverageTip2 = bhAverageTip2;
    this.bhAverageTxtAverageScore = bhAverageTxtAverageScore;
    this.bhAverageTxtCurrentScore = bhAverageTxtCurrentScore;
    this.btAverageScoreInfo = btAverageScoreInfo;
    this.car1 = car1;
    this.car2 = car2;
    this.icCar11 = icCar11;
    this.icCar12 = icCar12;
    this.icCar21 = icCar21;
    this.icCar22 = icCar22;
    this.icCar31 = icCar31;
    this.icCar32 = icCar32;
    this.icCar41 = icCar41;
    this.icCar42 = icCar42;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAverageScoreBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument overload with no parent and no attach, so the root is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAverageScoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the ScrollView root instead of the parent;
    // attaching happens below when requested.
    View root = inflater.inflate(R.layout.fragment_average_score, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAverageScoreBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error message.
    int id;
    // Seventeen lookups run in field order and the first null ends the search, so a layout missing
    // both icCar31 and icCar42 reports only icCar31.
    missingId: {
      id = R.id.averageScoreWeeklyGraph;
      LineChart averageScoreWeeklyGraph = ViewBindings.findChildViewById(rootView, id);
      if (averageScoreWeeklyGraph == null) {
        break missingId;
      }

      id = R.id.baseBarBg;
      View baseBarBg = ViewBindings.findChildViewById(rootView, id);
      if (baseBarBg == null) {
        break missingId;
      }

      id = R.id.bh_average_tip1;
      TextView bhAverageTip1 = ViewBindings.findChildViewById(rootView, id);
      if (bhAverageTip1 == null) {
        break missingId;
      }

      id = R.id.bh_average_tip2;
      TextView bhAverageTip2 = ViewBindings.findChildViewById(rootView, id);
      if (bhAverageTip2 == null) {
        break missingId;
      }

      id = R.id.bh_average_txtAverageScore;
      TextView bhAverageTxtAverageScore = ViewBindings.findChildViewById(rootView, id);
      if (bhAverageTxtAverageScore == null) {
        break missingId;
      }

      id = R.id.bh_average_txtCurrentScore;
      TextView bhAverageTxtCurrentScore = ViewBindings.findChildViewById(rootView, id);
      if (bhAverageTxtCurrentScore == null) {
        break missingId;
      }

      id = R.id.btAverageScoreInfo;
      Button btAverageScoreInfo = ViewBindings.findChildViewById(rootView, id);
      if (btAverageScoreInfo == null) {
        break missingId;
      }

      id = R.id.car1;
      TextView car1 = ViewBindings.findChildViewById(rootView, id);
      if (car1 == null) {
        break missingId;
      }

      id = R.id.car2;
      TextView car2 = ViewBindings.findChildViewById(rootView, id);
      if (car2 == null) {
        break missingId;
      }

      id = R.id.icCar11;
      TextView icCar11 = ViewBindings.findChildViewById(rootView, id);
      if (icCar11 == null) {
        break missingId;
      }

      id = R.id.icCar12;
      TextView icCar12 = ViewBindings.findChildViewById(rootView, id);
      if (icCar12 == null) {
        break missingId;
      }

      id = R.id.icCar21;
      TextView icCar21 = ViewBindings.findChildViewById(rootView, id);
      if (icCar21 == null) {
        break missingId;
      }

      id = R.id.icCar22;
      TextView icCar22 = ViewBindings.findChildViewById(rootView, id);
      if (icCar22 == null) {
        break missingId;
      }

      id = R.id.icCar31;
      TextView icCar31 = ViewBindings.findChildViewById(rootView, id);
      if (icCar31 == null) {
        break missingId;
      }

      id = R.id.icCar32;
      TextView icCar32 = ViewBindings.findChildViewById(rootView, id);
      if (icCar32 == null) {
        break missingId;
      }

      id = R.id.icCar41;
      TextView icCar41 = ViewBindings.findChildViewById(rootView, id);
      if (icCar41 == null) {
        break missingId;
      }

      id = R.id.icCar42;
      TextView icCar42 = ViewBindings.findChildViewById(rootView, id);
      if (icCar42 == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ScrollView; a different root type fails here
      // with ClassCastException.
      return new FragmentAverageScoreBinding((ScrollView) rootView, averageScoreWeeklyGraph,
          baseBarBg, bhAverageTip1, bhAverageTip2, bhAverageTxtAverageScore,
          bhAverageTxtCurrentScore, btAverageScoreInfo, car1, car2, icCar11, icCar12, icCar21,
          icCar22, icCar31, icCar32, icCar41, icCar42);
    }
    // getResourceName yields the full package:id/entry name, so the error text names the id as
    // written in the layout, for example ending in id/btAverageScoreInfo.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
