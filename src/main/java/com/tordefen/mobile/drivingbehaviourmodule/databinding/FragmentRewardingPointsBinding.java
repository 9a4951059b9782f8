/*
 * Binds the fragment_rewarding_points layout to typed view references. inflate loads the layout
 * and passes its root to bind, which looks up nine child views by id and either builds the binding
 * or throws, naming the first id not found. The root must be a FrameLayout. Each field is set once
 * in the private constructor, so after one bind callers read views straight from the public
 * fields.
 */
package com.tordefen.mobile.drivingbehaviourmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.drivingbehaviourmodule.R;
import com.tordefen.mobile.drivingbehaviourmodule.barilotto.Barilotto;

/**
 * Instances come only from bind through the private constructor, so no binding exists with any of
 * its nine views missing.
 */
public final class FragmentRewardingPointsBinding implements ViewBinding {
  /**
   * Reached through getRoot, typed as FrameLayout; it is the view handed to bind, not a child
   * looked up by id.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Barilotto barilotto;

  @NonNull
  public final FrameLayout rewardingInfoContainer;

  @NonNull
  public final FrameLayout rewardingInfoContainer2;

  @NonNull
  public final TextView txtGoodDriver;

  @NonNull
  public final TextView txtGreatDriver;

  @NonNull
  public final TextView txtNoQuixaPoints;

  @NonNull
  public final TextView txtPointsInfo;

  @NonNull
  public final TextView txtRewardingInfo;

  @NonNull
  public final TextView txtRewardingPoints;

  private FragmentRewardingPointsBinding(@NonNull FrameLayout rootView,
      @NonNull Barilotto barilotto, @NonNull FrameLayout rewardingInfoContainer,
      @NonNull FrameLayout rewardingInfoContainer2, @NonNull TextView txtGoodDriver,
      @NonNull TextView txtGreatDriver, @NonNull TextView txtNoQuixaPoints,
      @NonNull TextView txtPointsInfo, @NonNull TextView txtRewardingInfo,
      @NonNull TextView txtRewardingPoints) {
    this.rootView = rootView;
    this.barilotto = barilotto;
    this.rewardingInfoContainer = rewardingInfoContainer;
    this.rewardingInfoContainer2 = rewardingInfoContainer2;
    this.txtGoodDriver = txtGoodDriver;
    this.txtGreatDriver = txtGreatDriver;
    this.txtNoQuixaPoints = txtNoQuixaPoints;
    this.txtPointsInfo = txtPointsInfo;
    this.txtRewardingInfo = txtRewardingInfo;
    this.txtRewardingPoints = txtRewardingPoints;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent the root's layout_ attributes have nothing to resolve against, and the view is
   * returned unattached.
   */
  @NonNull
  public static FragmentRewardingPointsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRewardingPointsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the inflated root itself rather than parent;
    // parent, when given, only supplies layout params.
    View root = inflater.inflate(R.layout.fragment_rewarding_points, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRewardingPointsBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    // Lookups run in field order and stop at the first null, so when several views are missing
    // only the earliest one in this order is reported.
    missingId: {
      id = R.id.barilotto;
      Barilotto barilotto = ViewBindings.findChildViewById(rootView, id);
      if (barilotto == null) {
        break missingId;
      }

      id = R.id.rewardingInfoContainer;
      FrameLayout rewardingInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (rewardingInfoContainer == null) {
        break missingId;
      }

      id = R.id.rewardingInfoContainer2;
      FrameLayout rewardingInfoContainer2 = ViewBindings.findChildViewById(rootView, id);
      if (rewardingInfoContainer2 == null) {
        break missingId;
      }

      id = R.id.txtGoodDriver;
      TextView txtGoodDriver = ViewBindings.findChildViewById(rootView, id);
      if (txtGoodDriver == null) {
        break missingId;
      }

      id = R.id.txtGreatDriver;
      TextView txtGreatDriver = ViewBindings.findChildViewById(rootView, id);
      if (txtGreatDriver == null) {
        break missingId;
      }

      id = R.id.txtNoQuixaPoints;
      TextView txtNoQuixaPoints = ViewBindings.findChildViewById(rootView, id);
      if (txtNoQuixaPoints == null) {
        break missingId;
      }

      id = R.id.txtPointsInfo;
      TextView txtPointsInfo = ViewBindings.findChildViewById(rootView, id);
      if (txtPointsInfo == null) {
        break missingId;
      }

      id = R.id.txtRewardingInfo;
      TextView txtRewardingInfo = ViewBindings.findChildViewById(rootView, id);
      if (txtRewardingInfo == null) {
        break missingId;
      }

      id = R.id.txtRewardingPoints;
      TextView txtRewardingPoints = ViewBindings.findChildViewById(rootView, id);
      if (txtRewardingPoints == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout; any other root class throws
      // ClassCastException here.
      return new FragmentRewardingPointsBinding((FrameLayout) rootView, barilotto,
          rewardingInfoContainer, rewardingInfoContainer2, txtGoodDriver, txtGreatDriver,
          txtNoQuixaPoints, txtPointsInfo, txtRewardingInfo, txtRewardingPoints);
    }
    // getResourceName returns package:type/entry, so a missing txtPointsInfo gives a message
    // ending in :id/txtPointsInfo.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
