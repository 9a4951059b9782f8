/*
 * Tests the driving-behaviour screen under Robolectric. Each tab test logs in, chooses a contract
 * index and whether the bar-and-points flag is on, opens the screen from its menu entry and moves
 * the pager to one tab found by its localized title. It then polls that tab's views until the data
 * arrives. The shared view field holds the root of the tab opened last, and text, chart and loaded
 * all read from it, so they only work after tab has run. The last test builds the module's
 * dashboard widget directly and needs no tab. tearDown calls the statically imported closeAll
 * after every test.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import static com.tordefen.mobile.tripreportmodule.ScreenTestSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.ChartData;
import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.svr.AppTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Each tab of driving behaviour, opened from its menu item as the configuration and the contract allow, and the widget. */
@RunWith(RobolectricTestRunner.class)
public class DrivingBehaviourTest {

    /**
     * Root view of the fragment picked by the latest tab call. It is null until tab runs, so the
     * text, chart and loaded helpers fail if called before it.
     */
    private View view;

    @After
    public void tearDown() {
        closeAll();
    }

    /** Logs in (contract index, bar-and-points configuration), opens the screen and shows the tab; its view goes to {@link #view}. */
    private Fragment tab(String user, String password, int contract, boolean barilotto, int title) throws Exception {
        logIn(user, password);
        // Saved after logging in and before the screen opens, so the screen loads the chosen
        // contract; usageOfPinContract passes 1 to reach the second contract.
        Prefs.getAppPrefs().setCurrrentContractIndex(contract).save();
        // Set on the live app configuration before the screen opens; the weekly-score and
        // rewarding-points tests pass true to reach their tabs.
        CobraAppLib.getInstance(null).getAppConfig().showBarilotto = barilotto;
        DrivingBehaviourActivity screen = openFromMenu("DrivingBehaviourModule");
        ViewPager pager = screen.findViewById(R.id.pager);
        // The pager may not have its adapter right after the screen opens, so this polls until it
        // does instead of reading it at once.
        waitFor("tabs", () -> pager.getAdapter() != null);
        FragmentPagerAdapter tabs = (FragmentPagerAdapter) pager.getAdapter();
        // Collects every page title so that a missing tab fails with the titles that are actually
        // present in the message.
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getCount(); i++) titles.add(tabs.getPageTitle(i));
        int index = titles.indexOf(screen.getString(title));
        assertTrue(screen.getString(title) + " not in " + titles, index >= 0);
        pager.setCurrentItem(index);
        // Idles after switching pages so the chosen page is attached and its view exists before
        // getView is read.
        AppTestSupport.idle();
        Fragment f = tabs.getItem(index);
        view = f.getView();
        return f;
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private ChartData<?> chart(int id) {
        return ((Chart<?>) view.findViewById(id)).getData();
    }

    /**
     * A chart counts as loaded only when it has data and the loading circle is GONE. A chart that
     * still shows its previous data while a reload runs therefore does not count.
     */
    private boolean loaded(int chart) {
        return chart(chart) != null && view.findViewById(R.id.loadingCircle).getVisibility() == View.GONE;
    }

    @Test
    public void overallScoreRingAndKpiRows() throws Exception {
        tab("user", "Passw0rd!", 0, false, R.string.driving_overall_score_title);
        // The score text must be a whole number out of 100, such as "73/100".
        waitFor("overall score", () -> text(R.id.score_value).matches("\\d+/100"));
        assertTrue(((UsageView) view.findViewById(R.id.score_graph)).getValue1() > 0);
        ViewGroup kpis = view.findViewById(R.id.kpi_container);
        assertEquals(3, kpis.getChildCount());   // the overall score itself is the ring
        assertTrue(((DotsView) kpis.getChildAt(0).findViewById(R.id.kpi_dots)).getScore() > 0);
        assertFalse(((TextView) kpis.getChildAt(0).findViewById(R.id.kpi_rating)).getText().toString().contains("_"));
    }

