/*
 * Binds the special-modes fragment layout: a ScrollView root holding a LinearLayout into which
 * mode entries can be placed. inflate hands the new view to bind, and bind fails with a named
 * exception if the list container is absent.
 */
package com.tordefen.mobile.specialmodesmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.specialmodesmodule.R;

public final class FragmentSpecialModesBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout modesList;

  private FragmentSpecialModesBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout modesList) {
    this.rootView = rootView;
    this.modesList = modesList;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSpecialModesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true the parent must be non-null. Otherwise the root is returned
   * unattached.
   */
  @NonNull
  public static FragmentSpecialModesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_special_modes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSpecialModesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // There is only one required child here. If it is missing, the code drops to the exception
    // below.
    missingId: {
      id = R.id.modes_list;
      LinearLayout modesList = ViewBindings.findChildViewById(rootView, id);
      if (modesList == null) {
        break missingId;
      }

      // The root must be a ScrollView for this cast to succeed.
      return new FragmentSpecialModesBinding((ScrollView) rootView, modesList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
