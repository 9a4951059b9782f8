/*
 * Shows a month-by-month trip report for the current vehicle contract as a calendar and a day
 * list, with a PDF export of the loaded month. Loading starts in initViews, which calls loadTrips,
 * which hands off to backgroundLoadTrips. That method reads a per-month cache file or the server
 * on an executor and posts a TripsLoadedEvent. onEventMainThread then filters the result into the
 * shared trips field, fills the adapter, decorates the calendar and scrolls to the selected day.
 * The PDF path builds pages into the PdfGenerator singleton, asks the user for a target through
 * the system document picker and writes the document when onActivityResult returns the chosen
 * location. Events reach this activity only between onStart and onStop, while it is registered on
 * the default EventBus.
 */
package com.tordefen.mobile.tripreportmodule;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.events.ModuleDataUpdatedEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.Trip;
import com.tordefen.mobile.cobraserverlibrary.models.TripEvent;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;
import com.tordefen.mobile.tripreportmodule.adapters.DaysListAdapter;
import com.tordefen.mobile.tripreportmodule.databinding.ActivityTripreportBinding;
import com.dallavo.saveaspdf.pdf_generator.PageSize;
import com.dallavo.saveaspdf.pdf_generator.PdfGenerator;
import com.dallavo.saveaspdf.pdf_generator.layouts.PdfColumnLayout;
import com.dallavo.saveaspdf.pdf_generator.layouts.PdfLayout;
import com.dallavo.saveaspdf.pdf_generator.layouts.PdfRowLayout;
import com.dallavo.saveaspdf.pdf_generator.views.PdfDividerView;
import com.dallavo.saveaspdf.pdf_generator.views.PdfImageView;
import com.dallavo.saveaspdf.pdf_generator.views.PdfTextView;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneId;

public class TripReportActivity  extends CobraBaseActivity {

    public static final String TRIPSREPORT_INTENT_KEY = "TRIPSREPORT_INTENT_KEY";
    public static final String TRIP_CACHE_KEY = "TRIPGEOFENCECACHE";

    /**
     * Raw customer data from the last loadCustomerInfos run; it is written on a background thread
     * and also published through CustomerInfosDataUpdated.
     */
    public JSONObject customerInfos;
    /**
     * Vehicle number passed to adapter.updateData. loadCustomerInfos sets it to the last vehicle
     * its loop checked, and backgroundLoadTrips sets it to the current analytic contract number
     * before fetching SMI trips.
     */
    public String ccn;

    /**
     * Created in initViews before the first loadTrips call; its items are Date objects, which
     * jumpToDate casts and compares.
     */
    protected DaysListAdapter adapter;
    public ActivityTripreportBinding binding;
    /**
     * Trips kept by the filter in onEventMainThread; _toggle, onGeneratePdfClick and createFile
     * read it, and a load that returns no trips leaves it unchanged.
     */
    protected List<Trip> trips;

    // ----------------------------------------------
    public static final class CustomerInfosDataUpdated extends AppEvent {
        /**
         * Customer data, or null when loading failed, in which case the inherited error field
         * carries the exception.
         */
        public JSONObject customerInfosData;
        public CustomerInfosDataUpdated(JSONObject customerInfos){
            customerInfosData = customerInfos;
        }
    }

    //*****************************************************************************************************************
    public static class TripsLoadedEvent extends AppEvent   {
        /**
         * Trips for one requested month as read from the cache or the server; it may be null or
         * empty when nothing was found or the load threw.
         */
        private List<Trip> _trips;

        public TripsLoadedEvent(List<Trip> ts) {
            _trips = ts;
        }
        public List<Trip> getTrips()
        {
            return _trips;
        }
    }

