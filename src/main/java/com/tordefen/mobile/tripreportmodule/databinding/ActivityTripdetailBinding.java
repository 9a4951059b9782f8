/*
 * Holds a typed, final reference to each of the thirty-three child views with an ID in the
 * activity_tripdetail layout, plus its RelativeLayout root, so callers can reach them without
 * repeated lookups. A caller either inflates the layout through one of the two inflate methods,
 * both of which end in bind, or passes an already inflated tree straight to bind. bind resolves
 * the views one by one in a fixed order. If a view is absent it stops at the first one and throws
 * with that view's resource name; otherwise it passes all of them to the private constructor. The
 * instance has no other state, and its references are never updated if the tree later changes.
 */
package com.tordefen.mobile.tripreportmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.tripreportmodule.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public final class ActivityTripdetailBinding implements ViewBinding {
  /**
   * The view that was passed to bind, already cast to RelativeLayout there. It is private and
   * reached only through getRoot, so the ViewBinding contract hands out this exact object.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView averageSpeedIcon;

  @NonNull
  public final TextView averageSpeedLabel;

  @NonNull
  public final LinearLayout averageSpeedLayout;

  @NonNull
  public final TextView averageSpeedValue;

  @NonNull
  public final Button btEventMap;

  @NonNull
  public final FloatingActionButton buttonCar;

  @NonNull
  public final ImageView clockIcon;

  @NonNull
  public final TextView distanceLabel;

  @NonNull
  public final TextView distanceValue;

  @NonNull
  public final TextView durationLabel;

  @NonNull
  public final TextView durationValue;

  @NonNull
  public final ImageView endTripIcon;

  @NonNull
  public final ConstraintLayout footerHeader;

  @NonNull
  public final ImageView kpiImage;

  @NonNull
  public final TextView kpiLabel;

  @NonNull
  public final TextView kpiScore;

  /**
   * Bound from R.id.list, an ID that the trip report and day item layouts also use with other view
   * types. The lookup only searches under this root, so here it always yields the LinearLayout
   * from this layout.
   */
  @NonNull
  public final LinearLayout list;

  /**
   * Typed as plain View, so only View methods are available without a cast. Whatever view carries
   * the mapCover ID satisfies the lookup.
   */
  @NonNull
  public final View mapCover;

  @NonNull
  public final ImageView mapIcon;

  @NonNull
  public final ImageView maxSpeedIcon;

  @NonNull
  public final TextView maxSpeedLabel;

  @NonNull
  public final LinearLayout maxSpeedLayout;

  @NonNull
  public final TextView maxSpeedValue;

  /**
   * Comes from the sliding-up-panel library rather than the platform, so that library must stay on
   * the module's classpath for this class to compile.
   */
  @NonNull
  public final SlidingUpPanelLayout slidingLayout;

  /**
   * Plain View like mapCover; any view type with this ID passes bind.
   */
  @NonNull
  public final View speedSeparator;

  @NonNull
  public final TextView startAddress;

  @NonNull
  public final TextView startTime;

  @NonNull
  public final ImageView startTripIcon;

  @NonNull
  public final TextView stopAddress;

  @NonNull
  public final TextView stopTime;

  /**
   * The app framework's toolbar type; bind fails with ClassCastException if the view with this ID
   * is of a different class.
   */
  @NonNull
  public final AppToolbar toolbar;

  @NonNull
  public final TextView tripDate;

  @NonNull
  public final TextView tripTime;

  /**
   * Private so instances come only from bind, which has already checked every argument for null;
   * it just stores the references. Adding a view takes four matching edits: a field, a parameter
   * here, a lookup in bind and an argument in bind's constructor call, in the same position in
   * each.
   */
  private ActivityTripdetailBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView averageSpeedIcon, @NonNull TextView averageSpeedLabel,
      @NonNull LinearLayout averageSpeedLayout, @NonNull TextView averageSpeedValue,
      @NonNull Button btEventMap, @NonNull FloatingActionButton buttonCar,
      @NonNull ImageView clockIcon, @NonNull TextView distanceLabel, @NonNull TextView distanceValue,
      @NonNull TextView durationLabel, @NonNull TextView durationValue,
      @NonNull ImageView endTripIcon, @NonNull ConstraintLayout footerHeader,
      @NonNull ImageView kpiImage, @NonNull TextView kpiLabel, @NonNull TextView kpiScore,
      @NonNull LinearLayout list, @NonNull View mapCover, @NonNull ImageView mapIcon,
      @NonNull ImageView maxSpeedIcon, @NonNull TextView maxSpeedLabel,
      @NonNull LinearLayout maxSpeedLayout, @NonNull TextView maxSpeedValue,
      @NonNull SlidingUpPanelLayout slidingLayout, @NonNull View speedSeparator,
      @NonNull TextView startAddress, @NonNull TextView startTime,
      @NonNull ImageView startTripIcon, @NonNull TextView stopAddress, @NonNull TextView stopTime,
      @NonNull AppToolbar toolbar, @NonNull TextView tripDate, @NonNull TextView tripTime) {
    this.rootView = rootView;
    this.averageSpeedIcon = averageSpeedIcon;
    this.averageSpeedLabel = averageSpeedLabel;
    this.averageSpeedLayout = averageSpeedLayout;
    this.averageSpeedValue = averageSpeedValue;
    this.btEventMap = btEventMap;
    this.buttonCar = buttonCar;
    this.clockIcon = clockIcon;
    this.distanceLabel = distanceLabel;
    this.distanceValue = distanceValue;
    this.durationLabel = durationLabel;
    this.durationValue = durationValue;
    this.endTripIcon = endTripIcon;
    this.footerHeader = footerHeader;
    this.kpiImage = kpiImage;
    this.kpiLabel = kpiLabel;
    this.kpiScore = kpiScore;
    this.list = list;
    this.mapCover = mapCover;
    this.mapIcon = mapIcon;
    this.maxSpeedIcon = maxSpeedIcon;
    this.maxSpeedLabel = maxSpeedLabel;
    this.maxSpeedLayout = maxSpeedLayout;
    this.maxSpeedValue = maxSpeedValue;
    this.slidingLayout = slidingLayout;
    this.speedSeparator = speedSeparator;
    this.startAddress = startAddress;
    this.startTime = startTime;
    this.startTripIcon = startTripIcon;
    this.stopAddress = stopAddress;
    this.stopTime = stopTime;
    this.toolbar = toolbar;
    this.tripDate = tripDate;
    this.tripTime = tripTime;
  }

  /**
   * Narrows the interface's return type to RelativeLayout, so callers such as setContentView get
   * the root without a cast; it is the same object given to bind.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so LayoutInflater has nothing to resolve the root's layout_
   * attributes against and drops them. Use the three-argument form when the view goes into a known
   * container.
   */
  @NonNull
  public static ActivityTripdetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false so the parent only supplies layout params, then adds the root
   * by hand when attachToParent is true. In that case parent must be non-null, or addView throws a
   * NullPointerException. Either way the result passes through bind, so a layout lacking any
   * required view fails right here.
   */
  @NonNull
  public static ActivityTripdetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater's return value the inflated root itself; with true it would
    // return the parent, and bind would then look for the children under the wrong view.
    View root = inflater.inflate(R.layout.activity_tripdetail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree shaped like activity_tripdetail. The root must be a RelativeLayout, or
   * the cast in the constructor call throws ClassCastException. Each found child must also have
   * the type its local variable declares, because the generic lookup result is cast when it is
   * assigned.
   */
  @NonNull
  public static ActivityTripdetailBinding bind(@NonNull View rootView) {
    // Declared outside the block so that after a break it still holds the ID whose lookup just
    // failed, for the message below.
    int id;
    // Labelled block used as one exit for all lookups. Any null result breaks out, skipping the
    // return, so control falls through to the throw. For example, if average_speed_label is
    // absent, id equals R.id.average_speed_label when the break runs, and the message names that
    // resource.
    missingId: {
      // Each ID is stored before its lookup. When several views are missing, the one reported is
      // the first in this sequence, so reordering these pairs changes only which name appears in
      // the error.
      id = R.id.average_speed_icon;
      // findChildViewById searches below rootView, not rootView itself, and returns null when
      // nothing there carries the ID.
      ImageView averageSpeedIcon = ViewBindings.findChildViewById(rootView, id);
      if (averageSpeedIcon == null) {
        break missingId;
      }

      id = R.id.average_speed_label;
      TextView averageSpeedLabel = ViewBindings.findChildViewById(rootView, id);
      if (averageSpeedLabel == null) {
        break missingId;
      }

      id = R.id.average_speed_layout;
      LinearLayout averageSpeedLayout = ViewBindings.findChildViewById(rootView, id);
      if (averageSpeedLayout == null) {
        break missingId;
      }

      id = R.id.average_speed_value;
      TextView averageSpeedValue = ViewBindings.findChildViewById(rootView, id);
      if (averageSpeedValue == null) {
        break missingId;
      }

      id = R.id.btEventMap;
      Button btEventMap = ViewBindings.findChildViewById(rootView, id);
      if (btEventMap == null) {
        break missingId;
      }

      id = R.id.button_car;
      // The FloatingActionButton type comes from the material components library, so the view with
      // this ID must be that class or a subclass.
      FloatingActionButton buttonCar = ViewBindings.findChildViewById(rootView, id);
      if (buttonCar == null) {
        break missingId;
      }

      id = R.id.clock_icon;
      ImageView clockIcon = ViewBindings.findChildViewById(rootView, id);
      if (clockIcon == null) {
        break missingId;
      }

      id = R.id.distance_label;
      TextView distanceLabel = ViewBindings.findChildViewById(rootView, id);
      if (distanceLabel == null) {
        break missingId;
      }

      id = R.id.distance_value;
      TextView distanceValue = ViewBindings.findChildViewById(rootView, id);
      if (distanceValue == null) {
        break missingId;
      }

      id = R.id.duration_label;
      TextView durationLabel = ViewBindings.findChildViewById(rootView, id);
      if (durationLabel == null) {
        break missingId;
      }

      id = R.id.duration_value;
      TextView durationValue = ViewBindings.findChildViewById(rootView, id);
      if (durationValue == null) {
        break missingId;
      }

      id = R.id.end_trip_icon;
      ImageView endTripIcon = ViewBindings.findChildViewById(rootView, id);
      if (endTripIcon == null) {
        break missingId;
      }

      id = R.id.footer_header;
      ConstraintLayout footerHeader = ViewBindings.findChildViewById(rootView, id);
      if (footerHeader == null) {
        break missingId;
      }

      id = R.id.kpi_image;
      ImageView kpiImage = ViewBindings.findChildViewById(rootView, id);
      if (kpiImage == null) {
        break missingId;
      }

      id = R.id.kpi_label;
      TextView kpiLabel = ViewBindings.findChildViewById(rootView, id);
      if (kpiLabel == null) {
        break missingId;
      }

      id = R.id.kpi_score;
      TextView kpiScore = ViewBindings.findChildViewById(rootView, id);
      if (kpiScore == null) {
        break missingId;
      }

      id = R.id.list;
      LinearLayout list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.mapCover;
      View mapCover = ViewBindings.findChildViewById(rootView, id);
      if (mapCover == null) {
        break missingId;
      }

      id = R.id.map_icon;
      ImageView mapIcon = ViewBindings.findChildViewById(rootView, id);
      if (mapIcon == null) {
        break missingId;
      }

      id = R.id.max_speed_icon;
      ImageView maxSpeedIcon = ViewBindings.findChildViewById(rootView, id);
      if (maxSpeedIcon == null) {
        break missingId;
      }

      id = R.id.max_speed_label;
      TextView maxSpeedLabel = ViewBindings.findChildViewById(rootView, id);
      if (maxSpeedLabel == null) {
        break missingId;
      }

      id = R.id.max_speed_layout;
      LinearLayout maxSpeedLayout = ViewBindings.findChildViewById(rootView, id);
      if (maxSpeedLayout == null) {
        break missingId;
      }

      id = R.id.max_speed_value;
      TextView maxSpeedValue = ViewBindings.findChildViewById(rootView, id);
      if (maxSpeedValue == null) {
        break missingId;
      }

      id = R.id.sliding_layout;
      SlidingUpPanelLayout slidingLayout = ViewBindings.findChildViewById(rootView, id);
      if (slidingLayout == null) {
        break missingId;
      }

      id = R.id.speed_separator;
      View speedSeparator = ViewBindings.findChildViewById(rootView, id);
      if (speedSeparator == null) {
        break missingId;
      }

      id = R.id.start_address;
      TextView startAddress = ViewBindings.findChildViewById(rootView, id);
      if (startAddress == null) {
        break missingId;
      }

      id = R.id.start_time;
      TextView startTime = ViewBindings.findChildViewById(rootView, id);
      if (startTime == null) {
        break missingId;
      }

      id = R.id.start_trip_icon;
      ImageView startTripIcon = ViewBindings.findChildViewById(rootView, id);
      if (startTripIcon == null) {
        break missingId;
      }

      id = R.id.stop_address;
      TextView stopAddress = ViewBindings.findChildViewById(rootView, id);
      if (stopAddress == null) {
        break missingId;
      }

      id = R.id.stop_time;
      TextView stopTime = ViewBindings.findChildViewById(rootView, id);
      if (stopTime == null) {
        break missingId;
      }

      id = R.id.toolbar;
      AppToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.trip_date;
      TextView tripDate = ViewBindings.findChildViewById(rootView, id);
      if (tripDate == null) {
        break missingId;
      }

      id = R.id.trip_time;
      TextView tripTime = ViewBindings.findChildViewById(rootView, id);
      if (tripTime == null) {
        break missingId;
      }

      // Reached only when every lookup above returned non-null. The arguments must follow the
      // constructor's parameter order, because several neighbours share a type and a swap would
      // still compile.
      return new ActivityTripdetailBinding((RelativeLayout) rootView, averageSpeedIcon,
          averageSpeedLabel, averageSpeedLayout, averageSpeedValue, btEventMap, buttonCar,
          clockIcon, distanceLabel, distanceValue, durationLabel, durationValue, endTripIcon,
          footerHeader, kpiImage, kpiLabel, kpiScore, list, mapCover, mapIcon, maxSpeedIcon,
          maxSpeedLabel, maxSpeedLayout, maxSpeedValue, slidingLayout, speedSeparator, startAddress,
          startTime, startTripIcon, stopAddress, stopTime, toolbar, tripDate, tripTime);
    }
    // getResourceName turns the numeric ID back into its package:type/entry form, so the message
    // names the view instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown unchecked so callers need no try block. A broken layout then fails at bind time
    // rather than at some later field access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
