/*
 * Binds the left_menu layout, a FrameLayout root holding one ListView found by the id menuList.
 * inflate creates the layout, optionally adds it to a parent, and hands it to bind, which returns
 * the binding or throws when the list is absent.
 */
package com.tordefen.mobile.navigationmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.navigationmodule.R;

public final class LeftMenuBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ListView menuList;

  private LeftMenuBinding(@NonNull FrameLayout rootView, @NonNull ListView menuList) {
    this.rootView = rootView;
    this.menuList = menuList;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LeftMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LeftMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps root as the layout itself, which is what bind needs; the
    // parent receives the view afterwards, and only when attachToParent asks for it.
    View root = inflater.inflate(R.layout.left_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LeftMenuBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.menuList;
      ListView menuList = ViewBindings.findChildViewById(rootView, id);
      if (menuList == null) {
        break missingId;
      }

      // rootView must be a FrameLayout because of this cast.
      return new LeftMenuBinding((FrameLayout) rootView, menuList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
