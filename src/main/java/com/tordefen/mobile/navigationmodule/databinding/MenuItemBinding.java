/*
 * Binds the menu_item layout, whose FrameLayout root contains two FrameLayout slots and a title
 * TextView. inflate builds the view and routes it through bind. bind fetches the three children by
 * id in a fixed order and throws a NullPointerException naming the first one that is absent, so
 * callers receive either every view or an exception. The public fields keep the id spellings as
 * they stand, including RightViewContainer.
 */
package com.tordefen.mobile.navigationmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.navigationmodule.R;

public final class MenuItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Holds the child whose id is RightViewContainer; the capitalised field name matches that id.
   */
  @NonNull
  public final FrameLayout RightViewContainer;

  @NonNull
  public final FrameLayout leftViewContainer;

  @NonNull
  public final TextView txtMenuTitle;

  private MenuItemBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout RightViewContainer, @NonNull FrameLayout leftViewContainer,
      @NonNull TextView txtMenuTitle) {
    this.rootView = rootView;
    this.RightViewContainer = RightViewContainer;
    this.leftViewContainer = leftViewContainer;
    this.txtMenuTitle = txtMenuTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MenuItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MenuItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here, so root is the layout root and addView does the optional
    // attachment. parent must then be non-null.
    View root = inflater.inflate(R.layout.menu_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MenuItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Lookups run in the order RightViewContainer, leftViewContainer, txtMenuTitle. id is
      // updated before each search, so the error names the view that failed and later views are
      // not searched.
      id = R.id.RightViewContainer;
      FrameLayout RightViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (RightViewContainer == null) {
        break missingId;
      }

      id = R.id.leftViewContainer;
      FrameLayout leftViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (leftViewContainer == null) {
        break missingId;
      }

      id = R.id.txtMenuTitle;
      TextView txtMenuTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtMenuTitle == null) {
        break missingId;
      }

      return new MenuItemBinding((FrameLayout) rootView, RightViewContainer, leftViewContainer,
          txtMenuTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
