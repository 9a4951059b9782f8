/*
 * Binds the OBD device fragment layout to typed references for its thirty-five child views. These
 * are buttons, dividers, five lb text views that share suffixes with five txt text views, five
 * numbered slots each holding a panel, a name text and an edit button, and a toolbar. The inflate
 * overloads produce the view tree from the layout resource and pass its root to bind. bind
 * resolves the children in a fixed order and only then calls the private constructor, so a caller
 * either gets a binding with every field set or an exception naming the first absent view. getRoot
 * returns the LinearLayout root for the caller to display.
 */
package com.tordefen.mobile.devicemodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.devicemodule.R;

public final class FragmentDeviceObdBinding implements ViewBinding {
  /**
   * Private and reached only through getRoot; bind casts the root it is given to LinearLayout, so
   * the layout's top element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btAddNewPhone;

  @NonNull
  public final Button btClearBondingTable;

  @NonNull
  public final Button btDiscovery;

  /**
   * btEditPhone1 to btEditPhone5 line up by number with phonePanel1 to phonePanel5 and
   * txtPhoneName1 to txtPhoneName5; they are separate fields, not an array, so code that walks the
   * five slots has to map a slot number to the matching field itself.
   */
  @NonNull
  public final Button btEditPhone1;

  @NonNull
  public final Button btEditPhone2;

  @NonNull
  public final Button btEditPhone3;

  @NonNull
  public final Button btEditPhone4;

  @NonNull
  public final Button btEditPhone5;

  /**
   * The dividers are typed as plain View, so the layout may use any view class for them without a
   * cast failure in bind.
   */
  @NonNull
  public final View divider1;

  @NonNull
  public final View divider1b;

  @NonNull
  public final View divider2;

  @NonNull
  public final View divider2b;

  @NonNull
  public final View divider3;

  @NonNull
  public final TextView lbERVersion;

  @NonNull
  public final TextView lbMacAddress;

  @NonNull
  public final TextView lbSN;

  @NonNull
  public final TextView lbVIN;

  @NonNull
  public final TextView lbVersion;

  @NonNull
  public final LinearLayout phonePanel1;

  @NonNull
  public final LinearLayout phonePanel2;

  @NonNull
  public final LinearLayout phonePanel3;

  @NonNull
  public final LinearLayout phonePanel4;

  @NonNull
  public final LinearLayout phonePanel5;

  /**
   * Typed as the AndroidX appcompat Toolbar; findChildViewById is generic, so its assignment in
   * bind casts, and a layout using the framework android.widget.Toolbar would fail there with
   * ClassCastException.
   */
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView txtERVersion;

  @NonNull
  public final TextView txtMacAddress;

  @NonNull
  public final TextView txtPhoneName1;

  @NonNull
  public final TextView txtPhoneName2;

  @NonNull
  public final TextView txtPhoneName3;

  @NonNull
  public final TextView txtPhoneName4;

  @NonNull
  public final TextView txtPhoneName5;

  @NonNull
  public final TextView txtSN;

  @NonNull
  public final TextView txtVIN;

  @NonNull
  public final TextView txtVersion;

  @NonNull
  public final TextView txtbondingIntro;

  /**
   * Private so bind is the only caller; with thirty-six parameters mostly of the same few types,
   * swapping two of one type would still compile, so the order here and in the call at the end of
   * bind must stay aligned.
   */
  private FragmentDeviceObdBinding(@NonNull LinearLayout rootView, @NonNull Button btAddNewPhone,
      @NonNull Button btClearBondingTable, @NonNull Button btDiscovery,
      @NonNull Button btEditPhone1, @NonNull Button btEditPhone2, @NonNull Button btEditPhone3,
      @NonNull Button btEditPhone4, @NonNull Button btEditPhone5, @NonNull View divider1,
      @NonNull View divider1b, @NonNull View divider2, @NonNull View divider2b,
      @NonNull View divider3, @NonNull TextView lbERVersion, @NonNull TextView lbMacAddress,
      @NonNull TextView lbSN, @NonNull TextView lbVIN, @NonNull TextView lbVersion,
      @NonNull LinearLayout phonePanel1, @NonNull LinearLayout phonePanel2,
      @NonNull LinearLayout phonePanel3, @NonNull LinearLayout phonePanel4,
      @NonNull LinearLayout phonePanel5, @NonNull Toolbar toolbar, @NonNull TextView txtERVersion,
      @NonNull TextView txtMacAddress, @NonNull TextView txtPhoneName1,
      @NonNull TextView txtPhoneName2, @NonNull TextView txtPhoneName3,
      @NonNull TextView txtPhoneName4, @NonNull TextView txtPhoneName5, @NonNull TextView txtSN,
      @NonNull TextView txtVIN, @NonNull TextView txtVersion, @NonNull TextView txtbondingIntro) {
    this.rootView = rootView;
    this.btAddNewPhone = btAddNewPhone;
    this.btClearBondingTable = btClearBondingTable;
    this.btDiscovery = btDiscovery;
    this.btEditPhone1 = btEditPhone1;
    this.btEditPhone2 = btEditPhone2;
    this.btEditPhone3 = btEditPhone3;
    this.btEditPhone4 = btEditPhone4;
    this.btEditPhone5 = btEditPhone5;
    this.divider1 = divider1;
    this.divider1b = divider1b;
    this.divider2 = divider2;
    this.divider2b = divider2b;
    this.divider3 = divider3;
    this.lbERVersion = lbERVersion;
    this.lbMacAddress = lbMacAddress;
    this.lbSN = lbSN;
    this.lbVIN = lbVIN;
    this.lbVersion = lbVersion;
    this.phonePanel1 = phonePanel1;
    this.phonePanel2 = phonePanel2;
    this.phonePanel3 = phonePanel3;
    this.phonePanel4 = phonePanel4;
    this.phonePanel5 = phonePanel5;
    this.toolbar = toolbar;
    this.txtERVersion = txtERVersion;
    this.txtMacAddress = txtMacAddress;
    this.txtPhoneName1 = txtPhoneName1;
    this.txtPhoneName2 = txtPhoneName2;
    this.txtPhoneName3 = txtPhoneName3;
    this.txtPhoneName4 = txtPhoneName4;
    this.txtPhoneName5 = txtPhoneName5;
    this.txtSN = txtSN;
    this.txtVIN = txtVIN;
    this.txtVersion = txtVersion;
    this.txtbondingIntro = txtbondingIntro;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the view bind received, already cast to LinearLayout.
    return rootView;
  }

