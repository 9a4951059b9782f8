/*
 * Binds the fragment_overall_score layout to six final fields: a frame container, an info button,
 * a KPI container, two text views and a UsageView for the score graph. inflate builds the root and
 * feeds it to bind. bind finds all six views by id and stops with an exception at the first absent
 * one. The root has to be a ScrollView.
 */
package com.tordefen.mobile.drivingbehaviourmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.drivingbehaviourmodule.R;
import com.tordefen.mobile.drivingbehaviourmodule.UsageView;

public final class FragmentOverallScoreBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final FrameLayout graphContainer;

  @NonNull
  public final Button infoButton;

  @NonNull
  public final LinearLayout kpiContainer;

  @NonNull
  public final TextView scoreDescription;

  /**
   * UsageView is this module's own view type; it is found by id like the platform widgets and
   * stored with its concrete type.
   */
  @NonNull
  public final UsageView scoreGraph;

  @NonNull
  public final TextView scoreValue;

  private FragmentOverallScoreBinding(@NonNull ScrollView rootView,
      @NonNull FrameLayout graphContainer, @NonNull Button infoButton,
      @NonNull LinearLayout kpiContainer, @NonNull TextView scoreDescription,
      @NonNull UsageView scoreGraph, @NonNull TextView scoreValue) {
    this.rootView = rootView;
    this.graphContainer = graphContainer;
    this.infoButton = infoButton;
    this.kpiContainer = kpiContainer;
    this.scoreDescription = scoreDescription;
    this.scoreGraph = scoreGraph;
    this.scoreValue = scoreValue;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument overload with a null parent and no attaching.
   */
  @NonNull
  public static FragmentOverallScoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOverallScoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching; here parent only contributes layout params.
    View root = inflater.inflate(R.layout.fragment_overall_score, parent, false);
    // Requires a non-null parent, otherwise addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The lookup order decides which id is reported. graph_container is checked first, so if both it
   * and score_value are missing, the message names graph_container.
   */
  @NonNull
  public static FragmentOverallScoreBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.graph_container;
      FrameLayout graphContainer = ViewBindings.findChildViewById(rootView, id);
      if (graphContainer == null) {
        break missingId;
      }

      id = R.id.info_button;
      Button infoButton = ViewBindings.findChildViewById(rootView, id);
      if (infoButton == null) {
        break missingId;
      }

      id = R.id.kpi_container;
      LinearLayout kpiContainer = ViewBindings.findChildViewById(rootView, id);
      if (kpiContainer == null) {
        break missingId;
      }

      id = R.id.score_description;
      TextView scoreDescription = ViewBindings.findChildViewById(rootView, id);
      if (scoreDescription == null) {
        break missingId;
      }

      id = R.id.score_graph;
      UsageView scoreGraph = ViewBindings.findChildViewById(rootView, id);
      if (scoreGraph == null) {
        break missingId;
      }

      id = R.id.score_value;
      TextView scoreValue = ViewBindings.findChildViewById(rootView, id);
      if (scoreValue == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded; the cast fails with ClassCastException for a
      // root that is not a ScrollView.
      return new FragmentOverallScoreBinding((ScrollView) rootView, graphContainer, infoButton,
          kpiContainer, scoreDescription, scoreGraph, scoreValue);
    }
    // Resolves the id of the first missing view to its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
