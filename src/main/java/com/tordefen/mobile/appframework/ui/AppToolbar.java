/*
 * Custom toolbar view that inflates its own layout, styles it with the app fonts and installs its
 * inner Toolbar as the hosting activity's support action bar. init must run first: until it does,
 * every view field is null and the other methods would throw. After that, callers set the title,
 * reveal an optional vehicle info panel with a reload button, show an end action button with a
 * tooltip, and attach click listeners through the button getters.
 */
package com.tordefen.mobile.appframework.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.R;

public class AppToolbar extends FrameLayout {
    ConstraintLayout root;
    ConstraintLayout vehicleInfoContainer;
    TextView vehicleModelTV;
    TextView vehiclePlateTV;
    TextView lastUpdateTV;
    TextView titleTV;
    Button backButton;
    Button actionButton;
    Button reloadButton;
    Toolbar toolbar;
    public AppToolbar(Context context) {
        super(context);
    }

    public AppToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AppToolbar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }



    /**
     * Inflating with this as the root attaches the layout directly, and the lookups below depend
     * on the ids in that layout. The three buttons get the icon font and the configured icon size,
     * so their text is drawn as glyphs.
     */
    public void init(CobraBaseActivity parentActivity){
        LayoutInflater.from(getContext()).inflate(R.layout.apptoolbar,this);

        root=findViewById(R.id.root);
        toolbar=findViewById(R.id.base_toolbar);
        backButton=findViewById(R.id.back);
        titleTV=findViewById(R.id.title);
        actionButton=findViewById(R.id.end_action);
        vehicleInfoContainer=findViewById(R.id.info_container);
        vehicleModelTV=findViewById(R.id.vehicle_model);
        vehiclePlateTV=findViewById(R.id.vehicle_plate);
        lastUpdateTV=findViewById(R.id.last_update);
        reloadButton=findViewById(R.id.reload);

        CobraAppLib.getInstance(getContext()).applyAppFontToViewGroup(root);
        backButton.setTypeface(CobraAppLib.getInstance(getContext()).getAppIconsFont());
        actionButton.setTypeface(CobraAppLib.getInstance(getContext()).getAppIconsFont());
        reloadButton.setTypeface(CobraAppLib.getInstance(getContext()).getAppIconsFont());
        backButton.setTextSize(CobraAppLib.getInstance(getContext()).getAppConfig().getIconSize());
        actionButton.setTextSize(CobraAppLib.getInstance(getContext()).getAppConfig().getIconSize());
        reloadButton.setTextSize(CobraAppLib.getInstance(getContext()).getAppConfig().getIconSize());

        // OR-ing the light status bar flag into the current flags keeps whatever visibility flags
        // the activity already set, such as the fullscreen layout flags from
        // CobraBaseActivity.onCreate.
        int uiOptions=parentActivity.getWindow().getDecorView().getSystemUiVisibility();
        uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        parentActivity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        // The home button and the built-in title are turned off so only the custom back button and
        // titleTV show; the back button simply finishes the activity.
        parentActivity.setSupportActionBar(toolbar);
        parentActivity.getSupportActionBar().setDisplayShowHomeEnabled(false); // disable the button
        parentActivity.getSupportActionBar().setTitle(null); // remove the title

        backButton.setOnClickListener((view)->{
            parentActivity.finish();
        });
    }

    public void showInfoPanel(String model,String plate,String lastUpdate){
        showInfoPanel(model,plate,lastUpdate,false);
    }

    /**
     * The reload button is shown only when allowReload is true and is otherwise GONE, so it takes
     * no space; the three-argument overload passes false.
     */
    public void showInfoPanel(String model,String plate,String lastUpdate,boolean allowReload){
        vehicleInfoContainer.setVisibility(VISIBLE);
        vehicleModelTV.setText(model);
        vehiclePlateTV.setText(plate);
        lastUpdateTV.setText(lastUpdate);
        reloadButton.setVisibility(allowReload?VISIBLE:GONE);
    }

    public void setTitle(String title){
        titleTV.setText(title);
    }

    public void setLastUpdate(String lastUpdate){
        lastUpdateTV.setText(lastUpdate);
    }

    public void showActionButton(){
        actionButton.setVisibility(VISIBLE);
    }

    public void showActionButton(String tip){
        showActionButton();
        TooltipCompat.setTooltipText( actionButton, tip );
    }

    public Button getActionButton() {
        return actionButton;
    }

    public Button getBackButton() {
        return backButton;
    }

    public Button getReloadButton() {
        return reloadButton;
    }
}
