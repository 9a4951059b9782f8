/*
 * Binds the geofence_help layout, a RelativeLayout root holding a close icon, an image and a
 * message text, into one holder. The inflate overloads pass the inflated root to bind. bind looks
 * up the three children in order and either builds the holder or throws an exception naming the
 * first id it could not find.
 */
package com.tordefen.mobile.geofencemodule.databinding;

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

import com.tordefen.mobile.geofencemodule.R;

/**
 * The constructor is private, so every instance comes from bind with three non-null child views.
 */
public final class GeofenceHelpBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView closeIcon;

  @NonNull
  public final ImageView helpImage;

  @NonNull
  public final TextView helpMessage;

  private GeofenceHelpBinding(@NonNull RelativeLayout rootView, @NonNull ImageView closeIcon,
      @NonNull ImageView helpImage, @NonNull TextView helpMessage) {
    this.rootView = rootView;
    this.closeIcon = closeIcon;
    this.helpImage = helpImage;
    this.helpMessage = helpMessage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GeofenceHelpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GeofenceHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; a null parent with attachToParent true fails at
    // addView.
    View root = inflater.inflate(R.layout.geofence_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GeofenceHelpBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.close_icon;
      // Children are checked in the order close_icon, help_image, help_message, and that order
      // decides which id the error reports when several are missing.
      ImageView closeIcon = ViewBindings.findChildViewById(rootView, id);
      if (closeIcon == null) {
        break missingId;
      }

      id = R.id.help_image;
      ImageView helpImage = ViewBindings.findChildViewById(rootView, id);
      if (helpImage == null) {
        break missingId;
      }

      id = R.id.help_message;
      TextView helpMessage = ViewBindings.findChildViewById(rootView, id);
      if (helpMessage == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the bound root is not a RelativeLayout, even when
      // all three children were found.
      return new GeofenceHelpBinding((RelativeLayout) rootView, closeIcon, helpImage, helpMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
