/*
 * Wraps an inflated pairing-procedure layout and exposes its 38 child views as typed, non-null
 * fields, so callers avoid repeated findViewById calls. Both inflate overloads inflate the layout
 * resource, optionally attach the root to a parent, and then hand the root to bind. bind looks up
 * every required child by ID in a fixed order, and only after all are found does it call the
 * private constructor. If any view is absent, no binding is returned and a NullPointerException
 * names the first missing ID.
 */
package com.tordefen.mobile.obdwizardmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.obdwizardmodule.R;

/**
 * Instances are immutable holders: every field is final and set once in the constructor, and the
 * only way to obtain one is through bind or the inflate overloads that call it.
 */
public final class PairingProcedureLayoutBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; it is the same view object passed to bind, cast to
   * FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Like every public field below, this is non-null for the binding's whole lifetime, because bind
   * throws before construction if any lookup fails.
   */
  @NonNull
  public final Button btAbort0;

  @NonNull
  public final Button btAbortPairing;

  @NonNull
  public final Button btAbortPairing3;

  /**
   * Typed as AppCompatButton rather than Button, so the layout must supply that class (or a
   * subclass) under this ID.
   */
  @NonNull
  public final AppCompatButton btAcceptTerms;

  @NonNull
  public final Button btCallCustomerNumber;

  @NonNull
  public final Button btPairBack;

  @NonNull
  public final Button btProceed1;

  @NonNull
  public final Button btProceed1b;

  @NonNull
  public final Button btProceed3;

  @NonNull
  public final Button btProceed5;

  @NonNull
  public final Button btProceed6;

  @NonNull
  public final Button btRefuseTerms;

  @NonNull
  public final Button btTryAgain;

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

  @NonNull
  public final ImageView guideImg5;

  @NonNull
  public final ImageView guideImg6;

  @NonNull
  public final ImageView ivLogoTerms;

  @NonNull
  public final LinearLayout noBlueToothPanel;

  @NonNull
  public final LinearLayout noGPSPanel;

  /**
   * Filled from the resource ID obd_termsLayout; the Java name is the camel-cased form, so
   * searching the layout XML for obdTermsLayout will not find it.
   */
  @NonNull
  public final FrameLayout obdTermsLayout;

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
  public final TextView txtPairMsg1;

  @NonNull
  public final TextView txtPairTitle1;

  @NonNull
  public final TextView txtProgressMessage;

  /**
   * The only editable field in the binding; all other text fields are plain TextView.
   */
  @NonNull
  public final EditText txtSecurityCode;

  /**
   * Filled from the resource ID txt_terms, whose name differs from this field's.
   */
  @NonNull
  public final TextView txtTerms;

  /**
   * Private so that only bind can construct an instance, which guarantees that every argument has
   * already been checked for null.
   */
  private PairingProcedureLayoutBinding(@NonNull FrameLayout rootView, @NonNull Button btAbort0,
      @NonNull Button btAbortPairing, @NonNull Button btAbortPairing3,
      @NonNull AppCompatButton btAcceptTerms, @NonNull Button btCallCustomerNumber,
      @NonNull Button btPairBack, @NonNull Button btProceed1, @NonNull Button btProceed1b,
      @NonNull Button btProceed3, @NonNull Button btProceed5, @NonNull Button btProceed6,
      @NonNull Button btRefuseTerms, @NonNull Button btTryAgain,
      @NonNull LinearLayout checkFailedPanel, @NonNull LinearLayout checkOkPanel,
      @NonNull ProgressBar diagnosisProgress, @NonNull ViewFlipper guideContainer,
      @NonNull ImageView guideImg1, @NonNull ImageView guideImg1b, @NonNull ImageView guideImg2,
      @NonNull ImageView guideImg3, @NonNull ImageView guideImg4, @NonNull ImageView guideImg5,
      @NonNull ImageView guideImg6, @NonNull ImageView ivLogoTerms,
      @NonNull LinearLayout noBlueToothPanel, @NonNull LinearLayout noGPSPanel,
      @NonNull FrameLayout obdTermsLayout, @NonNull LinearLayout step1Panel,
      @NonNull LinearLayout step1bisPanel, @NonNull LinearLayout step2Panel,
      @NonNull AppToolbar toolbar, @NonNull TextView txtErrorCode, @NonNull TextView txtPairMsg1,
      @NonNull TextView txtPairTitle1, @NonNull TextView txtProgressMessage,
      @NonNull EditText txtSecurityCode, @NonNull TextView txtTerms) {
    this.rootView = rootView;
    this.btAbort0 = btAbort0;
    this.btAbortPairing = btAbortPairing;
    this.btAbortPairing3 = btAbortPairing3;
    this.btAcceptTerms = btAcceptTerms;
    this.btCallCustomerNumber = btCallCustomerNumber;
    this.btPairBack = btPairBack;
    this.btProceed1 = btProceed1;
    this.btProceed1b = btProceed1b;
    this.btProceed3 = btProceed3;
    this.btProceed5 = btProceed5;
    this.btProceed6 = btProceed6;
    this.btRefuseTerms = btRefuseTerms;
    this.btTryAgain = btTryAgain;
    this.checkFailedPanel = checkFailedPanel;
    this.checkOkPanel = checkOkPanel;
    this.diagnosisProgress = diagnosisProgress;
    this.guideContainer = guideContainer;
    this.guideImg1 = guideImg1;
    this.guideImg1b = guideImg1b;
    this.guideImg2 = guideImg2;
    this.guideImg3 = guideImg3;
    this.guideImg4 = guideImg4;
    this.guideImg5 = guideImg5;
    this.guideImg6 = guideImg6;
    this.ivLogoTerms = ivLogoTerms;
    this.noBlueToothPanel = noBlueToothPanel;
    this.noGPSPanel = noGPSPanel;
    this.obdTermsLayout = obdTermsLayout;
    this.step1Panel = step1Panel;
    this.step1bisPanel = step1bisPanel;
    this.step2Panel = step2Panel;
    this.toolbar = toolbar;
    this.txtErrorCode = txtErrorCode;
    this.txtPairMsg1 = txtPairMsg1;
    this.txtPairTitle1 = txtPairTitle1;
    this.txtProgressMessage = txtProgressMessage;
    this.txtSecurityCode = txtSecurityCode;
    this.txtTerms = txtTerms;
  }

  /**
   * Returns the top-level view that was inflated or passed to bind, which is what a caller hands
   * to setContentView or returns from a fragment's view callback.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and does not attach. Without a parent, the root's layout_ attributes
   * have no container to build LayoutParams from, so they are not applied until the view is added
   * somewhere.
   */
  @NonNull
  public static PairingProcedureLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent, when given, lets the inflater build LayoutParams for the root from its layout_
   * attributes; attachToParent decides whether the root is then added to it.
   */
  @NonNull
  public static PairingProcedureLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here, even when attachment is requested, because inflating with
    // attachment returns the parent rather than the new root, and bind needs the root itself.
    View root = inflater.inflate(R.layout.pairing_procedure_layout, parent, false);
    // Adding the view manually keeps the same end result as inflating with attachment. A true flag
    // requires a non-null parent, otherwise the addView call throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Searches rootView's subtree for each child ID in declaration order. The class of each result
   * is taken from the declared local, so a view found under the right ID but with an incompatible
   * class raises ClassCastException at that assignment instead of being reported as missing.
   */
  @NonNull
  public static PairingProcedureLayoutBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block on the first missing view, with id holding that view's ID.
    int id;
    // A break from this labelled block skips the constructor call and lands on the error-reporting
    // code after the block; only a run in which all 38 lookups succeed reaches the return.
    missingId: {
      id = R.id.btAbort0;
      // The lookup covers rootView's descendants, so a duplicate ID elsewhere in the tree can
      // satisfy this check with whichever match the search reaches first.
      Button btAbort0 = ViewBindings.findChildViewById(rootView, id);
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

      id = R.id.btAcceptTerms;
      AppCompatButton btAcceptTerms = ViewBindings.findChildViewById(rootView, id);
      if (btAcceptTerms == null) {
        break missingId;
      }

      id = R.id.btCallCustomerNumber;
      Button btCallCustomerNumber = ViewBindings.findChildViewById(rootView, id);
      if (btCallCustomerNumber == null) {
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

      id = R.id.btProceed3;
      Button btProceed3 = ViewBindings.findChildViewById(rootView, id);
      if (btProceed3 == null) {
        break missingId;
      }

      id = R.id.btProceed5;
      Button btProceed5 = ViewBindings.findChildViewById(rootView, id);
      if (btProceed5 == null) {
        break missingId;
      }

      id = R.id.btProceed6;
      Button btProceed6 = ViewBindings.findChildViewById(rootView, id);
      if (btProceed6 == null) {
        break missingId;
      }

      id = R.id.btRefuseTerms;
      Button btRefuseTerms = ViewBindings.findChildViewById(rootView, id);
      if (btRefuseTerms == null) {
        break missingId;
      }

      id = R.id.btTryAgain;
      Button btTryAgain = ViewBindings.findChildViewById(rootView, id);
      if (btTryAgain == null) {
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

      id = R.id.guideImg5;
      ImageView guideImg5 = ViewBindings.findChildViewById(rootView, id);
      if (guideImg5 == null) {
        break missingId;
      }

      id = R.id.guideImg6;
      ImageView guideImg6 = ViewBindings.findChildViewById(rootView, id);
      if (guideImg6 == null) {
        break missingId;
      }

      id = R.id.ivLogoTerms;
      ImageView ivLogoTerms = ViewBindings.findChildViewById(rootView, id);
      if (ivLogoTerms == null) {
        break missingId;
      }

      id = R.id.noBlueToothPanel;
      LinearLayout noBlueToothPanel = ViewBindings.findChildViewById(rootView, id);
      if (noBlueToothPanel == null) {
        break missingId;
      }

      id = R.id.noGPSPanel;
      LinearLayout noGPSPanel = ViewBindings.findChildViewById(rootView, id);
      if (noGPSPanel == null) {
        break missingId;
      }

      id = R.id.obd_termsLayout;
      FrameLayout obdTermsLayout = ViewBindings.findChildViewById(rootView, id);
      if (obdTermsLayout == null) {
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

      id = R.id.toolbar;
      // AppToolbar comes from the appframework module, so the layout must declare that exact class
      // for this ID.
      AppToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.txtErrorCode;
      TextView txtErrorCode = ViewBindings.findChildViewById(rootView, id);
      if (txtErrorCode == null) {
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

      id = R.id.txtProgressMessage;
      TextView txtProgressMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtProgressMessage == null) {
        break missingId;
      }

      id = R.id.txtSecurityCode;
      EditText txtSecurityCode = ViewBindings.findChildViewById(rootView, id);
      if (txtSecurityCode == null) {
        break missingId;
      }

      id = R.id.txt_terms;
      TextView txtTerms = ViewBindings.findChildViewById(rootView, id);
      if (txtTerms == null) {
        break missingId;
      }

      // Reached only when all 38 locals are non-null. The cast requires the inflated root to be a
      // FrameLayout; another root class would throw ClassCastException here, after every child
      // lookup had already succeeded.
      return new PairingProcedureLayoutBinding((FrameLayout) rootView, btAbort0, btAbortPairing,
          btAbortPairing3, btAcceptTerms, btCallCustomerNumber, btPairBack, btProceed1, btProceed1b,
          btProceed3, btProceed5, btProceed6, btRefuseTerms, btTryAgain, checkFailedPanel,
          checkOkPanel, diagnosisProgress, guideContainer, guideImg1, guideImg1b, guideImg2,
          guideImg3, guideImg4, guideImg5, guideImg6, ivLogoTerms, noBlueToothPanel, noGPSPanel,
          obdTermsLayout, step1Panel, step1bisPanel, step2Panel, toolbar, txtErrorCode,
          txtPairMsg1, txtPairTitle1, txtProgressMessage, txtSecurityCode, txtTerms);
    }
    // Converts the numeric ID left by the failing lookup into its resource name for the message.
    // For example, if btPairBack is absent, id still holds R.id.btPairBack, and the name ends in
    // id/btPairBack, because each earlier lookup overwrote id before its check.
    String missingId = rootView.getResources().getResourceName(id);
    // Fails loudly rather than returning null or a partial binding, so callers can use every field
    // without null checks.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
