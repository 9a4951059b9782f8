/*
 * Holds typed references to the views of the item_contract layout: a FrameLayout root that
 * contains a card, a container, a dropdown button, an icon, plate and title texts and a nested
 * RecyclerView. The inflate methods create the layout and pass its root to bind. bind looks up
 * every child by id and either returns a fully filled instance or throws, so a returned binding
 * never holds a missing view. getRoot hands back the root for use as a list item or as a fragment
 * view.
 */
package com.tordefen.mobile.navigationmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.navigationmodule.R;

/**
 * Every field is final and set once by the private constructor, so instances are created through
 * bind.
 */
public final class ItemContractBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CardView card;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final Button dropdown;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView plate;

  @NonNull
  public final RecyclerView sublist;

  @NonNull
  public final TextView title;

  private ItemContractBinding(@NonNull FrameLayout rootView, @NonNull CardView card,
      @NonNull ConstraintLayout container, @NonNull Button dropdown, @NonNull ImageView icon,
      @NonNull TextView plate, @NonNull RecyclerView sublist, @NonNull TextView title) {
    this.rootView = rootView;
    this.card = card;
    this.container = container;
    this.dropdown = dropdown;
    this.icon = icon;
    this.plate = plate;
    this.sublist = sublist;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContractBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContractBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated with attachToParent false so that inflate returns the layout root
    // itself, not the parent. Attaching is then done by hand with addView, so a non-null parent
    // must be supplied whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_contract, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContractBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its id in id before searching, so a break leaves id naming the first
    // missing view. For example, if card, container, dropdown and icon are found but plate is not,
    // the exception reports the plate resource name and sublist and title are never searched.
    missingId: {
      id = R.id.card;
      CardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.container;
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.dropdown;
      Button dropdown = ViewBindings.findChildViewById(rootView, id);
      if (dropdown == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.plate;
      TextView plate = ViewBindings.findChildViewById(rootView, id);
      if (plate == null) {
        break missingId;
      }

      id = R.id.sublist;
      RecyclerView sublist = ViewBindings.findChildViewById(rootView, id);
      if (sublist == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast to FrameLayout, so bind must be given a view of that type or it throws
      // ClassCastException.
      return new ItemContractBinding((FrameLayout) rootView, card, container, dropdown, icon, plate,
          sublist, title);
    }
    // getResourceName turns the numeric id into its package:type/name form for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
