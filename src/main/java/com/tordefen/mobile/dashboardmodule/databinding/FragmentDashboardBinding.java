/*
 * Binds the dashboard screen layout to typed fields so callers reach its views without looking
 * them up again. Both inflate overloads build the layout and hand its root to bind. bind finds
 * each required child by id and builds the binding only when every child is found; the first
 * missing child ends binding with an exception that names its id. The finished instance holds the
 * root and every view for the caller to use afterwards.
 */
package com.tordefen.mobile.dashboardmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.appframework.ui.VodafoneButton;
import com.tordefen.mobile.dashboardmodule.R;
import com.google.android.material.appbar.AppBarLayout;

public final class FragmentDashboardBinding implements ViewBinding {
  /**
   * Root returned by getRoot. bind casts the view it receives to this type, so a root of any other
   * type fails with ClassCastException before a binding exists.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView address;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final CardView buttonContainer;

  @NonNull
  public final LinearLayout dashboardItems;

  /**
   * Same object as rootView: bind takes it from the root itself rather than looking it up by id.
   */
  @NonNull
  public final CoordinatorLayout dashboardRoot;

  @NonNull
  public final VodafoneButton findButton;

  @NonNull
  public final View gradientOverlay;

  @NonNull
  public final TextView lastUpdate;

  @NonNull
  public final ImageView map;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final VodafoneButton sosButton;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView vehicleModel;

  /**
   * Private, so instances come only from bind, after each child view has been checked to be
   * non-null.
   */
  private FragmentDashboardBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView address, @NonNull AppBarLayout appbar, @NonNull CardView buttonContainer,
      @NonNull LinearLayout dashboardItems, @NonNull CoordinatorLayout dashboardRoot,
      @NonNull VodafoneButton findButton, @NonNull View gradientOverlay,
      @NonNull TextView lastUpdate, @NonNull ImageView map, @NonNull NestedScrollView scrollView,
      @NonNull VodafoneButton sosButton, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull TextView vehicleModel) {
    this.rootView = rootView;
    this.address = address;
    this.appbar = appbar;
    this.buttonContainer = buttonContainer;
    this.dashboardItems = dashboardItems;
    this.dashboardRoot = dashboardRoot;
    this.findButton = findButton;
    this.gradientOverlay = gradientOverlay;
    this.lastUpdate = lastUpdate;
    this.map = map;
    this.scrollView = scrollView;
    this.sosButton = sosButton;
    this.swipeRefresh = swipeRefresh;
    this.vehicleModel = vehicleModel;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root is not attached and gets no layout parameters from a
   * container.
   */
  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true requires a non-null parent. The layout is inflated with attach set to
   * false and added afterwards, so the parent still supplies layout parameters while bind receives
   * the inflated root rather than the parent, which is what inflate returns when it attaches.
   */
  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_dashboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDashboardBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    // Each step stores its id before the lookup, so a break leaves id naming the view that failed.
    // Lookups run in the order below: a layout missing both address and map reports address.
    missingId: {
      id = R.id.address;
      TextView address = ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      id = R.id.appbar;
      AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.button_container;
      CardView buttonContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonContainer == null) {
        break missingId;
      }

      id = R.id.dashboard_items;
      LinearLayout dashboardItems = ViewBindings.findChildViewById(rootView, id);
      if (dashboardItems == null) {
        break missingId;
      }

      // No lookup and no null check here, so this view can never be the one reported missing.
      CoordinatorLayout dashboardRoot = (CoordinatorLayout) rootView;

      id = R.id.find_button;
      VodafoneButton findButton = ViewBindings.findChildViewById(rootView, id);
      if (findButton == null) {
        break missingId;
      }

      id = R.id.gradient_overlay;
      View gradientOverlay = ViewBindings.findChildViewById(rootView, id);
      if (gradientOverlay == null) {
        break missingId;
      }

      id = R.id.last_update;
      TextView lastUpdate = ViewBindings.findChildViewById(rootView, id);
      if (lastUpdate == null) {
        break missingId;
      }

      id = R.id.map;
      ImageView map = ViewBindings.findChildViewById(rootView, id);
      if (map == null) {
        break missingId;
      }

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.sos_button;
      VodafoneButton sosButton = ViewBindings.findChildViewById(rootView, id);
      if (sosButton == null) {
        break missingId;
      }

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.vehicle_model;
      TextView vehicleModel = ViewBindings.findChildViewById(rootView, id);
      if (vehicleModel == null) {
        break missingId;
      }

      // Reached only when every lookup above found its view.
      return new FragmentDashboardBinding((CoordinatorLayout) rootView, address, appbar,
          buttonContainer, dashboardItems, dashboardRoot, findButton, gradientOverlay, lastUpdate,
          map, scrollView, sosButton, swipeRefresh, vehicleModel);
    }
    // getResourceName gives the full resource name, so a missing map view yields a message ending
    // in "<package>:id/map". It throws Resources.NotFoundException if the id has no name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
