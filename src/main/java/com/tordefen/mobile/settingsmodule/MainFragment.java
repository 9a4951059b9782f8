/*
 * Main settings screen. afterViews, run from onViewCreated, fills the switches, the per-contract
 * notification rows and the preference rows from Prefs and the current contract. It also attaches
 * listeners that write changes back to Prefs or to CobraServerLibrary. Row clicks open a
 * SettingFragment overlay in the host activity's mainFrame through setSettingFragment, fading in a
 * darkener view; closeSettingFragment removes the overlay and fades the darkener out. onStart
 * re-reads the passcode and system notification state each time the screen starts, and
 * onActivityResult confirms a passcode saved by the activity that startPasscodeActivity launches.
 */
package com.tordefen.mobile.settingsmodule;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentTransaction;

import com.tordefen.mobile.appframework.AppLocale;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.VodafoneSwitch;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.settingsmodule.databinding.FragmentMainBinding;
import com.tordefen.mobile.shared.logger.Logger;

public class MainFragment extends CobraBaseFragment {

    /**
     * Request code that ties the launch in startPasscodeActivity to the check in onActivityResult;
     * both must use this same value.
     */
    int ACTIVITY_PASSCODE_RESULT_CODE = 10001;

    private FragmentMainBinding binding;

    public MainFragment()
    {
        // Keeps this instance, including the currentFragment field, across configuration changes
        // of the host activity.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = FragmentMainBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The views are gone after this point, so the binding is dropped; onCreateView builds a
        // new one.
        binding = null;
    }

    @Override
    public void onViewCreated(
            @NonNull View view,
            @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        afterViews();
    }


    @Override
    public void onStart()
    {
        super.onStart();
        // Runs on every start, so returning from the passcode screen or the system notification
        // settings refreshes both switches. The passcode listener from fillList is already
        // attached, so if the stored state differs from the switch, setChecked fires it: false
        // clears the stored code and biometric flag, and true launches the passcode screen.
        binding.passcodeSwitch.setChecked(isPinOrBiometricEnabled());
        NotificationManagerCompat mng = NotificationManagerCompat.from(requireContext());
        // This switch mirrors the system-level notification permission for the app, not a stored
        // preference; its click handler only opens the system screen.
        binding.notificationsSwitch.setChecked(mng.areNotificationsEnabled());
    }

