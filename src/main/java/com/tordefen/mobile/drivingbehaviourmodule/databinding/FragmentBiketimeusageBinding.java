/*
 * Binds the fragment_biketimeusage layout, rooted in a ScrollView, to eleven child views: a
 * LinearLayout, a FrameLayout, a Button, seven TextViews and a module-defined UsageView. inflate
 * creates the tree and passes its root to bind. bind looks each child up by id in field order and
 * returns a populated binding, or throws naming the first id it cannot find. Every field is final
 * and non-null once constructed, so callers can use them without checks.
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

public final class FragmentBiketimeusageBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView bikeNoData;

  @NonNull
  public final LinearLayout bikeTextContainer;

  @NonNull
  public final Button btdbInfo1;

  @NonNull
  public final FrameLayout frChartContainer;

  @NonNull
  public final TextView icFD;

  @NonNull
  public final TextView icTK;

  @NonNull
  public final TextView lbFD;

  @NonNull
  public final TextView lbTK;

  @NonNull
  public final TextView txtFD;

  @NonNull
  public final TextView txtTK;

  /**
   * UsageView is this module's own class; the lookup's generic result is cast to it on assignment,
   * so a different view type at this id throws ClassCastException.
   */
  @NonNull
  public final UsageView usageView;

  /**
   * Arguments are positional and seven are TextViews, so bind must pass them in exactly this
   * order; a swap would compile unnoticed.
   */
  private FragmentBiketimeusageBinding(@NonNull ScrollView rootView, @NonNull TextView bikeNoData,
      @NonNull LinearLayout bikeTextContainer, @NonNull Button btdbInfo1,
      @NonNull FrameLayout frChartContainer, @NonNull TextView icFD, @NonNull TextView icTK,
      @NonNull TextView lbFD, @NonNull TextView lbTK, @NonNull TextView txtFD,
      @NonNull TextView txtTK, @NonNull UsageView usageView) {
    this.rootView = rootView;
    this.bikeNoData = bikeNoData;
    this.bikeTextContainer = bikeTextContainer;
    this.btdbInfo1 = btdbInfo1;
    this.frChartContainer = frChartContainer;
    this.icFD = icFD;
    this.icTK = icTK;
    this.lbFD = lbFD;
    this.lbTK = lbTK;
    this.txtFD = txtFD;
    this.txtTK = txtTK;
    this.usageView = usageView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBiketimeusageBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, leaving the root without container layout params until it is
    // added to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBiketimeusageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root; bind depends on receiving
    // that root, not the parent.
    View root = inflater.inflate(R.layout.fragment_biketimeusage, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent throws NullPointerException at this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBiketimeusageBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error message.
    int id;
    // Eleven lookups run in field order and the first null jumps past the return; for example, a
    // missing btdbInfo1 is reported even when usageView is also absent.
    missingId: {
      id = R.id.bikeNoData;
      TextView bikeNoData = ViewBindings.findChildViewById(rootView, id);
      if (bikeNoData == null) {
        break missingId;
      }

      id = R.id.bike_text_container;
      LinearLayout bikeTextContainer = ViewBindings.findChildViewById(rootView, id);
      if (bikeTextContainer == null) {
        break missingId;
      }

      id = R.id.btdbInfo1;
      Button btdbInfo1 = ViewBindings.findChildViewById(rootView, id);
      if (btdbInfo1 == null) {
        break missingId;
      }

      id = R.id.fr_chart_container;
      FrameLayout frChartContainer = ViewBindings.findChildViewById(rootView, id);
      if (frChartContainer == null) {
        break missingId;
      }

      id = R.id.icFD;
      TextView icFD = ViewBindings.findChildViewById(rootView, id);
      if (icFD == null) {
        break missingId;
      }

      id = R.id.icTK;
      TextView icTK = ViewBindings.findChildViewById(rootView, id);
      if (icTK == null) {
        break missingId;
      }

      id = R.id.lbFD;
      TextView lbFD = ViewBindings.findChildViewById(rootView, id);
      if (lbFD == null) {
        break missingId;
      }

      id = R.id.lbTK;
      TextView lbTK = ViewBindings.findChildViewById(rootView, id);
      if (lbTK == null) {
        break missingId;
      }

      id = R.id.txtFD;
      TextView txtFD = ViewBindings.findChildViewById(rootView, id);
      if (txtFD == null) {
        break missingId;
      }

      id = R.id.txtTK;
      TextView txtTK = ViewBindings.findChildViewById(rootView, id);
      if (txtTK == null) {
        break missingId;
      }

      id = R.id.usageView;
      UsageView usageView = ViewBindings.findChildViewById(rootView, id);
      if (usageView == null) {
        break missingId;
      }

      // The layout root must be a ScrollView; any other root type fails here with
      // ClassCastException.
      return new FragmentBiketimeusageBinding((ScrollView) rootView, bikeNoData, bikeTextContainer,
          btdbInfo1, frChartContainer, icFD, icTK, lbFD, lbTK, txtFD, txtTK, usageView);
    }
    // Resolves the numeric id to its package:id/entry name so the exception shows which layout
    // element is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
