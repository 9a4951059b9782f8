/*
 * Overlay that explains the geofence screen; tapping its close icon removes it from its parent.
 * With a non-empty fence list it alternates two help messages every UPDATE_INTERVAL milliseconds
 * on a Handler bound to the constructing thread. With a null or empty list it hides the image and
 * shows a fixed empty-list message instead. The rotation pauses when the view leaves the window
 * and resumes when it is attached again, unless the view was closed.
 */
package com.tordefen.mobile.geofencemodule;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.mobile.cobraserverlibrary.models.GeoFence;

import java.util.List;

public class HelpView extends RelativeLayout {

    /**
     * Milliseconds between message changes.
     */
    public static final int UPDATE_INTERVAL=5000;

    protected ImageView close_icon;
    protected TextView help_message;
    protected ImageView help_image;

    /**
     * Holds the last message shown; the first tick moves it from 1 to 2, so message two appears
     * first.
     */
    protected int currentMessage=1;
    /**
     * Cleared when the close icon is tapped, so the runnable stops reposting itself.
     */
    protected boolean isActive=true;

    private Handler handler;
    private Runnable updater;

    public HelpView(Context context, List<GeoFence> _geoFences) {
        super(context);


        LayoutInflater inflater=LayoutInflater.from(context);
        inflater.inflate(R.layout.geofence_help,this,true);

        close_icon=(ImageView) findViewById(R.id.close_icon);
        help_message=(TextView)findViewById(R.id.help_message);
        help_image=(ImageView)findViewById(R.id.help_image);

        close_icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isActive=false;
                ((ViewGroup)getParent()).removeView(HelpView.this);
            }
        });



            if (_geoFences != null && _geoFences.size() > 0) {

                // Created only in this branch, so the window callbacks below do nothing for an
                // empty list.
                handler = new Handler();

                // alternates the two help messages until the view is closed
                updater = new Runnable() {
                    @Override
                    public void run() {
                        try {


                            String msg;
                            if (currentMessage == 1) {
                                currentMessage = 2;
                                msg = getContext().getResources().getString(R.string.geofence_help_message_two);

                            } else {
                                currentMessage = 1;
                                msg = getContext().getResources().getString(R.string.geofence_help_message_one);
                            }

                            // Exceptions raised while fetching or setting the text are swallowed,
                            // and the rotation goes on.
                            help_message.setText(msg);
                        }catch(Exception e){

                        }


                        if(isActive) {
                            handler.postDelayed(this, UPDATE_INTERVAL);
                        }
                    }
                };
                // The first change runs after 1 ms instead of a full interval.
                handler.postDelayed(updater, 1);

            }else{
                help_image.setVisibility(GONE);
                help_message.setText(context.getString(R.string.geofence_help_message_empty));
            }


    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Pending posts are removed before reposting, so attaching again never runs two rotations
        // at once.
        if (handler != null && updater != null && isActive) {
            handler.removeCallbacks(updater);
            handler.postDelayed(updater, 1);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (handler != null && updater != null) {
            handler.removeCallbacks(updater);
        }
        super.onDetachedFromWindow();
    }


}
