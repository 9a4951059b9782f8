/*
 * Lets the user pick one value for a setting from a single-choice list; the "current_list"
 * argument selects language, distance units, time format or date format. onCreate reads the stored
 * value from the app Prefs, and initView builds matching Option rows with that value checked.
 * Tapping a row writes the new value straight into Prefs. Save calls Prefs.save; for the language
 * list it also updates the activity locale and shows a notice, whose result leads back to
 * cancelClick. Cancel and the other saves call the main fragment's fillList and
 * closeSettingFragment.
 */
package com.tordefen.mobile.settingsmodule;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tordefen.mobile.appframework.AppLocale;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.settingsmodule.databinding.FragmentSettingBinding;
import com.tordefen.mobile.shared.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class SettingFragment extends CobraBaseFragment {

    /**
     * Rebuilt on each tap; it always wraps currentOptionList, so adapter items and list entries
     * are the same Option objects.
     */
    public OptionListAdapter optionListAdapter;
    List currentOptionList = new ArrayList();
    /**
     * Value of the setting being edited; starts empty, is replaced from Prefs in onCreate, then by
     * each tapped option.
     */
    String current_value = "";
    Prefs pp;

    /**
     * Values of the "current_list" argument; any other value leaves current_value empty and the
     * list without options.
     */
    public static final int _LANGUAGES_LIST = 1;
    public static final int _UNITS_LIST = 2;
    public static final int _TIME_LIST = 3;
    public static final int _DATE_LIST = 4;

    private FragmentSettingBinding binding;

    public SettingFragment() {
        // Allow saving the fragment instance across an Activity re-creation
        setRetainInstance(true);
        // One Prefs instance is taken at construction and shared by reading, editing and saving.
        pp = Prefs.getAppPrefs();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set before this runs; a missing key reads as 0 and matches no case.
        int which_list = getArguments().getInt("current_list");

        switch (which_list) {
            case _LANGUAGES_LIST:
                //Languages list
                current_value = pp.getAppLanguage();
                break;

            case _UNITS_LIST:
                //Units list
                current_value = pp.getDistanceUnits();
                break;

            case _TIME_LIST:
                //Time format list
                current_value = pp.getTimeFormat();
                break;

            case _DATE_LIST:
                //Date format list
                current_value = pp.getDateFormat();
                break;
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        binding = FragmentSettingBinding.inflate(inflater, container, false);

        return binding.getRoot();
    }

    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    public void initView() {

        binding.buttonCancel.setBackgroundTintList(ColorStateList.valueOf(appLib.getAppConfig().getPrimaryColor()));
        binding.buttonSave.setBackgroundTintList(ColorStateList.valueOf(appLib.getAppConfig().getPrimaryColor()));
        binding.buttonSave.setTextColor(binding.buttonCancel.getTextColors());

        binding.buttonCancel.setOnClickListener(v -> cancelClick());
        binding.buttonSave.setOnClickListener(v -> saveClick());

        // Cleared first because the retained fragment keeps this list when its view is rebuilt, so
        // options would otherwise be added again.
        currentOptionList.clear();

        // A stored null becomes the not_set text so the equals calls below cannot fail; no row is
        // then checked unless that text equals an option's value.
        if (current_value == null)
            current_value = getString(R.string.not_set);

        int which_list = getArguments().getInt("current_list");

        switch (which_list) {
            case _LANGUAGES_LIST:

                //fill list with values from getSupportedLocales()
                AppLocale[] supported_locales_new = appLib.getSupportedLocales();

                // One option per supported locale, showing its label and storing its code; the
                // option whose code equals the stored language is checked.
                for (int i=0; i < supported_locales_new.length; i++)
                    currentOptionList.add( new Option(supported_locales_new[i].getLabel(), supported_locales_new[i].getCode(), current_value.equals(supported_locales_new[i].getCode())) );

                binding.title.setText(getString(R.string.item_language_title));
                break;

            case _UNITS_LIST:
                binding.title.setText(getString(R.string.item_distance_and_speed_title));
                // The second argument is the stored value; e.g. a stored "Miles" gives two rows
                // with only the second checked.
                currentOptionList.add( new Option("km, km/h", "Km", current_value.equals("Km")) );
                currentOptionList.add( new Option("Miles, mph", "Miles", current_value.equals("Miles")) );
                break;

            case _TIME_LIST:
                binding.title.setText(getString(R.string.item_time_title));
                currentOptionList.add( new Option("12h", "12h", current_value.equals("12h")) );
                currentOptionList.add( new Option("24h", "24h", current_value.equals("24h")) );
                break;

            case _DATE_LIST:
                binding.title.setText(getString(R.string.item_date_title));
                currentOptionList.add( new Option("dd/MM/yyyy", "dd/MM/yyyy", current_value.equals("dd/MM/yyyy")) );
                currentOptionList.add( new Option("MM/dd/yyyy", "MM/dd/yyyy", current_value.equals("MM/dd/yyyy")) );
                currentOptionList.add( new Option("yyyy-MM-dd", "yyyy-MM-dd", current_value.equals("yyyy-MM-dd")) );
                break;
        }

        // Each tap below changes the Options in place, then installs a fresh adapter so the rows
        // redraw with the new check marks.
        final ListView lv2 = (ListView)getView().findViewById(R.id.options_list);
        lv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Clear the list (ie. uncheck all options)
                for (int i=0; i< optionListAdapter.getCount(); i++) {
                    Option opt = optionListAdapter.getItem(i);
                    opt.setChecked(false);
                }

                //check current option
                Option opt = (Option)currentOptionList.get(position);
                opt.setChecked(true);

                //Save selected option
                current_value = optionListAdapter.getItem(position).getValue();

                //Save selected option to the corresponding prefs key
                int selected_list = getArguments().getInt("current_list");
                switch (selected_list) {
                    case _LANGUAGES_LIST:
                        pp.setAppLanguage(current_value);
                        break;

                    case _UNITS_LIST:
                        pp.setDistanceUnits(current_value);
                        break;

                    case _TIME_LIST:
                        pp.setTimeFormat(current_value);
                        break;

                    case _DATE_LIST:
                        pp.setDateFormat(current_value);
                        break;
                }

                //Force an adapter update
                optionListAdapter = new OptionListAdapter(getActivity(), R.layout.option_row_item, currentOptionList);
                lv2.setAdapter(optionListAdapter);
            }
        });

        // Initial adapter; it must be assigned before any tap, since the click handler reads it.
        optionListAdapter = new OptionListAdapter(getActivity(), R.layout.option_row_item, currentOptionList);
        lv2.setAdapter(optionListAdapter);

        applyAppFontToViewGroup(binding.settingLayout);
    }

    /**
     * Refreshes and closes the setting fragment through the main fragment
     */
    public void cancelClick(){
        // Needs the activity to hold a MainFragment tagged "main_fragment"; without it only an
        // error is logged and this fragment stays open.
        MainFragment fragmentTA = (MainFragment) getActivity().getSupportFragmentManager().findFragmentByTag("main_fragment");
        if (fragmentTA == null) {
            Logger.error("Error getting main fragment");
            return;
        }

        //Refresh main fragment to apply settings
        fragmentTA.fillList();
        fragmentTA.closeSettingFragment();
    }

    /**
     * Save preferences and display info window (depending on which list we're displaying)
     */
    public void saveClick(){
        pp.save();

        //If the language is being changed, notify the user
        int which_list = getArguments().getInt("current_list");

        // Only a language change needs the locale update and a notice; the other lists return to
        // the main fragment at once.
        if (which_list == _LANGUAGES_LIST) {
            //Apply the new language, so that the next screens open in it
            ((CobraBaseActivity) getActivity()).updateAppLocale();

            //Now pop up alert
            CobraDialogFragment.buildAlertDialog(SettingFragment.this, 795, getString(R.string.info), getString(R.string.set_notify_language_changed), false, getString(R.string.bt_ok))
                    .show(getFragmentManager(), "change_lang_info");
        }
        else {
            cancelClick();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        switch (requestCode) {
            // 795 is the request code given to the language-change alert in saveClick, so that
            // result returns to the main fragment the same way cancel does.
            case 795:
                //Back to Main
                cancelClick();
                break;

            default:
                super.onActivityResult(requestCode, resultCode, result);
                break;

        }
    }
}
