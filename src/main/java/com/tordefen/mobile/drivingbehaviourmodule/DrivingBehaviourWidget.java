/*
 * Home-screen widget that shows the driving score, or the distance driven in pay-per-use mode, for
 * the current contract. getView inflates the layout once, sets the icon, arrow and title, then
 * calls updateWidgetView. That method shows a spinner and starts a background thread, which loads
 * customer infos, picks the vehicle, derives a score string and posts it as a WidgetEvent on the
 * default EventBus. onEventMainThread receives the event on the main thread, hides the spinner and
 * writes the label. The views and the cached customerInfos are fields shared between the UI thread
 * and the worker thread.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrivingBehaviourWidget implements UIWidget {
    private ImageView iconIV, arrowTV;

    private ProgressBar progressBar;
    private TextView titleTV;
    private TextView stateTV;
    private View view;

    /**
     * Cached customer infos for all later updates: the worker thread fetches them only while this
     * is null, so once set, each refresh reuses them without another server call.
     */
    public JSONObject customerInfos;

    public DrivingBehaviourWidget() {
        // Registration with the default bus makes onEventMainThread a subscriber for every
        // WidgetEvent posted there, including events posted by other instances.
        EventBus.getDefault().register(this);
    }

    private void showProgress() {
        // The spinner takes the arrow's place. Views are only assigned in getView, so this must
        // not run before that.
        progressBar.setVisibility(View.VISIBLE);
        arrowTV.setVisibility(View.GONE);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
        arrowTV.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateWidgetView(final Context ctx) {
        // A null view means getView has not inflated the layout, so the view fields are still
        // null.
        if (view == null || ctx == null)
            return;


        final User user = CobraAppLib.getInstance(ctx).getServerLib().getUser();
        if (user == null) {
            return;
        }
        // With no user or no contracts, the method returns before showing progress, so the state
        // text is left unchanged.
        if (CobraAppLib.getInstance(ctx).getServerLib().getUser().getContracts().isEmpty()) {
            return;
        }

        // Each hideProgress call comes from the main-thread posts below, including the one made
        // when a CobraNetworkException is caught.
        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    if (customerInfos == null)
                        customerInfos = CobraAppLib.getInstance(ctx).getServerLib().getSMICustomerInfos(Prefs.getAppPrefs().getAppLanguage());
                    JSONObject car = DrivingBehaviourActivity.getVehicleObjectForCurrentContract(customerInfos);
                    if (car == null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                stateTV.setText(R.string.db_activity_no_data);
                            }
                        });



                        return;
                    }

                    String score = "";

                    JSONObject smiScoreObject = null;
                    // Three modes are chosen in order. Pay-per-use shows distance. A TWScoreV2
                    // object gives its CurrentScore. Otherwise a KPI or overall score is looked
                    // up.
                    if (CobraAppLib.getInstance(null).getAppConfig().enablePayPerUseMode) {
                        String km = " Km";
                        double kilometer = 1.0;
                        if (Prefs.getAppPrefs().getDistanceUnits().equals("Miles")) {
                            // km to miles
                            kilometer = 0.6211180124223602;
                            km = " Miles";
                        }
                        // A missing purchasedDistance defaults to -1 and rounds to -1, so the
                        // score stays empty. Any purchased value that rounds to 0 or more shows
                        // the total distance, e.g. 1234.6 km becomes "1235 Km".
                        if ((int) Math.round(car.optDouble("purchasedDistance", -1) * kilometer) >= 0)
                            score = String.valueOf((int) Math.round(car.optDouble("totDistanceKm", 0.0) * kilometer)) + km;
                    } else if (car.has("TWScoreV2")) {
                        try {
                            // The int cast truncates, so 87.9 shows as 87. If TWScoreV2 is not a
                            // JSON object, optJSONObject returns null, the call throws, and the
                            // catch shows "--".
                            score = String.valueOf((int) car.optJSONObject("TWScoreV2").optDouble("CurrentScore", 0));
                        } catch (Exception e) {
                            Logger.error("Error loading usage fragment data: %s", e);
                            score = "--";
                            Logger.error("EXC: " + e.getMessage());
                        }
                    } else {
                        if (CobraServerLibrary.getInstance().useStatAPI &&
                                !CobraServerLibrary.getInstance().isDemoMode()) {
                            if (car.has("overallScore")) {
                                smiScoreObject = car.optJSONObject("overallScore");
                            } else {
                                JSONArray kpis = car.optJSONArray("kpis");
                                if (kpis != null) {
                                    // forceHzKPI is a nullable Boolean. Null or true allows the
                                    // OVHZ KPI for users with HZ values, while false always uses
                                    // OV01.
                                    if (user.isHzValues() && (CobraServerLibrary.getInstance().forceHzKPI == null || CobraServerLibrary.getInstance().forceHzKPI)) {
                                        smiScoreObject = CobraServerLibrary.getInstance().getKpiObject(kpis, "OVHZ", null);
                                    } else {
                                        smiScoreObject = CobraServerLibrary.getInstance().getKpiObject(kpis, "OV01", null);
                                    }
                                }
                            }
                        } else {
                            smiScoreObject = car.optJSONObject("qpTotal");
                        }


                        if (smiScoreObject == null) {
                            // If the stat-API lookup or qpTotal finds nothing, the code falls back
                            // to the vehicle's overallScore.
                            smiScoreObject = car.optJSONObject("overallScore");
                        }

                        if (smiScoreObject != null) {
                            // Prefers "score", then "value", else -1. For example, {"value": 72.6}
                            // gives 72, while an object with neither key leaves the score empty.
                            int value = (int) smiScoreObject.optDouble("score", smiScoreObject.optDouble("value", -1));
                            if (value >= 0) {
                                score = String.valueOf(value);
                            }

                        } else {
                            double points = car.optDouble("currentBehaviorPoints", -1);
                            // Only positive behaviour points are shown. Zero or missing leaves the
                            // score empty.
                            if (points > 0) {
                                score = String.valueOf(Double.valueOf(points).intValue());
                            }
                        }
                    }

                    // Posted from the worker thread. EventBus calls onEventMainThread on the main
                    // thread, which touches the views.
                    EventBus.getDefault().post(new WidgetEvent(score));

                } catch (CobraNetworkException e) {
                    Logger.error("Error loading customer infos: %s", e);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            stateTV.setText(R.string.db_activity_no_data);
                        }
                    });
                }

            }
        }).start();

    }

    @SuppressWarnings("unused")
    public void onEventMainThread(WidgetEvent event) {
        hideProgress();
        if (CobraAppLib.getInstance(null).getAppConfig().enablePayPerUseMode) {

            if (event.score != null && !event.score.isEmpty()) {
                stateTV.setText( stateTV.getContext().getString(R.string.km_driven_label)+": " + event.score);
            } else {
                stateTV.setText(R.string.db_activity_no_data);
            }
        }
        else if (CobraAppLib.getInstance(null).getAppConfig().appType == 1) {
            if (!event.score.isEmpty()) {
                stateTV.setText( stateTV.getContext().getString(R.string.db_W_my_score) +": "+ event.score);
            } else {
                stateTV.setText(R.string.db_activity_no_data);
            }
        } else {
            stateTV.setText(R.string.db_activity_no_data);
        }
    }

    @Override
    public String getTitle() {
        if (CobraAppLib.getInstance(null).getAppConfig().enablePayPerUseMode) {
            return CobraAppLib.context.getString(R.string.payperuse_title);
        }
        if (CobraAppLib.getInstance(null).getAppConfig().appType == 2) {
            return CobraAppLib.context.getString(R.string.db_title_bike);
        }
        else {
            return CobraAppLib.context.getString(R.string.db_title);
        }
    }


    /**
     * Non-static inner class carrying the formatted score. The worker always passes a non-null
     * string, possibly empty.
     */
    public class WidgetEvent {
        public final String score;

        public WidgetEvent(String score) {
            this.score = score;
        }
    }

    @Override
    public View getView(Context context, int width, int height) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.behaviour_widget_layout, null);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            titleTV = (TextView) view.findViewById(R.id.title);
            stateTV = (TextView) view.findViewById(R.id.state);
            arrowTV = (ImageView) view.findViewById(R.id.arrow);
            iconIV = (ImageView) view.findViewById(R.id.icon);

            HashMap<String, Integer> icons = CobraAppLib.getInstance(context).getAppConfig().getWidgetIcon();
            // An app-configured "driving_wheel" icon overrides the default wheel drawable.
            if (icons.containsKey("driving_wheel")) {
                iconIV.setImageResource(icons.get("driving_wheel"));
            } else {
                iconIV.setImageResource(R.drawable.ic_wheel);
            }

            Typeface appFont = CobraAppLib.getInstance(null).getAppIconsFont();
            int primaryColor = CobraAppLib.getInstance(context).getAppConfig().getPrimaryColor();
            if (appFont != null) {
                TextDrawable drawable = new TextDrawable(context);
                drawable.setTextColor(primaryColor);
                drawable.setTypeface(appFont);
                // The arrow is a ">" glyph drawn in the icons font and primary color. Without that
                // font, the arrow keeps its drawable from the layout.
                drawable.setText(">");
                arrowTV.setImageDrawable(drawable);
            } else {
                Logger.debug("icons font is null!");
            }
            titleTV.setText(getTitle());

            // The first data load is triggered here, right after the views exist, which satisfies
            // the view check in updateWidgetView.
            updateWidgetView(context);
        }
        return view;
    }

    @Override
    public Point getPreferredSize() {
        return null;
    }
}
