/*
 * Shows a widget view that summarizes the device's active geofence. getView inflates and caches
 * the layout on its first call and starts a load; later calls return the same view. The load runs
 * in an AsyncTask that fetches the current contract's configurations and builds a GeoFence from
 * the first usable one. It stores that fence on the contract and writes its name and alert
 * direction into the state text. The progress bar and arrow swap visibility around the load.
 */
package com.tordefen.mobile.geofencemodule;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.models.Configuration;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.GeoFence;
import com.tordefen.mobile.cobraserverlibrary.models.Property;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;

import java.util.HashMap;
import java.util.List;

public class GeoFenceWidget implements UIWidget {


    /**
     * Created once in getView; updateWidgetView treats a non-null value as proof that all the
     * child views exist.
     */
    private View view;
    private ProgressBar progressBar;
    private TextView titleTV;
    private TextView stateTV;
    private ImageView arrowTV;
    private ImageView iconIV;


    private void showProgress(){
        progressBar.setVisibility(View.VISIBLE);
        arrowTV.setVisibility(View.GONE);
    }
    private void hideProgress(){
        progressBar.setVisibility(View.GONE);
        arrowTV.setVisibility(View.VISIBLE);
    }

    public void updateWidgetView(Context ctx) {
        // Skips the load until getView has built the views, because the task writes into them.
        if(view==null || ctx==null)return;

        new LoadGeoFence().execute();
    }

    protected class LoadGeoFence extends AsyncTask<Void,Void,GeoFence>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected GeoFence doInBackground(Void... voids) {
            // Runs off the main thread; a missing user, contract or configuration list ends in
            // null, which shows the no-active-geofence text.
            CobraAppLib cblib=CobraAppLib.getInstance( CobraAppLib.context );
            User u=cblib.getServerLib().getUser();
            if( u==null )return null;
            Contract c=u.getContract( Prefs.getAppPrefs().getCurrentContractIndex() );
            if(c==null)return null;
            try {
                List<Configuration> els = cblib.getServerLib().loadConfigurations(c.deviceId);
                if(els==null)return null;
                // The contract's fence state is cleared before the scan, so it stays cleared when
                // no configuration qualifies.
                c.currentGeoFence=null;
                c.geofenceActive=false;
                for( Configuration co : els ){

                   // Only configurations that are activated or selected and that carry a
                   // first-corner latitude are used; the first such one wins and the loop returns
                   // at once.
                   Property fp=  co.propertyList.getProperty("C_ZONE1_LAT_1");
                   if( !co.isActivated && !co.isSelected )continue;

                   if( fp != null ){
                        GeoFence gf = new GeoFence();
                        gf.nwLatitude = fp.getDoubleValue();
                        // The other corner and type properties are read without null checks, so a
                        // configuration that has the first latitude must also carry all of them.
                        gf.nwLongitude = co.propertyList.getProperty("C_ZONE1_LON_1").getDoubleValue();

                        gf.seLatitude = co.propertyList.getProperty("C_ZONE1_LAT_2").getDoubleValue();
                        gf.seLongitude = co.propertyList.getProperty("C_ZONE1_LON_2").getDoubleValue();
                        gf.name=co.label;
                        gf.id=co.id;
                        gf.selected=co.isActivated||co.isSelected;
                        gf.updateDate=(co.updateDate==null)?co.creationDate:co.updateDate;

                        gf.alertType= co.propertyList.getProperty("C_ZONE1_TYPE").value;

                        gf.centerLat=(gf.nwLatitude+gf.seLatitude)/2;
                        gf.centerLng=(gf.nwLongitude+gf.seLongitude)/2;
                        gf.mapZoomLevel=0;

                        float[] result=new float[1];
                        // East-west distance in meters along the north-west latitude between the
                        // two longitudes; half of it becomes the radius, so a 2000 m span gives
                        // 1000.
                        Location.distanceBetween(gf.nwLatitude,gf.nwLongitude,gf.nwLatitude,gf.seLongitude,result);
                        gf.radius=result[0]/2;
                        Logger.debug("current geofence:" + gf);

                        c.currentGeoFence=gf;
                        c.geofenceActive=true;
                        return gf;
                    }
                }
                return null;
            } catch ( CobraNetworkException e) {
                Logger.error("MCC", e, "Error");
                return null;
            }
        }

        @Override
        protected void onPostExecute(GeoFence geoFence) {
            hideProgress();
            // The direction string is set first and then read back, so the final text is the fence
            // name, a dash, and that direction.
            if(geoFence!=null) {
                if("INPUT".equals(geoFence.alertType)) {
                    stateTV.setText(R.string.geofence_in);
                } else if("OUTPUT".equals(geoFence.alertType)) {

                    stateTV.setText(R.string.geofence_out);
                } else {

                    stateTV.setText(R.string.geofence_both);
                }

                stateTV.setText(geoFence.name + " - " + stateTV.getText());
            } else {
                stateTV.setText(R.string.no_geofence_active);
            }
        }
    }

    public String getTitle() {
        return CobraAppLib.context.getString(R.string.geofence_title_activity_geofence);
    }

    public View getView(Context ctx,int w,int h) {
        // Later calls return the cached view without reloading.
        if(view==null ){

            LayoutInflater inflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view= inflater.inflate(R.layout.geofence_widget_layout, null);
            progressBar=(ProgressBar) view.findViewById(R.id.progressBar);
            titleTV=(TextView) view.findViewById(R.id.title);
            stateTV=(TextView) view.findViewById(R.id.state);
            arrowTV=(ImageView)view.findViewById(R.id.arrow);
            iconIV=(ImageView) view.findViewById(R.id.icon);
            AppConfiguration appConfig = CobraAppLib.getInstance( ctx ).getAppConfig();
            HashMap<String, Integer> icons = appConfig.getWidgetIcon();
            // An icon configured under the key geofence overrides the module's default drawable.
            if( icons.containsKey( "geofence" )) {
                int id = icons.get("geofence");
                iconIV.setImageResource(id);
            } else
                iconIV.setImageResource(R.drawable.ic_geofence);

            Typeface font = CobraAppLib.getInstance(null).getAppIconsFont();
            int color=appConfig.getPrimaryColor();
            // Without the icon font, the arrow keeps whatever image the layout gives it.
            if(font!=null) {

                TextDrawable icon = new TextDrawable(ctx);
                icon.setTextColor(color);
                icon.setTypeface(font);
                icon.setText(">");
                arrowTV.setImageDrawable(icon);
            }else{
                Logger.debug("icons font is null!");
            }
            titleTV.setText(getTitle());
            // Starts the first load now that view is set.
            updateWidgetView(ctx);
        }
        return view;
    }

    @Override
    public Point getPreferredSize() {
        return null;
    }


}
