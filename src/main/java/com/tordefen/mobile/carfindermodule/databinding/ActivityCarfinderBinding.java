/*
 * Holds typed references to the views of the car-finder activity layout, so callers never look
 * them up by ID. A caller either inflates the layout through one of the inflate overloads or
 * passes an already inflated root to bind. Both paths end in bind, which looks up each required
 * child by ID in a fixed order. It then either builds the binding or throws, naming the first ID
 * it could not find. The root must be a RelativeLayout, because bind casts it.
 */
package com.tordefen.mobile.carfindermodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.carfindermodule.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Every reference is final and assigned once, so a binding describes exactly one inflated layout
 * instance for its whole life.
 */
public final class ActivityCarfinderBinding implements ViewBinding {
  /**
   * This is the view handed to bind, cast to RelativeLayout, and getRoot returns it unchanged.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Each public field below is non-null once constructed, because bind refuses to create the
   * binding when any lookup returns null.
   */
  @NonNull
  public final FloatingActionButton buttonCenter;

  @NonNull
  public final FloatingActionButton buttonCenterCar;

  @NonNull
  public final FloatingActionButton buttonCenterMan;

  @NonNull
  public final ImageButton buttonChangeType;

  @NonNull
  public final ImageView buttonCloseDirections;

  @NonNull
  public final FloatingActionButton buttonDirections;

  @NonNull
  public final FloatingActionButton buttonDirectionsCar;

  @NonNull
  public final FloatingActionButton buttonDirectionsFoot;

  @NonNull
  public final FloatingActionButton buttonDirectionsModeCar;

  @NonNull
  public final FloatingActionButton buttonDirectionsModeWalk;

  @NonNull
  public final FloatingActionButton buttonHorn;

  @NonNull
  public final ImageButton buttonReload;

  @NonNull
  public final LinearLayout buttonRightContainer;

  @NonNull
  public final RelativeLayout buttonsCenterContainer;

  @NonNull
  public final RelativeLayout buttonsDirectionsContainer;

  @NonNull
  public final ImageView directionBack;

  @NonNull
  public final LinearLayout directionContainer;

  @NonNull
  public final TextView directionName;

  @NonNull
  public final ImageView directionNext;

  @NonNull
  public final RelativeLayout directionsView;

  @NonNull
  public final TextView labelDirectionsEstimate;

  @NonNull
  public final TextView labelDirectionsTime;

  /**
   * The field is typed as the framework's AppToolbar, so the element with this ID must be that
   * class. Otherwise the assignment in bind fails with a ClassCastException rather than the
   * missing-view error.
   */
  @NonNull
  public final AppToolbar logintoolbar;

  /**
   * Typed as a plain View, so any kind of view carrying this ID satisfies the lookup.
   */
  @NonNull
  public final View viewOffset;

