/*
 * Draws the driver's behaviour points on a vertical bar, places four labels next to the bar and
 * shows the point count as a number. Data comes from a sticky EventBus event received while
 * started, is cached in infosData and is redrawn 100 ms after each resume. updateView first needs
 * the vehicle object for the current contract and then a bar height other than 0, which exists
 * only after the bar has been laid out. Until then it posts itself again every 100 ms while the
 * fragment stays resumed. Once the height is known, it sets the bar scale for first or later
 * annuity, puts in the values, and turns bar fractions into top margins for the labels.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.drivingbehaviourmodule.databinding.FragmentRewardingPointsBinding;
import com.tordefen.mobile.shared.logger.Logger;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Display rewarding points data screen
 */
public class RewardingPointsFragment extends CobraBaseFragment {

    /**
     * Retained so infosData survives activity recreation; the binding is rebuilt with the view.
     */
    public RewardingPointsFragment() {
        super();
        setRetainInstance(true);
    }

    private JSONObject infosData;

    /**
     * Binding valid only between onCreateView and onDestroyView.
     */
    private FragmentRewardingPointsBinding b;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        b = FragmentRewardingPointsBinding.inflate(inflater, container, false);
        return b.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        b = null;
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

        // Cached so onResume can redraw without a new event.
        this.infosData = event.customerInfosData;

