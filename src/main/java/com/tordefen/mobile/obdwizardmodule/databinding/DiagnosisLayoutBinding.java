/*
 * Gives typed, non-null references to the views of the diagnosis_layout resource, so callers reach
 * them without their own id lookups. inflate builds the view tree from the layout, optionally adds
 * it to a parent, and passes the result to bind. bind finds each required child by id in a fixed
 * order and either builds the holder or throws a NullPointerException that names the first id it
 * could not find. The root must be a LinearLayout; it is kept twice, as the private rootView_
 * returned by getRoot and as the public rootView field. Every field is final and set once in the
 * private constructor, so instances come only from inflate or bind.
 */
package com.tordefen.mobile.obdwizardmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.VodafoneButton;
import com.tordefen.mobile.obdwizardmodule.R;

/**
 * Implements ViewBinding, so getRoot is the view a caller places on screen, while the public
 * fields give direct access to its children.
 */
public final class DiagnosisLayoutBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind passes the same LinearLayout here and to rootView, so the two fields
   * always refer to one object.
   */
  @NonNull
  private final LinearLayout rootView_;

  @NonNull
  public final VodafoneButton btAbortPairing;

  @NonNull
  public final VodafoneButton btAbortPairing3;

  @NonNull
  public final VodafoneButton btProceed3;

  @NonNull
  public final VodafoneButton btProceed5;

  @NonNull
  public final VodafoneButton btTryAgain;

  @NonNull
  public final ConstraintLayout checkFailedPanel;

  @NonNull
  public final ConstraintLayout checkOkPanel;

  @NonNull
  public final ProgressBar diagnosisProgress;

  @NonNull
  public final LinearLayout guide4StatusContainer;

  /**
   * A ViewFlipper shows one child at a time, so the guide views inside it are visible only while
   * the flipper has their child selected.
   */
  @NonNull
  public final ViewFlipper guideContainer;

  @NonNull
  public final ImageView guideImg2;

  @NonNull
  public final ImageView guideImg3;

  @NonNull
  public final ImageView guideImg4;

  @NonNull
  public final ImageView guideImg5;

  @NonNull
  public final ConstraintLayout noBlueToothPanel;

  @NonNull
  public final TextView noBluetoothStatus;

  @NonNull
  public final TextView noBluetoothTitle;

  @NonNull
  public final TextView okStatus;

  @NonNull
  public final TextView okTitle;

  /**
   * Public alias of the root; it is the same instance as rootView_, so changing one's children
   * changes the other's.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final ConstraintLayout step2Panel;

  @NonNull
  public final LinearLayout step2ProgressContainer;

  @NonNull
  public final TextView step2Title;

  @NonNull
  public final AppToolbar toolbar;

  @NonNull
  public final TextView txtErrorCode;

  @NonNull
  public final TextView txtProgressMessage;

  @NonNull
  public final TextView txtTryAgain;

  /**
   * Stores each reference as given, without null checks; the non-null contract depends on bind
   * having checked every lookup before calling it.
   */
  private DiagnosisLayoutBinding(@NonNull LinearLayout rootView_,
      @NonNull LinearLayout rootView, @NonNull VodafoneButton btAbortPairing,
      @NonNull VodafoneButton btAbortPairing3, @NonNull VodafoneButton btProceed3,
      @NonNull VodafoneButton btProceed5, @NonNull VodafoneButton btTryAgain,
      @NonNull ConstraintLayout checkFailedPanel, @NonNull ConstraintLayout checkOkPanel,
      @NonNull ProgressBar diagnosisProgress, @NonNull LinearLayout guide4StatusContainer,
      @NonNull ViewFlipper guideContainer, @NonNull ImageView guideImg2,
      @NonNull ImageView guideImg3, @NonNull ImageView guideImg4, @NonNull ImageView guideImg5,
      @NonNull ConstraintLayout noBlueToothPanel, @NonNull TextView noBluetoothStatus,
      @NonNull TextView noBluetoothTitle, @NonNull TextView okStatus, @NonNull TextView okTitle,
      @NonNull ConstraintLayout step2Panel, @NonNull LinearLayout step2ProgressContainer,
      @NonNull TextView step2Title, @NonNull AppToolbar toolbar, @NonNull TextView txtErrorCode,
      @NonNull TextView txtProgressMessage, @NonNull TextView txtTryAgain) {
    this.rootView_ = rootView_;
    this.rootView = rootView;
    this.btAbortPairing = btAbortPairing;
    this.btAbortPairing3 = btAbortPairing3;
    this.btProceed3 = btProceed3;
    this.btProceed5 = btProceed5;
    this.btTryAgain = btTryAgain;
    this.checkFailedPanel = checkFailedPanel;
    this.checkOkPanel = checkOkPanel;
    this.diagnosisProgress = diagnosisProgress;
    this.guide4StatusContainer = guide4StatusContainer;
    this.guideContainer = guideContainer;
    this.guideImg2 = guideImg2;
    this.guideImg3 = guideImg3;
    this.guideImg4 = guideImg4;
    this.guideImg5 = guideImg5;
    this.noBlueToothPanel = noBlueToothPanel;
    this.noBluetoothStatus = noBluetoothStatus;
    this.noBluetoothTitle = noBluetoothTitle;
    this.okStatus = okStatus;
    this.okTitle = okTitle;
    this.step2Panel = step2Panel;
    this.step2ProgressContainer = step2ProgressContainer;
    this.step2Title = step2Title;
    this.toolbar = toolbar;
    this.txtErrorCode = txtErrorCode;
    this.txtProgressMessage = txtProgressMessage;
    this.txtTryAgain = txtTryAgain;
  }

  /**
   * Always returns the root set at construction; repeated calls give the same instance.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView_;
  }

  /**
   * Passes no parent, so the root gets no layout params from a container, and nothing is attached.
   */
  @NonNull
  public static DiagnosisLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must be non-null, or parent.addView throws a
   * NullPointerException after the layout has already been inflated.
   */
  @NonNull
  public static DiagnosisLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false even when attaching is requested, so the returned View is
    // the layout's own root rather than the parent; a non-null parent still lets the inflater
    // build layout params for the root.
    View root = inflater.inflate(R.layout.diagnosis_layout, parent, false);
    if (attachToParent) {
      // The root is added by hand only after inflation, and bind then works on that same root
      // whether or not it was attached.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the root of an inflated diagnosis_layout; any other tree fails on the first
   * id it lacks, or on the cast if the ids are all present but the root is not a LinearLayout.
   */
  @NonNull
  public static DiagnosisLayoutBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first view that is missing.
    int id;
    // Success returns from inside this labeled block, so the code after it runs only after a
    // break, with id still holding the id that failed.
    missingId: {
      id = R.id.btAbortPairing;
      // findChildViewById searches the root's descendants for the id and returns null when none
      // matches, which the check below turns into a break.
      VodafoneButton btAbortPairing = ViewBindings.findChildViewById(rootView, id);
      if (btAbortPairing == null) {
        break missingId;
      }

      id = R.id.btAbortPairing3;
      VodafoneButton btAbortPairing3 = ViewBindings.findChildViewById(rootView, id);
      if (btAbortPairing3 == null) {
        break missingId;
      }

      id = R.id.btProceed3;
      VodafoneButton btProceed3 = ViewBindings.findChildViewById(rootView, id);
      if (btProceed3 == null) {
        break missingId;
      }

      id = R.id.btProceed5;
      VodafoneButton btProceed5 = ViewBindings.findChildViewById(rootView, id);
      if (btProceed5 == null) {
        break missingId;
      }

      id = R.id.btTryAgain;
      VodafoneButton btTryAgain = ViewBindings.findChildViewById(rootView, id);
      if (btTryAgain == null) {
        break missingId;
      }

      id = R.id.checkFailedPanel;
      ConstraintLayout checkFailedPanel = ViewBindings.findChildViewById(rootView, id);
      if (checkFailedPanel == null) {
        break missingId;
      }

      id = R.id.checkOkPanel;
      ConstraintLayout checkOkPanel = ViewBindings.findChildViewById(rootView, id);
      if (checkOkPanel == null) {
        break missingId;
      }

      id = R.id.diagnosisProgress;
      ProgressBar diagnosisProgress = ViewBindings.findChildViewById(rootView, id);
      if (diagnosisProgress == null) {
        break missingId;
      }

      id = R.id.guide4_status_container;
      LinearLayout guide4StatusContainer = ViewBindings.findChildViewById(rootView, id);
      if (guide4StatusContainer == null) {
        break missingId;
      }

      id = R.id.guideContainer;
      ViewFlipper guideContainer = ViewBindings.findChildViewById(rootView, id);
      if (guideContainer == null) {
        break missingId;
      }

      id = R.id.guideImg2;
      ImageView guideImg2 = ViewBindings.findChildViewById(rootView, id);
      if (guideImg2 == null) {
        break missingId;
      }

      id = R.id.guideImg3;
      ImageView guideImg3 = ViewBindings.findChildViewById(rootView, id);
      if (guideImg3 == null) {
        break missingId;
      }

      id = R.id.guideImg4;
      ImageView guideImg4 = ViewBindings.findChildViewById(rootView, id);
      if (guideImg4 == null) {
        break missingId;
      }

      id = R.id.guideImg5;
      ImageView guideImg5 = ViewBindings.findChildViewById(rootView, id);
      if (guideImg5 == null) {
        break missingId;
      }

      id = R.id.noBlueToothPanel;
      ConstraintLayout noBlueToothPanel = ViewBindings.findChildViewById(rootView, id);
      if (noBlueToothPanel == null) {
        break missingId;
      }

      id = R.id.no_bluetooth_status;
      TextView noBluetoothStatus = ViewBindings.findChildViewById(rootView, id);
      if (noBluetoothStatus == null) {
        break missingId;
      }

      id = R.id.no_bluetooth_title;
      TextView noBluetoothTitle = ViewBindings.findChildViewById(rootView, id);
      if (noBluetoothTitle == null) {
        break missingId;
      }

      id = R.id.ok_status;
      TextView okStatus = ViewBindings.findChildViewById(rootView, id);
      if (okStatus == null) {
        break missingId;
      }

      id = R.id.ok_title;
      TextView okTitle = ViewBindings.findChildViewById(rootView, id);
      if (okTitle == null) {
        break missingId;
      }

      // The cast happens only after all lookups above have succeeded; a root of another type then
      // throws a ClassCastException instead of the missing-view error.
      LinearLayout rootView1 = (LinearLayout) rootView;
      id = R.id.step2Panel;
      // Lookups run in a fixed order and stop at the first gap; for example, if step2Panel is
      // absent, id is set to R.id.step2Panel and the lookups after it are never tried.
      ConstraintLayout step2Panel = ViewBindings.findChildViewById(rootView, id);
      if (step2Panel == null) {
        break missingId;
      }

      id = R.id.step2_progress_container;
      LinearLayout step2ProgressContainer = ViewBindings.findChildViewById(rootView, id);
      if (step2ProgressContainer == null) {
        break missingId;
      }

      id = R.id.step2_title;
      TextView step2Title = ViewBindings.findChildViewById(rootView, id);
      if (step2Title == null) {
        break missingId;
      }

      id = R.id.toolbar;
      AppToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.txtErrorCode;
      TextView txtErrorCode = ViewBindings.findChildViewById(rootView, id);
      if (txtErrorCode == null) {
        break missingId;
      }

      id = R.id.txtProgressMessage;
      TextView txtProgressMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtProgressMessage == null) {
        break missingId;
      }

      id = R.id.txtTryAgain;
      TextView txtTryAgain = ViewBindings.findChildViewById(rootView, id);
      if (txtTryAgain == null) {
        break missingId;
      }

      // The same root is passed twice, once cast here and once as rootView1, which is why
      // rootView_ and rootView always match.
      return new DiagnosisLayoutBinding((LinearLayout) rootView, rootView1, btAbortPairing,
          btAbortPairing3, btProceed3, btProceed5, btTryAgain, checkFailedPanel, checkOkPanel,
          diagnosisProgress, guide4StatusContainer, guideContainer, guideImg2, guideImg3, guideImg4,
          guideImg5, noBlueToothPanel, noBluetoothStatus, noBluetoothTitle, okStatus, okTitle,
          step2Panel, step2ProgressContainer, step2Title, toolbar, txtErrorCode, txtProgressMessage,
          txtTryAgain);
    }
    // getResourceName turns the numeric id back into its full resource name, so the message shows
    // a readable view name such as the entry for txtTryAgain rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException so a missing required view fails at bind time, not later
    // when a caller first touches the field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
