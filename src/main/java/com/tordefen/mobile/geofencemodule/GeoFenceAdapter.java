/*
 * Backs a list of geofences with rows that each show a static map preview of the fence, its name,
 * whether it is the current fence, and its alert direction. getView inflates a row once and wires
 * the switch and click listeners to it. On every bind it builds a static-maps URL from the fence's
 * center and from a circle polyline made by gMapCircle, and loads that URL with Glide. The
 * listeners find their item at event time through the position stored in view tags. The
 * checkedFromCode flag keeps programmatic switch changes from reaching the activity.
 */
package com.tordefen.mobile.geofencemodule;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.VodafoneSwitch;
import com.tordefen.mobile.cobraserverlibrary.models.GeoFence;
import com.tordefen.mobile.shared.logger.Logger;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;

public class GeoFenceAdapter extends BaseAdapter {

    protected GeoFenceActivity geofenceActivity;
    /**
     * The fence shown as active, matched against list items by id; it may be null, and then every
     * row shows as inactive.
     */
    protected GeoFence currentGeoFence;
    protected ArrayList<GeoFence> geoFences;
    /**
     * True only while getView sets the switch state itself; the switch listener returns early
     * while it is set, so binding a row never triggers activation.
     */
    protected boolean checkedFromCode = false;


    public GeoFenceAdapter(GeoFenceActivity ga,GeoFence currentGeoFence,ArrayList<GeoFence> gfs){
        this.geofenceActivity=ga;
        this.currentGeoFence=currentGeoFence;
        this.geoFences=gfs;
    }

    /**
     * Rebinds all visible rows so that only the row whose fence has this id shows the switch on.
     */
    public void setCurrentGeoFence(GeoFence currentGeoFence) {
        this.currentGeoFence = currentGeoFence;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return geoFences.size();
    }

    public Object getItem(int position) {
        return geoFences.get(position);
    }

