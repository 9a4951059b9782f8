/*
 * Builds a typed holder for the main settings screen, whose root is a ScrollView. It holds 24
 * required views: plain containers and text views, five switch views, and four included items.
 * Each included item is exposed as its own nested SettingItemBinding rather than as a View. The
 * inflate overloads build the tree from the fragment_main layout and pass it to bind. bind looks
 * up each view in a fixed order, wraps the included items as it goes, and builds the holder only
 * when every lookup succeeds. Otherwise it throws a NullPointerException naming the first ID that
 * could not be found.
 */
package com.tordefen.mobile.settingsmodule.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordefen.mobile.appframework.ui.VodafoneSwitch;
import com.tordefen.mobile.settingsmodule.R;

public final class FragmentMainBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView appVersion;

  @NonNull
  public final LinearLayout contractsList;

  /**
   * A nested binding over the included item's view. Callers reach that item's children through its
   * fields, not through this class.
   */
  @NonNull
  public final SettingItemBinding dateItem;

  @NonNull
  public final SettingItemBinding distanceAndSpeedItem;

  @NonNull
  public final LinearLayout googleTerms;

  @NonNull
  public final TextView googleTermsIcon;

  @NonNull
  public final LinearLayout gpsContainer;

  @NonNull
  public final SettingItemBinding languageItem;

  @NonNull
  public final LinearLayout mycobraTerms;

  /**
   * One of five switch fields: nogps, notifications, passcode, snaptoroads and wifionly. Each is
   * found by ID like the other views.
   */
  @NonNull
  public final VodafoneSwitch nogpsSwitch;

  @NonNull
  public final VodafoneSwitch notificationsSwitch;

  @NonNull
  public final VodafoneSwitch passcodeSwitch;

  @NonNull
  public final LinearLayout privacy;

  @NonNull
  public final TextView privacyIcon;

  @NonNull
  public final TextView privacyTitle;

  @NonNull
  public final LinearLayout settingLayout;

  @NonNull
  public final LinearLayout settingsList;

  @NonNull
  public final LinearLayout snapToRoadsContainer;

  @NonNull
  public final VodafoneSwitch snaptoroadsSwitch;

  @NonNull
  public final TextView termsIcon;

  @NonNull
  public final SettingItemBinding timeItem;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout wifiContainer;

  @NonNull
  public final VodafoneSwitch wifionlySwitch;

  /**
   * Parameters follow the same alphabetical field order as the lookups in bind. Swapping two
   * parameters of the same type would still compile but bind the wrong views.
   */
  private FragmentMainBinding(@NonNull ScrollView rootView, @NonNull TextView appVersion,
      @NonNull LinearLayout contractsList, @NonNull SettingItemBinding dateItem,
      @NonNull SettingItemBinding distanceAndSpeedItem, @NonNull LinearLayout googleTerms,
      @NonNull TextView googleTermsIcon, @NonNull LinearLayout gpsContainer,
      @NonNull SettingItemBinding languageItem, @NonNull LinearLayout mycobraTerms,
      @NonNull VodafoneSwitch nogpsSwitch, @NonNull VodafoneSwitch notificationsSwitch,
      @NonNull VodafoneSwitch passcodeSwitch, @NonNull LinearLayout privacy,
      @NonNull TextView privacyIcon, @NonNull TextView privacyTitle,
      @NonNull LinearLayout settingLayout, @NonNull LinearLayout settingsList,
      @NonNull LinearLayout snapToRoadsContainer, @NonNull VodafoneSwitch snaptoroadsSwitch,
      @NonNull TextView termsIcon, @NonNull SettingItemBinding timeItem, @NonNull TextView title,
      @NonNull LinearLayout wifiContainer, @NonNull VodafoneSwitch wifionlySwitch) {
    this.rootView = rootView;
    this.appVersion = appVersion;
    this.contractsList = contractsList;
    this.dateItem = dateItem;
    this.distanceAndSpeedItem = distanceAndSpeedItem;
    this.googleTerms = googleTerms;
    this.googleTermsIcon = googleTermsIcon;
    this.gpsContainer = gpsContainer;
    this.languageItem = languageItem;
    this.mycobraTerms = mycobraTerms;
    this.nogpsSwitch = nogpsSwitch;
    this.notificationsSwitch = notificationsSwitch;
    this.passcodeSwitch = passcodeSwitch;
    this.privacy = privacy;
    this.privacyIcon = privacyIcon;
    this.privacyTitle = privacyTitle;
    this.settingLayout = settingLayout;
    this.settingsList = settingsList;
    this.snapToRoadsContainer = snapToRoadsContainer;
    this.snaptoroadsSwitch = snaptoroadsSwitch;
    this.termsIcon = termsIcon;
    this.timeItem = timeItem;
    this.title = title;
    this.wifiContainer = wifiContainer;
    this.wifionlySwitch = wifionlySwitch;
  }

  /**
   * Returns the ScrollView itself, not the settingLayout or settingsList containers inside it.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters; the view is added to it solely when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_main, parent, false);
    // Needs a non-null parent whenever this flag is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // Lookups run in alphabetical order of field name, and the first null result ends the block.
      // Example: if title and wifiContainer are both absent, the message names title, since
      // wifiContainer is never searched.
      id = R.id.app_version;
      TextView appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        break missingId;
      }

      id = R.id.contracts_list;
      LinearLayout contractsList = ViewBindings.findChildViewById(rootView, id);
      if (contractsList == null) {
        break missingId;
      }

      id = R.id.date_item;
      // Looked up as a plain View, because its children are reached through the nested binding
      // below.
      View dateItem = ViewBindings.findChildViewById(rootView, id);
      if (dateItem == null) {
        break missingId;
      }
      // Wrapping happens right after the lookup succeeds. The null check above ensures
      // SettingItemBinding.bind never receives null.
      SettingItemBinding binding_dateItem = SettingItemBinding.bind(dateItem);

      id = R.id.distance_and_speed_item;
      View distanceAndSpeedItem = ViewBindings.findChildViewById(rootView, id);
      if (distanceAndSpeedItem == null) {
        break missingId;
      }
      // Same pattern as dateItem: the found view becomes a nested binding, and the raw View is
      // discarded.
      SettingItemBinding binding_distanceAndSpeedItem = SettingItemBinding.bind(distanceAndSpeedItem);

      id = R.id.google_terms;
      LinearLayout googleTerms = ViewBindings.findChildViewById(rootView, id);
      if (googleTerms == null) {
        break missingId;
      }

      id = R.id.google_terms_icon;
      TextView googleTermsIcon = ViewBindings.findChildViewById(rootView, id);
      if (googleTermsIcon == null) {
        break missingId;
      }

      id = R.id.gpsContainer;
      LinearLayout gpsContainer = ViewBindings.findChildViewById(rootView, id);
      if (gpsContainer == null) {
        break missingId;
      }

      id = R.id.language_item;
      View languageItem = ViewBindings.findChildViewById(rootView, id);
      if (languageItem == null) {
        break missingId;
      }
      // The third of four included items wrapped this way; timeItem follows later in the order.
      SettingItemBinding binding_languageItem = SettingItemBinding.bind(languageItem);

      id = R.id.mycobra_terms;
      LinearLayout mycobraTerms = ViewBindings.findChildViewById(rootView, id);
      if (mycobraTerms == null) {
        break missingId;
      }

      id = R.id.nogps_switch;
      VodafoneSwitch nogpsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (nogpsSwitch == null) {
        break missingId;
      }

      id = R.id.notifications_switch;
      VodafoneSwitch notificationsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (notificationsSwitch == null) {
        break missingId;
      }

      id = R.id.passcode_switch;
      VodafoneSwitch passcodeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (passcodeSwitch == null) {
        break missingId;
      }

      id = R.id.privacy;
      LinearLayout privacy = ViewBindings.findChildViewById(rootView, id);
      if (privacy == null) {
        break missingId;
      }

      id = R.id.privacy_icon;
      TextView privacyIcon = ViewBindings.findChildViewById(rootView, id);
      if (privacyIcon == null) {
        break missingId;
      }

      id = R.id.privacy_title;
      TextView privacyTitle = ViewBindings.findChildViewById(rootView, id);
      if (privacyTitle == null) {
        break missingId;
      }

      id = R.id.setting_layout;
      LinearLayout settingLayout = ViewBindings.findChildViewById(rootView, id);
      if (settingLayout == null) {
        break missingId;
      }

      id = R.id.settings_list;
      LinearLayout settingsList = ViewBindings.findChildViewById(rootView, id);
      if (settingsList == null) {
        break missingId;
      }

      // This container sits in the lookup order between settingsList and the snaptoroads switch,
      // so its ID is reported if both it and the switch are missing.
      id = R.id.snapToRoadsContainer;
      LinearLayout snapToRoadsContainer = ViewBindings.findChildViewById(rootView, id);
      if (snapToRoadsContainer == null) {
        break missingId;
      }

      id = R.id.snaptoroads_switch;
      VodafoneSwitch snaptoroadsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (snaptoroadsSwitch == null) {
        break missingId;
      }

      id = R.id.terms_icon;
      TextView termsIcon = ViewBindings.findChildViewById(rootView, id);
      if (termsIcon == null) {
        break missingId;
      }

      id = R.id.time_item;
      View timeItem = ViewBindings.findChildViewById(rootView, id);
      if (timeItem == null) {
        break missingId;
      }
      // The last included item. All four nested bindings now exist, though the remaining lookups
      // can still abort the whole bind.
      SettingItemBinding binding_timeItem = SettingItemBinding.bind(timeItem);

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.wifiContainer;
      LinearLayout wifiContainer = ViewBindings.findChildViewById(rootView, id);
      if (wifiContainer == null) {
        break missingId;
      }

      id = R.id.wifionly_switch;
      VodafoneSwitch wifionlySwitch = ViewBindings.findChildViewById(rootView, id);
      if (wifionlySwitch == null) {
        break missingId;
      }

      // The root is cast to ScrollView only here, after all 24 lookups succeed. A root of another
      // type therefore fails with ClassCastException rather than the missing-view exception.
      return new FragmentMainBinding((ScrollView) rootView, appVersion, contractsList,
          binding_dateItem, binding_distanceAndSpeedItem, googleTerms, googleTermsIcon, gpsContainer,
          binding_languageItem, mycobraTerms, nogpsSwitch, notificationsSwitch, passcodeSwitch,
          privacy, privacyIcon, privacyTitle, settingLayout, settingsList, snapToRoadsContainer,
          snaptoroadsSwitch, termsIcon, binding_timeItem, title, wifiContainer, wifionlySwitch);
    }
    // Only a break reaches this point, when id holds the ID whose lookup returned null. Resolving
    // it gives a readable name such as "...:id/passcode_switch".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
