/*
 * Binds the info_item layout, a LinearLayout root holding two text views exposed as infoItemField
 * and infoItemValue. Both inflate overloads produce the tree and hand it to bind, which returns an
 * instance only when both views are found.
 */
package com.tordefen.mobile.accountmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.accountmodule.R;

public final class InfoItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView infoItemField;

  @NonNull
  public final TextView infoItemValue;

  private InfoItemBinding(@NonNull LinearLayout rootView, @NonNull TextView infoItemField,
      @NonNull TextView infoItemValue) {
    this.rootView = rootView;
    this.infoItemField = infoItemField;
    this.infoItemValue = infoItemValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InfoItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InfoItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the row itself. The addView below does the attaching, and it
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.info_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InfoItemBinding bind(@NonNull View rootView) {
    // id always holds the view currently looked up, so the error names the first missing one.
    int id;
    missingId: {
      id = R.id.info_item_field;
      TextView infoItemField = ViewBindings.findChildViewById(rootView, id);
      if (infoItemField == null) {
        break missingId;
      }

      // This runs only after info_item_field resolved, so a failure from here reports
      // info_item_value. If both are absent, only the first is named.
      id = R.id.info_item_value;
      TextView infoItemValue = ViewBindings.findChildViewById(rootView, id);
      if (infoItemValue == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new InfoItemBinding((LinearLayout) rootView, infoItemField, infoItemValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
