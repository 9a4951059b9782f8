/*
 * Binds the geofence_item layout, a FrameLayout root with a name, a map image, type icon and
 * label, and a status label and switch, into one holder. The inflate overloads route the inflated
 * root to bind. bind checks the seven required child ids in a fixed order, building the holder
 * only when all are found and otherwise throwing with the first missing id. Each call yields a
 * fresh holder around whatever root it is given.
 */
package com.tordefen.mobile.geofencemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.appframework.ui.VodafoneSwitch;
import com.tordefen.mobile.geofencemodule.R;

/**
 * The root here is a FrameLayout, unlike the RelativeLayout roots of the other screens, so getRoot
 * returns that narrower type.
 */
public final class GeofenceItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView geofenceStatusName;

  /**
   * Typed with the app framework's own switch class, so the lookup's implicit cast fails if the
   * layout uses a plain switch under this id.
   */
  @NonNull
  public final VodafoneSwitch geofenceStatusSwitch;

  @NonNull
  public final ImageView geofenceTypeIcon;

  @NonNull
  public final TextView geofenceTypeName;

  /**
   * Shares the id name item_container with the activity binding, but here it must be a
   * LinearLayout below the root, not a RelativeLayout; the single R.id value is the same, and only
   * the expected class differs per layout.
   */
  @NonNull
  public final LinearLayout itemContainer;

  @NonNull
  public final ImageView mapImage;

  /**
   * The name id also appears in the detail screen as an EditText; here the view is read as a
   * TextView.
   */
  @NonNull
  public final TextView name;

  private GeofenceItemBinding(@NonNull FrameLayout rootView,
      @NonNull TextView geofenceStatusName, @NonNull VodafoneSwitch geofenceStatusSwitch,
      @NonNull ImageView geofenceTypeIcon, @NonNull TextView geofenceTypeName,
      @NonNull LinearLayout itemContainer, @NonNull ImageView mapImage, @NonNull TextView name) {
    this.rootView = rootView;
    this.geofenceStatusName = geofenceStatusName;
    this.geofenceStatusSwitch = geofenceStatusSwitch;
    this.geofenceTypeIcon = geofenceTypeIcon;
    this.geofenceTypeName = geofenceTypeName;
    this.itemContainer = itemContainer;
    this.mapImage = mapImage;
    this.name = name;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GeofenceItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GeofenceItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated against parent for layout params without being attached, so the caller
    // decides through attachToParent whether it is added; a null parent with true throws at
    // addView.
    View root = inflater.inflate(R.layout.geofence_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GeofenceItemBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.geofence_status_name;
      // Unlike the other bindings, no field here is the root itself, so every field comes from a
      // child lookup, and the root is used only for getRoot.
      TextView geofenceStatusName = ViewBindings.findChildViewById(rootView, id);
      if (geofenceStatusName == null) {
        break missingId;
      }

      id = R.id.geofence_status_switch;
      VodafoneSwitch geofenceStatusSwitch = ViewBindings.findChildViewById(rootView, id);
      if (geofenceStatusSwitch == null) {
        break missingId;
      }

      id = R.id.geofence_type_icon;
      ImageView geofenceTypeIcon = ViewBindings.findChildViewById(rootView, id);
      if (geofenceTypeIcon == null) {
        break missingId;
      }

      id = R.id.geofence_type_name;
      TextView geofenceTypeName = ViewBindings.findChildViewById(rootView, id);
      if (geofenceTypeName == null) {
        break missingId;
      }

      id = R.id.item_container;
      LinearLayout itemContainer = ViewBindings.findChildViewById(rootView, id);
      if (itemContainer == null) {
        break missingId;
      }

      id = R.id.map_image;
      ImageView mapImage = ViewBindings.findChildViewById(rootView, id);
      if (mapImage == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // The FrameLayout cast runs after every lookup, so a wrong root type throws
      // ClassCastException only once all children have been found.
      return new GeofenceItemBinding((FrameLayout) rootView, geofenceStatusName,
          geofenceStatusSwitch, geofenceTypeIcon, geofenceTypeName, itemContainer, mapImage, name);
    }
    // getResourceName turns the saved int id back into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
