/*
 * Binds the views of the detail_layout screen into one holder: the map overlays, the address
 * search field and its shadow wrapper, the two centering buttons, the sliding panel with its name
 * field, type spinner and save/delete buttons, and the toolbar. The inflate overloads hand the
 * inflated root to bind. bind checks the required child ids one by one in a fixed order and either
 * builds the holder or throws with the first missing id. The root must be a RelativeLayout, and
 * that object is exposed both through getRoot and as container.
 */
package com.tordefen.mobile.geofencemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.geofencemodule.R;
import com.dd.ShadowLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * The only path to an instance is bind, which passes non-null views for all sixteen constructor
 * arguments.
 */
public final class DetailLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as a plain View, so only View methods are available without a cast; the field name keeps
   * the capitalised spelling of its id.
   */
  @NonNull
  public final View GeoFenceCircle;

  @NonNull
  public final EditText addressSearch;

  @NonNull
  public final FloatingActionButton centerCar;

  @NonNull
  public final FloatingActionButton centerUser;

  /**
   * This is the same object as rootView, because bind assigns the cast root to both.
   */
  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final Button deleteBtn;

  @NonNull
  public final LinearLayout detailContainer;

  /**
   * Also a plain View, like GeoFenceCircle, with no subtype assumed.
   */
  @NonNull
  public final View mapcover;

  @NonNull
  public final TextView modalArrow;

  @NonNull
  public final EditText name;

  @NonNull
  public final Button saveBtn;

  @NonNull
  public final ShadowLayout searchContainer;

  @NonNull
  public final SlidingUpPanelLayout slidingLayout;

  @NonNull
  public final AppToolbar toolbar;

  @NonNull
  public final Spinner type;

  /**
   * Several parameters share a type (two FloatingActionButtons, two EditTexts, two Buttons, two
   * plain Views), so the call order in bind is the only thing that keeps each view in its matching
   * field.
   */
  private DetailLayoutBinding(@NonNull RelativeLayout rootView, @NonNull View GeoFenceCircle,
      @NonNull EditText addressSearch, @NonNull FloatingActionButton centerCar,
      @NonNull FloatingActionButton centerUser, @NonNull RelativeLayout container,
      @NonNull Button deleteBtn, @NonNull LinearLayout detailContainer, @NonNull View mapcover,
      @NonNull TextView modalArrow, @NonNull EditText name, @NonNull Button saveBtn,
      @NonNull ShadowLayout searchContainer, @NonNull SlidingUpPanelLayout slidingLayout,
      @NonNull AppToolbar toolbar, @NonNull Spinner type) {
    this.rootView = rootView;
    this.GeoFenceCircle = GeoFenceCircle;
    this.addressSearch = addressSearch;
    this.centerCar = centerCar;
    this.centerUser = centerUser;
    this.container = container;
    this.deleteBtn = deleteBtn;
    this.detailContainer = detailContainer;
    this.mapcover = mapcover;
    this.modalArrow = modalArrow;
    this.name = name;
    this.saveBtn = saveBtn;
    this.searchContainer = searchContainer;
    this.slidingLayout = slidingLayout;
    this.toolbar = toolbar;
    this.type = type;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DetailLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DetailLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching happens separately, so the returned
    // root is always the layout's own root and bind can cast it.
    View root = inflater.inflate(R.layout.detail_layout, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException at this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DetailLayoutBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.GeoFenceCircle;
      // A check fails only when no view with the id sits below the root; a view of another class
      // with that id would fail at the implicit cast instead.
      View GeoFenceCircle = ViewBindings.findChildViewById(rootView, id);
      if (GeoFenceCircle == null) {
        break missingId;
      }

      id = R.id.address_search;
      EditText addressSearch = ViewBindings.findChildViewById(rootView, id);
      if (addressSearch == null) {
        break missingId;
      }

      id = R.id.center_car;
      FloatingActionButton centerCar = ViewBindings.findChildViewById(rootView, id);
      if (centerCar == null) {
        break missingId;
      }

      id = R.id.center_user;
      FloatingActionButton centerUser = ViewBindings.findChildViewById(rootView, id);
      if (centerUser == null) {
        break missingId;
      }

      // findChildViewById skips the root itself, so the root's own container id is taken by
      // casting, and a non-RelativeLayout root throws ClassCastException.
      RelativeLayout container = (RelativeLayout) rootView;

      id = R.id.delete_btn;
      Button deleteBtn = ViewBindings.findChildViewById(rootView, id);
      if (deleteBtn == null) {
        break missingId;
      }

      id = R.id.detail_container;
      LinearLayout detailContainer = ViewBindings.findChildViewById(rootView, id);
      if (detailContainer == null) {
        break missingId;
      }

      id = R.id.mapcover;
      View mapcover = ViewBindings.findChildViewById(rootView, id);
      if (mapcover == null) {
        break missingId;
      }

      id = R.id.modal_arrow;
      TextView modalArrow = ViewBindings.findChildViewById(rootView, id);
      if (modalArrow == null) {
        break missingId;
      }

      id = R.id.name;
      EditText name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.save_btn;
      Button saveBtn = ViewBindings.findChildViewById(rootView, id);
      if (saveBtn == null) {
        break missingId;
      }

      id = R.id.search_container;
      ShadowLayout searchContainer = ViewBindings.findChildViewById(rootView, id);
      if (searchContainer == null) {
        break missingId;
      }

      id = R.id.sliding_layout;
      // The sliding panel and its inner views are all searched from the same root, so nesting
      // depth inside the layout does not matter to these lookups.
      SlidingUpPanelLayout slidingLayout = ViewBindings.findChildViewById(rootView, id);
      if (slidingLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      AppToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.type;
      Spinner type = ViewBindings.findChildViewById(rootView, id);
      if (type == null) {
        break missingId;
      }

      // Arguments are positional: swapping centerCar and centerUser, or name and addressSearch,
      // would still compile yet bind each field to the wrong view.
      return new DetailLayoutBinding((RelativeLayout) rootView, GeoFenceCircle, addressSearch,
          centerCar, centerUser, container, deleteBtn, detailContainer, mapcover, modalArrow, name,
          saveBtn, searchContainer, slidingLayout, toolbar, type);
    }
    // id still holds the value from the check that broke out, so the exception names that view's
    // resource, for example the save_btn entry when only that button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
