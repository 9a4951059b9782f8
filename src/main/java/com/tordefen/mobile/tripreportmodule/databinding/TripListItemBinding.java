/*
 * Holds typed references to the twelve child views of the trip_list_item layout and to its
 * ConstraintLayout root. Callers either inflate the layout, which then passes the new view to
 * bind, or call bind directly on a view that is already inflated. bind looks up each view by ID in
 * a fixed order. It either builds the binding with all of them or throws naming the first ID that
 * was not found, so a constructed instance never holds a null view.
 */
package com.tordefen.mobile.tripreportmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.tripreportmodule.R;

public final class TripListItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView addressStartIcon;

  @NonNull
  public final TextView addressStartText;

  @NonNull
  public final ImageView addressStopIcon;

  @NonNull
  public final TextView addressStopText;

  @NonNull
  public final TextView distanceText;

  @NonNull
  public final View divider;

  @NonNull
  public final ImageView mapImage;

  @NonNull
  public final ImageView scoreIcon;

  @NonNull
  public final TextView scoreText;

  @NonNull
  public final TextView scoreValue;

  @NonNull
  public final ImageView timeIcon;

  @NonNull
  public final TextView timeText;

  /**
   * Private so instances come only from bind, which has already checked that every view is
   * non-null.
   */
  private TripListItemBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView addressStartIcon,
      @NonNull TextView addressStartText, @NonNull ImageView addressStopIcon,
      @NonNull TextView addressStopText, @NonNull TextView distanceText, @NonNull View divider,
      @NonNull ImageView mapImage, @NonNull ImageView scoreIcon, @NonNull TextView scoreText,
      @NonNull TextView scoreValue, @NonNull ImageView timeIcon, @NonNull TextView timeText) {
    this.rootView = rootView;
    this.addressStartIcon = addressStartIcon;
    this.addressStartText = addressStartText;
    this.addressStopIcon = addressStopIcon;
    this.addressStopText = addressStopText;
    this.distanceText = distanceText;
    this.divider = divider;
    this.mapImage = mapImage;
    this.scoreIcon = scoreIcon;
    this.scoreText = scoreText;
    this.scoreValue = scoreValue;
    this.timeIcon = timeIcon;
    this.timeText = timeText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TripListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand that inflates with no parent, so the new root is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TripListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToParent false, so the returned View is the layout's own root
    // rather than the parent, while the parent is still used for layout params. When attaching is
    // asked for, the root is added afterwards, which requires a non-null parent.
    View root = inflater.inflate(R.layout.trip_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TripListItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the ID before the lookup, so when a lookup returns null the break leaves id
    // holding that view's ID. For example, if score_icon is missing, the later IDs are never
    // checked and the exception below names score_icon.
    missingId: {
      id = R.id.address_start_icon;
      ImageView addressStartIcon = ViewBindings.findChildViewById(rootView, id);
      if (addressStartIcon == null) {
        break missingId;
      }

      id = R.id.address_start_text;
      TextView addressStartText = ViewBindings.findChildViewById(rootView, id);
      if (addressStartText == null) {
        break missingId;
      }

      id = R.id.address_stop_icon;
      ImageView addressStopIcon = ViewBindings.findChildViewById(rootView, id);
      if (addressStopIcon == null) {
        break missingId;
      }

      id = R.id.address_stop_text;
      TextView addressStopText = ViewBindings.findChildViewById(rootView, id);
      if (addressStopText == null) {
        break missingId;
      }

      id = R.id.distance_text;
      TextView distanceText = ViewBindings.findChildViewById(rootView, id);
      if (distanceText == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.map_image;
      ImageView mapImage = ViewBindings.findChildViewById(rootView, id);
      if (mapImage == null) {
        break missingId;
      }

      id = R.id.score_icon;
      ImageView scoreIcon = ViewBindings.findChildViewById(rootView, id);
      if (scoreIcon == null) {
        break missingId;
      }

      id = R.id.score_text;
      TextView scoreText = ViewBindings.findChildViewById(rootView, id);
      if (scoreText == null) {
        break missingId;
      }

      id = R.id.score_value;
      TextView scoreValue = ViewBindings.findChildViewById(rootView, id);
      if (scoreValue == null) {
        break missingId;
      }

      id = R.id.time_icon;
      ImageView timeIcon = ViewBindings.findChildViewById(rootView, id);
      if (timeIcon == null) {
        break missingId;
      }

      id = R.id.time_text;
      TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeeded; the cast throws ClassCastException if
      // rootView is not a ConstraintLayout.
      return new TripListItemBinding((ConstraintLayout) rootView, addressStartIcon,
          addressStartText, addressStopIcon, addressStopText, distanceText, divider, mapImage,
          scoreIcon, scoreText, scoreValue, timeIcon, timeText);
    }
    // Turns the numeric ID into its resource name for the message, so a layout edit that drops or
    // renames a view fails here with a readable name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
