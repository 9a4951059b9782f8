/*
 * Gives typed access to the views of the fragment_usage layout, whose root is a ScrollView holding
 * a Button, a FrameLayout, eleven TextViews and a UsageView. Both inflate overloads end in bind.
 * bind looks up every child by id in a fixed order and builds the instance through the private
 * constructor, so a binding exists only when all thirteen children were found. The public fields
 * are final and set once, so the references stay fixed for the life of the binding.
 */
package com.tordefen.mobile.drivingbehaviourmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.drivingbehaviourmodule.R;
import com.tordefen.mobile.drivingbehaviourmodule.UsageView;

public final class FragmentUsageBinding implements ViewBinding {
  /**
   * The layout's top view, kept private and handed out only through getRoot, typed as ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btdbInfo1;

  @NonNull
  public final FrameLayout frChartContainer;

  @NonNull
  public final TextView icDWSP;

  @NonNull
  public final TextView icFD;

  @NonNull
  public final TextView icKWS;

  @NonNull
  public final TextView icTK;

  @NonNull
  public final TextView lbFD;

  @NonNull
  public final TextView lbKWS;

  @NonNull
  public final TextView lbPercSP;

  @NonNull
  public final TextView lbTK;

  @NonNull
  public final TextView txtFD;

  @NonNull
  public final TextView txtKWS;

  @NonNull
  public final TextView txtTK;

  @NonNull
  public final UsageView usageView;

  /**
   * Only bind calls this, and only after every argument has passed its null check, which is what
   * lets the NonNull marks on the fields hold.
   */
  private FragmentUsageBinding(@NonNull ScrollView rootView, @NonNull Button btdbInfo1,
      @NonNull FrameLayout frChartContainer, @NonNull TextView icDWSP, @NonNull TextView icFD,
      @NonNull TextView icKWS, @NonNull TextView icTK, @NonNull TextView lbFD,
      @NonNull TextView lbKWS, @NonNull TextView lbPercSP, @NonNull TextView lbTK,
      @NonNull TextView txtFD, @NonNull TextView txtKWS, @NonNull TextView txtTK,
      @NonNull UsageView usageView) {
    this.rootView = rootView;
    this.btdbInfo1 = btdbInfo1;
    this.frChartContainer = frChartContainer;
    this.icDWSP = icDWSP;
    this.icFD = icFD;
    this.icKWS = icKWS;
    this.icTK = icTK;
    this.lbFD = lbFD;
    this.lbKWS = lbKWS;
    this.lbPercSP = lbPercSP;
    this.lbTK = lbTK;
    this.txtFD = txtFD;
    this.txtKWS = txtKWS;
    this.txtTK = txtTK;
    this.usageView = usageView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUsageBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is not attached
    // anywhere, so the caller must add getRoot to a view tree itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUsageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root; attachToRoot
    // is always false here, and attaching, when asked, is done separately by addView.
    View root = inflater.inflate(R.layout.fragment_usage, parent, false);
    if (attachToParent) {
      // Attaching happens before bind, so if bind then throws, the root has already been added to
      // the parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts a root from any source, such as one inflated elsewhere, but requires it to be a
   * ScrollView with all thirteen children present.
   */
  @NonNull
  public static FragmentUsageBinding bind(@NonNull View rootView) {
    // Any missing view leaves the block with its id kept for the error message.
    int id;
    missingId: {
      // Lookups run in field order, and the first null decides which id the error names. For
      // example, if btdbInfo1 and fr_chart_container are found but icDWSP is not, id still holds
      // R.id.icDWSP at the break, and the later ids are never tried.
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

      id = R.id.icDWSP;
      TextView icDWSP = ViewBindings.findChildViewById(rootView, id);
      if (icDWSP == null) {
        break missingId;
      }

      id = R.id.icFD;
      TextView icFD = ViewBindings.findChildViewById(rootView, id);
      if (icFD == null) {
        break missingId;
      }

      id = R.id.icKWS;
      TextView icKWS = ViewBindings.findChildViewById(rootView, id);
      if (icKWS == null) {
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

      id = R.id.lbKWS;
      TextView lbKWS = ViewBindings.findChildViewById(rootView, id);
      if (lbKWS == null) {
        break missingId;
      }

      id = R.id.lbPercSP;
      TextView lbPercSP = ViewBindings.findChildViewById(rootView, id);
      if (lbPercSP == null) {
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

      id = R.id.txtKWS;
      TextView txtKWS = ViewBindings.findChildViewById(rootView, id);
      if (txtKWS == null) {
        break missingId;
      }

      id = R.id.txtTK;
      TextView txtTK = ViewBindings.findChildViewById(rootView, id);
      if (txtTK == null) {
        break missingId;
      }

      id = R.id.usageView;
      // The result type comes from the local variable, so a view with this id that is not a
      // UsageView fails on the assignment instead of coming back null.
      UsageView usageView = ViewBindings.findChildViewById(rootView, id);
      if (usageView == null) {
        break missingId;
      }

      // A root of another type passes all the child lookups and then fails on this cast with a
      // ClassCastException.
      return new FragmentUsageBinding((ScrollView) rootView, btdbInfo1, frChartContainer, icDWSP,
          icFD, icKWS, icTK, lbFD, lbKWS, lbPercSP, lbTK, txtFD, txtKWS, txtTK, usageView);
    }
    // This line is reached only through a break, so id belongs to the first missing view;
    // getResourceName turns it into the full package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException, so a caller that wants to handle it
    // must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