  @NonNull
  public static FragmentDeviceObdBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no parent-derived layout params and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDeviceObdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build layout params; attaching is done below because attachToRoot
    // true would make the inflater return the parent, and bind needs the fragment's own root.
    View root = inflater.inflate(R.layout.fragment_device_obd, parent, false);
    // A true attachToParent needs a non-null parent, otherwise addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDeviceObdBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first one missing is reported by its id.
    int id;
    // Each lookup stores its id before searching, so a break leaves id holding the failing id; if
    // btEditPhone3 is absent, the five lookups before it succeed, the sixth breaks, and the
    // message names btEditPhone3.
    missingId: {
      id = R.id.btAddNewPhone;
      Button btAddNewPhone = ViewBindings.findChildViewById(rootView, id);
      if (btAddNewPhone == null) {
        break missingId;
      }

      id = R.id.btClearBondingTable;
      Button btClearBondingTable = ViewBindings.findChildViewById(rootView, id);
      if (btClearBondingTable == null) {
        break missingId;
      }

      id = R.id.btDiscovery;
      Button btDiscovery = ViewBindings.findChildViewById(rootView, id);
      if (btDiscovery == null) {
        break missingId;
      }

      id = R.id.btEditPhone1;
      Button btEditPhone1 = ViewBindings.findChildViewById(rootView, id);
      if (btEditPhone1 == null) {
        break missingId;
      }

      id = R.id.btEditPhone2;
      Button btEditPhone2 = ViewBindings.findChildViewById(rootView, id);
      if (btEditPhone2 == null) {
        break missingId;
      }

      id = R.id.btEditPhone3;
      Button btEditPhone3 = ViewBindings.findChildViewById(rootView, id);
      if (btEditPhone3 == null) {
        break missingId;
      }

      id = R.id.btEditPhone4;
      Button btEditPhone4 = ViewBindings.findChildViewById(rootView, id);
      if (btEditPhone4 == null) {
        break missingId;
      }

      id = R.id.btEditPhone5;
      Button btEditPhone5 = ViewBindings.findChildViewById(rootView, id);
      if (btEditPhone5 == null) {
        break missingId;
      }

      // A View target matches whatever class the divider is declared as in the layout, so these
      // lookups can fail only when the id is absent.
      id = R.id.divider1;
      View divider1 = ViewBindings.findChildViewById(rootView, id);
      if (divider1 == null) {
        break missingId;
      }

      id = R.id.divider1b;
      View divider1b = ViewBindings.findChildViewById(rootView, id);
      if (divider1b == null) {
        break missingId;
      }

      id = R.id.divider2;
      View divider2 = ViewBindings.findChildViewById(rootView, id);
      if (divider2 == null) {
        break missingId;
      }

      id = R.id.divider2b;
      View divider2b = ViewBindings.findChildViewById(rootView, id);
      if (divider2b == null) {
        break missingId;
      }

      id = R.id.divider3;
      View divider3 = ViewBindings.findChildViewById(rootView, id);
      if (divider3 == null) {
        break missingId;
      }

      id = R.id.lbERVersion;
      TextView lbERVersion = ViewBindings.findChildViewById(rootView, id);
      if (lbERVersion == null) {
        break missingId;
      }

      id = R.id.lbMacAddress;
      TextView lbMacAddress = ViewBindings.findChildViewById(rootView, id);
      if (lbMacAddress == null) {
        break missingId;
      }

      id = R.id.lbSN;
      TextView lbSN = ViewBindings.findChildViewById(rootView, id);
      if (lbSN == null) {
        break missingId;
      }

      id = R.id.lbVIN;
      TextView lbVIN = ViewBindings.findChildViewById(rootView, id);
      if (lbVIN == null) {
        break missingId;
      }

      id = R.id.lbVersion;
      TextView lbVersion = ViewBindings.findChildViewById(rootView, id);
      if (lbVersion == null) {
        break missingId;
      }

      // Each of the five panels is required like every other child, so a layout with fewer than
      // five phone slots fails here rather than leaving fields null.
      id = R.id.phonePanel1;
      LinearLayout phonePanel1 = ViewBindings.findChildViewById(rootView, id);
      if (phonePanel1 == null) {
        break missingId;
      }

      id = R.id.phonePanel2;
      LinearLayout phonePanel2 = ViewBindings.findChildViewById(rootView, id);
      if (phonePanel2 == null) {
        break missingId;
      }

      id = R.id.phonePanel3;
      LinearLayout phonePanel3 = ViewBindings.findChildViewById(rootView, id);
      if (phonePanel3 == null) {
        break missingId;
      }

      id = R.id.phonePanel4;
      LinearLayout phonePanel4 = ViewBindings.findChildViewById(rootView, id);
      if (phonePanel4 == null) {
        break missingId;
      }

      id = R.id.phonePanel5;
      LinearLayout phonePanel5 = ViewBindings.findChildViewById(rootView, id);
      if (phonePanel5 == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // This assignment is where a toolbar of a class other than the AndroidX Toolbar would throw
      // ClassCastException, before the null check is reached.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.txtERVersion;
      TextView txtERVersion = ViewBindings.findChildViewById(rootView, id);
      if (txtERVersion == null) {
        break missingId;
      }

      id = R.id.txtMacAddress;
      TextView txtMacAddress = ViewBindings.findChildViewById(rootView, id);
      if (txtMacAddress == null) {
        break missingId;
      }

      id = R.id.txtPhoneName1;
      TextView txtPhoneName1 = ViewBindings.findChildViewById(rootView, id);
      if (txtPhoneName1 == null) {
        break missingId;
      }

      id = R.id.txtPhoneName2;
      TextView txtPhoneName2 = ViewBindings.findChildViewById(rootView, id);
      if (txtPhoneName2 == null) {
        break missingId;
      }

      id = R.id.txtPhoneName3;
      TextView txtPhoneName3 = ViewBindings.findChildViewById(rootView, id);
      if (txtPhoneName3 == null) {
        break missingId;
      }

      id = R.id.txtPhoneName4;
      TextView txtPhoneName4 = ViewBindings.findChildViewById(rootView, id);
      if (txtPhoneName4 == null) {
        break missingId;
      }

      id = R.id.txtPhoneName5;
      TextView txtPhoneName5 = ViewBindings.findChildViewById(rootView, id);
      if (txtPhoneName5 == null) {
        break missingId;
      }

      id = R.id.txtSN;
      TextView txtSN = ViewBindings.findChildViewById(rootView, id);
      if (txtSN == null) {
        break missingId;
      }

      id = R.id.txtVIN;
      TextView txtVIN = ViewBindings.findChildViewById(rootView, id);
      if (txtVIN == null) {
        break missingId;
      }

      id = R.id.txtVersion;
      TextView txtVersion = ViewBindings.findChildViewById(rootView, id);
      if (txtVersion == null) {
        break missingId;
      }

      // Last of the thirty-five lookups; getting past it means every child was found.
      id = R.id.txtbondingIntro;
      TextView txtbondingIntro = ViewBindings.findChildViewById(rootView, id);
      if (txtbondingIntro == null) {
        break missingId;
      }

      // The arguments follow the constructor's parameter order; the cast of rootView is the only
      // check left and throws ClassCastException if the root is not a LinearLayout.
      return new FragmentDeviceObdBinding((LinearLayout) rootView, btAddNewPhone,
          btClearBondingTable, btDiscovery, btEditPhone1, btEditPhone2, btEditPhone3, btEditPhone4,
          btEditPhone5, divider1, divider1b, divider2, divider2b, divider3, lbERVersion, lbMacAddress,
          lbSN, lbVIN, lbVersion, phonePanel1, phonePanel2, phonePanel3, phonePanel4, phonePanel5,
          toolbar, txtERVersion, txtMacAddress, txtPhoneName1, txtPhoneName2, txtPhoneName3,
          txtPhoneName4, txtPhoneName5, txtSN, txtVIN, txtVersion, txtbondingIntro);
    }
    // Reached only through a break, with id set to the first child that was not found;
    // getResourceName gives its package-qualified name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
