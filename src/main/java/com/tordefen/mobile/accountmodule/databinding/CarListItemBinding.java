/*
 * Binds one car_list_item row: a LinearLayout root with text views for an arrow, an icon, a name
 * and a plate number, plus an image view and two nested LinearLayouts for contract information.
 * bind checks seven ids in declaration order and returns an instance only when all seven resolve.
 * Both inflate overloads produce a new tree and pass it to bind, so each call yields its own
 * binding, one per inflated row.
 */
package com.tordefen.mobile.accountmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.accountmodule.R;

public final class CarListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView arrow;

  @NonNull
  public final TextView carIcon;

  @NonNull
  public final ImageView carIconImage;

  @NonNull
  public final TextView carName;

  @NonNull
  public final LinearLayout contractInfoContainer;

  @NonNull
  public final LinearLayout contractInfoMainContainer;

  @NonNull
  public final TextView plateNumber;

  private CarListItemBinding(@NonNull LinearLayout rootView, @NonNull TextView arrow,
      @NonNull TextView carIcon, @NonNull ImageView carIconImage, @NonNull TextView carName,
      @NonNull LinearLayout contractInfoContainer,
      @NonNull LinearLayout contractInfoMainContainer, @NonNull TextView plateNumber) {
    this.rootView = rootView;
    this.arrow = arrow;
    this.carIcon = carIcon;
    this.carIconImage = carIconImage;
    this.carName = carName;
    this.contractInfoContainer = contractInfoContainer;
    this.contractInfoMainContainer = contractInfoMainContainer;
    this.plateNumber = plateNumber;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the row is inflated with no parent-derived layout parameters and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView below means attaching only happens through that call,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.car_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarListItemBinding bind(@NonNull View rootView) {
    // id always holds the view currently looked up, so the error names the first missing one.
    int id;
    missingId: {
      // If, say, car_name is missing, arrow, car_icon and car_icon_image resolve first. id then
      // holds R.id.car_name and the exception names it, and ids after it are never searched.
      id = R.id.arrow;
      TextView arrow = ViewBindings.findChildViewById(rootView, id);
      if (arrow == null) {
        break missingId;
      }

      id = R.id.car_icon;
      TextView carIcon = ViewBindings.findChildViewById(rootView, id);
      if (carIcon == null) {
        break missingId;
      }

      id = R.id.car_icon_image;
      ImageView carIconImage = ViewBindings.findChildViewById(rootView, id);
      if (carIconImage == null) {
        break missingId;
      }

      id = R.id.car_name;
      TextView carName = ViewBindings.findChildViewById(rootView, id);
      if (carName == null) {
        break missingId;
      }

      id = R.id.contract_info_container;
      LinearLayout contractInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (contractInfoContainer == null) {
        break missingId;
      }

      id = R.id.contract_info_main_container;
      LinearLayout contractInfoMainContainer = ViewBindings.findChildViewById(rootView, id);
      if (contractInfoMainContainer == null) {
        break missingId;
      }

      id = R.id.plate_number;
      TextView plateNumber = ViewBindings.findChildViewById(rootView, id);
      if (plateNumber == null) {
        break missingId;
      }

      // All seven views are non-null here. The root itself must be a LinearLayout or the cast
      // throws.
      return new CarListItemBinding((LinearLayout) rootView, arrow, carIcon, carIconImage, carName,
          contractInfoContainer, contractInfoMainContainer, plateNumber);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
