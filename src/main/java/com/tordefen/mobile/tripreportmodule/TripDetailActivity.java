/*
 * Shows one trip's details: a summary panel with date, duration, distance, speeds, addresses and
 * KPI scores, and a map of the route. The map is either the raw positions of the trip events or
 * the same positions snapped to roads by the Google Roads API, chosen by a saved preference.
 * Loading runs on a single background thread, writes the shared fields tripDetails and
 * tripMapEvents, and then posts drawing work to the main looper. Posts are handled in order, so
 * configureMapEvents sets showEventMap before drawRoadsLines reads it. Snapped points and map
 * events are cached per device and trip in the cache directory, so reopening a trip skips the
 * network calls.
 */
package com.tordefen.mobile.tripreportmodule;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ShareActionProvider;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.KPI;
import com.tordefen.mobile.cobraserverlibrary.models.OverallScore;
import com.tordefen.mobile.cobraserverlibrary.models.Trip;
import com.tordefen.mobile.cobraserverlibrary.models.TripEvent;
import com.tordefen.mobile.shared.logger.Logger;
import com.tordefen.mobile.tripreportmodule.databinding.ActivityTripdetailBinding;
import com.tordefen.mobile.tripreportmodule.helpers.DirectionResult;
import com.tordefen.mobile.tripreportmodule.helpers.GMapV2Direction;
import com.github.kevinsawicki.http.HttpsRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class TripDetailActivity extends CobraBaseActivity implements OnMapReadyCallback {
    /**
     * Upper limit on trip events that GetDirectionsTask3 keeps before it asks for directions.
     * Above it, the events with the shortest hop from their predecessor are dropped first.
     */
    private static final int MAX_POINTS = 150;
    /**
     * Request code given to the "no trip details" dialog. onActivityResult finishes the activity
     * when it comes back with this code.
     */
    public static final int NO_DATA_DISMISSED = 1000;
    /**
     * Trip taken from the launching intent's extras. Nearly every method reads it without a null
     * check, so the intent must carry it.
     */
    private Trip trip;
    /**
     * Account identifier from the intent, passed to getSMITripDetailsHertz in both loading paths.
     */
    private String ccn;
    /**
     * Chooses between snapped and raw drawing. onCreate restores it from the "SNAP_TO_ROADS2"
     * preference, which defaults to true, and the toolbar button flips and saves it.
     */
    private boolean snapToRoad = false;

    private ShareActionProvider mShareActionProvider;
    /**
     * Set only by configureMapEvents, from the selected state of btEventMap. drawRoadsLines reads
     * it to pick the track colour and to decide whether event markers are drawn.
     */
    private boolean showEventMap = false;

    /**
     * Assigned in onMapReady. Until then drawRoadsLines skips drawing, and the other drawing
     * methods would dereference null.
     */
    protected GoogleMap map;
    private ActivityTripdetailBinding binding;
    /**
     * Event list from the "mapevents" entry of the server reply or from the snapped-roads cache.
     * It is written on the loader thread and read on the main thread, and it controls whether the
     * event-map button is shown.
     */
    private JSONArray tripMapEvents;
    /**
     * Trip events for the raw track. A load only replaces it when data arrives, so a failed reload
     * can leave the previous list in place.
     */
    private List<TripEvent> tripDetails;

    /**
     * Does nothing while no share action provider is set.
     */
    private void setShareIntent(Intent shareIntent) {
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Its pattern ends in a quoted literal Z, so getMonthDates sets it to UTC before formatting.
     */
    private SimpleDateFormat sdftracks = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");



    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityTripdetailBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Reads the preference before initViews so that the toolbar button shows the glyph that
        // matches the current mode.
        snapToRoad = Prefs.getAppPrefs().getBoolean("SNAP_TO_ROADS2", true);
        initViews();

    }

    public void initViews() {
        appLib.applyAppFontToViewGroup(binding.slidingLayout);

        Bundle options;

        // The extras carry the serialized Trip under "TRIPSREPORT_INTENT_KEY" and the account
        // string under "ccn". If extras are missing, trip stays null and the formatting below
        // fails.
        options = this.getIntent().getExtras();
		if(options!=null) {
            trip = (Trip) options.getSerializable("TRIPSREPORT_INTENT_KEY");
            ccn = options.getString("ccn");
        }

        binding.toolbar.init(this);
        binding.toolbar.getBackButton().setOnClickListener(v -> onBackPressed());

        binding.toolbar.setTitle(getString(R.string.trip_report_title));
        binding.toolbar.showActionButton();
        // The two glyphs come from the app icon font, one for each drawing mode. The same pair is
        // used again in the click handler so that label and mode stay in step.
        binding.toolbar.getActionButton().setText(snapToRoad?"m":")");
        // Flips the mode, saves it at once so later visits reuse it, then reloads the map with a
        // progress dialog. The dialog is dismissed by the drawing code or by the error paths.
        binding.toolbar.getActionButton().setOnClickListener(v -> {
            snapToRoad = !snapToRoad;
            binding.toolbar.getActionButton().setText(snapToRoad ? "m" : ")");
            Prefs.getAppPrefs().setBoolean("SNAP_TO_ROADS2", snapToRoad).save();
            showDefaultProgressDialog(0, null);
            if (snapToRoad) {
                loadTripRoadsSnapped();
            } else {
                loadTripRoads();
            }
        });

        // Map setup is asynchronous. Route loading starts in onMapReady, not here, because drawing
        // needs the map instance.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        binding. btEventMap.setTypeface(appLib.getAppIconsFont());
        binding.btEventMap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The selected state is the only store of the event-map choice. The reload that
                // follows reads it again in configureMapEvents to set showEventMap and the button
                // colour.
                binding.btEventMap.setSelected(!binding.btEventMap.isSelected());


                showDefaultProgressDialog(0, null);
                if (snapToRoad) {
                    loadTripRoadsSnapped();
                } else {
                    loadTripRoads();
                }
            }
        });

        // An incomplete trip changes several outputs below: the end icon glyph, the distance text,
        // the stop time (the current time), and the hidden speed rows.
        boolean incomplete = trip != null && trip.isIncomplete();

        TextDrawable tdeTripResultValue = new TextDrawable(this);
        tdeTripResultValue.setText("Q");
        tdeTripResultValue.setTypeface(appLib.getAppIconsFont());
        binding.clockIcon.setImageDrawable(tdeTripResultValue);

        TextDrawable t = new TextDrawable(this);
        t.setText("M");
        t.setTypeface(appLib.getAppIconsFont());
        binding.mapIcon.setImageDrawable(t);

        TextDrawable speedIcon = new TextDrawable(this);
        speedIcon.setText("O");
        speedIcon.setTypeface(appLib.getAppIconsFont());
        binding.maxSpeedIcon.setImageDrawable(speedIcon);
        // One drawable instance serves both speed icons.
        binding.averageSpeedIcon.setImageDrawable(speedIcon);

        TextDrawable tdEndIcon = new TextDrawable(this);
        tdEndIcon.setText(incomplete ? "2" : ";");
        tdEndIcon.setTypeface(appLib.getAppIconsFont());
        binding.endTripIcon.setImageDrawable(tdEndIcon);

        TextDrawable tdStartIcon = new TextDrawable(this);
        tdStartIcon.setText("P");
        tdStartIcon.setTypeface(appLib.getAppIconsFont());
        binding.startTripIcon.setImageDrawable(tdStartIcon);

        TextDrawable tdKpi = new TextDrawable(this);
        tdKpi.setText("f");
        tdKpi.setTypeface(appLib.getAppIconsFont());
        binding.kpiImage.setImageDrawable(tdKpi);

        SimpleDateFormat sdf;
        String date = null;

        // Full date such as a weekday, day, month name and year in the default locale.
        // WordUtils.capitalize then upper-cases the first letter of each word.
        sdf = new SimpleDateFormat("EEEE d MMMM yyyy");
        date = sdf.format(trip.getStartDate());
        binding.tripDate.setText(WordUtils.capitalize(date));
        // A time format preference of "24h" gives HH:mm:ss. Any other value gives the 12-hour form
        // with an AM/PM marker.
        String timeFormat = "24h".equals(Prefs.getAppPrefs().getTimeFormat()) ? "HH:mm:ss" : "hh:mm:ss a";
        sdf = new SimpleDateFormat(timeFormat);
        String time = sdf.format(trip.getStartDate());
        binding.tripTime.setText(time);

        binding.durationValue.setText(trip.getTripDurationString(true));

        double distance, maxspeed, avgspeed;
        String distanceUnits = Prefs.getAppPrefs().getDistanceUnits();
        String speedUnits = "mph";

        // Only the exact string "Km" picks the metric branch. Every other setting gets miles and
        // mph.
        if ("Km".equals(distanceUnits)) {
            // In the metric branch, distance and average speed are scaled by 0.1 and top speed is
            // used as stored. For example, a stored distance of 253 shows as "25.3 Km".
            distance = trip.getDistance() * 0.1;
            maxspeed = trip.getTopSpeed();
            avgspeed = trip.getAverageSpeed() * 0.1f;
            speedUnits = "km/h";
        } else {
            // The miles branch divides distance and average speed by 16.1 and top speed by 1.61.
            // For example, a stored distance of 253 shows as 15.7 and a top speed of 100 shows as
            // "62.1 mph".
            distance = trip.getDistance() / 16.1;
            maxspeed = trip.getTopSpeed() / 1.61;
            avgspeed = trip.getAverageSpeed() / 16.1;
        }

        // For incomplete trips the distance field holds a text label instead of a number.
        binding.distanceValue.setText(incomplete ? getString(R.string.tripreport_incomplete_trip) : String.format("%.1f %s", distance, distanceUnits));
        if (trip.getStartAddress() != null && trip.getStartAddress().length() > 0) {
            binding.startAddress.setText(trip.getStartAddress());
        } else {
            binding.startAddress.setText(R.string.unknown_address);
        }
        binding.startTime.setText(Utils.formatTime(trip.getStartDate(),true));

        if (trip.getStopAddress() != null && trip.getStopAddress().length() > 0) {
            binding.stopAddress.setText(trip.getStopAddress());
        } else {
            binding.stopAddress.setText(R.string.unknown_address);
        }
        // An incomplete trip has no stop date to show, so the current time is displayed instead.
        if(incomplete){
            binding.stopTime.setText(Utils.formatTime(Calendar.getInstance().getTime(),true));
        }else {
            binding.stopTime.setText(Utils.formatTime(trip.getStopDate(),true));
        }

        binding.speedSeparator.setVisibility(incomplete ? View.GONE : View.VISIBLE);
        binding.maxSpeedLayout.setVisibility(incomplete ? View.GONE : View.VISIBLE);
        binding.averageSpeedLayout.setVisibility(incomplete ? View.GONE : View.VISIBLE);

        if (!incomplete) {
            binding.maxSpeedValue.setText(String.format("%.1f %s", maxspeed, speedUnits));
            // A negative average speed after conversion is shown as "-" and not as a number.
            if (avgspeed >= 0) {
                binding.averageSpeedValue.setText(String.format("%.1f %s", avgspeed, speedUnits));
            } else {
                binding.averageSpeedValue.setText("-");
            }
        }

        List<KPI> kpis = null;


        kpis = trip.getKpis();
        OverallScore overallScore = trip.getOverallScore();
        // KPI rows are built only when the trip has KPIs and appType is not 2.
        if (kpis != null && appConfig().appType != 2) {
            View kpiView = null;

            for (KPI kpi : kpis) {
                // A null KPI or a KPI without a code ends the loop, so no KPI after it is shown.
                if (kpi == null || kpi.getCode() == null) break;
                // These three codes are skipped. The overall score is shown separately through
                // getOverallScore below.
                if (kpi.getCode().equals("OV01") || kpi.getCode().equals("OVHZ") || kpi.getCode().equals("TF01")) { //skip overall score
                    continue;
                }


                kpiView = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.kpi_list_item, null);


                // Dot size is 10 dp in landscape and 5 dp in portrait. The dot count stays at 5.
                int dots = isLandscape() ? 10 : 5;
                // default: filled dots=nr, max dots = 5
                int nr = 0;
                // A score description maps to 5 down to 1 filled dots. An unrecognised description
                // leaves 0 filled dots.
                String sDesc = kpi.getScoreDesc();
                if (sDesc != null) {
                    if ("EXCELLENT".equalsIgnoreCase(sDesc)) {
                        nr = 5;
                    } else if ("VERY_GOOD".equalsIgnoreCase(sDesc)) {
                        nr = 4;
                    } else if ("GOOD".equalsIgnoreCase(sDesc)) {
                        nr = 3;
                    } else if ("POOR".equalsIgnoreCase(sDesc)) {
                        nr = 2;
                    } else if ("VERY_POOR".equalsIgnoreCase(sDesc)) {
                        nr = 1;
                    }
                } else {
                    //count in relation to 6 points
                    if (kpi.getMaxScore() > 0) {
                        // Without a description, the value is scaled to a 0..6 range and floored.
                        // For example, value 4 of max 10 gives floor(2.4) = 2 dots, and value 10
                        // of max 10 gives 6, which the next line caps at 5. A max score of 0 or
                        // less leaves 0 dots.
                        nr = (int) Math.floor((double) kpi.getValue() * 6 / kpi.getMaxScore());
                    }
                    if (nr > 5) nr = 5;
                }

                TextView tvKpiLabel = kpiView.findViewById(R.id.kpi_label);
                DotsView dotsView = kpiView.findViewById(R.id.kpi_dots);
                dotsView.setMaxScore(5);
                dotsView.setScore(nr);
                dotsView.setDoneColor(appConfig().getDefaultTextColor());
                dotsView.setDefaultColor(0xffCBCDCD);
                dotsView.setDotSize(Utils.dpToPx(dots, getResources()));
                // Looks up a string resource named after the KPI code. If none exists, or the
                // lookup returns the code itself, the server-supplied name is used.
                String kpiMappedName = Utils.getString(this, kpi.getCode());
                if (kpiMappedName == null || kpi.getCode().equals(kpiMappedName)) {
                    kpiMappedName = kpi.getName();
                }

                tvKpiLabel.setText(kpiMappedName);
                binding.list.addView(kpiView);
            }
        }

        if (overallScore != null) {
            // Shows the score as "score/max", for example "72/100". A max of 0 hides the label,
            // score and icon, just as a missing overall score does.
            if (overallScore.getMaxScore() != 0) {
                String kpiMappedName = Utils.getString(this, "driving_overall_score_title");
                binding.kpiLabel.setText(kpiMappedName);
                binding.kpiScore.setText(overallScore.getScore() + "/" + overallScore.getMaxScore());
            } else {
                binding.kpiLabel.setVisibility(View.GONE);
                binding.kpiScore.setVisibility(View.GONE);
                binding.kpiImage.setVisibility(View.GONE);
            }
        } else {
            binding.kpiLabel.setVisibility(View.GONE);
            binding.kpiScore.setVisibility(View.GONE);
            binding.kpiImage.setVisibility(View.GONE);
        }

        binding.buttonCar.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryColor()));
        TextDrawable tdIcon = new TextDrawable(this);
        tdIcon.setText("d");
        tdIcon.setTextColor(appConfig().getPrimaryTextColor());
        tdIcon.setTypeface(appLib.getAppIconsFont());
        binding.buttonCar.setImageDrawable(tdIcon);

        // The panel starts with drag disabled. The listener below enables drag only while the
        // panel is expanded, so map gestures are not taken by the panel when it is collapsed.
        binding.slidingLayout.setTouchEnabled(false);


        binding.slidingLayout.addPanelSlideListener(                           //Panel listener
                new SlidingUpPanelLayout.PanelSlideListener() {
                    @Override
                    public void onPanelSlide(View panel, float slideOffset) {
                        //Ignore
                    }

                    @Override
                    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                        // Other states, such as dragging or anchored, leave the touch setting as
                        // it is.
                        switch (newState) {
                            case EXPANDED:
                                binding.slidingLayout.setTouchEnabled(true);
                                break;

                            case COLLAPSED:
                                binding.slidingLayout.setTouchEnabled(false);
                                break;
                        }
                    }
                }
        );

        // Shared by the footer header and the car button. Any state other than COLLAPSED collapses
        // the panel, otherwise it expands, and drag is enabled only in the expanded state.
        View.OnClickListener expandCollapseListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (binding.slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    binding.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    binding.slidingLayout.setTouchEnabled(false);
                } else {
                    binding.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    binding.slidingLayout.setTouchEnabled(true);
                }
            }
        };

        binding.footerHeader.setOnClickListener(expandCollapseListener);
        binding.buttonCar.setOnClickListener(expandCollapseListener);

        // The cover over the map collapses an open panel and consumes that touch. When the panel
        // is already collapsed it returns false, so the touch reaches the map.
        binding.mapCover.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (binding.slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    binding.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    binding.slidingLayout.setTouchEnabled(false);
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        map = googleMap;
        map.getUiSettings().setAllGesturesEnabled(true);

        // Centres the camera on the midpoint of the start and stop coordinates. For example,
        // latitudes 45.0 and 45.2 give 45.1. This holds until the loaded track replaces the view
        // with its own bounds.
        double latitude = (trip.getStartLatitude() + trip.getStopLatitude()) / 2;
        double longitude = (trip.getStartLongitude() + trip.getStopLongitude()) / 2;

        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 12));
        // First load of the route. The progress dialog shown here is dismissed by the drawing
        // methods or by the loaders' error paths.
        showDefaultProgressDialog(0,null);
        if (snapToRoad) {
            loadTripRoadsSnapped();
        } else {
            loadTripRoads();
        }
    }

    public void showNoTripDetailsMessage() {
        // The dialog is built with NO_DATA_DISMISSED as its request code, so closing it ends up in
        // onActivityResult and finishes the activity.
        CobraDialogFragment f = CobraDialogFragment.buildAlertDialog(null, NO_DATA_DISMISSED, getString(R.string.info), getString(R.string.no_trip_details_available), true, "Close");
        f.show(getSupportFragmentManager(), "no_details_dialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the no-data dialog's code is handled here. Every other result goes to the base
        // class.
        if(requestCode==NO_DATA_DISMISSED){
            finish();
            dismissDialog(null, "no_details_dialog");
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Returns the first and last instant of the month containing d, formatted with sdftracks. For
     * example, a date on the 15th of a 31-day month gives the 1st at 00:00:00.000 and the 31st at
     * 23:59:59.999.
     */
    public String[] getMonthDates(Date d) {
        String[] dates = new String[2];
        GregorianCalendar minDate = (GregorianCalendar) GregorianCalendar.getInstance();
        minDate.setTime(d);
        minDate.set(GregorianCalendar.DAY_OF_MONTH, 1);
        minDate.set(GregorianCalendar.HOUR_OF_DAY, 0);
        minDate.set(GregorianCalendar.MINUTE, 0);
        minDate.set(GregorianCalendar.SECOND, 0);
        minDate.set(GregorianCalendar.MILLISECOND, 0);

        GregorianCalendar maxDate;
        maxDate = (GregorianCalendar) GregorianCalendar.getInstance();
        maxDate.setTime(d);
        // Moves to day 1 before adding a month and stepping back one day, which always lands on
        // the month's last day whatever the starting day. Adding a month directly from the 31st
        // would clamp into the next month instead.
        maxDate.set(GregorianCalendar.DAY_OF_MONTH, 1);
        maxDate.add(GregorianCalendar.MONTH, 1);
        maxDate.add(GregorianCalendar.DAY_OF_MONTH, -1);
        maxDate.set(GregorianCalendar.HOUR_OF_DAY, 23);
        maxDate.set(GregorianCalendar.MINUTE, 59);
        maxDate.set(GregorianCalendar.SECOND, 59);
        maxDate.set(GregorianCalendar.MILLISECOND, 999);

        sdftracks.setTimeZone(TimeZone.getTimeZone("UTC"));
        dates[0] = sdftracks.format(minDate.getTime());
        dates[1] = sdftracks.format(maxDate.getTime());

        return dates;
    }

    /**
     * Loads raw trip positions on a new single-thread executor, then hands off to
     * configureMapEvents and drawRoadsLines, which both post to the main thread. With no current
     * contract or no trip, it returns before any work.
     */
    public void loadTripRoads() {
        if (getCurrentContract() == null || trip == null) {
            return;
        }
        Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                HashMap<String, Object> events;
                // Two sources: accounts where getSmiAccount is true, outside demo mode, use
                // getSMITripDetailsHertz with the ccn and a date range; all others fetch events by
                // device id.
                if (appLib.getServerLib().getUser().getSmiAccount() && !appLib.getServerLib().isDemoMode()) {

                    // An incomplete trip already carries its events, so no request is made for it.
                    if(trip.isIncomplete()){
                        tripDetails = trip.getTripEvents();
                    }else {
                        String[] dates = getMonthDates(this.trip.getStartDate());
                        // With useStatAPI, the range start becomes the trip's exact start,
                        // formatted in UTC. The range end stays at the month's last instant.
                        if (CobraServerLibrary.getInstance().useStatAPI) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            dates[0] = sdf.format(this.trip.getStartDate());
                        }


                        // The request is made first with a final argument of 1. If that yields no
                        // events, it is retried with 60. Either reply may carry "tripevents" and
                        // "mapevents".
                        events = appLib.getServerLib().getSMITripDetailsHertz(ccn, Prefs.getAppPrefs().getAppLanguage(), dates[0], dates[1], (int) trip.getTripId(), 1);
                        if (events != null) {
                            if (events.containsKey("tripevents")) {
                                tripDetails = (List<TripEvent>) events.get("tripevents");
                            }
                            if (events.containsKey("mapevents")) {
                                tripMapEvents = (JSONArray) events.get("mapevents");
                            }
                        }

                        if (tripDetails == null || tripDetails.isEmpty()) {
                            events = appLib.getServerLib().getSMITripDetailsHertz(ccn, Prefs.getAppPrefs().getAppLanguage(), dates[0], dates[1], (int) trip.getTripId(), 60);
                            if (events != null) {
                                if (events.containsKey("tripevents")) {
                                    tripDetails = (List<TripEvent>) events.get("tripevents");
                                }
                                if (events.containsKey("mapevents")) {
                                    tripMapEvents = (JSONArray) events.get("mapevents");
                                }
                            }
                        }
                    }
                } else {
                    tripDetails = appLib.getServerLib().getTripDetails(getCurrentContract().deviceId, (int) trip.getTripId());
                }
            }catch (Exception e) {
                // On failure only the progress dialog is dismissed. The map is still configured
                // and drawn below with whatever tripDetails holds, which may be null and then
                // leads to the no-details dialog.
                System.out.println("Error getting roads data:" + e);
                Logger.debug("TripDetailActivity", "Error loading trip data",e);
                dismissDefaultProgressDialog();
            }

            // Both calls post to the main looper from this thread in this order. That guarantees
            // showEventMap is updated before drawRoadsLines reads it.
            configureMapEvents();
            drawRoadsLines(this.trip.isIncomplete());
        });

    }

    /**
     * Shows the event-map button only when map events exist. It turns the button's selected state
     * into showEventMap and a primary or grey text colour.
     */
    public void configureMapEvents(){
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() ->{
            if(tripMapEvents!=null && tripMapEvents.length()>0){
                binding.btEventMap.setVisibility(View.VISIBLE);

                if(binding.btEventMap.isSelected()){
                    showEventMap = true;
                    binding.btEventMap.setTextColor(appConfig().getPrimaryColor());
                }else{
                    binding.btEventMap.setTextColor(0xFFCCCCCC);
                    showEventMap = false;
                }
            }else{
                binding.btEventMap.setVisibility(View.GONE);
            }
        });
        }

    /**
     * Posted from inside drawRoadsLines' own main-thread task, so the event markers and segments
     * are added after the track polyline and drawn above it.
     */
    public void drawMapEvents(){
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() ->{
            for (int i= 0; i<tripMapEvents.length(); i++){
                JSONObject event = tripMapEvents.optJSONObject(i);
                String type = event.optString("eventType");
                // The three overspeeding types and "Speeding Events" are drawn as segments along
                // the route. The four manoeuvre types get a single marker, each with its own
                // glyph. Unknown types are ignored.
                if("Overspeeding Events".equalsIgnoreCase(type) || "Overspeeding 20".equalsIgnoreCase(type) || "Overspeeding 50".equalsIgnoreCase(type)){
                    drawContinuousEvent("9", event);
                }else if("Speeding Events".equalsIgnoreCase(type)){
                    drawContinuousEvent("9", event);
                }else if("Lateral Movement Events".equalsIgnoreCase(type)){
                    drawPuntualEvent("+", event);
                }else if("Hard Braking Events".equalsIgnoreCase(type)){
                    drawPuntualEvent("0", event);
                }else if("Abrupt Cornering Events".equalsIgnoreCase(type)){
                    drawPuntualEvent("6", event);
                }else if("Hard Acceleration Events".equalsIgnoreCase(type)){
                    drawPuntualEvent("(", event);
                }
            }
        });
    }

    /**
     * Places one glyph marker at the event's start position. The end coordinates are only checked
     * to be non-zero.
     */
    public void drawPuntualEvent(String circle, JSONObject event){
        double startLat = event.optDouble("startLatitude");
        double startLng = event.optDouble("startLongitude");
        double stopLat = event.optDouble("endLatitude");
        double stopLng = event.optDouble("endLongitude");

        // A zero in any coordinate is treated as "no position" and nothing is drawn for the event.
        if(startLat!=0 && startLng!=0 && stopLat!=0 && stopLng != 0){
            LatLng startPos = new LatLng(startLat, startLng);

            TextDrawable t = new TextDrawable(this);
            t.setText(circle);
            t.setTextColor(getResources().getColor(R.color.event_map_event_color));
            t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
            t.setTypeface(appLib.getAppIconsFont());

            // Intrinsic sizes can be zero or negative for an empty drawable. They are forced to at
            // least 1 because Bitmap.createBitmap rejects non-positive sizes.
            int w = t.getIntrinsicWidth();
            w = w <= 0 ? 1 : w;
            int h = t.getIntrinsicHeight();
            h = h <= 0 ? 1 : h;

            Bitmap bitmap;
            // The bitmap is 10 px taller than the glyph, and the drawable's bounds start 10 px
            // down, so the glyph is shifted down inside the image. The anchor (0.5, 1) puts the
            // bitmap's bottom centre on the event position.
            bitmap = Bitmap.createBitmap(w, h + 10, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            t.setBounds(0, 10, canvas.getWidth(), canvas.getHeight() + 10);
            t.draw(canvas);
            map.addMarker(new MarkerOptions()
                    .anchor(0.5f, 1f)
                    .position(startPos)
                    .title(event.optString("eventType"))
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
        }
    }

    /**
     * Draws the stretch of route covered by an event as a thick polyline in the event colour, plus
     * a glyph marker at its start.
     */
    public void drawContinuousEvent(String circle, JSONObject event){
        double startLat = event.optDouble("startLatitude", 0);
        double startLng = event.optDouble("startLongitude", 0);
        double stopLat = event.optDouble("endLatitude", 0);
        double stopLng = event.optDouble("endLongitude", 0);

        if(startLat!=0 && startLng!=0 && stopLat!=0 && stopLng != 0){
            final PolylineOptions track = new PolylineOptions().width(14).color(getResources().getColor(R.color.event_map_event_color));
            LatLng startPos = new LatLng(startLat, startLng);
            LatLng stopPos = new LatLng(stopLat, stopLng);

            int startIndex = -1;
            int stopIndex = -1;
            // Finds trip events whose coordinates equal the event's start and end exactly. If
            // several match, the last match wins.
            for(TripEvent e:tripDetails){
                if(e.getLatitude()==startLat && e.getLongitude() == startLng){
                    startIndex = e.getTripIndex();
                }
                if(e.getLatitude()==stopLat && e.getLongitude() == stopLng){
                    stopIndex = e.getTripIndex();
                }
            }

            // The matched trip indexes are used directly as positions in tripDetails, so this
            // relies on each event's trip index equalling its list position. Without both matches,
            // the segment is a straight line from start to end.
            if(startIndex>=0 && stopIndex>=0){
                for (int i= startIndex; i<=stopIndex; i++){
                    TripEvent e = tripDetails.get(i);
                    track.add(new LatLng(e.getLatitude(), e.getLongitude()));
                }
            }else{
                track.add(startPos);
                track.add(stopPos);
            }

            TextDrawable t = new TextDrawable(this);
            t.setText(circle);
            t.setTextColor(getResources().getColor(R.color.event_map_event_color));
            t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
            t.setTypeface(appLib.getAppIconsFont());

            int w = t.getIntrinsicWidth();
            w = w <= 0 ? 1 : w;
            int h = t.getIntrinsicHeight();
            h = h <= 0 ? 1 : h;

            Bitmap bitmap;
            bitmap = Bitmap.createBitmap(w, h + 10, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            t.setBounds(0, 10, canvas.getWidth(), canvas.getHeight() + 10);
            t.draw(canvas);
            map.addMarker(new MarkerOptions()
                    .anchor(0.5f, 1f)
                    .position(startPos)
                    .title(event.optString("eventType"))
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));


            // Added after the marker, in the same main-thread pass as drawMapEvents.
            map.addPolyline(track);

        }
    }

    /**
     * Must run after the load has filled tripDetails. It posts the whole drawing to the main
     * thread and skips it when the activity is finishing or the map is not ready yet.
     */
    public void drawRoadsLines(boolean dashedLine){
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() ->{
            if (!this.isFinishing()) {
                if (map != null) {
                    // Clears the previous track, markers and event overlays, because every reload
                    // redraws from scratch.
                    map.clear();

                    // The event-map colour replaces the primary colour while events are shown, so
                    // the event overlays stand out against the track.
                    int color = appConfig().getPrimaryColor();
                    if(showEventMap){
                        color = getResources().getColor(R.color.event_map_track_color);
                    }


                    final LatLngBounds.Builder bld = new LatLngBounds.Builder();

                    try {
                        // An empty or missing event list dismisses the progress dialog, shows the
                        // no-details dialog and returns before the camera move.
                        if (tripDetails != null && tripDetails.size() != 0) {
                            final PolylineOptions track = new PolylineOptions().width(10).color(color);

                            // Incomplete trips get a dashed track of 20 px dashes and 20 px gaps.
                            if(dashedLine){
                                track.pattern(Arrays.asList(new Dash(20), new Gap(20)));
                            }
                            // loop over the trip events to build the track
                            for (int i = 0; i < tripDetails.size(); i++) {
                                // only events with a position are added to the track and the bounds
                                TripEvent e = tripDetails.get(i);
                                // Events with a zero latitude or longitude are left out of both
                                // the line and the camera bounds.
                                if (e.getLatitude() != 0 && e.getLongitude() != 0) {
                                    LatLng latlng = new LatLng(e.getLatitude(), e.getLongitude());
                                    track.add(latlng);
                                    bld.include(latlng);

                                    // The start marker is only considered for index 0 and the end
                                    // marker only for the last index. Both checks sit inside the
                                    // position check, so if either end event has no position, that
                                    // marker is not drawn.
                                    if(i == 0){
                                        // The start marker also needs the trip to report its start
                                        // position as good for the map.
                                        if(trip.getStartPositionGoodForMap()){
                                            TextDrawable t = new TextDrawable(this);
                                            t.setText("[");
                                            t.setTextColor(color);
                                            t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
                                            t.setTypeface(appLib.getAppIconsFont());

                                            int w = t.getIntrinsicWidth();
                                            w = w <= 0 ? 1 : w;
                                            int h = t.getIntrinsicHeight();
                                            h = h <= 0 ? 1 : h;

                                            Bitmap bitmap;
                                            bitmap = Bitmap.createBitmap(w, h + 20, Bitmap.Config.ARGB_8888);
                                            Canvas canvas = new Canvas(bitmap);
                                            t.setBounds(0, 20, canvas.getWidth(), canvas.getHeight() + 20);
                                            t.draw(canvas);
                                            map.addMarker(new MarkerOptions()
                                                    .anchor(0.5f, 0.5f)
                                                    .position(latlng)
                                                    .title("Start")
                                                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
                                        }
                                    }else if(i == tripDetails.size() - 1){
                                        // An incomplete trip gets an end marker even if the stop
                                        // position is not marked as good, and it uses the same
                                        // glyph as the end icon in the summary.
                                        if(trip.getStopPositionGoodForMap() || this.trip.isIncomplete()){
                                            TextDrawable t = new TextDrawable(this);
                                            t.setText(this.trip.isIncomplete()? "2" : ";");
                                            t.setTextColor(color);
                                            t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
                                            t.setTypeface(appLib.getAppIconsFont());

                                            int w = t.getIntrinsicWidth();
                                            w = w <= 0 ? 1 : w;
                                            int h = t.getIntrinsicHeight();
                                            h = h <= 0 ? 1 : h;

                                            Bitmap bitmap;
                                            bitmap = Bitmap.createBitmap(w, h + 20, Bitmap.Config.ARGB_8888);
                                            Canvas canvas = new Canvas(bitmap);
                                            t.setBounds(0, 20, canvas.getWidth(), canvas.getHeight() + 20);
                                            t.draw(canvas);
                                            // The 20 px top padding and an anchor of (0.2, 0.8)
                                            // offset this marker from the end point, unlike the
                                            // centred start marker.
                                            map.addMarker(new MarkerOptions()
                                                    .anchor(0.2f, 0.8f)
                                                    .position(latlng)
                                                    .title("End")
                                                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
                                        }
                                    }
                                }
                            }
                            // The track goes on before the event overlays, which are posted
                            // separately to draw above it.
                            map.addPolyline(track);
                            if(showEventMap){
                                drawMapEvents();
                            }
                        } else {
                            // Shows the no-details dialog and returns, so the camera is not moved.
                            dismissDefaultProgressDialog();
                            showNoTripDetailsMessage();
                            return;
                        }
                    } catch (Exception e) {
                        // Any error while drawing shows the same no-details dialog.
                        Logger.error("MCC", e, "Error");
                        dismissDefaultProgressDialog();
                        showNoTripDetailsMessage();
                        return;
                    }

                    // Fits the camera to every included point with 100 dp of padding, then
                    // dismisses the progress dialog opened by the caller.
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bld.build(), Utils.dpToPx(100f, getResources()));
                    map.animateCamera(cu);
                    dismissDefaultProgressDialog();
                }
            }

        });
    }

    /**
     * Asks GMapV2Direction for a route between the trip's start and stop coordinates only, in the
     * travel mode passed as the first argument.
     */
    private class GetDirectionsTask extends AsyncTask<String, Void, DirectionResult> {
        LatLng start_position;
        LatLng stop_position;

        /**
         * Runs on the main thread before the background step, so the old overlays are cleared and
         * both end points are fixed before the request.
         */
        @Override
        protected void onPreExecute() {
            map.clear();
            start_position = new LatLng(trip.getStartLatitude(), trip.getStartLongitude());
            stop_position = new LatLng(trip.getStopLatitude(), trip.getStopLongitude());
        }

        @Override
        protected DirectionResult doInBackground(String... mode) {
            GMapV2Direction md = new GMapV2Direction();

            try {
                // Any failure returns null, which onPostExecute reports with a toast.
                Document doc = md.getDocument(start_position, stop_position, mode[0]);
                ArrayList<LatLng> directionPoints = md.getDirection(doc);
                return new DirectionResult(doc, md, directionPoints);
            } catch (Exception e) {
                Logger.error("MCC", e, "Error");
                return null;
            }

        }

        @Override
        protected void onPostExecute(DirectionResult result) {
            // Without a route, nothing is drawn. The map was already cleared in onPreExecute.
            if (result == null) {
                Toast.makeText(TripDetailActivity.this, getString(R.string.tripreport_directions_error), Toast.LENGTH_LONG).show();
                return;
            }

            // The line runs from the trip's own start coordinate through the returned route points
            // to the trip's stop coordinate, so both ends match the trip even if the route does
            // not.
            PolylineOptions mdirectionLines = new PolylineOptions().width(10).color(appConfig().getPrimaryColor());
            mdirectionLines.add(start_position);
            final LatLngBounds.Builder bld = new LatLngBounds.Builder();
            bld.include(start_position);
            for (int i = 0; i < result.directionPoints.size(); i++) {
                mdirectionLines.add(result.directionPoints.get(i));
                bld.include(result.directionPoints.get(i));
            }
            mdirectionLines.add(stop_position);
            bld.include(stop_position);
            map.addPolyline(mdirectionLines);

            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bld.build(), Utils.dpToPx(100f, getResources()));
            map.animateCamera(cu);
        }
    }

    /**
     * Like GetDirectionsTask, but the route is asked to pass through up to about 8 trip events
     * sampled evenly, and those points are drawn as circles.
     */
    private class GetDirectionsTask2 extends AsyncTask<String, Void, Object[]> {
        LatLng start_position;
        LatLng stop_position;

        @Override
        protected void onPreExecute() {
            map.clear();
            start_position = new LatLng(trip.getStartLatitude(), trip.getStartLongitude());
            stop_position = new LatLng(trip.getStopLatitude(), trip.getStopLongitude());
        }

        @Override
        protected Object[] doInBackground(String... mode) {
            GMapV2Direction md = new GMapV2Direction();
            Document doc;
            List<TripEvent> tripDetails = null;

            try {
                // Events are fetched here on the background thread into a local list. The
                // tripDetails field is not touched.
                tripDetails = appLib.getServerLib().getTripDetails(getCurrentContract().deviceId, (int) trip.getTripId());
                ArrayList<String> fwaypoints = new ArrayList<String>();
                int num_events = tripDetails.size();
                float increment = 1;
                // With more than 8 events, the step is count / 8. For example, 20 events give a
                // step of 2.5, and indexes 0, 2, 5, 7, 10, 12, 15, 17, which is 8 waypoints. With
                // 8 or fewer, every event is used.
                if (num_events > 8) {
                    increment = (float) num_events / 8f;
                }
                float p = 0;
                // The float position is truncated to an index after each step, so the list is
                // sampled without running past its end.
                for (int index = 0; index < num_events; index = (int) p) {
                    TripEvent e = tripDetails.get(index);
                    fwaypoints.add("via:" + e.getLatitude() + "," + e.getLongitude());
                    p += increment;
                }

                Logger.debug("TripDetailArctivity","Trip events size:" + tripDetails.size() + ", Waypoints size:" + fwaypoints.size());
                // Each waypoint is sent as a "via:lat,lng" string.
                doc = md.getDocument(start_position, stop_position, mode[0], fwaypoints);

                ArrayList<LatLng> directionPoints = md.getDirection(doc);
                return new Object[]{new DirectionResult(doc, md, directionPoints), fwaypoints};
            } catch (Exception e) {
                Logger.error("MCC", e, "Error");
                return null;
            }

        }

        @Override
        protected void onPostExecute(Object[] objs) {
            DirectionResult result = null;
            ArrayList<String> fwaypoints = null;

            // The background step returns a two-element array of route and waypoint strings, or
            // null on failure, which leads to the toast below.
            if (objs != null && objs.length > 1) {
                result = (DirectionResult) objs[0];
                fwaypoints = (ArrayList<String>) objs[1];
            }
            if (result == null) {
                Toast.makeText(TripDetailActivity.this, getString(R.string.tripreport_directions_error), Toast.LENGTH_LONG).show();
                return;
            }

            PolylineOptions mdirectionLines = new PolylineOptions().width(10).color(appConfig().getPrimaryColor());
            mdirectionLines.add(start_position);
            final LatLngBounds.Builder bld = new LatLngBounds.Builder();
            bld.include(start_position);
            for (int i = 0; i < result.directionPoints.size(); i++) {
                mdirectionLines.add(result.directionPoints.get(i));
                bld.include(result.directionPoints.get(i));
            }
            mdirectionLines.add(stop_position);
            bld.include(stop_position);
            map.addPolyline(mdirectionLines);

            //draw control points
            for (String wp : fwaypoints) {
                // Drops the four-character "via:" prefix and splits the rest at the comma to get
                // the waypoint coordinates back.
                String[] coords = wp.substring(4).split("\\,");
                LatLng coord = new LatLng(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));

                //draw control point
                CircleOptions circle = new CircleOptions().center(coord).fillColor((appConfig().getPrimaryColor() & 0x00FFFFFF) - 0x78000000).visible(true)
                        .radius(20);

                // The fill colour keeps the primary RGB and subtracts 0x78000000, which wraps the
                // alpha byte to 0x88, about 53% opacity. The radius is 20 metres.
                map.addCircle(circle);
            }

            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bld.build(), Utils.dpToPx(100f, getResources()));
            map.animateCamera(cu);


        }
    }

    /**
     * Builds a road-following trace for the trip in chunks of at most 24 steps, thinning the
     * events to MAX_POINTS first. The resulting points are cached in a per-device, per-trip file
     * so later opens skip the direction requests.
     */
    private class GetDirectionsTask3 extends AsyncTask<String, Void, DirectionResult> {
        LatLng start_position;
        LatLng stop_position;

        @Override
        protected void onPreExecute() {
            map.clear();
            start_position = new LatLng(trip.getStartLatitude(), trip.getStartLongitude());
            stop_position = new LatLng(trip.getStopLatitude(), trip.getStopLongitude());
        }

        @Override
        protected DirectionResult doInBackground(String... mode) {
            GMapV2Direction md = new GMapV2Direction();

            List<TripEvent> tripDetails = null;

            // The cache file name holds the device id and trip id, so each trip on each device has
            // its own trace.
            File f = new File(getCacheDir(), "trip_trace_" + getCurrentContract().deviceId + '_' + trip.getTripId() + ".dat");
            try {
                // A readable, non-empty cached trace is returned at once. A read error is only
                // logged, and the trace is then rebuilt from the server.
                if (f.exists()) {
                    try {
                        ArrayList<LatLng> directionPoints = new ArrayList<LatLng>();
                        ArrayList<double[]> trace = null;
                        // The cache stores each point as a two-element array of latitude then
                        // longitude, matching what is written at the end of this method.
                        Object obj = com.tordefen.mobile.cobraserverlibrary.Utils.deserializeObjectFromFile(f.getAbsolutePath());
                        trace = (ArrayList<double[]>) obj;
                        if (trace != null && trace.size() > 0) {
                            for (double[] point : trace) {
                                directionPoints.add(new LatLng(point[0], point[1]));
                            }
                            Logger.debug("TripDetailActivity","trace for trip " + trip.getTripId() + " restored from cache");
                            return new DirectionResult(null, md, directionPoints);
                        }
                    } catch (Exception e) {
                        Logger.debug("TripDetailActivity",e);
                    }

                }

                // Fetches the events into a local list. Thinning below changes the stored
                // distances and removes items from this list only.
                tripDetails = appLib.getServerLib().getTripDetails(getCurrentContract().deviceId, (int) trip.getTripId());
                ArrayList<LatLng> directionPoints = new ArrayList<LatLng>();
                int num_events = tripDetails.size();
                // Thinning only starts above MAX_POINTS (150) events.
                if (num_events > MAX_POINTS) {
                    //calculate distances
                    for (int i = 1; i < num_events - 1; i++) {
                        // Gives each inner event its distance in metres from the previous event.
                        TripEvent e1 = tripDetails.get(i - 1);
                        TripEvent e2 = tripDetails.get(i);
                        LatLng p1 = new LatLng(e1.getLatitude(), e1.getLongitude());
                        LatLng p2 = new LatLng(e2.getLatitude(), e2.getLongitude());
                        double distance = Math.abs(SphericalUtil.computeDistanceBetween(p1, p2));
                        e2.setDistance(distance);
                    }
                    // Both ends get a very large distance so they are never removed as duplicates
                    // and sort last, which keeps them through the trimming below.
                    tripDetails.get(0).setDistance(10000000);
                    tripDetails.get(num_events - 1).setDistance(10000000);

                    // Walks backwards so that removals do not shift the indexes still to be
                    // visited. This drops events with zero distance from the one before, which are
                    // repeated positions.
                    for (int i = num_events - 1; i >= 0; i--) {
                        if (tripDetails.get(i).getDistance() == 0) {
                            tripDetails.remove(i);
                        }
                    }
                    num_events = tripDetails.size();
                    // If repeats alone did not get below the limit, the events are sorted by
                    // distance and the shortest hops are removed from the front until 150 remain.
                    // For example, 350 events lose their 200 shortest hops.
                    if (num_events > MAX_POINTS) {
                        Collections.sort(tripDetails, new Comparator<TripEvent>() {
                            @Override
                            public int compare(TripEvent tripEvent, TripEvent tripEvent2) {
                                double d = tripEvent.getDistance() - tripEvent2.getDistance();
                                if (d < 0) {
                                    return -1;
                                } else if (d > 0) {
                                    return 1;
                                } else {
                                    return 0;
                                }
                            }
                        });
                        for (int i = num_events; i > MAX_POINTS; i--) {
                            tripDetails.remove(0);
                        }
                        //sort by indexes
                        Collections.sort(tripDetails, new Comparator<TripEvent>() {
                            // Puts the kept events back into trip order, so the chunks follow the
                            // route.
                            @Override
                            public int compare(TripEvent tripEvent, TripEvent tripEvent2) {
                                int d = tripEvent.getTripIndex() - tripEvent2.getTripIndex();
                                if (d < 0) {
                                    return -1;
                                } else if (d > 0) {
                                    return 1;
                                } else {
                                    return 0;
                                }
                            }
                        });
                        num_events = tripDetails.size();
                    }
                }

                // Each request covers i1..i2 with up to 23 via points in between. The next chunk
                // starts at i1 + 24, the previous chunk's end, so consecutive chunks share a
                // point. For example, 50 events give chunks 0-24, 24-48 and 48-49.
                int max_waypoints = 24;
                int i1 = 0;
                while (i1 < num_events) {
                    // The last chunk is clipped to the final event. If that leaves no span, as
                    // with a single event, the loop ends.
                    int i2 = i1 + max_waypoints;
                    if (i2 >= num_events) {
                        i2 = num_events - 1;
                    }
                    if (i2 <= i1) {
                        break;
                    }

                    ArrayList<String> fwaypoints = new ArrayList<String>();
                    TripEvent EX = tripDetails.get(i1);
                    TripEvent EF = tripDetails.get(i2);
                    LatLng start_pos = new LatLng(EX.getLatitude(), EX.getLongitude());
                    LatLng stop_pos = new LatLng(EF.getLatitude(), EF.getLongitude());
                    for (int i = i1 + 1; i < i2; i++) {
                        TripEvent e = tripDetails.get(i);
                        fwaypoints.add("via:" + e.getLatitude() + "," + e.getLongitude());
                    }
                    Document doc = null;
                    // A chunk of two adjacent events has no via points, so the request without
                    // waypoints is used.
                    if (fwaypoints.size() > 0) {
                        doc = md.getDocument(start_pos, stop_pos, mode[0], fwaypoints);
                    } else {
                        doc = md.getDocument(start_pos, stop_pos, mode[0]);
                    }

                    ArrayList<LatLng> pp1 = md.getDirection(doc);
                    directionPoints.addAll(pp1);

                    i1 += max_waypoints;
                }

                // Converts the points to plain double arrays before caching, in the form the cache
                // reader above expects.
                ArrayList<double[]> trace = new ArrayList<>();
                for (LatLng point : directionPoints) {
                    trace.add(new double[]{point.latitude, point.longitude});
                }
                // Any request or cache-write failure is caught below and yields null.
                com.tordefen.mobile.cobraserverlibrary.Utils.serializeObjectToFile(f.getAbsolutePath(), trace);
                return new DirectionResult(null, md, directionPoints);


            } catch (Exception e) {
                Logger.error("MCC", e, "Error");
                return null;
            }

        }

        @Override
        protected void onPostExecute(DirectionResult result) {
            try {

                // Clears again because the map may have changed while the background work ran.
                map.clear();
                if (result == null) {
                    Toast.makeText(TripDetailActivity.this, getString(R.string.tripreport_directions_error), Toast.LENGTH_LONG).show();
                    return;
                }
                ArrayList<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
                PolylineOptions mdirectionLines = new PolylineOptions().width(10).color(appConfig().getPrimaryColor());
                mdirectionLines.add(start_position);
                final LatLngBounds.Builder bld = new LatLngBounds.Builder();
                bld.include(start_position);
                int i = 0;
                int count = 0;
                // Splits the route into polylines of about 3000 points each. For example, 7000
                // points become three polylines. Each new polyline starts at the last point of the
                // previous one, so the line has no gaps.
                while (i != result.directionPoints.size()) {
                    mdirectionLines.add(result.directionPoints.get(i));
                    bld.include(result.directionPoints.get(i));
                    count++;
                    i++;
                    if (count >= 3000) {
                        count = 0;
                        polylines.add(mdirectionLines);
                        mdirectionLines = new PolylineOptions().width(10).color(appConfig().getPrimaryColor());
                        // the new polyline starts from the last point of the previous one
                        mdirectionLines.add(result.directionPoints.get(i - 1));
                    }
                }

                // The trip's own stop coordinate closes the last polyline, just as its start
                // coordinate opens the first one.
                mdirectionLines.add(stop_position);
                bld.include(stop_position);
                polylines.add(mdirectionLines);
                Logger.debug("TripDetailActivity","num polylines:" + polylines.size());
                for (PolylineOptions pl : polylines) {
                    Logger.debug("TripDetailActivity","polyline size:" + pl.getPoints().size());
                    map.addPolyline(pl);
                }

                // Start and end markers use 64 dp glyphs at the trip's own coordinates, whatever
                // the route returned.
                TextDrawable t = new TextDrawable(TripDetailActivity.this);
                t.setText("P");
                t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 64);
                t.setTypeface(appLib.getAppIconsFont());

                int w = t.getIntrinsicWidth();
                w = w <= 0 ? 1 : w;
                int h = t.getIntrinsicHeight();
                h = h <= 0 ? 1 : h;

                Bitmap bitmap;
                bitmap = Bitmap.createBitmap(w, h + 20, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                t.setBounds(0, 20, canvas.getWidth(), canvas.getHeight() + 20);
                t.draw(canvas);
                map.addMarker(new MarkerOptions()
                        .anchor(0.5f, 0.5f)
                        .position(start_position)
                        .title("Start")
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));


                t = new TextDrawable(TripDetailActivity.this);
                t.setText(";");
                t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 64);
                t.setTypeface(appLib.getAppIconsFont());

                w = t.getIntrinsicWidth();
                w = w <= 0 ? 1 : w;
                h = t.getIntrinsicHeight();
                h = h <= 0 ? 1 : h;

                bitmap = Bitmap.createBitmap(w, h + 20, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
                t.setBounds(0, 20, canvas.getWidth(), canvas.getHeight() + 20);
                t.draw(canvas);
                map.addMarker(new MarkerOptions()
                        .anchor(0.2f, 0.8f)
                        .position(stop_position)
                        .title("End")
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));

                // Fits the camera to the start, every route point and the stop, with 100 dp of
                // padding.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bld.build(), Utils.dpToPx(100f, getResources()));
                map.animateCamera(cu);

            } catch (Exception e) {
                Logger.error("MCC", e, "Error");
            }


        }
    }

    /**
     * Loads or builds the snapped route on a new single-thread executor and hands the points to
     * drawRoadsLinesSnapped. Without a current contract and device id, no cache file is used.
     */
    public void loadTripRoadsSnapped() {
        Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
                    ArrayList<String> polylines = null;
                    File f = null;
                    File fevents = null;
                    HashMap<String,Object> events;

                    int i;
                    int count;
                    StringBuilder sb;

                    // Maximum number of points sent in one snap request.
                    int eventsPerRequest = 100;

                    // Two cache files per device and trip: one for the snapped points, one for the
                    // map events as JSON text.
                    if (getCurrentContract() != null && getCurrentContract().deviceId != null) {
                        f = new File(getCacheDir(), "trdv4s_" + getCurrentContract().deviceId + '_' + trip.getTripId() + ".dat");
                        fevents = new File(getCacheDir(), "trem_" + getCurrentContract().deviceId + '_' + trip.getTripId() + ".dat");
                    }
                    Object obj;
                    // A readable points cache skips every network call. A read error is logged and
                    // leaves polylines null, so the points are rebuilt.
                    if (f != null && f.exists()) {
                        try {
                            obj = com.tordefen.mobile.cobraserverlibrary.Utils.deserializeObjectFromFile(f.getAbsolutePath());
                            polylines = (ArrayList<String>) obj;
                            Logger.debug("TripDetailActivity","Trip roads for trip " + trip.getTripId() + " restored from cache");
                        } catch (Exception e) {
                            Logger.debug("TripDetailActivity",e);
                        }
                    }
                    // An unreadable events cache also discards the cached points, so both are
                    // fetched again together.
                    if (fevents != null && fevents.exists()) {
                        try {
                            obj = com.tordefen.mobile.cobraserverlibrary.Utils.deserializeObjectFromFile(fevents.getAbsolutePath());
                            String events2Json = (String) obj;
                            tripMapEvents = new JSONArray(events2Json);
                        } catch (Exception e) {
                            Logger.debug("TripDetailActivity",e);
                            polylines = null;
                        }
                    }

                    if (polylines == null) {
                        try {
                            // Same event sources and retry order (final argument 1, then 60) as
                            // loadTripRoads. Incomplete trips are not treated separately here.
                            if (appLib.getServerLib().getUser().getSmiAccount() && !appLib.getServerLib().isDemoMode()) {
                                String[] dates = getMonthDates(trip.getStartDate());
                                if (CobraServerLibrary.getInstance().useStatAPI) {
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    dates[0] = sdf.format(trip.getStartDate());
                                }
                                events = appLib.getServerLib().getSMITripDetailsHertz(ccn, Prefs.getAppPrefs().getAppLanguage(), dates[0], dates[1], (int) trip.getTripId(), 1);
                                if (events != null) {
                                    if (events.containsKey("tripevents")) {
                                        tripDetails = (List<TripEvent>) events.get("tripevents");
                                    }
                                    if (events.containsKey("mapevents")) {
                                        tripMapEvents = (JSONArray) events.get("mapevents");
                                    }
                                }


                                if (tripDetails == null || tripDetails.isEmpty()) {
                                    events = appLib.getServerLib().getSMITripDetailsHertz(ccn, Prefs.getAppPrefs().getAppLanguage(), dates[0], dates[1], (int) trip.getTripId(), 60);
                                    if (events != null) {
                                        if (events.containsKey("tripevents")) {
                                            tripDetails = (List<TripEvent>) events.get("tripevents");
                                        }
                                        if (events.containsKey("mapevents")) {
                                            tripMapEvents = (JSONArray) events.get("mapevents");
                                        }
                                    }
                                }
                            } else {
                                tripDetails = appLib.getServerLib().getTripDetails(getCurrentContract().deviceId, (int) trip.getTripId());
                            }
                            // A null tripDetails fails here and is caught below, which leads to
                            // the no-details dialog.
                            int num_events = tripDetails.size();
                            float increment = 1;
                            // Above 300 events, points are sampled with a step of count / 300, so
                            // at most about 300 points are sent.
                            if (num_events > 300) {
                                increment = (float) num_events / 300f;
                            }

                            sb = new StringBuilder();
                            Logger.info("trip has " + num_events + " events, step=" + increment);

                            float p = 0;
                            i = 0;
                            count = 0;
                            int last = 0;
                            // Each round appends "|lat,lng" and moves to the rounded-up next
                            // position. For example, 600 events give a step of 2 and indexes 0, 2,
                            // 4 … 598, which is 300 points.
                            while (i < num_events) {
                                TripEvent e = tripDetails.get(i);
                                last = i;

                                sb.append('|').append(e.getLatitude()).append(',').append(e.getLongitude());
                                Logger.info("event" + i + "=" + e.getLatitude() + "," + e.getLongitude() + ", count=" + count);
                                p += increment;
                                i = (int) Math.ceil(p);
                                count++;

                                // After every 100 points the batch is sent, but only if more
                                // events remain. So the call after the loop always receives at
                                // least one point. With 300 sampled points this gives three
                                // requests of 100.
                                if (count == eventsPerRequest && i < num_events) {
                                    if (polylines == null) {
                                        polylines = new ArrayList<String>();
                                    }

                                    // substring(1) drops the leading '|' that the first append
                                    // added.
                                    getSnappedPointsPolylines(polylines, sb.substring(1));
                                    sb = new StringBuilder();
                                    count = 0;
                                }
                            }
                            if (last < num_events - 1) {
                                if (count == eventsPerRequest) {
                                    if (polylines == null) {
                                        polylines = new ArrayList<String>();
                                    }
                                    getSnappedPointsPolylines(polylines, sb.substring(1));
                                    sb = new StringBuilder();
                                }
                                TripEvent e = tripDetails.get(num_events - 1);
                                sb.append('|').append(e.getLatitude()).append(',').append(e.getLongitude());
                                Logger.info("event" + i + "=" + e.getLatitude() + "," + e.getLongitude());
                            }

                            if (polylines == null) {
                                polylines = new ArrayList<String>();
                            }

                            // With zero events the builder is empty, substring(1) throws, and the
                            // catch below turns that into the no-details dialog.
                            getSnappedPointsPolylines(polylines, sb.substring(1));

                            //save to cache
                            if (!trip.isIncomplete()) {
                                com.tordefen.mobile.cobraserverlibrary.Utils.serializeObjectToFile(f.getAbsolutePath(), polylines);
                            }

                            // The events cache is written only when events exist. With an empty
                            // list, the events file stays absent and the next open reads only the
                            // points cache.
                            if(tripMapEvents!=null && tripMapEvents.length()>0){
                                com.tordefen.mobile.cobraserverlibrary.Utils.serializeObjectToFile(fevents.getAbsolutePath(), tripMapEvents.toString());
                            }

                        } catch (Exception e) {
                            System.out.println("Error getting roads data:" + e);
                            Logger.debug("TripDetailActivity", "Error loading trip data",e);
                            dismissDefaultProgressDialog();
                            // Any failure discards partial points, so a half-built route is never
                            // drawn or shown as complete.
                            polylines = null;
                        }

                    }
                    // An empty point list, which happens when no point could be snapped, shows the
                    // no-details dialog instead of an empty map.
                    if (polylines == null || polylines.size() == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showNoTripDetailsMessage();
                            }
                        });
                    } else {
                        drawRoadsLinesSnapped(polylines, trip.isIncomplete());
                    }
                });
        }

    /**
     * Sends one batch of "lat,lng" pairs joined by '|' to the snapToRoads endpoint with
     * interpolation on, and appends every returned point to polylines as "latitude|longitude".
     */
    public void getSnappedPointsPolylines(ArrayList<String> polylines, String points) throws Exception {
        // The "ROADS" entry of the env_prefs settings points the call at another host.
        String snapToRoadsHost = getSharedPreferences("env_prefs", MODE_PRIVATE).getString("ROADS", "https://roads.googleapis.com");
        String snapToRoadsPath = "/v1/snapToRoads?path=";
        // The key is read from the manifest metadata entry com.google.android.geo.API_KEY.
        String snapToRoadsEndpoint = snapToRoadsHost+snapToRoadsPath+points+"&interpolate=true&key="+appLib.getMetaData("com.google.android.geo.API_KEY");

        // Blocking call with one-minute connect and read timeouts, so it must stay off the main
        // thread.
        HttpsRequest request = HttpsRequest.get(snapToRoadsEndpoint).connectTimeout(60000).readTimeout(60000);
        // A non-OK status is logged and fails the whole load, so no partial route is kept.
        if (request.ok()) {
            String reply = request.body();
            Logger.debug("TripDetailActivity","roads reply:\n" + reply);
            JSONObject json = new JSONObject(reply);
            // With interpolation on, the reply contains the snapped input points plus extra points
            // along the road, which may be many more than were sent.
            JSONArray data = json.optJSONArray("snappedPoints");
            int num_points = data != null ? data.length() : 0;
            for (int i = 0; i < num_points; i++) {
                JSONObject jo = data.optJSONObject(i);
                JSONObject loc = data.optJSONObject(i).optJSONObject("location");
                // The '|' separator here must match the split in drawRoadsLinesSnapped.
                polylines.add(loc.optDouble("latitude") + "|" + loc.optDouble("longitude"));
            }
        } else {
            Logger.debug("TripDetailActivity", "Error loading trip data:" + request.code() + " - " + request.body());
            throw new Exception("Error loading trip data:" + request.code());
        }
    }

    /**
     * Draws the snapped points as one polyline on the main thread, with start and end glyphs in
     * the event colour, fits the camera and dismisses the progress dialog.
     */
    public void drawRoadsLinesSnapped(ArrayList<String> polylines, boolean dashedLine) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            if (this.isFinishing()) {
                return;
            }

            // Drops the previous track and overlays. Map events are not drawn in this mode.
            map.clear();
            final LatLngBounds.Builder bld = new LatLngBounds.Builder();
            final PolylineOptions track = new PolylineOptions().width(10).color(appConfig().getPrimaryColor());
            // Incomplete trips get a dotted track.
            if(dashedLine){
                track.pattern(Arrays.asList(new Dot(), new Gap(20)));
            }
            // loop over the snapped points to build the track

            Logger.info("polylines:" + polylines.size() + " points");
            for (int i = 0; i < polylines.size(); i++) {
                // each point is stored as "latitude|longitude"
                String as[] = polylines.get(i).split("\\|");
                // A malformed entry throws here, inside the posted task, where nothing catches it.
                LatLng latlng = new LatLng(Double.parseDouble(as[0]), Double.parseDouble(as[1]));
                track.add(latlng);
                bld.include(latlng);

                // With a single point only the start marker can appear, because index 0 takes the
                // first branch.
                if(i == 0){
                    if(trip.getStartPositionGoodForMap()){
                        TextDrawable t = new TextDrawable(this);
                        t.setText("[");
                        t.setTextColor(getResources().getColor(R.color.event_map_event_color));
                        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
                        t.setTypeface(appLib.getAppIconsFont());

                        int w = t.getIntrinsicWidth();
                        w = w <= 0 ? 1 : w;
                        int h = t.getIntrinsicHeight();
                        h = h <= 0 ? 1 : h;

                        Bitmap bitmap;
                        bitmap = Bitmap.createBitmap(w, h + 20, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        t.setBounds(0, 20, canvas.getWidth(), canvas.getHeight() + 20);
                        t.draw(canvas);
                        map.addMarker(new MarkerOptions()
                                .anchor(0.5f, 0.5f)
                                .position(latlng)
                                .title("Start")
                                .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
                    }
                }else if(i == polylines.size() - 1){
                    // Unlike drawRoadsLines, an incomplete trip gets no end marker here unless its
                    // stop position is marked as good.
                    if(trip.getStopPositionGoodForMap()){
                        TextDrawable t = new TextDrawable(this);
                        t.setText(";");
                        t.setTextColor(getResources().getColor(R.color.event_map_event_color));
                        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
                        t.setTypeface(appLib.getAppIconsFont());

                        int w = t.getIntrinsicWidth();
                        w = w <= 0 ? 1 : w;
                        int h = t.getIntrinsicHeight();
                        h = h <= 0 ? 1 : h;

                        Bitmap bitmap;
                        bitmap = Bitmap.createBitmap(w, h + 20, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        t.setBounds(0, 20, canvas.getWidth(), canvas.getHeight() + 20);
                        t.draw(canvas);
                        map.addMarker(new MarkerOptions()
                                .anchor(0.2f, 0.8f)
                                .position(latlng)
                                .title("End")
                                .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
                    }
                }

            }
            map.addPolyline(track);


            // Fits the camera to every snapped point with 100 dp of padding.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bld.build(), Utils.dpToPx(100f, getResources()));
            map.animateCamera(cu);

            // Closes the dialog opened before loading began.
            dismissDefaultProgressDialog();
        });

    }


}