    @Test
    public void averageScoreOfTowerWatsonContract() throws Exception {
        tab("demo", "demo", 0, false, R.string.driving_average_score_title);
        waitFor("average score", () -> !text(R.id.bh_average_txtCurrentScore).isEmpty() && chart(R.id.averageScoreWeeklyGraph) != null);
        assertTrue(text(R.id.bh_average_txtAverageScore).matches("\\d+"));
        assertFalse(text(R.id.bh_average_tip1).isEmpty());
        assertTrue(chart(R.id.averageScoreWeeklyGraph).getYValCount() > 0);
    }

    @Test
    public void dailyDistanceBySevenDaysAndPickedDate() throws Exception {
        tab("user", "Passw0rd!", 0, false, R.string.driving_daily_distance_title);
        waitFor("daily distance", () -> loaded(R.id.dailyDistanceGraph));
        ChartData<?> week = chart(R.id.dailyDistanceGraph);
        // One x value per day of the seven-day window.
        assertEquals(7, week.getXValCount());
        assertEquals(3, week.getDataSetCount());   // morning, afternoon, night stacked
        assertTrue(week.getDataSetByIndex(0).getYValueSum() > 0);   // trip 101, yesterday 07:40
        assertTrue(text(R.id.txtDailyValue1).endsWith(" Km"));

        // the seven days up to two days ago: trip 102 in the evening, no morning trip
        Calendar day = Calendar.getInstance();
        // Two days before today is the end of the week to pick. The picks below turn it into
        // spinner positions. For example, on 3 March 2024 the day is 1 March: year position 2024 -
        // 2015 = 9, month position 2 (Calendar.MONTH counts from 0) and day position 0.
        day.add(Calendar.DATE, -2);
        ((Spinner) view.findViewById(R.id.yearSpinner)).setSelection(day.get(Calendar.YEAR) - 2015);
        // Idles after each spinner change so that change is handled before the next spinner is
        // touched.
        AppTestSupport.idle();
        ((Spinner) view.findViewById(R.id.monthSpinner)).setSelection(day.get(Calendar.MONTH));
        AppTestSupport.idle();
        ((Spinner) view.findViewById(R.id.daySpinner)).setSelection(day.get(Calendar.DAY_OF_MONTH) - 1);
        AppTestSupport.idle();
        view.findViewById(R.id.btChangeDate).performClick();
        // Needs a new ChartData instance as well as loaded. Otherwise the old week's data, still
        // on screen, would satisfy the wait at once.
        waitFor("picked week", () -> chart(R.id.dailyDistanceGraph) != week && loaded(R.id.dailyDistanceGraph));
        // Compares with a 0.001 tolerance because the sums are floats. The first data set holds no
        // morning distance in the picked week.
        assertEquals(0f, chart(R.id.dailyDistanceGraph).getDataSetByIndex(0).getYValueSum(), 0.001f);
        assertTrue(chart(R.id.dailyDistanceGraph).getDataSetByIndex(1).getYValueSum() > 0);
    }

    @Test
    public void monthlyDistance() throws Exception {
        tab("user", "Passw0rd!", 0, false, R.string.driving_monthly_distance_title);
        waitFor("monthly distance", () -> loaded(R.id.monthlyDistanceGraph));
        float km = 0;
        // Adds up the first three data sets of the monthly chart.
        for (int i = 0; i < 3; i++) km += chart(R.id.monthlyDistanceGraph).getDataSetByIndex(i).getYValueSum();
        assertTrue(km > 50);   // the contract's trips of the last twelve months
        assertTrue(text(R.id.txtDailyValue2).endsWith(" Km"));
    }

    @Test
    public void monthlyScore() throws Exception {
        tab("user", "Passw0rd!", 0, false, R.string.driving_monthly_score_title);
        waitFor("monthly score", () -> ((ViewGroup) view.findViewById(R.id.monthsDataContainer)).getChildCount() > 0);
        View month = ((ViewGroup) view.findViewById(R.id.monthsDataContainer)).getChildAt(0);
        assertTrue(((TextView) month.findViewById(R.id.txtMonthValue)).getText().toString().matches("\\d+"));
        assertTrue(chart(R.id.monthlyScoreGraph).getYValCount() > 1);
    }

