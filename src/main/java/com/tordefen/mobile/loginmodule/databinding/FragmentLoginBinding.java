/*
 * Gives typed, direct access to the views of the login layout, so callers do not look each view up
 * again. Both inflate methods inflate the layout and pass its root to bind. bind looks up every
 * required child ID in a fixed order and throws as soon as one is absent. Only when all are found
 * does it call the private constructor, which copies each view into a final field. The layout's
 * root must be a FrameLayout, because bind casts it. After construction an instance only holds
 * view references and has no other state.
 */
package com.tordefen.mobile.loginmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.appframework.ui.VodafoneButton;
import com.tordefen.mobile.loginmodule.R;

/**
 * Implements ViewBinding so code that works with any binding can call getRoot without knowing the
 * layout's field set.
 */
public final class FragmentLoginBinding implements ViewBinding {
  /**
   * The view handed to bind. getRoot returns it, and it is the same object as the public root
   * field.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Every public field is non-null once an instance exists, because bind refuses to construct one
   * while any lookup has returned null.
   */
  @NonNull
  public final ConstraintLayout askEmailForgotPassword;

  @NonNull
  public final ConstraintLayout askPasscodePanel;

  /**
   * Looked up by ID like the other children. A layout without this ID fails bind the same way as a
   * missing visible view.
   */
  @NonNull
  public final Barrier barrier;

  @NonNull
  public final ImageView bgImageView;

  @NonNull
  public final CardView biometricButton;

  /**
   * Many of the buttons use the app's custom button type. The declared type must match the view in
   * the layout, since each lookup result is assigned to a variable of that type.
   */
  @NonNull
  public final VodafoneButton btAcceptPrivacy;

  @NonNull
  public final VodafoneButton btAcceptTerms;

  @NonNull
  public final VodafoneButton btAskEmailForgotPassword;

  @NonNull
  public final VodafoneButton btCancelForgotPassword;

  @NonNull
  public final VodafoneButton btDemo;

  /**
   * Declared as a TextView despite the bt prefix. Code that expects a button type here will not
   * compile against this field.
   */
  @NonNull
  public final TextView btForgotPassword;

  @NonNull
  public final VodafoneButton btLogin;

  @NonNull
  public final VodafoneButton btRefusePrivacy;

  @NonNull
  public final VodafoneButton btRefuseTerms;

  @NonNull
  public final VodafoneButton btVideoTutorial;

  @NonNull
  public final VodafoneButton btweb;

  @NonNull
  public final CheckBox chkShowPwd;

  /**
   * The field keeps the spelling of its resource ID, forgot_password_descirption, converted to
   * camel case. Renaming one without the other breaks the mapping.
   */
  @NonNull
  public final TextView forgotPasswordDescirption;

  @NonNull
  public final VodafoneButton ignoreButton;

  @NonNull
  public final ImageView ivLogoLogin;

  @NonNull
  public final TextView lblForgotPasswordTitle;

  @NonNull
  public final TextView lblLoginTitle;

  @NonNull
  public final TextView lblPasscodeTitle;

  @NonNull
  public final ConstraintLayout loginPanel;

  @NonNull
  public final LinearLayout loginPrivacyLayout;

  @NonNull
  public final LinearLayout loginTermsLayout;

  /**
   * A RelativeLayout found by ID somewhere below the root. It is a different object from rootView
   * and root.
   */
  @NonNull
  public final RelativeLayout loginViewRoot;

  @NonNull
  public final TextView passcodeDescription;

  @NonNull
  public final CardView pinButton;

