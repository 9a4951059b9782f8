/*
 * Binds the day_list_item layout: two text views and an inner LinearLayout found by ID, plus the
 * LinearLayout root itself, exposed twice, as root and through getRoot. The inflate methods end in
 * bind. bind looks up the three children in order, throws with the name of the first one missing
 * and otherwise builds the instance.
 */
package com.tordefen.mobile.tripreportmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.tripreportmodule.R;

public final class DayListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView date;

  @NonNull
  public final TextView day;

  /**
   * An inner LinearLayout under R.id.list, distinct from the root even though both have the same
   * type.
   */
  @NonNull
  public final LinearLayout list;

  /**
   * The same object as rootView, taken from the root rather than looked up, so it never adds a
   * missing-ID case.
   */
  @NonNull
  public final LinearLayout root;

  private DayListItemBinding(@NonNull LinearLayout rootView, @NonNull TextView date,
      @NonNull TextView day, @NonNull LinearLayout list, @NonNull LinearLayout root) {
    this.rootView = rootView;
    this.date = date;
    this.day = day;
    this.list = list;
    this.root = root;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DayListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, or addView throws a
   * NullPointerException.
   */
  @NonNull
  public static DayListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.day_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DayListItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.date;
      TextView date = ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.day;
      TextView day = ViewBindings.findChildViewById(rootView, id);
      if (day == null) {
        break missingId;
      }

      id = R.id.list;
      LinearLayout list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // No lookup here, because findChildViewById searches only below rootView; a root that is not
      // a LinearLayout makes this cast throw ClassCastException.
      LinearLayout root = (LinearLayout) rootView;

      return new DayListItemBinding((LinearLayout) rootView, date, day, list, root);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
