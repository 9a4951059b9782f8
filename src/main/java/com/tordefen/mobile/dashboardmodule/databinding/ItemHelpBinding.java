/*
 * Binds one help list row, a card holding an icon and a title, to typed fields. The inflate
 * overloads create the row and pass its root to bind. bind returns a binding only after finding
 * all three children, and otherwise throws for the first one missing.
 */
package com.tordefen.mobile.dashboardmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.dashboardmodule.R;

public final class ItemHelpBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CardView card;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView title;

  /**
   * Private; bind is the only caller, and it passes only views it has already found.
   */
  private ItemHelpBinding(@NonNull ConstraintLayout rootView, @NonNull CardView card,
      @NonNull ImageView icon, @NonNull TextView title) {
    this.rootView = rootView;
    this.card = card;
    this.icon = icon;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHelpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With a parent and attachToParent false, the row gets the parent's layout parameters but stays
   * detached. A true attachToParent with a null parent fails at addView.
   */
  @NonNull
  public static ItemHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHelpBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    // The lookup order is card, icon, title, so a row missing both icon and title reports icon.
    missingId: {
      id = R.id.card;
      CardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Every child was found here. The root must be a ConstraintLayout or the cast throws.
      return new ItemHelpBinding((ConstraintLayout) rootView, card, icon, title);
    }
    // Converts the numeric id kept in id into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
