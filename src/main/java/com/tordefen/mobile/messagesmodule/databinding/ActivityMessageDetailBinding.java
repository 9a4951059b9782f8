/*
 * Holds typed references to the views of the activity_message_detail layout, a RelativeLayout root
 * with a toolbar, title, date, speed, distance and duration labels, two icons and a floating
 * action button. inflate builds the layout and passes it to bind. bind looks up each required
 * child by id and either returns a binding holding all eleven views or throws, naming the first id
 * it could not find. Every field is final, and in a returned binding none is null.
 */
package com.tordefen.mobile.messagesmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.messagesmodule.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActivityMessageDetailBinding implements ViewBinding {
  /**
   * The inflated root itself; it is exposed through getRoot and not as a public field.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FloatingActionButton buttonType;

  @NonNull
  public final ImageView clockIcon;

  @NonNull
  public final TextView date;

  @NonNull
  public final TextView distanceLabel;

  @NonNull
  public final TextView durationLabel;

  @NonNull
  public final RelativeLayout footerHeader;

  @NonNull
  public final RelativeLayout footerHeaderContainer;

  @NonNull
  public final TextView speed;

  @NonNull
  public final ImageView speedIcon;

  @NonNull
  public final TextView title;

  @NonNull
  public final AppToolbar toolbar;

  private ActivityMessageDetailBinding(@NonNull RelativeLayout rootView,
      @NonNull FloatingActionButton buttonType, @NonNull ImageView clockIcon,
      @NonNull TextView date, @NonNull TextView distanceLabel, @NonNull TextView durationLabel,
      @NonNull RelativeLayout footerHeader, @NonNull RelativeLayout footerHeaderContainer,
      @NonNull TextView speed, @NonNull ImageView speedIcon, @NonNull TextView title,
      @NonNull AppToolbar toolbar) {
    this.rootView = rootView;
    this.buttonType = buttonType;
    this.clockIcon = clockIcon;
    this.date = date;
    this.distanceLabel = distanceLabel;
    this.durationLabel = durationLabel;
    this.footerHeader = footerHeader;
    this.footerHeaderContainer = footerHeaderContainer;
    this.speed = speed;
    this.speedIcon = speedIcon;
    this.title = title;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMessageDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the XML root's layout params are not resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMessageDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false and adds the view by hand afterwards; passing true with a
    // null parent makes parent.addView throw a NullPointerException.
    View root = inflater.inflate(R.layout.activity_message_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMessageDetailBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so that after a failed lookup breaks out of the
    // labeled block, the error names the view that was not found.
    int id;
    missingId: {
      // Lookups run in this fixed order and stop at the first absent view, so only that one is
      // reported even when several are absent.
      id = R.id.button_type;
      FloatingActionButton buttonType = ViewBindings.findChildViewById(rootView, id);
      if (buttonType == null) {
        break missingId;
      }

      id = R.id.clock_icon;
      ImageView clockIcon = ViewBindings.findChildViewById(rootView, id);
      if (clockIcon == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.distance_label;
      TextView distanceLabel = ViewBindings.findChildViewById(rootView, id);
      if (distanceLabel == null) {
        break missingId;
      }

      id = R.id.duration_label;
      TextView durationLabel = ViewBindings.findChildViewById(rootView, id);
      if (durationLabel == null) {
        break missingId;
      }

      id = R.id.footer_header;
      RelativeLayout footerHeader = ViewBindings.findChildViewById(rootView, id);
      if (footerHeader == null) {
        break missingId;
      }

      id = R.id.footer_header_container;
      RelativeLayout footerHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (footerHeaderContainer == null) {
        break missingId;
      }

      id = R.id.speed;
      TextView speed = ViewBindings.findChildViewById(rootView, id);
      if (speed == null) {
        break missingId;
      }

      id = R.id.speed_icon;
      ImageView speedIcon = ViewBindings.findChildViewById(rootView, id);
      if (speedIcon == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.toolbar;
      AppToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires the given root to be a RelativeLayout, otherwise a ClassCastException is
      // thrown.
      return new ActivityMessageDetailBinding((RelativeLayout) rootView, buttonType, clockIcon,
          date, distanceLabel, durationLabel, footerHeader, footerHeaderContainer, speed, speedIcon,
          title, toolbar);
    }
    // Reached only through a break; getResourceName turns the numeric id into its full resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
