/*
 * Inflates or wraps the acm_widget_layout view tree and exposes its LinearLayout root, an image
 * view and a text view as final fields. Both inflate overloads lead into bind, which finds each
 * child by id and builds the object only when every lookup succeeds, so a constructed instance
 * never holds a null view.
 */
package com.tordefen.mobile.accountmodule.databinding;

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

import com.tordefen.mobile.accountmodule.R;

public final class AcmWidgetLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView acmImgView;

  @NonNull
  public final TextView txtInfo;

  private AcmWidgetLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageView acmImgView,
      @NonNull TextView txtInfo) {
    this.rootView = rootView;
    this.acmImgView = acmImgView;
    this.txtInfo = txtInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AcmWidgetLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AcmWidgetLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so parent only supplies layout parameters. The
    // addView below does the attaching, and it needs a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.acm_widget_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AcmWidgetLayoutBinding bind(@NonNull View rootView) {
    // id always holds the view currently looked up, so the error names the first missing one.
    int id;
    missingId: {
      id = R.id.acm_imgView;
      ImageView acmImgView = ViewBindings.findChildViewById(rootView, id);
      if (acmImgView == null) {
        break missingId;
      }

      id = R.id.txtInfo;
      TextView txtInfo = ViewBindings.findChildViewById(rootView, id);
      if (txtInfo == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; any other root type fails here with
      // a ClassCastException rather than the missing-id error.
      return new AcmWidgetLayoutBinding((LinearLayout) rootView, acmImgView, txtInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