    @Test
    public void weeklyScoreWithRewardingConfiguration() throws Exception {
        tab("user", "Passw0rd!", 0, true, R.string.db_weekly_score_q);
        waitFor("weekly score", () -> ((ViewGroup) view.findViewById(R.id.monthsDataContainer)).getChildCount() > 0);
        assertTrue(chart(R.id.monthlyScoreGraph).getYValCount() > 1);
    }

    @Test
    public void journeyLengthBarsAndTable() throws Exception {
        tab("user", "Passw0rd!", 0, false, R.string.driving_journey_length_title);
        waitFor("journey length", () -> loaded(R.id.journeyLengthGraph));
        // Five x values, one per length class, matching the five percentage fields checked below.
        assertEquals(5, chart(R.id.journeyLengthGraph).getXValCount());
        float share = chart(R.id.journeyLengthGraph).getDataSetByIndex(0).getYValueSum();
        // Shares add up to 100, within 0.5 for rounding, or to 0 when the month has no trips.
        assertTrue(share == 0 || Math.abs(share - 100) < 0.5);   // shares of the month's trips
        for (int id : new int[] {R.id.under1kmPercentage, R.id.to8kmPercentage, R.id.to16kmPercentage, R.id.to80kmPercentage, R.id.over80kmCommunity})
            assertTrue(text(id).matches("\\d+[.,]\\d%"));
        assertEquals("< 1 km", text(R.id.under1kmTitle));
    }

    @Test
    public void roadTypePieAndTable() throws Exception {
        tab("user", "Passw0rd!", 0, false, R.string.driving_road_type_title);
        waitFor("road type", () -> text(R.id.txtUrbanComm).endsWith("%"));
        double you = 0;
        for (int id : new int[] {R.id.txtUrbanUsage, R.id.txtExtraUrbanUsage, R.id.txtMotorwayUsage})
            you += Double.parseDouble(text(id).replace(" %", "").replace(',', '.'));
        // Allows 0.5 for rounding: three shares of 33.3 add up to 99.9.
        assertTrue(you == 0 || Math.abs(you - 100) < 0.5);
        assertEquals(View.VISIBLE, view.findViewById(R.id.roadTypeDataContainer).getVisibility());
    }

    @Test
    public void usageOfPinContract() throws Exception {
        tab("user", "Passw0rd!", 1, false, R.string.driving_usage_title);
        waitFor("usage", () -> !text(R.id.lbPercSP).isEmpty());
        assertEquals("100", text(R.id.lbPercSP));   // all of the distance with GPS
        assertTrue(((UsageView) view.findViewById(R.id.usageView)).getValue2() > 0);
    }

    @Test
    public void rewardingPoints() throws Exception {
        tab("user", "Passw0rd!", 0, true, R.string.db_title_rewarding_points);
        waitFor("points", () -> !text(R.id.txtRewardingPoints).isEmpty());
        assertTrue(text(R.id.txtRewardingPoints).matches("\\d+"));
        // With points present, the view that reports no points stays hidden.
        assertEquals(View.GONE, view.findViewById(R.id.txtNoQuixaPoints).getVisibility());
    }

    @Test
    public void dashboardWidgetShowsCurrentScore() throws Exception {
        logIn("user", "Passw0rd!");
        // Builds the widget view straight from a new module instance, with the application
        // context, without opening any screen.
        View widget = new DrivingBehaviourModule().getWidget().getView(RuntimeEnvironment.getApplication(), 0, 0);
        TextView state = widget.findViewById(R.id.state);
        waitFor("score", () -> state.getText().length() > 0);
        // The state text is the label followed by a number, such as "My score: 82".
        assertTrue(state.getText().toString().matches("My score: \\d+"));
    }
}
