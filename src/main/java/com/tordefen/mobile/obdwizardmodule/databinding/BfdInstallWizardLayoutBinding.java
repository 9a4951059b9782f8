/*
 * Binds the views of one inflated wizard layout to typed, final fields so callers can reach each
 * button, panel, text, image, pager and toolbar view directly instead of looking it up again.
 * Either inflate overload inflates the layout and hands its root to bind. bind looks up all 39
 * required ids in a fixed order under that root. It builds the binding only when every lookup
 * succeeds; otherwise it throws with the resource name of the first id it could not find. The
 * instance shares no state beyond these references, and getRoot returns the same root that bind
 * received.
 */
package com.tordefen.mobile.obdwizardmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.obdwizardmodule.R;
import com.github.chrisbanes.photoview.PhotoView;

/**
 * An instance can be created only through bind, because the constructor is private. So any binding
 * that exists already holds a non-null reference for every view in the layout.
 */
public final class BfdInstallWizardLayoutBinding implements ViewBinding {
  /**
   * This is the view that bind received, stored as a FrameLayout. It stays private and is reached
   * only through getRoot, so callers cannot replace it.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public field below is final and is assigned once in the constructor from a lookup that
   * bind has already null-checked. That makes the NonNull annotations hold for the binding's whole
   * lifetime.
   */
  @NonNull
  public final Button btAbort0;

  @NonNull
  public final Button btAbortPairing;

  @NonNull
  public final Button btAbortPairing3;

  @NonNull
  public final Button btCallCustomerNumber;

  @NonNull
  public final Button btCallCustomerNumber2;

  @NonNull
  public final Button btCloseZoom;

  @NonNull
  public final Button btPairBack;

  @NonNull
  public final Button btProceed1;

  @NonNull
  public final Button btProceed1b;

  @NonNull
  public final Button btProceed1c;

  @NonNull
  public final Button btProceed3;

  @NonNull
  public final Button btTryAgain;

  @NonNull
  public final Button btTryAgain2;

  @NonNull
  public final LinearLayout checkFailedPanel;

  @NonNull
  public final LinearLayout checkOkPanel;

  @NonNull
  public final ProgressBar diagnosisProgress;

  @NonNull
  public final ViewFlipper guideContainer;

  @NonNull
  public final ImageView guideImg1;

  @NonNull
  public final ImageView guideImg1b;

  @NonNull
  public final ImageView guideImg2;

  @NonNull
  public final ImageView guideImg3;

  @NonNull
  public final ImageView guideImg4;

  /**
   * This is the androidx ViewPager class, not a platform widget. Its type must match the view
   * declared for this id in the layout, or the assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final ViewPager imagesPager;

  @NonNull
  public final FrameLayout imagesPagerContainer;

  @NonNull
  public final LinearLayout step1Panel;

  @NonNull
  public final LinearLayout step1bisPanel;

  @NonNull
  public final LinearLayout step2Panel;

  @NonNull
  public final AppToolbar toolbar;

  @NonNull
  public final TextView txtErrorCode;

  @NonNull
  public final TextView txtErrorMessage;

  @NonNull
  public final TextView txtOKMessage;

  @NonNull
  public final TextView txtOkScreenTitle;

  @NonNull
  public final TextView txtPairMsg1;

  @NonNull
  public final TextView txtPairTitle1;

  @NonNull
  public final TextView txtProcMsg1;

  @NonNull
  public final TextView txtProgressMessage;

  @NonNull
  public final TextView txtProgressTitle;

  @NonNull
  public final FrameLayout zoomContainer;

  /**
   * This is a PhotoView from the photoview library. It is held with that exact type, so the layout
   * must declare this id with that same view class.
   */
  @NonNull
  public final PhotoView zoomImage;

