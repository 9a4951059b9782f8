/*
 * Typed access to the views of R.layout.item_analytic_contract: a FrameLayout root containing a
 * ConstraintLayout container, an icon image and a title text. inflate builds the tree and hands it
 * to bind. bind finds the three children by id in the order container, icon, title, and throws
 * NullPointerException naming the first absent id. The references are final, so a different view
 * tree needs a new binding instance.
 */
package com.tordefen.mobile.navigationmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.navigationmodule.R;

public final class ItemAnalyticContractBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView title;

  private ItemAnalyticContractBinding(@NonNull FrameLayout rootView,
      @NonNull ConstraintLayout container, @NonNull ImageView icon, @NonNull TextView title) {
    this.rootView = rootView;
    this.container = container;
    this.icon = icon;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAnalyticContractBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAnalyticContractBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, then added to parent only if attachToParent is true; parent must be
    // non-null in that case.
    View root = inflater.inflate(R.layout.item_analytic_contract, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAnalyticContractBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is set before each lookup so the code after the block can report which view was missing.
    // Example: a tree with container and icon but no title exits with id equal to R.id.title.
    missingId: {
      id = R.id.container;
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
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

      // The root is cast to FrameLayout unchecked; any other root type fails here with
      // ClassCastException, even when all three children were found.
      return new ItemAnalyticContractBinding((FrameLayout) rootView, container, icon, title);
    }
    // Reached only through a break; the int id is turned into its full resource name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
