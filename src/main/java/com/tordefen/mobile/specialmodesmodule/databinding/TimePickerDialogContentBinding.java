/*
 * Binds the content of a time picker dialog: a title, two value text views and two pairs of up and
 * down image controls, under a LinearLayout root. inflate creates the view and optionally attaches
 * it, and bind returns a binding only when all seven children exist. The class only exposes these
 * views; it sets no values and no click handling.
 */
package com.tordefen.mobile.specialmodesmodule.databinding;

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

import com.tordefen.mobile.specialmodesmodule.R;

public final class TimePickerDialogContentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * hDown, hUp, mDown and mUp are ImageViews under the ids h_down, h_up, m_down and m_up. Any
   * click behaviour is attached outside this class.
   */
  @NonNull
  public final ImageView hDown;

  @NonNull
  public final ImageView hUp;

  @NonNull
  public final ImageView mDown;

  @NonNull
  public final ImageView mUp;

  /**
   * tpHour and tpMinute are the text views for the two values, and tpTitle is the dialog heading.
   */
  @NonNull
  public final TextView tpHour;

  @NonNull
  public final TextView tpMinute;

  @NonNull
  public final TextView tpTitle;

  private TimePickerDialogContentBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView hDown, @NonNull ImageView hUp, @NonNull ImageView mDown,
      @NonNull ImageView mUp, @NonNull TextView tpHour, @NonNull TextView tpMinute,
      @NonNull TextView tpTitle) {
    this.rootView = rootView;
    this.hDown = hDown;
    this.hUp = hUp;
    this.mDown = mDown;
    this.mUp = mUp;
    this.tpHour = tpHour;
    this.tpMinute = tpMinute;
    this.tpTitle = tpTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TimePickerDialogContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation uses the parent only for layout parameters. The view is added afterwards when
   * attachToParent is true, and in that case a null parent cannot be used.
   */
  @NonNull
  public static TimePickerDialogContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.time_picker_dialog_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TimePickerDialogContentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The seven lookups run in order, starting with h_down and ending with tp_title. Leaving the
    // block early keeps the failing id in id.
    missingId: {
      id = R.id.h_down;
      ImageView hDown = ViewBindings.findChildViewById(rootView, id);
      if (hDown == null) {
        break missingId;
      }

      id = R.id.h_up;
      ImageView hUp = ViewBindings.findChildViewById(rootView, id);
      if (hUp == null) {
        break missingId;
      }

      id = R.id.m_down;
      ImageView mDown = ViewBindings.findChildViewById(rootView, id);
      if (mDown == null) {
        break missingId;
      }

      id = R.id.m_up;
      ImageView mUp = ViewBindings.findChildViewById(rootView, id);
      if (mUp == null) {
        break missingId;
      }

      id = R.id.tp_hour;
      TextView tpHour = ViewBindings.findChildViewById(rootView, id);
      if (tpHour == null) {
        break missingId;
      }

      id = R.id.tp_minute;
      TextView tpMinute = ViewBindings.findChildViewById(rootView, id);
      if (tpMinute == null) {
        break missingId;
      }

      id = R.id.tp_title;
      TextView tpTitle = ViewBindings.findChildViewById(rootView, id);
      if (tpTitle == null) {
        break missingId;
      }

      // Reached only if every child was found. The root must be a LinearLayout for the cast to
      // succeed.
      return new TimePickerDialogContentBinding((LinearLayout) rootView, hDown, hUp, mDown, mUp,
          tpHour, tpMinute, tpTitle);
    }
    // Only the first missing view is reported, because checking stops at the first failure.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
