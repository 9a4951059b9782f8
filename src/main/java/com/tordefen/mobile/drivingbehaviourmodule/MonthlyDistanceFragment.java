/*
 * Shows a bar chart of distance driven per month, split into morning, afternoon and night, for up
 * to six months ending at a month picked with year and month spinners. onResume and the
 * change-date button ask the hosting DrivingBehaviourActivity to load mileage data, and the result
 * arrives as a sticky EventBus event that stores the JSON in dailyDataObj and calls updateGraph.
 * updateGraph picks one array (JOUData, TRIData or Period) by server mode, records in dataOffset
 * the index of the first charted item, and builds three bar data sets. Tapping a bar calls
 * updateValues, which adds dataOffset to the bar's x index to read the same item back and show its
 * three distances.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.content.res.ColorStateList;
import android.graphics.Color;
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
import com.tordefen.mobile.drivingbehaviourmodule.databinding.FragmentMonthlyDistanceBinding;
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

/**
 * Displays the distance driven in each month up to the selected month,
 * split into morning, afternoon and night.
 *
 */
public class MonthlyDistanceFragment extends CobraBaseFragment {

	/**
	 * True for 500 ms after a bar selection has been handled; while set, further selection and
	 * deselection callbacks are ignored so the labels are not rewritten by follow-up events.
	 */
	private boolean selecting = false;

	/**
	 * The month whose data ends the chart: it starts at the current time, the spinners change its
	 * year and month, and updateGraph reduces it to a yyyyMM number.
	 */
	private GregorianCalendar refDate = (GregorianCalendar) GregorianCalendar.getInstance();

	/**
	 * Factor applied to every distance read from the JSON, paired with the um suffix: 1.0 for
	 * kilometres, 1/1.61 for miles, so 161 km is shown as 100.0 Miles.
	 */
	private double multiplier = 1.0;
	private String um = " Km";
	/**
	 * Mileage payload from the last successful event; while it is null, updateGraph draws empty
	 * data sets.
	 */
	private JSONObject dailyDataObj;
	/**
	 * sdf2 formats x-axis labels, sdf3 parses the first ten characters of each Month value, and
	 * sdf5 turns a date into a year*100+month integer so months compare numerically, e.g. month 4
	 * of year Y becomes Y*100+4.
	 */
	private SimpleDateFormat sdf2 = new SimpleDateFormat("MMM yyyy");
	private SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat sdf4 = new SimpleDateFormat("yyyyMMdd");
	private SimpleDateFormat sdf5 = new SimpleDateFormat("yyyyMM");
	/**
	 * Index in the items array of the first charted entry; a bar's x index plus this value gives
	 * back its array index.
	 */
	private int dataOffset = 0;
	/**
	 * Set in onCreateView and cleared in onDestroyView; every method that touches views reads it.
	 */
	private FragmentMonthlyDistanceBinding binding;

	/**
	 * Retaining the instance keeps refDate and dailyDataObj across configuration changes, and the
	 * options-menu flag makes onCreateOptionsMenu run.
	 */
	public MonthlyDistanceFragment() {
		setRetainInstance(true);
		setHasOptionsMenu(true);
		refDate.setTimeInMillis(System.currentTimeMillis());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		binding = FragmentMonthlyDistanceBinding.inflate(inflater, container, false);
		return binding.getRoot();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the view references; the next onCreateView inflates a new binding.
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
		// Each resume requests fresh data for the current refDate and shows the loading spinner.
		changeDateClicked();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_driving_behaviour, menu);

