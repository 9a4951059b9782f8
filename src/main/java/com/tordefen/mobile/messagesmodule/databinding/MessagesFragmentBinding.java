/*
 * Binds the messages_fragment layout, whose root is a SwipeRefreshLayout holding an empty-state
 * panel with a home button, a progress loader, the message RecyclerView and a FrameLayout with id
 * root_view. bind looks up these five children in order and throws on the first id not found. The
 * swipe container is not looked up but taken from the root itself, so it and the root are one
 * object.
 */
package com.tordefen.mobile.messagesmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.appframework.ui.VodafoneButton;
import com.tordefen.mobile.messagesmodule.R;

public final class MessagesFragmentBinding implements ViewBinding {
  /**
   * Distinct from the public rootView field, which is the child FrameLayout with id root_view;
   * getRoot returns this one.
   */
  @NonNull
  private final SwipeRefreshLayout rootView_;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final VodafoneButton homeButton;

  @NonNull
  public final ProgressBar loader;

  @NonNull
  public final RecyclerView messageList;

  @NonNull
  public final FrameLayout rootView;

  /**
   * Same object as rootView_, because the root itself is the swipe container.
   */
  @NonNull
  public final SwipeRefreshLayout swipeContainer;

  private MessagesFragmentBinding(@NonNull SwipeRefreshLayout rootView_,
      @NonNull LinearLayout emptyState, @NonNull VodafoneButton homeButton,
      @NonNull ProgressBar loader, @NonNull RecyclerView messageList,
      @NonNull FrameLayout rootView, @NonNull SwipeRefreshLayout swipeContainer) {
    this.rootView_ = rootView_;
    this.emptyState = emptyState;
    this.homeButton = homeButton;
    this.loader = loader;
    this.messageList = messageList;
    this.rootView = rootView;
    this.swipeContainer = swipeContainer;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static MessagesFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessagesFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true the parent must be non-null, as it receives the view through
    // addView.
    View root = inflater.inflate(R.layout.messages_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessagesFragmentBinding bind(@NonNull View rootView) {
    // Keeps the current lookup's id for the error thrown after the labeled block.
    int id;
    missingId: {
      id = R.id.empty_state;
      LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.home_button;
      VodafoneButton homeButton = ViewBindings.findChildViewById(rootView, id);
      if (homeButton == null) {
        break missingId;
      }

      id = R.id.loader;
      ProgressBar loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }

      id = R.id.message_list;
      RecyclerView messageList = ViewBindings.findChildViewById(rootView, id);
      if (messageList == null) {
        break missingId;
      }

      id = R.id.root_view;
      // Named rootView1 because the parameter rootView already holds the layout root.
      FrameLayout rootView1 = ViewBindings.findChildViewById(rootView, id);
      if (rootView1 == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a SwipeRefreshLayout; no id lookup is
      // involved, so this step never reaches the error path.
      SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) rootView;

      return new MessagesFragmentBinding((SwipeRefreshLayout) rootView, emptyState, homeButton,
          loader, messageList, rootView1, swipeContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
