/*
 * Shows a line chart and a list of rows with monthly driving scores for up to twelve months that
 * end at a reference month the user picks. The year and month spinners only change refDate. The
 * change-date button, and every onResume, shows the loading circle and asks the host
 * DrivingBehaviourActivity to load the data. The result comes back as a sticky EventBus event that
 * is handled on the main thread. onEventMainThread works out the payload shape from the stat-API
 * and demo flags and stores it in monthlyDataObject. updateGraph then cuts a window of period
 * entries out of it and rebuilds both the chart and the rows.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.drivingbehaviourmodule.databinding.FragmentMonthlyScoreBinding;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ValueFormatter;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MonthlyScoreFragment extends CobraBaseFragment {
    /**
     * Reference month, which is the last month of the chart window. The spinner listeners change
     * it in place, and the constructor starts it at the current time.
     */
    private GregorianCalendar refDate = (GregorianCalendar) GregorianCalendar.getInstance();

    private FragmentMonthlyScoreBinding binding;

    /**
     * Axis label format, a short standalone month name plus a two-digit year in the default
     * locale, for example "2024-03" becomes "Mar 24".
     */
    private SimpleDateFormat sdf2 = new SimpleDateFormat("LLL yy");

    /**
     * Parses and formats the "yyyy-MM" month keys. Because the strings are zero-padded, plain
     * string comparison orders them by date: "2023-11" sorts before "2024-02".
     */
    private SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM");
    /**
     * Full month name and year in the app's language, used for the row labels.
     */
    private SimpleDateFormat sdf4 = new SimpleDateFormat("LLLL yyyy", new Locale(Prefs.getAppPrefs().getAppLanguage()));

    /**
     * KPI codes tried in this order. The first one present in a month gives that month's score.
     * OverallScoreFragment leaves out the same three codes from its KPI rows.
     */
    private final String KPI_LIST_CODE[] = new String[]{"OV01", "OVHZ", "TF01"};

    public MonthlyScoreFragment() {
        super();
        // Retaining the instance keeps refDate and monthlyDataObject across configuration changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        refDate.setTimeInMillis(System.currentTimeMillis());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentMonthlyScoreBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The binding is only valid between onCreateView and onDestroyView.
        binding = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, using whatever month refDate currently holds.
        changeDateClicked();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_driving_behaviour, menu);

        // Draws the character "Y" in the app icon font as the icon of the find menu item.
        TextDrawable icon = new TextDrawable(CobraAppLib.context);
        icon.setTextColor(appConfig().getDefaultTextColor());
        icon.setText("Y");
        icon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, CobraAppLib.getInstance(getContext()).getAppConfig().getIconSize());
        icon.setTypeface(Typeface.createFromAsset(CobraAppLib.context.getAssets(), appLib.getAppIconsFontName()));
        menu.findItem(R.id.bhFindMenuItem).setIcon(icon);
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
        // Shows or hides the year and month pickers.
        binding.selectDateContainer.setVisibility(binding.selectDateContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void initViews() {
        binding.btMonthlyScoreInfo.setTypeface(appLib.getAppIconsFont());
        binding.btMonthlyScoreInfo.setOnClickListener(view -> showInfo());

        DrawableCompat.setTint(

                DrawableCompat.wrap(binding.loadingCircle.getIndeterminateDrawable()),

                appConfig().getPrimaryColor()

        );

        //fill spinners...
        ArrayList<String> years = new ArrayList<>();
        for(int i=2015; i<=refDate.get(GregorianCalendar.YEAR); i++) years.add(""+i);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),android.R.layout.simple_spinner_dropdown_item, years);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.yearSpinner.setAdapter(adapter);

        ArrayList<String> months = new ArrayList<>();
        // Builds the twelve month names in the default locale with the first letter in upper case.
        for(int i=0; i<12; i++) {

            // The day is set to the 1st first, so setting any month never rolls over into the
            // next one.
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat month_date = new SimpleDateFormat("MMM");
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.MONTH, i);
            String m = month_date.format(cal.getTime());
            months.add(m.substring(0,1).toUpperCase()+m.substring(1));

        }
        adapter = new ArrayAdapter<String>(getContext(),android.R.layout.simple_spinner_item, months);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.monthSpinner.setAdapter(adapter);

        binding.yearSpinner.setSelection(refDate.get(GregorianCalendar.YEAR)-2015);
        binding.monthSpinner.setSelection(refDate.get(GregorianCalendar.MONTH));

        binding.yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only changes the year of refDate. Nothing is reloaded until the change-date
                // button is pressed.
                refDate.set(GregorianCalendar.YEAR, i+2015);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        binding.monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Setting the day to 1 first means that, for example, 31 January changed to
                // February does not roll over into March.
                refDate.set(GregorianCalendar.DAY_OF_MONTH, 1);
                refDate.set(GregorianCalendar.MONTH, i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        binding.btChangeDate.setBgColor(ColorStateList.valueOf(appConfig().getPrimaryColor()));

        binding.btChangeDate.setContentColor(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));

        binding.btChangeDate.setTypeface(appLib.getAppFontBold());

        // Reloads the data for the refDate chosen with the spinners.
        binding.btChangeDate.setOnClickListener(view -> changeDateClicked());

        // Allows horizontal zoom only. updateGraph later turns off touch altogether.
        binding.monthlyScoreGraph.setScaleYEnabled(false);
        binding.monthlyScoreGraph.setScaleXEnabled(true);
        binding.monthlyScoreGraph.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        binding.monthlyScoreGraph.getXAxis().resetLabelsToSkip();
        binding.monthlyScoreGraph.getXAxis().setSpaceBetweenLabels(1);
        binding.monthlyScoreGraph.getXAxis().setDrawGridLines(false);
        binding.monthlyScoreGraph.getXAxis().setAxisLineColor(getResources().getColor(R.color.db_graph_lines_color));
        binding.monthlyScoreGraph.getAxisLeft().setGridLineWidth(Utils.dpToPx(1f, getResources()));
        binding.monthlyScoreGraph.getAxisLeft().setDrawAxisLine(false);
        binding.monthlyScoreGraph.getAxisLeft().setGridColor(getResources().getColor(R.color.db_graph_lines_color));
        binding.monthlyScoreGraph.getAxisLeft().setTextColor(getResources().getColor(R.color.db_graph_text_color));
        // Shown while the chart has no data set.
        binding.monthlyScoreGraph.setNoDataText(getString(R.string.db_activity_no_data_try_again));
    }

    @Override
    public void onStart() {
        super.onStart();
        // A sticky registration delivers the last posted event as soon as the fragment registers.
        // A result posted while the fragment was stopped therefore still reaches the chart.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {

        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Last payload that loaded correctly, already unwrapped. It is null until the first good event
     * arrives.
     */
    private JSONObject monthlyDataObject;
    public void onEventMainThread(DrivingBehaviourActivity.MonthlyPolicyScoresDataUpdated event) {
        // On a null payload or an error, the chart is cleared and the "score unavailable" text is
        // shown. monthlyDataObject keeps its earlier value.
        if(event.monthlyPolicyScoresData==null || event.error!=null) {
            binding.loadingCircle.setVisibility(View.GONE);
            binding.monthlyScoreGraph.getPaint(Chart.PAINT_INFO).setColor(appConfig().getDefaultTextColor());
            binding.monthlyScoreGraph.setNoDataText("");
            binding.tvMonthlyScoreNoData.setVisibility(View.VISIBLE);
            binding.tvMonthlyScoreNoData.setText(getString(R.string.db_activity_score_unavailable));
            binding.monthlyScoreGraph.clear();
            return;
        }

        else {
            binding.tvMonthlyScoreNoData.setVisibility(View.GONE);
        }

        // With the stat API outside demo mode the payload is used as it is. Otherwise it is
        // unwrapped from its "MonthlyPolicyScoresResponse" object.
        if(appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode())
            monthlyDataObject =  event.monthlyPolicyScoresData;
        else
            monthlyDataObject =  event.monthlyPolicyScoresData.optJSONObject("MonthlyPolicyScoresResponse");

        updateGraph();
    }
    public void changeDateClicked() {
        // The loading circle is hidden again by onEventMainThread or updateGraph.
        binding.loadingCircle.setVisibility(View.VISIBLE);
        ((DrivingBehaviourActivity)getActivity()).loadMonthlyPolicyScoresData();
    }

    /**
     * Index in the period array where the shown window starts. -1 means no entry falls on or after
     * the start month.
     */
    private int dataOffset = 0;
    public void updateGraph() {
        // Does nothing while the fragment is detached or hidden. The stored data is drawn on the
        // next event.
        if(getActivity()==null || !isVisible()) return;

        binding.loadingCircle.setVisibility(View.GONE);
        // The month rows are rebuilt from scratch on every update.
        binding.monthsDataContainer.removeAllViews();

        if(monthlyDataObject==null) return;

        ArrayList<String> xVals = new ArrayList<>();
        List<Entry> yVals = new ArrayList<>();
        // The start month is refDate minus 11 months, so the window covers twelve months
        // inclusive. For example, refDate 2024-03 gives startDate "2023-04".
        GregorianCalendar startGc = (GregorianCalendar)refDate.clone();
        startGc.add(GregorianCalendar.MONTH, -11);
        String startDate = sdf3.format(startGc.getTime());
        int imin, imax;
        JSONArray ja = null;

        boolean useNewIF = appLib.getServerLib().useStatAPI;

        // Stat API: uses the JOUData period array when HZ values apply, otherwise TRIData. A
        // non-null forceHzKPI overrides the user's flag. With no user, ja stays null and the
        // no-data message follows.
        if(useNewIF && !appLib.getServerLib().isDemoMode()) {
            if(appLib.getServerLib().getUser()!=null) {
                boolean useHz = appLib.getServerLib().getUser().isHzValues();
                // if HZ is forced by user or when user has "can has HZ" and it isn't forced by appLib.serverLib.forceHzKPI=false
                useHz = appLib.getServerLib().forceHzKPI!=null?appLib.getServerLib().forceHzKPI.booleanValue():useHz;
                if(useHz)
                    ja = monthlyDataObject.optJSONObject("JOUData").optJSONArray("period");
                else
                    ja = monthlyDataObject.optJSONObject("TRIData").optJSONArray("period");
            }
        } else {
            // Demo mode or the older interface: a single "Period" array.
            ja = monthlyDataObject.optJSONArray("Period");
        }

        dataOffset = -1;
        imin = 0;
        imax = 0;

        // Finds the first entry, in array order, whose month is not earlier than startDate. The
        // month is read from "Month" or else "month", and substring keeps only its "yyyy-MM" part.
        if(ja != null && ja.length() > 0) {
            imin = 0;
            imax = ja.length();
            for (int i = imin; i < imax; i++) {
                JSONObject jo = ja.optJSONObject(i);
                String month = jo.optString("Month",jo.optString("month"));
                month = month.substring(0,7);
                if(month.compareTo(startDate)>=0) {
                    dataOffset = i;
                    break;
                }
            }
        }

        // No entry on or after the start month, so the chart is cleared and the timeframe message
        // is shown.
        if(dataOffset<0) {
            binding.monthlyScoreGraph.getPaint(Chart.PAINT_INFO).setColor(appConfig().getDefaultTextColor());
            binding.monthlyScoreGraph.setNoDataText("");
            binding.tvMonthlyScoreNoData.setVisibility(View.VISIBLE);
            binding.tvMonthlyScoreNoData.setText(getString(R.string.db_monthlyscore_no_data_timeframe));
            binding.monthlyScoreGraph.clear();
            return;
        }

        else {
            binding.tvMonthlyScoreNoData.setVisibility(View.GONE);
        }

        // keep a full 12-month window when the data ends before it
        if(dataOffset>0 && dataOffset+12>imax) {
            // Example: imax=15 and dataOffset=10 gives 10+12>15, so dataOffset becomes 3 and
            // entries 3 to 14 are shown. An offset of 0 is never moved.
            dataOffset = imax-12;
            if(dataOffset<0) dataOffset = 0;
        }

        // At most twelve points. The x index counts from 0 at dataOffset.
        for(int i=dataOffset; i<dataOffset+12 && i<imax; i++) {
            double score = 0d;
            JSONObject jo = ja.optJSONObject(i);
            String month = jo.optString("Month",jo.optString("month"));
            month = month.substring(0,7);

            if(useNewIF && !appLib.getServerLib().isDemoMode()) {
                JSONArray kpiScores = jo.optJSONArray("kpiScores");
                // Returns the value of the first code whose KPI object is found. If none is found,
                // score stays 0.
                for(String kpiCode : KPI_LIST_CODE) {
                    JSONObject kpiObj = appLib.getServerLib().getKpiObject(kpiScores, kpiCode, null);

                    if(kpiObj != null) {
                        // this is the first available value from the list
                        score = kpiObj.optDouble("value", 0.0);
                        break;
                    }
                }
            }

            else
                score = jo.optJSONObject("Scores").optDouble("KpiTotal");

            // The y value is the score rounded to the nearest integer.
            yVals.add(new Entry(Math.round((float)score), (i-dataOffset)));
            try {
                // Formats "yyyy-MM" as the axis label, for example "2024-03" becomes "Mar 24".
                String label = sdf2.format(sdf3.parseObject(month));
                // Pads the label of the last array entry with three trailing spaces.
                if(i==imax-1) label+="   ";
                xVals.add(label);
                // Inflating with a root attaches the row to the container. The new row is then the
                // container's last child, which the next line fetches.
                getActivity().getLayoutInflater().inflate(R.layout.month_data_layout, binding.monthsDataContainer);
                LinearLayout monthView = (LinearLayout)binding.monthsDataContainer.getChildAt(binding.monthsDataContainer.getChildCount()-1);
                applyAppFontToViewGroup(monthView);
                TextView mv = (TextView)monthView.findViewById(R.id.txtMonthName);
                TextView mvalue = (TextView)monthView.findViewById(R.id.txtMonthValue);
                mv.setText(WordUtils.capitalize(sdf4.format(sdf3.parseObject(month))));
                // The row casts the score to int, which drops the fraction, while the chart rounds
                // it. A score of 72.6 reads 72 in the row and 73 on the chart.
                mvalue.setText(String.format(Locale.ENGLISH,"%d",(int)score));
            } catch (ParseException e) {

            }
        }

        // A single month is doubled at x indices 0 and 1, with its label repeated, so the line has
        // two points to join.
        if(yVals.size()==1) {
            yVals.get(0).setXIndex(1);
            yVals.add(0, new Entry(Math.round(yVals.get(0).getVal()), 0));
            xVals.add(0, xVals.get(0).toString());
        }

        LineDataSet set1 = new LineDataSet(yVals, "Score");
        set1.setColor(appConfig().getPrimaryColor());
        set1.setDrawCircles(false);
        // A smooth cubic line without point markers.
        set1.setDrawCubic(true);

        // Builds the chart data from the x-label list plus the one data set.
        LineData data1 = new LineData(xVals, set1);
        data1.setDrawValues(false);
        binding.monthlyScoreGraph.setData(data1);

        binding.monthlyScoreGraph.getLegend().setEnabled(false);
        binding.monthlyScoreGraph.setGridBackgroundColor(Color.TRANSPARENT);
        binding.monthlyScoreGraph.setDescription("");
        binding.monthlyScoreGraph.getAxisRight().setEnabled(false);
        // Scrolling and touch are turned off, so the chart is static.
        binding.monthlyScoreGraph.disableScroll();
        binding.monthlyScoreGraph.setTouchEnabled(false);
        binding.monthlyScoreGraph.getAxisLeft().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float v) {
                // Left-axis labels are shown without decimals.
                return String.format("%.0f",v);
            }
        });
        binding.monthlyScoreGraph.invalidate();

    }
    public void showInfo() {
        // A fixed info dialog with an OK button.
        CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info), getString(R.string.monthly_score_info_text), true, getString(R.string.bt_ok))
                .show(getFragmentManager(),"info");
    }
}