  /**
   * The constructor stores its arguments without checking them. It depends on bind having already
   * rejected null views, and on the argument order in the call in bind matching this parameter
   * list one for one.
   */
  private BfdInstallWizardLayoutBinding(@NonNull FrameLayout rootView, @NonNull Button btAbort0,
      @NonNull Button btAbortPairing, @NonNull Button btAbortPairing3,
      @NonNull Button btCallCustomerNumber, @NonNull Button btCallCustomerNumber2,
      @NonNull Button btCloseZoom, @NonNull Button btPairBack, @NonNull Button btProceed1,
      @NonNull Button btProceed1b, @NonNull Button btProceed1c, @NonNull Button btProceed3,
      @NonNull Button btTryAgain, @NonNull Button btTryAgain2,
      @NonNull LinearLayout checkFailedPanel, @NonNull LinearLayout checkOkPanel,
      @NonNull ProgressBar diagnosisProgress, @NonNull ViewFlipper guideContainer,
      @NonNull ImageView guideImg1, @NonNull ImageView guideImg1b, @NonNull ImageView guideImg2,
      @NonNull ImageView guideImg3, @NonNull ImageView guideImg4, @NonNull ViewPager imagesPager,
      @NonNull FrameLayout imagesPagerContainer, @NonNull LinearLayout step1Panel,
      @NonNull LinearLayout step1bisPanel, @NonNull LinearLayout step2Panel,
      @NonNull AppToolbar toolbar, @NonNull TextView txtErrorCode, @NonNull TextView txtErrorMessage,
      @NonNull TextView txtOKMessage, @NonNull TextView txtOkScreenTitle,
      @NonNull TextView txtPairMsg1, @NonNull TextView txtPairTitle1, @NonNull TextView txtProcMsg1,
      @NonNull TextView txtProgressMessage, @NonNull TextView txtProgressTitle,
      @NonNull FrameLayout zoomContainer, @NonNull PhotoView zoomImage) {
    this.rootView = rootView;
    this.btAbort0 = btAbort0;
    this.btAbortPairing = btAbortPairing;
    this.btAbortPairing3 = btAbortPairing3;
    this.btCallCustomerNumber = btCallCustomerNumber;
    this.btCallCustomerNumber2 = btCallCustomerNumber2;
    this.btCloseZoom = btCloseZoom;
    this.btPairBack = btPairBack;
    this.btProceed1 = btProceed1;
    this.btProceed1b = btProceed1b;
    this.btProceed1c = btProceed1c;
    this.btProceed3 = btProceed3;
    this.btTryAgain = btTryAgain;
    this.btTryAgain2 = btTryAgain2;
    this.checkFailedPanel = checkFailedPanel;
    this.checkOkPanel = checkOkPanel;
    this.diagnosisProgress = diagnosisProgress;
    this.guideContainer = guideContainer;
    this.guideImg1 = guideImg1;
    this.guideImg1b = guideImg1b;
    this.guideImg2 = guideImg2;
    this.guideImg3 = guideImg3;
    this.guideImg4 = guideImg4;
    this.imagesPager = imagesPager;
    this.imagesPagerContainer = imagesPagerContainer;
    this.step1Panel = step1Panel;
    this.step1bisPanel = step1bisPanel;
    this.step2Panel = step2Panel;
    this.toolbar = toolbar;
    this.txtErrorCode = txtErrorCode;
    this.txtErrorMessage = txtErrorMessage;
    this.txtOKMessage = txtOKMessage;
    this.txtOkScreenTitle = txtOkScreenTitle;
    this.txtPairMsg1 = txtPairMsg1;
    this.txtPairTitle1 = txtPairTitle1;
    this.txtProcMsg1 = txtProcMsg1;
    this.txtProgressMessage = txtProgressMessage;
    this.txtProgressTitle = txtProgressTitle;
    this.zoomContainer = zoomContainer;
    this.zoomImage = zoomImage;
  }

