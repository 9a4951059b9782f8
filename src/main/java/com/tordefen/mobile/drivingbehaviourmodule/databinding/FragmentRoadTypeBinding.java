/*
 * Binds the fragment_road_type layout, whose root is a ScrollView, to typed references for 35
 * child views: buttons, two Spinners, a ProgressBar, a PieChart, several layouts, three plain dot
 * Views and a set of TextViews. inflate loads the layout and passes its root to bind, which looks
 * each id up in a fixed order and builds the binding only when every lookup succeeds; otherwise it
 * throws with the first missing id. The private constructor stores each view it finds in a final
 * field, so after one bind callers use the public fields directly with no further lookups.
 */
package com.tordefen.mobile.drivingbehaviourmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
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
import com.github.mikephil.charting.charts.PieChart;

/**
 * Fields are final and set once at bind, so a view later removed from or replaced in the tree is
 * still the one referenced here.
 */
public final class FragmentRoadTypeBinding implements ViewBinding {
  /**
   * Reached through getRoot, typed as ScrollView; it is the view handed to bind, not a child
   * looked up by id.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Typed as the app framework's button class, not android.widget.Button, so the layout must
   * declare that class or a subclass for this id.
   */
  @NonNull
  public final VodafoneButton btChangeDate;

  /**
   * A plain Button, unlike btChangeDate, so any Button subclass at this id passes bind.
   */
  @NonNull
  public final Button btRoadTypeScoreInfo;

  @NonNull
  public final FrameLayout graphContainer;

  @NonNull
  public final TextView lbRoadType;

  @NonNull
  public final ProgressBar loadingCircle;

  /**
   * Paired with yearSpinner at the end of the field list; both are only looked up here, with no
   * adapter or selection set.
   */
  @NonNull
  public final Spinner monthSpinner;

  /**
   * Typed as plain View, as are roadMotorwayDot and roadUrbanDot, so the layout may use any view
   * class for these ids and callers get only View methods without a cast.
   */
  @NonNull
  public final View roadExtraUrbanDot;

  @NonNull
  public final View roadMotorwayDot;

  @NonNull
  public final LinearLayout roadTypeDataContainer;

  @NonNull
  public final LinearLayout roadTypeDetailsContainer;

  /**
   * Typed as the charting library's PieChart, giving callers its chart methods without a cast.
   */
  @NonNull
  public final PieChart roadTypeGraph;

  @NonNull
  public final View roadUrbanDot;

  @NonNull
  public final LinearLayout selectDateContainer;

  @NonNull
  public final FrameLayout tableContainer;

  /**
   * The TextViews form rows: Afternoon, Morning, Night and Total each have Comm, Km and Usage
   * views, while Urban, ExtraUrban and Motorway have only Comm and Usage, giving 21 TextViews
   * together with lbRoadType, txtDistTitle and txtMonthRef.
   */
  @NonNull
  public final TextView txtAfternoonDistanceComm;

  @NonNull
  public final TextView txtAfternoonDistanceKm;

  @NonNull
  public final TextView txtAfternoonDistanceUsage;

  @NonNull
  public final TextView txtDistTitle;

  @NonNull
  public final TextView txtExtraUrbanComm;

  @NonNull
  public final TextView txtExtraUrbanUsage;

  @NonNull
  public final TextView txtMonthRef;

  @NonNull
  public final TextView txtMorningDistanceComm;

  @NonNull
  public final TextView txtMorningDistanceKm;

  @NonNull
  public final TextView txtMorningDistanceUsage;

  @NonNull
  public final TextView txtMotorwayComm;

  @NonNull
  public final TextView txtMotorwayUsage;

  @NonNull
  public final TextView txtNightDistanceComm;

  @NonNull
  public final TextView txtNightDistanceKm;

  @NonNull
  public final TextView txtNightDistanceUsage;

  @NonNull
  public final TextView txtTotalComm;

  @NonNull
  public final TextView txtTotalKm;

  @NonNull
  public final TextView txtTotalUsage;

  @NonNull
  public final TextView txtUrbanComm;

  @NonNull
  public final TextView txtUrbanUsage;

  @NonNull
  public final Spinner yearSpinner;

