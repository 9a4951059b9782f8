/*
 * Binds the device_list_item layout, a LinearLayout row of text views, containers and a button for
 * one device entry. inflate creates the row unattached and passes it to bind. bind looks up all
 * fourteen required children in a fixed order and builds the binding only when every one is found.
 * Otherwise it throws NullPointerException naming the first missing ID. Callers then reach the
 * views through the public final fields instead of repeated lookups.
 */
package com.tordefen.mobile.devicemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.appframework.ui.VodafoneButton;
import com.tordefen.mobile.devicemodule.R;

public final class DeviceListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView arrow;

  @NonNull
  public final VodafoneButton btShowOBDInfos;

  @NonNull
  public final LinearLayout contractInfoMainContainer;

  @NonNull
  public final LinearLayout deviceDateContainer;

  @NonNull
  public final TextView deviceIcon;

  @NonNull
  public final TextView deviceInfo;

  @NonNull
  public final LinearLayout deviceInfoContainer;

  @NonNull
  public final TextView deviceName;

  @NonNull
  public final LinearLayout deviceStatusContainer;

  @NonNull
  public final LinearLayout engineInfoContainer;

  @NonNull
  public final LinearLayout gpsInfoContainer;

  @NonNull
  public final TextView idValue;

  @NonNull
  public final LinearLayout obdDeviceContainer;

  @NonNull
  public final TextView txtOBDTitle;

  /**
   * Private, so instances only come from bind, which guarantees every field is non-null.
   */
  private DeviceListItemBinding(@NonNull LinearLayout rootView, @NonNull TextView arrow,
      @NonNull VodafoneButton btShowOBDInfos, @NonNull LinearLayout contractInfoMainContainer,
      @NonNull LinearLayout deviceDateContainer, @NonNull TextView deviceIcon,
      @NonNull TextView deviceInfo, @NonNull LinearLayout deviceInfoContainer,
      @NonNull TextView deviceName, @NonNull LinearLayout deviceStatusContainer,
      @NonNull LinearLayout engineInfoContainer, @NonNull LinearLayout gpsInfoContainer,
      @NonNull TextView idValue, @NonNull LinearLayout obdDeviceContainer,
      @NonNull TextView txtOBDTitle) {
    this.rootView = rootView;
    this.arrow = arrow;
    this.btShowOBDInfos = btShowOBDInfos;
    this.contractInfoMainContainer = contractInfoMainContainer;
    this.deviceDateContainer = deviceDateContainer;
    this.deviceIcon = deviceIcon;
    this.deviceInfo = deviceInfo;
    this.deviceInfoContainer = deviceInfoContainer;
    this.deviceName = deviceName;
    this.deviceStatusContainer = deviceStatusContainer;
    this.engineInfoContainer = engineInfoContainer;
    this.gpsInfoContainer = gpsInfoContainer;
    this.idValue = idValue;
    this.obdDeviceContainer = obdDeviceContainer;
    this.txtOBDTitle = txtOBDTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the row's root LinearLayout, the same view that was passed to bind.
    return rootView;
  }

  @NonNull
  public static DeviceListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so bind always receives the row itself; when attachToParent is true,
    // parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.device_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view inflated from device_list_item, for example a recycled row, not only on
   * views created by inflate.
   */
  @NonNull
  public static DeviceListItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // ViewBindings.findChildViewById searches the children of the root and their descendants but
    // not the root itself. Each null result breaks out with id set to the failed lookup.
    missingId: {
      id = R.id.arrow;
      TextView arrow = ViewBindings.findChildViewById(rootView, id);
      if (arrow == null) {
        break missingId;
      }

      // btShowOBDInfos is looked up with its own button type, so a view with this ID of an
      // incompatible type would fail at this assignment, not at the null check.
      id = R.id.btShowOBDInfos;
      VodafoneButton btShowOBDInfos = ViewBindings.findChildViewById(rootView, id);
      if (btShowOBDInfos == null) {
        break missingId;
      }

      id = R.id.contract_info_main_container;
      LinearLayout contractInfoMainContainer = ViewBindings.findChildViewById(rootView, id);
      if (contractInfoMainContainer == null) {
        break missingId;
      }

      id = R.id.device_date_container;
      LinearLayout deviceDateContainer = ViewBindings.findChildViewById(rootView, id);
      if (deviceDateContainer == null) {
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

      id = R.id.device_info_container;
      LinearLayout deviceInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (deviceInfoContainer == null) {
        break missingId;
      }

      id = R.id.device_name;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      id = R.id.device_status_container;
      LinearLayout deviceStatusContainer = ViewBindings.findChildViewById(rootView, id);
      if (deviceStatusContainer == null) {
        break missingId;
      }

      id = R.id.engine_info_container;
      LinearLayout engineInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (engineInfoContainer == null) {
        break missingId;
      }

      id = R.id.gps_info_container;
      LinearLayout gpsInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (gpsInfoContainer == null) {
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

      // Last lookup: a missing txtOBDTitle is reported only if all thirteen earlier views were
      // found.
      id = R.id.txtOBDTitle;
      TextView txtOBDTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtOBDTitle == null) {
        break missingId;
      }

      // The root is cast to LinearLayout; a layout with another root type throws
      // ClassCastException here.
      return new DeviceListItemBinding((LinearLayout) rootView, arrow, btShowOBDInfos,
          contractInfoMainContainer, deviceDateContainer, deviceIcon, deviceInfo,
          deviceInfoContainer, deviceName, deviceStatusContainer, engineInfoContainer,
          gpsInfoContainer, idValue, obdDeviceContainer, txtOBDTitle);
    }
    // Reached only through a break, so id names the first child that was not found, in the
    // "package:type/entry" form that getResourceName returns.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
