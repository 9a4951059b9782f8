/*
 * Shows a full-height bottom sheet with a grid of help entries, each of which places a phone call
 * when tapped. The view model builds the entries and holds which one was tapped. The adapter
 * reports a tapped index, and the fragment stores it in the view model and then checks the
 * CALL_PHONE permission, asking for it when missing. Once the permission is granted, the stored
 * item is read back, its selection cleared, and the call is either placed at once or placed after
 * a confirmation dialog. Placing the call also dismisses the sheet.
 */
package com.tordefen.mobile.dashboardmodule.bottomsheet;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.dialogs.BaseDialog;
import com.tordefen.mobile.appframework.ui.VodafoneButton;
import com.tordefen.mobile.dashboardmodule.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

public class HelpBottomSheetFragment extends BottomSheetDialogFragment {
    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the fragment is created. A grant resumes the call with the item selected
     * before the request; a denial does nothing and leaves the selection in place.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    (isGranted) -> {
                        if (isGranted) {
                            // mViewModel is set by then, since the request is only launched from a
                            // grid tap, and taps happen after onViewCreated.
                            callPhoneNumber(this.mViewModel.getSelectedItem());
                        }
                    });
    /**
     * Set only in onCreateView when the app library and its config exist; callPhoneNumber falls
     * back to black when it is null.
     */
    private AppConfiguration appConfig;
    private HelpBottomSheetViewModel mViewModel;
    public static final String TAG = "SOSBottomSheet";

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The cast holds because the base class builds its dialog as a BottomSheetDialog.
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        // Expands the sheet once it is shown, so the grid is not cut off at the collapsed peek
        // height.
        bottomSheetDialog.setOnShowListener(dialog -> {
            BottomSheetDialog d = (BottomSheetDialog) dialog;
            // design_bottom_sheet is the Material container that carries the BottomSheetBehavior;
            // if it is missing, the sheet keeps its default state.
            FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        Window window = bottomSheetDialog.getWindow();
        ColorDrawable colorDrawable = new ColorDrawable();
        // Semi-transparent black behind the sheet, so the screen underneath stays visible but
        // dimmed.
        colorDrawable.setColor(Color.parseColor("#40000000"));
        window.setBackgroundDrawable(colorDrawable);

        return bottomSheetDialog;
    }

    @Override
    public int getTheme() {
        return R.style.CustomBottomSheetDialogTheme;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate XML layout for this dialog
        View rootView = inflater.inflate(R.layout.frament_help, container, false);

        // The app font and the close button styling are applied only when the app library instance
        // and its config are both available; otherwise the close button gets no click listener.
        CobraAppLib cobraAppLib = CobraAppLib.getInstance(null);

        if (cobraAppLib != null) {
            cobraAppLib.applyAppFontToViewGroup((ViewGroup) rootView);
            appConfig = cobraAppLib.getAppConfig();
            if (appConfig != null) {
                Typeface iconsFont = CobraAppLib.getInstance(null).getAppIconsFont();

                VodafoneButton closeButton = rootView.findViewById(R.id.close);

                closeButton.setBgColor(ColorStateList.valueOf(appConfig.getPrimaryColor()));
                closeButton.setContentColor(ColorStateList.valueOf(appConfig.getPrimaryTextColor()));
                closeButton.setIconTypeface(iconsFont);

                closeButton.setOnClickListener(t -> {
                    dismiss();
                });
            }
        }

        return rootView;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mViewModel = new ViewModelProvider(this).get(HelpBottomSheetViewModel.class);

        // Observes with the fragment as lifecycle owner; the view model sets its state only in its
        // constructor, so this normally fires once, or never when no contract was found.
        mViewModel.getUiState().observe(this, uiState -> {

            ArrayList<HelpBottomSheetState.HelpItem> list = uiState.getHelpItems();

            // A null or empty list leaves the RecyclerView with no adapter, so the sheet shows
            // only its static layout.
            if (list != null && !list.isEmpty()) {
                RecyclerView rv = view.findViewById(R.id.help_list);

                // The index from the adapter is a list position, so it indexes the same list the
                // view model later reads in getSelectedItem.
                rv.setAdapter(new HelpGridAdapter(list, index -> {
                    mViewModel.onPhoneNumberSelected(index);
                    // Check permission before making a call
                    callPhoneOrRequestPermission();
                }));
            }
        });
    }

    /**
     * Both branches end in callPhoneNumber with the stored selection: directly when already
     * granted, or through the launcher callback after the user answers.
     */
    private void callPhoneOrRequestPermission() {
        int checkSelfPermission = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CALL_PHONE);

        if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
            callPhoneNumber(mViewModel.getSelectedItem());
        } else {
            requestPermissionLauncher.launch(Manifest.permission.CALL_PHONE);
        }

    }

    private void callPhoneNumber(HelpBottomSheetState.HelpItem selectedItem) {
        // Does nothing when there is no selection or the fragment is no longer attached to a
        // context.
        if (selectedItem != null && getContext() != null) {
            // The selection is cleared as soon as it is consumed, so a later permission result
            // without a fresh tap reads null and places no call.
            mViewModel.onPhoneNumberCalled();

            // -1 means no confirmation text: entries built with -1 (breakdown, customer service)
            // dial at once, while emergency and theft entries ask first.
            if (selectedItem.getMessageResource() != -1) {
                // Show confirmation dialog
                BaseDialog dialog = new BaseDialog(getContext());
                dialog.setTitle(selectedItem.getTitleResource());
                dialog.setMessage(selectedItem.getMessageResource());
                // Cancelling closes the dialog without calling and leaves the sheet open.
                dialog.setNegativeButton(d -> d.cancel());
                // Uses the primary colour from appConfig when onCreateView set it, black otherwise.
                int positiveColor = appConfig != null ? appConfig.getPrimaryColor() : Color.BLACK;
                dialog.setPositiveButton(positiveColor, d -> {
                    makeCall(selectedItem.getPhoneNumber());
                    d.dismiss();
                });
                dialog.show();
            } else {
                makeCall(selectedItem.getPhoneNumber());
            }
        }
    }

    private void makeCall(String phoneNumber) {
        // ACTION_CALL starts the call directly without the dialer screen, which is why the
        // CALL_PHONE permission is checked first.
        Intent intent = new Intent(Intent.ACTION_CALL);
        // The number is appended unchanged to the tel: scheme.
        intent.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(intent);
        dismiss();
    }

}
