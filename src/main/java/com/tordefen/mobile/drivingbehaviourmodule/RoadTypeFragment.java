/*
 * Shows how the monthly driven distance splits across urban, extra-urban and motorway roads, as a
 * ring chart with percentages next to community percentages. Tapping a slice shows a breakdown by
 * morning, afternoon and night. Each resume and each press of the change-date button asks the host
 * DrivingBehaviourActivity to load data for the month in refDate. The results come back as a
 * sticky EventBus event, are kept in the JSON fields, and are drawn by updateGraph. The JSON keys
 * differ between stat-API mode and legacy or demo mode, and every reader branches on that flag.
 * Distances are scaled by multiplier when the user prefers miles.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.drivingbehaviourmodule.databinding.FragmentRoadTypeBinding;
import com.tordefen.mobile.shared.logger.Logger;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;

import de.greenrobot.event.EventBus;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONObject;

public class RoadTypeFragment extends CobraBaseFragment
{
	/**
	 * Month being shown. The year and month spinners change it, and changeDateClicked sends it to
	 * the activity. It starts at the current time and is reset to now on the first resume only.
	 */
	private GregorianCalendar refDate= (GregorianCalendar) GregorianCalendar.getInstance();
	private JSONObject roadTypeDataObject;

	/**
	 * The "LLL" pattern gives the stand-alone abbreviated month name, so "LLL yyyy" shows
	 * something like "Mar 2024"; updateGraph capitalises the first letter because some locales
	 * give lowercase month names.
	 */
	private SimpleDateFormat sdf2 = new SimpleDateFormat("LLL yyyy");
	private FragmentRoadTypeBinding binding;
	private JSONObject roadTypeDataPreviousMonthObject;
	/**
	 * Holds the day-part response, which only showDayPartDetails reads, when a pie slice is
	 * selected.
	 */
	private JSONObject roadTypeDayPartDataObject;
	/**
	 * Stays true while initViews sets adapters and selections in code, so the spinner listeners
	 * skip those callbacks and leave refDate alone.
	 */
	boolean settingMonth = false;

	/**
	 * Keeping the instance keeps refDate and the loaded JSON across configuration changes. The
	 * options-menu flag is needed for onCreateOptionsMenu to be called.
	 */
	public RoadTypeFragment() {
		setRetainInstance(true);
		setHasOptionsMenu(true);
		refDate.setTimeInMillis(System.currentTimeMillis());
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_driving_behaviour, menu);
		// The menu icon is a single glyph drawn from the app's icon font instead of an image,
		// sized in dip from the app configuration.
		final TextDrawable icon_searchDrawable = new TextDrawable(CobraAppLib.context);
		icon_searchDrawable.setTextColor(appConfig().getDefaultTextColor());
		icon_searchDrawable.setText("Y");
		float fontSize = CobraAppLib.getInstance(getContext()).getAppConfig().getIconSize();
		icon_searchDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		icon_searchDrawable.setTypeface(Typeface.createFromAsset(CobraAppLib.context.getAssets(), appLib.getAppIconsFontName()));

		MenuItem searchMenuItem = menu.findItem(R.id.bhFindMenuItem);
		searchMenuItem.setIcon(icon_searchDrawable);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		binding = FragmentRoadTypeBinding.inflate(inflater, container, false);
		return binding.getRoot();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The binding is valid only between onCreateView and onDestroyView, so the view is not
		// held after it is torn down.
		binding = null;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId()==R.id.bhFindMenuItem)
		{
			toggleFindBar();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void toggleFindBar()
	{
		// Shows or hides the bar holding the year and month spinners and the change-date button.
		if (binding.selectDateContainer.getVisibility()==View.VISIBLE)
			binding.selectDateContainer.setVisibility(View.GONE);
		else
			binding.selectDateContainer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Unit suffix and scale factor applied to every distance value read from the JSON. initViews
	 * resets both each time, so a changed preference takes effect when the view is rebuilt.
	 */
	private String um= " Km";
	private double multiplier=1;

	public void initViews()
	{
		multiplier=1;
		um= " Km";
		if (Prefs.getAppPrefs().getDistanceUnits().equals("Miles"))
		{
			// Kilometres are divided by 1.61 to get miles; for example, 100 km is shown as 62.1.
			multiplier= 0.6211180124223602;
			um= " Miles";
		}

		binding.txtDistTitle.setText(um.trim());

		// mutate() gives this view its own drawable state, so recolouring the dot does not change
		// other views that share the same background resource. The three dot colours match the
		// slice colours set in updateGraph: base for urban, level 2 for extra-urban, level 1 for
		// motorway.
		GradientDrawable drawable=(GradientDrawable)binding.roadUrbanDot.getBackground();
		drawable.mutate();
		drawable.setColor(appConfig().getBarilottoBaseColor());

		drawable=(GradientDrawable)binding.roadExtraUrbanDot.getBackground();
		drawable.mutate();
		drawable.setColor(appConfig().getBarilottoLevel2Color());

		drawable=(GradientDrawable)binding.roadMotorwayDot.getBackground();
		drawable.mutate();
		drawable.setColor(appConfig().getBarilottoLevel1Color());

		binding.btRoadTypeScoreInfo.setTypeface(appLib.getAppIconsFont());
		binding.btRoadTypeScoreInfo.setOnClickListener(view -> showInfo());

		Drawable progressDrawable = binding.loadingCircle.getIndeterminateDrawable();
		progressDrawable = DrawableCompat.wrap(progressDrawable);
		DrawableCompat.setTint(progressDrawable, appConfig().getPrimaryColor());

		ArrayList<String> spinnerArray= new ArrayList<>();

		// Year list runs from 2015 to the current year, so a spinner position is year minus 2015;
		// in 2024, for example, position 9 is 2024. The listener and setSelection below use the
		// same offset.
		for (int i=2015; i<=refDate.get(Calendar.YEAR); i++)
		{
			spinnerArray.add(i+"");
		}

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
				getContext(), android.R.layout.simple_spinner_dropdown_item, spinnerArray);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		binding.yearSpinner.setAdapter(spinnerArrayAdapter);

		Logger.debug("roadType init views, ref date="+ refDate);

		settingMonth=true;
		// getShortMonths returns 13 entries for the Gregorian calendar, the last one empty, so it
		// is cut to 12. Spinner position then equals the 0-based Calendar.MONTH. Names follow the
		// app language, not the device locale.
		binding.monthSpinner.setAdapter(new ArrayAdapter<>(
				getContext(), android.R.layout.simple_spinner_dropdown_item,
				Arrays.copyOf(DateFormatSymbols.getInstance(new Locale(appLib.getCurrentLanguageCode())).getShortMonths(), 12)));

		binding.yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (settingMonth)
					return;
				// Only refDate changes here; nothing is reloaded until the change-date button is
				// pressed.
				refDate.set(Calendar.YEAR, position+2015);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		binding.monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Logger.debug("month spinner selected:"+position+", setting:"+ settingMonth);
				if (settingMonth)
					return;
				// The day is set to 1 before the month changes, so that moving from the 31st to a
				// shorter month cannot roll over. For example, 31 January set to February would
				// otherwise become 3 March in a lenient calendar.
				refDate.set(Calendar.DAY_OF_MONTH, 1);
				refDate.set(Calendar.MONTH, position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// The spinners start on the month held in refDate.
		binding.yearSpinner.setSelection(refDate.get(Calendar.YEAR)-2015);
		binding.monthSpinner.setSelection(refDate.get(Calendar.MONTH));
		settingMonth=false;

		binding.btChangeDate.setBgColor(ColorStateList.valueOf(appConfig().getPrimaryColor()));
		binding.btChangeDate.setContentColor(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
		binding.btChangeDate.setTypeface(appLib.getAppFontBold());
		binding.btChangeDate.setOnClickListener(view -> changeDateClicked());


		binding.roadTypeGraph.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
			@Override
			public void onValueSelected(Entry entry, int i, Highlight highlight) {
				// X indices 0, 1 and 2 are the order in which updateGraph adds the urban,
				// extra-urban and motorway entries. They are mapped to the road-type keys that
				// showDayPartDetails expects.
				int xIdx= entry.getXIndex();
				switch (xIdx) {
					case 0:
						showDayPartDetails("Urbana");
						break;
					case 1:
						showDayPartDetails("ExtraUrbana");
						break;
					case 2:
						showDayPartDetails("Autostrada");
						break;
				}
			}

			@Override
			public void onNothingSelected() {
				// When the selection is cleared, the summary table and the neutral grey chart
				// title come back.
				binding.roadTypeDetailsContainer.setVisibility(View.GONE);
				binding.roadTypeDataContainer.setVisibility(View.VISIBLE);
				binding.lbRoadType.setText(R.string.trip_road_type);
				binding.lbRoadType.setTextColor(0xff999999);
			}
		});

		applyAppFontToTextView(binding.txtMonthRef);
		applyAppFontToTextView(binding.lbRoadType);
		applyAppFontToViewGroup(binding.tableContainer);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// A sticky registration delivers the last RoadTypeDataUpdated at once, so data posted
		// while the fragment was stopped is still shown.
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	public void onStop()
	{
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	/**
	 * In greenrobot EventBus, a method with the onEventMainThread name runs on the UI thread, so
	 * it can touch views directly.
	 */
	public void onEventMainThread(DrivingBehaviourActivity.RoadTypeDataUpdated event)
	{
		if (event.roadTypeData!=null && event.error==null)
		{
			// Legacy and demo responses wrap each payload in a named root object. The stat API
			// sends the payload itself, so it is stored as is.
			if (!appLib.getServerLib().useStatAPI || appLib.getServerLib().isDemoMode()) {
				roadTypeDataObject = event.roadTypeData.optJSONObject("RoadTypeResponse");
				roadTypeDataPreviousMonthObject = event.roadTypeDayPartDataPreviousMonth.optJSONObject("RoadTypeResponse");
				roadTypeDayPartDataObject = event.roadTypeDayPartData.optJSONObject("RoadTypeDayPartResponse");
			} else {
				roadTypeDataObject = event.roadTypeData;
				roadTypeDataPreviousMonthObject = event.roadTypeDayPartDataPreviousMonth;
				roadTypeDayPartDataObject = event.roadTypeDayPartData;

			}

			updateGraph();
		} else
		{
			// When data is missing or the event carries an error, the spinner is hidden and the
			// chart is cleared, so it shows the "score unavailable" no-data text.
			binding.loadingCircle.setVisibility(View.GONE);
			binding.roadTypeGraph.getPaint(Chart.PAINT_INFO).setColor(appConfig().getDefaultTextColor());
			binding.roadTypeGraph.setNoDataText(getString(R.string.db_activity_score_unavailable));

			binding.roadTypeGraph.setDescriptionColor(appConfig().getPrimaryColor());
			binding.roadTypeGraph.clear();
			binding.lbRoadType.setText("");
		}
	}

	boolean firstLaunch= true;

	@Override
	public void onResume() {
		super.onResume();
		// refDate is reset to today only on the first resume. Later resumes reload the month the
		// user picked, because the instance is retained.
		if (firstLaunch)
		{
			firstLaunch=false;
			refDate= (GregorianCalendar)GregorianCalendar.getInstance();
			refDate.setTimeInMillis(System.currentTimeMillis());
		}

		changeDateClicked();
	}

	public void changeDateClicked()
	{
		// A reference time later than now is refused with an alert and nothing is loaded.
		// Otherwise the spinner stays visible until the result event arrives.
		if (refDate.getTimeInMillis()> (new Date()).getTime())
		{
			CobraDialogFragment.buildAlertDialog(RoadTypeFragment.this, 0, getString(R.string.info),
					getString(R.string.db_invalid_date_selected), true, getString(R.string.bt_ok))
					.show(getFragmentManager(), "alert_dialog");
		} else
		{
			binding.loadingCircle.setVisibility(View.VISIBLE);
			((DrivingBehaviourActivity) getActivity()).loadRoadTypeData(refDate.getTime());
		}
	}


	/**
	 * roadType arrives as "Urbana", "ExtraUrbana" or "Autostrada". In stat-API mode it is turned
	 * into camelCase keys: "Urbana" reads urbanMorning and urbanDistanceMorning with the total key
	 * totalUrban. In legacy mode it reads UrbanaMorning with the total key TotalUrbana.
	 */
	public void showDayPartDetails(String roadType)
	{
		Logger.debug("show detail for "+roadType);
		String tag= "Total"+roadType;
		JSONObject communityStats;
		if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) {
			communityStats= roadTypeDayPartDataObject.optJSONObject("communityStats");
			if ("Urbana".equalsIgnoreCase(roadType)) {
				tag = "totalUrban";
				roadType= "urban";
			} else if ("ExtraUrbana".equalsIgnoreCase(roadType)) {
				roadType= "extraUrban";
				tag = "totalExtraUrban";
			} else if ("Autostrada".equalsIgnoreCase(roadType)) {
				tag = "totalMotorway";
				roadType= "motorway";
			}
		} else {
			communityStats= roadTypeDayPartDataObject.optJSONObject("CommunityStats");
		}

		double mCResult = communityStats.optDouble(roadType+"Morning");
		double aCResult = communityStats.optDouble(roadType+"Afternoon");
		double nCResult = communityStats.optDouble(roadType+"Night");

		// If the tag key is missing, the total is read from "total" plus the capitalised roadType;
		// for example, "urban" gives "totalUrban".
		double totCResult = communityStats.optDouble(tag, communityStats.optDouble("total"+roadType.substring(0,1).toUpperCase()+roadType.substring(1)));

		// These values come from the community stats first. In stat-API mode they are replaced by
		// the user's own values when the user's KPI object exists.
		double mResult = communityStats.optDouble(roadType+"DistanceMorning")*multiplier;
		double aResult = communityStats.optDouble(roadType+"DistanceAfternoon")*multiplier;
		double nResult = communityStats.optDouble(roadType+"DistanceNight")*multiplier;

		double totResult = mResult + aResult + nResult;

		double mUsageResult = communityStats.optDouble(roadType+"Morning");
		double aUsageResult = communityStats.optDouble(roadType+"Afternoon");
		double nUsageResult = communityStats.optDouble(roadType+"Night");

		double totUsageResult = mUsageResult + aUsageResult + nUsageResult;

		if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) {
			// The user's hz flag picks whether own figures come from JOUData or TRIData.
			String dataObjectName= appLib.getServerLib().getUser().isHzValues()?"JOUData":"TRIData";
			JSONObject kpiDataObject = roadTypeDayPartDataObject.optJSONObject(dataObjectName);
			Logger.debug("DayPart detail object:" + kpiDataObject);
			if (kpiDataObject!=null) {
				mResult = kpiDataObject.optDouble(roadType+"DistanceMorning")*multiplier;
				aResult = kpiDataObject.optDouble(roadType+"DistanceAfternoon")*multiplier;
				nResult = kpiDataObject.optDouble(roadType+"DistanceNight")*multiplier;

				totResult = mResult + aResult + nResult;

				mUsageResult = kpiDataObject.optDouble(roadType+"Morning");
				aUsageResult = kpiDataObject.optDouble(roadType+"Afternoon");
				nUsageResult = kpiDataObject.optDouble(roadType+"Night");

				totUsageResult = mUsageResult + aUsageResult + nUsageResult;
			}
		}

		// String.format uses the default locale, so the decimal separator follows the device
		// setting.
		binding.txtMorningDistanceKm.setText(String.format("%.1f", mResult));
		binding.txtAfternoonDistanceKm.setText(String.format("%.1f", aResult));
		binding.txtNightDistanceKm.setText(String.format("%.1f", nResult));
		// With zero total distance, the usage percentages are shown as 0.0 % whatever the server
		// sent.
		if (totResult==0)
		{
			binding.txtMorningDistanceUsage.setText(String.format("%.1f %%", 0.0));
			binding.txtAfternoonDistanceUsage.setText(String.format("%.1f %%", 0.0));
			binding.txtNightDistanceUsage.setText(String.format("%.1f %%", 0.0));
		} else
		{
			binding.txtMorningDistanceUsage.setText(String.format("%.1f %%", mUsageResult));
			binding.txtAfternoonDistanceUsage.setText(String.format("%.1f %%", aUsageResult));
			binding.txtNightDistanceUsage.setText(String.format("%.1f %%", nUsageResult));
		}
		binding.txtMorningDistanceComm.setText(String.format("%.1f %%", mCResult));
		binding.txtAfternoonDistanceComm.setText(String.format("%.1f %%", aCResult));
		binding.txtNightDistanceComm.setText(String.format("%.1f %%", nCResult));
		binding.txtTotalComm.setText(String.format("%.1f %%", totCResult));
		binding.txtTotalKm.setText(String.format("%.1f", totResult));
		binding.txtTotalUsage.setText(String.format("%.1f %%", totUsageResult));

		// Both naming schemes are checked because roadType may have been rewritten to the
		// camelCase form above.
		if ("Urbana".equals(roadType) || "urban".equals(roadType))
		{
			binding.lbRoadType.setText(getString(R.string.db_urban));
			binding.lbRoadType.setTextColor(appConfig().getBarilottoBaseColor());
		}
		else
		if ("ExtraUrbana".equals(roadType) || "extraUrban".equals(roadType))
		{
			binding.lbRoadType.setText(getString(R.string.db_extra_urban));
			binding.lbRoadType.setTextColor(appConfig().getBarilottoLevel2Color());
		}
		else
		if ("Autostrada".equals(roadType) || "motorway".equals(roadType))
		{
			binding.lbRoadType.setText(getString(R.string.db_motorway));
			binding.lbRoadType.setTextColor(appConfig().getBarilottoLevel1Color());
		}

		// The detail table replaces the summary table until the chart selection is cleared.
		binding.roadTypeDetailsContainer.setVisibility(View.VISIBLE);
		binding.roadTypeDataContainer.setVisibility(View.GONE);
	}

	public void updateGraph()
	{
		// Nothing is drawn before data arrives or while the fragment is detached or not visible.
		if (roadTypeDataObject==null || getActivity()==null || !isVisible())
			return;

		binding.loadingCircle.setVisibility(View.GONE);

		binding.roadTypeDetailsContainer.setVisibility(View.GONE);
		binding.roadTypeDataContainer.setVisibility(View.VISIBLE);

		binding.txtMonthRef.setText(WordUtils.capitalize(sdf2.format(refDate.getTime())));

		double urban;
		double extraUrban;
		double motorway;

		if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) {
			boolean hzValues = appLib.getServerLib().getUser().isHzValues();

			// A non-null forceHzKPI overrides the user's own hz flag when choosing between JOUData
			// and TRIData.
			if (appLib.getServerLib().forceHzKPI!=null) {
				hzValues= appLib.getServerLib().forceHzKPI;
			}

			if (hzValues) {
				// optJSONObject returns null when the object is absent, so the chained optDouble
				// throws; the catch then shows all three distances as 0.
				try {
					urban = roadTypeDataObject.optJSONObject("JOUData").optDouble("urban", 0) * multiplier;
					extraUrban = roadTypeDataObject.optJSONObject("JOUData").optDouble("extraUrban", 0) * multiplier;
					motorway = roadTypeDataObject.optJSONObject("JOUData").optDouble("motorway", 0) * multiplier;
				} catch (Exception e) {
					Logger.error("kmError RoadType", e);
					urban = 0;
					extraUrban = 0;
					motorway = 0;
				}
			} else {
				try {
					urban = roadTypeDataObject.optJSONObject("TRIData").optDouble("urban", 0) * multiplier;
					extraUrban = roadTypeDataObject.optJSONObject("TRIData").optDouble("extraUrban", 0) * multiplier;
					motorway = roadTypeDataObject.optJSONObject("TRIData").optDouble("motorway", 0) * multiplier;
				} catch (Exception e) {
					Logger.error("kmError RoadType", e);
					urban = 0;
					extraUrban = 0;
					motorway = 0;
				}
			}
		} else {
			// Legacy and demo responses hold the three distances as flat keys on the root object.
			urban = roadTypeDataObject.optDouble("Urbana") * multiplier;
			extraUrban = roadTypeDataObject.optDouble("ExtraUrbana", 0) * multiplier;
			motorway = roadTypeDataObject.optDouble("Autostrada", 0) * multiplier;
		}

		double total= urban+extraUrban+motorway;
		// A zero total is replaced by a tiny value so the division stays finite, and all three
		// shares then show 0.0 %. Example: 30, 50 and 20 km give 30.0 %, 50.0 % and 20.0 %; the
		// multiplier cancels out of these ratios.
		if (total==0) total= 0.001;
		binding.txtUrbanUsage.setText(String.format("%.1f %%", urban*100 /total));
		binding.txtExtraUrbanUsage.setText(String.format("%.1f %%", extraUrban*100 /total));
		binding.txtMotorwayUsage.setText(String.format("%.1f %%", motorway*100 /total));

		// If the community block is missing, the exception is logged and the totals stay 0; the
		// guard below then makes every community share 0.0 %.
		double totalCommunityUrban= 0;
		double totalCommunityExtraUrban= 0;
		double totalCommunityMotorway= 0;
		try {
			if (appLib.getServerLib().useStatAPI && !appLib.getServerLib().isDemoMode()) {
				totalCommunityUrban = roadTypeDataObject.optJSONObject("communityStats").optDouble("totalUrban", 0) * multiplier;
				totalCommunityExtraUrban = roadTypeDataObject.optJSONObject("communityStats").optDouble("totalExtraUrban", 0) * multiplier;
				totalCommunityMotorway = roadTypeDataObject.optJSONObject("communityStats").optDouble("totalMotorway", 0) * multiplier;
			} else {
				totalCommunityUrban = roadTypeDataObject.optJSONObject("CommunityStats").optDouble("TotalUrbana", 0) * multiplier;
				totalCommunityExtraUrban = roadTypeDataObject.optJSONObject("CommunityStats").optDouble("TotalExtraUrbana", 0) * multiplier;
				totalCommunityMotorway = roadTypeDataObject.optJSONObject("CommunityStats").optDouble("TotalAutostrada", 0) * multiplier;
			}
		} catch (Exception e)
		{
			Logger.error("DrivingBehaviour", e, "Error retrieving community score");
		}

		double totalComm= totalCommunityUrban+totalCommunityExtraUrban+totalCommunityMotorway;
		if (totalComm==0) totalComm= 0.0001;
		binding.txtUrbanComm.setText(String.format("%.1f %%",  totalCommunityUrban*100 /totalComm));
		binding.txtExtraUrbanComm.setText(String.format("%.1f %%",  totalCommunityExtraUrban*100 /totalComm));
		binding.txtMotorwayComm.setText(String.format("%.1f %%",  totalCommunityMotorway*100 /totalComm));

		ArrayList<Entry> entries = new ArrayList<>();
		// With no distance on any road type, no slices are built and the chart title is hidden.
		if (urban==0 && extraUrban==0 && motorway==0)
		{
			binding.lbRoadType.setVisibility(View.INVISIBLE);
			binding.roadTypeGraph.clear();
		} else
		{
			binding.lbRoadType.setVisibility(View.VISIBLE);
			binding.lbRoadType.setText(R.string.trip_road_type);
			binding.lbRoadType.setTextColor(0xff999999);
			// Clearing the old highlight keeps the chart in step with the summary table, which is
			// shown again above.
			binding.roadTypeGraph.highlightTouch(null);

			// Entry indices 0, 1 and 2 must match the switch in the selection listener and the
			// colour order passed to setColors.
			entries.add(new Entry((float)urban, 0));
			entries.add(new Entry((float)extraUrban, 1));
			entries.add(new Entry((float)motorway, 2));

			PieDataSet dataSet = new PieDataSet(entries, "Data");
			dataSet.setColors(appConfig().getBarilottoBaseColor(), appConfig().getBarilottoLevel2Color(), appConfig().getBarilottoLevel1Color());
			dataSet.setSelectionShift(4);

			// The x labels are never shown, because the legend, slice text and values are all
			// turned off.
			PieData data = new PieData(new String[]{"Urban", "Extra Urban", "Motorway"}, dataSet);
			data.setDrawValues(false);
			binding.roadTypeGraph.setData(data);
		}

		binding.roadTypeGraph.getLegend().setEnabled(false);
		binding.roadTypeGraph.setDescription("");
		binding.roadTypeGraph.setDrawSliceText(false);

		binding.roadTypeGraph.setDrawHoleEnabled(true);
		binding.roadTypeGraph.setDrawCenterText(false);
		binding.roadTypeGraph.setHoleColor(Color.WHITE);
		// A hole radius of 75 percent turns the pie into a thin ring; invalidate() redraws the
		// chart with the new data and styling.
		binding.roadTypeGraph.setHoleRadius(75f);
		binding.roadTypeGraph.invalidate();
	}

	/**
	 * Shows a modal explaining the road-type figures.
	 */
	public void showInfo() {
		CobraDialogFragment alertDialog = CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info), getString(R.string.road_info_text), true,
				getString(R.string.bt_ok));
		alertDialog.show(getFragmentManager(), "info");
	}
}