  /**
   * The constructor is private, so instances come only from bind, which has already checked that
   * every argument is non-null.
   */
  private ActivityCarfinderBinding(@NonNull RelativeLayout rootView,
      @NonNull FloatingActionButton buttonCenter, @NonNull FloatingActionButton buttonCenterCar,
      @NonNull FloatingActionButton buttonCenterMan, @NonNull ImageButton buttonChangeType,
      @NonNull ImageView buttonCloseDirections, @NonNull FloatingActionButton buttonDirections,
      @NonNull FloatingActionButton buttonDirectionsCar,
      @NonNull FloatingActionButton buttonDirectionsFoot,
      @NonNull FloatingActionButton buttonDirectionsModeCar,
      @NonNull FloatingActionButton buttonDirectionsModeWalk,
      @NonNull FloatingActionButton buttonHorn, @NonNull ImageButton buttonReload,
      @NonNull LinearLayout buttonRightContainer,
      @NonNull RelativeLayout buttonsCenterContainer,
      @NonNull RelativeLayout buttonsDirectionsContainer, @NonNull ImageView directionBack,
      @NonNull LinearLayout directionContainer, @NonNull TextView directionName,
      @NonNull ImageView directionNext, @NonNull RelativeLayout directionsView,
      @NonNull TextView labelDirectionsEstimate, @NonNull TextView labelDirectionsTime,
      @NonNull AppToolbar logintoolbar, @NonNull View viewOffset) {
    this.rootView = rootView;
    this.buttonCenter = buttonCenter;
    this.buttonCenterCar = buttonCenterCar;
    this.buttonCenterMan = buttonCenterMan;
    this.buttonChangeType = buttonChangeType;
    this.buttonCloseDirections = buttonCloseDirections;
    this.buttonDirections = buttonDirections;
    this.buttonDirectionsCar = buttonDirectionsCar;
    this.buttonDirectionsFoot = buttonDirectionsFoot;
    this.buttonDirectionsModeCar = buttonDirectionsModeCar;
    this.buttonDirectionsModeWalk = buttonDirectionsModeWalk;
    this.buttonHorn = buttonHorn;
    this.buttonReload = buttonReload;
    this.buttonRightContainer = buttonRightContainer;
    this.buttonsCenterContainer = buttonsCenterContainer;
    this.buttonsDirectionsContainer = buttonsDirectionsContainer;
    this.directionBack = directionBack;
    this.directionContainer = directionContainer;
    this.directionName = directionName;
    this.directionNext = directionNext;
    this.directionsView = directionsView;
    this.labelDirectionsEstimate = labelDirectionsEstimate;
    this.labelDirectionsTime = labelDirectionsTime;
    this.logintoolbar = logintoolbar;
    this.viewOffset = viewOffset;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the inflated root gets no layout parameters from a parent
   * and is not attached anywhere.
   */
  @NonNull
  public static ActivityCarfinderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCarfinderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated without attaching. With attaching, LayoutInflater would return
    // the parent instead of the layout root, and bind would then cast the wrong view. Attaching is
    // done separately below.
    View root = inflater.inflate(R.layout.activity_carfinder, parent, false);
    // If attachToParent is true while parent is null, addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Validates and collects all views in one pass. On success it returns a fully populated binding.
   * On the first absent ID it jumps to the error path, so later IDs are never looked up.
   */
  @NonNull
  public static ActivityCarfinderBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up, so that after a break the error path knows which one
    // was missing.
    int id;
    // The labeled block lets each failed lookup skip the final return with a plain break and fall
    // through to the throw below. For example, if button_center_car is absent, id still equals
    // R.id.button_center_car when control leaves the block, and the message names that resource.
    missingId: {
      id = R.id.button_center;
      // findChildViewById searches inside rootView's children rather than matching rootView
      // itself, and returns null when nothing carries the ID.
      FloatingActionButton buttonCenter = ViewBindings.findChildViewById(rootView, id);
      if (buttonCenter == null) {
        break missingId;
      }

      id = R.id.button_center_car;
      FloatingActionButton buttonCenterCar = ViewBindings.findChildViewById(rootView, id);
      if (buttonCenterCar == null) {
        break missingId;
      }

      id = R.id.button_center_man;
      FloatingActionButton buttonCenterMan = ViewBindings.findChildViewById(rootView, id);
      if (buttonCenterMan == null) {
        break missingId;
      }

      id = R.id.button_change_type;
      ImageButton buttonChangeType = ViewBindings.findChildViewById(rootView, id);
      if (buttonChangeType == null) {
        break missingId;
      }

      id = R.id.button_close_directions;
      ImageView buttonCloseDirections = ViewBindings.findChildViewById(rootView, id);
      if (buttonCloseDirections == null) {
        break missingId;
      }

      id = R.id.button_directions;
      FloatingActionButton buttonDirections = ViewBindings.findChildViewById(rootView, id);
      if (buttonDirections == null) {
        break missingId;
      }

      id = R.id.button_directions_car;
      FloatingActionButton buttonDirectionsCar = ViewBindings.findChildViewById(rootView, id);
      if (buttonDirectionsCar == null) {
        break missingId;
      }

      id = R.id.button_directions_foot;
      FloatingActionButton buttonDirectionsFoot = ViewBindings.findChildViewById(rootView, id);
      if (buttonDirectionsFoot == null) {
        break missingId;
      }

      id = R.id.button_directions_mode_car;
      FloatingActionButton buttonDirectionsModeCar = ViewBindings.findChildViewById(rootView, id);
      if (buttonDirectionsModeCar == null) {
        break missingId;
      }

      id = R.id.button_directions_mode_walk;
      FloatingActionButton buttonDirectionsModeWalk = ViewBindings.findChildViewById(rootView, id);
      if (buttonDirectionsModeWalk == null) {
        break missingId;
      }

      id = R.id.button_horn;
      FloatingActionButton buttonHorn = ViewBindings.findChildViewById(rootView, id);
      if (buttonHorn == null) {
        break missingId;
      }

      id = R.id.button_reload;
      ImageButton buttonReload = ViewBindings.findChildViewById(rootView, id);
      if (buttonReload == null) {
        break missingId;
      }

      id = R.id.button_right_container;
      LinearLayout buttonRightContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonRightContainer == null) {
        break missingId;
      }

      id = R.id.buttons_center_container;
      RelativeLayout buttonsCenterContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonsCenterContainer == null) {
        break missingId;
      }

