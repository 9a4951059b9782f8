/*
 * Help overlay for the detail screen that hides its image and alternates two detail help messages
 * every UPDATE_INTERVAL milliseconds until it is closed. The rotating runnable is posted from the
 * constructor and reposts itself while isActive holds. Closing the view or detaching it from the
 * window clears isActive, so the next tick is the last, and reattaching does not restart it.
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

public class HelpViewDetail extends RelativeLayout{

    public static final int UPDATE_INTERVAL=5000;

    protected ImageView close_icon;
    protected TextView help_message;
    protected ImageView help_image;

    protected int currentMessage=1;
    /**
     * Once false it stays false, because nothing in this class sets it back.
     */
    protected boolean isActive=true;

    public HelpViewDetail(Context context) {
        super(context);


        LayoutInflater inflater=LayoutInflater.from(context);
        inflater.inflate(R.layout.geofence_help,this,true);

        close_icon=(ImageView) findViewById(R.id.close_icon);
        help_message=(TextView)findViewById(R.id.help_message);
        help_image=(ImageView)findViewById(R.id.help_image);
        help_image.setVisibility(GONE);

        close_icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isActive=false;
                ((ViewGroup)getParent()).removeView(HelpViewDetail.this);
            }
        });


        // Local handler captured by the runnable and held by no field, so pending posts can be
        // stopped only through isActive.
        final Handler handler= new Handler();

        // alternates the two help messages until the view is closed
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                try {

             String msg;
             // The first tick moves from 1 to 2 and shows detail message one, so detail message
             // one appears first.
             if(currentMessage==1){
                 currentMessage=2;
                 msg=getContext().getResources().getString(R.string.geofence_help_detail_message_one);
             }else {
                 currentMessage = 1;
                 msg = getContext().getResources().getString(R.string.geofence_help_detail_message_two);
             }

             help_message.setText(msg);
         }catch(Exception e){

                }

                if(isActive) {
                    handler.postDelayed(this, UPDATE_INTERVAL);
                }
            }
        },1);


    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the message rotation once the view leaves the window.
        isActive=false;
        super.onDetachedFromWindow();
    }

}
