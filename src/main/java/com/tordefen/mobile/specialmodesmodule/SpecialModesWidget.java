/*
 * Shows a summary card of a contract's special modes: protection deactivation, garage mode and
 * transport mode. getView inflates the card once, caches it and fills the static parts: the title
 * and an arrow drawn from the app's icon font. It then calls updateWidgetView, which can also be
 * called again later to refresh the card. updateWidgetView reads the current user and contract
 * from the app library, counts the modes that are still running, and picks one of three displays:
 * none, several, or exactly one with its end time.
 */
package com.tordefen.mobile.specialmodesmodule;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringJoiner;

public class SpecialModesWidget implements UIWidget {

    /**
     * Inflated once in getView and reused on later calls. While it is null, updateWidgetView does
     * nothing.
     */
    private View view;
    private ImageView iconIV;
    private TextView titleTV;
    private TextView stateTV;
    /**
     * Despite its name this is an ImageView. It shows a TextDrawable glyph, not text.
     */
    private ImageView arrowTV;
    private TextView statesListTv;

    public SpecialModesWidget() {
    }

    @Override
    public Point getPreferredSize() {
        return null;
    }

    @Override
    public String getTitle() {
        return CobraAppLib.context.getString(R.string.spmo_widget_title);
    }

    /**
     * Inflation and lookup of the child views happen only on the first call. Later calls return
     * the same cached view and ignore the width, height and context passed in.
     */
    @Override
    public View getView(Context context, int width, int height) {
        if(view == null) {
            LayoutInflater inflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null root, the layout's own root layout_ attributes are not applied to any
            // parent. The card is sized by whatever container adds it.
            view = inflater.inflate(R.layout.specialmodes_widget_layout, null);
            iconIV = view.findViewById(R.id.icon);
            titleTV = view.findViewById(R.id.title);
            stateTV = view.findViewById(R.id.state);
            arrowTV = view.findViewById(R.id.arrow);
            statesListTv = view.findViewById(R.id.states_list);

            Typeface iconsFont = CobraAppLib.getInstance(null).getAppIconsFont();
            int uiColor = CobraAppLib.getInstance(context).getAppConfig().getPrimaryColor();
            // If the icon font is missing, the arrow stays empty and the card still works. The
            // only trace is the debug log line.
            if (iconsFont != null) {
                TextDrawable arrow = new TextDrawable(context);
                arrow.setTextColor(uiColor);
                arrow.setTypeface(iconsFont);
                arrow.setText(">");
                arrowTV.setImageDrawable(arrow);
            } else {
                Logger.debug("icons font is null!");
            }

            titleTV.setText(getTitle());

            // This runs after view has been assigned, so the null guard in updateWidgetView passes
            // and the card is filled on first display.
            updateWidgetView(context);
        }
        return view;
    }

