/*
 * Shows a vehicle's usage figures: forecast km, km tracked with GPS, km recorded without GPS, and
 * a percentage derived from the last two, plus a ring gauge drawn by UsageView. Data arrives as a
 * sticky EventBus event between onStart and onStop; the handler caches the JSON in infosData and
 * calls updateView, which finds the vehicle object for the current contract and fills the labels
 * and the gauge. onResume redraws from the cache after a one-second delay. The view binding exists
 * only between onCreateView and onDestroyView.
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
import com.tordefen.mobile.drivingbehaviourmodule.databinding.FragmentUsageBinding;
import com.tordefen.mobile.shared.logger.Logger;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

public class UsageFragment extends CobraBaseFragment {

    private JSONObject infosData;

    public UsageFragment() {
        // Retaining the instance keeps infosData across activity recreation, while the view and
        // binding are still rebuilt each time.
        setRetainInstance(true);
    }

    /**
     * Null outside the onCreateView to onDestroyView window; updateView's isVisible check keeps it
     * from being used there.
     */
    private FragmentUsageBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentUsageBinding.inflate(inflater, container, false);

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

    public void initViews() {
        binding.icDWSP.setTypeface(appLib.getAppIconsFont());
        binding.icDWSP.setTextColor(appConfig().getPrimaryColor());

        // mutate() gives this drawable its own state, so setting the colour does not change other
        // users of the same resource.
        GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.db_shape).mutate();
        drawable.setColor(appConfig().getPrimaryColor());

        binding.icKWS.setBackgroundDrawable(drawable);
        binding.icKWS.setTypeface(appLib.getAppIconsFont());
        binding.icKWS.setTextColor(appConfig().getPrimaryTextColor());
        binding.icKWS.setText("3");

        // Each icon gets a separate drawable built from the coloured state, because one Drawable
        // instance holds one set of bounds.
        binding.icTK.setBackgroundDrawable(drawable.getConstantState().newDrawable());
        binding.icTK.setTypeface(appLib.getAppIconsFont());
        binding.icTK.setTextColor(appConfig().getPrimaryTextColor());
        binding.icTK.setText("f");

        binding.icFD.setBackgroundDrawable(drawable.getConstantState().newDrawable());
        binding.icFD.setTypeface(appLib.getAppIconsFont());
        binding.icFD.setTextColor(appConfig().getPrimaryTextColor());
        binding.icFD.setText("M");

        binding.btdbInfo1.setTypeface(appLib.getAppIconsFont());
        binding.btdbInfo1.setTextColor(appConfig().getFabColor());
        binding.btdbInfo1.setOnClickListener((v) -> showInfo());
    }

    @Override
    public void onStart() {
        super.onStart();
        // registerSticky delivers the last posted CustomerInfosDataUpdated at once, so data posted
        // before this fragment started still reaches it.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Called by EventBus on the main thread, so the views can be touched directly.
     */
    public void onEventMainThread(DrivingBehaviourActivity.CustomerInfosDataUpdated event) {
        Logger.debug("UsageFragment, customer infos updated event");


        infosData = event.customerInfosData;
        updateView(event.customerInfosData);
    }

    @Override
    public void onResume() {
        super.onResume();

        //need to delay a little
        if (infosData != null) {
            Logger.debug("Usage Updating after resume");
            // The runnable runs 1000 ms later on the main thread; updateView checks visibility
            // again at that point.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateView(infosData);
                }
            }, 1000);
        }

    }

    public void updateView(JSONObject customerInfosData) {
        // Skips updates while detached or not visible, which also keeps the null binding from
        // being touched after onDestroyView.
        if (getActivity() == null || !isVisible())
            return;

        JSONObject obj;
        try {
            // A failed lookup or a missing vehicle leaves the values already on screen unchanged.
            obj = DrivingBehaviourActivity.getVehicleObjectForCurrentContract(customerInfosData);
            if (obj == null) {
                Logger.error("vehicle not found");
                return;
            }
        } catch (Exception e) {
            Logger.error("Error loading usage fragment data:", e);
            return;
        }

        // optDouble yields NaN for a missing key; NaN fails every "> 0" test below, giving a 0
        // sweep and 0 percent, and (int) NaN prints as 0 Km.
        double totDistanceKm = obj.optDouble("forecastedKm");
        double singleTripTrueKm = obj.optDouble("totDistanceKm");
        double singleTripNoGPSKm = obj.optDouble("totDistanceKmNoGps");

        if (binding.usageView != null) {

            TextDrawable m = new TextDrawable(getActivity());
            m.setTextColor(appConfig().getPrimaryTextColor());
            m.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            m.setTypeface(appLib.getAppIconsFont());
            m.setText("M");
            Bitmap icon1 = Utils.drawableToBitmap(m);

            // setIcon1 and setIcon2 do not redraw; the setValues call below invalidates the view,
            // so the icons must be set first.
            binding.usageView.setIcon1(icon1);

            TextDrawable icf = new TextDrawable(getActivity());
            icf.setTextColor(appConfig().getPrimaryTextColor());
            icf.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            icf.setTypeface(appLib.getAppIconsFont());
            icf.setText("f");
            Bitmap icon2 = Utils.drawableToBitmap(icf);


            binding.usageView.setIcon2(icon2);


            // The outer ring is always a full 270 degrees; the middle ring is scaled by tracked km
            // over forecast km. For example, 500 tracked of 1000 forecast gives 135 degrees. A
            // forecast of 0 gives an empty sweep.
            binding.usageView.setValues(270f, totDistanceKm > 0 ? (float) (270 * singleTripTrueKm / totDistanceKm) : 0f, null);
        }

        final double perc;

        // Example: 200 tracked km with 50 without GPS gives 100 - 25 = 75; with no tracked km the
        // division is skipped and the result is 0.
        if(singleTripTrueKm > 0)
            perc = 100 - (singleTripNoGPSKm / singleTripTrueKm) * 100;
        else
            perc = 0;

        NumberFormat formatter = NumberFormat.getInstance(Locale.getDefault());

        binding.lbPercSP.setText(formatter.format(perc));

        // The int cast truncates, so 150.9 km shows as "150 Km".
        binding.txtKWS.setText((int) (singleTripTrueKm - singleTripNoGPSKm) + " Km");
        binding.txtTK.setText((int) singleTripTrueKm + " Km");
        binding.txtFD.setText((int) totDistanceKm + " Km");

    }

    public void showInfo() {
        String title = null;
        int icon = 0;
        String positiveBtnText = getString(R.string.bt_ok);

        // Builds an info alert with one OK button and shows it under the tag "info".
        CobraDialogFragment alert = CobraDialogFragment.buildAlertDialog(null, icon, getString(R.string.info), getString(R.string.usage_info_text), true, positiveBtnText);
        alert.show(getFragmentManager(), "info");
    }
}
