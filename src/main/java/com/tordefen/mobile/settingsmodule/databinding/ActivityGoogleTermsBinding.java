/*
 * Builds a typed holder for the WebView screen: a root LinearLayout with an AppToolbar and a
 * WebView. The inflate overloads build the tree from the activity_google_terms layout and pass it
 * to bind. bind either returns the finished holder or throws naming the first required child it
 * could not find.
 */
package com.tordefen.mobile.settingsmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.settingsmodule.R;

public final class ActivityGoogleTermsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final AppToolbar settingsLogintoolbar;

  /**
   * Typed as the platform WebView; bind rejects the tree if no view with this ID exists.
   */
  @NonNull
  public final WebView webview;

  private ActivityGoogleTermsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout mainLayout, @NonNull AppToolbar settingsLogintoolbar,
      @NonNull WebView webview) {
    this.rootView = rootView;
    this.mainLayout = mainLayout;
    this.settingsLogintoolbar = settingsLogintoolbar;
    this.webview = webview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGoogleTermsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGoogleTermsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, which may be null, only influences layout parameters; the view is attached only
    // by the addView call below.
    View root = inflater.inflate(R.layout.activity_google_terms, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGoogleTermsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // mainLayout is the root itself, cast before any lookup, so a wrong root type surfaces
      // first.
      LinearLayout mainLayout = (LinearLayout) rootView;

      id = R.id.settings_logintoolbar;
      AppToolbar settingsLogintoolbar = ViewBindings.findChildViewById(rootView, id);
      if (settingsLogintoolbar == null) {
        break missingId;
      }

      // Checked after the toolbar. If both are absent, the exception names the toolbar's ID.
      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      return new ActivityGoogleTermsBinding((LinearLayout) rootView, mainLayout, settingsLogintoolbar,
          webview);
    }
    // Reached only through a break, when id holds the ID of the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
