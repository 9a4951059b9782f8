/*
 * Binds the activity_tripreport layout, rooted in a FrameLayout, into nine final typed fields: a
 * calendar view, a list view, a toolbar, a button and several image, text and container views.
 * Both inflate methods end in bind. bind looks the nine views up in a fixed order and either
 * throws with the first missing ID's resource name or builds the instance through the private
 * constructor.
 */
package com.tordefen.mobile.tripreportmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.VodafoneButton;
import com.tordefen.mobile.tripreportmodule.R;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

public final class ActivityTripreportBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialCalendarView calendar;

  @NonNull
  public final ImageView calendarIcon;

  @NonNull
  public final TextView currentMonth;

  @NonNull
  public final ImageView currentMonthArrow;

  @NonNull
  public final ConstraintLayout currentMonthContainer;

  /**
   * Here R.id.list is a ListView, while the trip detail and day item layouts use the same ID for a
   * LinearLayout. Code moved between these bindings needs the type changed too.
   */
  @NonNull
  public final ListView list;

  @NonNull
  public final AppToolbar logintoolbar;

  @NonNull
  public final VodafoneButton tripToPdfButton;

  @NonNull
  public final TextView txtNoTripMessage;

  /**
   * Private so only bind creates instances, after all nine lookups have succeeded; it stores the
   * references as given.
   */
  private ActivityTripreportBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialCalendarView calendar, @NonNull ImageView calendarIcon,
      @NonNull TextView currentMonth, @NonNull ImageView currentMonthArrow,
      @NonNull ConstraintLayout currentMonthContainer, @NonNull ListView list,
      @NonNull AppToolbar logintoolbar, @NonNull VodafoneButton tripToPdfButton,
      @NonNull TextView txtNoTripMessage) {
    this.rootView = rootView;
    this.calendar = calendar;
    this.calendarIcon = calendarIcon;
    this.currentMonth = currentMonth;
    this.currentMonthArrow = currentMonthArrow;
    this.currentMonthContainer = currentMonthContainer;
    this.list = list;
    this.logintoolbar = logintoolbar;
    this.tripToPdfButton = tripToPdfButton;
    this.txtNoTripMessage = txtNoTripMessage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTripreportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates detached, then attaches by hand only when attachToParent is true. parent must be
   * non-null in that case, or addView throws a NullPointerException.
   */
  @NonNull
  public static ActivityTripreportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_tripreport, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root must be a FrameLayout, or the cast in the constructor call throws ClassCastException.
   * Each child must match its declared type, such as MaterialCalendarView for R.id.calendar.
   */
  @NonNull
  public static ActivityTripreportBinding bind(@NonNull View rootView) {
    int id;
    // Each null result breaks out with id still holding the failing lookup's ID. For instance, a
    // layout without current_month_arrow stops here with id equal to R.id.current_month_arrow.
    missingId: {
      id = R.id.calendar;
      MaterialCalendarView calendar = ViewBindings.findChildViewById(rootView, id);
      if (calendar == null) {
        break missingId;
      }

      id = R.id.calendar_icon;
      ImageView calendarIcon = ViewBindings.findChildViewById(rootView, id);
      if (calendarIcon == null) {
        break missingId;
      }

      id = R.id.current_month;
      TextView currentMonth = ViewBindings.findChildViewById(rootView, id);
      if (currentMonth == null) {
        break missingId;
      }

      id = R.id.current_month_arrow;
      ImageView currentMonthArrow = ViewBindings.findChildViewById(rootView, id);
      if (currentMonthArrow == null) {
        break missingId;
      }

      id = R.id.current_month_container;
      ConstraintLayout currentMonthContainer = ViewBindings.findChildViewById(rootView, id);
      if (currentMonthContainer == null) {
        break missingId;
      }

      id = R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.logintoolbar;
      AppToolbar logintoolbar = ViewBindings.findChildViewById(rootView, id);
      if (logintoolbar == null) {
        break missingId;
      }

      id = R.id.tripToPdfButton;
      VodafoneButton tripToPdfButton = ViewBindings.findChildViewById(rootView, id);
      if (tripToPdfButton == null) {
        break missingId;
      }

      id = R.id.txtNoTripMessage;
      TextView txtNoTripMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtNoTripMessage == null) {
        break missingId;
      }

      return new ActivityTripreportBinding((FrameLayout) rootView, calendar, calendarIcon,
          currentMonth, currentMonthArrow, currentMonthContainer, list, logintoolbar,
          tripToPdfButton, txtNoTripMessage);
    }
    // Turns the failing ID into its resource name for the message; the exception is unchecked and
    // surfaces as soon as bind runs.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