  /**
   * Not looked up by ID. bind fills it by casting the view it was given, so it always equals
   * rootView.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final TextView title;

  @NonNull
  public final Toolbar topBar;

  @NonNull
  public final EditText txtPassword;

  @NonNull
  public final TextView txtPrivacy;

  @NonNull
  public final TextView txtTerms;

  @NonNull
  public final EditText txtUsername;

  @NonNull
  public final EditText txtUsernameForgotPassword;

  @NonNull
  public final TextView txtVersion;

  /**
   * Private, so the only way to get an instance is through bind (directly or via inflate). It
   * stores its arguments without checking them, relying on bind having already rejected nulls.
   */
  private FragmentLoginBinding(@NonNull FrameLayout rootView,
      @NonNull ConstraintLayout askEmailForgotPassword,
      @NonNull ConstraintLayout askPasscodePanel, @NonNull Barrier barrier,
      @NonNull ImageView bgImageView, @NonNull CardView biometricButton,
      @NonNull VodafoneButton btAcceptPrivacy, @NonNull VodafoneButton btAcceptTerms,
      @NonNull VodafoneButton btAskEmailForgotPassword,
      @NonNull VodafoneButton btCancelForgotPassword, @NonNull VodafoneButton btDemo,
      @NonNull TextView btForgotPassword, @NonNull VodafoneButton btLogin,
      @NonNull VodafoneButton btRefusePrivacy, @NonNull VodafoneButton btRefuseTerms,
      @NonNull VodafoneButton btVideoTutorial, @NonNull VodafoneButton btweb,
      @NonNull CheckBox chkShowPwd, @NonNull TextView forgotPasswordDescirption,
      @NonNull VodafoneButton ignoreButton, @NonNull ImageView ivLogoLogin,
      @NonNull TextView lblForgotPasswordTitle, @NonNull TextView lblLoginTitle,
      @NonNull TextView lblPasscodeTitle, @NonNull ConstraintLayout loginPanel,
      @NonNull LinearLayout loginPrivacyLayout, @NonNull LinearLayout loginTermsLayout,
      @NonNull RelativeLayout loginViewRoot, @NonNull TextView passcodeDescription,
      @NonNull CardView pinButton, @NonNull FrameLayout root, @NonNull TextView title,
      @NonNull Toolbar topBar, @NonNull EditText txtPassword, @NonNull TextView txtPrivacy,
      @NonNull TextView txtTerms, @NonNull EditText txtUsername,
      @NonNull EditText txtUsernameForgotPassword, @NonNull TextView txtVersion) {
    this.rootView = rootView;
    this.askEmailForgotPassword = askEmailForgotPassword;
    this.askPasscodePanel = askPasscodePanel;
    this.barrier = barrier;
    this.bgImageView = bgImageView;
    this.biometricButton = biometricButton;
    this.btAcceptPrivacy = btAcceptPrivacy;
    this.btAcceptTerms = btAcceptTerms;
    this.btAskEmailForgotPassword = btAskEmailForgotPassword;
    this.btCancelForgotPassword = btCancelForgotPassword;
    this.btDemo = btDemo;
    this.btForgotPassword = btForgotPassword;
    this.btLogin = btLogin;
    this.btRefusePrivacy = btRefusePrivacy;
    this.btRefuseTerms = btRefuseTerms;
    this.btVideoTutorial = btVideoTutorial;
    this.btweb = btweb;
    this.chkShowPwd = chkShowPwd;
    this.forgotPasswordDescirption = forgotPasswordDescirption;
    this.ignoreButton = ignoreButton;
    this.ivLogoLogin = ivLogoLogin;
    this.lblForgotPasswordTitle = lblForgotPasswordTitle;
    this.lblLoginTitle = lblLoginTitle;
    this.lblPasscodeTitle = lblPasscodeTitle;
    this.loginPanel = loginPanel;
    this.loginPrivacyLayout = loginPrivacyLayout;
    this.loginTermsLayout = loginTermsLayout;
    this.loginViewRoot = loginViewRoot;
    this.passcodeDescription = passcodeDescription;
    this.pinButton = pinButton;
    this.root = root;
    this.title = title;
    this.topBar = topBar;
    this.txtPassword = txtPassword;
    this.txtPrivacy = txtPrivacy;
    this.txtTerms = txtTerms;
    this.txtUsername = txtUsername;
    this.txtUsernameForgotPassword = txtUsernameForgotPassword;
    this.txtVersion = txtVersion;
  }

