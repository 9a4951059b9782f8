/*
 * Shows the security state of the user's current contract as a dashboard widget. getView inflates
 * the layout once, caches its child views and triggers the first updateWidgetView. Each update
 * shows a spinner and reloads the device status on a background thread. It then posts back to the
 * main thread to hide the spinner and pick one state: a temporary disarm with its end time, alarm
 * armed, arming or disarming, engine lock active, or nothing set. The views cached in getView are
 * shared with those main-thread callbacks.
 */
package com.tordefen.mobile.securitymodule;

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
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SecurityWidget implements UIWidget {

    private View view;
    private ProgressBar progressBar;
    private TextView stateTV;
    private TextView titleTV;
    private ImageView iconIV;
    private ImageView arrowTV;
    private TextView statesListTv;

    /**
     * A single worker thread, so repeated updates run their network loads one after another rather
     * than in parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so view changes posted from the worker run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        arrowTV.setVisibility(View.GONE);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
        arrowTV.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateWidgetView(Context context) {
        // Does nothing until getView has inflated the views, which also guarantees the view fields
        // used below are set.
        if (view == null || context == null)
            return;

        // The icon overrides are read once, on the calling thread; any key missing from the map
        // falls back to the module's own drawable.
        final HashMap<String, Integer> widgetIcon = CobraAppLib.getInstance(context).getAppConfig().getWidgetIcon();

        showProgress();

        executor.execute(() -> {

        final CobraAppLib appLib = CobraAppLib.getInstance(CobraAppLib.context);

        final User user = appLib.getServerLib().getUser();

        // Returning early here still posts hideProgress, so the progress spinner does not stay
        // showing.
        if (user == null) {
            handler.post(this::hideProgress);
            return;
        }

        // The contract is chosen by the index saved in app preferences.
        final Contract currentContract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());

        if (currentContract == null) {
            handler.post(this::hideProgress);
            return;
        }

        // A network failure is only logged; rendering still runs, using whatever status the
        // contract already holds.
        try {
            appLib.getServerLib().loadDeviceStatus(currentContract);
        } catch (CobraNetworkException e) {
            Logger.error("MCC", e, "Error");
        }

        handler.post(() -> {

            hideProgress();


            // Only an UNSET device status can show the temporary-disarm state; any other status
            // goes straight to the checks below.
            if ("UNSET".equals(currentContract.deviceStatus)) {

                // The stored expiry is keyed per contract id and read as epoch milliseconds, with
                // 0 meaning none was saved. It is used only if the contract has no expiry of its
                // own.
                long programmedRearmTime = Prefs.getAppPrefs().getLong("system_rearm_expire_time" + currentContract.contractId, 0L);

                if (currentContract.systemRearmExpireTime == null && programmedRearmTime != 0)
                    currentContract.systemRearmExpireTime = new Date(programmedRearmTime);

                // Armed unless an expiry exists and is still in the future. With an expiry at
                // 10:00, the system counts as disarmed at 09:00 and armed again at 11:00.
                currentContract.systemArmed =
                        currentContract.systemRearmExpireTime == null || currentContract.systemRearmExpireTime.before(new Date());

                // An expiry that has already passed is dropped from the contract, and the state is
                // forced to armed.
                if (currentContract.systemRearmExpireTime != null && currentContract.systemRearmExpireTime.before(new Date())) {
                    Logger.debug("Deactivate Expire Time");
                    currentContract.systemArmed = true;
                    currentContract.systemRearmExpireTime = null;
                }

                if (!currentContract.systemArmed) {

                    // Formats the expiry as day, full month name and 24-hour time in the app's
                    // language for the 'disarmed until' line.
                    String dataOra = new SimpleDateFormat("dd MMMM - HH:mm", new Locale(Prefs.getAppPrefs().getAppLanguage())).format(currentContract.systemRearmExpireTime);

                    stateTV.setText(context.getString(R.string.sec_system_disarm) + ": " + context.getString(R.string.sec_widget_active));

                    if (widgetIcon.containsKey("security_off"))
                        iconIV.setImageResource(widgetIcon.get("security_off"));
                    else
                        iconIV.setImageResource(R.drawable.ic_security_off);

                    statesListTv.setVisibility(View.VISIBLE);
                    statesListTv.setText(context.getString(R.string.sec_system_disarmed_until_android, dataOra));
                    // Returning here skips the privilege checks, so a running disarm window
                    // outranks every other state.
                    return;
                }
            }

            // States are tried in a fixed order: alarm set, arming or disarming under MOB_LOCK,
            // then engine lock under MOB_ENGINE_LOCK. The first match wins and hides the extra
            // line.
            if (currentContract.hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_LOCK)) {
                if (currentContract.isSystemArmSet()) {
                    stateTV.setText(context.getString(R.string.sec_system_armed));

                    if (widgetIcon.containsKey("security_on"))
                        iconIV.setImageResource(widgetIcon.get("security_on"));
                    else
                        iconIV.setImageResource(R.drawable.ic_security_on);

                    statesListTv.setVisibility(View.GONE);
                    return;
                } else if (currentContract.isSystemArmArming()) {
                    stateTV.setText(context.getString(R.string.sec_system_arm_arming));

                    if (widgetIcon.containsKey("security_on"))
                        iconIV.setImageResource(widgetIcon.get("security_on"));
                    else
                        iconIV.setImageResource(R.drawable.ic_security_on);

                    statesListTv.setVisibility(View.GONE);
                    return;
                } else if (currentContract.isSystemArmDisarming()) {
                    stateTV.setText(context.getString(R.string.sec_system_arm_disarming));

                    if (widgetIcon.containsKey("security_protection"))
                        iconIV.setImageResource(widgetIcon.get("security_protection"));
                    else
                        iconIV.setImageResource(R.drawable.ic_protection);

                    statesListTv.setVisibility(View.GONE);
                    return;
                }
            }

            // Reached when the contract lacks MOB_LOCK or its alarm is in none of those three
            // states.
            if (currentContract.hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_ENGINE_LOCK)) {
                if (currentContract.engineLockActive) {
                    stateTV.setText(context.getString(R.string.sec_widget_inibit) + ": " + context.getString(R.string.sec_widget_active));

                    if (widgetIcon.containsKey("security_engine_lock"))
                        iconIV.setImageResource(widgetIcon.get("security_engine_lock"));
                    else
                        iconIV.setImageResource(R.drawable.ic_engine_lock);

                    statesListTv.setVisibility(View.GONE);
                    return;
                }
            }

            // Fallback when no state above matched.
            stateTV.setText(context.getString(R.string.sec_widget_no_set));

            if (widgetIcon.containsKey("security_protection"))
                iconIV.setImageResource(widgetIcon.get("security_protection"));
            else
                iconIV.setImageResource(R.drawable.ic_protection);

            statesListTv.setVisibility(View.GONE);

        });
        });

    }

    @Override
    public Point getPreferredSize() {
        return null;
    }

    @Override
    public String getTitle() {
        // Uses the framework's static context, so it does not depend on the context passed to
        // getView.
        return CobraAppLib.context.getString(R.string.sec_widget_title);
    }

    @Override
    public View getView(Context context, int minWidth, int minHeight) {
        // The view is inflated once and reused; later calls return the cached view without
        // refreshing it.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the host attaches it.
            view = inflater.inflate(R.layout.security_widget_layout, null);

            progressBar = view.findViewById(R.id.progressBar);
            iconIV = view.findViewById(R.id.icon);
            titleTV = view.findViewById(R.id.title);
            stateTV = view.findViewById(R.id.state);
            arrowTV = view.findViewById(R.id.arrow);
            statesListTv = view.findViewById(R.id.states_list);

            // The arrow is drawn as the '>' glyph of the icon font in the primary colour; without
            // the font, the arrow view keeps whatever image the layout gives it.
            Typeface iconsFont = CobraAppLib.getInstance(null).getAppIconsFont();
            int primaryColor = CobraAppLib.getInstance(context).getAppConfig().getPrimaryColor();
            if (iconsFont != null) {

                TextDrawable arrowIcon = new TextDrawable(context);
                arrowIcon.setTextColor(primaryColor);
                arrowIcon.setTypeface(iconsFont);
                arrowIcon.setText(">");

                arrowTV.setImageDrawable(arrowIcon);
            } else {
                Logger.debug("icons font is null!");
            }

            titleTV.setText(getTitle());
            // Starts the first status load as soon as the views exist.
            updateWidgetView(context);
        }
        return view;
    }
}