  /**
   * Parameters follow the same order as bind's lookups and the field list; each argument has
   * already passed its null check, which is what lets every field be marked NonNull.
   */
  private FragmentRoadTypeBinding(@NonNull ScrollView rootView,
      @NonNull VodafoneButton btChangeDate, @NonNull Button btRoadTypeScoreInfo,
      @NonNull FrameLayout graphContainer, @NonNull TextView lbRoadType,
      @NonNull ProgressBar loadingCircle, @NonNull Spinner monthSpinner,
      @NonNull View roadExtraUrbanDot, @NonNull View roadMotorwayDot,
      @NonNull LinearLayout roadTypeDataContainer, @NonNull LinearLayout roadTypeDetailsContainer,
      @NonNull PieChart roadTypeGraph, @NonNull View roadUrbanDot,
      @NonNull LinearLayout selectDateContainer, @NonNull FrameLayout tableContainer,
      @NonNull TextView txtAfternoonDistanceComm, @NonNull TextView txtAfternoonDistanceKm,
      @NonNull TextView txtAfternoonDistanceUsage, @NonNull TextView txtDistTitle,
      @NonNull TextView txtExtraUrbanComm, @NonNull TextView txtExtraUrbanUsage,
      @NonNull TextView txtMonthRef, @NonNull TextView txtMorningDistanceComm,
      @NonNull TextView txtMorningDistanceKm, @NonNull TextView txtMorningDistanceUsage,
      @NonNull TextView txtMotorwayComm, @NonNull TextView txtMotorwayUsage,
      @NonNull TextView txtNightDistanceComm, @NonNull TextView txtNightDistanceKm,
      @NonNull TextView txtNightDistanceUsage, @NonNull TextView txtTotalComm,
      @NonNull TextView txtTotalKm, @NonNull TextView txtTotalUsage, @NonNull TextView txtUrbanComm,
      @NonNull TextView txtUrbanUsage, @NonNull Spinner yearSpinner) {
    this.rootView = rootView;
    this.btChangeDate = btChangeDate;
    this.btRoadTypeScoreInfo = btRoadTypeScoreInfo;
    this.graphContainer = graphContainer;
    this.lbRoadType = lbRoadType;
    this.loadingCircle = loadingCircle;
    this.monthSpinner = monthSpinner;
    this.roadExtraUrbanDot = roadExtraUrbanDot;
    this.roadMotorwayDot = roadMotorwayDot;
    this.roadTypeDataContainer = roadTypeDataContainer;
    this.roadTypeDetailsContainer = roadTypeDetailsContainer;
    this.roadTypeGraph = roadTypeGraph;
    this.roadUrbanDot = roadUrbanDot;
    this.selectDateContainer = selectDateContainer;
    this.tableContainer = tableContainer;
    this.txtAfternoonDistanceComm = txtAfternoonDistanceComm;
    this.txtAfternoonDistanceKm = txtAfternoonDistanceKm;
    this.txtAfternoonDistanceUsage = txtAfternoonDistanceUsage;
    this.txtDistTitle = txtDistTitle;
    this.txtExtraUrbanComm = txtExtraUrbanComm;
    this.txtExtraUrbanUsage = txtExtraUrbanUsage;
    this.txtMonthRef = txtMonthRef;
    this.txtMorningDistanceComm = txtMorningDistanceComm;
    this.txtMorningDistanceKm = txtMorningDistanceKm;
    this.txtMorningDistanceUsage = txtMorningDistanceUsage;
    this.txtMotorwayComm = txtMotorwayComm;
    this.txtMotorwayUsage = txtMotorwayUsage;
    this.txtNightDistanceComm = txtNightDistanceComm;
    this.txtNightDistanceKm = txtNightDistanceKm;
    this.txtNightDistanceUsage = txtNightDistanceUsage;
    this.txtTotalComm = txtTotalComm;
    this.txtTotalKm = txtTotalKm;
    this.txtTotalUsage = txtTotalUsage;
    this.txtUrbanComm = txtUrbanComm;
    this.txtUrbanUsage = txtUrbanUsage;
    this.yearSpinner = yearSpinner;
  }