  /**
   * Returns the FrameLayout passed to bind, not a child view and not the parent given to inflate.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and no attach, so the inflater has no parent from which to build layout
   * parameters for the root view.
   */
  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it
   * directly.
   */
  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, even when the caller asks to attach. With attach
    // true, LayoutInflater returns the parent rather than the layout's root, and bind would then
    // search and cast the wrong view. Passing parent still lets the inflater derive layout
    // parameters from it.
    View root = inflater.inflate(R.layout.fragment_login, parent, false);
    if (attachToParent) {
      // Attaching happens only after inflation and before binding. If bind then throws, the
      // inflated view has already been added to parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Precondition: rootView is the root of the login layout and is a FrameLayout. Any other view
   * fails with a NullPointerException naming the first ID that is not found, or with a
   * ClassCastException when the cast is reached.
   */
  @NonNull
  public static FragmentLoginBinding bind(@NonNull View rootView) {
    // Holds the ID of the most recent lookup, so the code after the labeled block can report
    // exactly which view was absent.
    int id;
    // Each failed lookup breaks out of this block to the throw below. The block can only end
    // normally through its final return, so reaching the lines after it always means a view was
    // missing.
    missingId: {
      id = R.id.askEmailForgotPassword;
      // ViewBindings.findChildViewById returns null when no view with this ID is found under
      // rootView. That null is the only failure signal checked here.
      ConstraintLayout askEmailForgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (askEmailForgotPassword == null) {
        break missingId;
      }

      id = R.id.askPasscodePanel;
      ConstraintLayout askPasscodePanel = ViewBindings.findChildViewById(rootView, id);
      if (askPasscodePanel == null) {
        break missingId;
      }

      id = R.id.barrier;
      Barrier barrier = ViewBindings.findChildViewById(rootView, id);
      if (barrier == null) {
        break missingId;
      }

      id = R.id.bgImageView;
      ImageView bgImageView = ViewBindings.findChildViewById(rootView, id);
      if (bgImageView == null) {
        break missingId;
      }

      // The resource ID uses underscores while the variable and field use camel case, as with
      // ignore_button, pin_button, top_bar, txt_privacy and txt_terms. Only the ID must match the
      // layout.
      id = R.id.biometric_button;
      CardView biometricButton = ViewBindings.findChildViewById(rootView, id);
      if (biometricButton == null) {
        break missingId;
      }

      id = R.id.btAcceptPrivacy;
      VodafoneButton btAcceptPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (btAcceptPrivacy == null) {
        break missingId;
      }

      id = R.id.btAcceptTerms;
      VodafoneButton btAcceptTerms = ViewBindings.findChildViewById(rootView, id);
      if (btAcceptTerms == null) {
        break missingId;
      }

      id = R.id.btAskEmailForgotPassword;
      VodafoneButton btAskEmailForgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (btAskEmailForgotPassword == null) {
        break missingId;
      }

      id = R.id.btCancelForgotPassword;
      VodafoneButton btCancelForgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (btCancelForgotPassword == null) {
        break missingId;
      }

      id = R.id.btDemo;
      VodafoneButton btDemo = ViewBindings.findChildViewById(rootView, id);
      if (btDemo == null) {
        break missingId;
      }

      id = R.id.btForgotPassword;
      TextView btForgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (btForgotPassword == null) {
        break missingId;
      }

      id = R.id.btLogin;
      VodafoneButton btLogin = ViewBindings.findChildViewById(rootView, id);
      if (btLogin == null) {
        break missingId;
      }

      id = R.id.btRefusePrivacy;
      VodafoneButton btRefusePrivacy = ViewBindings.findChildViewById(rootView, id);
      if (btRefusePrivacy == null) {
        break missingId;
      }

      id = R.id.btRefuseTerms;
      VodafoneButton btRefuseTerms = ViewBindings.findChildViewById(rootView, id);
      if (btRefuseTerms == null) {
        break missingId;
      }

      id = R.id.btVideoTutorial;
      VodafoneButton btVideoTutorial = ViewBindings.findChildViewById(rootView, id);
      if (btVideoTutorial == null) {
        break missingId;
      }

      id = R.id.btweb;
      VodafoneButton btweb = ViewBindings.findChildViewById(rootView, id);
      if (btweb == null) {
        break missingId;
      }

      id = R.id.chkShowPwd;
      CheckBox chkShowPwd = ViewBindings.findChildViewById(rootView, id);
      if (chkShowPwd == null) {
        break missingId;
      }

      id = R.id.forgot_password_descirption;
      TextView forgotPasswordDescirption = ViewBindings.findChildViewById(rootView, id);
      if (forgotPasswordDescirption == null) {
        break missingId;
      }

      id = R.id.ignore_button;
      VodafoneButton ignoreButton = ViewBindings.findChildViewById(rootView, id);
      if (ignoreButton == null) {
        break missingId;
      }

      id = R.id.ivLogoLogin;
      ImageView ivLogoLogin = ViewBindings.findChildViewById(rootView, id);
      if (ivLogoLogin == null) {
        break missingId;
      }

      id = R.id.lblForgotPasswordTitle;
      TextView lblForgotPasswordTitle = ViewBindings.findChildViewById(rootView, id);
      if (lblForgotPasswordTitle == null) {
        break missingId;
      }

      id = R.id.lblLoginTitle;
      TextView lblLoginTitle = ViewBindings.findChildViewById(rootView, id);
      if (lblLoginTitle == null) {
        break missingId;
      }

      id = R.id.lblPasscodeTitle;
      TextView lblPasscodeTitle = ViewBindings.findChildViewById(rootView, id);
      if (lblPasscodeTitle == null) {
        break missingId;
      }

      id = R.id.loginPanel;
      ConstraintLayout loginPanel = ViewBindings.findChildViewById(rootView, id);
      if (loginPanel == null) {
        break missingId;
      }

      id = R.id.login_privacyLayout;
      LinearLayout loginPrivacyLayout = ViewBindings.findChildViewById(rootView, id);
      if (loginPrivacyLayout == null) {
        break missingId;
      }

      id = R.id.login_termsLayout;
      LinearLayout loginTermsLayout = ViewBindings.findChildViewById(rootView, id);
      if (loginTermsLayout == null) {
        break missingId;
      }

      id = R.id.login_view_root;
      RelativeLayout loginViewRoot = ViewBindings.findChildViewById(rootView, id);
      if (loginViewRoot == null) {
        break missingId;
      }

      id = R.id.passcode_description;
      TextView passcodeDescription = ViewBindings.findChildViewById(rootView, id);
      if (passcodeDescription == null) {
        break missingId;
      }

      id = R.id.pin_button;
      CardView pinButton = ViewBindings.findChildViewById(rootView, id);
      if (pinButton == null) {
        break missingId;
      }

      // Cast rather than looked up. It runs only after the 26 lookups before it succeed. If, say,
      // pin_button is missing, the NullPointerException is thrown and this cast is never reached.
      FrameLayout root = (FrameLayout) rootView;

      // Lookups continue after the cast in the same way. A non-FrameLayout root therefore fails
      // here with a ClassCastException before title or any later ID is checked.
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

      id = R.id.txtPassword;
      EditText txtPassword = ViewBindings.findChildViewById(rootView, id);
      if (txtPassword == null) {
        break missingId;
      }

      id = R.id.txt_privacy;
      TextView txtPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (txtPrivacy == null) {
        break missingId;
      }

      id = R.id.txt_terms;
      TextView txtTerms = ViewBindings.findChildViewById(rootView, id);
      if (txtTerms == null) {
        break missingId;
      }

      id = R.id.txtUsername;
      EditText txtUsername = ViewBindings.findChildViewById(rootView, id);
      if (txtUsername == null) {
        break missingId;
      }

      id = R.id.txtUsernameForgotPassword;
      EditText txtUsernameForgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (txtUsernameForgotPassword == null) {
        break missingId;
      }

      id = R.id.txtVersion;
      TextView txtVersion = ViewBindings.findChildViewById(rootView, id);
      if (txtVersion == null) {
        break missingId;
      }

      // Reached only when all 38 lookups have returned non-null. rootView is cast again for the
      // first argument, so the rootView and root fields receive the same object.
      return new FragmentLoginBinding((FrameLayout) rootView, askEmailForgotPassword,
          askPasscodePanel, barrier, bgImageView, biometricButton, btAcceptPrivacy, btAcceptTerms,
          btAskEmailForgotPassword, btCancelForgotPassword, btDemo, btForgotPassword, btLogin,
          btRefusePrivacy, btRefuseTerms, btVideoTutorial, btweb, chkShowPwd,
          forgotPasswordDescirption, ignoreButton, ivLogoLogin, lblForgotPasswordTitle,
          lblLoginTitle, lblPasscodeTitle, loginPanel, loginPrivacyLayout, loginTermsLayout,
          loginViewRoot, passcodeDescription, pinButton, root, title, topBar, txtPassword,
          txtPrivacy, txtTerms, txtUsername, txtUsernameForgotPassword, txtVersion);
    }
    // getResourceName turns the numeric ID left in id into its resource name. For example, if only
    // the txtVersion lookup fails, id still holds R.id.txtVersion and the message names that entry
    // rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown instead of returning null, so callers of bind and inflate
    // never receive a partly filled binding. The message carries the resource name, which tells a
    // maintainer which view to add to the layout.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