		// The menu icon is a text drawable drawn with the app's icon font, so the glyph comes from
		// the string set on it.
		TextDrawable infoIcon = new TextDrawable(CobraAppLib.context);
		infoIcon.setTextColor(appConfig().getDefaultTextColor());
		infoIcon.setText("Y");
		infoIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, CobraAppLib.getInstance(getContext()).getAppConfig().getIconSize());
		infoIcon.setTypeface(Typeface.createFromAsset(CobraAppLib.context.getAssets(), appLib.getAppIconsFontName()));
		MenuItem findItem = menu.findItem(R.id.bhFindMenuItem);
		findItem.setIcon(infoIcon);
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

	/**
	 * shows/hides the date selection bar
	 */
	public void toggleFindBar() {
		// Anything other than VISIBLE, including INVISIBLE, becomes VISIBLE.
		binding.selectDateContainer.setVisibility(binding.selectDateContainer.getVisibility() == View.VISIBLE ? View.GONE:View.VISIBLE);
	}

	boolean firstStart = true;

	public void initViews() {

		// Reset so the next updateGraph that has data fills the three value labels once.
		firstStart = true;


		// Units are reset on every initViews so a changed preference takes effect; miles are used
		// only when the preference equals exactly "Miles".
		multiplier = 1.0;
		um = " Km";



		if (Prefs.getAppPrefs().getDistanceUnits().equals("Miles")) {
			multiplier = 1 / 1.61;
			um = " Miles";
		}

		// mutate gives each dot its own drawable state, so recolouring it does not change other
		// views sharing the same background; the three colours match the morning, afternoon and
		// night bar sets in updateGraph.
		GradientDrawable circle1 = (GradientDrawable) binding.dailyMorningDot.getBackground();
		circle1.mutate();
		circle1.setColor(appConfig().getBarilottoBaseColor());
		binding.dailyMorningDot.setBackground(circle1);

		GradientDrawable circle2 = (GradientDrawable) binding.dailyAfternoonDot.getBackground();
		circle2.mutate();
		circle2.setColor(appConfig().getBarilottoLevel2Color());

		GradientDrawable circle3 = (GradientDrawable) binding.dailyNightDot.getBackground();
		circle3.mutate();
		circle3.setColor(appConfig().getBarilottoLevel1Color());

		binding.btMonthlyDistanceInfo.setTypeface(appLib.getAppIconsFont());
		binding.btMonthlyDistanceInfo.setOnClickListener(v -> showInfo());

		// Tints the indeterminate loading spinner with the primary colour.
		Drawable wrappedDrawable = DrawableCompat.wrap(binding.loadingCircle.getIndeterminateDrawable());
		DrawableCompat.setTint(wrappedDrawable, appConfig().getPrimaryColor());



		// Set spinner with values
		ArrayList<String> years = new ArrayList<>();
		// Years run from 2015 up to the current year. The listeners and setSelection rely on
		// the mapping year = position + 2015.
		for(int i = 2015; i <= Calendar.getInstance().get(Calendar.YEAR); i++)
			years.add(i +"");

		ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, years);
		yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		binding.yearSpinner.setAdapter(yearAdapter);

		// Set all months
		ArrayList<String> monthsStrings = new ArrayList<>();

		// Month names come from the default locale's short format, with the first letter
		// upper-cased; positions 0 to 11 match Calendar.MONTH.
		for (int i = 0; i < 12; i++) {
			Calendar month = Calendar.getInstance();
			SimpleDateFormat format = new SimpleDateFormat("MMM");
			month.set(Calendar.MONTH, i);
			String monthName = format.format(month.getTime());
			String capitalizedString = monthName.substring(0,1).toUpperCase() + monthName.substring(1);
			monthsStrings.add(capitalizedString);
		}

		ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, monthsStrings);
		monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		binding.monthSpinner.setAdapter(monthAdapter);

		// Set current values
		binding.yearSpinner.setSelection(refDate.get(Calendar.YEAR) - 2015);
		// Spinner positions are set before the listeners are attached.
		binding.monthSpinner.setSelection(refDate.get(Calendar.MONTH));

		// Both listeners only change refDate; nothing is reloaded until the change-date button is
		// pressed.
		binding.yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				refDate.set(Calendar.YEAR, position + 2015);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		binding.monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Setting the day to 1 first keeps the month change exact: with day 31 still set,
				// moving to a 30-day month would roll the lenient calendar into the following
				// month.
				refDate.set(Calendar.DAY_OF_MONTH, 1);
				refDate.set(Calendar.MONTH, position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});



		binding.btChangeDate.setBgColor(ColorStateList.valueOf(appConfig().getPrimaryColor()));
		binding.btChangeDate.setContentColor(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
		binding.btChangeDate.setTypeface(appLib.getAppFontBold());
		binding.btChangeDate.setOnClickListener(v -> changeDateClicked());

		// Zooming and scaling are turned off so the bars stay at a fixed scale.
		binding.monthlyDistanceGraph.setDoubleTapToZoomEnabled(false);
		binding.monthlyDistanceGraph.setPinchZoom(false);
		binding.monthlyDistanceGraph.setScaleYEnabled(false);
		binding.monthlyDistanceGraph.setScaleXEnabled(false);

		binding.monthlyDistanceGraph.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
		binding.monthlyDistanceGraph.getXAxis().resetLabelsToSkip();
		binding.monthlyDistanceGraph.getXAxis().setSpaceBetweenLabels(1);
		binding.monthlyDistanceGraph.getXAxis().setDrawGridLines(false);
		binding.monthlyDistanceGraph.getXAxis().setAxisLineColor(getResources().getColor(R.color.db_graph_lines_color));


		binding.monthlyDistanceGraph.getAxisLeft().setDrawAxisLine(false);
		binding.monthlyDistanceGraph.getAxisLeft().setGridLineWidth(Utils.dpToPx(1, getResources()));
		binding.monthlyDistanceGraph.getAxisLeft().setGridColor(getResources().getColor(R.color.db_graph_lines_color));
		binding.monthlyDistanceGraph.getAxisLeft().setTextColor(getResources().getColor(R.color.db_graph_text_color));

		binding.monthlyDistanceGraph.getXAxis().setTextSize(8);

		binding.monthlyDistanceGraph.setDoubleTapToZoomEnabled(false);
		binding.monthlyDistanceGraph.setPinchZoom(false);

		binding.monthlyDistanceGraph.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {

			@Override
			public void onValueSelected(Entry entry, int dataSetIndex, Highlight highlight) {
				Logger.debug("selected entry " + entry + ", index:" + dataSetIndex + ", highlight:" + highlight + ", selecting:" + selecting);
				if (selecting) {
					return;
				}

				// The flag is raised before updating the labels and cleared by a runnable posted
				// to the chart 500 ms later.
				selecting = true;
				updateValues(entry);

				binding.monthlyDistanceGraph.postDelayed(new Runnable() {
					@Override
					public void run() {
						selecting = false;
					}
				}, 500);

			}

			@Override
			public void onNothingSelected() {
				Logger.debug("nothing selected:" + selecting);
				// A deselection inside the 500 ms window is ignored; otherwise the labels go back
				// to "---".
				if (selecting) {
					return;
				}
				updateValues(null);
			}
		});

		applyAppFontToViewGroup(binding.morningLayout);
		applyAppFontToViewGroup(binding.afternoonLayout);
		applyAppFontToViewGroup(binding.nightLayout);

	}

	@Override
	public void onStart() {
		super.onStart();
		// registerSticky delivers the last posted event of each subscribed type right away, so
		// data loaded while the fragment was stopped is shown on start; onStop unregisters.
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	/**
	 * The policy-scores event only hides the spinner.
	 */
	public void onEventMainThread(DrivingBehaviourActivity.MonthlyPolicyScoresDataUpdated event) {
		binding.loadingCircle.setVisibility(View.GONE);
	}

	public void onEventMainThread(DrivingBehaviourActivity.MonthlyMileageDataUpdated event) {
		binding.loadingCircle.setVisibility(View.GONE);
		// On missing data or an error the chart is cleared and shows the unavailable text, while
		// dailyDataObj keeps its previous value.
		if(event.monthlyMileageData == null || event.error != null) {
			binding.monthlyDistanceGraph.getPaint(Chart.PAINT_INFO).setColor(appConfig().getDefaultTextColor());
			binding.monthlyDistanceGraph.setNoDataText(getString(R.string.db_activity_score_unavailable));
			binding.monthlyDistanceGraph.setDescriptionColor(appConfig().getPrimaryColor());
			binding.monthlyDistanceGraph.clear();
			return;
		}
		// In stat-API mode outside demo mode the payload is used as is; otherwise it is unwrapped
		// from MonthlyMileageResponse, and if that key is missing optJSONObject gives null and
		// updateGraph draws empty sets.
		if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) {
			dailyDataObj = event.monthlyMileageData;
		}
		else {
			dailyDataObj = event.monthlyMileageData.optJSONObject("MonthlyMileageResponse");
		}
		updateGraph();
	}

	/**
	 * Launches a request for new data after the user pressed the
	 * change date button
	 */
	public void changeDateClicked() {

		// The spinner is hidden again by the event handlers or by updateGraph.
		binding.loadingCircle.setVisibility(View.VISIBLE);
		((DrivingBehaviourActivity) getActivity()).loadMonthlyMileageData();

	}

	/**
	 * Displays the values corresponding to the selected entry
	 * @param entry
	 */
	public void updateValues(Entry entry) {

		if (entry == null) {
			Logger.debug("empty entry");
			binding.txtDailyValue1.setText("---");
			binding.txtDailyValue2.setText("---");
			binding.txtDailyValue3.setText("---");
			return;
		}

		Logger.debug("Clicked entry:" + entry.getXIndex() + ", dataOffset = " + dataOffset);

		JSONObject dataObj = null;

		// Maps the bar's x index back to the array index chosen by updateGraph.
		int i = entry.getXIndex() + dataOffset;

		// Same array choice as in updateGraph: a non-null forceHzKPI overrides the user's flag.
		if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) {
			boolean showHzValues = appLib.getServerLib().getUser().isHzValues();
			if (appLib.getServerLib().forceHzKPI != null)
			{
				showHzValues = appLib.getServerLib().forceHzKPI;
			}
			if (showHzValues) {
				dataObj = dailyDataObj.optJSONArray("JOUData").optJSONObject(i);
			}
			else {
				// Use TRI PS KPI values
				dataObj = dailyDataObj.optJSONArray("TRIData").optJSONObject(i);
			}
		}
		else {
			dataObj = dailyDataObj.optJSONArray("Period").optJSONObject(i);
		}


		try {
			// Each value is read from the capitalised key, then the lower-case key, then 0, and
			// converted by multiplier; any exception, such as the null that optJSONObject returns
			// for an index out of range, shows "---".
			double distance1 = dataObj.optDouble("Morning", dataObj.optDouble("morning", 0)) * multiplier;
			double distance2 = dataObj.optDouble("Afternoon", dataObj.optDouble("afternoon", 0)) * multiplier;
			double distance3 = dataObj.optDouble("Night", dataObj.optDouble("night", 0)) * multiplier;

			// Exactly one fraction digit with locale separators, e.g. 12.345 becomes "12.3" or
			// "12,3".
			NumberFormat df = NumberFormat.getInstance(Locale.getDefault());
			df.setMaximumFractionDigits(1);
			df.setMinimumFractionDigits(1);

			binding.txtDailyValue1.setText(df.format(distance1) + um);
			binding.txtDailyValue2.setText(df.format(distance2) + um);
			binding.txtDailyValue3.setText(df.format(distance3) + um);

		} catch (Exception e) {
			binding.txtDailyValue1.setText("---");
			binding.txtDailyValue2.setText("---");
			binding.txtDailyValue3.setText("---");
			Logger.debug("null values");
		}

	}

	/**
	 * Updates the graph with the new values
	 */
	public void updateGraph() {
		// Skips drawing when detached or hidden; dailyDataObj stays stored, so a later call can
		// draw it.
		if (getActivity() == null || !isVisible() ) {
			return;
		}

		ArrayList<String> xVals = new ArrayList<>();
		List<BarEntry> dataSet1 = new ArrayList<>();
		List<BarEntry> dataSet2 = new ArrayList<>();
		List<BarEntry> dataSet3 = new ArrayList<>();
		// Selected month as a year*100+month integer, compared against each item's month below.
		int selDate = Integer.parseInt(sdf5.format(refDate.getTime()), 10);


		int months = 0;
		
		if (dailyDataObj != null) {
			// Process dailyDataObj responseObj
			JSONArray items = null;
			if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) {
				boolean showHzValues = appLib.getServerLib().getUser().isHzValues();
				if (appLib.getServerLib().forceHzKPI != null)
				{
					showHzValues = appLib.getServerLib().forceHzKPI;
				}
				if (showHzValues) {
					items = dailyDataObj.optJSONArray("JOUData");
                }
                else {
                    // Use TRI PS KPI values
                	items = dailyDataObj.optJSONArray("TRIData");
                }
			}
			else if (dailyDataObj.has("Period")) {
				items = dailyDataObj.optJSONArray("Period");
			}
			dataOffset = 0;
			if (items != null) {
				int size = items.length();
				// Starting at size means that if no item is at or before the selected month, the
				// second loop adds nothing.
				dataOffset = size;
				int found = 0;
				// Find the start of the last 6 months up to the selected one
				for(int i = size - 1; i >= 0; i--) {
					try {
						JSONObject dayObj =  items.optJSONObject(i);
						String dateStr = dayObj.optString("Month", dayObj.optString("month")).substring(0, 10);
						Date date = sdf3.parse(dateStr);
						int monthInt = Integer.parseInt(sdf5.format(date));

						if (monthInt <= selDate) {
							dataOffset = i;
							found++;
							if (found >= 6) {
								break;
							}
						}
					}
					catch (ParseException e) {

					}
				}

				// Walks forward from dataOffset, skipping months after the selected one and
				// stopping after six; in the example above indices 2 to 7 become bars 0 to 5.
				for(int i = dataOffset; i < size; i++) {
					JSONObject monthObj =  items.optJSONObject(i);
					try {
						String dateStr = monthObj.optString("Month", monthObj.optString("month")).substring(0, 10);
						Date date = sdf3.parse(dateStr);
						long dateInt = Long.parseLong(sdf4.format(date));
						int monthInt = Integer.parseInt(sdf5.format(date));

						if (monthInt > selDate) {
							continue;
						}

						months++;
						xVals.add(sdf2.format(date));

						// Without a default, optDouble returns NaN when neither key holds a
						// number.
						float morning = (float)monthObj.optDouble("Morning", monthObj.optDouble("morning")) * (float)multiplier;
						dataSet1.add(new BarEntry(morning, i - dataOffset));

						float afternoon = (float)monthObj.optDouble("Afternoon", monthObj.optDouble("afternoon")) * (float)multiplier;
						dataSet2.add(new BarEntry(afternoon, i - dataOffset));

						float night = (float)monthObj.optDouble("Night", monthObj.optDouble("night")) * (float)multiplier;
						dataSet3.add(new BarEntry(night, i - dataOffset));
					}
					catch (ParseException e) {

					}
					if (months >= 6) {
						break;
					}
				}

			}

			Logger.debug("months found: " + months);
			
		}
		
		
		// Colours match the legend dots set in initViews.
		BarDataSet barDataSet1 = new BarDataSet(dataSet1, "morning");
		barDataSet1.setColor(appConfig().getBarilottoBaseColor());
		
		BarDataSet barDataSet2 = new BarDataSet(dataSet2, "afternoon");
		barDataSet2.setColor(appConfig().getBarilottoLevel2Color());
		
		BarDataSet barDataSet3 = new BarDataSet(dataSet3, "night");
		barDataSet3.setColor(appConfig().getBarilottoLevel1Color());
		
		List<BarDataSet> dataSets = new ArrayList<BarDataSet>();
		dataSets.add(barDataSet1);
		dataSets.add(barDataSet2);
		dataSets.add(barDataSet3);
		
		// The x labels go with the three grouped sets, and per-bar values are not drawn.
		BarData data = new BarData(xVals, dataSets);
		data.setDrawValues(false);

		binding.monthlyDistanceGraph.setData(data);
		binding.monthlyDistanceGraph.setGridBackgroundColor(Color.TRANSPARENT);
		binding.monthlyDistanceGraph.notifyDataSetChanged();
		binding.monthlyDistanceGraph.setDescription("");
		// This no-data text appears when the sets are empty; the error path sets its own text.
		binding.monthlyDistanceGraph.setNoDataText(getString(R.string.db_activity_no_data_try_again));
		binding.monthlyDistanceGraph.getLegend().setEnabled(false);
		binding.monthlyDistanceGraph.getAxisRight().setEnabled(false);
		binding.monthlyDistanceGraph.invalidate();

		// The first time data is charted, the labels are filled from the last item in the array,
		// formatted as in updateValues; any failure shows "--".
		if (firstStart && dailyDataObj != null) {
			firstStart = false;
			JSONArray items = null;
			if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) {
				boolean showHzValues = appLib.getServerLib().getUser().isHzValues();
				if (appLib.getServerLib().forceHzKPI != null)
				{
					showHzValues = appLib.getServerLib().forceHzKPI;
				}
				if (showHzValues) {
					items = dailyDataObj.optJSONArray("JOUData");
				}
				else {
					// Use TRI PS KPI values
					items = dailyDataObj.optJSONArray("TRIData");
				}
			}
			else {
				items = dailyDataObj.optJSONArray("Period");
			}

			if(items != null) {
				JSONObject syndrome = items.optJSONObject(items.length() - 1);
				if (syndrome != null) {
					try {

						double distance1 = syndrome.optDouble("Morning", syndrome.optDouble("morning", 0)) * multiplier;
						double distance2 = syndrome.optDouble("Afternoon", syndrome.optDouble("afternoon", 0)) * multiplier;
						double distance3 = syndrome.optDouble("Night", syndrome.optDouble("night", 0)) * multiplier;

						NumberFormat df = NumberFormat.getInstance(Locale.getDefault());
						df.setMaximumFractionDigits(1);
						df.setMinimumFractionDigits(1);

						binding.txtDailyValue1.setText(df.format(distance1) + um);
						binding.txtDailyValue2.setText(df.format(distance2) + um);
						binding.txtDailyValue3.setText(df.format(distance3) + um);

					} catch (Exception e) {
						binding.txtDailyValue1.setText("--");
						binding.txtDailyValue2.setText("--");
						binding.txtDailyValue3.setText("--");
					}

				}
			}






		}



		// Hides the spinner once the chart has been redrawn.
		binding.loadingCircle.setVisibility(View.GONE);
	}

	public void showInfo() {
		// Shows the monthly mileage explanation in a dialog tagged "info" with a single OK button.
		CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info), getString(R.string.driving_monthly_mileage_info), true, getString(R.string.bt_ok)).show(getFragmentManager(), "info");
	}

}
