/*
 * Binds the change_password_fragment layout: a LinearLayout root with three EditText fields for
 * the old, new and confirmed password, cancel and confirm buttons, and a title text view. bind
 * makes six id lookups in a fixed order and takes mainLayout straight from the root. The instance
 * therefore holds seven views plus the root, with mainLayout and the root being the same object.
 * Both inflate overloads end in bind.
 */
package com.tordefen.mobile.accountmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.accountmodule.R;

public final class ChangePasswordFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final Button confirmButton;

  @NonNull
  public final EditText confirmPassword;

  /**
   * Same object as rootView, assigned from the root in bind rather than found by id.
   */
  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final EditText newPassword;

  @NonNull
  public final EditText oldPassword;

  @NonNull
  public final TextView txtChangePwdTitle;

  private ChangePasswordFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull Button cancelButton, @NonNull Button confirmButton,
      @NonNull EditText confirmPassword, @NonNull LinearLayout mainLayout,
      @NonNull EditText newPassword, @NonNull EditText oldPassword,
      @NonNull TextView txtChangePwdTitle) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.confirmButton = confirmButton;
    this.confirmPassword = confirmPassword;
    this.mainLayout = mainLayout;
    this.newPassword = newPassword;
    this.oldPassword = oldPassword;
    this.txtChangePwdTitle = txtChangePwdTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChangePasswordFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChangePasswordFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false lets parent shape the layout parameters without attaching. Attaching happens
    // only in the addView below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.change_password_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChangePasswordFragmentBinding bind(@NonNull View rootView) {
    // id always holds the view currently looked up, so the error names the first missing one.
    int id;
    missingId: {
      // If new_password is absent, the two buttons and confirm_password resolve and mainLayout is
      // taken from the root. id then becomes R.id.new_password, and the break reports that name.
      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.confirm_button;
      Button confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.confirm_password;
      EditText confirmPassword = ViewBindings.findChildViewById(rootView, id);
      if (confirmPassword == null) {
        break missingId;
      }

      // mainLayout needs no lookup because the cast reuses the root, so it cannot trigger the
      // missing-id path. It does throw ClassCastException if the root is not a LinearLayout.
      LinearLayout mainLayout = (LinearLayout) rootView;

      id = R.id.new_password;
      EditText newPassword = ViewBindings.findChildViewById(rootView, id);
      if (newPassword == null) {
        break missingId;
      }

      id = R.id.old_password;
      EditText oldPassword = ViewBindings.findChildViewById(rootView, id);
      if (oldPassword == null) {
        break missingId;
      }

      id = R.id.txtChangePwdTitle;
      TextView txtChangePwdTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtChangePwdTitle == null) {
        break missingId;
      }

      return new ChangePasswordFragmentBinding((LinearLayout) rootView, cancelButton, confirmButton,
          confirmPassword, mainLayout, newPassword, oldPassword, txtChangePwdTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Only reached through a break; the message names the resource held in id at that moment.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