        Logger.debug("rewarding points data updated");
        updateView(event.customerInfosData);
    }


    @Override
    public void onResume() {
        super.onResume();
        if (infosData != null) {
            Logger.debug("Updating after resume");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateView(infosData);
                }
            }, 100);
        }
    }


    // getBarHeight() of the barilotto view is only known after the widget has been rendered:
    // until then, retry later. Then we can use its height to place the texts.
    public void updateView(JSONObject customerInfosData) {
        Logger.debug("Updating barilotto view");
        // Returns when there is no data yet or the view is not visible, since b may be null after
        // onDestroyView.
        if (customerInfosData == null || getActivity() == null || !isVisible()) {
            return;
        }

        // fill data and set the view
        // look for selected vehicle in vehicle list
        JSONObject ucvo;

        try {
            // If no vehicle is found or the lookup throws, the no-points message is shown and
            // nothing else changes.
            ucvo = DrivingBehaviourActivity.getVehicleObjectForCurrentContract(customerInfosData);

            if (ucvo == null) {
                Logger.error("vehicle not found");
                b.txtNoQuixaPoints.setVisibility(View.VISIBLE);
                return;
            }
        } catch (Exception ex) {
            Logger.error("Error loading usage fragment data:", ex);
            b.txtNoQuixaPoints.setVisibility(View.VISIBLE);
            return;
        }

        // The label positions need the measured bar height, so the same data is posted again until
        // layout has run; the retry stops if the fragment leaves the resumed state.
        if(isResumed() && getActivity() != null && b.barilotto.getBarHeight() == 0) {
            b.rewardingInfoContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isResumed() && getActivity() != null) updateView(customerInfosData);
                }
            }, 100);
            return;
        }

        // -1 marks missing points and leads to the no-points message; a missing frozen value
        // counts as 0, which means none.
        float points = (float) ucvo.optDouble("currentBehaviorPoints", -1);
        float frozenValue = (float) ucvo.optDouble("frozenBehaviorPoints", 0);

        // no points data
        if(points < 0) {
            b.txtNoQuixaPoints.setVisibility(View.VISIBLE);
            return;
        }
        b.txtNoQuixaPoints.setVisibility(View.GONE);

        // ANNUITY

        if(ucvo.optBoolean("isFirstAnnuity", true)) {
            b.barilotto.setMaxValue(800);
            b.barilotto.setLevel1Value(564);
            b.barilotto.setLevel2Value(756);
        }else{
            // 2 anno
            b.barilotto.setMaxValue(1040);
            b.barilotto.setLevel1Value(733);
            b.barilotto.setLevel2Value(983);
        }

        b.barilotto.setValue(points);
        b.barilotto.setFrozenValue(frozenValue);
        b.barilotto.postInvalidate();

        b.txtGreatDriver.setBackgroundTintList(ColorStateList.valueOf(0xffabbd00));// olive green
        b.txtGoodDriver.setBackgroundTintList(ColorStateList.valueOf(0xffeacf00)); // yellow
        b.txtRewardingInfo.setBackgroundTintList(ColorStateList.valueOf(0xff365a7f)); // dark blue
        b.txtPointsInfo.setBackgroundTintList(ColorStateList.valueOf(0xff6399d1)); // light blue

        FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) b.txtGoodDriver.getLayoutParams();
        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) b.txtGreatDriver.getLayoutParams();
        FrameLayout.LayoutParams layoutParams3 = (FrameLayout.LayoutParams) b.txtRewardingInfo.getLayoutParams();
        FrameLayout.LayoutParams layoutParams4 = (FrameLayout.LayoutParams) b.txtPointsInfo.getLayoutParams();

        // Each top margin is the bar height times one minus value over maximum, which measures
        // from the top of the bar, plus a fixed 40 dp offset and half the oval height. Some labels
        // also subtract part of their own height, so they sit above the mark.
        float resultHeight = b.barilotto.getBarHeight();
        Logger.debug("Barilotto height:" + resultHeight);

        // here we need to calculate the relative position of texts
        float top1 = resultHeight * (1 - b.barilotto.getLevel1Value() / b.barilotto.getMaxValue()) + Utils.dpToPx(40,getResources()) + b.barilotto.getOvalsHeight() / 2;

        float top2 = resultHeight * (1 - b.barilotto.getLevel2Value() / b.barilotto.getMaxValue()) + Utils.dpToPx(40,getResources()) - b.txtGreatDriver.getHeight() * 3.f/4.f + b.barilotto.getOvalsHeight() / 2;


        // top3 stays 0 when nothing is frozen; the label it positions is then invisible.
        float top3 = 0, top4;

        float offset = Utils.dpToPx(40,getResources());

        // With frozen points, the points balloon marks the frozen value and the rewarding label
        // marks the current points. Without them, only the points balloon is shown, at the current
        // points.
        if (frozenValue > 0) {

            top4 = resultHeight * (1 - b.barilotto.getFrozenValue() / b.barilotto.getMaxValue()) + offset + b.barilotto.getOvalsHeight() / 2;
            top3 = resultHeight * (1 - b.barilotto.getValue() / b.barilotto.getMaxValue()) + offset - b.txtRewardingInfo.getHeight() * 1 + b.barilotto.getOvalsHeight() / 2;

            b.txtRewardingInfo.setVisibility(View.VISIBLE);
            b.txtPointsInfo.setBackgroundResource(R.drawable.baloon2);
        } else {
            b.txtRewardingInfo.setVisibility(View.INVISIBLE);

            b.txtPointsInfo.setBackgroundResource(R.drawable.baloon1);
            top4 = resultHeight * (1 - b.barilotto.getValue() / b.barilotto.getMaxValue()) + offset - b.txtPointsInfo.getHeight() * 1 + b.barilotto.getOvalsHeight() / 2;

        }

        // Only the top margin changes for the two level labels; the two balloon labels get all
        // other margins set to 0.
        layoutParams1.setMargins(layoutParams1.leftMargin, (int) top1, layoutParams1.rightMargin, layoutParams1.bottomMargin);
        layoutParams2.setMargins(layoutParams2.leftMargin, (int) top2, layoutParams2.rightMargin, layoutParams2.bottomMargin);
        layoutParams3.setMargins(0, (int) top3, 0, 0);
        layoutParams4.setMargins(0, (int) top4, 0, 0);

        b.txtGoodDriver.setLayoutParams(layoutParams1);
        b.txtGreatDriver.setLayoutParams(layoutParams2);
        b.txtRewardingInfo.setLayoutParams(layoutParams3);
        b.txtPointsInfo.setLayoutParams(layoutParams4);

        // The number uses the device locale, for example 1040 becomes "1,040" in English and
        // "1.040" in Italian.
        NumberFormat format = NumberFormat.getInstance(Locale.getDefault());

        // show frozen value instead of points if is > 0

        if (frozenValue > 0) {
            b.txtRewardingPoints.setText(format.format(frozenValue));
        } else {
            b.txtRewardingPoints.setText(format.format(points));
        }

        Logger.debug("top1=" + top1 + ", top2=" + top2);

        // refresh layout of views
        b.txtGoodDriver.requestLayout();
        b.txtGoodDriver.postInvalidate();
        b.txtGreatDriver.requestLayout();
        b.txtGreatDriver.postInvalidate();
        b.txtRewardingInfo.requestLayout();
        b.txtRewardingInfo.postInvalidate();
        b.txtPointsInfo.requestLayout();
        b.txtPointsInfo.postInvalidate();
        // The containers are asked to lay out again as well, so the moved labels are placed by
        // their parents.
        b.rewardingInfoContainer.requestLayout();
        b.rewardingInfoContainer.postInvalidate();
        b.rewardingInfoContainer2.requestLayout();
        b.rewardingInfoContainer2.postInvalidate();
    }

}
