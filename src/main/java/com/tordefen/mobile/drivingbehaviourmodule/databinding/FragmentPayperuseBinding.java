/*
 * Binds the fragment_payperuse layout to fourteen final fields. Most of them are TextViews with
 * the ic, lb and txt prefixes; the rest are a UsageView, a chart frame, an info button and a text
 * container. inflate builds the layout and passes its root to bind. bind resolves each id in the
 * same order as the fields are declared and throws at the first missing view. An instance exists
 * only when all fourteen views are present and the root is a ScrollView.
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

public final class FragmentPayperuseBinding implements ViewBinding {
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
  public final TextView icRD;

  @NonNull
  public final TextView icTK;

  @NonNull
  public final TextView lbFD;

  @NonNull
  public final TextView lbRD;

  @NonNull
  public final TextView lbTK;

  @NonNull
  public final TextView txtFD;

  @NonNull
  public final TextView txtRK;

  @NonNull
  public final TextView txtTK;

  @NonNull
  public final UsageView usageView;

  /**
   * Private; bind passes the fourteen views it looked up, in the same order as the fields are
   * declared.
   */
  private FragmentPayperuseBinding(@NonNull ScrollView rootView, @NonNull TextView bikeNoData,
      @NonNull LinearLayout bikeTextContainer, @NonNull Button btdbInfo1,
      @NonNull FrameLayout frChartContainer, @NonNull TextView icFD, @NonNull TextView icRD,
      @NonNull TextView icTK, @NonNull TextView lbFD, @NonNull TextView lbRD,
      @NonNull TextView lbTK, @NonNull TextView txtFD, @NonNull TextView txtRK,
      @NonNull TextView txtTK, @NonNull UsageView usageView) {
    this.rootView = rootView;
    this.bikeNoData = bikeNoData;
    this.bikeTextContainer = bikeTextContainer;
    this.btdbInfo1 = btdbInfo1;
    this.frChartContainer = frChartContainer;
    this.icFD = icFD;
    this.icRD = icRD;
    this.icTK = icTK;
    this.lbFD = lbFD;
    this.lbRD = lbRD;
    this.lbTK = lbTK;
    this.txtFD = txtFD;
    this.txtRK = txtRK;
    this.txtTK = txtTK;
    this.usageView = usageView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so no layout params come from a container and nothing is attached.
   */
  @NonNull
  public static FragmentPayperuseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPayperuseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater; parent only supplies layout params.
    View root = inflater.inflate(R.layout.fragment_payperuse, parent, false);
    // parent has to be non-null here; with a null parent, addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // If bind throws, the root has already been added to parent whenever attachToParent was true.
    return bind(root);
  }

  /**
   * Each of the fourteen lookups must succeed. For example, a root holding every view except
   * usageView passes thirteen checks and then fails with a message naming usageView.
   */
  @NonNull
  public static FragmentPayperuseBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.bikeNoData;
      TextView bikeNoData = ViewBindings.findChildViewById(rootView, id);
      if (bikeNoData == null) {
        break missingId;
      }

      // The snake_case ids bike_text_container and fr_chart_container map to the camelCase fields
      // bikeTextContainer and frChartContainer, so for these two the layout id differs from the
      // field name.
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

      id = R.id.icRD;
      TextView icRD = ViewBindings.findChildViewById(rootView, id);
      if (icRD == null) {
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

      id = R.id.lbRD;
      TextView lbRD = ViewBindings.findChildViewById(rootView, id);
      if (lbRD == null) {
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

      id = R.id.txtRK;
      TextView txtRK = ViewBindings.findChildViewById(rootView, id);
      if (txtRK == null) {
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

      // Reached only after every lookup has succeeded; throws ClassCastException if the root is
      // not a ScrollView.
      return new FragmentPayperuseBinding((ScrollView) rootView, bikeNoData, bikeTextContainer,
          btdbInfo1, frChartContainer, icFD, icRD, icTK, lbFD, lbRD, lbTK, txtFD, txtRK, txtTK,
          usageView);
    }
    // Converts the id of the first missing view into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Fails with NullPointerException, so no partly filled binding is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
