/*
 * Binds the speed-alert list screen layout to typed view references. inflate builds the view tree
 * from the layout resource and hands it to bind, which looks up each required child by id and
 * stores it in a final field of one holder. A caller inflates or binds once, shows getRoot as the
 * content, then works through the public fields: the add button, list, empty-state icon and text,
 * and toolbar.
 */
package com.tordefen.mobile.speedalertmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.speedalertmodule.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActivitySpeedAlertBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FloatingActionButton addSpeedAlert;

  /**
   * Holds the same RelativeLayout instance as rootView, because bind passes the cast root for both
   * arguments.
   */
  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final ImageView emptyIcon;

  @NonNull
  public final ListView listView;

  @NonNull
  public final AppToolbar logintoolbar;

  @NonNull
  public final TextView txtNoSpeedAlertPresent;

  private ActivitySpeedAlertBinding(@NonNull RelativeLayout rootView,
      @NonNull FloatingActionButton addSpeedAlert, @NonNull RelativeLayout container,
      @NonNull ImageView emptyIcon, @NonNull ListView listView, @NonNull AppToolbar logintoolbar,
      @NonNull TextView txtNoSpeedAlertPresent) {
    this.rootView = rootView;
    this.addSpeedAlert = addSpeedAlert;
    this.container = container;
    this.emptyIcon = emptyIcon;
    this.listView = listView;
    this.logintoolbar = logintoolbar;
    this.txtNoSpeedAlertPresent = txtNoSpeedAlertPresent;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySpeedAlertBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a parent and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySpeedAlertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so the inflater can build layout params for the root. Attaching
    // happens solely through the addView below, so parent must be non-null whenever attachToParent
    // is true.
    View root = inflater.inflate(R.layout.activity_speed_alert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySpeedAlertBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id before searching, so a break from this labeled block leaves id
    // naming the first missing view. If both empty_icon and listView are absent, the exception
    // names empty_icon, since it is checked first.
    missingId: {
      id = R.id.add_speed_alert;
      FloatingActionButton addSpeedAlert = ViewBindings.findChildViewById(rootView, id);
      if (addSpeedAlert == null) {
        break missingId;
      }

      // The root doubles as container. A root that is not a RelativeLayout fails here with
      // ClassCastException, not with the missing-view exception.
      RelativeLayout container = (RelativeLayout) rootView;

      id = R.id.empty_icon;
      ImageView emptyIcon = ViewBindings.findChildViewById(rootView, id);
      if (emptyIcon == null) {
        break missingId;
      }

      id = R.id.listView;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.logintoolbar;
      AppToolbar logintoolbar = ViewBindings.findChildViewById(rootView, id);
      if (logintoolbar == null) {
        break missingId;
      }

      id = R.id.txtNoSpeedAlertPresent;
      TextView txtNoSpeedAlertPresent = ViewBindings.findChildViewById(rootView, id);
      if (txtNoSpeedAlertPresent == null) {
        break missingId;
      }

      return new ActivitySpeedAlertBinding((RelativeLayout) rootView, addSpeedAlert, container,
          emptyIcon, listView, logintoolbar, txtNoSpeedAlertPresent);
    }
    // getResourceName turns the numeric id into its package-qualified resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
