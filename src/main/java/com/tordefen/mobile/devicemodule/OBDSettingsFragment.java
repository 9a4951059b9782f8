/*
 * Builds the OBD settings screen. onCreateView inflates the layout, shows the second field of the
 * stored defaultDongle preference in the MAC address label, and wires the discovery button, five
 * per-phone buttons and the bond-table button to confirmation dialogs. Each dialog is given a
 * request code (443, 888 or 999) that onActivityResult checks; a RESULT_OK with that code runs the
 * matching action. askRemovePhone stores the chosen slot in removeIndex before its dialog opens,
 * and onActivityResult later passes it to removePhone. setupViews tints the buttons from
 * onViewCreated, which runs after onCreateView has filled the button fields.
 */
package com.tordefen.mobile.devicemodule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.SplashActivity;
import com.securepreferences.SecurePreferences;

public class OBDSettingsFragment extends CobraBaseFragment {
    private TextView txtPhoneName1, txtPhoneName2, txtPhoneName3, txtPhoneName4, txtPhoneName5;
    private Button btPhone1, btPhone2, btPhone3, btPhone4, btPhone5, btAddNewPhone, btClearBondingTable;
    private View phone1Panel, phone2Panel, phone3Panel, phone4Panel, phone5Panel;
    /**
     * Zero-based slot (0 to 4) of the phone whose removal is being confirmed, or -1 until
     * askRemovePhone first sets it; onActivityResult reads it when code 888 returns with
     * RESULT_OK.
     */
    int removeIndex= -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView= inflater.inflate(R.layout.fragment_device_obd, container, false);
        try {
            TextView txtSN= (TextView) rootView.findViewById(R.id.txtSN);
            // If the fragment has no arguments or one of these lookups fails, the catch below
            // swallows the error so the rest of the screen is still built.
            String sn= getArguments().getString("sn");
            TextView txtVersion= (TextView) rootView.findViewById(R.id.txtVersion);
            TextView txtERVersion= (TextView) rootView.findViewById(R.id.txtERVersion);
            TextView txtVIN= (TextView) rootView.findViewById(R.id.txtVIN);
        } catch (Throwable t) { /* fail softly */ }

