/*
 * Typed access to the views of R.layout.dashboard_toolbar. It has a ConstraintLayout root with a
 * toolbar, a logo, menu and notification buttons, a dropdown with icon and text, vehicle model and
 * plate texts, a status bar view and a nested badge counter. Both inflate overloads end in bind.
 * bind looks up eleven children by id in a fixed order, binds the badge through BadgeIconBinding,
 * and throws NullPointerException naming the first missing id. topBarContainer is the root itself,
 * not a looked-up child.
 */
package com.tordefen.mobile.navigationmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.navigationmodule.R;

public final class DashboardToolbarBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Wraps the badge_icon child; its tvCounter is the same TextView as the badge's root.
   */
  @NonNull
  public final BadgeIconBinding badgeIcon;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final Button menuButton;

  @NonNull
  public final Button notificationButton;

  /**
   * Typed as a plain View, so bind accepts any view class found under R.id.status_bar.
   */
  @NonNull
  public final View statusBar;

  @NonNull
  public final ConstraintLayout toolbarDropdown;

  @NonNull
  public final ImageView toolbarDropdownIcon;

  @NonNull
  public final TextView toolbarDropdownText;

  @NonNull
  public final Toolbar topBar;

  /**
   * Same object as the private rootView, exposed publicly under this name.
   */
  @NonNull
  public final ConstraintLayout topBarContainer;

  @NonNull
  public final TextView vehicleModel;

  @NonNull
  public final TextView vehiclePlate;

  private DashboardToolbarBinding(@NonNull ConstraintLayout rootView,
      @NonNull BadgeIconBinding badgeIcon, @NonNull ImageView logo, @NonNull Button menuButton,
      @NonNull Button notificationButton, @NonNull View statusBar,
      @NonNull ConstraintLayout toolbarDropdown, @NonNull ImageView toolbarDropdownIcon,
      @NonNull TextView toolbarDropdownText, @NonNull Toolbar topBar,
      @NonNull ConstraintLayout topBarContainer, @NonNull TextView vehicleModel,
      @NonNull TextView vehiclePlate) {
    this.rootView = rootView;
    this.badgeIcon = badgeIcon;
    this.logo = logo;
    this.menuButton = menuButton;
    this.notificationButton = notificationButton;
    this.statusBar = statusBar;
    this.toolbarDropdown = toolbarDropdown;
    this.toolbarDropdownIcon = toolbarDropdownIcon;
    this.toolbarDropdownText = toolbarDropdownText;
    this.topBar = topBar;
    this.topBarContainer = topBarContainer;
    this.vehicleModel = vehicleModel;
    this.vehiclePlate = vehiclePlate;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DashboardToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DashboardToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true and a null parent, addView throws. With false, the root is returned
    // unattached and must be added by the caller.
    View root = inflater.inflate(R.layout.dashboard_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DashboardToolbarBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Any failed lookup breaks straight to the error code after this block, with id still holding
    // the id that failed. Reaching the return inside means all eleven views were found. Example: a
    // layout lacking R.id.vehicle_plate passes every earlier lookup, then breaks with id set to
    // vehicle_plate.
    missingId: {
      id = R.id.badge_icon;
      View badgeIcon = ViewBindings.findChildViewById(rootView, id);
      if (badgeIcon == null) {
        break missingId;
      }
      // The badge is bound right after its lookup, before the remaining lookups, so
      // BadgeIconBinding's checks run first.
      BadgeIconBinding binding_badgeIcon = BadgeIconBinding.bind(badgeIcon);

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.menu_button;
      Button menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.notification_button;
      Button notificationButton = ViewBindings.findChildViewById(rootView, id);
      if (notificationButton == null) {
        break missingId;
      }

      id = R.id.status_bar;
      View statusBar = ViewBindings.findChildViewById(rootView, id);
      if (statusBar == null) {
        break missingId;
      }

      id = R.id.toolbar_dropdown;
      ConstraintLayout toolbarDropdown = ViewBindings.findChildViewById(rootView, id);
      if (toolbarDropdown == null) {
        break missingId;
      }

      id = R.id.toolbar_dropdown_icon;
      ImageView toolbarDropdownIcon = ViewBindings.findChildViewById(rootView, id);
      if (toolbarDropdownIcon == null) {
        break missingId;
      }

      id = R.id.toolbar_dropdown_text;
      TextView toolbarDropdownText = ViewBindings.findChildViewById(rootView, id);
      if (toolbarDropdownText == null) {
        break missingId;
      }

      id = R.id.top_bar;
      Toolbar topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // No lookup here: the root itself serves as topBarContainer, so this step cannot fail and
      // does not change id.
      ConstraintLayout topBarContainer = (ConstraintLayout) rootView;

      id = R.id.vehicle_model;
      TextView vehicleModel = ViewBindings.findChildViewById(rootView, id);
      if (vehicleModel == null) {
        break missingId;
      }

      id = R.id.vehicle_plate;
      TextView vehiclePlate = ViewBindings.findChildViewById(rootView, id);
      if (vehiclePlate == null) {
        break missingId;
      }

      return new DashboardToolbarBinding((ConstraintLayout) rootView, binding_badgeIcon, logo,
          menuButton, notificationButton, statusBar, toolbarDropdown, toolbarDropdownIcon,
          toolbarDropdownText, topBar, topBarContainer, vehicleModel, vehiclePlate);
    }
    // Reached only through a break; id holds the first missing view, which getResourceName turns
    // into a readable name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