    @Override
    public void updateWidgetView(Context context) {
        // A call made before getView, or with no context, has no effect.
        if(view == null || context == null) {
            return;
        }

        HashMap<String, Integer> iconsMap = CobraAppLib.getInstance(context).getAppConfig().getWidgetIcon();

        User user = CobraAppLib.getInstance(context).getServerLib().getUser();
        // This and the next two early returns leave whatever the card showed before untouched. No
        // user, no contracts, or no contract at the stored index do not clear it.
        if(user == null)
            return;

        if(user.getContracts().isEmpty()) {
            return;
        }

        // The index selected elsewhere in the app is read from the preferences. getContract
        // decides what happens when it is out of range.
        int contractsIndex = Prefs.getAppPrefs().getCurrentContractIndex();
        Contract contract = user.getContract(contractsIndex);
        if(contract == null)
            return;

        // A mode counts only if its flag is set, its expiry date is present and that date is still
        // in the future. A set flag with a past or null expiry is treated as inactive.
        boolean pda = contract.protectionDeactivationActive && contract.forceUnsetModeExp != null && contract.forceUnsetModeExp.after(new Date());
        boolean garageMode = contract.garageModeActive && contract.garageModeExp != null && contract.garageModeExp.after(new Date());
        boolean transportMode = contract.transportModeActive && contract.transportModeExp != null && contract.transportModeExp.after(new Date());

        int activeModes = 0;

        if(pda)
            activeModes++;

        if(garageMode)
            activeModes++;

        if(transportMode)
            activeModes++;

        // In every branch, an icon resource supplied in the app config under the named key wins
        // over the built-in drawable.
        if(activeModes == 0){
           if(iconsMap.containsKey("special_mode_standard"))
                iconIV.setImageResource(iconsMap.get("special_mode_standard"));
            else
               iconIV.setImageResource(R.drawable.ic_special_mode);
            stateTV.setText(R.string.specialmodes_noset);
            statesListTv.setVisibility(View.GONE);
        } else if(activeModes > 1){
            // For example, with garage and transport both active, the list reads the two mode
            // strings joined by two spaces, a dash and two spaces. The state line gets the count 2
            // through the format string.
            StringJoiner statesList = new StringJoiner("  -  ");
            if (pda)
                statesList.add(context.getString(R.string.sm_protection_deactivation_active));
            if (garageMode)
                statesList.add(context.getString(R.string.sm_garage_mode_active));
            if (transportMode)
                statesList.add(context.getString(R.string.sm_transport_mode_active));

            if(iconsMap.containsKey("special_mode_standard"))
                iconIV.setImageResource(iconsMap.get("special_mode_standard"));
            else
                iconIV.setImageResource(R.drawable.ic_special_mode);
            stateTV.setText(context.getString(R.string.special_mode_count_active_android, activeModes));
            statesListTv.setText(statesList.toString());
            statesListTv.setVisibility(View.VISIBLE);
        } else {
            StringJoiner statesList = new StringJoiner(" ");
            // The month name follows the app language from the preferences, not the device locale.
            // For example, 5 March at 14:30 is formatted as "05 March - 14:30" in English.
            SimpleDateFormat fmt = new SimpleDateFormat("dd MMMM - HH:mm", new Locale(Prefs.getAppPrefs().getAppLanguage()));

            // Exactly one mode is active here. The checks are only picking which one, so their
            // order does not change the result.
            if (pda) {
                if(iconsMap.containsKey("special_mode_security_off"))
                    iconIV.setImageResource(iconsMap.get("special_mode_security_off"));
                else
                    iconIV.setImageResource(R.drawable.ic_security_off);
                stateTV.setText(context.getString(R.string.sm_protection_deactivation_active));
                statesList.add(context.getString(R.string.special_modes_active_until));
                statesList.add(fmt.format(contract.forceUnsetModeExp));
            } else if (garageMode) {
                if(iconsMap.containsKey("special_mode_garage"))
                    iconIV.setImageResource(iconsMap.get("special_mode_garage"));
                else
                    iconIV.setImageResource(R.drawable.ic_garage);
                stateTV.setText(context.getString(R.string.sm_garage_mode_active));
                statesList.add(context.getString(R.string.special_modes_active_until));
                statesList.add(fmt.format(contract.garageModeExp));
            } else if (transportMode) {
                if(iconsMap.containsKey("special_mode_transporting"))
                    iconIV.setImageResource(iconsMap.get("special_mode_transporting"));
                else
                    iconIV.setImageResource(R.drawable.ic_transporting);
                stateTV.setText(context.getString(R.string.sm_transport_mode_active));
                statesList.add(context.getString(R.string.special_modes_active_until));
                statesList.add(fmt.format(contract.transportModeExp));
            }
            // The list holds the "active until" text and the formatted expiry, joined by a single
            // space.
            statesListTv.setText(statesList.toString());
            statesListTv.setVisibility(View.VISIBLE);
        }
    }
}
