/*
 * Shows how a user's driving distance for a chosen month splits into five journey-length bands, as
 * a table of averages, totals, percentages and community percentages, plus a bar chart. initViews
 * reads the unit preference, builds year and month spinners that edit refDate, and sets up the
 * chart. Tapping the change-date button asks the hosting DrivingBehaviourActivity to load data for
 * refDate. The result arrives as a sticky EventBus event between onResume and onStop;
 * onEventMainThread picks the right JSON block, then updateValues fills the table and updateGraph
 * draws the chart. Because the instance is retained, the loaded data, units and refDate survive
 * view re-creation.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.core.graphics.drawable.DrawableCompat;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.drivingbehaviourmodule.databinding.FragmentJourneyLengthBinding;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ValueFormatter;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JourneyLengthFragment extends CobraBaseFragment {

    private FragmentJourneyLengthBinding binding;

    /**
     * Band data picked from the event payload; it stays null until the first event arrives.
     * updateValues does nothing while it is null, and initViews treats null as the cue to start a
     * load.
     */
    private JSONObject journeyLengthDataObj;
    /**
     * The whole payload, kept only in stat-API non-demo mode, because there the community figures
     * sit at the top level rather than inside the selected block.
     */
    private JSONObject journeyLengthDataObjStatApi;
    /**
     * Month being viewed. The spinners change it, and changeDateClicked sends it to the activity;
     * it starts at the current time.
     */
    private GregorianCalendar refDate;

    /**
     * Factor applied to averages and totals but not to percentages: 1 for kilometres, 0.621… (1 /
     * 1.61) for miles. formatDistanceLabel also reads it, treating any value below 1 as miles.
     */
    private double multiplier;
    /**
     * Unit suffix, with its leading space, appended to each distance cell.
     */
    private String um;

    /**
     * A retained instance keeps fields across configuration changes, and the options menu is
     * needed for the find icon; units default to kilometres until initViews reads the preference.
     */
    public JourneyLengthFragment() {
        setRetainInstance(true);
        setHasOptionsMenu(true);
        refDate = (GregorianCalendar) GregorianCalendar.getInstance();
        multiplier = 1;
        um = " Km";
        refDate.setTimeInMillis(System.currentTimeMillis());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated unattached, and the binding is cleared in onDestroyView so that
        // the retained fragment does not keep views that are gone.
        binding = FragmentJourneyLengthBinding.inflate(inflater, container, false);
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
        // Runs on every view creation, including after rotation, so all view setup lives in
        // initViews.
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // registerSticky delivers the last posted event at once, so a re-created view redraws from
        // data that is already loaded. The guard avoids registering twice, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_driving_behaviour, menu);

        // The menu icon is a single character drawn in the app's icon font, so it renders as a
        // glyph sized from the app config.
        TextDrawable drawable = new TextDrawable(CobraAppLib.context);
        drawable.setTextColor(appConfig().getDefaultTextColor());
        drawable.setText("Y");
        drawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, CobraAppLib.getInstance(getContext()).getAppConfig().getIconSize());
        drawable.setTypeface(Typeface.createFromAsset(CobraAppLib.context.getAssets(), appLib.getAppIconsFontName()));

        menu.findItem(R.id.bhFindMenuItem).setIcon(drawable);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.bhFindMenuItem) {
            toggleFindBar();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void toggleFindBar() {
        // Switches between VISIBLE and GONE, so the hidden selector also gives up its layout
        // space.
        binding.selectDateContainer.setVisibility(binding.selectDateContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void initViews() {
        multiplier = 1;
        um = " Km";
        // Only the exact value "Miles" switches units; any other value keeps kilometres.
        if (Prefs.getAppPrefs().getDistanceUnits().equals("Miles")) {
            // Example: a 12.5 km average becomes 12.5 × 0.6211… ≈ 7.76, shown as "7.8 Miles".
            multiplier = 0.6211180124223602;
            um = " Miles";
        }

        // The header reads "% Km" or "% Miles".
        binding.txtTitleDistance.setText("%" + um);

        binding.btDailyDistanceInfo.setTypeface(appLib.getAppIconsFont());
        binding.btDailyDistanceInfo.setOnClickListener(v -> showInfo());

        DrawableCompat.setTint(DrawableCompat.wrap(binding.loadingCircle.getIndeterminateDrawable()), appConfig().getPrimaryColor());

        // Years run from 2015 to the current year inclusive, so spinner position = year − 2015.
        // For example, 2018 sits at position 3, and the listener adds 2015 back.
        List<String> years = new ArrayList<>();
        for (int i = 2015; i <= Calendar.getInstance().get(Calendar.YEAR); i++) {
            years.add("" + i);
        }

        ArrayAdapter<String> yearsArrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, years);
        yearsArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.yearSpinner.setAdapter(yearsArrayAdapter);

        List<String> months = new ArrayList<>();

        // Builds twelve month abbreviations in the default locale. The day is set to 1 before the
        // month, because on the 31st, setting February would otherwise roll over into March and
        // repeat a name.
        for (int i = 0; i < 12; i++) {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat monthDate = new SimpleDateFormat("MMM");
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.MONTH, i);
            String month_name = monthDate.format(cal.getTime());
            // Capitalises the first letter, since some locales give lower-case abbreviations.
            month_name = month_name.substring(0, 1).toUpperCase() + month_name.substring(1);
            months.add(month_name);
        }

        ArrayAdapter<String> monthsArrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, months);
        monthsArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.monthSpinner.setAdapter(monthsArrayAdapter);

        // Selections mirror refDate, so the pickers open on the month being viewed.
        binding.yearSpinner.setSelection(refDate.get(GregorianCalendar.YEAR) - 2015);
        binding.monthSpinner.setSelection(refDate.get(GregorianCalendar.MONTH));


        // The listeners only edit refDate; nothing loads until the change-date button is tapped.
        binding.yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override	public void onItemSelected(AdapterView<?> av,
                                                       View v,
                                                       int position,
                                                       long id)         {
                // Changes only the year, keeping the month and the day.
                refDate.set(GregorianCalendar.YEAR, position + 2015);
            }

            @Override	public void onNothingSelected(AdapterView<?> av) {}
        });

        binding.monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override	public void onItemSelected(AdapterView<?> av,
                                                       View v,
                                                       int position,
                                                       long id)         {
                // Clamps the day to the new month's length. Example: on 31 March, picking April
                // saves day 31, sets day 1, sets April (30 days) and then sets day 30. Setting the
                // month while the day is 31 would roll over into May.
                int day = refDate.get(GregorianCalendar.DAY_OF_MONTH);
                refDate.set(GregorianCalendar.DAY_OF_MONTH, 1);
                refDate.set(GregorianCalendar.MONTH, position);
                refDate.set(GregorianCalendar.DAY_OF_MONTH, Math.min(day, refDate.getActualMaximum(GregorianCalendar.DAY_OF_MONTH)));
            }

            @Override	public void onNothingSelected(AdapterView<?> av) {}
        });

        binding.btChangeDate.setBgColor(ColorStateList.valueOf(appConfig().getPrimaryColor()));
        binding.btChangeDate.setContentColor(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
        binding.btChangeDate.setTypeface(appLib.getAppFontBold());
        binding.btChangeDate.setOnClickListener(v -> changeDateClicked());

        // Zoom and scale gestures are turned off, so the five bars always fill the chart.
        binding.journeyLengthGraph.setScaleYEnabled(false);
        binding.journeyLengthGraph.setScaleXEnabled(false);
        binding.journeyLengthGraph.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        binding.journeyLengthGraph.getXAxis().resetLabelsToSkip();
        binding.journeyLengthGraph.getXAxis().setSpaceBetweenLabels(1);
        binding.journeyLengthGraph.getXAxis().setDrawGridLines(false);
        binding.journeyLengthGraph.getXAxis().setAxisLineColor(getResources().getColor(R.color.db_graph_lines_color));

        binding.journeyLengthGraph.getAxisLeft().setDrawAxisLine(false);
        binding.journeyLengthGraph.getAxisLeft().setGridLineWidth(Utils.dpToPx(1, getResources()));
        binding.journeyLengthGraph.getAxisLeft().setGridColor(getResources().getColor(R.color.db_graph_lines_color));
        binding.journeyLengthGraph.getAxisLeft().setTextColor(getResources().getColor(R.color.db_graph_text_color));

        binding.journeyLengthGraph.setDoubleTapToZoomEnabled(false);
        binding.journeyLengthGraph.setPinchZoom(false);

        // Null only before any data has loaded. A retained instance that already has data skips
        // the reload, and the sticky event redraws it.
        if (journeyLengthDataObj == null) {
            changeDateClicked();
            updateValues(null);
        }

        applyAppFontToViewGroup(binding.table);
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onResume, so events are only handled while the fragment
        // is started.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Reads the stored sticky event of this type rather than the parameter. Missing data or an
     * error hides the spinner and shows the "unavailable" text; otherwise a block is picked and
     * the table and chart are refreshed.
     */
    public void onEventMainThread(DrivingBehaviourActivity.JourneyDistributionDataUpdated event) {
        DrivingBehaviourActivity.JourneyDistributionDataUpdated stickyEvent = EventBus.getDefault().getStickyEvent(DrivingBehaviourActivity.JourneyDistributionDataUpdated.class);
        if (stickyEvent.journeyDistributionData == null || stickyEvent.error != null) {
            binding.loadingCircle.setVisibility(View.GONE);
            binding.journeyLengthGraph.getPaint(Chart.PAINT_INFO).setColor(appConfig().getDefaultTextColor());
            binding.journeyLengthGraph.setNoDataText(getString(R.string.db_activity_score_unavailable));
            binding.journeyLengthGraph.setDescriptionColor(appConfig().getPrimaryColor());
            // Clearing the chart data makes it show the no-data text set just above.
            binding.journeyLengthGraph.clear();
            return;
        }

        // In stat-API non-demo mode the payload holds two blocks, "JOUData" and "TRIData", chosen
        // by the user's hz flag. Any other mode reads the single "JourneyDistribution" block.
        if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) {
            journeyLengthDataObjStatApi = stickyEvent.journeyDistributionData;
            boolean hz = appLib.getServerLib().getUser().isHzValues();

            // A non-null forceHzKPI overrides the user's flag; null means no override.
            if (appLib.getServerLib().forceHzKPI != null)
                hz = appLib.getServerLib().forceHzKPI;

            if (hz) {
                journeyLengthDataObj = stickyEvent.journeyDistributionData.optJSONObject("JOUData");
            } else {
                journeyLengthDataObj = stickyEvent.journeyDistributionData.optJSONObject("TRIData");
            }
        } else {
            journeyLengthDataObj = stickyEvent.journeyDistributionData.optJSONObject("JourneyDistribution");
        }

        // updateGraph runs last, and it hides the loading circle.
        updateValues(null);
        updateGraph();
    }

    public void changeDateClicked() {
        // dates in the future are rejected

        long currentTime = (new Date()).getTime();

        // This compares full timestamps. refDate keeps the time of day from construction, so
        // choosing the current month passes, while any later month is rejected.
        if (refDate.getTimeInMillis() > currentTime) {
            CobraDialogFragment.buildAlertDialog(this, 0, getString(R.string.info), getString(R.string.db_invalid_date_selected), true, getString(R.string.bt_ok))
                    .show(getFragmentManager(), "alert_dialog");
        } else {
            // The spinner stays visible until the event handler's error branch or updateGraph
            // hides it. The cast requires the host to be DrivingBehaviourActivity.
            binding.loadingCircle.setVisibility(View.VISIBLE);
            ((DrivingBehaviourActivity)getActivity()).loadJourneyDistributionData(refDate.getTime());
        }
    }

    /**
     * Each value is looked up first by its PascalCase key and then by a camelCase variant. If
     * neither is present, optDouble gives NaN, which the formatter prints as its NaN symbol
     * instead of a number.
     */
    public void updateValues(Entry e) {
        if (journeyLengthDataObj == null)
            return;

        double avg5, avg8, avg80, avg160, avgL80,
                tot5, tot8, tot80, tot160, avgTotL80,
                perc5, perc8, perc80, perc160, totPercL80;

        // Distances are scaled by multiplier here; the percentages below are shown as received.
        avg5 = multiplier * journeyLengthDataObj.optDouble("AverageDistanceUnder1km", journeyLengthDataObj.optDouble("averageDistanceUnder1Km"));
        avg8 = multiplier * journeyLengthDataObj.optDouble("AverageDistanceOver1kmTo8km", journeyLengthDataObj.optDouble("averageDistanceOver1KmTo8Km"));
        avg80 = multiplier * journeyLengthDataObj.optDouble("AverageDistanceOver8kmTo16km", journeyLengthDataObj.optDouble("averageDistanceOver8KmTo16Km"));
        avg160 = multiplier * journeyLengthDataObj.optDouble("AverageDistanceOver16kmTo80km", journeyLengthDataObj.optDouble("averageDistanceOver16KmTo80Km"));
        avgL80 = multiplier * journeyLengthDataObj.optDouble("AverageDistanceOver80km", journeyLengthDataObj.optDouble("averageDistanceOver80Km"));

        tot5 = multiplier * journeyLengthDataObj.optDouble("TotalDistanceUnder1km", journeyLengthDataObj.optDouble("totalDistanceUnder1Km"));
        tot8 = multiplier * journeyLengthDataObj.optDouble("TotalDistanceOver1kmTo8km", journeyLengthDataObj.optDouble("totalDistanceOver1KmTo8Km"));
        tot80 = multiplier * journeyLengthDataObj.optDouble("TotalDistanceOver8kmTo16km", journeyLengthDataObj.optDouble("totalDistanceOver8KmTo16Km"));
        tot160 = multiplier * journeyLengthDataObj.optDouble("TotalDistanceOver16kmTo80km", journeyLengthDataObj.optDouble("totalDistanceOver16KmTo80Km"));
        avgTotL80 = multiplier * journeyLengthDataObj.optDouble("TotalDistanceOver80km", journeyLengthDataObj.optDouble("totalDistanceOver80Km"));

        perc5 = journeyLengthDataObj.optDouble("PercentageDistanceUnder1km", journeyLengthDataObj.optDouble("percentageDistanceUnder1Km"));
        perc8 = journeyLengthDataObj.optDouble("PercentageDistanceOver1kmTo8km", journeyLengthDataObj.optDouble("percentageDistanceOver1KmTo8Km"));
        perc80 = journeyLengthDataObj.optDouble("PercentageDistanceOver8kmTo16km", journeyLengthDataObj.optDouble("percentageDistanceOver8KmTo16Km"));
        perc160 = journeyLengthDataObj.optDouble("PercentageDistanceOver16kmTo80km", journeyLengthDataObj.optDouble("percentageDistanceOver16KmTo80Km"));
        totPercL80 = journeyLengthDataObj.optDouble("PercentageDistanceOver80km", journeyLengthDataObj.optDouble("percentageDistanceOver80Km"));

        // Exactly one decimal in the device locale: 7.764 → "7.8", 50 → "50.0" (or "50,0" where a
        // comma is the decimal mark).
        NumberFormat formatter = NumberFormat.getInstance(Locale.getDefault());
        formatter.setMinimumFractionDigits(1);
        formatter.setMaximumFractionDigits(1);

        // Each row shows the three values read from its own band's keys. For example, the to16km
        // row uses avg80, tot80 and perc80, which come from the Over8kmTo16km keys.
        binding.under1kmTitle.setText(formatDistanceLabel(getString(R.string.lt1km)));
        binding.under1kmAverage.setText(formatter.format(avg5) + um);
        binding.under1kmPercentage.setText(formatter.format(perc5) + "%");
        binding.under1kmTotal.setText(formatter.format(tot5) + um);

        binding.to8kmTitle.setText(formatDistanceLabel(getString(R.string.btw1and8)));
        binding.to8kmAverage.setText(formatter.format(avg8) + um);
        binding.to8kmPercentage.setText(formatter.format(perc8) + "%");
        binding.to8kmTotal.setText(formatter.format(tot8) + um);

        binding.to16kmTitle.setText(formatDistanceLabel(getString(R.string.btw8and16)));
        binding.to16kmAverage.setText(formatter.format(avg80) + um);
        binding.to16kmPercentage.setText(formatter.format(perc80) + "%");
        binding.to16kmTotal.setText(formatter.format(tot80) + um);

        binding.to80kmTitle.setText(formatDistanceLabel(getString(R.string.btw16and80)));
        binding.to80kmAverage.setText(formatter.format(avg160) + um);
        binding.to80kmPercentage.setText(formatter.format(perc160) + "%");
        binding.to80kmTotal.setText(formatter.format(tot160) + um);

        binding.over80kmTitle.setText(formatDistanceLabel(getString(R.string.more80)));
        binding.over80kmAverage.setText(formatter.format(avgL80) + um);
        binding.over80kmPercentage.setText(formatter.format(totPercL80) + "%");
        binding.over80kmTotal.setText(formatter.format(avgTotL80) + um);

        // getJSONObject throws when the community block is absent. The catch then clears the
        // community cells.
        try {
            JSONObject jsonObj;
            // Same mode test as in onEventMainThread: in stat-API mode the community block is the
            // payload's "communityStats", otherwise the selected block's "CommunityStats".
            if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) {
                jsonObj = journeyLengthDataObjStatApi.getJSONObject("communityStats");
            } else {
                jsonObj = journeyLengthDataObj.getJSONObject("CommunityStats");
            }

            binding.under1kmCommunity.setText(formatter.format(jsonObj.optDouble("Under1KM", jsonObj.optDouble("under1KM"))) + "%");
            binding.to8kmCommunity.setText(formatter.format(jsonObj.optDouble("Over1KMTo8KM", jsonObj.optDouble("over1KMTo8KM"))) + "%");
            binding.to16kmCommunity.setText(formatter.format(jsonObj.optDouble("Over8KMTo16KM", jsonObj.optDouble("over8KMTo16KM"))) + "%");
            binding.to80kmCommunity.setText(formatter.format(jsonObj.optDouble("Over16KMTo80KM", jsonObj.optDouble("over16KMTo80KM"))) + "%");
            binding.over80kmCommunity.setText(formatter.format(jsonObj.optDouble("Over80KM", jsonObj.optDouble("over80KM"))) + "%");
        } catch (JSONException ex) {
            binding.under1kmCommunity.setText("");
            binding.to8kmCommunity.setText("");
            binding.to16kmCommunity.setText("");
            binding.to80kmCommunity.setText("");
            binding.over80kmCommunity.setText("");
        }
    }

    /**
     * Only draws while the fragment is attached and visible. The bars use the Under1KM-style keys
     * (the same names as the community fields) read from the selected block, not the distance keys
     * used by the table; with no data the chart gets empty lists.
     */
    public void updateGraph() {
        if (getActivity() == null || !isVisible()) {
            return;
        }

        double dist0To5;
        double dist5To8;
        double dist8To80;
        double dist80To160;
        double distGT160;

        List<String> xVals = new ArrayList<>();
        List<BarEntry> yVals = new ArrayList<>();

        if (journeyLengthDataObj != null) {
            dist0To5   = journeyLengthDataObj.optDouble("Under1KM", journeyLengthDataObj.optDouble("under1KM"));
            dist5To8   = journeyLengthDataObj.optDouble("Over1KMTo8KM", journeyLengthDataObj.optDouble("over1KMTo8KM"));
            dist8To80  = journeyLengthDataObj.optDouble("Over8KMTo16KM", journeyLengthDataObj.optDouble("over8KMTo16KM"));
            dist80To160 = journeyLengthDataObj.optDouble("Over16KMTo80KM", journeyLengthDataObj.optDouble("over16KMTo80KM"));
            distGT160  = journeyLengthDataObj.optDouble("Over80KM", journeyLengthDataObj.optDouble("over80KM"));

            // Each bar's x index matches the position of its label in xVals below.
            yVals.add(new BarEntry((float)dist0To5, 0));
            yVals.add(new BarEntry((float)dist5To8, 1));
            yVals.add(new BarEntry((float)dist8To80, 2));
            yVals.add(new BarEntry((float)dist80To160, 3));
            yVals.add(new BarEntry((float)distGT160, 4));

            xVals.add(formatDistanceLabel(getString(R.string.lt1km)));
            xVals.add(formatDistanceLabel(getString(R.string.btw1and8)));
            xVals.add(formatDistanceLabel(getString(R.string.btw8and16)));
            xVals.add(formatDistanceLabel(getString(R.string.btw16and80)));
            xVals.add(formatDistanceLabel(getString(R.string.more80)));
        }

        BarDataSet barDataSet = new BarDataSet(yVals, "entries");
        barDataSet.setColor(appConfig().getPrimaryColor());

        // Shared by the bar values and the left axis, e.g. 23.456 → "23.5 %"; String.format uses
        // the default locale.
        ValueFormatter f = new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.format("%.1f %%", value);
            }
        };

        barDataSet.setValueFormatter(
                f
        );

        List<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(barDataSet);

        // This chart API takes the x-axis labels together with the data sets.
        BarData data = new BarData(xVals, dataSets);

        binding.journeyLengthGraph.setData(data);
        binding.journeyLengthGraph.setGridBackgroundColor(Color.TRANSPARENT);
        // Recomputes the chart's ranges for the new data before invalidate redraws it.
        binding.journeyLengthGraph.notifyDataSetChanged();
        binding.journeyLengthGraph.setDescription("");
        // Shown whenever the data set is empty, e.g. when no block has loaded yet.
        binding.journeyLengthGraph.setNoDataText(getString(R.string.db_activity_no_data_try_again));
        binding.journeyLengthGraph.getLegend().setEnabled(false);
        binding.journeyLengthGraph.getAxisRight().setEnabled(false);
        binding.journeyLengthGraph.getAxisLeft().setValueFormatter(f);
        binding.journeyLengthGraph.getBarData().setValueTextSize(
                getContext().getResources().getDimensionPixelSize(R.dimen.graph_bar_text_size));
        binding.journeyLengthGraph.invalidate();

        // Reached only after a successful draw; the error branch of onEventMainThread hides it
        // too.
        binding.loadingCircle.setVisibility(View.GONE);
    }

    /**
     * The dialog gets a null target fragment, so no result is routed back here.
     */
    public void showInfo() {
        CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info), getString(R.string.journey_graph_info_text), true, getString(R.string.bt_ok))
                .show(getFragmentManager(), "info");
    }

    /**
     * For miles, rewrites a kilometre label by plain substring replacement, applied in order. A
     * label such as "8 - 16 km" becomes "5 - 10 miles", and "80 km" becomes "50 miles". Labels
     * without these exact substrings pass through unchanged.
     */
    private String formatDistanceLabel(String label) {
        if (multiplier >= 1)
            return label;

        return label
                .replace("km", "miles")
                .replace("1 ", "0.6 ")
                .replace("8 ", "5 ")
                .replace("16", "10")
                .replace("80", "50");
    }
}
