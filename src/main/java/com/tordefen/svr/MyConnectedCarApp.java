/*
 * Sets up the application when its process starts and handles incoming push messages. configureApp
 * runs right after the base onCreate and initialises logging. It then fills an AppConfiguration
 * with images, colours and module names and hands it to appLib. After that it configures the
 * server library with two named base URLs, prepares the OBD libraries, and starts push
 * registration with the sender ID stored in the server library. onMessage forwards pushes without
 * evt_msg as an OBD wake-up broadcast or drops them; the rest raise a notification, may reload
 * user contracts, and post a ModuleDataUpdatedEvent on the default EventBus.
 */
package com.tordefen.svr;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.events.ModuleDataUpdatedEvent;
import com.tordefen.mobile.appframework.ui.CobraApp;
import com.tordefen.mobile.appframework.ui.FirebaseListener;
import com.tordefen.mobile.appframework.ui.SplashActivity;
import com.tordefen.mobile.cobraobdlibrary.CobraOBDLibrary;
import com.tordefen.mobile.cobraobdserverlibrary.CobraOBDServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.shared.logger.Logger;
import com.tordefen.mobile.shared.logger.LoggerImpl;
import com.github.snowdream.android.util.Log;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MyConnectedCarApp extends CobraApp implements FirebaseListener {
    /**
     * Arrays.asList gives a fixed-size list: entries can be replaced, but add or remove throws
     * UnsupportedOperationException.
     */
    public static List<String> supportedLanguages = Arrays.asList("en", "zh", "ms", "it", "de", "fr", "cs", "nl", "pl", "es", "sv");

    @Override
    public void onCreate() {
        // Base setup runs first because configureApp works through inherited members such as
        // appLib.
        super.onCreate();

        configureApp();
    }

    void configureApp() {
        // Log files go to a logs folder inside the app's private files directory.
        String logsDirectory = getFilesDir().getAbsolutePath() + "/logs";
        Logger.init(new LoggerImpl(this, "https://reports.example/mcc/reportnew.php", false, logsDirectory, null, ".log", 750000));
        Logger.setLogLevel(0);
        Logger.serverUrl = ("https://reports.example/mcc/reportnew.php");
        Logger.info("App Started!");
        System.out.println("Log file:" + Log.getPath());

        AppConfiguration config = new AppConfiguration();

        Bitmap bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sfondonew);
        Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.vodafone_logo);
        config.setPageBackgroundImage(bgBitmap);
        config.setAppLogo(logoBitmap);
        config.setAppLogoPrimary(BitmapFactory.decodeResource(getResources(), R.drawable.logo_vodafone));
        config.setMap(BitmapFactory.decodeResource(getResources(), R.drawable.map));
        config.setAppLogoIcon(BitmapFactory.decodeResource(getResources(), R.drawable.iconlogo));
        config.setAppLogoIconAccent(BitmapFactory.decodeResource(getResources(), R.drawable.logo_tablet));
        config.setPrimaryColor(0xFFE60000);                 // red
        config.setPrimaryColorGradient(0xFF820000);
        config.setPrimaryColorDark(0xFFD0021B);
        config.setPrimaryColorBase(0xFFFFCDD2);
        config.setAccentColor(0xFFE60000);

        config.setAccentColorDark(0xFF4A4D4E);
        config.setAccentColorBase(0xFFCFD8DC);

        config.setPrimaryTextColor(0xFFFFFFFF);             // white
        config.setAccentTextColor(0xFFFFFFFF);              // white
        // Copies the primary colour already set above, so this line must stay after
        // setPrimaryColor.
        config.setFabColor(config.getPrimaryColor());
        config.setDefaultTextColor(0xFF191A1A);
        config.setAltTextColor(0x8A000000);
        config.setDefaultBgColor(0xFFFFFFFF);
        config.setRippleSpeed(25);
        config.setBarilottoBaseColor(0xFF00B0CA);
        config.setBarilottoLevel1Color(0xFFFECB00);
        config.setBarilottoLevel2Color(0xFFA8B400);

        // Modules are enabled by name string, so a misspelt name is not caught by the compiler.
        config.getAvailableModules().add("DashboardModule");
        config.getAvailableModules().add("AccountModule");
        config.getAvailableModules().add("RealtimeModule");
        config.getAvailableModules().add("DrivingBehaviourModule");
        config.getAvailableModules().add("TripReportModule");
        config.getAvailableModules().add("GeoFenceModule");
        config.getAvailableModules().add("SpeedAlertModule");
        config.getAvailableModules().add("SecurityModule");
        config.getAvailableModules().add("CarFinderModule");
        config.getAvailableModules().add("MessagesModule");
        config.getAvailableModules().add("PasscodeModule");
        config.getAvailableModules().add("DeviceModule");
        config.getAvailableModules().add("OBDWizardModule");
        config.getAvailableModules().add("SettingsModule");
        config.getAvailableModules().add("SpecialModesModule");

        config.useGMSKeyForStaticMap = true;

        // Called after every setter so the library receives the finished configuration.
        appLib.configure(config);


        // Maps server keys to base URLs; putting an existing key again would replace its URL.
        HashMap<String, String> servers = new HashMap<>();
        servers.put("SVR", "https://api.example/svr/vfa/restservices/v1/");
       servers.put("SI", "https://api.example/smi-225/");


        CobraServerLibrary.DEVEL_MODE = true;
        appLib.getServerLib().configure(getApplicationContext(), false, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, servers);
        appLib.getServerLib().setSenderID("YOUR_SENDER_ID");

        appLib.getServerLib().useStatAPI = true;

        // OBD dongle: the libraries are configured at start, their services run for a paired dongle
        CobraOBDLibrary.getInstance().configure(getApplicationContext());
        CobraOBDServerLibrary.getInstance().configure(getApplicationContext(), getString(R.string.app_name));
        // Both libraries are configured on every start, but their services are started only when a
        // default dongle is already set up on this device.
        if (CobraOBDLibrary.getInstance().hasDefaultOBDDongleConfigured(getApplicationContext())) {
            CobraOBDLibrary.getInstance().startOBDService();
            CobraOBDServerLibrary.getInstance().startServerService();
        }

        // Reads back the sender ID set above, so setSenderID must run before this call.
        initFirebase(appLib.getServerLib().getSenderID(), getString(R.string.app_name));
    }

    @Override
    public void onMessage(String mSenderId, Bundle bundle) {
        Logger.debug("Received push notification:" + mSenderId + ", bundle:" + bundle);

        String message = bundle.getString("evt_msg");
        // A null or empty evt_msg marks a message that is not shown to the user.
        if (message == null || message.length() == 0) {
            Logger.debug("Ignore non MCC message, maybe an OBD one");

            String evt_code = bundle.getString("evt_code");
            // Calling equalsIgnoreCase on the literal keeps a missing evt_code from throwing; only
            // new_command, in any letter case, is forwarded.
            if (("new_command").equalsIgnoreCase(evt_code)) {
                Logger.debug("received OBD check command");
                // the action CobraServerMainService's receiver listens for
                final Intent intent = new Intent("com.tordefen.obd.wakeup_message_received");
                intent.putExtra("notify", bundle);
                Logger.debug("GMCIntentService", "send wake_up broadcast message");

                getApplicationContext().sendBroadcast(intent);
            }

            // Returning here means these messages raise no notification and post no event.
            return;
        }

        // The stored count plus one sets the badge and the text. With nothing stored, num is 1 and
        // the notification shows the message itself; with 2 stored, num is 3 and it shows "3
        // alerts received".
        int notNumber = Prefs.getAppPrefs().getInt("notif_number", 0);

        sendNotification(message, notNumber + 1, true);
        String evt_code = bundle.getString("evt_code", "");

        // Any evt_code containing tha anywhere triggers the reload; the empty default above keeps
        // indexOf from running on null.
        if (evt_code.indexOf("tha") >= 0) {
            try {
                CobraAppLib.getInstance(this).getServerLib().loadUserContracts(true, true);
            } catch (CobraNetworkException e) {
                // A network failure is only logged, so the event below is still posted.
                Logger.error("App", e, e.toString());
            }
        }

        EventBus.getDefault().post(new ModuleDataUpdatedEvent(this));
    }


    /**
     * Each call reuses notification ID 112244, so a new alert replaces the one already shown
     * instead of adding another.
     */
    private void sendNotification(String msg, int num, boolean sound) {

        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
        // there; tapping the notification opens SplashActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, SplashActivity.class), Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_IMMUTABLE : 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, getString(R.string.app_name))
                        .setSmallIcon(R.drawable.default_notif_icon)
                        .setContentTitle(appConfig().appName)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setAutoCancel(true)
                        .setNumber(num)
                        .setContentText((num != 1) ? num + " alerts received" : msg);

        mBuilder.setContentIntent(contentIntent);
        Notification note = mBuilder.build();
        if (sound) {
            // Sound is added to the built notification's defaults bit mask rather than through the
            // builder.
            note.defaults |= Notification.DEFAULT_SOUND;
        }
        mNotificationManager.notify(112244, note);
    }

    @Override
    public void sendRegistrationIdToBackend(String p_token) {

        Logger.debug("send registration id to backend:" + p_token);

    }

}
