/*
 * Shows ride time used against forecast ride time for the current contract's vehicle, as a gauge
 * plus two hh:mm:ss texts, or a no-data placeholder when either value is missing. Data comes from
 * a sticky CustomerInfosDataUpdated event on the EventBus, registered between onStart and onStop.
 * The event is delivered on the main thread, stored in infosData and drawn at once. onResume
 * redraws the stored data again one second later.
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
import com.tordefen.mobile.drivingbehaviourmodule.databinding.FragmentBiketimeusageBinding;
import com.tordefen.mobile.shared.logger.Logger;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class BikeTimeUsageFragment extends CobraBaseFragment {

    /**
     * Last event payload, reused by the delayed redraw in onResume; it is null until an event
     * arrives.
     */
    private JSONObject infosData;
    private FragmentBiketimeusageBinding binding;

    /**
     * Retained so that infosData survives activity re-creation while the binding is rebuilt.
     */
    public BikeTimeUsageFragment() {
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentBiketimeusageBinding.inflate(inflater, container, false);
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
     * Tints one db_shape drawable with the primary colour and uses it as the background of both
     * legend icons, which then show icon-font glyphs; also wires the info button.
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
        Logger.debug("BikeTimeUsageFragment, customer infos updated event");
        this.infosData = event.customerInfosData;
        updateView(event.customerInfosData);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (infosData != null) {
            Logger.debug("Usage Updating after resume");
            // The redraw runs 1000 ms later with whatever infosData holds at that moment, since
            // run reads the field.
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

        double forecastedTime;
        double totalTime;

        try {
            // A null vehicle from the lookup is logged and ends the update; other failures are
            // caught below.
            JSONObject v = DrivingBehaviourActivity.getVehicleObjectForCurrentContract(infosData);
            if (v == null) {
                Logger.error("vehicle not found");
                return;
            }
            // formatTime treats both values as seconds.
            forecastedTime = v.optDouble("forecastedTime");
            totalTime = v.optDouble("totalTime");
        } catch (Exception e) {
            Logger.error("Error loading usage fragment data:", e);
            return;
        }

        // optDouble gives NaN for a missing or non-numeric field, and then the no-data placeholder
        // is shown. The placeholder is hidden again when valid data arrives.
        if (Double.isNaN(forecastedTime) || Double.isNaN(totalTime)) {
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

            // The gauge spans 270. Example: 2 h used of 4 h forecast draws 135. A forecast of 0
            // draws an empty sweep.
            binding.usageView.setValues(270f, forecastedTime > 0 ? (float) (270 * totalTime / forecastedTime) : 0f, null);

            binding.txtTK.setText(formatTime(totalTime));
            binding.txtFD.setText(formatTime(forecastedTime));
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds and drops fractions. Example: 3725.7 gives 1
     * h with 125.7 left, then 2 min with 5.7 left, then 5 s, so the text is 01h:02m:05s. More than
     * 99 hours prints with more digits.
     */
    public String formatTime(double time) {
        int hours = 0;
        int min = 0;
        if (time >= 3600) {
            hours = ((int) time) / 3600;
            time -= hours * 3600;
        }
        if (time >= 60) {
            min = ((int) time) / 60;
            time -= min * 60;
        }
        int secs = (int) time;
        return String.format("%02dh:%02dm:%02ds", hours, min, secs);
    }

    /**
     * Shows an alert built from the info title, the usage_info_time_text message and an OK label,
     * under the tag "info".
     */
    public void showInfo() {
        CobraDialogFragment dialog = CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info), getString(R.string.usage_info_time_text), true, getString(R.string.bt_ok));
        dialog.show(getFragmentManager(), "info");
    }
}
