/*
 * Shows a user's driving statistics as a tabbed pager and fetches each statistic from the server
 * on background threads. On every resume a single-thread executor loads the customer infos,
 * records the matching vehicle's contract number in ccn, then posts showBehaviours to the main
 * thread, which builds the tab set from app configuration, contract and vehicle data. Results
 * travel as sticky EventBus events: the activity handles the customer-infos event itself to fill
 * the toolbar info panel, and each per-statistic load method posts its own event type carrying
 * either a payload or an error. Those load methods send ccn, so they rely on a customer-infos load
 * having set it first.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.drivingbehaviourmodule.databinding.ActivityDrivingBehaviourBinding;
import com.tordefen.mobile.shared.logger.Logger;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen holding the toolbar, tab layout, pager, progress bar and no-data label from the bound
 * layout; it receives sticky events only between onStart and onStop.
 */
public class DrivingBehaviourActivity extends CobraBaseActivity {

    /**
     * View binding inflated in onCreate; all view access goes through it, so no method may touch
     * views before onCreate has run.
     */
    private ActivityDrivingBehaviourBinding binding;

    /**
     * Sent with every per-statistic request. loadCustomerInfos sets it on the load thread; it
     * stays null until the first load reaches that step.
     */
    public String ccn; //current contract number


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The binding must be inflated and set as content before initViews, which reads the
        // toolbar and tab layout from it.
        binding = ActivityDrivingBehaviourBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        initViews();
    }

    /**
     * Shared date formatter for the range strings sent to the server. SimpleDateFormat is not
     * thread-safe, and getMonthDates and getWeekDates run on background threads, so every
     * format call holds the formatter's lock.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

    /**
     * One thread, so queued customer-infos loads run strictly one after another in submission
     * order.
     */
    private final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Cached pool: each per-statistic request can run on its own thread, so several statistics
     * load in parallel and their events may arrive in any order.
     */
    private final ExecutorService dataExecutor = Executors.newCachedThreadPool();

    /**
     * Finds the vehicle entry in a customer-infos response whose ccn equals, ignoring case, the
     * analytic contract number selected in the preferences for the current contract. Returns the
     * first match, or null when user or data is null, nothing matches, or any lookup throws, for
     * example when the nested customer object is absent and optJSONObject returns null.
     */
    public static JSONObject getVehicleObjectForCurrentContract(JSONObject data) {

        JSONObject v = null;

        try {
            User user = CobraAppLib.getInstance(null).getServerLib().getUser();

            if(user == null || data == null) {

                Logger.error("getvehicleObject fails for user:" + user + ", data:" + data);
                return null;
            }

            // Both the contract index and the analytic index come from the saved preferences, so
            // the match follows whatever contract the user last selected.
            String aCcn = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex()).getAnalyticContractNumber(Prefs.getAppPrefs().getCurrentAnalyticContractIndex());

            JSONArray vehicles;

            // With the stat API on outside demo mode the list is the top-level vehicles array;
            // otherwise it sits under customer.vehicles.vehicle.
            if (CobraServerLibrary.getInstance().useStatAPI && !CobraServerLibrary.getInstance().isDemoMode()) {

                vehicles = data.optJSONArray("vehicles");
            } else {

                vehicles = data.optJSONObject("customer").optJSONObject("vehicles").optJSONArray("vehicle");
            }

            int vCount = vehicles.length();

            for(int i = 0; i < vCount; i++) {

                // A non-object entry gives null here, the optString call below then throws, and
                // the catch returns null.
                v = vehicles.optJSONObject(i);

                if(aCcn.equalsIgnoreCase(v.optString("ccn"))) {

                    return v;
                }
            }
            Logger.debug("No vehicle found for ccn " +aCcn );

        }
        catch (Exception ex) {

            Logger.error("DrivingBehaviour", ex, "error retrieving driving behaviour vehicle object");
        }

        return null;
    }

    /**
     * Picks the title by precedence: pay-per-use replaces everything, the bike title for appType 2
     * replaces the default. The same text goes to the activity and to the toolbar.
     */
    public void initViews() {

        String title = getString(R.string.db_title);

        if(appConfig().appType == 2) {

            title = getString(R.string.db_title_bike);
        }

        if(appConfig().enablePayPerUseMode) {

            title = getString(R.string.payperuse_title);
        }

        setTitle(title);

        binding.toolbar.init(this);
        binding.toolbar.setTitle(title);

        int primaryColor = appConfig().getPrimaryColor();
        int defaultTextColor = appConfig().getDefaultTextColor();


        // Unselected tabs use the default text color and the selected tab the primary color.
        binding.tabLayout.setTabTextColors(defaultTextColor, primaryColor);
    }


    @Override
    protected void onStart() {

        super.onStart();
        // Registering for sticky events delivers the most recent CustomerInfosDataUpdated at once,
        // so the info panel can show the previous load's result before the new load finishes.
        EventBus.getDefault().registerSticky(this);
        Logger.debug("Driving behaviour onstart");
    }


    @Override
    protected void onStop() {

        // Unregisters before the superclass stop, so main-thread events stop arriving while
        // stopped; a sticky event posted meanwhile is delivered again on the next onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();

        Logger.debug("Driving behaviour onstop");
    }


    @Override
    protected void onDestroy() {

        // shutdown lets a load already queued or running finish but rejects any later execute
        // call.
        loadExecutor.shutdown();
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Hidden again by the customer-infos event handler or by showBehaviours.
        binding.progressBar.setVisibility(View.VISIBLE);

        Logger.debug("Driving behaviour onresume");

        // Every resume, including a return from another screen, queues a fresh load.
        loadDrivingBehaviourData();
    }

    /**
     * Carries the customer-infos response; on failure the payload is null and the inherited error
     * field holds the exception.
     */
    public static final class CustomerInfosDataUpdated extends AppEvent {

        public JSONObject customerInfosData;

        public CustomerInfosDataUpdated(JSONObject data) {

            this.customerInfosData = data;
        }
    }


    /**
     * EventBus calls this on the main thread for each CustomerInfosDataUpdated, both the one
     * loadCustomerInfos posts and the repeat showBehaviours posts with the same data, so a
     * successful load runs the success branch twice.
     */
    public void onEventMainThread(CustomerInfosDataUpdated e) {

        Logger.debug("Driving behaviour event received:" + e);

        binding.progressBar.setVisibility(View.GONE);

        // The error path shows the info panel with the current time as the update time, together
        // with the no-data label. The panel is shown only when the contract and its asset are
        // present.
        if(e.error != null) {

            Contract currentContract = getCurrentContract();


            if(currentContract != null && currentContract.asset != null) {

                String plate = currentContract.asset.plateNumber;
                // For appType 2 in an app whose name contains TMAX the label is fixed; otherwise
                // it is maker and model joined by one space.
                String maker = appConfig().appType == 2 && appConfig().appName.contains("TMAX") ? "My TMAX" : currentContract.asset.maker + " " + currentContract.asset.model;

                binding.toolbar.showInfoPanel(maker, plate, Utils.getLastUpdateString(new Date()));
            }

            binding.lbNoDataAvailable.setVisibility(View.VISIBLE);
        }
        else {

            binding.lbNoDataAvailable.setVisibility(View.GONE);

            Contract currentContract = getCurrentContract();

            // On success, the asset is checked for null before plateNumber is read below.
            if(currentContract == null || currentContract.asset == null) {

                // Returning here keeps the no-data label hidden and leaves the info panel as it
                // was.
                return;
            }

            String plate = currentContract.asset.plateNumber;
            String maker = appConfig().appType == 2 && appConfig().appName.contains("TMAX") ? "My TMAX" : currentContract.asset.maker + " " + currentContract.asset.model;

            // On success the panel shows the contract's own last update date instead of the
            // current time.
            binding.toolbar.showInfoPanel(maker, plate, Utils.getLastUpdateString(currentContract.lastUpdateDate));
        }
    }


    public void loadDrivingBehaviourData() {

        // Loads run one at a time on a shared single-thread executor. Calling onResume again
        // queues another load after the current one, so the same fields are not written at once.
        loadExecutor.execute(()->{

            Date refDate = new Date();

            // Blocks this thread for the request and posts its event itself before showBehaviours
            // is scheduled; it catches its own exceptions, so loadDataComplete still runs after a
            // failed load.
            loadCustomerInfos();

            loadDataComplete();
        });
    }

    public void loadDataComplete() {

        Logger.info("LoadDataComplete");

        // Posted to the main looper because showBehaviours changes views and the pager adapter,
        // which must happen on the main thread.
        new Handler(Looper.getMainLooper()).post(()-> showBehaviours());
    }

    /**
     * Builds a new pager adapter from the last stored customer infos, then reposts them as a
     * sticky event. When customerInfos is null it returns early and leaves the progress bar as the
     * event handler set it.
     */
    public void showBehaviours() {

        if(customerInfos == null) {

            Logger.debug("showBehaviours, infos are null");

            return;
        }

        Logger.info("Behaviour data ready, show it");

        try {

            // A new adapter replaces the old one on every load, so the tab set is recomputed from
            // the current contract and configuration each time.
            binding.pager.setAdapter(new BehaviourPagerAdapter(getSupportFragmentManager(), customerInfos));
            // setupWithViewPager takes the tab labels from getPageTitle, so the titles array must
            // line up with the fragments array.
            binding.tabLayout.setupWithViewPager(binding.pager);

            // The tabs created by setupWithViewPager are new views, so the app font can only be
            // applied after that call.
            applyAppFontToViewGroup(binding.tabLayout);

            binding.progressBar.setVisibility(View.GONE);

            CustomerInfosDataUpdated event = new CustomerInfosDataUpdated(customerInfos);
            // Makes this data the latest sticky CustomerInfosDataUpdated, which any sticky
            // subscriber registering from now on receives; the activity itself gets it too.
            EventBus.getDefault().postSticky(event);
        }
        catch (Exception ex) {

            // Shows the no-data label.
            Logger.error(DrivingBehaviourActivity.class.getSimpleName(), ex, "Failed to show behaviours");
            // Reached by any exception from building the tabs or posting the event; the previous
            // adapter, if any, stays on the pager.
            binding.progressBar.setVisibility(View.GONE);
            binding.lbNoDataAvailable.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Builds every tab fragment and its title once, in the constructor, and serves them by
     * position. fragments and titles are parallel arrays of equal length, so index i of one always
     * belongs to index i of the other.
     */
    class BehaviourPagerAdapter extends FragmentPagerAdapter {

        private JSONObject customerInfos;

        private CobraBaseFragment[] fragments;
        private String[] titles;

        public BehaviourPagerAdapter(FragmentManager fm, JSONObject data) {
            super(fm);

            this.customerInfos = data;

            initFragments();
        }

        /**
         * Chooses tabs by precedence: an explicit tab list from the app configuration, then the
         * appType 2 set, then the tower watson set, then the default set split by pin code and
         * barilotto flag. Product code 1070 puts the bike usage and bike time usage tabs in front
         * in the tower watson and default sets. As side effects it rewrites the activity's
         * isTowerWatsonProfile and may set the user's hz values.
         */
        private void initFragments() {

            try {

                // The JSON is indented by three spaces for the log; a JSONException while
                // formatting is ignored so logging cannot stop the tab setup.
                Logger.debug("customer infos:\n" + (customerInfos == null ? null : customerInfos.toString(3)));
            } catch (JSONException e) {
            }

            // Reset first so a value from an earlier adapter never carries over when the vehicle
            // lookup finds nothing.
            isTowerWatsonProfile = false;

            boolean hasBarilotto = false;

            try {

                // The vehicle can be null here. In that case isTowerWatsonProfile stays false
                // and the hz flag is skipped, but hasBarilotto is still read.
                JSONObject vehicle = getVehicleObjectForCurrentContract(customerInfos);

                // A vehicle counts as tower watson whenever the TWScoreV2 key is present, whatever
                // its value.
                if(vehicle != null && vehicle.has("TWScoreV2")) {

                    isTowerWatsonProfile = true;
                }

                hasBarilotto = appLib.getAppConfig().hasBarilotto();

                if(vehicle != null && CobraServerLibrary.getInstance().useStatAPI && !appLib.getServerLib().isDemoMode()) {

                    // The vehicle's hzDataFlow flag, false when absent, is stored on the user only
                    // with the stat API outside demo mode.
                    CobraServerLibrary.getInstance().getUser().setHzValues(vehicle.optBoolean("hzDataFlow", false));
                }
            }
            catch (Exception ex) {

                // An exception keeps whatever flags were set before it; hasBarilotto stays false
                // if the failure comes before it is read.
                Logger.error(Logger.GLOBAL_TAG, ex, "Error checking for tower watson");
            }

            Logger.debug("Is tower watson profile:" + isTowerWatsonProfile);

            // Read once for the branches below that call equals on it, so those branches need a
            // non-null product code.
            String productCode = getCurrentContract().productCode;

            AppConfiguration.DRIVING_BEHAVIOURS_TAB[] selectedTabs = appLib.getAppConfig().drivingBehavioursTabs;

            // When the configuration lists tabs, that list alone decides the tabs and their order,
            // and every other branch below is skipped.
            if(selectedTabs != null) {

                List<CobraBaseFragment> dfragments = new ArrayList<>();
                List<String> dtitles = new ArrayList<>();

                for (int i = 0; i < selectedTabs.length; i++) {

                    // A value with no case adds neither a fragment nor a title, so both lists stay
                    // the same length.
                    switch (selectedTabs[i]) {

                        case DB_AVERAGE_SCORE_FRAGMENT:
                            dfragments.add(new AverageScoreFragment());
                            dtitles.add(getString(R.string.driving_average_score_title));
                            break;

                        case DB_OVERALL_SCORE_FRAGMENT:
                            dfragments.add(new OverallScoreFragment());
                            dtitles.add(getString(R.string.driving_overall_score_title));
                            break;

                        case DB_DAILY_DISTANCE_FRAGMENT:
                            dfragments.add(new DailyDistanceFragment());
                            dtitles.add(getString(R.string.driving_daily_distance_title));
                            break;

                        case DB_MONTHLY_DISTANCE_FRAGMENT:
                            dfragments.add(new MonthlyDistanceFragment());
                            dtitles.add(getString(R.string.driving_monthly_distance_title));
                            break;

                        case DB_MONTHLY_SCORE_FRAGMENT:
                            dfragments.add(new MonthlyScoreFragment());
                            dtitles.add(getString(R.string.driving_monthly_score_title));
                            break;

                        case DB_JOURNEY_LENGTH_FRAGMENT:
                            dfragments.add(new JourneyLengthFragment());
                            dtitles.add(getString(R.string.driving_journey_length_title));
                            break;

                        case DB_ROAD_TYPE_FRAGMENT:
                            dfragments.add(new RoadTypeFragment());
                            dtitles.add(getString(R.string.driving_road_type_title));
                            break;

                        case DB_USAGE_FRAGMENT:
                            dfragments.add(new UsageFragment());
                            dtitles.add(getString(R.string.driving_usage_title));
                            break;

                        case DB_BIKE_USAGE_FRAGMENT:
                            dfragments.add(new BikeUsageFragment());
                            // Bike usage reuses the general usage title.
                            dtitles.add(getString(R.string.driving_usage_title));
                            break;

                        case DB_BIKE_TIME_USAGE_FRAGMENT:
                            dfragments.add(new BikeTimeUsageFragment());
                            dtitles.add(getString(R.string.driving_biketimeusage_title));
                            break;

                        case DB_WEEKLY_SCORE_FRAGMENT:
                            dfragments.add(new WeeklyScoreFragment());
                            dtitles.add(getString(R.string.db_weekly_score_q));
                            break;
                        case DB_REWARDING_POINTS_FRAGMENT:
                            dfragments.add(new RewardingPointsFragment());
                            dtitles.add(getString(R.string.db_title_rewarding_points));
                            break;

                        case DB_PAYPERUSE_FRAGMENT:
                            dfragments.add(new PayPerUseFragment());
                            dtitles.add(getString(R.string.db_payperuse_tab_title));
                            break;
                    }
                }

                // toArray with a zero-length array returns a new array sized to the list.
                fragments = dfragments.toArray(new CobraBaseFragment[0]);
                titles = dtitles.toArray(new String[0]);
            }
            else if (appLib.getAppConfig().appType == 2) {

                // Without a configured list, appType 2 always gets these six bike tabs, whether or
                // not the profile is tower watson.
                fragments = new CobraBaseFragment[]{new BikeUsageFragment(), new BikeTimeUsageFragment(), new DailyDistanceFragment(), new MonthlyDistanceFragment(), new JourneyLengthFragment(), new RoadTypeFragment()};
                titles = new String[]{getString(R.string.driving_usage_title), getString(R.string.driving_biketimeusage_title), getString(R.string.driving_daily_distance_title), getString(R.string.driving_monthly_distance_title), getString(R.string.driving_journey_length_title), getString(R.string.driving_road_type_title)};
            }
            else if (isTowerWatsonProfile) {

                String ccnPinCode = getCurrentContract().pinCode;
                // A pin code counts only when it is non-null and exactly four characters; a
                // three-character code, for example, is treated as none.
                boolean requiresPinCode = (ccnPinCode != null) && (ccnPinCode.length() == 4);

                if (appLib.getAppConfig().appType == 2) {

                    fragments = new CobraBaseFragment[]{new BikeUsageFragment(), new BikeTimeUsageFragment(), new DailyDistanceFragment(), new MonthlyDistanceFragment(), new JourneyLengthFragment(), new RoadTypeFragment()};
                    titles = new String[]{getString(R.string.driving_usage_title), getString(R.string.driving_biketimeusage_title), getString(R.string.driving_daily_distance_title), getString(R.string.driving_monthly_distance_title), getString(R.string.driving_journey_length_title), getString(R.string.driving_road_type_title)};
                }
                else {

                    // In this branch the pin code only adds the general usage tab in front for
                    // product codes other than 1070; with 1070, pin and no pin give the same seven
                    // tabs.
                    if (requiresPinCode) {

                        if (productCode.equals("1070")) {

                            fragments = new CobraBaseFragment[]{new BikeUsageFragment(), new BikeTimeUsageFragment(), new AverageScoreFragment(), new DailyDistanceFragment(), new MonthlyDistanceFragment(), new JourneyLengthFragment(), new RoadTypeFragment()};
                            titles = new String[]{getString(R.string.driving_usage_title), getString(R.string.driving_biketimeusage_title), getString(R.string.driving_average_score_title), getString(R.string.driving_daily_distance_title), getString(R.string.driving_monthly_distance_title), getString(R.string.driving_journey_length_title), getString(R.string.driving_road_type_title)};
                        }
                        else {

                            fragments = new CobraBaseFragment[]{new UsageFragment(), new AverageScoreFragment(), new DailyDistanceFragment(), new MonthlyDistanceFragment(), new JourneyLengthFragment(), new RoadTypeFragment()};
                            titles = new String[]{getString(R.string.driving_usage_title), getString(R.string.driving_average_score_title), getString(R.string.driving_daily_distance_title), getString(R.string.driving_monthly_distance_title), getString(R.string.driving_journey_length_title), getString(R.string.driving_road_type_title)};
                        }
                    }
                    else {

                        if (productCode.equals("1070")) {

                            fragments = new CobraBaseFragment[]{new BikeUsageFragment(), new BikeTimeUsageFragment(), new AverageScoreFragment(), new DailyDistanceFragment(), new MonthlyDistanceFragment(), new JourneyLengthFragment(), new RoadTypeFragment()};
                            titles = new String[]{getString(R.string.driving_usage_title), getString(R.string.driving_biketimeusage_title), getString(R.string.driving_average_score_title), getString(R.string.driving_daily_distance_title), getString(R.string.driving_monthly_distance_title), getString(R.string.driving_journey_length_title), getString(R.string.driving_road_type_title)};
                        }
                        else {

                            fragments = new CobraBaseFragment[]{new AverageScoreFragment(), new DailyDistanceFragment(), new MonthlyDistanceFragment(), new JourneyLengthFragment(), new RoadTypeFragment()};
                            titles = new String[]{getString(R.string.driving_average_score_title), getString(R.string.driving_daily_distance_title), getString(R.string.driving_monthly_distance_title), getString(R.string.driving_journey_length_title), getString(R.string.driving_road_type_title)};
                        }
                    }
                }
            }
            else {

                String ccnPincode = getCurrentContract().pinCode;

                // Same four-character rule as in the tower watson branch.
                boolean requiresPincode = (ccnPincode != null) && (ccnPincode.length() == 4);

                if (requiresPincode) {

                    // With a pin code, the barilotto flag appends the rewarding points tab after
                    // the score and distance tabs.
                    if (hasBarilotto) {
                        
                        if (productCode.equals("1070")) {

                            fragments = new CobraBaseFragment[]{new BikeUsageFragment(), new BikeTimeUsageFragment(), new OverallScoreFragment(), new DailyDistanceFragment(), new MonthlyScoreFragment(), new MonthlyDistanceFragment(), new JourneyLengthFragment(), new RoadTypeFragment(), new RewardingPointsFragment()};
                            titles = new String[]{getString(R.string.driving_usage_title), getString(R.string.driving_biketimeusage_title), getString(R.string.driving_overall_score_title), getString(R.string.driving_daily_distance_title), getString(R.string.driving_monthly_score_title), getString(R.string.driving_monthly_distance_title), getString(R.string.driving_journey_length_title), getString(R.string.driving_road_type_title), getString(R.string.db_title_rewarding_points)};
                        }
                        else {

                            fragments = new CobraBaseFragment[]{new UsageFragment(), new OverallScoreFragment(), new DailyDistanceFragment(), new MonthlyScoreFragment(), new MonthlyDistanceFragment(), new JourneyLengthFragment(), new RoadTypeFragment(), new RewardingPointsFragment()};
                            titles = new String[]{getString(R.string.driving_usage_title), getString(R.string.driving_overall_score_title), getString(R.string.driving_daily_distance_title), getString(R.string.driving_monthly_score_title), getString(R.string.driving_monthly_distance_title), getString(R.string.driving_journey_length_title), getString(R.string.driving_road_type_title), getString(R.string.db_title_rewarding_points)};
                        }
                    }
                    else {

                        if (productCode.equals("1070")) {

                            fragments = new CobraBaseFragment[]{new BikeUsageFragment(), new BikeTimeUsageFragment(), new OverallScoreFragment(), new DailyDistanceFragment(), new MonthlyScoreFragment(), new MonthlyDistanceFragment(), new JourneyLengthFragment(), new RoadTypeFragment()};
                            titles = new String[]{getString(R.string.driving_usage_title), getString(R.string.driving_biketimeusage_title), getString(R.string.driving_overall_score_title), getString(R.string.driving_daily_distance_title), getString(R.string.driving_monthly_score_title), getString(R.string.driving_monthly_distance_title), getString(R.string.driving_journey_length_title), getString(R.string.driving_road_type_title)};
                        }
                        else {

                            fragments = new CobraBaseFragment[]{new UsageFragment(), new OverallScoreFragment(), new DailyDistanceFragment(), new MonthlyScoreFragment(), new MonthlyDistanceFragment(), new JourneyLengthFragment(), new RoadTypeFragment()};
                            titles = new String[]{getString(R.string.driving_usage_title), getString(R.string.driving_overall_score_title), getString(R.string.driving_daily_distance_title), getString(R.string.driving_monthly_score_title), getString(R.string.driving_monthly_distance_title), getString(R.string.driving_journey_length_title), getString(R.string.driving_road_type_title)};
                        }
                    }
                }
                else {

                    // Without a pin code, barilotto switches layout: rewarding points and weekly
                    // score lead, monthly distance comes before daily distance, the overall and
                    // monthly score tabs are left out, and several tabs use the question-style
                    // titles.
                    if (hasBarilotto) {

                        if (productCode.equals("1070")) {

                            fragments = new CobraBaseFragment[]{new BikeUsageFragment(), new BikeTimeUsageFragment(), new RewardingPointsFragment(), new WeeklyScoreFragment(), new MonthlyDistanceFragment(), new DailyDistanceFragment(), new JourneyLengthFragment(), new RoadTypeFragment()};
                            titles = new String[]{getString(R.string.driving_usage_title), getString(R.string.driving_biketimeusage_title), getString(R.string.db_title_rewarding_points), getString(R.string.db_weekly_score_q), getString(R.string.db_monthly_distance_q), getString(R.string.db_daily_distance_q), getString(R.string.driving_journey_length_title), getString(R.string.db_road_type_q)};
                        }
                        else {

                            fragments = new CobraBaseFragment[]{new RewardingPointsFragment(), new WeeklyScoreFragment(), new MonthlyDistanceFragment(), new DailyDistanceFragment(), new JourneyLengthFragment(), new RoadTypeFragment()};
                            titles = new String[]{getString(R.string.db_title_rewarding_points),getString(R.string.db_weekly_score_q), getString(R.string.db_monthly_distance_q), getString(R.string.db_daily_distance_q), getString(R.string.driving_journey_length_title), getString(R.string.db_road_type_q)};
                        }
                    }
                    else {

                        // Without pin code or barilotto the tabs match the pin-code set, except
                        // that the general usage tab is absent for codes other than 1070.
                        if (productCode.equals("1070")) {

                            fragments = new CobraBaseFragment[]{new BikeUsageFragment(), new BikeTimeUsageFragment(), new OverallScoreFragment(), new DailyDistanceFragment(), new MonthlyScoreFragment(), new MonthlyDistanceFragment(), new JourneyLengthFragment(), new RoadTypeFragment()};
                            titles = new String[]{getString(R.string.driving_usage_title), getString(R.string.driving_biketimeusage_title), getString(R.string.driving_overall_score_title), getString(R.string.driving_daily_distance_title), getString(R.string.driving_monthly_score_title), getString(R.string.driving_monthly_distance_title), getString(R.string.driving_journey_length_title), getString(R.string.driving_road_type_title)};
                        }
                        else {

                            fragments = new CobraBaseFragment[]{new OverallScoreFragment(), new DailyDistanceFragment(), new MonthlyScoreFragment(), new MonthlyDistanceFragment(), new JourneyLengthFragment(), new RoadTypeFragment()};
                            titles = new String[]{getString(R.string.driving_overall_score_title), getString(R.string.driving_daily_distance_title), getString(R.string.driving_monthly_score_title), getString(R.string.driving_monthly_distance_title), getString(R.string.driving_journey_length_title), getString(R.string.driving_road_type_title)};
                        }
                    }
                }
            }
        }


        @Override
        public Fragment getItem(int position) {

            // Returns the instance built in initFragments; no fragment is created here.
            return fragments[position];
        }

        @Override
        public int getCount() {

            // Every branch of initFragments assigns fragments, so the count is known as soon as
            // the adapter is constructed.
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return titles[position];
        }
    }


    // Weekly score
    public void loadWeeklyScoreData() {

        // Posts a sticky WeeklyScoreDataUpdated with the server response, or with a null payload
        // and the error when the request throws CobraNetworkException. It sends whatever ccn holds
        // when the task runs.
        dataExecutor.execute(()->{

            JSONObject weeklyData;

            try {
                weeklyData = appLib.getServerLib().getWeeklyScore(ccn, Prefs.getAppPrefs().getAppLanguage());

                WeeklyScoreDataUpdated e = new WeeklyScoreDataUpdated(weeklyData);

                EventBus.getDefault().postSticky(e);
            }
            catch (CobraNetworkException e) {

                WeeklyScoreDataUpdated evt = new WeeklyScoreDataUpdated(null);
                evt.error = e;

                EventBus.getDefault().postSticky(evt);
            }
        });
    }

    /**
     * Sticky result of loadWeeklyScoreData; on the error path weeklyData is null and error holds
     * the exception.
     */
    public static final class WeeklyScoreDataUpdated extends AppEvent {

        public JSONObject weeklyData;

        public WeeklyScoreDataUpdated(JSONObject data) {

            this.weeklyData = data;
        }
    }

    // Monthly Mileage
    public void loadMonthlyMileageData() {

        // Same pattern as the weekly score load, for the monthly mileage of the current ccn.
        dataExecutor.execute(()->{

            JSONObject monthlyMileageData;

            try {

                monthlyMileageData = appLib.getServerLib().getMonthlyMileage(ccn, Prefs.getAppPrefs().getAppLanguage());

                MonthlyMileageDataUpdated e = new MonthlyMileageDataUpdated(monthlyMileageData);
                EventBus.getDefault().postSticky(e);
            }
            catch(CobraNetworkException e) {

                MonthlyMileageDataUpdated evt = new MonthlyMileageDataUpdated(null);
                evt.error = e;

                EventBus.getDefault().postSticky(evt);
            }
        });
    }

    /**
     * Sticky result of loadMonthlyMileageData, with a null payload on the error path.
     */
    public static final class MonthlyMileageDataUpdated extends AppEvent {

        public JSONObject monthlyMileageData;

        public MonthlyMileageDataUpdated(JSONObject data) {

            this.monthlyMileageData = data;
        }
    }


    // Monthly Scores
    public void loadMonthlyPolicyScoresData() {

        // Same pattern again, for the monthly policy scores of the current ccn.
        dataExecutor.execute(()->{

            JSONObject monthlyScoresData;

            try {

                monthlyScoresData = appLib.getServerLib().getMonthlyPolicyScores(ccn, Prefs.getAppPrefs().getAppLanguage());

                MonthlyPolicyScoresDataUpdated e = new MonthlyPolicyScoresDataUpdated(monthlyScoresData);
                EventBus.getDefault().postSticky(e);
            }
            catch(CobraNetworkException e) {

                MonthlyPolicyScoresDataUpdated evt = new MonthlyPolicyScoresDataUpdated(null);
                evt.error = e;

                EventBus.getDefault().postSticky(evt);
            }
        });
    }

    /**
     * Sticky result of loadMonthlyPolicyScoresData, with a null payload on the error path.
     */
    public static final class MonthlyPolicyScoresDataUpdated extends AppEvent {

        public JSONObject monthlyPolicyScoresData;

        public MonthlyPolicyScoresDataUpdated(JSONObject data) {

            this.monthlyPolicyScoresData = data;
        }
    }


    // Daily Mileage
    public void loadDailyMileageData(Date refDate) {

        // Requests daily mileage for the seven days ending on refDate; the event carries refDate
        // back with the data on success and failure alike.
        dataExecutor.execute(()->{

            JSONObject dailyMileageData;

            try {

                // getWeekDates runs on this pool thread; its formatter access is locked.
                String[] dates = getWeekDates(refDate);

                dailyMileageData = appLib.getServerLib().getDailyMileage(ccn, Prefs.getAppPrefs().getAppLanguage(), dates[0], dates[1]);

                DailyMileageDataUpdated e = new DailyMileageDataUpdated(dailyMileageData, refDate);
                EventBus.getDefault().postSticky(e);
            }
            catch(CobraNetworkException e) {

                DailyMileageDataUpdated evt = new DailyMileageDataUpdated(null, refDate);
                evt.error = e;

                EventBus.getDefault().postSticky(evt);
            }
        });
    }

    /**
     * refDate is the reference day the request was made for, the last day of the requested week.
     */
    public static final class DailyMileageDataUpdated extends AppEvent {

        public JSONObject dailyMileageData;
        public Date refDate;

        public DailyMileageDataUpdated(JSONObject data, Date refDate) {

            this.dailyMileageData = data;
            this.refDate = refDate;
        }
    }


    public void loadRoadTypeDayPartData(Date refDate) {

        // Requests day-part road type data for the whole calendar month containing refDate.
        dataExecutor.execute(()->{

            JSONObject roadTypeDayPartData;

            try {

                String[] dates = getMonthDates(refDate);

                roadTypeDayPartData = appLib.getServerLib().getRoadTypeDayPart(ccn, Prefs.getAppPrefs().getAppLanguage(), dates[0], dates[1]);

                RoadTypeDayPartDataUpdated e = new RoadTypeDayPartDataUpdated(roadTypeDayPartData, refDate);
                EventBus.getDefault().postSticky(e);
            }
            catch(CobraNetworkException e) {

                RoadTypeDayPartDataUpdated evt = new RoadTypeDayPartDataUpdated(null, refDate);
                evt.error = e;

                EventBus.getDefault().postSticky(evt);
            }
        });
    }


    /**
     * Sticky result of loadRoadTypeDayPartData; refDate identifies the month requested.
     */
    public static final class RoadTypeDayPartDataUpdated extends AppEvent {

        public JSONObject roadTypeDayPartData;
        public Date refDate;

        public RoadTypeDayPartDataUpdated(JSONObject data, Date refDate) {

            this.roadTypeDayPartData = data;
            this.refDate = refDate;
        }
    }



    // Road type
    public void loadRoadTypeData(Date refDate) {

        // Loads road type and day-part data for refDate's month plus road type data for the month
        // before, then posts them together in one sticky event.
        dataExecutor.execute(()->{

            JSONObject roadTypeData;
            JSONObject roadTypeDayPartData;
            JSONObject roadTypeDayPartDataPreviousMonth;

            Logger.debug("Loading roadType data with ref date:" + refDate);

            try {

                // Both ranges are whole calendar months: the one containing refDate and the one
                // before it.
                String[] dates = getMonthDates(refDate);

                GregorianCalendar gc = (GregorianCalendar) GregorianCalendar.getInstance();
                gc.setTime(refDate);
                // Stepping back one month from a 31st clamps to the last day of the shorter month,
                // which still lies in the previous month, so getMonthDates then yields that whole
                // month.
                gc.add(Calendar.MONTH, -1);

                String[] prevMonthDates = getMonthDates(gc.getTime());

                // The three requests run one after another on this thread; if any throws
                // CobraNetworkException the event carries no data at all, even from calls that had
                // already succeeded.
                roadTypeData = appLib.getServerLib().getRoadType(ccn, Prefs.getAppPrefs().getAppLanguage(), dates[0], dates[1]);

                roadTypeDayPartData = appLib.getServerLib().getRoadTypeDayPart(ccn, Prefs.getAppPrefs().getAppLanguage(), dates[0], dates[1]);

                roadTypeDayPartDataPreviousMonth = appLib.getServerLib().getRoadType(ccn, Prefs.getAppPrefs().getAppLanguage(), prevMonthDates[0], prevMonthDates[1]);

                RoadTypeDataUpdated e = new RoadTypeDataUpdated(roadTypeData, roadTypeDayPartData, refDate, roadTypeDayPartDataPreviousMonth);
                EventBus.getDefault().postSticky(e);
            }
            catch(CobraNetworkException e) {

                RoadTypeDataUpdated evt = new RoadTypeDataUpdated(null, null, refDate, null);
                evt.error = e;

                EventBus.getDefault().postSticky(evt);
            }
        });
    }

    /**
     * Sticky result of loadRoadTypeData; on the error path all three payloads are null and only
     * refDate is set.
     */
    public static final class RoadTypeDataUpdated extends AppEvent {

        public JSONObject roadTypeData;
        public JSONObject roadTypeDayPartData;
        public JSONObject roadTypeDayPartDataPreviousMonth;
        public Date refDate;

        public RoadTypeDataUpdated(JSONObject data, JSONObject dayPartData, Date refDate, JSONObject roadTypeDayPartDataPreviousMonth) {

            this.roadTypeData = data;
            this.roadTypeDayPartData = dayPartData;
            this.roadTypeDayPartDataPreviousMonth = roadTypeDayPartDataPreviousMonth;
            this.refDate = refDate;
        }
    }


    public void loadJourneyDistributionData(Date refDate) {

        // Requests the journey distribution for the whole calendar month containing refDate.
        dataExecutor.execute(()->{

            JSONObject journeyDistributionData;

            try {

                String[] dates = getMonthDates(refDate);

                journeyDistributionData = appLib.getServerLib().getJourneyDistribution(ccn, Prefs.getAppPrefs().getAppLanguage(), dates[0], dates[1]);

                JourneyDistributionDataUpdated e = new JourneyDistributionDataUpdated(journeyDistributionData, refDate);
                EventBus.getDefault().postSticky(e);
            }
            catch(CobraNetworkException e) {

                JourneyDistributionDataUpdated evt = new JourneyDistributionDataUpdated(null, refDate);
                evt.error = e;

                EventBus.getDefault().postSticky(evt);
            }
        });
    }

    /**
     * Sticky result of loadJourneyDistributionData; refDate identifies the month requested.
     */
    public static final class JourneyDistributionDataUpdated extends AppEvent {

        public JSONObject journeyDistributionData;
        public Date refDate;

        public JourneyDistributionDataUpdated(JSONObject data, Date refDate) {

            this.journeyDistributionData = data;
            this.refDate = refDate;
        }
    }


    /**
     * Written on the load thread by loadCustomerInfos and read on the main thread by
     * showBehaviours; if the request itself throws, the previous value stays.
     */
    public JSONObject customerInfos;

    /**
     * Runs on the load thread: fetches customer infos in the app language, picks the vehicle whose
     * ccn matches the selected analytic contract number, stores that ccn and the vehicle's list
     * position, then posts a sticky CustomerInfosDataUpdated. Any exception, including a missing
     * vehicles structure, ends in an error event with a null payload.
     */
    public void loadCustomerInfos() {

        try {

            // Customer Infos
            Logger.debug("DrivingBehaviour loadcustomerInfos");

            // Copied into the server library before the request, so the library holds the same
            // analytic index as the preferences when getSMICustomerInfos runs.
            appLib.getServerLib().currentAnalyticContractIndex = Prefs.getAppPrefs().getCurrentAnalyticContractIndex();

            // Assigned before the parsing below; if a later step throws, the field keeps this new
            // response even though an error event is posted, and showBehaviours still builds tabs
            // from it.
            customerInfos = appLib.getServerLib().getSMICustomerInfos(Prefs.getAppPrefs().getAppLanguage());

            JSONArray vehicles;

            // Same two response layouts as in getVehicleObjectForCurrentContract.
            if (CobraServerLibrary.getInstance().useStatAPI && !appLib.getServerLib().isDemoMode()) {

                vehicles = customerInfos.optJSONArray("vehicles");
            } else {

                vehicles = customerInfos.optJSONObject("customer").optJSONObject("vehicles").optJSONArray("vehicle");
            }

            // Unlike the static lookup, the contract comes from getCurrentContract rather than the
            // user's contract at the preferred index.
            String anCcn = getCurrentContract().getAnalyticContractNumber(Prefs.getAppPrefs().getCurrentAnalyticContractIndex());

            int vCount = vehicles.length();

            ccn = anCcn;

            for (int i = 0; i < vCount; i++) {

                // ccn starts as the selected analytic contract number and takes the vehicle's own
                // value only when one matches, and the load* methods later use that value.
                String vCcn = vehicles.optJSONObject(i).optString("ccn");

                if (vCcn.equalsIgnoreCase(anCcn)) {

                    ccn = vCcn;

                    Logger.debug("driving index set to " + i);
                    // The position is saved only on a match; with no match the earlier
                    // driving_index stays. A match at the third vehicle, for example, stores 2.
                    Prefs.getAppPrefs().setInt("driving_index", i).save();
                    // The first match wins, as in the static lookup.
                    break;
                }
            }

            Logger.debug("CustomerInfos loaded:" + customerInfos);

            CustomerInfosDataUpdated e = new CustomerInfosDataUpdated(customerInfos);
            EventBus.getDefault().postSticky(e);
        }
        catch (Exception ex) {

            Logger.error(DrivingBehaviourActivity.class.getSimpleName(), ex, "Failed to load customerInfos");

            CustomerInfosDataUpdated evt = new CustomerInfosDataUpdated(null);
            evt.error = ex;

            EventBus.getDefault().postSticky(evt);
        }
    }


    /**
     * Returns the first and last day of refDate's calendar month as dd-MM-yyyy strings, using the
     * default time zone. Any day of a 30-day month, for example, gives the 1st and the 30th of
     * that month.
     */
    public String[] getMonthDates(Date refDate) {

        String[] times = new String[2];

        GregorianCalendar gcFirst = (GregorianCalendar) GregorianCalendar.getInstance();
        gcFirst.setTime(refDate);
        gcFirst.set(Calendar.DAY_OF_MONTH, 1);

        GregorianCalendar gcLast = (GregorianCalendar) GregorianCalendar.getInstance();
        gcLast.setTime(refDate);
        gcLast.set(Calendar.DAY_OF_MONTH, 1);
        // With the day reset to 1, one month ahead is the 1st of the next month and one day back
        // is the last day of the reference month. Without the reset, a 31st before a 30-day month
        // would clamp to the 30th and give the 29th of the next month.
        gcLast.add(Calendar.MONTH, 1);
        gcLast.add(Calendar.DAY_OF_MONTH, -1);

        synchronized (sdf) {
            times[0] = sdf.format(gcFirst.getTime());
            times[1] = sdf.format(gcLast.getTime());
        }

        return times;
    }


    /**
     * Returns a seven-day range, both ends inclusive, from six days before refDate to refDate
     * itself, as dd-MM-yyyy. Calendar.add carries across month and year ends, so a reference on
     * the 3rd starts near the end of the previous month; the time of day is dropped by the format.
     */
    public String[] getWeekDates(Date refDate) {

        String[] times = new String[2];

        GregorianCalendar gcFirst = (GregorianCalendar) GregorianCalendar.getInstance();
        gcFirst.setTime(refDate);
        gcFirst.add(Calendar.DAY_OF_MONTH, -6);

        GregorianCalendar gcNow = (GregorianCalendar) GregorianCalendar.getInstance();
        gcNow.setTime(refDate);

        synchronized (sdf) {
            times[0] = sdf.format(gcFirst.getTime());
            times[1] = sdf.format(gcNow.getTime());
        }

        return times;
    }


    /**
     * Reset to false and recomputed each time a pager adapter is built; true only when the matched
     * vehicle has the TWScoreV2 key.
     */
    public boolean isTowerWatsonProfile = false;
}
