/*
 * Binds the activity_account layout: a RelativeLayout root and twelve views, made up of two
 * images, a toolbar, three text labels, two custom buttons, a plain View, a FrameLayout and a
 * ConstraintLayout. Callers either inflate through the two inflate overloads or hand an existing
 * tree to bind, and both paths end in bind. bind makes eleven id lookups in a fixed order and
 * throws on the first one that fails. The resulting object only holds view references and keeps no
 * other state.
 */
package com.tordefen.mobile.accountmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.accountmodule.R;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.VodafoneButton;

public final class ActivityAccountBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView accountBgContainer;

  @NonNull
  public final ImageView accountImage;

  @NonNull
  public final AppToolbar accountLogintoolbar;

  @NonNull
  public final ConstraintLayout accountMainFrame;

  @NonNull
  public final TextView accountName;

  @NonNull
  public final VodafoneButton changePasswordBtn;

  @NonNull
  public final TextView changePasswordDescription;

  @NonNull
  public final View darkener;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final TextView logoutDescription;

  /**
   * This is the same object as the root, not a separate child, so getRoot and this field refer to
   * one view.
   */
  @NonNull
  public final RelativeLayout mainLayout;

  @NonNull
  public final VodafoneButton resetAccountBtn;

  private ActivityAccountBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView accountBgContainer, @NonNull ImageView accountImage,
      @NonNull AppToolbar accountLogintoolbar, @NonNull ConstraintLayout accountMainFrame,
      @NonNull TextView accountName, @NonNull VodafoneButton changePasswordBtn,
      @NonNull TextView changePasswordDescription, @NonNull View darkener,
      @NonNull FrameLayout fragmentContainer, @NonNull TextView logoutDescription,
      @NonNull RelativeLayout mainLayout, @NonNull VodafoneButton resetAccountBtn) {
    this.rootView = rootView;
    this.accountBgContainer = accountBgContainer;
    this.accountImage = accountImage;
    this.accountLogintoolbar = accountLogintoolbar;
    this.accountMainFrame = accountMainFrame;
    this.accountName = accountName;
    this.changePasswordBtn = changePasswordBtn;
    this.changePasswordDescription = changePasswordDescription;
    this.darkener = darkener;
    this.fragmentContainer = fragmentContainer;
    this.logoutDescription = logoutDescription;
    this.mainLayout = mainLayout;
    this.resetAccountBtn = resetAccountBtn;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAccountBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent-derived layout parameters and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching while still letting a parent supply layout
    // parameters. The addView below does the attaching, and it needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAccountBinding bind(@NonNull View rootView) {
    // id always holds the view currently looked up, so the error names the first missing one.
    int id;
    missingId: {
      // Lookups run in declaration order, and each one overwrites id before searching. So if
      // account_name is absent, the first four succeed, id holds R.id.account_name at the break,
      // and the exception message names that resource.
      id = R.id.account_bg_container;
      ImageView accountBgContainer = ViewBindings.findChildViewById(rootView, id);
      if (accountBgContainer == null) {
        break missingId;
      }

      id = R.id.account_image;
      ImageView accountImage = ViewBindings.findChildViewById(rootView, id);
      if (accountImage == null) {
        break missingId;
      }

      id = R.id.account_logintoolbar;
      AppToolbar accountLogintoolbar = ViewBindings.findChildViewById(rootView, id);
      if (accountLogintoolbar == null) {
        break missingId;
      }

      id = R.id.account_main_frame;
      ConstraintLayout accountMainFrame = ViewBindings.findChildViewById(rootView, id);
      if (accountMainFrame == null) {
        break missingId;
      }

      id = R.id.account_name;
      TextView accountName = ViewBindings.findChildViewById(rootView, id);
      if (accountName == null) {
        break missingId;
      }

      id = R.id.change_password_btn;
      VodafoneButton changePasswordBtn = ViewBindings.findChildViewById(rootView, id);
      if (changePasswordBtn == null) {
        break missingId;
      }

      id = R.id.change_password_description;
      TextView changePasswordDescription = ViewBindings.findChildViewById(rootView, id);
      if (changePasswordDescription == null) {
        break missingId;
      }

      id = R.id.darkener;
      View darkener = ViewBindings.findChildViewById(rootView, id);
      if (darkener == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.logout_description;
      TextView logoutDescription = ViewBindings.findChildViewById(rootView, id);
      if (logoutDescription == null) {
        break missingId;
      }

      // mainLayout is taken from the root itself rather than looked up among its children, so it
      // can never cause a missing-id failure.
      RelativeLayout mainLayout = (RelativeLayout) rootView;

      id = R.id.reset_account_btn;
      VodafoneButton resetAccountBtn = ViewBindings.findChildViewById(rootView, id);
      if (resetAccountBtn == null) {
        break missingId;
      }

      // Reaching this point means all eleven lookups returned non-null views, which is what lets
      // every field be marked NonNull. A root that is not a RelativeLayout fails in the cast
      // instead.
      return new ActivityAccountBinding((RelativeLayout) rootView, accountBgContainer, accountImage,
          accountLogintoolbar, accountMainFrame, accountName, changePasswordBtn,
          changePasswordDescription, darkener, fragmentContainer, logoutDescription, mainLayout,
          resetAccountBtn);
    }
    // Only reached through a break; getResourceName turns the numeric id into its full resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
