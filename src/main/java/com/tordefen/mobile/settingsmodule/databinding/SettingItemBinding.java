/*
 * Binds a single settings row, a linear container with a title, a current value text and an arrow
 * text, to typed fields. inflate builds the row from its layout and hands it to bind. bind
 * resolves the three children in the order arrow, current value, title and throws with the first
 * missing id's name, so no returned binding holds a null view.
 */
package com.tordefen.mobile.settingsmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.settingsmodule.R;

public final class SettingItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView arrow;

  @NonNull
  public final TextView currentValue;

  @NonNull
  public final TextView title;

  private SettingItemBinding(@NonNull LinearLayout rootView, @NonNull TextView arrow,
      @NonNull TextView currentValue, @NonNull TextView title) {
    this.rootView = rootView;
    this.arrow = arrow;
    this.currentValue = currentValue;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching lets parent provide layout parameters; addView below runs only
    // on request and needs a non-null parent.
    View root = inflater.inflate(R.layout.setting_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id tracks the lookup in progress, so a row lacking both current_value and title reports
    // current_value, the earlier of the two.
    missingId: {
      id = R.id.arrow;
      TextView arrow = ViewBindings.findChildViewById(rootView, id);
      if (arrow == null) {
        break missingId;
      }

      id = R.id.current_value;
      TextView currentValue = ViewBindings.findChildViewById(rootView, id);
      if (currentValue == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root cast throws ClassCastException for any root that is not a LinearLayout.
      return new SettingItemBinding((LinearLayout) rootView, arrow, currentValue, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