    //*****************************************************************************************************************
    public void loadCustomerInfos() {

        // A new single-thread executor per call keeps the request off the main thread; the result
        // leaves only through the sticky CustomerInfosDataUpdated event.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {

            try {

            // Accounts without SMI return here without posting any event, so subscribers receive
            // nothing for them.
            if (!appLib.getServerLib().getUser().getSmiAccount()) return;
            Logger.debug("TripReport loadcustomerInfos");
            // Copied from preferences before the request so the server library works with the
            // analytic contract currently selected in the app.
            appLib.getServerLib().currentAnalyticContractIndex = Prefs.getAppPrefs().getCurrentAnalyticContractIndex();
            customerInfos = appLib.getServerLib().getSMICustomerInfos( Prefs.getAppPrefs().getAppLanguage() );
            JSONArray vehicles = null;

            // With the stat API outside demo mode the vehicle list is at the top level of the
            // response; otherwise it is nested under customer, vehicles, vehicle.
            if (CobraServerLibrary.getInstance().useStatAPI && !CobraServerLibrary.getInstance().isDemoMode()) {
                vehicles = customerInfos.optJSONArray("vehicles");
            } else {
                vehicles = customerInfos.optJSONObject("customer").optJSONObject("vehicles").optJSONArray("vehicle");
            }

            Contract contract = getCurrentContract();
            // The analytic contract number at the current index is the key each vehicle's ccn is
            // matched against.
            String countractNumber = contract.getAnalyticContractNumber(Prefs.getAppPrefs().getCurrentAnalyticContractIndex());
            int size = vehicles.length();
            for (int i=0; i < size; i++) {
                JSONObject vehicle = vehicles.optJSONObject(i);
                ccn = vehicle.optString("ccn");
                // Matching ignores case and the first match wins: its index is saved as
                // driving_index and the loop stops, so ccn keeps that vehicle's value. With no
                // match no index is saved and ccn ends as the last vehicle's value.
                if (ccn.equalsIgnoreCase(countractNumber)) {
                    Logger.debug("driving index set to " + i);
                    Prefs.getAppPrefs().setInt("driving_index", i ).save();

                    if (CobraServerLibrary.getInstance().useStatAPI && !CobraServerLibrary.getInstance().isDemoMode()) {
                        // A vehicle without the hzDataFlow flag counts as false.
                        boolean hasTDT = vehicle.optBoolean("hzDataFlow", false);
                        CobraServerLibrary.getInstance().getUser().setHzValues(hasTDT);
                    }
                    break;
                }
            }

            Logger.debug("CustomerInfos loaded:" + customerInfos);
            // Posted sticky so a subscriber that registers later, for example in onStart after the
            // load finished, still receives the latest result.
            EventBus.getDefault().postSticky(new CustomerInfosDataUpdated(customerInfos));

            } catch (Exception ex) {
                // Any failure, including a missing JSON branch that throws, lands here and posts a
                // sticky event with null data and the exception in its error field.
                Logger.error("TripReportActivity", ex, "Failed to load customerInfos");
                CustomerInfosDataUpdated event = new CustomerInfosDataUpdated(null);
                event.error = ex;
                EventBus.getDefault().postSticky(event );            }

        });
    }

    //*****************************************************************************************************************
    public void initViews()
    {
        // Without a current contract nothing can be shown, so the app is restarted and no view is
        // set up.
        if (getCurrentContract()==null) {
            restartApp(  ""+this, "contract null" );
            return;
        };

        // Customer data loads in parallel with the trips started further below; neither load waits
        // for the other.
        loadCustomerInfos();

        // The contract at the current contract index supplies the toolbar's plate number, maker,
        // model and last-update text.
        User user = appLib.getServerLib().getUser();
        Contract contract = user.getContract( Prefs.getAppPrefs().getCurrentContractIndex() );

        // When isUnderTheft(true) returns true the rest of the setup is skipped, after
        // loadCustomerInfos has already been started.
        if (isUnderTheft(true)) return;

        String plate = contract.asset.plateNumber;
        String subTitle = contract.asset.maker + " " + contract.asset.model;
        // For one app type and app name, the maker and model subtitle is replaced by a fixed
        // label.
        if (appConfig().appType == 2 && appConfig().appName.contains("TMAX")) subTitle = "My TMAX";

        binding.logintoolbar.init(this);
        binding.logintoolbar.showInfoPanel( subTitle, plate, Utils.getLastUpdateString(contract.lastUpdateDate)  );
        binding.logintoolbar.setTitle( getString(R.string.trip_report_title) );

        Calendar calendar = Calendar.getInstance();
        System.out.println();
        // "LLLL" gives the stand-alone full month name in the app language; the month listener and
        // onEventMainThread rewrite this label later.
        SimpleDateFormat month_date = new SimpleDateFormat("LLLL", new Locale(appLib.getCurrentLanguageCode()));
        String month_name = month_date.format(calendar.getTime());
        binding.currentMonth.setText(month_name);

        // The arrow icon is a text glyph drawn in the app icon font. Without the font only a debug
        // line is logged and the glyph uses the default typeface.
        TextDrawable iconPrev = new TextDrawable(this);
        iconPrev.setText("z");
        iconPrev.setTextColor(getResources().getColor(R.color.white));
        Typeface iconsTypeface = CobraAppLib.getInstance(null).getAppIconsFont();
        if (iconsTypeface!=null)
            iconPrev.setTypeface(iconsTypeface);
        else
            Logger.debug("icons font is null!");

        // The adapter must exist before loadTrips runs, since onEventMainThread fills it and
        // jumpToDate reads it.
        adapter = new DaysListAdapter(this);
        binding.list.setAdapter(adapter);


        binding.currentMonthArrow.setImageDrawable(iconPrev);


        // ---------------------------------------------------
        TextDrawable iconCal = new TextDrawable(this);
        iconCal.setText("y");
        iconCal.setTextColor(getResources().getColor(R.color.white));
        iconCal.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32 );
        if (iconsTypeface!=null)
            iconCal.setTypeface(iconsTypeface);
        else
            Logger.debug("icons font is null!");

        binding.calendarIcon.setImageDrawable(iconCal);
        // Switches the process default locale to the app language. onEventMainThread formats the
        // month label with Locale.getDefault() and so picks this up, but the geocoder made in
        // onCreate already exists by now.
        Locale.setDefault(new Locale(appLib.getCurrentLanguageCode()) );
        // Days outside the displayed month are drawn in their decorated, disabled state.
        binding.calendar.setShowOtherDates(MaterialCalendarView.SHOW_DECORATED_DISABLED);

        binding.calendar.setSelectionColor(appConfig().getPrimaryColor());
        // Today is preselected here; onEventMainThread later selects current_selected_date
        // instead.
        binding.calendar.setSelectedDate(LocalDate.now());

        // last selectable day is the last day of the current month
        GregorianCalendar current_date = (GregorianCalendar) GregorianCalendar.getInstance();
        // Worked example: from the 10th of a 31-day month, adding a month gives the 10th of the
        // next month, setting the day gives the 1st of the next month, and subtracting a day gives
        // the 31st of the current month.
        current_date.add(Calendar.MONTH, 1 );
        current_date.set(Calendar.DAY_OF_MONTH, 1 );
        current_date.add(Calendar.DATE, -1 );

        // The contract activation date bounds the calendar from below; when it is null, startDate
        // stays null and is passed on as null.
        Date firstAvailableDate = getCurrentContract().activationDate;
        LocalDate endDate = Instant.ofEpochMilli( current_date.getTimeInMillis()).atZone(ZoneId.systemDefault()).toLocalDate();

        LocalDate startDate = null;
        if (firstAvailableDate!=null) {
            startDate = Instant.ofEpochMilli( firstAvailableDate.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
        }
        binding.calendar.state().edit()
                .setMaximumDate(endDate)
                .setMinimumDate( startDate )
                .commit();

        // Picking a day hides the calendar and then scrolls the list to that day.
        binding.calendar.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay calendarDay, boolean b) {
                Logger.debug("date changed! " + calendarDay.getDate() );

                // Kept in the field so onSaveInstanceState can store it and onEventMainThread can
                // reselect it after the activity is recreated.
                current_selected_date = org.threeten.bp.DateTimeUtils.toDate(
                        Instant.ofEpochMilli(calendarDay.getDate().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()));

                // Setting the flag to true makes the following _toggle hide the calendar whatever
                // its prior state. When no trips are loaded, _toggle returns early and the
                // calendar stays visible.
                calendarVisible = true;
                _toggle();
                // The jump runs one second later on the window's handler, after the calendar has
                // been hidden.
                getWindow().getDecorView().getHandler().postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        Date date = org.threeten.bp.DateTimeUtils.toDate(
                                Instant.ofEpochMilli(calendarDay.getDate().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()));
                        jumpToDate( date );
                    }
                }, 1000);
            }
        });

        // Add month change listener
        binding.calendar.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, @NonNull CalendarDay calendarDay) {

                // Start of the reported day in the system zone, converted to java.util.Date for
                // loadTrips and for the month label.
                Date date = org.threeten.bp.DateTimeUtils.toDate(
                        Instant.ofEpochMilli(calendarDay.getDate().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()));

                // load trips for current month and go to day selected
                if (user.getSmiAccount())
                    loadTrips( null, date  );
                else
                    loadTrips( null, date  );


                SimpleDateFormat format = new SimpleDateFormat("LLLL", new Locale(appLib.getCurrentLanguageCode()) );
                String month_name = format.format(date);
                binding.currentMonth.setText(month_name);
            }
        });

        // The calendar icon returns the calendar to today's month.
        binding.calendarIcon.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _handleCalendarClicked();
            }
        });

        // ---------------------------------------------------
        this.calendarVisible = true;

        binding.calendar.setVisibility( View.VISIBLE );
        // ---------------------------------------------------
        final RotateAnimation rotate = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        // A zero duration with fill-after applies the 180-degree turn at once and keeps it. Here
        // that marks the arrow for a visible calendar, and _toggle keeps the same pairing of angle
        // and visibility.
        rotate.setDuration(0);
        rotate.setFillAfter(true);

        binding.currentMonthArrow.startAnimation(rotate);

        // start to fill the list with the current month
        loadTrips( null, new Date() );

        // ---------------------------------------------------------------------
        binding.tripToPdfButton.setBgColor(ColorStateList.valueOf(appConfig().getFabColor()));
        binding.tripToPdfButton.setContentColor(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));

        binding.tripToPdfButton.setIconTypeface(iconsTypeface);
        binding.tripToPdfButton.setTypeface(appLib.getAppFontBold());

        // onEventMainThread shows this button only when the month has trips, which
        // onGeneratePdfClick relies on when it reads trips.get(0).
        binding.tripToPdfButton.setOnClickListener(v -> {
            onGeneratePdfClick();
        });

        // The month label, its arrow and their container all toggle the calendar the same way.
        binding.currentMonth.setOnClickListener(v -> {
            current_monthClicked();
        });
        binding.currentMonthArrow.setOnClickListener(v -> {
            current_month_arrowClicked();
        });
        binding.currentMonthContainer.setOnClickListener(v -> {
            current_month_containerClicked();
        });

    }


    // ---------------------------------------------------
    Date current_selected_date = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityTripreportBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // A stored value of 0 counts as no selection. Any other value restores
        // current_selected_date, which onEventMainThread then selects on the calendar and in the
        // list.
        if (savedInstanceState!=null) {
            Long time = savedInstanceState.getLong( "SELECTED_DATE", 0 );
            if (time!=0) {
                current_selected_date = new Date(time );
            }
        }

        // Created before initViews, so it takes the default locale as it was before initViews
        // switches it to the app language; getFullAddressFromCoordinates uses it.
        geocoder = new Geocoder(this, Locale.getDefault());
        initViews();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written while no day is selected, and onCreate reads that absence back as 0.
        if (current_selected_date!=null) {
            outState.putLong("SELECTED_DATE", current_selected_date.getTime());
        }
    }

    /**
     * Searches the adapter in order for the first item on the same calendar day. Both dates are
     * compared as yyyyMMdd strings in the default zone, so the time of day is ignored; when
     * nothing matches, the selection is left as it was.
     */
    public void jumpToDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat( "yyyyMMdd" );
        String dayName = format.format(date);
        int c = adapter.getCount();
        Logger.debug("Jump to date, c="+c+", d="+dayName);
        for (int i=0; i < c;i++) {
            Date itemDate = (Date) adapter.getItem(i);
            if (format.format(itemDate).equals(dayName)) {
                    // The index is marked at once, while the scroll waits 200 ms on the list's
                    // message queue so it runs after work already posted there.
                    adapter.setCurrentSelectedIndex(i);
                    final int position = i;
                    binding.list.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Logger.debug("scroll to " + position );
                            binding.list.setSelection(position);
                        }
                    }, 200);
                    break;
                }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        // The menu is inflated on phones, and on tablets only in portrait.
        if (!isTablet() || !isLandscape()){
            menuInflater.inflate(R.menu.menu_tripreport, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void
    onStart() {
        super.onStart();
        // Registration limits event delivery to the started state. TripsLoadedEvent is posted
        // non-sticky, so it is not delivered later, while CustomerInfosDataUpdated is sticky and
        // arrives on registration.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void
    onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    // -------------------------------------------------------------------------
    public void onEventMainThread(TripsLoadedEvent event)
    {
        // EventBus calls onEventMainThread methods on the main thread, so views can be changed
        // here; the progress dialog shown by loadTrips is dismissed for empty and full results
        // alike.
        dismissDefaultProgressDialog();

        List<Trip> trips = event.getTrips();

        // For a null or empty result the no-trip message appears, the list and the PDF button are
        // hidden and the calendar stays visible; the trips field keeps its previous content.
        if ( trips == null || trips.size() == 0)
        {
            binding.txtNoTripMessage.setVisibility( View.VISIBLE );
            binding.list.setVisibility(View.GONE);
            binding.calendar.setVisibility( View.VISIBLE );
            binding.tripToPdfButton.setVisibility(View.GONE);
            return;
        }

        binding.txtNoTripMessage.setVisibility( View.GONE );
        binding.list.setVisibility(View.VISIBLE);

        // keep only trips with the dates they need: incomplete trips need a start date, complete ones both dates
        {
            this.trips = new ArrayList<>();
            for (Trip trip : event.getTrips()) {
                if (trip.isIncomplete()) {
                    if (trip.getStartDate() != null)
                        this.trips.add(trip);
                } else
                    if (trip.getStartDate() != null && trip.getStopDate() != null) {
                        this.trips.add( trip );
                    }
            }
            binding.tripToPdfButton.setVisibility(this.trips.isEmpty() ? View.GONE : View.VISIBLE);
        }

        // ---------------------------------------------------
        Date firstDate = new Date();
        // If the filter dropped every trip, firstDate stays at now and the label shows the current
        // month.
        if (this.trips!=null && this.trips.size() > 0) {
            firstDate = this.trips.get( 0 ).getStartDate();
        }
        // Locale.getDefault() is the app language here, because initViews set it as the default.
        SimpleDateFormat format = new SimpleDateFormat("LLLL", Locale.getDefault() );
        binding.currentMonth.setText( format.format(firstDate) );
        // ---------------------------------------------------
        adapter.updateData( this.trips, ccn );
        // The list first scrolls to the first trip's day; the jumpToDate below for
        // current_selected_date then overrides that position.
        jumpToDate(firstDate);

        // ---------------------------------------------------
        // calendar
        EventDecorator decorator = new EventDecorator(appConfig().getPrimaryColor(), this.trips);

        // The first decorator disables every day, and the trip decorator added after it enables
        // the days that have trips, so only those days stay selectable.
        binding.calendar.addDecorator( new EventDecorator1() );
        binding.calendar.addDecorator( decorator );

        // With no restored and no picked date, today is used.
        if (current_selected_date==null)
            current_selected_date =  new Date();

        // select the current date

        if (current_selected_date!=null) {
            this.calendarVisible = true;

            // Converted through the system zone to a LocalDate, so the calendar highlights the
            // same day the list jumps to.
            LocalDate date = Instant.ofEpochMilli( current_selected_date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
            binding.calendar.setSelectedDate(date);
            jumpToDate(current_selected_date);
        }

        // Tells other parts of the app that this module's data changed; it is posted only for
        // non-empty loads.
        EventBus.getDefault().post( new ModuleDataUpdatedEvent("TripReportModule") );
    }

    @Deprecated
    protected ArrayList<Trip> filterTripsByDate(Date date) {
        ArrayList daysList = new ArrayList<Trip>();
        if (trips != null)
            for (Trip t : trips) {
                if (t.getStartDate() != null && t.getStopDate() != null && t.getStartLatitude() != 0 && t.getStopLatitude() != 0)
                        daysList.add(t);
            }
        return daysList;
    }

    @Deprecated
    public long getMidnightTimestamp(Date startDate ) {
        // Example: any time on a given day returns the epoch milliseconds of 00:00:00.000 of that
        // day in the default time zone.
        Calendar startDateCalendar = Calendar.getInstance();
        startDateCalendar.setTime( startDate );
        startDateCalendar.set( Calendar.HOUR_OF_DAY, 0 );
        startDateCalendar.set( Calendar.MINUTE, 0 );
        startDateCalendar.set( Calendar.SECOND, 0 );
        startDateCalendar.set( Calendar.MILLISECOND, 0 );
        return startDateCalendar.getTime().getTime();
    }


    // -------------------------------------------------------------------------
    protected void current_monthClicked() {
        // Toggles the calendar; the arrow and container handlers below do the same.
        _toggle();
    }

    // -------------------------------------------------------------------------
    protected void current_month_arrowClicked() {
        _toggle();
    }

    // -------------------------------------------------------------------------
    protected void current_month_containerClicked() {
        _toggle();
    }


    // -------------------------------------------------------------------------
    private void _handleCalendarClicked()
    {
        // go to today date
        binding.calendar.setCurrentDate( CalendarDay.today(), true );
        // The list returns to its first row. If setCurrentDate shows a different month,
        // onMonthChanged reloads the trips for it.
        binding.list.setSelection(0);

    }

    // -------------------------------------------------------------------------
    protected boolean calendarVisible = false;

    /**
     * Does nothing while no trips are loaded. Otherwise it flips the calendar's visibility and
     * sets the arrow to 0 degrees when hidden or 180 degrees when shown, then inverts
     * calendarVisible.
     */
    private void _toggle() {

        List<Trip> trips = this.trips;
        if (trips == null || trips.size()==0) return;
        RotateAnimation rotate ;

        if (this.calendarVisible) {
            binding.calendar.setVisibility( View.GONE );
            rotate = new RotateAnimation(0, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            binding.calendar.setVisibility(View.VISIBLE);
            rotate = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        }
        rotate.setDuration(0);
        rotate.setFillAfter(true);
        binding.currentMonthArrow.startAnimation(rotate);

        this.calendarVisible = !this.calendarVisible;
    }

    // -------------------------------------------------------------------------
    void loadTrips (Integer days, Date date) {

        // Posted to the main looper so the progress dialog is shown on the main thread whatever
        // thread calls this; the load itself then moves to an executor in backgroundLoadTrips.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDefaultProgressDialog(0, getString(R.string.tripreport_loading));
                backgroundLoadTrips(days, date);
            }
        });

    }

    //----------------------------------------------------------------
    public Pair<Date,Date> getMonthDateRange(Date date)
    {
        // Start bound: the first day of the date's month at 00:00:00.000.
        Calendar startDateCalendar = GregorianCalendar.getInstance();
        startDateCalendar.setTime( date );
        startDateCalendar.set( Calendar.DAY_OF_MONTH, startDateCalendar.getActualMinimum(Calendar.DAY_OF_MONTH) );

        startDateCalendar.set( Calendar.HOUR_OF_DAY, 0 );
        startDateCalendar.set( Calendar.MINUTE, 0 );
        startDateCalendar.set( Calendar.SECOND, 0 );
        startDateCalendar.set( Calendar.MILLISECOND , 0);

        Calendar endDateCalendar = GregorianCalendar.getInstance();
        endDateCalendar.setTime( date );
        endDateCalendar.set( Calendar.DAY_OF_MONTH, endDateCalendar.getActualMaximum(Calendar.DAY_OF_MONTH) );

        endDateCalendar.set( Calendar.HOUR_OF_DAY, 23 );
        endDateCalendar.set( Calendar.MINUTE, 59 );
        endDateCalendar.set( Calendar.SECOND, 59 );
        endDateCalendar.set( Calendar.MILLISECOND, 999);

        // Example: any day in a 30-day month gives the 1st at 00:00:00.000 and the 30th at
        // 23:59:59.999 in the default zone; these are the bounds passed to getDeviceTripsAM.
        return new Pair<>(startDateCalendar.getTime(), endDateCalendar.getTime());
    }


    // -------------------------------------------------------------------------
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");


    /**
     * The same month bounds as yyyy-MM-dd strings without time. dates[0] names the cache file and
     * both strings go to getSMITrips. Example: the 15th of a 31-day month gives the 1st and the
     * 31st.
     */
    public String [] getMonthDates (Date maxReportDate){
        String[] dates = new String[2];
        GregorianCalendar monthStart = (GregorianCalendar) GregorianCalendar.getInstance();
        monthStart.setTime( maxReportDate );
        monthStart.set( Calendar.DAY_OF_MONTH, 1);
        GregorianCalendar monthEnd = (GregorianCalendar) GregorianCalendar.getInstance();
        monthEnd.setTime( maxReportDate );
        monthEnd.set( Calendar.DAY_OF_MONTH, 1);
        // Adding a month to the 1st and stepping back one day lands on the last day of the month,
        // whether it has 28, 29, 30 or 31 days.
        monthEnd.add(Calendar.MONTH, 1);
        monthEnd.add( Calendar.DATE, -1 );
        dates[0] = sdf.format(monthStart.getTime());
        dates[1] = sdf.format(monthEnd.getTime());
        return dates;
    }

    /**
     * The incomplete trip is fetched once per activity instance and reused for every month loaded
     * later. A fetch that throws leaves the flag false, so the next load tries again.
     */
    private boolean incompleteTripLoaded = false;
    private Trip incompleteTrip = null;


    //----------------------------------------------------------------------------------------------------------------------
    void backgroundLoadTrips(Integer days, Date date) {

        // Runs the whole load on its own single-thread executor; the only output is the
        // TripsLoadedEvent at the end.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            List<Trip> trips = null;
        try {

            // Under theft the task returns before the final post, so no TripsLoadedEvent is sent.
            if (isUnderTheft(true)) return;

            User user = appLib.getServerLib().getUser();

            String[] dates = getMonthDates(date);

            // The calendar first gives today's month and year, then is reused to read the month
            // and year of the requested date.
            Calendar now = Calendar.getInstance();
            int current_month = now.get(Calendar.MONTH);
            int current_year   = now.get(Calendar.YEAR);
            now.setTime(date);
            int trip_month = now.get(Calendar.MONTH);
            int trip_year   = now.get(Calendar.YEAR);

            // One cache file per device and month, named after the month's first day.
            File cachefile =  new File(getCacheDir(), "tripsV6_" + getCurrentContract().deviceId + "_" + dates[0] + ".dat");

            // only past months are read from the cache
            if (cachefile.exists() && (trip_year < current_year || (trip_year == current_year && trip_month < current_month))) {
                // Example: in January, a month of the previous year has trip_year below
                // current_year and is read from the cache, while the current month always goes to
                // the server. A file that fails to deserialize leaves trips null and falls through
                // to the server.
                try {
                    trips = (List<Trip>) com.tordefen.mobile.cobraserverlibrary.Utils.deserializeObjectFromFile(cachefile.getAbsolutePath());
                } catch (Exception ex) {
                    Logger.debug("Error restoring cached trip list file " + cachefile.getName());
                }
            }

            // Reached on a cache miss, for the current month, or after an unreadable cache file.
            if (trips==null) {
                if (user.getSmiAccount() && !appLib.getServerLib().isDemoMode() ) {

                    appLib.getServerLib().currentAnalyticContractIndex = Prefs.getAppPrefs().getCurrentAnalyticContractIndex();
                    // Overwrites the shared ccn so adapter.updateData later receives this
                    // contract's analytic number.
                    ccn = getCurrentContract().getAnalyticContractNumber(Prefs.getAppPrefs().getCurrentAnalyticContractIndex());

                    trips = new ArrayList<>();

                    if (!incompleteTripLoaded) {
                        try {
                            List<Trip> trips1 = appLib.getServerLib().getIncompleteTripDetails(ccn);
                            incompleteTripLoaded = true;
                            if (trips1 != null && trips1.size() > 0) {
                                incompleteTrip = trips1.get(0);
                            }
                        } catch (Exception ex){

                            Logger.error("TripReportActivity",ex, "Error fetching incomplete trip");
                        }
                    }

                    // The stop coordinates are copied from the trip's last event. If that fails,
                    // the error is only logged and the trip keeps its earlier stop coordinates.
                    if (incompleteTrip!=null) {
                        Calendar cal = new GregorianCalendar();
                        cal.setTime( incompleteTrip.getStartDate() );
                        try {
                            TripEvent tevent_last = incompleteTrip.getTripEvents().get(incompleteTrip.getTripEvents().size()-1);
                            incompleteTrip.setStopLatitude(tevent_last.getLatitude());
                            incompleteTrip.setStopLongitude(tevent_last.getLongitude());
                        } catch (Exception ex){

                            Logger.error("ErrorTripEvent",ex);
                        }

                        // The incomplete trip is added only to the requested month of its year.
                        int trip_month1 = cal.get(Calendar.MONTH);
                        if (trip_month1 == trip_month && cal.get(Calendar.YEAR) == trip_year)  //to add only same month trip
                            trips.add(incompleteTrip);
                    }

                    // When the incomplete trip was added it comes first, ahead of the server trips
                    // for dates[0] through dates[1].
                    trips.addAll(appLib.getServerLib().getSMITrips(ccn , Prefs.getAppPrefs().getAppLanguage(), dates[0], dates[1]));
                    // Non-empty results outside demo mode are written to the cache, including the
                    // incomplete trip when it was added.
                    if (!appLib.getServerLib().isDemoMode() && trips.size() > 0){

                        com.tordefen.mobile.cobraserverlibrary.Utils.serializeObjectToFile(cachefile.getAbsolutePath(), trips);
                    }


                }
                else{
                    // Non-SMI accounts and demo mode load device trips over the bounds from
                    // getMonthDateRange.
                    trips = new ArrayList<>();
                    Pair<Date, Date>range = getMonthDateRange(date);

                    trips = appLib.getServerLib().getDeviceTripsAM(getCurrentContract().deviceId, range.first, range.second);
                    if (!appLib.getServerLib().isDemoMode() && trips!=null && trips.size()>0){
                        com.tordefen.mobile.cobraserverlibrary.Utils.serializeObjectToFile(cachefile.getAbsolutePath(), trips);
                    }


                }
            }

            } catch (Exception ex) {
                // Any failure is logged and trips keeps whatever it held, possibly null or a
                // partly built list.
                Logger.error("MCC", ex, "Error");
            }

            // posted also after a failure, so the progress dialog is dismissed
            EventBus.getDefault().post(new TripsLoadedEvent(trips));
        });
    }

    @Deprecated
    private String addressToString(Address address) {
        String formattedAddress = "";
        int maxAddressLineIndex = address.getMaxAddressLineIndex();
        for (int i = 0; i < maxAddressLineIndex; i++) {
            if (i > 0)
                formattedAddress += ", ";
            formattedAddress += address.getAddressLine(i);
        }
        return formattedAddress;
    }


    public void onGeneratePdfClick () {

        // The PDF is built on a background executor and needs a non-empty trips list; that holds
        // because the button is hidden when a load returns no trips with their dates.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            showDefaultProgressDialog(0,getString(R.string.tripreport_loading_pdf));
            int i;
            // lastDay carries across pages, so a day whose trips span two pages shows its number
            // only on the first of them.
            String lastDay = "";
            // Every page header uses the month of the first trip.
            Date firstDate = trips.get(0).getStartDate();
            Locale locale = new Locale(appLib.getCurrentLanguageCode());
            SimpleDateFormat dayFormat = new SimpleDateFormat("dd",locale);
            SimpleDateFormat dayNameFormat = new SimpleDateFormat("EEE",locale);
            SimpleDateFormat headerMonthFormat = new SimpleDateFormat("MM-yyyy",locale);


            // Starts a new document in the shared PdfGenerator singleton. It stays open until
            // savePdfContent saves and closes it after the user picks a file, or a cancelled pick
            // closes it.
            PdfGenerator.INSTANCE.createDocument();


            // ten trips per page
            for ( i = 0 ; i < trips.size(); i+=10) {

                PdfColumnLayout page = new PdfColumnLayout(MATCH_PARENT, MATCH_PARENT, 0f);
                page.setPaddingVertical(16);
                // Adiciona el header del mes
                addPdfHeader(page, headerMonthFormat.format(firstDate));
                // The end of the sublist is capped at the list size. Example: 23 trips give pages
                // holding trips 0 to 9, 10 to 19 and 20 to 22.
                for (Trip trip : trips.subList(i, Math.min(trips.size(), i + 10))) {
                    String dayNumber = dayFormat.format(trip.getStartDate());
                    String dayName = dayNameFormat.format(trip.getStartDate());
                    // Only the "dd" text is compared, so the day labels appear on the first trip
                    // of each run of trips with the same day number, in list order.
                    if (!lastDay.equals(dayNumber)) {
                        addPdfRow(page, trip, dayNumber, dayName);
                        lastDay = dayNumber;
                    } else {
                        addPdfRow(page, trip);
                    }
                    addPdfDivider(page);
                }
                PdfGenerator.INSTANCE.addPage(page, PageSize.A4_PORTRAIT);
            }
            // Asks the user for a target location; the document is written later by
            // savePdfContent.
            createFile();
        });
    }

    private void addPdfHeader ( PdfLayout parent, String monthName ) {

        // The month banner is 250 units wide, with white text on a dark grey background.
        PdfTextView textView = new PdfTextView(250,WRAP_CONTENT,0f);
        textView.setText(monthName);

        textView.setTextSize(19f);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(Color.parseColor("#4A4C4F"));
        textView.setPaddingHorizontal(24);
        textView.setMarginBottom(8);

        parent.addChild(textView);

    }



    /**
     * Used for the later trips of the same day. Null labels become empty texts, so both day
     * columns keep their width and the rows stay aligned.
     */
    private void addPdfRow (PdfLayout parent, Trip trip) {
        addPdfRow(parent, trip, null,null);
    }

    private void addPdfRow (PdfLayout parent, Trip trip, String dayNumber, String dayName) {

        PdfRowLayout rowLayout = new PdfRowLayout(MATCH_PARENT,WRAP_CONTENT,0f);
        rowLayout.setPaddingVertical(12);

        PdfTextView text;

        //day number
        text = new PdfTextView(26, WRAP_CONTENT,0f);
        text.setText( dayNumber!=null?dayNumber:"");
        text.setTextSize(23f);
        text.setMarginStart(12);
        text.setMarginEnd(8);

        rowLayout.addChild(text);

        // date name
        text = new PdfTextView(34, WRAP_CONTENT,0f);
        text.setText( dayName!=null?StringUtils.capitalize(dayName):"");
        text.setTextSize(15f);
        text.setTextColor(appConfig().getPrimaryColor());
        text.setMarginEnd(16);

        rowLayout.addChild(text);

        //duration and time
        {
            // The time column has a fixed width of 112 units, with a 14-unit icon followed by the
            // text.
            PdfRowLayout subLayout = new PdfRowLayout(112,WRAP_CONTENT,0f);

            PdfImageView icon = new PdfImageView(14, 14,0f);
            icon.setImageResource(R.drawable.time_icon);
            icon.setImageColor(appConfig().getPrimaryColor());
            icon.setMarginEnd(8);

            text = new PdfTextView(WRAP_CONTENT, WRAP_CONTENT,0f);
            // Incomplete trips show only the start time; complete trips show start and stop as
            // "start - stop".
            if (trip.isIncomplete()) {
                text.setText(Utils.formatTime(trip.getStartDate(), true));
            } else {
                text.setText(Utils.formatTime(trip.getStartDate(), true) + " - " + Utils.formatTime(trip.getStopDate(), true));
            }
            text.setTextSize(10f);

            subLayout.addChild(icon);
            subLayout.addChild(text);

            rowLayout.addChild(subLayout);
        }

        //origin - destination
        {
            PdfColumnLayout subLayout = new PdfColumnLayout(WRAP_CONTENT, WRAP_CONTENT,0f);
            subLayout.setMarginStart(32);
            subLayout.setMarginEnd(16);

            PdfRowLayout subLayout1 = new PdfRowLayout(250, WRAP_CONTENT,0f);
            PdfRowLayout subLayout2 = new PdfRowLayout(250, WRAP_CONTENT,0f);

            PdfImageView icon1 = new PdfImageView(14, 14,0f);
            icon1.setImageResource(R.drawable.start_icon);
            icon1.setImageColor(appConfig().getPrimaryColor());
            icon1.setMarginEnd(8);

            // A width of 0 with weight 1 makes the address take the remaining row width, limited
            // to two lines.
            PdfTextView address1 = new PdfTextView(0, WRAP_CONTENT,1f);
            // A missing address is geocoded and stored back on the Trip, so a later export of the
            // same list reuses it. A failed lookup stores an empty string, which is not null and
            // so is not looked up again.
            if (trip.getStartAddress() == null) {
                trip.setStartAddress(getFullAddressFromCoordinates(trip.getStartLatitude(), trip.getStartLongitude()));
            }
            address1.setText( trip.getStartAddress());
            address1.setTextSize(10f);
            address1.setNumLines(2);

            subLayout1.addChild(icon1);
            subLayout1.addChild(address1);

            //
            PdfImageView icon2 = new PdfImageView(14, 14,0f);
            icon2.setImageResource( R.drawable.finish_icon);
            icon2.setImageColor(appConfig().getPrimaryColor());
            icon2.setMarginEnd(8);

            PdfTextView address2 = new PdfTextView(0, WRAP_CONTENT,1f);

            if (trip.getStopAddress() ==null ) {
                trip.setStopAddress(getFullAddressFromCoordinates(trip.getStopLatitude(), trip.getStopLongitude()));
            }
            address2.setText( trip.getStopAddress() );
            address2.setTextSize(10f);
            address2.setNumLines(2);

            subLayout2.addChild(icon2);
            subLayout2.addChild(address2);
            subLayout.addChild(subLayout2);

            subLayout.addChild(subLayout1);
            rowLayout.addChild(subLayout);
        }

        // Only complete trips get a distance column.
        if (!trip.isIncomplete()) {

            text = new PdfTextView(WRAP_CONTENT, WRAP_CONTENT, 0f);
            String u = Prefs.getAppPrefs().getDistanceUnits();
            // Worked example: a stored distance of 125 prints "12.5 Km" when the unit preference
            // is "Km". With any other unit, 125 / 16.1 gives "7.8" followed by that unit text;
            // Locale.ROOT keeps the dot as decimal separator.
            double value = "Km".equals(u) ? trip.getDistance() * 0.1f : trip.getDistance() / 16.1f;
            text.setText( String.format(Locale.ROOT, "%.1f %s", (float) value, u) );
            text.setTextSize(18f);

            rowLayout.addChild(text);
        }

        parent.addChild(rowLayout);

    }

    private void  addPdfDivider (PdfLayout parent) {
        PdfDividerView divider = new PdfDividerView( MATCH_PARENT );
        divider.setColor(Color.LTGRAY);
        // 96 equals 12 + 26 + 8 + 34 + 16, the day-number margin, width and end margin plus the
        // day-name width and end margin, so the line starts under the time column.
        divider.setMarginStart( 96 );
        divider.setMarginEnd(16);

        parent.addChild(divider);
    }

    public void createFile() {

        String bestDate;

        SimpleDateFormat simpleDateFormatMonth = new SimpleDateFormat("MM-yyyy");
        // The report month in the file name comes from the first trip's start date.
        bestDate = simpleDateFormatMonth.format(trips.get(0).getStartDate());

        // The suggested file name combines the report month as MM-yyyy and today's date as
        // yyyyMMdd; it is passed as the title the document picker offers.
        final String fullDate = new SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis());
        final String filename = "ExampleVendor_TripReport_" +bestDate+"_"+fullDate+ ".pdf";

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_TITLE, filename);

        // 1990 is the request code that onActivityResult checks before saving.
        startActivityForResult(intent, 1990);
    }
    private Geocoder geocoder;

    /**
     * Builds "thoroughfare, feature, locality, country" from the first geocoder result, skipping
     * null or empty parts. A result holding only a locality and a country gives those two joined
     * by ", ", and no result gives an empty string.
     */
    private String getFullAddressFromCoordinates(double latitude, double longitude) {
        String result = "";
        StringJoiner joiner = new StringJoiner(", ");
        List<Address> addresses;
        try {
            // At most one result is requested, and only that result is used.
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (!addresses.isEmpty()) {
                Address address = addresses.get(0);
                String thoroughfare = address.getThoroughfare();
                if (thoroughfare != null && !thoroughfare.isEmpty()) {
                    joiner.add(thoroughfare);
                }
                String featureName = address.getFeatureName();
                if (featureName != null && !featureName.isEmpty()) {
                    joiner.add(featureName);
                }
                String locality = address.getLocality();
                if (locality != null && !locality.isEmpty()) {
                    joiner.add(locality);
                }
                String countryName = address.getCountryName();
                if (countryName != null && !countryName.isEmpty()) {
                    joiner.add(countryName);
                }
            }
        } catch (IOException e) {
            // geocoding failed, the parts collected so far are returned
        }
        result = joiner.toString();
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Other request codes do not save anything; a cancelled pick closes the document, so the
        // next export can create a new one.
        if (requestCode == 1990 && resultCode == RESULT_OK) {
            Uri uri = resultData.getData();
            savePdfContent(uri);
        } else if (requestCode == 1990) {
            PdfGenerator.INSTANCE.closeDocument();
            dismissDefaultProgressDialog();
        }
    }

    /**
     * Marks every day on which at least one trip starts, using the system zone, giving it a
     * background drawable and enabling it.
     */
    private class EventDecorator implements DayViewDecorator {

        private int color;
        private HashSet<CalendarDay> dates;

        public EventDecorator(int color, List<Trip> trips) {
            this.color = color;
            ArrayList<CalendarDay> dates = new ArrayList<>();
            for(Trip trip :trips){
                dates.add(CalendarDay.from(Instant.ofEpochMilli( trip.getStartDate().getTime() ).atZone(ZoneId.systemDefault()).toLocalDate()) );
            }
            // The HashSet keeps one entry per day however many trips start on it, and gives
            // shouldDecorate a direct membership lookup.
            this.dates = new HashSet<>(dates);
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            if (dates.contains(day)) {
                return true;
            }
            return false;
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.setDaysDisabled(false);
            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.calendar_event_day));
        }
    }

    private class EventDecorator1 implements DayViewDecorator {
        public EventDecorator1() {
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return true;
        }

        @Override
        public void decorate(DayViewFacade view) {
            // Disables every day. Added before EventDecorator, which enables the days that have
            // trips.
            view.setDaysDisabled(true);

        }
    }

    @Deprecated
    private static class DisableAllFutureDecorator implements DayViewDecorator {
        @Override
        public boolean shouldDecorate(CalendarDay day) {

            // Matches only days strictly after today.
            if (day.isAfter(CalendarDay.today())) {
                return true;
            }

            return false;
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.setDaysDisabled(true);

        }
    }


    public void savePdfContent(Uri uri) {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                // Opens a stream on the location the user picked and saves the shared document
                // into it; closing the stream flushes the whole file.
                try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
                    PdfGenerator.INSTANCE.saveDocument(this, outputStream);
                }

            } catch (IOException e) {

                e.printStackTrace();
            }

            // Runs after success and after an IOException alike, closing the document opened in
            // onGeneratePdfClick and dismissing the dialog shown there.
            PdfGenerator.INSTANCE.closeDocument();
            dismissDefaultProgressDialog();
        });
    }

}
