/*
 * Shows how much of the purchased driving distance the vehicle on the current contract has used,
 * as a gauge plus three text values. Customer data arrives through a sticky EventBus event while
 * the fragment is started, is cached in infosData, and is redrawn once more one second after each
 * resume. updateView reads the vehicle object from the activity helper, converts kilometres to
 * miles when the preference asks for it, and switches between the gauge and a no-data message. The
 * binding b exists only between onCreateView and onDestroyView, so every drawing path first checks
 * that the view is visible.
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

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.drivingbehaviourmodule.databinding.FragmentPayperuseBinding;
import com.tordefen.mobile.shared.logger.Logger;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/**
 * Display Pay Per use data
 */
public class PayPerUseFragment extends CobraBaseFragment {

    /**
     * Retaining the instance keeps infosData and the unit fields across activity recreation, while
     * the views are inflated again.
     */
    public PayPerUseFragment() {
        super();
        setRetainInstance(true);
    }

    /**
     * Last customer data received, kept so onResume can draw it again without waiting for a new
     * event.
     */
    private JSONObject infosData;

    /**
     * View binding, valid only while the view exists; it is set to null in onDestroyView.
     */
    private FragmentPayperuseBinding b;

    // multiplier factor for calculations: from km to miles, or km factor
    private double multiplier = 1.0;
    /**
     * Unit suffix appended to every shown distance; updateView sets it together with multiplier.
     */
    private String um = " Km";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        b = FragmentPayperuseBinding.inflate(inflater, container, false);
        return b.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        b = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews();
    }

    public void initViews() {
        // settings texts for filling info
        // get the shape from drawable
        GradientDrawable shape = (GradientDrawable) getResources().getDrawable(R.drawable.db_shape);

        // The same shape object becomes the background of both icons, so this colour applies to
        // both.
        shape.setColor(appConfig().getPrimaryColor()); // Specify the color of the shape
        b.icTK.setBackgroundDrawable(shape);
        b.icTK.setTypeface(appLib.getAppIconsFont());
        b.icTK.setTextColor(appConfig().getPrimaryTextColor());
        b.icTK.setText("f");

        b.icFD.setBackgroundDrawable(shape);
        b.icFD.setTypeface(appLib.getAppIconsFont());
        b.icFD.setTextColor(appConfig().getPrimaryTextColor());
        b.icFD.setText("M");

        b.btdbInfo1.setTypeface(appLib.getAppIconsFont());
        b.btdbInfo1.setTextColor(appConfig().getFabColor());
        b.btdbInfo1.setOnClickListener(v -> {
            showInfo();
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // register this to handle broadcast messages
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {

        // unregister from receiving broadcasts.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    // Event to manage: customerInfos update
    public void onEventMainThread(DrivingBehaviourActivity.CustomerInfosDataUpdated event) {
        Logger.debug("PayPerUseFragment, customer infos updated event");

        // Cached before drawing so the delayed redraw in onResume can replay it.
        this.infosData = event.customerInfosData;

        updateView(event.customerInfosData);
    }


    @Override
    public void onResume() {
        super.onResume();
        if (infosData != null) {
            Logger.debug("Usage Updating after resume");
            // The redraw waits one second; if the view is not visible by then, updateView simply
            // returns.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateView(infosData);
                }
            }, 1000);
        }
    }

    public void updateView(JSONObject customerInfosData) {
        if (getActivity() == null || !isVisible()) {
            return;
        }

        // fill data and set the view
        // look for selected vehicle in vehicle list
        JSONObject ucvo;
        int purchDist;
        int remDist;
        double currDist;

        // Reset on every call, so a change to the distance-unit preference applies at the next
        // update.
        multiplier = 1.0;
        um = " Km";

        if (Prefs.getAppPrefs().getDistanceUnits().equals("Miles")){
            // Example: 161 km times 1/1.61 gives 100 miles.
            multiplier = 1 / 1.61;
            um = " Miles";
        }

        try {
            ucvo = DrivingBehaviourActivity.getVehicleObjectForCurrentContract(customerInfosData);

            if (ucvo == null) {
                Logger.error("vehicle not found");
                return;
            }

            // A missing field defaults to -1 and stays negative after conversion (-1 × 0.621
            // rounds to -1), which selects the no-data branch below.
            purchDist = (int) Math.round(multiplier * ucvo.optDouble("purchasedDistance", -1));
            remDist = (int) Math.round(multiplier * ucvo.optDouble("remainingDistance", -1));

        } catch (Exception ex) {
            Logger.error("Error loading usage fragment data:", ex);
            return;
        }
        if (purchDist < 0) {
            b.usageView.setVisibility(View.GONE);
            b.bikeTextContainer.setVisibility(View.GONE);
            b.bikeNoData.setVisibility(View.VISIBLE);
        } else {
            b.usageView.setVisibility(View.VISIBLE);
            b.bikeTextContainer.setVisibility(View.VISIBLE);
            b.bikeNoData.setVisibility(View.GONE);
            // The total distance is stored in kilometres; a missing value counts as 0.
            currDist = (int) Math.round((ucvo.optDouble("totDistanceKm", 0)) * multiplier);
            TextDrawable icon1 = new TextDrawable(getActivity());
            icon1.setTextColor(appConfig().getPrimaryTextColor());
            icon1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            icon1.setTypeface(appLib.getAppIconsFont());
            icon1.setText("M");
            Bitmap bitmap_icon1 = Utils.drawableToBitmap(icon1);
            b.usageView.setIcon1(bitmap_icon1);

            TextDrawable icon2 = new TextDrawable(getActivity());
            icon2.setTextColor(appConfig().getPrimaryTextColor());
            icon2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            icon2.setTypeface(appLib.getAppIconsFont());
            icon2.setText("f");
            Bitmap bitmap_icon2 = Utils.drawableToBitmap(icon2);
            b.usageView.setIcon2(bitmap_icon2);

            // The gauge value is current over purchased scaled to 270, capped at 345: purchased
            // 100 and current 150 give 405, shown as 345. With both at 0 it shows 0; with
            // purchased 0 and current above 0 the division yields Infinity and the cap gives 345.
            b.usageView.setValues(270f, (float) (purchDist == 0 && currDist == 0 ? 0
                    : Math.min(345, 270 * currDist / purchDist)), null);

            // The cast drops the ".0" of the rounded double, so the text reads like "120 Km".
            b.txtTK.setText((int) currDist + um);
            b.txtFD.setText(purchDist + um);
            b.txtRK.setText(remDist + um);
        }

    }

    public void showInfo() {
        CobraDialogFragment newDialogFragment;
        newDialogFragment = CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info),
                getString(R.string.payperuse_info), true, getString(R.string.bt_ok));
        newDialogFragment.show(this.getFragmentManager(), "info");
    }
}
