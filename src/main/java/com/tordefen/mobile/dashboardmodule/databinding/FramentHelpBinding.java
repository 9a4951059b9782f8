/*
 * Binds the help screen layout, a close button, a list and a title, to typed fields. The inflate
 * overloads build the layout and pass its root to bind. bind checks the three children in turn and
 * throws for the first one it cannot find.
 */
package com.tordefen.mobile.dashboardmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.appframework.ui.VodafoneButton;
import com.tordefen.mobile.dashboardmodule.R;

public final class FramentHelpBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final VodafoneButton close;

  @NonNull
  public final RecyclerView helpList;

  @NonNull
  public final TextView title;

  /**
   * Private, so a binding exists only after bind has found all three views.
   */
  private FramentHelpBinding(@NonNull ConstraintLayout rootView, @NonNull VodafoneButton close,
      @NonNull RecyclerView helpList, @NonNull TextView title) {
    this.rootView = rootView;
    this.close = close;
    this.helpList = helpList;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FramentHelpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent needs a non-null parent. Inflating with attach false and adding
   * afterwards keeps the parent's layout parameters, and still hands bind the layout's own root.
   */
  @NonNull
  public static FramentHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.frament_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FramentHelpBinding bind(@NonNull View rootView) {
    // Stops at the first required view that is missing and reports its id.
    int id;
    // On a null lookup the break skips the return below, with id still holding the id that was
    // just tried.
    missingId: {
      id = R.id.close;
      VodafoneButton close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.help_list;
      RecyclerView helpList = ViewBindings.findChildViewById(rootView, id);
      if (helpList == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; any other root type throws
      // ClassCastException.
      return new FramentHelpBinding((ConstraintLayout) rootView, close, helpList, title);
    }
    // For a missing help_list view, the message ends with the full resource name
    // "<package>:id/help_list".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
