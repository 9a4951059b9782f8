/*
 * Binds the theft_mode_layout layout, whose root is a LinearLayout rather than a FrameLayout, and
 * exposes a button and three text views for colour, date and VIN. The inflate overloads create the
 * view and delegate to bind. bind searches for the four children in declaration order, stops at
 * the first missing one and turns its id into a resource name for a NullPointerException. A
 * returned binding therefore holds every field non-null.
 */
package com.tordefen.mobile.navigationmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.navigationmodule.R;

public final class TheftModeLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btShowMenu;

  @NonNull
  public final TextView txtTheftColor;

  @NonNull
  public final TextView txtTheftDate;

  @NonNull
  public final TextView txtTheftVin;

  private TheftModeLayoutBinding(@NonNull LinearLayout rootView, @NonNull Button btShowMenu,
      @NonNull TextView txtTheftColor, @NonNull TextView txtTheftDate, @NonNull TextView txtTheftVin) {
    this.rootView = rootView;
    this.btShowMenu = btShowMenu;
    this.txtTheftColor = txtTheftColor;
    this.txtTheftDate = txtTheftDate;
    this.txtTheftVin = txtTheftVin;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout root, which narrows the return type of ViewBinding.getRoot.
    return rootView;
  }

  @NonNull
  public static TheftModeLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TheftModeLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false keeps root pointing at the LinearLayout. When attachment
    // is requested, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.theft_mode_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TheftModeLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Example: if btShowMenu and txtTheftColor are present but txtTheftDate is absent, id still
      // holds R.id.txtTheftDate at the break and txtTheftVin is never searched.
      id = R.id.btShowMenu;
      Button btShowMenu = ViewBindings.findChildViewById(rootView, id);
      if (btShowMenu == null) {
        break missingId;
      }

      id = R.id.txtTheftColor;
      TextView txtTheftColor = ViewBindings.findChildViewById(rootView, id);
      if (txtTheftColor == null) {
        break missingId;
      }

      id = R.id.txtTheftDate;
      TextView txtTheftDate = ViewBindings.findChildViewById(rootView, id);
      if (txtTheftDate == null) {
        break missingId;
      }

      id = R.id.txtTheftVin;
      TextView txtTheftVin = ViewBindings.findChildViewById(rootView, id);
      if (txtTheftVin == null) {
        break missingId;
      }

      // The cast requires rootView to be a LinearLayout.
      return new TheftModeLayoutBinding((LinearLayout) rootView, btShowMenu, txtTheftColor,
          txtTheftDate, txtTheftVin);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
