/*
 * Binding for R.layout.fragment_contract_list, whose root is the RecyclerView itself, so rootView
 * and contractList are the same object. bind only checks for null and casts. A root that is not a
 * RecyclerView fails with ClassCastException.
 */
package com.tordefen.mobile.navigationmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.tordefen.mobile.navigationmodule.R;

public final class FragmentContractListBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView contractList;

  private FragmentContractListBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView contractList) {
    this.rootView = rootView;
    this.contractList = contractList;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentContractListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentContractListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is always inflated unattached. When attachToParent is true it is added to parent
    // afterwards, so parent must then be non-null.
    View root = inflater.inflate(R.layout.fragment_contract_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentContractListBinding bind(@NonNull View rootView) {
    // The check runs at runtime because @NonNull is not enforced; the exception message is just
    // the parameter name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    RecyclerView recyclerView = (RecyclerView) rootView;

    return new FragmentContractListBinding((RecyclerView) rootView, recyclerView);
  }
}