  /**
   * Returns the root narrowed to ScrollView, the same object that was passed to bind.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * With no parent the root's layout_ attributes have nothing to resolve against, and the view
   * comes back unattached.
   */
  @NonNull
  public static FragmentRoadTypeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRoadTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the inflated root itself rather than parent;
    // parent, when given, only supplies layout params.
    View root = inflater.inflate(R.layout.fragment_road_type, parent, false);
    // Requires a non-null parent whenever attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any already inflated view whose tree holds all 35 ids with matching classes; the root
   * itself must be a ScrollView.
   */
  @NonNull
  public static FragmentRoadTypeBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    // Lookups stop at the first null, so when several views are missing only the earliest in this
    // order, which follows the field list, is reported; restoring it may reveal the next.
    missingId: {
      id = R.id.btChangeDate;
      // The declared type is checked at the assignment: if the view with this id is some other
      // class, a ClassCastException is thrown here instead of the missing-view error.
      VodafoneButton btChangeDate = ViewBindings.findChildViewById(rootView, id);
      if (btChangeDate == null) {
        break missingId;
      }

      id = R.id.btRoadTypeScoreInfo;
      Button btRoadTypeScoreInfo = ViewBindings.findChildViewById(rootView, id);
      if (btRoadTypeScoreInfo == null) {
        break missingId;
      }

      // This id is snake_case graph_container while the field is graphContainer, so searching the
      // layout for the field name finds nothing; table_container below is the same.
      id = R.id.graph_container;
      FrameLayout graphContainer = ViewBindings.findChildViewById(rootView, id);
      if (graphContainer == null) {
        break missingId;
      }

      id = R.id.lbRoadType;
      TextView lbRoadType = ViewBindings.findChildViewById(rootView, id);
      if (lbRoadType == null) {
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

      // Declared as plain View, this and the other two dot lookups can fail only by being absent,
      // never by class.
      id = R.id.roadExtraUrbanDot;
      View roadExtraUrbanDot = ViewBindings.findChildViewById(rootView, id);
      if (roadExtraUrbanDot == null) {
        break missingId;
      }

      id = R.id.roadMotorwayDot;
      View roadMotorwayDot = ViewBindings.findChildViewById(rootView, id);
      if (roadMotorwayDot == null) {
        break missingId;
      }

      id = R.id.roadTypeDataContainer;
      LinearLayout roadTypeDataContainer = ViewBindings.findChildViewById(rootView, id);
      if (roadTypeDataContainer == null) {
        break missingId;
      }

      id = R.id.roadTypeDetailsContainer;
      LinearLayout roadTypeDetailsContainer = ViewBindings.findChildViewById(rootView, id);
      if (roadTypeDetailsContainer == null) {
        break missingId;
      }

      // The view with this id must be the charting library's PieChart or a subclass, or the
      // assignment throws.
      id = R.id.roadTypeGraph;
      PieChart roadTypeGraph = ViewBindings.findChildViewById(rootView, id);
      if (roadTypeGraph == null) {
        break missingId;
      }

      id = R.id.roadUrbanDot;
      View roadUrbanDot = ViewBindings.findChildViewById(rootView, id);
      if (roadUrbanDot == null) {
        break missingId;
      }

      id = R.id.selectDateContainer;
      LinearLayout selectDateContainer = ViewBindings.findChildViewById(rootView, id);
      if (selectDateContainer == null) {
        break missingId;
      }

      // A missing view here is reported as table_container in the exception message, not as
      // tableContainer.
      id = R.id.table_container;
      FrameLayout tableContainer = ViewBindings.findChildViewById(rootView, id);
      if (tableContainer == null) {
        break missingId;
      }

      // The TextView lookups that follow keep the same name order, so the Afternoon row is checked
      // before Morning, Night, Total and Urban.
      id = R.id.txtAfternoonDistanceComm;
      TextView txtAfternoonDistanceComm = ViewBindings.findChildViewById(rootView, id);
      if (txtAfternoonDistanceComm == null) {
        break missingId;
      }

      id = R.id.txtAfternoonDistanceKm;
      TextView txtAfternoonDistanceKm = ViewBindings.findChildViewById(rootView, id);
      if (txtAfternoonDistanceKm == null) {
        break missingId;
      }

      id = R.id.txtAfternoonDistanceUsage;
      TextView txtAfternoonDistanceUsage = ViewBindings.findChildViewById(rootView, id);
      if (txtAfternoonDistanceUsage == null) {
        break missingId;
      }

      id = R.id.txtDistTitle;
      TextView txtDistTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtDistTitle == null) {
        break missingId;
      }

      id = R.id.txtExtraUrbanComm;
      TextView txtExtraUrbanComm = ViewBindings.findChildViewById(rootView, id);
      if (txtExtraUrbanComm == null) {
        break missingId;
      }

      id = R.id.txtExtraUrbanUsage;
      TextView txtExtraUrbanUsage = ViewBindings.findChildViewById(rootView, id);
      if (txtExtraUrbanUsage == null) {
        break missingId;
      }

      id = R.id.txtMonthRef;
      TextView txtMonthRef = ViewBindings.findChildViewById(rootView, id);
      if (txtMonthRef == null) {
        break missingId;
      }

      id = R.id.txtMorningDistanceComm;
      TextView txtMorningDistanceComm = ViewBindings.findChildViewById(rootView, id);
      if (txtMorningDistanceComm == null) {
        break missingId;
      }

      id = R.id.txtMorningDistanceKm;
      TextView txtMorningDistanceKm = ViewBindings.findChildViewById(rootView, id);
      if (txtMorningDistanceKm == null) {
        break missingId;
      }

      id = R.id.txtMorningDistanceUsage;
      TextView txtMorningDistanceUsage = ViewBindings.findChildViewById(rootView, id);
      if (txtMorningDistanceUsage == null) {
        break missingId;
      }

      id = R.id.txtMotorwayComm;
      TextView txtMotorwayComm = ViewBindings.findChildViewById(rootView, id);
      if (txtMotorwayComm == null) {
        break missingId;
      }

      id = R.id.txtMotorwayUsage;
      TextView txtMotorwayUsage = ViewBindings.findChildViewById(rootView, id);
      if (txtMotorwayUsage == null) {
        break missingId;
      }

      id = R.id.txtNightDistanceComm;
      TextView txtNightDistanceComm = ViewBindings.findChildViewById(rootView, id);
      if (txtNightDistanceComm == null) {
        break missingId;
      }

      id = R.id.txtNightDistanceKm;
      TextView txtNightDistanceKm = ViewBindings.findChildViewById(rootView, id);
      if (txtNightDistanceKm == null) {
        break missingId;
      }

      id = R.id.txtNightDistanceUsage;
      TextView txtNightDistanceUsage = ViewBindings.findChildViewById(rootView, id);
      if (txtNightDistanceUsage == null) {
        break missingId;
      }

      id = R.id.txtTotalComm;
      TextView txtTotalComm = ViewBindings.findChildViewById(rootView, id);
      if (txtTotalComm == null) {
        break missingId;
      }

      id = R.id.txtTotalKm;
      TextView txtTotalKm = ViewBindings.findChildViewById(rootView, id);
      if (txtTotalKm == null) {
        break missingId;
      }

      id = R.id.txtTotalUsage;
      TextView txtTotalUsage = ViewBindings.findChildViewById(rootView, id);
      if (txtTotalUsage == null) {
        break missingId;
      }

      id = R.id.txtUrbanComm;
      TextView txtUrbanComm = ViewBindings.findChildViewById(rootView, id);
      if (txtUrbanComm == null) {
        break missingId;
      }

      id = R.id.txtUrbanUsage;
      TextView txtUrbanUsage = ViewBindings.findChildViewById(rootView, id);
      if (txtUrbanUsage == null) {
        break missingId;
      }

      // Last lookup; getting past this check means all 35 child views exist with their expected
      // classes.
      id = R.id.yearSpinner;
      Spinner yearSpinner = ViewBindings.findChildViewById(rootView, id);
      if (yearSpinner == null) {
        break missingId;
      }

      // The cast needs the layout root to be a ScrollView; any other root class throws
      // ClassCastException here, after all child lookups have already succeeded.
      return new FragmentRoadTypeBinding((ScrollView) rootView, btChangeDate, btRoadTypeScoreInfo,
          graphContainer, lbRoadType, loadingCircle, monthSpinner, roadExtraUrbanDot,
          roadMotorwayDot, roadTypeDataContainer, roadTypeDetailsContainer, roadTypeGraph,
          roadUrbanDot, selectDateContainer, tableContainer, txtAfternoonDistanceComm,
          txtAfternoonDistanceKm, txtAfternoonDistanceUsage, txtDistTitle, txtExtraUrbanComm,
          txtExtraUrbanUsage, txtMonthRef, txtMorningDistanceComm, txtMorningDistanceKm,
          txtMorningDistanceUsage, txtMotorwayComm, txtMotorwayUsage, txtNightDistanceComm,
          txtNightDistanceKm, txtNightDistanceUsage, txtTotalComm, txtTotalKm, txtTotalUsage,
          txtUrbanComm, txtUrbanUsage, yearSpinner);
    }
    // getResourceName returns package:type/entry, so a missing yearSpinner gives a message ending
    // in :id/yearSpinner.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown even though nothing was dereferenced, so code handling bind
    // failures must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
