/*
 * Gives typed access to the activity_messages layout: a LinearLayout root holding a toolbar, a
 * TabLayout and a FrameLayout container for the messages fragment. bind resolves the three
 * children by id in the order container, tabs, toolbar, and throws a NullPointerException naming
 * the first id not found. A binding it returns therefore holds all three views.
 */
package com.tordefen.mobile.messagesmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.messagesmodule.R;
import com.google.android.material.tabs.TabLayout;

public final class ActivityMessagesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout messagesFragment;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final AppToolbar toolbar;

  private ActivityMessagesBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout messagesFragment, @NonNull TabLayout tabs, @NonNull AppToolbar toolbar) {
    this.rootView = rootView;
    this.messagesFragment = messagesFragment;
    this.tabs = tabs;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMessagesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMessagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached; when attachToParent is true the parent must be non-null, since it
    // receives the view through addView.
    View root = inflater.inflate(R.layout.activity_messages, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMessagesBinding bind(@NonNull View rootView) {
    // Keeps the id of the current lookup for the error message built after the labeled block.
    int id;
    missingId: {
      id = R.id.messages_fragment;
      FrameLayout messagesFragment = ViewBindings.findChildViewById(rootView, id);
      if (messagesFragment == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.toolbar;
      AppToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new ActivityMessagesBinding((LinearLayout) rootView, messagesFragment, tabs, toolbar);
    }
    // Reached only when one of the lookups above returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
