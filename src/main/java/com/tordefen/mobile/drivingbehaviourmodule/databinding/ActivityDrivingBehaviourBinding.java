/*
 * Binds the driving-behaviour activity layout to typed references for its LinearLayout root and
 * five child views. inflate builds the view tree and passes its root to bind. bind finds each
 * child by id in a fixed order and either returns a binding holding all of them or throws naming
 * the first id it could not find. The fields are final and set once in the private constructor, so
 * a binding never changes which views it points at.
 */
package com.tordefen.mobile.drivingbehaviourmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.drivingbehaviourmodule.R;
import com.google.android.material.tabs.TabLayout;

public final class ActivityDrivingBehaviourBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView lbNoDataAvailable;

  @NonNull
  public final ViewPager pager;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final AppToolbar toolbar;

  /**
   * Private, so every instance passes through bind, which has already confirmed each argument is
   * non-null.
   */
  private ActivityDrivingBehaviourBinding(@NonNull LinearLayout rootView,
      @NonNull TextView lbNoDataAvailable, @NonNull ViewPager pager,
      @NonNull ProgressBar progressBar, @NonNull TabLayout tabLayout,
      @NonNull AppToolbar toolbar) {
    this.rootView = rootView;
    this.lbNoDataAvailable = lbNoDataAvailable;
    this.pager = pager;
    this.progressBar = progressBar;
    this.tabLayout = tabLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDrivingBehaviourBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container until something adds it to
    // one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDrivingBehaviourBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the layout's own root, which bind needs; the
    // parent, if any, still supplies layout params.
    View root = inflater.inflate(R.layout.activity_driving_behaviour, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must be non-null or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDrivingBehaviourBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error message.
    int id;
    missingId: {
      id = R.id.lb_no_data_available;
      TextView lbNoDataAvailable = ViewBindings.findChildViewById(rootView, id);
      if (lbNoDataAvailable == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      AppToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityDrivingBehaviourBinding((LinearLayout) rootView, lbNoDataAvailable, pager,
          progressBar, tabLayout, toolbar);
    }
    // Example: if tab_layout is absent but the three earlier lookups succeeded, id still holds
    // R.id.tab_layout and toolbar is never searched, so the message ends in id/tab_layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