    public void afterViews()
    {
        // With no current contract the app is restarted and nothing else on the screen is set up.
        Contract currentContract = getCurrentContract();

        if (currentContract==null)
        {
            restartApp(""+this, "contract null");
            return;
        }

        // Defaults to the string named privacy_title. A non-empty privacy_title_string from the
        // app config overrides it before Utils.getString resolves it.
        String str_privacy_title = "privacy_title";
        if (appConfig().privacy_title_string != null && appConfig().privacy_title_string.length() > 0)
            str_privacy_title = appConfig().privacy_title_string;
        binding.privacyTitle.setText(Utils.getString(str_privacy_title));


        setStyleSwitch(binding.notificationsSwitch);
        setStyleSwitch(binding.passcodeSwitch);
        setStyleSwitch(binding.nogpsSwitch);
        setStyleSwitch(binding.wifionlySwitch);

        applyAppFontToViewGroup(binding.settingsList);

        // Cleared first so that running afterViews again does not duplicate rows. Then one
        // NotificationsListItem is added per contract of the current user, each with its own
        // switch.
        binding.contractsList.removeAllViews();
        for (Contract c : appLib.getServerLib().getUser().getContracts())
        {
            NotificationsListItem item = new NotificationsListItem(getActivity(), c);
            binding.contractsList.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        fillList();

        // The contract is read again after fillList and checked once more, with the same restart
        // on null.
        currentContract = getCurrentContract();

        if (currentContract==null)
        {
            restartApp(""+this, "contract null");
            return;
        }


        // The Wi-Fi-only and GPS notification options exist only when the contract's pinCode has
        // exactly four characters. Otherwise both rows are hidden and no listeners are attached;
        // for example, a null or "12345" pinCode hides them.
        if (currentContract.pinCode ==null || currentContract.pinCode.length()!=4)
        {
            binding.wifiContainer.setVisibility(View.GONE);
            binding.gpsContainer.setVisibility(View.GONE);
        }
        else
        {
            // Uses the per-device key "wifionly_<deviceId>" with default false. The stored value
            // is applied to CobraServerLibrary right away, so the network mode follows the
            // preference each time this screen is built, not only when the switch is toggled.
            boolean wifi_only = Prefs.getAppPrefs().getBoolean("wifionly_" + currentContract.deviceId, false);
            binding.wifionlySwitch.setChecked(wifi_only);
            if (wifi_only) {
                // enable wifi only mode
                CobraServerLibrary.getInstance().setAllowedNetworkMode(CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_WIFI_ONLY);
            }
            else
            {
                CobraServerLibrary.getInstance().setAllowedNetworkMode(CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY);
            }

            String gps_notif_key = "gps_notif_" + currentContract.deviceId;
            boolean wifi_only_gps_notif = Prefs.getAppPrefs().getBoolean(gps_notif_key, false);
            binding.nogpsSwitch.setChecked(wifi_only_gps_notif);

            // The listener is attached after setChecked above, so restoring the saved state does
            // not fire it or write the value back.
            binding.wifionlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Writes under the key from Prefs.getKeyWifiOnly for the current contract,
                    // while the initial state above is read from the inline "wifionly_" + deviceId
                    // key. A toggle also switches the server library's network mode at once.
                    Prefs.getAppPrefs().setBoolean(Prefs.getKeyWifiOnly(getCurrentContract()), isChecked).save();

                    if (isChecked) {
                        // enable wifi only mode
                        CobraServerLibrary.getInstance().setAllowedNetworkMode(CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_WIFI_ONLY);
                    }
                    else
                    {
                        CobraServerLibrary.getInstance().setAllowedNetworkMode(CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY);
                    }
                }
            });

