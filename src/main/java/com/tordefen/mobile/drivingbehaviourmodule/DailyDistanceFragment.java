/*
 * Shows, as a grouped bar chart, morning, afternoon and night distance for up to seven days ending
 * on a reference date, plus the three figures for one selected day. The reference date starts at
 * yesterday and is edited with year, month and day spinners. The change-date button asks the host
 * DrivingBehaviourActivity to load data, and the answer arrives as a sticky EventBus event in
 * onEventMainThread. That handler stores the JSON in dailyDataObj and calls updateGraph, which
 * records in dataOffset the array index of the first day drawn so updateValues can map a tapped
 * bar back to its entry.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.drivingbehaviourmodule.databinding.FragmentDailyDistanceBinding;
import com.tordefen.mobile.shared.logger.Logger;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;

import de.greenrobot.event.EventBus;

import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyDistanceFragment extends CobraBaseFragment {

    private FragmentDailyDistanceBinding binding;
    /**
     * Last day of the shown window; the spinner listeners write into it and changeDateClicked
     * sends it to the activity.
     */
    private GregorianCalendar refDate = (GregorianCalendar) GregorianCalendar.getInstance();
    /**
     * Applied to every distance before display; 1 for kilometres, replaced in initViews together
     * with um.
     */
    private double multiplier = 1;
    private String um = " Km";

    /**
     * Bar labels, a short weekday name and day of month.
     */
    private SimpleDateFormat sdf2 = new SimpleDateFormat("EEE dd");
    /**
     * Parses the first ten characters of a day field, e.g. "2024-03-04".
     */
    private SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Turns dates into digits that compare as plain numbers, e.g. 20240304 < 20240310.
     */
    private SimpleDateFormat sdf4 = new SimpleDateFormat("yyyyMMdd");

    /**
     * Last payload received; it stays null until a load succeeds, which is how initViews decides
     * whether to request data.
     */
    private JSONObject dailyDataObj;
    /**
     * Array index of the first bar drawn; a bar's x index plus this gives its index in the JSON
     * day array.
     */
    private int dataOffset = 0;

    public DailyDistanceFragment() {
        // Retaining the instance keeps refDate and dailyDataObj across configuration changes, so a
        // rebuilt view does not reload.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // Starts at yesterday, so a fragment built on 10 March covers 4 to 9 March.
        refDate.setTimeInMillis(System.currentTimeMillis());
        refDate.add(Calendar.DATE, -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentDailyDistanceBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The retained fragment outlives its view, so the binding is dropped here and rebuilt in
        // onCreateView.
        binding = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // registerSticky delivers the last DailyMileageDataUpdated at once, so a resumed fragment
        // redraws without reloading. It is unregistered in onStop, so a resume without a stop
        // finds it still registered.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_driving_behaviour, menu);
        // The find item's icon is glyph "Y" of the app icon font, sized to the configured icon
        // size and tinted with the default text colour.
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
        // Shows or hides the date picker row; it starts in whatever state the layout gives it.
        binding.selectDateContainer.setVisibility(binding.selectDateContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * Refills the day spinner with 1 up to the number of days in cal's month, 29 for February
     * 2024, and selects cal's current day at position day minus one.
     */
    void updateDaysSpinnerList(GregorianCalendar cal) {

        int days = cal.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
        ArrayList<String> dayStringList = new ArrayList<>();
        for (int i = 1; i <= days; i++) dayStringList.add("" + i);
        ArrayAdapter<String> dataAdapterDays = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, dayStringList);
        dataAdapterDays.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        binding.daySpinner.setAdapter(dataAdapterDays);
        binding.daySpinner.setSelection(cal.get(GregorianCalendar.DAY_OF_MONTH) - 1);
    }

    public void initViews() {

        // Reset each time the view is built so a changed unit preference is picked up; 12 km then
        // reads "7.5 Miles".
        multiplier = 1.0;
        um = " Km";

        if (Prefs.getAppPrefs().getDistanceUnits().equals("Miles")) {
            multiplier = 0.6211180124223602;
            um = " Miles";
        }

        binding.btDailyDistanceInfo.setTypeface(appLib.getAppIconsFont());
        binding.btDailyDistanceInfo.setOnClickListener(view -> showInfo());

        GradientDrawable circleDrawable = (GradientDrawable) binding.dailyMorningDot.getBackground();
        // mutate gives this background its own state, so recolouring the dot leaves other
        // drawables from the same resource alone; the three dots take the colours of the morning,
        // afternoon and night bar sets.
        circleDrawable.mutate();
        circleDrawable.setColor(appConfig().getBarilottoBaseColor());

        GradientDrawable circleDrawable2 = (GradientDrawable) binding.dailyAfternoonDot.getBackground();
        circleDrawable2.mutate();
        circleDrawable2.setColor(appConfig().getBarilottoLevel2Color());

        GradientDrawable circleDrawable3 = (GradientDrawable) binding.dailyNightDot.getBackground();
        circleDrawable3.mutate();
        circleDrawable3.setColor(appConfig().getBarilottoLevel1Color());

        Drawable progressDrawable = binding.loadingCircle.getIndeterminateDrawable();
        Drawable wrapDrawable = DrawableCompat.wrap(progressDrawable);
        DrawableCompat.setTint(wrapDrawable, appConfig().getPrimaryColor());

        //Years
        ArrayList<String> yearStringList = new ArrayList<>();
        // Year positions start at 2015, so position = year - 2015; setSelection and the year
        // listener below rely on that same base.
        for (int i = 2015; i <= Calendar.getInstance().get(Calendar.YEAR); i++) {
            yearStringList.add("" + i);
        }
        ArrayAdapter<String> dataAdapterYears = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, yearStringList);
        dataAdapterYears.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.yearSpinner.setAdapter(dataAdapterYears);

        //Months
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        // Months are shortened to a capitalised three-letter form, e.g. "january" becomes "Jan".
        // Shorter locale month names are kept whole.
        // Twelve: the JVM adds an empty thirteenth name (Android does not).
        for (int i = 0; i < 12; i++) months[i] = months[i].substring(0, 1).toUpperCase() + months[i].substring(1, Math.min(3, months[i].length()));
        ArrayAdapter<String> dataAdapterMonths = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, months);
        dataAdapterMonths.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.monthSpinner.setAdapter(dataAdapterMonths);

        // Initial selections are made from refDate before the listeners below are attached.
        binding.yearSpinner.setSelection(refDate.get(GregorianCalendar.YEAR) - 2015);
        binding.monthSpinner.setSelection(refDate.get(GregorianCalendar.MONTH));

        updateDaysSpinnerList(refDate);

        binding.yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Day goes to 1 before the year changes so a day missing in the target year cannot
                // roll the lenient calendar on, e.g. 29 February 2024 switched to 2023 would
                // become 1 March. As updateDaysSpinnerList then selects the 1st, picking a year
                // resets the day.
                refDate.set(GregorianCalendar.DAY_OF_MONTH, 1);
                refDate.set(GregorianCalendar.YEAR, i + 2015);
                updateDaysSpinnerList(refDate);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        binding.monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Same reason as the year listener: without the reset, 31 January switched to
                // February would land in March.
                refDate.set(GregorianCalendar.DAY_OF_MONTH, 1);
                refDate.set(GregorianCalendar.MONTH, i);
                updateDaysSpinnerList(refDate);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        binding.daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is day 1.
                refDate.set(GregorianCalendar.DAY_OF_MONTH, i + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        binding.btChangeDate.setBgColor(ColorStateList.valueOf(appConfig().getPrimaryColor()));
        binding.btChangeDate.setContentColor(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
        binding.btChangeDate.setTypeface(appLib.getAppFontBold());
        // Only this button starts a load; spinner changes just edit refDate.
        binding.btChangeDate.setOnClickListener(view -> changeDateClicked());

        binding.dailyDistanceGraph.setScaleYEnabled(false);
        binding.dailyDistanceGraph.setScaleXEnabled(false);

        binding.dailyDistanceGraph.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        binding.dailyDistanceGraph.getXAxis().resetLabelsToSkip();
        binding.dailyDistanceGraph.getXAxis().setSpaceBetweenLabels(1);
        binding.dailyDistanceGraph.getXAxis().setDrawGridLines(false);
        binding.dailyDistanceGraph.getXAxis().setAxisLineColor(getResources().getColor(R.color.db_graph_lines_color));

        binding.dailyDistanceGraph.getAxisLeft().setDrawAxisLine(false);
        binding.dailyDistanceGraph.getAxisLeft().setGridLineWidth(Utils.dpToPx(1, getResources()));
        binding.dailyDistanceGraph.getAxisLeft().setGridColor(getResources().getColor(R.color.db_graph_lines_color));
        binding.dailyDistanceGraph.getAxisLeft().setTextColor(getResources().getColor(R.color.db_graph_text_color));

        binding.dailyDistanceGraph.setNoDataText(getString(R.string.db_activity_no_data_try_again));
        binding.dailyDistanceGraph.setDoubleTapToZoomEnabled(false);
        binding.dailyDistanceGraph.setPinchZoom(false);

        binding.dailyDistanceGraph.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                // Tapping a bar shows that day's three values; losing the selection shows dashes.
                updateValues(e);
            }

            @Override
            public void onNothingSelected() {
                updateValues(null);
            }
        });

        // A new fragment loads yesterday's week at once; a retained one that already has data
        // makes no request.
        if (dailyDataObj == null) changeDateClicked();

        //Refresh fonts
        applyAppFontToViewGroup(binding.morningLayout);
        applyAppFontToViewGroup(binding.afternoonLayout);
        applyAppFontToViewGroup(binding.nightLayout);
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop stops events from reaching the view while the fragment
        // is stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEventMainThread(DrivingBehaviourActivity.DailyMileageDataUpdated event) {

        // The payload is read from the stored sticky event, not from the parameter, so the most
        // recently posted result is used.
        DrivingBehaviourActivity.DailyMileageDataUpdated result = EventBus.getDefault().getStickyEvent(DrivingBehaviourActivity.DailyMileageDataUpdated.class);

        // Missing data or an error clears the chart to show the unavailable text and hides the
        // loading circle; dailyDataObj keeps its previous value.
        if (result.dailyMileageData == null || result.error != null) {

            binding.loadingCircle.setVisibility(View.GONE);

            binding.dailyDistanceGraph.getPaint(Chart.PAINT_INFO).setColor(appConfig().getDefaultTextColor());
            binding.dailyDistanceGraph.setNoDataText(getString(R.string.db_activity_score_unavailable));
            binding.dailyDistanceGraph.setDescriptionColor(appConfig().getPrimaryColor());
            binding.dailyDistanceGraph.clear();

            return;
        }

        // With the statistics API outside demo mode the payload holds the arrays directly;
        // otherwise they sit under DailyMileageResponse. updateGraph and updateValues choose
        // arrays by the same test.
        if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) dailyDataObj = result.dailyMileageData;
        else dailyDataObj = result.dailyMileageData.optJSONObject("DailyMileageResponse");

        updateGraph();
    }

    public void changeDateClicked() {
        // A refDate later than the current moment gets an alert and no request; the loading circle
        // appears only for accepted dates.
        if (refDate.getTimeInMillis() > new Date().getTime()) {
            CobraDialogFragment.buildAlertDialog(this,
                    0,
                    getString(R.string.info),
                    getString(R.string.db_invalid_date_selected),
                    true,
                    getString(R.string.bt_ok)).show(getFragmentManager(), "alert_dialog");
            return;
        }
        binding.loadingCircle.setVisibility(View.VISIBLE);
        ((DrivingBehaviourActivity) getActivity()).loadDailyMileageData(refDate.getTime());
    }

    public void updateValues(Entry e) {

        if (e == null) {
            binding.txtDailyValue1.setText("---");
            binding.txtDailyValue2.setText("---");
            binding.txtDailyValue3.setText("---");
            return;
        }

        Logger.debug("Clicked entry:" + e.getXIndex());

        JSONObject dailyObj = null;
        double value1, value2, value3;
        // Maps a bar to its JSON entry: with dataOffset 3, the bar at x index 2 reads element 5.
        int dataIndex = e.getXIndex() + dataOffset;

        // JOUData or TRIData for the statistics API, picked by the forced Hz setting if set, else
        // the user's; Period otherwise.
        if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) {
            boolean hzUser = appLib.getServerLib().getUser().isHzValues();
            boolean useHz = appLib.getServerLib().forceHzKPI != null ? appLib.getServerLib().forceHzKPI : hzUser;
            if (useHz) dailyObj = dailyDataObj.optJSONArray("JOUData").optJSONObject(dataIndex);
            else dailyObj = dailyDataObj.optJSONArray("TRIData").optJSONObject(dataIndex);
        } else dailyObj = dailyDataObj.optJSONArray("Period").optJSONObject(dataIndex);

        try {
            // Capitalised keys are tried first, then lower-case ones, then 0; a Morning value of
            // 12 reads "12.0 Km".
            value1 = dailyObj.optDouble("Morning", dailyObj.optDouble("morning", 0)) * multiplier;
            value2 = dailyObj.optDouble("Afternoon", dailyObj.optDouble("afternoon", 0)) * multiplier;
            value3 = dailyObj.optDouble("Night", dailyObj.optDouble("night", 0)) * multiplier;

            NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
            // Always one decimal digit, with the locale's separator.
            nf.setMaximumFractionDigits(1);
            nf.setMinimumFractionDigits(1);

            binding.txtDailyValue1.setText(nf.format(value1) + um);
            binding.txtDailyValue2.setText(nf.format(value2) + um);
            binding.txtDailyValue3.setText(nf.format(value3) + um);

        } catch (Exception ex) {
            binding.txtDailyValue1.setText("---");
            binding.txtDailyValue2.setText("---");
            binding.txtDailyValue3.setText("---");
        }
    }

    public void updateGraph() {

        // Nothing is drawn while the fragment is detached or hidden; the loading circle is then
        // left as it is.
        if (getActivity() == null || !isVisible()) return;

        ArrayList<String> xVals = new ArrayList<>();
        List<BarEntry> yVals1 = new ArrayList<>();
        List<BarEntry> yVals2 = new ArrayList<>();
        List<BarEntry> yVals3 = new ArrayList<>();
        Date date = null;
        int days = 0;

        JSONArray tmpJSONArray = null;

        if (dailyDataObj != null) {

            if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) {
                boolean hzUser = appLib.getServerLib().getUser().isHzValues();
                boolean useHz = appLib.getServerLib().forceHzKPI != null ? appLib.getServerLib().forceHzKPI : hzUser;
                if (useHz) tmpJSONArray = dailyDataObj.optJSONArray("JOUData");
                else tmpJSONArray = dailyDataObj.optJSONArray("TRIData");
            } else {
                // A payload without Period leaves tmpJSONArray null and the chart gets empty sets.
                if (dailyDataObj.has("Period")) tmpJSONArray = dailyDataObj.optJSONArray("Period");
            }

            GregorianCalendar firstDay = (GregorianCalendar) GregorianCalendar.getInstance();
            firstDay.setTime(refDate.getTime());

            // The window starts six days before refDate, 10 March giving 4 March, or on the 1st of
            // refDate's month in demo mode.
            if (CobraServerLibrary.getInstance().isDemoMode()) firstDay.set(Calendar.DATE, 1);
            else firstDay.add(Calendar.DATE, -6);

            // E.g. 20240304, compared below against each day in the same form.
            long firstDayLong = Long.parseLong(sdf4.format(firstDay.getTime()), 10);
            days = 0;

            if (tmpJSONArray != null) {
                for (int i = 0; i < tmpJSONArray.length(); i++) {
                    JSONObject dailyObj = tmpJSONArray.optJSONObject(i);

                    try {
                        // Only the first ten characters are parsed, so "2024-03-04T00:00:00" reads
                        // as 4 March; an unparsable day throws ParseException and the empty catch
                        // skips it.
                        date = sdf3.parse(dailyObj.optString("Day", dailyObj.optString("day")).substring(0, 10));
                        // Days before the window are skipped; the first kept entry fixes
                        // dataOffset and every bar's x index is its array index minus dataOffset,
                        // which updateValues reverses.
                        if (Long.parseLong(sdf4.format(date)) < firstDayLong) continue;
                        else {
                            if (days == 0) dataOffset = i;
                            days++;
                        }
                        xVals.add(sdf2.format(date));
                        // No default is passed here, so a day missing both keys gives NaN, whereas
                        // the text rows fall back to 0.
                        yVals1.add(new BarEntry((float) dailyObj.optDouble("Morning", dailyObj.optDouble("morning")) * (float) multiplier, i - dataOffset));
                        yVals2.add(new BarEntry((float) dailyObj.optDouble("Afternoon", dailyObj.optDouble("afternoon")) * (float) multiplier, i - dataOffset));
                        yVals3.add(new BarEntry((float) dailyObj.optDouble("Night", dailyObj.optDouble("night")) * (float) multiplier, i - dataOffset));
                        // At most seven days are drawn; later entries are ignored.
                        if (days >= 7) break;
                    } catch (ParseException e) {
                    }
                }
            }
            Logger.debug("days found: " + days + ", firstDay:" + firstDay);
        }

        BarDataSet set1 = new BarDataSet(yVals1, "morning");
        set1.setColor(appConfig().getBarilottoBaseColor());

        BarDataSet set2 = new BarDataSet(yVals2, "afternoon");
        set2.setColor(appConfig().getBarilottoLevel2Color());

        BarDataSet set3 = new BarDataSet(yVals3, "night");
        set3.setColor(appConfig().getBarilottoLevel1Color());

        List<BarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);
        dataSets.add(set2);
        dataSets.add(set3);

        // One label per kept day and three bar sets, which the chart groups under each label.
        BarData data = new BarData(xVals, dataSets);
        data.setDrawValues(false);

        binding.dailyDistanceGraph.setData(data);
        // 0 is fully transparent in ARGB.
        binding.dailyDistanceGraph.setGridBackgroundColor(0);
        binding.dailyDistanceGraph.notifyDataSetChanged();
        binding.dailyDistanceGraph.setDescription("");
        binding.dailyDistanceGraph.setNoDataText(getString(R.string.db_activity_no_data_try_again));
        binding.dailyDistanceGraph.getLegend().setEnabled(false);
        binding.dailyDistanceGraph.getAxisRight().setEnabled(false);

        binding.dailyDistanceGraph.invalidate();

        // The text rows show the first drawn day until a bar is tapped.
        JSONObject dailyObj = null;

        // A null dailyDataObj or missing array raises a NullPointerException here, which is
        // logged; the text rows then keep their earlier values.
        try {
            if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) {
                boolean hzUser = appLib.getServerLib().getUser().isHzValues();
                boolean useHz = appLib.getServerLib().forceHzKPI != null ? appLib.getServerLib().forceHzKPI : hzUser;
                if (useHz) dailyObj = dailyDataObj.optJSONArray("JOUData").optJSONObject(dataOffset);
                else dailyObj = dailyDataObj.optJSONArray("TRIData").optJSONObject(dataOffset);
            } else dailyObj = dailyDataObj.optJSONArray("Period").optJSONObject(dataOffset);
        } catch (Exception ex) {
            Logger.error("Invalid data in dailyDistanceFragment");
        }

        if (dailyObj != null) {

            double dailyScore1 = dailyObj.optDouble("Morning", dailyObj.optDouble("morning", 0)) * multiplier;
            double dailyScore2 = dailyObj.optDouble("Afternoon", dailyObj.optDouble("afternoon", 0)) * multiplier;
            double dailyScore3 = dailyObj.optDouble("Night", dailyObj.optDouble("night", 0)) * multiplier;

            NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
            nf.setMaximumFractionDigits(1);
            nf.setMinimumFractionDigits(1);

            binding.txtDailyValue1.setText(nf.format(dailyScore1) + um);
            binding.txtDailyValue2.setText(nf.format(dailyScore2) + um);
            binding.txtDailyValue3.setText(nf.format(dailyScore3) + um);
        }

        // Hidden here after drawing and in the error branch of onEventMainThread.
        binding.loadingCircle.setVisibility(View.GONE);
    }

    public void showInfo() {
        // Built with no target fragment, unlike the invalid-date alert.
        CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info), getString(R.string.daily_graph_info_text), true, getString(R.string.bt_ok)).show(getFragmentManager(), "info");
    }
}
