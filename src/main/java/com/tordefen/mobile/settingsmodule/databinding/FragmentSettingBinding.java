/*
 * Holds typed references to the views of the settings screen layout: a vertical container with a
 * title, an options list, a separator and a cancel/save button row. Callers get an instance
 * through inflate, which builds the view tree and passes it to bind, or by calling bind on an
 * existing tree. bind checks that every required child id is present before anything is
 * constructed, so a returned binding never holds a null view.
 */
package com.tordefen.mobile.settingsmodule.databinding;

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

import com.tordefen.mobile.settingsmodule.R;
import com.tordefen.mobile.settingsmodule.SettingListView;

/**
 * Instances cannot change after construction, and every field points into the one view tree under
 * rootView.
 */
public final class FragmentSettingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonCancel;

  @NonNull
  public final Button buttonSave;

  @NonNull
  public final LinearLayout cancelSaveLayout;

  @NonNull
  public final View lastSeparator;

  @NonNull
  public final SettingListView optionsList;

  @NonNull
  public final LinearLayout settingLayout;

  @NonNull
  public final TextView title;

  private FragmentSettingBinding(@NonNull LinearLayout rootView, @NonNull Button buttonCancel,
      @NonNull Button buttonSave, @NonNull LinearLayout cancelSaveLayout,
      @NonNull View lastSeparator, @NonNull SettingListView optionsList,
      @NonNull LinearLayout settingLayout, @NonNull TextView title) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonSave = buttonSave;
    this.cancelSaveLayout = cancelSaveLayout;
    this.lastSeparator = lastSeparator;
    this.optionsList = optionsList;
    this.settingLayout = settingLayout;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so parent only supplies layout parameters for the
    // root; attaching happens below only when requested, and then parent must be non-null.
    View root = inflater.inflate(R.layout.fragment_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each lookup stores its id first, so the break carries the missing view's id out of the
    // block. For example, if the cancel button is found but the save button is not, the exception
    // names the save button's resource.
    missingId: {
      id = R.id.button_cancel;
      Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.button_save;
      Button buttonSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.cancel_save_layout;
      LinearLayout cancelSaveLayout = ViewBindings.findChildViewById(rootView, id);
      if (cancelSaveLayout == null) {
        break missingId;
      }

      id = R.id.last_separator;
      View lastSeparator = ViewBindings.findChildViewById(rootView, id);
      if (lastSeparator == null) {
        break missingId;
      }

      id = R.id.options_list;
      SettingListView optionsList = ViewBindings.findChildViewById(rootView, id);
      if (optionsList == null) {
        break missingId;
      }

      // settingLayout is not looked up: it is the root itself. This cast, like the one in the
      // constructor call, throws ClassCastException if the root is not a LinearLayout.
      LinearLayout settingLayout = (LinearLayout) rootView;

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new FragmentSettingBinding((LinearLayout) rootView, buttonCancel, buttonSave,
          cancelSaveLayout, lastSeparator, optionsList, settingLayout, title);
    }
    // getResourceName turns the numeric id into its readable resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