            binding.nogpsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Uses the same per-device key format as gps_notif_key above; the contract is
                    // fetched again at toggle time rather than captured.
                    Prefs.getAppPrefs().setBoolean("gps_notif_" + getCurrentContract().deviceId, isChecked).save();
                }
            });
        }


        // Snap-to-roads is shown only with the MOB_TRIP_REPORT privilege. Its value is one global
        // key, shared by all contracts and defaulting to true.
        if (!getCurrentContract().hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_TRIP_REPORT))
        {
            binding.snapToRoadsContainer.setVisibility(View.GONE);
        }
        else
        {
            setStyleSwitch(binding.snaptoroadsSwitch);
            final boolean snap_to_roads = Prefs.getAppPrefs().getBoolean("SNAP_TO_ROADS2", true);

            binding.snaptoroadsSwitch.setChecked(snap_to_roads);

            binding.snaptoroadsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Prefs.getAppPrefs().setBoolean("SNAP_TO_ROADS2", isChecked).save();
                }
            });
        }

        try {
            // requireActivity throws IllegalStateException when the fragment is detached; that
            // case is caught along with a missing package, and either way the version label is
            // hidden rather than left blank.
            PackageInfo pinfo = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0);
            binding.appVersion.setText("v " +  pinfo.versionName);
        } catch (PackageManager.NameNotFoundException | IllegalStateException e) {
            binding.appVersion.setVisibility(View.GONE);
        }


        binding.termsIcon.setTypeface(appLib.getAppIconsFont());
        binding.privacyIcon.setTypeface(appLib.getAppIconsFont());
        binding.googleTermsIcon.setTypeface(appLib.getAppIconsFont());
    }


    /**
     * Launches the activity class exposed by the module registered as "LoginModule", with the
     * extra fromsettings set to true, for a result under ACTIVITY_PASSCODE_RESULT_CODE. A missing
     * module is logged, a null class launches nothing, and the class-loading exceptions from
     * getActivityClass are logged.
     */
    public void startPasscodeActivity()
    {
        try
        {
            CobraUIModule mod = appLib.getModuleWithName("LoginModule");
            if (mod == null)
            {
                Logger.error("Error loading LoginModule");
            }
            else
            {
                Class klass = mod.getActivityClass();

                if (klass != null)
                {
                    Intent intent = new Intent(getActivity(), klass);
                    intent.putExtra("fromsettings", true);
                    startActivityForResult(intent, ACTIVITY_PASSCODE_RESULT_CODE);
                }
            }
        }
        catch (ClassNotFoundException e)
        {
            Logger.error("MCC",e, "Error");
        }
        catch (java.lang.InstantiationException e) {
            Logger.error("MCC",e, "Error");
        } catch (IllegalAccessException e) {
            Logger.error("MCC",e, "Error");
        }

    }


    /**
     * True if biometric login is on, or if a stored security code is neither null, empty nor "0";
     * for example, seccode "0" with biometric off gives false. Turning the switch off stores "",
     * which this reads as off.
     */
    private boolean isPinOrBiometricEnabled()
    {
        Prefs appPrefs = Prefs.getAppPrefs();
        String seccode = appPrefs.getSeccode();

        // check both pin number and biometric setting
        return appPrefs.isBiometricEnabled() || (seccode!=null && !seccode.isEmpty() && !"0".equals(seccode));
    }

    /**
     * Fills the four value rows from Prefs, then sets the passcode switch and attaches all click
     * handlers. Every row comes from the binding, so this must run while the view exists.
     */
    public void fillList() {

        Prefs aPrefs = Prefs.getAppPrefs();

        String lang = aPrefs.getAppLanguage();
        // With no language saved, the localised "not set" text is shown, and that text is then
        // compared against the locale codes below like any other value.
        if (lang == null)
            lang = getString(R.string.not_set);

        setItemProperties(binding.languageItem.getRoot(), getString(R.string.item_language_title), lang);
        AppLocale[] supported_locales = appLib.getSupportedLocales();
        // The row first shows the raw code, then is overwritten with the label of any supported
        // locale whose code equals it; for example, code "it" with a locale labelled "Italiano"
        // shows "Italiano".
        for (int j = 0; j < supported_locales.length; j++) {
            if (lang.equals(supported_locales[j].getCode())) {
                setItemProperties(binding.languageItem.getRoot(), getString(R.string.item_language_title), supported_locales[j].getLabel());
            }
        }
        // Only the exact value "Km" shows metric units; any other value, including "km", shows
        // miles.
        setItemProperties(binding.distanceAndSpeedItem.getRoot(), getString(R.string.item_distance_and_speed_title),  aPrefs.getDistanceUnits().equals("Km") ? "km, km/h" : "Miles, mph");
        setItemProperties(binding.dateItem.getRoot(),getString(R.string.item_date_title), aPrefs.getDateFormat());
        setItemProperties(binding.timeItem.getRoot(), getString(R.string.item_time_title), aPrefs.getTimeFormat());

        String selectedStatusText = "";

        String enabledNotifications = "";
        String disabledNotifications = "";

        for (Contract  c : appLib.getServerLib().getUser().getContracts())
        {
            String carName = " " + c.asset.model + ",";
            if (c.notificationsActive)
            {
                enabledNotifications += carName;
            }
            else
            {
                disabledNotifications += carName;
            }

        }

        if (!enabledNotifications.isEmpty()) {
            enabledNotifications = enabledNotifications.substring(0, enabledNotifications.length() - 1);
            selectedStatusText = getString(R.string.push_notifications_enabled) + enabledNotifications;

            if (!disabledNotifications.isEmpty())
                selectedStatusText += "\n";
        }

        if (!disabledNotifications.isEmpty()) {
            disabledNotifications = disabledNotifications.substring(0, disabledNotifications.length() -1);
            selectedStatusText += getString(R.string.push_notifications_disabled) + disabledNotifications;

        }


        boolean has_pass_code = isPinOrBiometricEnabled();

        // Set before the listener below is attached, so restoring the stored state here neither
        // launches the passcode screen nor clears the code.
        binding.passcodeSwitch.setChecked(has_pass_code);

        binding.passcodeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    startPasscodeActivity();
                }
                else
                {
                    Logger.debug("Security code disabled");
                    // Clears both the PIN and the biometric flag in one save, so
                    // isPinOrBiometricEnabled reads false afterwards.
                    Prefs.getAppPrefs().setSecurityCode("").setBiometricEnabled(false).save();
                }
            }
        });

        // A click, not a change of checked state, drives this switch; the state it shows is set in
        // onStart.
        binding.notificationsSwitch.setOnClickListener(view -> {
            onNotificationsItemClick();
        });

        binding.languageItem.getRoot().setOnClickListener(view -> {
            languageClick();
        });

        binding.distanceAndSpeedItem.getRoot().setOnClickListener(view -> {
            distanceClick();
        });

        binding.dateItem.getRoot().setOnClickListener(view -> {
            dateClick();
        });

        binding.timeItem.getRoot().setOnClickListener(view -> {
            timeClick();
        });

        binding.mycobraTerms.setOnClickListener(view -> {
            cobraTermsClick();
        });

        binding.privacy.setOnClickListener(view -> {
            cobraPrivacyClick();
        });

        binding.googleTerms.setOnClickListener(view -> {
            googleTermsClick();
        });
    }


    /**
     * The layout must contain TextViews with the ids title, current_value and arrow; findViewById
     * returns null for a missing one, and setText then throws. The value is drawn in the app's
     * primary color and the arrow glyph comes from the icon font.
     */
    public void setItemProperties(LinearLayout layout, String title, String value)
    {
        setViewProperties(R.id.title, layout, title);
        setViewProperties(R.id.current_value, layout, appLib.getAppConfig().getPrimaryColor(), value);
        setIconProperties(R.id.arrow, layout);
    }

    public void setViewProperties(int id, View v, String title)
    {
        TextView mTv = (TextView) v.findViewById(id);
        mTv.setText(title);
    }

    /**
     * Sets the color, then delegates to the three-argument overload, which looks the view up again
     * and sets the text.
     */
    public void setViewProperties(int id, View v, int color, String value)
    {
        TextView mTv = (TextView) v.findViewById(id);
        mTv.setTextColor(color);

        setViewProperties(id, v, value);
    }

    public void setIconProperties(int resId, View view)
    {
        TextView mTv = (TextView) view.findViewById(resId);
        mTv.setTypeface(appLib.getAppIconsFont());
    }


    /**
     * From Android O the platform package extra is used; older versions get "app_package" and
     * "app_uid" extras instead, under the same action.
     */
    public void onNotificationsItemClick()
    {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireActivity().getPackageName());

        } else { //for low level api versions
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", requireActivity().getPackageName());
            intent.putExtra("app_uid", requireActivity().getApplicationInfo().uid);
        }

        startActivity(intent);
    }


    /**
     * The "current_list" argument picks which list SettingFragment shows: 1 language, 2 distance
     * and speed, 3 time, 4 date.
     */
    public void languageClick()
    {
        SettingFragment fragment = new SettingFragment();
        Bundle data = new Bundle();

        data.putInt("current_list", 1);
        fragment.setArguments(data);
        setSettingFragment(fragment);
    }

    public void distanceClick()
    {
        SettingFragment fragment = new SettingFragment();
        Bundle data = new Bundle();

        data.putInt("current_list", 2);
        fragment.setArguments(data);
        setSettingFragment(fragment);
    }

    public void dateClick()
    {
        SettingFragment fragment = new SettingFragment();
        Bundle data = new Bundle();

        // Date uses 4 and time uses 3, which is not the order of the methods here.
        data.putInt("current_list", 4);
        fragment.setArguments(data);
        setSettingFragment(fragment);
    }

    public void timeClick()
    {
        SettingFragment fragment = new SettingFragment();
        Bundle data = new Bundle();

        data.putInt("current_list", 3);
        fragment.setArguments(data);
        setSettingFragment(fragment);
    }

    public void cobraTermsClick()
    {
        startActivity(new Intent(getActivity(), CobraTermsActivity.class));
    }

    public void cobraPrivacyClick()
    {
        startActivity(new Intent(getActivity(), PrivacyActivity.class));
    }

    public void googleTermsClick()
    {
        startActivity(new Intent(getActivity(), GoogleTermsActivity.class));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK for the passcode request shows the confirmation dialog; a cancel shows
        // nothing here, and every result is still passed to super.
        if (requestCode == ACTIVITY_PASSCODE_RESULT_CODE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                CobraDialogFragment f = CobraDialogFragment.buildAlertDialog(this,
                        0,
                        getString(R.string.info),
                        getString(R.string.passcode_saved),
                        true,
                        getString(R.string.bt_ok));

                f.show(getFragmentManager(), "alert_dialog");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reference to the overlay fragment. When it is null, both setSettingFragment and
     * closeSettingFragment first look the overlay up by the "setting_fragment" tag.
     */
    CobraBaseFragment currentFragment;

    public void setSettingFragment(CobraBaseFragment fragment)
    {
        // Uses the host activity's fragment manager because the overlay goes into mainFrame and
        // the darkener is found through the activity as well.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.setting_in,R.anim.setting_out);

        if (currentFragment == null)
            currentFragment = (CobraBaseFragment) getActivity().getSupportFragmentManager().findFragmentByTag("setting_fragment");

        // With no overlay yet, the new fragment is added and the darkener fades from transparent
        // to opaque over 400 ms and becomes visible. With an overlay already present, replace
        // swaps the content, the darkener stays as it is, and currentFragment points to the new
        // fragment.
        if (currentFragment == null)
        {
            currentFragment = fragment;

            ft.add(R.id.mainFrame, fragment ,"setting_fragment").commit();
            Animation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeAnimation.setDuration(400);


            View darkener = getActivity().findViewById(R.id.darkener);
            darkener.startAnimation(fadeAnimation);
            darkener.setVisibility(View.VISIBLE);
        }
        else
        {
            ft.replace(R.id.mainFrame, fragment, "setting_fragment").commit();
            currentFragment = fragment;
        }
    }

    public void closeSettingFragment()
    {
        if (currentFragment == null)
            currentFragment = (CobraBaseFragment) getActivity().getSupportFragmentManager().findFragmentByTag("setting_fragment");

        // Nothing to close when no overlay is cached or found by tag.
        if (currentFragment == null) return;

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.setting_in,R.anim.setting_out);


        ft.remove(currentFragment).commit();
        // Cleared so the next setSettingFragment takes the add path and fades the darkener in
        // again.
        currentFragment = null;


        Animation fadeAnimOut = new AlphaAnimation(1.0f, 0.0f);
        fadeAnimOut.setDuration(400);

        final View darkener_view = getActivity().findViewById(R.id.darkener);

        // Visibility goes to GONE only when the 400 ms fade-out ends; hiding the view earlier
        // would cut the animation short.
        fadeAnimOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                darkener_view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });


        darkener_view.startAnimation(fadeAnimOut);
    }

    /**
     * Sets a switch's on-state color to the app's primary color.
     */
    public void setStyleSwitch(VodafoneSwitch switchItem)
    {
        switchItem.setOnColor(appLib.getAppConfig().getPrimaryColor());
    }

}
