/*
 * Builds a typed holder for the settings activity's FrameLayout root, which contains a plain View
 * named darkener and an AppToolbar. The inflate overloads build the tree from the
 * activity_settings layout and pass it to bind. bind returns the finished holder, or throws naming
 * the first missing child.
 */
package com.tordefen.mobile.settingsmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.settingsmodule.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Held as a plain View, so any view type in the layout satisfies the lookup.
   */
  @NonNull
  public final View darkener;

  @NonNull
  public final FrameLayout mainFrame;

  @NonNull
  public final AppToolbar settingsLogintoolbar;

  private ActivitySettingsBinding(@NonNull FrameLayout rootView, @NonNull View darkener,
      @NonNull FrameLayout mainFrame, @NonNull AppToolbar settingsLogintoolbar) {
    this.rootView = rootView;
    this.darkener = darkener;
    this.mainFrame = mainFrame;
    this.settingsLogintoolbar = settingsLogintoolbar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false, so the returned root is the layout's own root rather than the
    // parent.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Order of checks: darkener lookup, root cast to FrameLayout, toolbar lookup. A missing
    // darkener is reported before a wrong root type.
    missingId: {
      id = R.id.darkener;
      View darkener = ViewBindings.findChildViewById(rootView, id);
      if (darkener == null) {
        break missingId;
      }

      // mainFrame and the private root are the same FrameLayout object.
      FrameLayout mainFrame = (FrameLayout) rootView;

      id = R.id.settings_logintoolbar;
      AppToolbar settingsLogintoolbar = ViewBindings.findChildViewById(rootView, id);
      if (settingsLogintoolbar == null) {
        break missingId;
      }

      return new ActivitySettingsBinding((FrameLayout) rootView, darkener, mainFrame,
          settingsLogintoolbar);
    }
    // id still holds whichever of the two lookups returned null when the block was left.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
