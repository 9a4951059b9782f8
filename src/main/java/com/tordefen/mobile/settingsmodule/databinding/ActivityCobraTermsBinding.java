/*
 * Builds a typed holder for the terms screen: a root LinearLayout holding an AppToolbar, a logo
 * image and a text view. Either inflate overload builds the tree from the activity_cobra_terms
 * layout and passes it to bind. bind checks the three children in a fixed order and throws on the
 * first one absent. The root is exposed both through getRoot and as the public mainLayout field.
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

public final class ActivityCobraTermsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final AppToolbar settingsLogintoolbar;

  @NonNull
  public final ImageView termsApplogo;

  @NonNull
  public final TextView txtTermsTerms;

  private ActivityCobraTermsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout mainLayout, @NonNull AppToolbar settingsLogintoolbar,
      @NonNull ImageView termsApplogo, @NonNull TextView txtTermsTerms) {
    this.rootView = rootView;
    this.mainLayout = mainLayout;
    this.settingsLogintoolbar = settingsLogintoolbar;
    this.termsApplogo = termsApplogo;
    this.txtTermsTerms = txtTermsTerms;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCobraTermsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCobraTermsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; attaching is done by the explicit addView
    // below.
    View root = inflater.inflate(R.layout.activity_cobra_terms, parent, false);
    // When this is true, parent must not be null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCobraTermsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a LinearLayout fails with
      // ClassCastException before any missing child is reported.
      LinearLayout mainLayout = (LinearLayout) rootView;

      // The toolbar is checked first. If it and the logo are both missing, only the toolbar's ID
      // appears in the exception.
      id = R.id.settings_logintoolbar;
      AppToolbar settingsLogintoolbar = ViewBindings.findChildViewById(rootView, id);
      if (settingsLogintoolbar == null) {
        break missingId;
      }

      id = R.id.terms_applogo;
      ImageView termsApplogo = ViewBindings.findChildViewById(rootView, id);
      if (termsApplogo == null) {
        break missingId;
      }

      id = R.id.txtTerms_terms;
      TextView txtTermsTerms = ViewBindings.findChildViewById(rootView, id);
      if (txtTermsTerms == null) {
        break missingId;
      }

      return new ActivityCobraTermsBinding((LinearLayout) rootView, mainLayout,
          settingsLogintoolbar, termsApplogo, txtTermsTerms);
    }
    // Turns the numeric ID left in id into its resource name, so the message reads like
    // "...:id/terms_applogo" rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
