/*
 * Holds typed references to the special-modes activity layout: a toolbar and two frame layouts
 * under a RelativeLayout root. inflate creates the layout and passes it to bind. bind checks that
 * every required child exists before it builds the object, so each public field is non-null once
 * an instance exists.
 */
package com.tordefen.mobile.specialmodesmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.specialmodesmodule.R;

public final class ActivitySpecialModesBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final FrameLayout mainLayout;

  /**
   * This is the app framework's toolbar type, looked up by the specialmodes_logintoolbar id.
   */
  @NonNull
  public final AppToolbar specialmodesLogintoolbar;

  private ActivitySpecialModesBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout fragmentContainer, @NonNull FrameLayout mainLayout,
      @NonNull AppToolbar specialmodesLogintoolbar) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
    this.mainLayout = mainLayout;
    this.specialmodesLogintoolbar = specialmodesLogintoolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySpecialModesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false, so a parent supplies layout parameters without the view
   * being attached, and then adds the view only when asked. The parent must be non-null whenever
   * attachToParent is true.
   */
  @NonNull
  public static ActivitySpecialModesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_special_modes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySpecialModesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The children are looked up in a fixed order, and id always holds the id being tried. The
    // first miss leaves the block with that id still set.
    missingId: {
      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.main_layout;
      FrameLayout mainLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainLayout == null) {
        break missingId;
      }

      id = R.id.specialmodes_logintoolbar;
      AppToolbar specialmodesLogintoolbar = ViewBindings.findChildViewById(rootView, id);
      if (specialmodesLogintoolbar == null) {
        break missingId;
      }

      // The cast needs the layout's root to be a RelativeLayout. Any other root type fails here
      // with a ClassCastException.
      return new ActivitySpecialModesBinding((RelativeLayout) rootView, fragmentContainer,
          mainLayout, specialmodesLogintoolbar);
    }
    // Turns the failing id into its resource name, so the exception names exactly the view that is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
