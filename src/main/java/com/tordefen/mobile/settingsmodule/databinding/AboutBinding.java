/*
 * Builds a typed holder for the about screen: a root LinearLayout with a logo image and two text
 * views. Both inflate overloads build the view tree and pass it to bind. bind looks up each
 * required child once and either returns the finished holder or throws a NullPointerException that
 * names the first missing ID.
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

import com.tordefen.mobile.settingsmodule.R;

public final class AboutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView aboutLogo;

  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final TextView txtAboutAppName;

  private AboutBinding(@NonNull LinearLayout rootView, @NonNull ImageView aboutLogo,
      @NonNull LinearLayout mainLayout, @NonNull TextView textView2,
      @NonNull TextView txtAboutAppName) {
    this.rootView = rootView;
    this.aboutLogo = aboutLogo;
    this.mainLayout = mainLayout;
    this.textView2 = textView2;
    this.txtAboutAppName = txtAboutAppName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AboutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so no layout parameters come from a container and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AboutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Giving the parent with attach false lets it supply layout parameters without adding the
    // view; adding happens separately below.
    View root = inflater.inflate(R.layout.about, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AboutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.about_logo;
      ImageView aboutLogo = ViewBindings.findChildViewById(rootView, id);
      if (aboutLogo == null) {
        break missingId;
      }

      // The root itself serves as mainLayout, so the tree's root must be a LinearLayout. This cast
      // is reached only after the logo lookup succeeds.
      LinearLayout mainLayout = (LinearLayout) rootView;

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      id = R.id.txtAboutAppName;
      TextView txtAboutAppName = ViewBindings.findChildViewById(rootView, id);
      if (txtAboutAppName == null) {
        break missingId;
      }

      return new AboutBinding((LinearLayout) rootView, aboutLogo, mainLayout, textView2,
          txtAboutAppName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