        Button btDiscovery= rootView.findViewById(R.id.btDiscovery);
        btDiscovery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 443 is the one onActivityResult maps to configureNewDongle.
                buildConfirmDialog(443,
                        getString(R.string.info),
                        getString(R.string.device_ask_configure_new_obd),
                        getString(R.string.bt_yes),
                        getString(R.string.bt_no),
                        null,
                        true)
                        .show(getFragmentManager(), "ask_confignewdongle");
            }
        });

        SecurePreferences prefs= new SecurePreferences(getActivity());
        // The null default means the MAC label is only touched when a dongle has been saved.
        String defaultDongle= prefs.getString("defaultDongle", null);
        if(defaultDongle!=null) {
            String macAddress= null;
            // The stored value is newline-separated and the second field is the MAC address:
            // "a\nb" splits to ["a", "b"] and shows "b". The -1 limit keeps trailing empty fields,
            // so "a\n" gives ["a", ""] and an empty label rather than a null macAddress.
            String[] fields= defaultDongle.split("\n", -1);
            // With only one field ("a" gives ["a"]), macAddress stays null and the label is set to
            // null.
            if(fields.length>1)
                macAddress= fields[1];
            TextView txtMacAddress= (TextView) rootView.findViewById(R.id.txtMacAddress);
            txtMacAddress.setText(macAddress);
        }

        // Panels list
        txtPhoneName1= (TextView) rootView.findViewById(R.id.txtPhoneName1);
        txtPhoneName2= (TextView) rootView.findViewById(R.id.txtPhoneName2);
        txtPhoneName3= (TextView) rootView.findViewById(R.id.txtPhoneName3);
        txtPhoneName4= (TextView) rootView.findViewById(R.id.txtPhoneName4);
        txtPhoneName5= (TextView) rootView.findViewById(R.id.txtPhoneName5);
        btPhone1= (Button) rootView.findViewById(R.id.btEditPhone1);
        btPhone2= (Button) rootView.findViewById(R.id.btEditPhone2);
        btPhone3= (Button) rootView.findViewById(R.id.btEditPhone3);
        btPhone4= (Button) rootView.findViewById(R.id.btEditPhone4);
        btPhone5= (Button) rootView.findViewById(R.id.btEditPhone5);
        // Each edit button passes its zero-based slot: button 1 passes 0, up to button 5, which
        // passes 4.
        btPhone1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askRemovePhone(0);
            }
        });
        btPhone2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askRemovePhone(1);
            }
        });
        btPhone3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askRemovePhone(2);
            }
        });
        btPhone4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askRemovePhone(3);
            }
        });
        btPhone5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askRemovePhone(4);
            }
        });
        phone1Panel= rootView.findViewById(R.id.phonePanel1);
        phone2Panel= rootView.findViewById(R.id.phonePanel2);
        phone3Panel= rootView.findViewById(R.id.phonePanel3);
        phone4Panel= rootView.findViewById(R.id.phonePanel4);
        phone5Panel= rootView.findViewById(R.id.phonePanel5);

        btAddNewPhone= (Button) rootView.findViewById(R.id.btAddNewPhone);
        btClearBondingTable= (Button) rootView.findViewById(R.id.btClearBondingTable);
        btAddNewPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        btClearBondingTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 999 is the one onActivityResult maps to clearBondTable.
                buildConfirmDialog(999,
                        getString(R.string.confirm),
                        getString(R.string.confirm_clear_bond_table),
                        getString(R.string.proceed),
                        getString(R.string.cancel_button),
                        null,
                        true)
                        .show(getFragmentManager(), "confirm_dialog");
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run after onCreateView, since setupViews dereferences the button fields assigned
        // there.
        setupViews();
    }

    /**
     * The five phone buttons and the add button get the primary color and primary text color pair;
     * the clear-bond-table button gets the dark accent color with the accent text color.
     */
    public void setupViews() {
        Utils.tintButton(btPhone1, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton(btPhone2, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton(btPhone3, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton(btPhone4, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton(btPhone5, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton(btAddNewPhone, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton(btClearBondingTable, appConfig().getAccentColorDark(), appConfig().getAccentTextColor());
    }

    // ------------------------------------------------- Helper Methods -------------------------------------------

    private void askRemovePhone(int index) {
        // A field is needed because the answer comes back through onActivityResult, not here;
        // opening a second removal dialog before the first returns overwrites the slot.
        removeIndex= index; // save this for later
        // Request code 888 is the one onActivityResult maps to removePhone(removeIndex).
        buildConfirmDialog(888,
                getString(R.string.confirm),
                getString(R.string.confirm_remove_phone),
                getString(android.R.string.ok),
                getString(R.string.cancel_button),
                null,
                true)
                .show(getFragmentManager(), "confirm_dialog");
    }

    private void removePhone(final int index) {
        // Shows a progress dialog before starting the background thread; onResume dismisses the
        // dialog tagged "progress_dialog".
        showProgressDialog(0, null);
        Thread t= new Thread() {
            @Override
            public void run() {
            }
        };
        t.start();
    }

    private void clearBondTable() {
        // Same shape as removePhone: progress dialog first, then a background thread.
        showProgressDialog(0, null);
        Thread t= new Thread() {
            @Override
            public void run() {

            }
        };
        t.start();
    }

    private void addNewPhone() {
        // Same shape as removePhone: progress dialog first, then a background thread.
        showProgressDialog(0, null);
        Thread t= new Thread() {
            @Override
            public void run() {
            }
        };
        t.start();
    }

    private void configureNewDongle() {
        // get rid of saved dongle
        SecurePreferences prefs = new SecurePreferences(getActivity());
        prefs.edit().remove("defaultDongle").commit();
        // Resets askedConfigureOBD to false and saves it before the app restarts.
        Prefs.getAppPrefs().setBoolean("askedConfigureOBD", false).save();

        // restart from the splash screen
        Intent intent = new Intent(getActivity(), SplashActivity.class);
        // NEW_TASK combined with CLEAR_TASK clears the current task, so SplashActivity becomes its
        // only activity and Back cannot return to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Also finishes the hosting activity right away, since startActivity returns before the
        // new task takes over.
        getActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every branch requires RESULT_OK; a cancelled dialog, or a request code not listed here,
        // falls through to the superclass.
        if(requestCode==443 && resultCode== Activity.RESULT_OK) { // ask to reconfigure the car
            configureNewDongle();
        } else if(requestCode==777 && resultCode== Activity.RESULT_OK) { // ask to add new phone
            addNewPhone();
        } else if(requestCode==888 && resultCode== Activity.RESULT_OK) { // ask to remove a phone
            removePhone(removeIndex);
        } else if(requestCode==999 && resultCode== Activity.RESULT_OK) { // ask to clear the Bonding table
            clearBondTable();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dismisses any progress dialog still showing when the user comes back to this screen.
        dismissDialog("progress_dialog");
    }
}