  /**
   * This narrows the interface's View return type to FrameLayout, so callers get the root as a
   * FrameLayout without a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * This inflates with no parent, so the root gets no layout params derived from a parent, and the
   * caller must add it to a hierarchy itself.
   */
  @NonNull
  public static BfdInstallWizardLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must be non-null, because it is dereferenced in that case.
   * When attachToParent is false, parent is used only to build the root's layout params during
   * inflation.
   */
  @NonNull
  public static BfdInstallWizardLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // This always passes false here, even when attaching. LayoutInflater returns the parent rather
    // than the layout's own root when it attaches, so bind would otherwise be handed the wrong
    // view.
    View root = inflater.inflate(R.layout.bfd_install_wizard_layout, parent, false);
    // The root is added here only after inflation, so the returned view is still the layout root.
    // That root is what bind casts to FrameLayout.
    if (attachToParent) {
      parent.addView(root);
    }
    // The binding is built from the view just inflated. A missing or mistyped child therefore
    // surfaces here as an exception, not later when the field is used.
    return bind(root);
  }

  /**
   * This can also wrap a view inflated elsewhere. The view must be a FrameLayout, and it must
   * contain every id looked up below, or this method throws.
   */
  @NonNull
  public static BfdInstallWizardLayoutBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with its id left in "id".
    int id;
    // Every lookup sits inside this labeled block. A failed lookup breaks out to the code after
    // the block, while full success returns from within it, so that code runs only on failure.
    missingId: {
      // Each id is written to the shared variable before its lookup. After a break, id holds
      // exactly the id that was not found, which the error message then names.
      id = R.id.btAbort0;
      // findChildViewById searches the views beneath rootView and returns its result as the
      // declared type without a check. A view found under this id but of another class raises a
      // ClassCastException at this assignment.
      Button btAbort0 = ViewBindings.findChildViewById(rootView, id);
      // This stops at the first missing view. If, for example, both btAbortPairing and zoomImage
      // were absent, only btAbortPairing would be reported, because it is checked earlier.
      if (btAbort0 == null) {
        break missingId;
      }

      id = R.id.btAbortPairing;
      Button btAbortPairing = ViewBindings.findChildViewById(rootView, id);
      if (btAbortPairing == null) {
        break missingId;
      }

      id = R.id.btAbortPairing3;
      Button btAbortPairing3 = ViewBindings.findChildViewById(rootView, id);
      if (btAbortPairing3 == null) {
        break missingId;
      }

      id = R.id.btCallCustomerNumber;
      Button btCallCustomerNumber = ViewBindings.findChildViewById(rootView, id);
      if (btCallCustomerNumber == null) {
        break missingId;
      }

      id = R.id.btCallCustomerNumber2;
      Button btCallCustomerNumber2 = ViewBindings.findChildViewById(rootView, id);
      if (btCallCustomerNumber2 == null) {
        break missingId;
      }

      id = R.id.btCloseZoom;
      Button btCloseZoom = ViewBindings.findChildViewById(rootView, id);
      if (btCloseZoom == null) {
        break missingId;
      }

      id = R.id.btPairBack;
      Button btPairBack = ViewBindings.findChildViewById(rootView, id);
      if (btPairBack == null) {
        break missingId;
      }

      id = R.id.btProceed1;
      Button btProceed1 = ViewBindings.findChildViewById(rootView, id);
      if (btProceed1 == null) {
        break missingId;
      }

      id = R.id.btProceed1b;
      Button btProceed1b = ViewBindings.findChildViewById(rootView, id);
      if (btProceed1b == null) {
        break missingId;
      }

      id = R.id.btProceed1c;
      Button btProceed1c = ViewBindings.findChildViewById(rootView, id);
      if (btProceed1c == null) {
        break missingId;
      }

      id = R.id.btProceed3;
      Button btProceed3 = ViewBindings.findChildViewById(rootView, id);
      if (btProceed3 == null) {
        break missingId;
      }

      id = R.id.btTryAgain;
      Button btTryAgain = ViewBindings.findChildViewById(rootView, id);
      if (btTryAgain == null) {
        break missingId;
      }

      id = R.id.btTryAgain2;
      Button btTryAgain2 = ViewBindings.findChildViewById(rootView, id);
      if (btTryAgain2 == null) {
        break missingId;
      }

      id = R.id.checkFailedPanel;
      LinearLayout checkFailedPanel = ViewBindings.findChildViewById(rootView, id);
      if (checkFailedPanel == null) {
        break missingId;
      }

      id = R.id.checkOkPanel;
      LinearLayout checkOkPanel = ViewBindings.findChildViewById(rootView, id);
      if (checkOkPanel == null) {
        break missingId;
      }

      id = R.id.diagnosisProgress;
      ProgressBar diagnosisProgress = ViewBindings.findChildViewById(rootView, id);
      if (diagnosisProgress == null) {
        break missingId;
      }

      // The ViewFlipper and the ImageViews that follow are looked up independently under rootView.
      // This code does not check whether those images sit inside the flipper.
      id = R.id.guideContainer;
      ViewFlipper guideContainer = ViewBindings.findChildViewById(rootView, id);
      if (guideContainer == null) {
        break missingId;
      }

      id = R.id.guideImg1;
      ImageView guideImg1 = ViewBindings.findChildViewById(rootView, id);
      if (guideImg1 == null) {
        break missingId;
      }

      id = R.id.guideImg1b;
      ImageView guideImg1b = ViewBindings.findChildViewById(rootView, id);
      if (guideImg1b == null) {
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

      id = R.id.imagesPager;
      ViewPager imagesPager = ViewBindings.findChildViewById(rootView, id);
      if (imagesPager == null) {
        break missingId;
      }

      id = R.id.imagesPagerContainer;
      FrameLayout imagesPagerContainer = ViewBindings.findChildViewById(rootView, id);
      if (imagesPagerContainer == null) {
        break missingId;
      }

      id = R.id.step1Panel;
      LinearLayout step1Panel = ViewBindings.findChildViewById(rootView, id);
      if (step1Panel == null) {
        break missingId;
      }

      id = R.id.step1bisPanel;
      LinearLayout step1bisPanel = ViewBindings.findChildViewById(rootView, id);
      if (step1bisPanel == null) {
        break missingId;
      }

      id = R.id.step2Panel;
      LinearLayout step2Panel = ViewBindings.findChildViewById(rootView, id);
      if (step2Panel == null) {
        break missingId;
      }

      // This view's class comes from the app framework module, so the layout has to declare this
      // id with that same class for the typed assignment to succeed.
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

      id = R.id.txtErrorMessage;
      TextView txtErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtErrorMessage == null) {
        break missingId;
      }

      id = R.id.txtOKMessage;
      TextView txtOKMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtOKMessage == null) {
        break missingId;
      }

      id = R.id.txtOkScreenTitle;
      TextView txtOkScreenTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtOkScreenTitle == null) {
        break missingId;
      }

      id = R.id.txtPairMsg1;
      TextView txtPairMsg1 = ViewBindings.findChildViewById(rootView, id);
      if (txtPairMsg1 == null) {
        break missingId;
      }

      id = R.id.txtPairTitle1;
      TextView txtPairTitle1 = ViewBindings.findChildViewById(rootView, id);
      if (txtPairTitle1 == null) {
        break missingId;
      }

      id = R.id.txtProcMsg1;
      TextView txtProcMsg1 = ViewBindings.findChildViewById(rootView, id);
      if (txtProcMsg1 == null) {
        break missingId;
      }

      id = R.id.txtProgressMessage;
      TextView txtProgressMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtProgressMessage == null) {
        break missingId;
      }

      id = R.id.txtProgressTitle;
      TextView txtProgressTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtProgressTitle == null) {
        break missingId;
      }

      id = R.id.zoomContainer;
      FrameLayout zoomContainer = ViewBindings.findChildViewById(rootView, id);
      if (zoomContainer == null) {
        break missingId;
      }

      id = R.id.zoomImage;
      PhotoView zoomImage = ViewBindings.findChildViewById(rootView, id);
      if (zoomImage == null) {
        break missingId;
      }

      // This cast runs only after all 39 lookups pass. A root that is not a FrameLayout therefore
      // throws a ClassCastException here rather than a missing-view error.
      return new BfdInstallWizardLayoutBinding((FrameLayout) rootView, btAbort0, btAbortPairing,
          btAbortPairing3, btCallCustomerNumber, btCallCustomerNumber2, btCloseZoom, btPairBack,
          btProceed1, btProceed1b, btProceed1c, btProceed3, btTryAgain, btTryAgain2, checkFailedPanel,
          checkOkPanel, diagnosisProgress, guideContainer, guideImg1, guideImg1b, guideImg2,
          guideImg3, guideImg4, imagesPager, imagesPagerContainer, step1Panel, step1bisPanel,
          step2Panel, toolbar, txtErrorCode, txtErrorMessage, txtOKMessage, txtOkScreenTitle,
          txtPairMsg1, txtPairTitle1, txtProcMsg1, txtProgressMessage, txtProgressTitle, zoomContainer,
          zoomImage);
    }
    // This is reached only through a break, so id is the first missing id. getResourceName turns
    // it into a name of the form package:id/btAbort0. If the id is unknown to these resources, it
    // throws Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is thrown to report a required view that the layout does not contain.
    // The message carries the resource name, not the numeric id, so the missing view can be found
    // in the layout by name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
