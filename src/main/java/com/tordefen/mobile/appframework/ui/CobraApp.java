/*
 * Application subclass that wires fonts, the event bus and Firebase push into the app and
 * relaunches the UI when a theft is reported. A TheftEvent posted by an activity or fragment
 * arrives here on a background thread. There contracts are reloaded from the server before
 * restartApp hops to the main thread and opens SplashActivity if the current contract is flagged
 * as under theft. initFirebase forwards tokens and pushes to the subclass only when it implements
 * FirebaseListener.
 */
package com.tordefen.mobile.appframework.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.events.TheftEvent;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;
import com.drivemode.android.typeface.TypefaceHelper;
import com.google.firebase.FirebaseApp;
import com.joxad.easygcm.EasyFirebase;
import com.joxad.easygcm.listener.IPushListener;
import com.joxad.easygcm.listener.ITokenListener;
import com.joxad.easygcm.model.Push;

import de.greenrobot.event.EventBus;

public class CobraApp extends MultiDexApplication {
    public CobraAppLib appLib;
    public AppConfiguration appConfig(){
        return appLib.getAppConfig();
    }

    public CobraApp(){
        appLib=CobraAppLib.getInstance(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        TypefaceHelper.initialize(this);
        // Registering here is what makes onEventBackgroundThread receive TheftEvent posts;
        // greenrobot EventBus calls a method with that name on a background thread.
        EventBus.getDefault().register(this);
    }

    /**
     * The contract reload is a network call, hence the background thread; if it throws
     * CobraNetworkException the restart is skipped entirely.
     */
    public void onEventBackgroundThread(TheftEvent event){
        try {
            CobraAppLib.getInstance(this).getServerLib().loadUserContracts(true, true);
            restartApp("appInstance:"+event.getSource(),"theft event:"+event.error);
        }catch(CobraNetworkException e){}
    }

    /**
     * The theft check runs in a Runnable on the main looper and reads the user and the saved
     * contract index only at that moment; both arguments are used only for the log line.
     */
    public void restartApp(String fromInstance,String cause){
        Logger.debug("application restart app from "+fromInstance+", cause:"+cause);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                User user=appLib.getServerLib().getUser();
                Contract contract=null;
                if(user!=null){
                    contract=user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
                }

                if(contract!=null && contract.isUnderTheft){
                    Logger.debug("Received theft alert, restart app");
                    Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // NEW_TASK is required because the activity is started from the application
                    // context rather than from an activity; CLEAR_TOP drops activities above an
                    // existing SplashActivity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        };
        mainHandler.post(myRunnable);

    }

    @Override
    public void onTerminate() {
        TypefaceHelper.destroy();
        super.onTerminate();
    }

    public void initFirebase(String senderId,String channelId){
        try {
            FirebaseApp.initializeApp(this);
            new EasyFirebase.Builder()
                    .context(this)
                    .senderId(senderId)
                    .enableLog(true)
                    .build();
            // Notification channels exist only from API 26; channelId serves as both the channel
            // id and its visible name.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManager mNotifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel =
                        new NotificationChannel(channelId, channelId,
                                NotificationManager.IMPORTANCE_DEFAULT);
                mNotifyManager.createNotificationChannel(channel);
            }
        }catch (Exception e){
            Logger.error("FireBaseInitError",e);
        }

        // These listeners are set even when the initialization above failed and was logged.
        EasyFirebase.setTokenListener(new ITokenListener() {
            @Override
            public void onReceived(String s) {
                Log.d("GCM","Received token: "+s);
                if(CobraApp.this instanceof FirebaseListener){
                    ((FirebaseListener)CobraApp.this).sendRegistrationIdToBackend(s);
                }
            }
        });

        EasyFirebase.setPushListener(new IPushListener() {
            @Override
            public void onReceive(Push push) {
                Log.d("GCM","Received push message:"+push);
                if(CobraApp.this instanceof FirebaseListener){
                    ((FirebaseListener)CobraApp.this).onMessage(push.getFrom(),push.getData());
                }
            }
        });
    }
}
