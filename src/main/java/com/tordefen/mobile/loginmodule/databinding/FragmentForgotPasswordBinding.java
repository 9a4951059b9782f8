/*
 * Binds the fragment_forgot_password layout and exposes typed references to its root
 * RelativeLayout and twelve named views read by ForgotPasswordFragment. inflate creates the layout
 * and hands it to bind, which resolves each required ID and fails with a NullPointerException
 * naming the first one it cannot find.
 */
package com.tordefen.mobile.loginmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.appframework.ui.VodafoneButton;
import com.tordefen.mobile.loginmodule.R;

public final class FragmentForgotPasswordBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView bgImageView;

  @NonNull
  public final VodafoneButton btAbortPassword;

  @NonNull
  public final VodafoneButton btRequestPassword;

  /**
   * The same object as rootView, not a separate child.
   */
  @NonNull
  public final RelativeLayout forgotpasswordViewRoot;

  @NonNull
  public final ImageView ivLogoLogin;

  @NonNull
  public final TextView lbQuestion1;

  @NonNull
  public final TextView lbQuestion2;

  @NonNull
  public final TextView lblForgotPasswordTitle;

  @NonNull
  public final TextView title;

  /**
   * Resolved from the resource id top_bar.
   */
  @NonNull
  public final Toolbar topBar;

  @NonNull
  public final EditText txtAnswer1;

  @NonNull
  public final EditText txtAnswer2;

  private FragmentForgotPasswordBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView bgImageView, @NonNull VodafoneButton btAbortPassword,
      @NonNull VodafoneButton btRequestPassword, @NonNull RelativeLayout forgotpasswordViewRoot,
      @NonNull ImageView ivLogoLogin, @NonNull TextView lbQuestion1, @NonNull TextView lbQuestion2,
      @NonNull TextView lblForgotPasswordTitle, @NonNull TextView title, @NonNull Toolbar topBar,
      @NonNull EditText txtAnswer1, @NonNull EditText txtAnswer2) {
    this.rootView = rootView;
    this.bgImageView = bgImageView;
    this.btAbortPassword = btAbortPassword;
    this.btRequestPassword = btRequestPassword;
    this.forgotpasswordViewRoot = forgotpasswordViewRoot;
    this.ivLogoLogin = ivLogoLogin;
    this.lbQuestion1 = lbQuestion1;
    this.lbQuestion2 = lbQuestion2;
    this.lblForgotPasswordTitle = lblForgotPasswordTitle;
    this.title = title;
    this.topBar = topBar;
    this.txtAnswer1 = txtAnswer1;
    this.txtAnswer2 = txtAnswer2;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentForgotPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attach false and adds the view afterwards if requested, so bind always receives
   * the layout's own root; a null parent with attachToParent true throws at addView.
   */
  @NonNull
  public static FragmentForgotPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_forgot_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each child ID in a fixed order. Before each lookup, id is set to the ID being tried,
   * so a miss breaks out of the labelled block with id still naming the absent view. For example,
   * if txtAnswer2 is missing, every earlier lookup succeeds and the exception message ends with
   * that ID's resource name.
   */
  @NonNull
  public static FragmentForgotPasswordBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.bgImageView;
      ImageView bgImageView = ViewBindings.findChildViewById(rootView, id);
      if (bgImageView == null) {
        break missingId;
      }

      id = R.id.btAbortPassword;
      VodafoneButton btAbortPassword = ViewBindings.findChildViewById(rootView, id);
      if (btAbortPassword == null) {
        break missingId;
      }

      id = R.id.btRequestPassword;
      VodafoneButton btRequestPassword = ViewBindings.findChildViewById(rootView, id);
      if (btRequestPassword == null) {
        break missingId;
      }

      // Uses the root itself, so no lookup and no id update happen for this field.
      RelativeLayout forgotpasswordViewRoot = (RelativeLayout) rootView;

      id = R.id.ivLogoLogin;
      ImageView ivLogoLogin = ViewBindings.findChildViewById(rootView, id);
      if (ivLogoLogin == null) {
        break missingId;
      }

      id = R.id.lbQuestion1;
      TextView lbQuestion1 = ViewBindings.findChildViewById(rootView, id);
      if (lbQuestion1 == null) {
        break missingId;
      }

      id = R.id.lbQuestion2;
      TextView lbQuestion2 = ViewBindings.findChildViewById(rootView, id);
      if (lbQuestion2 == null) {
        break missingId;
      }

      id = R.id.lblForgotPasswordTitle;
      TextView lblForgotPasswordTitle = ViewBindings.findChildViewById(rootView, id);
      if (lblForgotPasswordTitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.top_bar;
      Toolbar topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.txtAnswer1;
      EditText txtAnswer1 = ViewBindings.findChildViewById(rootView, id);
      if (txtAnswer1 == null) {
        break missingId;
      }

      id = R.id.txtAnswer2;
      EditText txtAnswer2 = ViewBindings.findChildViewById(rootView, id);
      if (txtAnswer2 == null) {
        break missingId;
      }

      return new FragmentForgotPasswordBinding((RelativeLayout) rootView, bgImageView,
          btAbortPassword, btRequestPassword, forgotpasswordViewRoot, ivLogoLogin, lbQuestion1,
          lbQuestion2, lblForgotPasswordTitle, title, topBar, txtAnswer1, txtAnswer2);
    }
    // Reached only through a break; getResourceName gives the full "package:type/entry" name of
    // the failing ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
