/*
 * Connects the fragment_passcode layout to typed fields for its passcode inputs, buttons, show-PIN
 * checkbox and toolbar parts. Either inflate overload creates the view tree and hands it to bind.
 * bind looks up each child by id and builds the binding only when all of them are present;
 * otherwise it throws, naming the first missing id. The root field and getRoot return the same
 * FrameLayout.
 */
package com.tordefen.mobile.passcodemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.appframework.ui.VodafoneButton;
import com.tordefen.mobile.passcodemodule.R;

/**
 * Each public field holds a view from the layout, resolved once in bind and never reassigned.
 */
public final class FragmentPasscodeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final VodafoneButton btConfirmPasscode;

  @NonNull
  public final VodafoneButton cancelButton;

  @NonNull
  public final ImageView pascBgImageView;

  @NonNull
  public final FrameLayout root;

  @NonNull
  public final CheckBox showPinCheckbox;

  @NonNull
  public final ImageView toolbarLogo;

  @NonNull
  public final TextView toolbarTitle;

  @NonNull
  public final Toolbar topBar;

  @NonNull
  public final EditText txtConfirmPasscode;

  @NonNull
  public final EditText txtOldPasscode;

  @NonNull
  public final EditText txtPasscode;

  @NonNull
  public final TextView txtPasscodeBoxTitle;

  /**
   * Only bind calls this, after every view has been found, so no argument is null.
   */
  private FragmentPasscodeBinding(@NonNull FrameLayout rootView,
      @NonNull VodafoneButton btConfirmPasscode, @NonNull VodafoneButton cancelButton,
      @NonNull ImageView pascBgImageView, @NonNull FrameLayout root,
      @NonNull CheckBox showPinCheckbox, @NonNull ImageView toolbarLogo,
      @NonNull TextView toolbarTitle, @NonNull Toolbar topBar,
      @NonNull EditText txtConfirmPasscode, @NonNull EditText txtOldPasscode,
      @NonNull EditText txtPasscode, @NonNull TextView txtPasscodeBoxTitle) {
    this.rootView = rootView;
    this.btConfirmPasscode = btConfirmPasscode;
    this.cancelButton = cancelButton;
    this.pascBgImageView = pascBgImageView;
    this.root = root;
    this.showPinCheckbox = showPinCheckbox;
    this.toolbarLogo = toolbarLogo;
    this.toolbarTitle = toolbarTitle;
    this.topBar = topBar;
    this.txtConfirmPasscode = txtConfirmPasscode;
    this.txtOldPasscode = txtOldPasscode;
    this.txtPasscode = txtPasscode;
    this.txtPasscodeBoxTitle = txtPasscodeBoxTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPasscodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPasscodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToParent false so the layout root, not the parent, reaches bind; addView
    // attaches it only when requested.
    View root = inflater.inflate(R.layout.fragment_passcode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException rather than returning null when the layout lacks an expected
   * child; a rootView that is not a FrameLayout fails with ClassCastException at the cast.
   */
  @NonNull
  public static FragmentPasscodeBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // The labelled block lets each failed lookup jump straight to the error code below while id
    // still holds the id that failed; the only normal exit is the return inside the block.
    missingId: {
      id = R.id.btConfirmPasscode;
      VodafoneButton btConfirmPasscode = ViewBindings.findChildViewById(rootView, id);
      if (btConfirmPasscode == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      VodafoneButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.pasc_bgImageView;
      ImageView pascBgImageView = ViewBindings.findChildViewById(rootView, id);
      if (pascBgImageView == null) {
        break missingId;
      }

      // root is the layout's root view itself, so it is taken by cast rather than looked up, and
      // id is left unchanged.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.show_pin_checkbox;
      CheckBox showPinCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (showPinCheckbox == null) {
        break missingId;
      }

      id = R.id.toolbar_logo;
      ImageView toolbarLogo = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLogo == null) {
        break missingId;
      }

      id = R.id.toolbar_title;
      TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      id = R.id.top_bar;
      Toolbar topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.txtConfirmPasscode;
      EditText txtConfirmPasscode = ViewBindings.findChildViewById(rootView, id);
      if (txtConfirmPasscode == null) {
        break missingId;
      }

      id = R.id.txtOldPasscode;
      EditText txtOldPasscode = ViewBindings.findChildViewById(rootView, id);
      if (txtOldPasscode == null) {
        break missingId;
      }

      id = R.id.txtPasscode;
      EditText txtPasscode = ViewBindings.findChildViewById(rootView, id);
      if (txtPasscode == null) {
        break missingId;
      }

      id = R.id.txtPasscodeBoxTitle;
      TextView txtPasscodeBoxTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtPasscodeBoxTitle == null) {
        break missingId;
      }

      // rootView is passed both as the private root and as the public root field, so the two are
      // the same object.
      return new FragmentPasscodeBinding((FrameLayout) rootView, btConfirmPasscode, cancelButton,
          pascBgImageView, root, showPinCheckbox, toolbarLogo, toolbarTitle, topBar,
          txtConfirmPasscode, txtOldPasscode, txtPasscode, txtPasscodeBoxTitle);
    }
    // Reached only through a break. For example, if txtOldPasscode is absent, id is
    // R.id.txtOldPasscode and its full resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
