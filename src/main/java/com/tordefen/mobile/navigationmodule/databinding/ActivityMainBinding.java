/*
 * Typed handle on the views of R.layout.activity_main: a LinearLayout root holding a drawer
 * layout, two content frames, a toolbar and a left menu. inflate builds the view tree and passes
 * it to bind. bind looks up each required child by id, wraps the toolbar and left drawer in their
 * own binding types, and throws NullPointerException naming the first id it cannot find. All
 * fields are final and set once, so a binding always points at the tree it was bound to.
 */
package com.tordefen.mobile.navigationmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.navigationmodule.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout contentFrame;

  @NonNull
  public final DashboardToolbarBinding dashboardToolbar;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final LeftMenuBinding leftDrawer;

  @NonNull
  public final FrameLayout mainFragment;

  /**
   * Same object as rootView: bind casts the root LinearLayout and stores it again under this name.
   */
  @NonNull
  public final LinearLayout navigationRootView;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout contentFrame,
      @NonNull DashboardToolbarBinding dashboardToolbar, @NonNull DrawerLayout drawerLayout,
      @NonNull LeftMenuBinding leftDrawer, @NonNull FrameLayout mainFragment,
      @NonNull LinearLayout navigationRootView) {
    this.rootView = rootView;
    this.contentFrame = contentFrame;
    this.dashboardToolbar = dashboardToolbar;
    this.drawerLayout = drawerLayout;
    this.leftDrawer = leftDrawer;
    this.mainFragment = mainFragment;
    this.navigationRootView = navigationRootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and adds the root afterwards if asked. When attachToParent is
    // true, parent must be non-null, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each step stores its id in id before searching, so a break leaves the failing id for the
    // error message below the block. Example: if R.id.drawerLayout is absent, content_frame and
    // dashboard_toolbar have already been found, and the exception names drawerLayout's resource.
    missingId: {
      id = R.id.content_frame;
      FrameLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      id = R.id.dashboard_toolbar;
      View dashboardToolbar = ViewBindings.findChildViewById(rootView, id);
      if (dashboardToolbar == null) {
        break missingId;
      }
      // The toolbar child is bound with DashboardToolbarBinding.bind, which runs its own lookups
      // and throws if an id inside the toolbar is missing.
      DashboardToolbarBinding binding_dashboardToolbar = DashboardToolbarBinding.bind(dashboardToolbar);

      id = R.id.drawerLayout;
      DrawerLayout drawerLayout = ViewBindings.findChildViewById(rootView, id);
      if (drawerLayout == null) {
        break missingId;
      }

      id = R.id.left_drawer;
      View leftDrawer = ViewBindings.findChildViewById(rootView, id);
      if (leftDrawer == null) {
        break missingId;
      }
      // The left drawer view is wrapped the same way, through LeftMenuBinding.bind.
      LeftMenuBinding binding_leftDrawer = LeftMenuBinding.bind(leftDrawer);

      id = R.id.mainFragment;
      FrameLayout mainFragment = ViewBindings.findChildViewById(rootView, id);
      if (mainFragment == null) {
        break missingId;
      }

      LinearLayout navigationRootView = (LinearLayout) rootView;

      return new ActivityMainBinding((LinearLayout) rootView, contentFrame, binding_dashboardToolbar,
          drawerLayout, binding_leftDrawer, mainFragment, navigationRootView);
    }
    // Reached only through a break; getResourceName turns the int id into its full resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
