/*
 * Binds the not-installed device list item layout to typed references for its nine child views and
 * its LinearLayout root. The inflate overloads build the views from the layout resource and hand
 * the root to bind. bind finds every required child, and only when all are present does it build
 * an instance through the private constructor. getRoot then returns the root for the caller to
 * place in a list or parent. A layout that lacks any child fails in bind with an exception naming
 * the first absent view in lookup order.
 */
package com.tordefen.mobile.devicemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.devicemodule.R;

public final class DeviceListItemNotInstalledBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; bind casts the view it receives to
   * LinearLayout, so the layout's top element has to be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView arrow;

  @NonNull
  public final Button btShowOBDInfos;

  @NonNull
  public final LinearLayout contractInfoMainContainer;

  @NonNull
  public final TextView deviceIcon;

  @NonNull
  public final TextView deviceInfo;

  @NonNull
  public final TextView deviceName;

  @NonNull
  public final TextView idValue;

  @NonNull
  public final LinearLayout obdDeviceContainer;

  @NonNull
  public final TextView txtOBDTitle;

  /**
   * Private so that bind is the only way to build an instance; because bind rejects every null
   * lookup, each public field of a built binding holds a view.
   */
  private DeviceListItemNotInstalledBinding(@NonNull LinearLayout rootView, @NonNull TextView arrow,
      @NonNull Button btShowOBDInfos, @NonNull LinearLayout contractInfoMainContainer,
      @NonNull TextView deviceIcon, @NonNull TextView deviceInfo, @NonNull TextView deviceName,
      @NonNull TextView idValue, @NonNull LinearLayout obdDeviceContainer,
      @NonNull TextView txtOBDTitle) {
    this.rootView = rootView;
    this.arrow = arrow;
    this.btShowOBDInfos = btShowOBDInfos;
    this.contractInfoMainContainer = contractInfoMainContainer;
    this.deviceIcon = deviceIcon;
    this.deviceInfo = deviceInfo;
    this.deviceName = deviceName;
    this.idValue = idValue;
    this.obdDeviceContainer = obdDeviceContainer;
    this.txtOBDTitle = txtOBDTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceListItemNotInstalledBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params derived from a parent and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceListItemNotInstalledBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving the parent with attachToRoot false lets the inflater create layout params from it
    // without adding the view; with true the inflater would return the parent, so attaching is
    // done below and bind always gets the item's own root.
    View root = inflater.inflate(R.layout.device_list_item_not_installed, parent, false);
    // A true attachToParent needs a non-null parent, otherwise addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceListItemNotInstalledBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first one missing is reported by its id.
    int id;
    // Every lookup first stores its id, so a break leaves id holding the id that failed; if
    // deviceInfo is absent, arrow through deviceIcon succeed and the message names device_info.
    missingId: {
      id = R.id.arrow;
      TextView arrow = ViewBindings.findChildViewById(rootView, id);
      if (arrow == null) {
        break missingId;
      }

      id = R.id.btShowOBDInfos;
      Button btShowOBDInfos = ViewBindings.findChildViewById(rootView, id);
      if (btShowOBDInfos == null) {
        break missingId;
      }

      id = R.id.contract_info_main_container;
      LinearLayout contractInfoMainContainer = ViewBindings.findChildViewById(rootView, id);
      if (contractInfoMainContainer == null) {
        break missingId;
      }

      id = R.id.device_icon;
      TextView deviceIcon = ViewBindings.findChildViewById(rootView, id);
      if (deviceIcon == null) {
        break missingId;
      }

      id = R.id.device_info;
      TextView deviceInfo = ViewBindings.findChildViewById(rootView, id);
      if (deviceInfo == null) {
        break missingId;
      }

      id = R.id.device_name;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      id = R.id.id_value;
      TextView idValue = ViewBindings.findChildViewById(rootView, id);
      if (idValue == null) {
        break missingId;
      }

      id = R.id.obd_device_container;
      LinearLayout obdDeviceContainer = ViewBindings.findChildViewById(rootView, id);
      if (obdDeviceContainer == null) {
        break missingId;
      }

      id = R.id.txtOBDTitle;
      TextView txtOBDTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtOBDTitle == null) {
        break missingId;
      }

      // Reached only after all nine lookups returned views; a root that is not a LinearLayout
      // throws ClassCastException here.
      return new DeviceListItemNotInstalledBinding((LinearLayout) rootView, arrow, btShowOBDInfos,
          contractInfoMainContainer, deviceIcon, deviceInfo, deviceName, idValue,
          obdDeviceContainer, txtOBDTitle);
    }
    // getResourceName turns the numeric id into its package-qualified resource name so the message
    // is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