      id = R.id.buttons_directions_container;
      RelativeLayout buttonsDirectionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonsDirectionsContainer == null) {
        break missingId;
      }

      id = R.id.direction_back;
      ImageView directionBack = ViewBindings.findChildViewById(rootView, id);
      if (directionBack == null) {
        break missingId;
      }

      id = R.id.direction_container;
      LinearLayout directionContainer = ViewBindings.findChildViewById(rootView, id);
      if (directionContainer == null) {
        break missingId;
      }

      id = R.id.direction_name;
      TextView directionName = ViewBindings.findChildViewById(rootView, id);
      if (directionName == null) {
        break missingId;
      }

      id = R.id.direction_next;
      ImageView directionNext = ViewBindings.findChildViewById(rootView, id);
      if (directionNext == null) {
        break missingId;
      }

      id = R.id.directions_view;
      RelativeLayout directionsView = ViewBindings.findChildViewById(rootView, id);
      if (directionsView == null) {
        break missingId;
      }

      id = R.id.label_directions_estimate;
      TextView labelDirectionsEstimate = ViewBindings.findChildViewById(rootView, id);
      if (labelDirectionsEstimate == null) {
        break missingId;
      }

      id = R.id.label_directions_time;
      TextView labelDirectionsTime = ViewBindings.findChildViewById(rootView, id);
      if (labelDirectionsTime == null) {
        break missingId;
      }

      id = R.id.logintoolbar;
      AppToolbar logintoolbar = ViewBindings.findChildViewById(rootView, id);
      if (logintoolbar == null) {
        break missingId;
      }

      id = R.id.view_offset;
      View viewOffset = ViewBindings.findChildViewById(rootView, id);
      if (viewOffset == null) {
        break missingId;
      }

      // The cast is reached only after all lookups succeed. It throws a ClassCastException if the
      // root is not a RelativeLayout.
      return new ActivityCarfinderBinding((RelativeLayout) rootView, buttonCenter, buttonCenterCar,
          buttonCenterMan, buttonChangeType, buttonCloseDirections, buttonDirections,
          buttonDirectionsCar, buttonDirectionsFoot, buttonDirectionsModeCar,
          buttonDirectionsModeWalk, buttonHorn, buttonReload, buttonRightContainer,
          buttonsCenterContainer, buttonsDirectionsContainer, directionBack, directionContainer,
          directionName, directionNext, directionsView, labelDirectionsEstimate,
          labelDirectionsTime, logintoolbar, viewOffset);
    }
    // getResourceName turns the numeric ID into its readable resource name, so the message
    // identifies the view by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException carrying that name. Nothing is returned
    // in this case.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
