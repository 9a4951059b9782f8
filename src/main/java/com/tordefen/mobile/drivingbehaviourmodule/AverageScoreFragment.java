/*
 * Shows a driving-score screen for the current contract's vehicle: current and average score
 * texts, two tips, four pairs of marker icons placed along tracks, and a line chart of recent
 * weekly scores. Data arrives as a sticky CustomerInfosDataUpdated event on the EventBus, which is
 * registered in onStart and dropped in onStop. The handler keeps the JSON in customerInfos and
 * renders through updateView only while the fragment is resumed, and onResume renders whatever was
 * kept. updateView may defer itself until the track has been laid out, and then sets marker
 * margins, texts and the chart in one pass.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.drivingbehaviourmodule.databinding.FragmentAverageScoreBinding;
import com.tordefen.mobile.shared.logger.Logger;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AverageScoreFragment extends CobraBaseFragment {

    /**
     * Last payload from the event bus, kept so onResume can redraw it; while it is null, onResume
     * draws nothing.
     */
    private JSONObject customerInfos = null;
    /**
     * Valid only between onCreateView and onDestroyView.
     */
    private FragmentAverageScoreBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentAverageScoreBinding.inflate(inflater, container, false);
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
     * Retaining the instance keeps customerInfos across activity re-creation, while the view and
     * binding are rebuilt each time.
     */
    public AverageScoreFragment() {
        setRetainInstance(true);
    }

    /**
     * Runs once per created view from onViewCreated: applies the app icon font to the glyph views
     * and wires the info button.
     */
    public void initViews() {
        binding.car1.setTypeface(appLib.getAppIconsFont());
        binding.car2.setTypeface(appLib.getAppIconsFont());
        binding.btAverageScoreInfo.setTypeface(appLib.getAppIconsFont());
        binding.btAverageScoreInfo.setOnClickListener(v -> showInfo());

        binding.icCar11.setTypeface(appLib.getAppIconsFont());
        binding.icCar12.setTypeface(appLib.getAppIconsFont());
        binding.icCar21.setTypeface(appLib.getAppIconsFont());
        binding.icCar22.setTypeface(appLib.getAppIconsFont());
        binding.icCar31.setTypeface(appLib.getAppIconsFont());
        binding.icCar32.setTypeface(appLib.getAppIconsFont());
        binding.icCar41.setTypeface(appLib.getAppIconsFont());
        binding.icCar42.setTypeface(appLib.getAppIconsFont());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sticky registration delivers the last CustomerInfosDataUpdated right away; since this is
        // before onResume, that event is only stored and onResume then draws it.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("average resumed:" + (this.customerInfos != null));
        if (customerInfos != null)
            updateView(customerInfos);
    }

    /**
     * EventBus calls onEvent on the posting thread, so the redraw is posted to the main looper;
     * while the fragment is not resumed the data is only stored for onResume.
     */
    public void onEvent(DrivingBehaviourActivity.CustomerInfosDataUpdated event) {
        this.customerInfos = event.customerInfosData;
        if (!isResumed()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> updateView(event.customerInfosData));
    }

    /**
     * Does nothing when the fragment is detached or not visible. Otherwise it reads the scores,
     * checks the components, checks the track width (which may reschedule the whole call), then
     * places the markers, sets the texts and builds the chart.
     */
    public void updateView(JSONObject infosData) {
        if (getActivity() == null || !isVisible()) {
            return;
        }

        double currentScore;
        double averageScore;
        JSONObject twsV2;

        try {

            // The vehicle is the first whose ccn matches, ignoring case, the analytic contract
            // number at the stored current index.
            String ccn = getCurrentContract().getAnalyticContractNumber(Prefs.getAppPrefs().getCurrentAnalyticContractIndex());

            JSONArray vehicles = infosData.optJSONObject("customer").optJSONObject("vehicles").optJSONArray("vehicle");
            JSONObject vehicle = null;
            for (int i = 0, s = vehicles.length(); i < s; i++) {
                JSONObject candidate = vehicles.optJSONObject(i);
                if (ccn.equalsIgnoreCase(candidate.optString("ccn"))) {
                    vehicle = candidate;
                    break;
                }
            }

            twsV2 = vehicle.optJSONObject("TWScoreV2");
            currentScore = twsV2.optDouble("CurrentScore");
            averageScore = twsV2.optDouble("AverageScore");
        } catch (Exception e) {
            Logger.error("Error loading usage fragment data:", e);
            return;
        }

        // A TWScoreV2 without ScoreComponents, or with fewer than four entries, draws nothing.
        JSONObject componentsNode = twsV2.optJSONObject("ScoreComponents");
        JSONArray scoreComponents = componentsNode == null ? null : componentsNode.optJSONArray("ScoreComponents");
        if (scoreComponents == null || scoreComponents.length() < 4) {
            Logger.debug("average score components missing");
            return;
        }
        // The track width is taken from the laid-out view. Before the first layout it is 0, so
        // drawing waits for the next layout pass.
        int barLen = binding.baseBarBg.getWidth();
        Logger.debug("barLen:" + barLen + ", icCar11Width:" + binding.icCar11.getWidth());
        if (barLen == 0) {
            binding.baseBarBg.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Removing the listener first makes it fire once; updateView then sees the
                    // real width, or registers again if the width is still 0.
                    v.removeOnLayoutChangeListener(this);
                    updateView(infosData);
                }
            });
            return;
        }
        // Subtracting the icon width lets a marker at 100% end at the track's right edge. Example:
        // a 700 px track with a 60 px icon gives barLen 640.
        barLen -= binding.icCar11.getWidth();

        // Markers start 100 dp from the left, converted to pixels for the screen density.
        final int barStart = Utils.dpToPx(100, getResources());
        FrameLayout.LayoutParams lp11 = (FrameLayout.LayoutParams) binding.icCar11.getLayoutParams();
        FrameLayout.LayoutParams lp12 = (FrameLayout.LayoutParams) binding.icCar12.getLayoutParams();
        FrameLayout.LayoutParams lp21 = (FrameLayout.LayoutParams) binding.icCar21.getLayoutParams();
        FrameLayout.LayoutParams lp22 = (FrameLayout.LayoutParams) binding.icCar22.getLayoutParams();
        FrameLayout.LayoutParams lp31 = (FrameLayout.LayoutParams) binding.icCar31.getLayoutParams();
        FrameLayout.LayoutParams lp32 = (FrameLayout.LayoutParams) binding.icCar32.getLayoutParams();
        FrameLayout.LayoutParams lp41 = (FrameLayout.LayoutParams) binding.icCar41.getLayoutParams();
        FrameLayout.LayoutParams lp42 = (FrameLayout.LayoutParams) binding.icCar42.getLayoutParams();

        Logger.debug("before lp11:" + lp11.leftMargin + ", lp12:" + lp12.leftMargin + ", average:" + scoreComponents.optJSONObject(0).optInt("Average"));

        // The margin is barStart + barLen * percent / 100, multiplied before the integer division.
        // Example: barStart 300, barLen 640 and Average 45 give 300 + 28800 / 100 = 588. The first
        // icon of each pair marks the component's Average and the second its Value, and an absent
        // key gives 0, which is the track start.
        lp11.leftMargin = barStart + (barLen * (scoreComponents.optJSONObject(0).optInt("Average")) / 100);
        lp12.leftMargin = barStart + (barLen * (scoreComponents.optJSONObject(0).optInt("Value")) / 100);
        binding.icCar11.setLayoutParams(lp11);
        binding.icCar12.setLayoutParams(lp12);

        Logger.debug("after lp11:" + lp11.leftMargin + ", lp12:" + lp12.leftMargin);

        binding.icCar11.requestLayout();
        binding.icCar11.postInvalidate();
        binding.icCar12.requestLayout();
        binding.icCar12.postInvalidate();

        // Components 1 to 3 are placed the same way in array order; these fixed indexes are why
        // four components are required above.
        lp21.leftMargin = barStart + (barLen * (scoreComponents.optJSONObject(1).optInt("Average")) / 100);
        lp22.leftMargin = barStart + (barLen * (scoreComponents.optJSONObject(1).optInt("Value")) / 100);
        binding.icCar21.setLayoutParams(lp21);
        binding.icCar22.setLayoutParams(lp22);

        binding.icCar21.requestLayout();
        binding.icCar21.postInvalidate();
        binding.icCar22.requestLayout();
        binding.icCar22.postInvalidate();

        lp31.leftMargin = barStart + (barLen * (scoreComponents.optJSONObject(2).optInt("Average")) / 100);
        lp32.leftMargin = barStart + (barLen * (scoreComponents.optJSONObject(2).optInt("Value")) / 100);
        binding.icCar31.setLayoutParams(lp31);
        binding.icCar32.setLayoutParams(lp32);

        binding.icCar31.requestLayout();
        binding.icCar31.postInvalidate();
        binding.icCar32.requestLayout();
        binding.icCar32.postInvalidate();

        lp41.leftMargin = barStart + (barLen * (scoreComponents.optJSONObject(3).optInt("Average")) / 100);
        lp42.leftMargin = barStart + (barLen * (scoreComponents.optJSONObject(3).optInt("Value")) / 100);
        binding.icCar41.setLayoutParams(lp41);
        binding.icCar42.setLayoutParams(lp42);

        binding.icCar41.requestLayout();
        binding.icCar41.postInvalidate();
        binding.icCar42.requestLayout();
        binding.icCar42.postInvalidate();

        // Scores use the device locale's number format, and absent tips show as empty text.
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
        binding.bhAverageTxtCurrentScore.setText(numberFormat.format(currentScore));
        binding.bhAverageTxtAverageScore.setText(numberFormat.format(averageScore));

        binding.bhAverageTip1.setText(twsV2.optString("Tip_1", ""));
        binding.bhAverageTip2.setText(twsV2.optString("Tip_2", ""));

        ArrayList<String> xValues = new ArrayList<>();
        List<Entry> yValues = new ArrayList<>();

        // Chart errors are caught separately, so a bad ScoresList leaves the markers and texts
        // already set in place.
        try {
            // Both formats use the default locale. A ScoreDate that does not match the first
            // pattern makes parse throw into the catch before setData, and the chart keeps its old
            // data.
            SimpleDateFormat dmy = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            SimpleDateFormat md = new SimpleDateFormat("MMM d");

            JSONArray scoreList = twsV2.optJSONObject("ScoresList").optJSONArray("ScoreList");
            int l = scoreList.length();

            // Only the last five scores are charted. Example: with 8 scores lastWeeks is 3, so
            // indexes 3 to 7 become x positions 0 to 4; with 3 scores lastWeeks clamps to 0 and
            // all of them are shown.
            final int from = 5;
            int lastWeeks = l - from;
            if (lastWeeks < 0) {
                lastWeeks = 0;
            }

            for (int i = lastWeeks; i < l; i++) {
                JSONObject score = scoreList.optJSONObject(i);

                xValues.add(md.format(dmy.parse(score.optString("ScoreDate"))));
                // The x index counts from lastWeeks, so each entry lines up with the label just
                // added to xValues.
                yValues.add(new Entry((float) score.optDouble("ScoreValue"), i - lastWeeks));
            }

            LineDataSet set = new LineDataSet(yValues, "Weekly Score");
            set.setColor(appConfig().getPrimaryColor());
            set.setDrawCircles(false);
            set.setDrawCubic(true);
            set.setCubicIntensity(0.2f);

            LineData lineData = new LineData(xValues, set);
            lineData.setDrawValues(false);
            binding.averageScoreWeeklyGraph.setData(lineData);
            binding.averageScoreWeeklyGraph.getLegend().setEnabled(false);
            binding.averageScoreWeeklyGraph.setGridBackgroundColor(0);
            binding.averageScoreWeeklyGraph.setDescription("");

            XAxis xAxis = binding.averageScoreWeeklyGraph.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setTextColor(appConfig().getPrimaryColor());
            xAxis.setDrawGridLines(false);

            YAxis leftAxis = binding.averageScoreWeeklyGraph.getAxisLeft();
            // The left axis starts at 0 and the right axis is hidden.
            leftAxis.setAxisMinValue(0);
            leftAxis.enableGridDashedLine(5, 5, 5);
            leftAxis.setDrawLimitLinesBehindData(true);

            YAxis rightAxis = binding.averageScoreWeeklyGraph.getAxisRight();
            rightAxis.setEnabled(false);

            binding.averageScoreWeeklyGraph.postInvalidate();

        } catch (Exception e) {
            Logger.error(Logger.GLOBAL_TAG, e, "Error creating weekly score graph");
        }
    }

    /**
     * Shows an alert built from the info title, the average_info_txt message and an OK label,
     * under the tag "info".
     */
    public void showInfo() {
        CobraDialogFragment dialog = CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info), getString(R.string.average_info_txt), true, getString(R.string.bt_ok));
        dialog.show(getFragmentManager(), "info");
    }
}
