/*
 * Builds a typed holder for the privacy screen: a root LinearLayout holding a logo, an AppToolbar,
 * a title text and a body text. The inflate overloads build the tree from the activity_privacy
 * layout and pass it to bind. bind looks up the four children in a fixed order, reusing one id
 * variable, so that a failure can name the missing view. The root is reachable through getRoot and
 * through mainLayout, which refer to the same object.
 */
package com.tordefen.mobile.settingsmodule.databinding;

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

import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.settingsmodule.R;

public final class ActivityPrivacyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final ImageView privacyApplogo;

  @NonNull
  public final AppToolbar settingsLogintoolbar;

  @NonNull
  public final TextView titlePrivacyPrivacy;

  @NonNull
  public final TextView txtPrivacyPrivacy;

  private ActivityPrivacyBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout mainLayout,
      @NonNull ImageView privacyApplogo, @NonNull AppToolbar settingsLogintoolbar,
      @NonNull TextView titlePrivacyPrivacy, @NonNull TextView txtPrivacyPrivacy) {
    this.rootView = rootView;
    this.mainLayout = mainLayout;
    this.privacyApplogo = privacyApplogo;
    this.settingsLogintoolbar = settingsLogintoolbar;
    this.titlePrivacyPrivacy = titlePrivacyPrivacy;
    this.txtPrivacyPrivacy = txtPrivacyPrivacy;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPrivacyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPrivacyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only; attaching happens solely when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_privacy, parent, false);
    // A null parent with attachToParent true reaches addView on null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPrivacyBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // The cast precedes every lookup, so a root that is not a LinearLayout is rejected before
      // any child check.
      LinearLayout mainLayout = (LinearLayout) rootView;

      // Lookups run logo, toolbar, title, body; the first null one ends the block. Example: with
      // the toolbar and body both missing, the message names settings_logintoolbar, because the
      // body is never searched.
      id = R.id.privacy_applogo;
      ImageView privacyApplogo = ViewBindings.findChildViewById(rootView, id);
      if (privacyApplogo == null) {
        break missingId;
      }

      id = R.id.settings_logintoolbar;
      AppToolbar settingsLogintoolbar = ViewBindings.findChildViewById(rootView, id);
      if (settingsLogintoolbar == null) {
        break missingId;
      }

      id = R.id.titlePrivacy_privacy;
      TextView titlePrivacyPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (titlePrivacyPrivacy == null) {
        break missingId;
      }

      id = R.id.txtPrivacy_privacy;
      TextView txtPrivacyPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (txtPrivacyPrivacy == null) {
        break missingId;
      }

      // The root is passed twice, as the private root and as mainLayout.
      return new ActivityPrivacyBinding((LinearLayout) rootView, mainLayout, privacyApplogo,
          settingsLogintoolbar, titlePrivacyPrivacy, txtPrivacyPrivacy);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, with the resolved name of the missing ID appended to the
    // fixed prefix.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
