/*
 * Binds a small status bar layout with two text views, update_date and update_info, under a
 * RelativeLayout root. inflate builds the view and bind returns a non-null binding, or throws a
 * NullPointerException naming the first child it cannot find.
 */
package com.tordefen.mobile.specialmodesmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.specialmodesmodule.R;

public final class SpecialmodesStatusBarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView updateDate;

  @NonNull
  public final TextView updateInfo;

  private SpecialmodesStatusBarBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView updateDate, @NonNull TextView updateInfo) {
    this.rootView = rootView;
    this.updateDate = updateDate;
    this.updateInfo = updateInfo;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SpecialmodesStatusBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is used for layout parameters but not attached during inflation. It is added
   * afterwards only when attachToParent is true, which then requires a non-null parent.
   */
  @NonNull
  public static SpecialmodesStatusBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.specialmodes_status_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SpecialmodesStatusBarBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // update_date is checked before update_info. id keeps the id of the failed lookup when the
    // block is left early.
    missingId: {
      id = R.id.update_date;
      TextView updateDate = ViewBindings.findChildViewById(rootView, id);
      if (updateDate == null) {
        break missingId;
      }

      id = R.id.update_info;
      TextView updateInfo = ViewBindings.findChildViewById(rootView, id);
      if (updateInfo == null) {
        break missingId;
      }

      // The cast requires the layout root to be a RelativeLayout.
      return new SpecialmodesStatusBarBinding((RelativeLayout) rootView, updateDate, updateInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
