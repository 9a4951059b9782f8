/*
 * Shows weekly driving scores for the currently selected analytic contract as a line chart and as
 * a list of rows. A button or the first view setup calls changeDateClicked, which shows the
 * loading circle and asks the host DrivingBehaviourActivity to load data. The result arrives as a
 * sticky EventBus event handled in onEventMainThread, which stores the
 * "WeeklyPolicyScoresResponse" object in monthlyDataObject and calls updateGraph. updateGraph
 * keeps only the rows for the current contract, sorts them by week end date and rebuilds both the
 * chart and the row list from them. The year and month spinners write only into refDate and do not
 * reload anything themselves.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.drivingbehaviourmodule.databinding.FragmentWeeklyScoreBinding;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ValueFormatter;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeeklyScoreFragment extends CobraBaseFragment {		
	private FragmentWeeklyScoreBinding binding;

	/**
	 * Holds the selected year and month and starts at the current time. Only the spinner listeners
	 * change it after construction.
	 */
	private GregorianCalendar refDate = (GregorianCalendar) GregorianCalendar.getInstance();

	private JSONObject monthlyDataObject;
	/**
	 * updateGraph resets this to 0 before each rebuild, so the loop starts at the first statistic
	 * and each chart x index equals the row's sorted position.
	 */
	private int dataOffset = 0;
    /**
     * Parses the first ten characters of the week date strings in WeeklyData, so the JSON dates
     * must begin in year-month-day form.
     */
    protected static SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd");

	public WeeklyScoreFragment() {		
		// A retained instance keeps monthlyDataObject and refDate across configuration changes,
		// which lets initViews skip the reload when data is already present.
		setRetainInstance(true);
		refDate.setTimeInMillis(System.currentTimeMillis());
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentWeeklyScoreBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Events are delivered only between onStart and onStop, which fall inside the view's
        // lifetime, so the handlers that use binding never see it null.
        binding = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

	public void toggleFindBar() {
        binding.selectDateContainer.setVisibility(binding.selectDateContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
	
	public void initViews() {
        binding.btMonthlyScoreInfo.setTypeface(appLib.getAppIconsFont());
        binding.btMonthlyScoreInfo.setTextColor(appConfig().getFabColor());
        binding.btMonthlyScoreInfo.setOnClickListener(v -> showInfo());
		// Loading View
		Drawable wrappedDrawable = DrawableCompat.wrap(binding.loadingCircle.getIndeterminateDrawable());
		DrawableCompat.setTint(wrappedDrawable, appConfig().getPrimaryColor());

		// Spinners
		List<String> years = new ArrayList<>();
		// List position p stands for year 2015 + p. The initial selection and the year listener
		// both depend on this mapping, so the first year must stay in step with them.
		for (int i = 2015; i <= refDate.get(Calendar.YEAR); i++) years.add(""+i);

		ArrayAdapter<String> yearsAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, years);
		yearsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		binding.yearSpinner.setAdapter(yearsAdapter);
		binding.yearSpinner.setSelection(refDate.get(Calendar.YEAR) - 2015);
		// The month position is used directly as the zero-based Calendar.MONTH value, so the month
		// spinner's entries must run from January onward.
		binding.monthSpinner.setSelection(refDate.get(Calendar.MONTH));

        binding.yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        		// Selecting a year or month only updates refDate. Nothing reloads until the
        		// change-date button is pressed.
        		refDate.set(Calendar.YEAR, position + 2015);
			}
        	@Override public void onNothingSelected(AdapterView<?> parent) {
			}
        });
        binding.monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        		refDate.set(Calendar.MONTH, position);
			}
        	@Override public void onNothingSelected(AdapterView<?> parent) {
			}
        });

        Drawable drawable = DrawableCompat.wrap(binding.btChangeDate.getBackground());
        DrawableCompat.setTint(drawable, appConfig().getPrimaryColor());
        binding.btChangeDate.setBackgroundDrawable(drawable);
        binding.btChangeDate.setTextColor(appConfig().getPrimaryTextColor());
        binding.btChangeDate.setOnClickListener(v -> changeDateClicked());

        // Graph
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

        // Loads only when no data is held yet. For a retained instance, the sticky registration in
        // onStart redelivers the last event, and that event redraws the data already held.
        if (monthlyDataObject == null) changeDateClicked();
	}

    @Override
    public void onStart() {
    	super.onStart();
		// registerSticky delivers the last posted sticky event straight away. It is paired with
		// unregister in onStop so no event reaches a stopped fragment.
		EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
		EventBus.getDefault().unregister(this);
    	super.onStop();
    }
    
	public void onEventMainThread(DrivingBehaviourActivity.WeeklyScoreDataUpdated event) {
        // On a missing payload or an error, the chart shows the unavailable text.
        // monthlyDataObject keeps whatever it held before.
        if (event.weeklyData == null || event.error != null) {
            binding.loadingCircle.setVisibility(View.GONE);
            // paint used for the "no data" text
            binding.monthlyScoreGraph.getPaint(7).setColor(appConfig().getDefaultTextColor());
            binding.monthlyScoreGraph.setNoDataText(getString(R.string.db_activity_score_unavailable));
            binding.monthlyScoreGraph.clear();
            return;
        }
        // optJSONObject yields null when the key is absent. In that case updateGraph empties the
        // rows and returns without touching the chart.
        monthlyDataObject = event.weeklyData.optJSONObject("WeeklyPolicyScoresResponse");
        updateGraph();
	}

	public void changeDateClicked() {
		binding.loadingCircle.setVisibility(View.VISIBLE);
		((DrivingBehaviourActivity) getActivity()).loadWeeklyScoreData();
	}
	
	public void updateGraph() {
        // Returns early when the fragment is detached or hidden. The loading circle then stays as
        // it was and the view is left untouched.
        if (getActivity() == null || !isVisible()) return;
        binding.loadingCircle.setVisibility(View.GONE);
        // Rows are cleared before the null check, so a missing response still removes the rows
        // from the previous rebuild.
        binding.monthsDataContainer.removeAllViews();
		if (monthlyDataObject == null) return;

		ArrayList<String> months = new ArrayList<>();
		List<Entry> entries = new ArrayList<>();

		GregorianCalendar monthlyCal = (GregorianCalendar) refDate.clone();
		monthlyCal.add(Calendar.MONTH, -11);
		sdf3.format(monthlyCal.getTime());

		JSONArray statsArray = monthlyDataObject.optJSONArray("statistics");
		int size = statsArray.length();
		dataOffset = 0;
		
		// Statistics are compared by their "Ccn" value against the current contract's analytic
		// number, ignoring case. Rows for other contracts are left out.
		String currAcn = getCurrentContract().getAnalyticContractNumber(Prefs.getAppPrefs().getCurrentAnalyticContractIndex()); 
		List<WeeklyData> weeklyData = new ArrayList<>();
		for (int i=dataOffset; i<size; i++) {
			JSONObject jo = statsArray.optJSONObject(i);
			if (currAcn.equalsIgnoreCase(jo.optString("Ccn"))) {
				// A row whose dates are shorter than ten characters or cannot be parsed, or which
				// lacks "AdvancedKpi", throws from the constructor and is silently dropped.
				try {
					weeklyData.add(new WeeklyData(jo));
				} catch (Exception ex) {
                    // no op
                }
			}
		}

		// Sorts ascending by week end date, so the chart runs from oldest to newest. Null entries
		// would sort last.
		Collections.sort(weeklyData, new Comparator<WeeklyData>() {
			@Override
			public int compare(WeeklyData wd1, WeeklyData wd2) {
				if (wd1 == null) return 1;
				if (wd2 == null) return -1;
				return wd1.endDate.compareTo(wd2.endDate);
			}
		});

        for (int i=0; i<weeklyData.size(); i++) {
			WeeklyData wd = weeklyData.get(i);
			// The x index is the row's position in the sorted list, which keeps it aligned with
			// the label at the same index in months.
			entries.add(new Entry((float) wd.value, i - dataOffset));
			Locale loc = new Locale(Prefs.getAppPrefs().getAppLanguage());
			try {
				// For a week from day 5 to day 11 of March, the label is "5-11" followed by the
				// end date's abbreviated month name in the app language and its two-digit year.
				months.add(String.format(loc, "%1$te-%2$te %2$tb %2$ty", wd.startDate, wd.endDate));

				FrameLayout frameView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.weekly_data_layout, null);
				TextView monthNameTextView = (TextView) frameView.findViewById(R.id.txtMonthName);
				TextView monthValueTextView = (TextView) frameView.findViewById(R.id.txtMonthValue);
				monthNameTextView.setText(String.format(loc, "%1$te-%2$te %2$tb %2$ty", wd.startDate, wd.endDate));
				// The score uses the device's default locale for number formatting, while the
				// label uses the app-language locale.
				monthValueTextView.setText(NumberFormat.getInstance(Locale.getDefault()).format(wd.value));
				// Each row is inserted at index 0, so the list shows the newest week first, the
				// reverse of the chart's order.
				binding.monthsDataContainer.addView(frameView, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			} catch (Exception ex) {
			}
        }
        LineDataSet dataSet = new LineDataSet(entries, "Score");
        dataSet.setColor(appConfig().getPrimaryColor());
		dataSet.setDrawCircles(false);
		dataSet.setDrawCubic(true);

		// months and entries are filled in the same loop, so label i belongs to entry i.
		LineData lineData = new LineData(months, dataSet);
		lineData.setDrawValues(false);
		binding.monthlyScoreGraph.setData(lineData);
		binding.monthlyScoreGraph.getLegend().setEnabled(false);
		binding.monthlyScoreGraph.setGridBackgroundColor(Color.TRANSPARENT);
		binding.monthlyScoreGraph.setDescription("");
		binding.monthlyScoreGraph.getAxisRight().setEnabled(false);
		binding.monthlyScoreGraph.disableScroll();
		binding.monthlyScoreGraph.setTouchEnabled(false);
		// Left-axis labels are rounded to whole numbers; for example, 72.6 is shown as "73".
		binding.monthlyScoreGraph.getAxisLeft().setValueFormatter(new ValueFormatter() {
			@Override
			public String getFormattedValue(float value) {
				return String.format("%.0f", value);
			}
		});
        binding.monthlyScoreGraph.invalidate();			
	}

	/**
	 * One parsed week: its start and end dates and the score taken from AdvancedKpi.Value.
	 */
	private static final class WeeklyData {
		public Date startDate, endDate;
		public double value;
        public double quiteRidePoints, speedPoints;

		public WeeklyData() {}

		public WeeklyData(JSONObject jo) throws Exception {
			String startDateValue = jo.optString("StartWeekDate");
			String endDateValue = jo.optString("EndWeekDate");
			// Only the first ten characters are parsed, so any time part after the date is
			// ignored.
			startDate = sdf3.parse(startDateValue.substring(0, 10));
			endDate = sdf3.parse(endDateValue.substring(0, 10));
            JSONObject advancedKpi = jo.optJSONObject("AdvancedKpi");
            // optDouble returns NaN when "Value" is missing. A missing "AdvancedKpi" object
            // throws, which drops the row.
            value = advancedKpi.optDouble("Value");
		}
	}

    public void showInfo() {
		CobraDialogFragment dialog = CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info), 
	            getString(R.string.driving_weekly_score_info), true, getString(R.string.bt_ok));
	    dialog.show(getFragmentManager(), "info");
    }
}
