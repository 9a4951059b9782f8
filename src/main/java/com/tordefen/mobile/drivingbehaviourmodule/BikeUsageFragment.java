/*
 * Shows distance driven against forecast distance for the current contract's vehicle, as a gauge
 * with two kilometre texts, and switches to a no-data placeholder when either value is missing. A
 * sticky CustomerInfosDataUpdated event, received on the main thread between onStart and onStop,
 * is stored in infosData and drawn at once. onResume redraws the stored data one second later.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.drivingbehaviourmodule.databinding.FragmentBikeusageBinding;
import com.tordefen.mobile.shared.logger.Logger;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class BikeUsageFragment extends CobraBaseFragment {

    /**
     * Last event payload, reused by the delayed redraw in onResume; it is null until an event
     * arrives.
     */
    private JSONObject infosData;
    private FragmentBikeusageBinding binding;

    /**
     * Retained so that infosData survives activity re-creation while the binding is rebuilt.
     */
    public BikeUsageFragment() {
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentBikeusageBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    /**
     * Tints one db_shape drawable with the primary colour and uses it behind both legend icons,
     * sets their glyph text and colour, and wires the info button.
     */
    public void initViews() {
        GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.db_shape);
        drawable.setColor(appConfig().getPrimaryColor());
        binding.icTK.setBackgroundDrawable(drawable);
        binding.icTK.setTypeface(appLib.getAppIconsFont());
        binding.icTK.setTextColor(appConfig().getPrimaryTextColor());
        binding.icTK.setText("f");
        binding.icFD.setBackgroundDrawable(drawable);
        binding.icFD.setTypeface(appLib.getAppIconsFont());
        binding.icFD.setTextColor(appConfig().getPrimaryTextColor());
        binding.icFD.setText("M");
        binding.btdbInfo1.setTypeface(appLib.getAppIconsFont());
        binding.btdbInfo1.setTextColor(appConfig().getFabColor());
        binding.btdbInfo1.setOnClickListener(v -> showInfo());
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Main-thread delivery lets updateView touch the views directly; updateView returns at once
     * while the fragment is not visible.
     */
    public void onEventMainThread(DrivingBehaviourActivity.CustomerInfosDataUpdated event) {
        Logger.debug("BikeUsageFragment, customer infos updated event");
        this.infosData = event.customerInfosData;
        updateView(event.customerInfosData);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (infosData != null) {
            Logger.debug("Usage Updating after resume");
            // The redraw runs 1000 ms later and reads the infosData field at that moment.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateView(infosData);
                }
            }, 1000);
        }
    }

    public void updateView(JSONObject infosData) {
        if (getActivity() == null || !isVisible()) {
            return;
        }

        double forecastedKm;
        double totalKm;

        try {
            // A null vehicle from the lookup is logged and ends the update; other failures are
            // caught below.
            JSONObject v = DrivingBehaviourActivity.getVehicleObjectForCurrentContract(infosData);
            if (v == null) {
                Logger.error("vehicle not found");
                return;
            }
            // The driven distance comes from totDistanceKm.
            forecastedKm = v.optDouble("forecastedKm");
            totalKm = v.optDouble("totDistanceKm");
        } catch (Exception e) {
            Logger.error("Error loading usage fragment data:", e);
            return;
        }

        // Missing or non-numeric fields come back as NaN and switch to the no-data view, and the
        // gauge is restored once valid values arrive.
        if (Double.isNaN(forecastedKm) || Double.isNaN(totalKm)) {
            binding.usageView.setVisibility(View.GONE);
            binding.bikeTextContainer.setVisibility(View.GONE);
            binding.bikeNoData.setVisibility(View.VISIBLE);
        } else {
            binding.usageView.setVisibility(View.VISIBLE);
            binding.bikeTextContainer.setVisibility(View.VISIBLE);
            binding.bikeNoData.setVisibility(View.GONE);
            // Glyphs are drawn into bitmaps because the gauge takes Bitmap icons; this is redone
            // on every update.
            TextDrawable tdM = new TextDrawable(getActivity());
            tdM.setTextColor(appConfig().getPrimaryTextColor());
            tdM.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            tdM.setTypeface(appLib.getAppIconsFont());
            tdM.setText("M");
            Bitmap bmpM = Utils.drawableToBitmap(tdM);
            binding.usageView.setIcon1(bmpM);

            TextDrawable tdF = new TextDrawable(getActivity());
            tdF.setTextColor(appConfig().getPrimaryTextColor());
            tdF.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            tdF.setTypeface(appLib.getAppIconsFont());
            tdF.setText("f");
            Bitmap bmpF = Utils.drawableToBitmap(tdF);
            binding.usageView.setIcon2(bmpF);

            // The sweep is the driven share of 270. Example: 300 of 1200 km draws 67.5. A forecast
            // of 0 km draws no sweep.
            binding.usageView.setValues(270f, forecastedKm == 0 ? 0f : (float) (270 * totalKm / forecastedKm), null);

            // The int cast drops the fraction. Example: 1234.9 shows as "1234 Km".
            binding.txtTK.setText((int) totalKm + " Km");
            binding.txtFD.setText((int) forecastedKm + " Km");
        }
    }

    /**
     * Shows an alert built from the info title, the usage_bikeinfo_text message and an OK label,
     * under the tag "info".
     */
    public void showInfo() {
        CobraDialogFragment dialog = CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info), getString(R.string.usage_bikeinfo_text), true, getString(R.string.bt_ok));
        dialog.show(getFragmentManager(), "info");
    }
}