    public long getItemId(int position) {
        return geoFences.get(position).id;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View row;
        final GeoFence gf=(GeoFence)getItem(position);
        String imagereq;
        // Listeners are attached only when a row is first inflated; recycled rows keep them and
        // rely on the tags refreshed at each bind to find their item.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) geofenceActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.geofence_item, null);
            VodafoneSwitch syw=(VodafoneSwitch)row.findViewById(R.id.geofence_status_switch );
            syw.setOnColor(geofenceActivity.appConfig().getPrimaryColor());
            syw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(checkedFromCode)return;
                    // Reads the position from the tag of the switch's parent view, so that
                    // parent's tag must hold an Integer.
                    int index=(int)((ViewGroup)buttonView.getParent()).getTag();
                    GeoFence gfi=(GeoFence)getItem(index);

                    if(isChecked){
                        geofenceActivity.activateGeoFence(gfi);
                    } else {
                        geofenceActivity.activateGeoFence(gfi);
                    }


                }
            });
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // v is the row itself, whose tag holds the position set at the end of getView.
                    int pos=(int)v.getTag();
                    GeoFence gfi=(GeoFence)getItem(pos);
                    Intent i=new Intent(geofenceActivity,GeoFenceDetailActivity.class);
                    i.putExtra("GEOFENCE",gfi);
                    geofenceActivity.startActivity(i);
                }
            });
        } else {
            row = convertView;
        }

        ImageView mapIV = (ImageView) row.findViewById(R.id.map_image);
        ImageView typeIV = (ImageView) row.findViewById(R.id.geofence_type_icon);
        VodafoneSwitch statusTV = (VodafoneSwitch) row.findViewById(R.id.geofence_status_switch);
        // The switch's tag is refreshed on every bind along with the row's tag.
        statusTV.setTag( position );
        TextView nameTV = (TextView) row.findViewById(R.id.name);
        TextView typeTV = (TextView) row.findViewById(R.id.geofence_type_name);
        TextView statusNameTV= (TextView) row.findViewById(R.id.geofence_status_name);

        // A center of exactly 0,0 counts as unset and is replaced by the midpoint of the corners,
        // so corners 45.0/9.0 and 44.0/10.0 give 44.5/9.5; the fence object itself is modified.
        if(gf.centerLat ==0 && gf.centerLng==0) {
            gf.centerLat = (gf.nwLatitude + gf.seLatitude) / 2;
            gf.centerLng = (gf.nwLongitude + gf.seLongitude) / 2;
        }
        Logger.debug("Geofence " + gf.name + " lat->" + gf.centerLat + ", lon->" + gf.centerLng + ", " + gf.getCenterPosition());

        // the static maps service's host: the STATICMAP setting of env_prefs, else the public one
        String mapsHost=geofenceActivity.getSharedPreferences("env_prefs", Context.MODE_PRIVATE).getString("STATICMAP","https://maps.googleapis.com");
        imagereq=mapsHost+"/maps/api/staticmap?center="+gf.centerLat+","+gf.centerLng;


        // Meridian distance in meters between the north-west and south-east latitudes, both taken
        // at the north-west longitude; dividing by 2000 halves it and converts it to kilometers,
        // so a 3000 m span gives 1.5.
        double r= SphericalUtil.computeDistanceBetween(new LatLng(gf.nwLatitude,gf.nwLongitude),new LatLng(gf.seLatitude,gf.nwLongitude));
        r=r/2000;
        Logger.debug("radius computed:" + r);

        imagereq+="&size=640x420";
        // The alpha of the primary color is masked off and the color is printed as six hex digits,
        // then 33 is appended as the fill alpha; %7C is the URL-encoded pipe that separates path
        // parameters, and the stroke color has alpha 00.
        imagereq+="&path=fillcolor:"+ String.format("0x%06X", 0xffffff&geofenceActivity.appConfig().getPrimaryColor())+"33%7Ccolor:0xFFFFFF00%7Cenc:"+ gMapCircle(gf.centerLat,gf.centerLng,r);
        imagereq+="&key=" + com.tordefen.mobile.appframework.Utils.getMetaData(row.getContext(),"com.google.android.geo.API_KEY");
        // The API key is masked before the URL is logged.
        Logger.debug("req url: "+imagereq.replaceAll("&key=[^&]*", "&key=***"));
        Glide.with(mapIV.getContext()).load(imagereq).into(mapIV);

        // Line breaks are stripped so the name stays on one line.
        nameTV.setText(gf.name.replace("\n","").replace("\r",""));

        // The flag is raised before setChecked so the switch listener ignores these changes, and
        // lowered afterwards so user toggles reach the activity again.
        checkedFromCode=true;
        if(currentGeoFence!=null && gf.id==currentGeoFence.id){
            statusTV.setChecked(true);
            statusNameTV.setText(geofenceActivity.getString(R.string.geofence_active));
            statusNameTV.setTextColor(geofenceActivity.appConfig().getPrimaryColor());
        } else {
            statusTV.setChecked(false);
            statusNameTV.setText(geofenceActivity.getString(R.string.geofence_inactive));
            statusNameTV.setTextColor(geofenceActivity.getColor(R.color.grey_300));
        }
        checkedFromCode=false;

        Typeface font = CobraAppLib.getInstance( geofenceActivity ).getAppIconsFont();

        TextDrawable icon = new TextDrawable( geofenceActivity );
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        icon.setTypeface(font);
        // Any alertType other than OUTPUT or INPUT, including null, falls through to the
        // both-directions label.
        if("OUTPUT".equals(gf.alertType)) {
            icon.setText("V");
            typeTV.setText(geofenceActivity.getString(R.string.geofence_out));
        }
        else if("INPUT".equals(gf.alertType)) {
            icon.setText("Z");
            typeTV.setText(geofenceActivity.getString(R.string.geofence_in));
        }
        else{
            icon.setText("U");
            typeTV.setText(geofenceActivity.getString(R.string.geofence_both));
        }

        typeIV.setImageDrawable(icon);


        ShapeDrawable border = new ShapeDrawable();
        Paint paint = border.getPaint();
        paint.setColor(0xffe4e4e4);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        View bc=row.findViewById(R.id.item_container);
        bc.setBackgroundDrawable(border);

        // Set last so the row click listener can map the row back to its position.
        row.setTag(position);

        return row;

    }


    // funzione che genera i punti approssimati (polyline encode) del cerchio dati lat, lon ed un raggio in chilometri
    public static String gMapCircle(double cLat, double cLng,double cRad){

        // Samples the circle every 8 degrees of bearing from 0 to 360 inclusive, which gives 46
        // points whose first and last coincide. Each point is the spot reached from the center
        // along that bearing at angular distance cRad/earthRadius, found with the spherical
        // destination formula. The points are converted back to degrees and encoded with PolyUtil.
        double earthRadius = 6371.0;//km
        double degreesPerRadian = 180.0 / Math.PI;

        double radiansPerDegree = Math.PI / 180.0;
        double lat = cLat * radiansPerDegree;
        double lng = cLng * radiansPerDegree;
        double d = cRad / earthRadius;
        ArrayList<com.google.android.gms.maps.model.LatLng> binDataList = new ArrayList<com.google.android.gms.maps.model.LatLng>();

        for (int x = 0; x <= 360; x+=8) {
            double brng = radiansPerDegree * x;
            double latRadians = Math.asin(Math.sin(lat)* Math.cos(d) + Math.cos(lat)* Math.sin(d)* Math.cos(brng));
            double lngRadians = lng + Math.atan2(Math.sin(brng)* Math.sin(d)* Math.cos(lat), Math.cos(d)- Math.sin(lat)* Math.sin(latRadians));
            binDataList.add(new com.google.android.gms.maps.model.LatLng(degreesPerRadian * latRadians, degreesPerRadian * lngRadians));
        }
        return PolyUtil.encode(binDataList);
    }

}
