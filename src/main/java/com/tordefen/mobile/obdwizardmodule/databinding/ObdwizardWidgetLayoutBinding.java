/*
 * Connects the two views of the obdwizard_widget_layout resource, an image view and a text view,
 * to non-null fields under a LinearLayout root. Both inflate methods end in bind, which checks
 * imgView and then txtInfo and builds the object only if both exist. Otherwise it throws a
 * NullPointerException naming the first missing id.
 */
package com.tordefen.mobile.obdwizardmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.obdwizardmodule.R;

public final class ObdwizardWidgetLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgView;

  @NonNull
  public final TextView txtInfo;

  private ObdwizardWidgetLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageView imgView,
      @NonNull TextView txtInfo) {
    this.rootView = rootView;
    this.imgView = imgView;
    this.txtInfo = txtInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ObdwizardWidgetLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ObdwizardWidgetLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attachment, which needs a non-null parent,
    // happens in the next step.
    View root = inflater.inflate(R.layout.obdwizard_widget_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ObdwizardWidgetLayoutBinding bind(@NonNull View rootView) {
    // Each lookup that fails breaks out with the id of the missing view.
    int id;
    // This block is left only through break, with id holding whichever lookup failed. If both
    // views are missing, imgView is reported because it is checked first.
    missingId: {
      id = R.id.imgView;
      ImageView imgView = ViewBindings.findChildViewById(rootView, id);
      if (imgView == null) {
        break missingId;
      }

      id = R.id.txtInfo;
      TextView txtInfo = ViewBindings.findChildViewById(rootView, id);
      if (txtInfo == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ObdwizardWidgetLayoutBinding((LinearLayout) rootView, imgView, txtInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
