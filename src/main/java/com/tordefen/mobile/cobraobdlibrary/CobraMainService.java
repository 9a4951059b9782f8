/*
 * Runs an Android background service that keeps one Bluetooth OBD dongle connected and moves its
 * stored records onto the phone. onStartCommand reads interval settings, registers a Bluetooth
 * receiver and starts one worker thread. Each cycle of run() acts on the dongle state: in state 0
 * it connects, writes a pin, reads identity and version data, may start a firmware upgrade and
 * broadcasts the connection; in state 32 it polls, then fetches, saves, deletes and broadcasts
 * records until the read and write indexes meet or a time budget ends. The worker thread object is
 * also the lock: the loop waits on it for PAUSE_DELAY, and start commands, Bluetooth events,
 * stopService and onDestroy wake it with notifyAll. Results leave as app-scoped broadcasts and as
 * a notification that follows the dongle state.
 */
package com.tordefen.mobile.cobraobdlibrary;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import androidx.core.app.NotificationCompat;
import android.widget.Toast;

import com.tordefen.mobile.cobraobdlibrary.command.ERSuperPollingCommand;
import com.tordefen.mobile.cobraobdlibrary.command.OBDCommandReply;
import com.tordefen.mobile.cobraobdlibrary.command.OBDDeleteRecordCommand;
import com.tordefen.mobile.cobraobdlibrary.command.OBDDeleteRecordReply;
import com.tordefen.mobile.cobraobdlibrary.command.OBDGetRecordCommand;
import com.tordefen.mobile.cobraobdlibrary.command.OBDGetRecordReply;
import com.tordefen.mobile.cobraobdlibrary.command.OBDPollingCommand;
import com.tordefen.mobile.cobraobdlibrary.command.OBDPollingReply;
import com.tordefen.mobile.cobraobdlibrary.command.OBDReadMemoryCommand;
import com.tordefen.mobile.cobraobdlibrary.command.OBDReadMemoryReply;
import com.tordefen.mobile.cobraobdlibrary.command.OBDWriteMemoryCommand;
import com.tordefen.mobile.cobraobdlibrary.command.OBDWriteMemoryReply;
import com.tordefen.mobile.cobraobdlibrary.device.CobraBluetoothDongle;
import com.tordefen.mobile.cobraobdlibrary.device.CobraOBDDevice;
import com.tordefen.mobile.cobraobdlibrary.gps.GPSManager;
import com.tordefen.mobile.cobraobdlibrary.models.Record;
import com.tordefen.mobile.cobraobdlibrary.models.TripEvent;
import com.tordefen.mobile.cobraobdlibrary.utils.Format;
import com.tordefen.mobile.cobraobdlibrary.utils.Utils;
import com.tordefen.mobile.shared.logger.Logger;
import com.securepreferences.SecurePreferences;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Service that is also the Runnable of its own worker thread; the fields below are shared between
 * that thread, the main thread running onStartCommand and the Bluetooth receiver callbacks.
 */
public class CobraMainService extends Service implements Runnable {

    /**
     * Worker thread running run(); also the lock for every wait and notifyAll in this class, so
     * waking the loop early means synchronizing on this object.
     */
    private Thread mainthread = null;
    /**
     * Loop flag: set true just before the thread starts and false only in onDestroy; run() leaves
     * its loop at the next check once it is false, and the connect wait checks it every second.
     */
    private boolean running = false;
    /**
     * Milliseconds the loop waits at the end of a cycle; each branch of run() and the receiver
     * overwrite it, and values under 50 are raised to 50 before the wait.
     */
    private long PAUSE_DELAY = 10000;


    // Main objects
    private CobraOBDLibrary cobraLib;
    /**
     * Created on the first accepted start command only after the worker thread starts, so run()
     * checks it for null before stopping or starting tracking.
     */
    private GPSManager gpsManager;
    /**
     * Default Bluetooth adapter; a null adapter is treated by run() the same as Bluetooth being
     * off.
     */
    private BluetoothAdapter btAdapter;
    /**
     * Registered once per service instance in onStartCommand and unregistered in onDestroy.
     */
    private BluetoothReceiver btReceiver;

    /**
     * Set from the EXTRA_INTERACTIVE start extra; selects pollingActiveInterval instead of
     * pollingBgInterval as the polling period and the record-reading budget.
     */
    private boolean interactive = false;
    /**
     * Index of the last record saved; reset to -1 on every new connection so that a repeat of the
     * same index is deleted on the dongle instead of being saved twice.
     */
    private int lastReadRecordIndex = -1;
    /**
     * Wait while Bluetooth is off or missing, in milliseconds; the initial value matches the
     * preference default of 30 seconds.
     */
    private long btBgInterval = 30000;
    /**
     * Wait before the next connection attempt after a failed one, in milliseconds; replaced from
     * preferences on each accepted start.
     */
    private long btActiveInterval = 10000;

    /**
     * Polling period when not interactive; also used as the wait after a successful connection,
     * after a polling failure and after Bluetooth turns off.
     */
    private long pollingBgInterval = 10000;
    /**
     * Polling period and record-reading budget in interactive mode.
     */
    private long pollingActiveInterval = 1000; // 1 sec

    /**
     * Player for the GPS alarm sound; released before a new one is created and again in onDestroy.
     */
    private MediaPlayer mp = null;


    /**
     * Binding is not supported; clients drive the service only through start intents and receive
     * results as broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("CobraMainService", "onStartCommand(), reset firstRecord");
        // The first start command links the service with the library singleton; later commands
        // reuse the same reference.
        if (cobraLib == null) {
            cobraLib = CobraOBDLibrary.getInstance();
            cobraLib.mainService = this;
        }
        // Whether a default dongle is stored decides below whether the service starts its work at
        // all.
        boolean hasDongle = cobraLib.hasDefaultOBDDongleConfigured(this.getApplicationContext());
        Logger.debug("CobraMainService", "has dongle configured:" + hasDongle);
        // A new interactive value takes effect without waiting out the current pause: notifyAll
        // wakes the worker so its next cycle uses the new period. This runs before the start
        // checks, so it happens even for intents that later return START_NOT_STICKY.
        if (intent != null && intent.hasExtra("EXTRA_INTERACTIVE")) {
            interactive = intent.getBooleanExtra("EXTRA_INTERACTIVE", false);
            if (mainthread != null && mainthread.isAlive()) {
                synchronized (mainthread) {
                    mainthread.notifyAll();
                }
                Logger.debug("CobraMainService", "MAINTHREAD UNLOCKED");
            }
        }
        // START_ALWAYS lets the service run with no dongle configured; run() then keeps a null
        // dongle object and, with Bluetooth on, retries every second.
        if (intent != null && intent.hasExtra("START_ALWAYS") && !hasDongle) {
            // force recording of journey info
            hasDongle = true;
            Logger.debug("CobraMainService", "forced start without dongle");
        }


        // Do not start when asked not to, or when no dongle is configured
        if (intent != null && intent.hasExtra("DO_NOT_START")) {
            return START_NOT_STICKY;
        } else if (!hasDongle) {
            Logger.debug("CobraMainService", "Cobra obd main service not started withoud dongle");
            return START_NOT_STICKY;
        }

        // Preferences hold intervals in whole seconds and the multiplication by 1000L gives
        // milliseconds, e.g. a stored 30 becomes 30000. They are re-read on every accepted start
        // command, so changed settings apply from the next start.
        final SecurePreferences pref = new SecurePreferences(getApplicationContext());
        btBgInterval = pref.getInt("bt_bg_interval", 30) * 1000L;
        btActiveInterval = pref.getInt("bt_active_interval", 10) * 1000L;
        pollingBgInterval =  pref.getInt("polling_bg_interval", 10) * 1000L;
        pollingActiveInterval =  pref.getInt("polling_active_interval", 1) * 1000L;

        // Protocol version handed to the library, 1 when nothing is stored.
        cobraLib.protocolVersion =  pref.getInt("protocolVersion", 1);

        // getDefaultAdapter returns null on a device without Bluetooth; run() then waits
        // btBgInterval each cycle.
        if (btAdapter == null)
            btAdapter = BluetoothAdapter.getDefaultAdapter();

        // Registered only once: later start commands find btReceiver already set and skip this
        // block, so events are not delivered twice.
        if (btReceiver == null) {
            btReceiver = new BluetoothReceiver();
            //registers event to receive when bt dongle changes connection state
            IntentFilter btIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Besides adapter state changes, the receiver hears link connect and disconnect events
            // and pairing requests for any device; it filters by name or address itself.
            btIntentFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
            btIntentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
            btIntentFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
            registerReceiver(btReceiver, btIntentFilter);
        }


        // A new worker is started only when no live, running one exists; otherwise this start
        // command only refreshes settings.
        if (mainthread != null && mainthread.isAlive() && running) {
            Logger.debug("CobraMainService", "mainthread is alive and running:" + running);
            if (cobraLib.getActiveDongle() != null && cobraLib.getActiveDongle().getState() != 32) {
                //do nothing here...
            }
        } else {
            Logger.debug("CobraMainService", "Restart mainThread foreground because current Thread not active");

            // Start in foreground
            if (cobraLib.getContext() == null || !cobraLib.configured) {
                // SERVICE STARTED WHEN CRASH DETECTED...
                cobraLib.configure(getApplicationContext());
                if (cobraLib.getContext() == null) {
                    cobraLib.context = getApplicationContext();
                }
            }
            // Foreground mode uses notification id 4097, the same id updateNotification refreshes
            // and the shutdown code cancels.
            boolean useForeground = cobraLib.foregroundServiceEnabled();
            if (useForeground) {
                Logger.debug("CobraMainService", "enabling foreground mode");
                startForeground(4097, createNotification(getString(R.string.service_started), R.drawable.red_notify, R.drawable.red_notify_big));
            }

            // Creates the main thread
            mainthread = new Thread(this);
            mainthread.setPriority(Thread.NORM_PRIORITY);
            running = true;
            mainthread.start();
        }


        // Created after the thread is started, so the first cycles of run() may still see a null
        // GPS manager.
        if (gpsManager == null) {
            gpsManager = new GPSManager(getApplicationContext());
        }

        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null, which every extra check above allows.
        return START_STICKY;

    }

    /**
     * Worker loop. Each cycle makes sure a dongle object exists, acts on its state only while
     * Bluetooth is enabled, and ends with a timed wait on mainthread unless a branch used continue
     * to skip the wait.
     */
    @Override
    public void run() {

        Logger.debug("CobraMainService", "mainThread STARTED");
        CobraOBDDevice activeDongle = cobraLib.getActiveDongle();
        // Notification shows the state at thread start, which may be no dongle at all.
        updateNotification(activeDongle);
        // Main cycle, runs until the service is stopped
        while (running) {
            // A missing dongle object is rebuilt from preferences each cycle; it stays null when
            // no default dongle is stored.
            if (cobraLib.getActiveDongle() == null) {
                cobraLib.setActiveOBDDongle(createDongleInstance());
                updateNotification(cobraLib.getActiveDongle());
                Logger.debug("ActiveDongle created:" + cobraLib.getActiveDongle());
            }
            activeDongle = cobraLib.getActiveDongle();
            // State 0 leads to a connection attempt and state 32 to one polling round; any other
            // state runs neither and falls through to the pause that was last set.
            if (btAdapter != null && btAdapter.isEnabled()) {
                if (activeDongle != null) {
                    switch (activeDongle.getState()) {
                        // Disconnected
                        case 0:
                            try {
                                // Discovery is cancelled before connecting, and GPS tracking is
                                // stopped while disconnected; it restarts after a successful
                                // handshake.
                                if (btAdapter.isDiscovering()) btAdapter.cancelDiscovery();
                                Logger.debug("CobraMainService", "Trying to connect..");
                                if (gpsManager != null) {
                                    Logger.debug("CobraMainService", "disable gps updates:" + gpsManager.getLocManager().isProviderEnabled(LocationManager.GPS_PROVIDER));
                                    gpsManager.stopTracking();
                                }
                                // Clears the crash flag so record reading can resume on the new
                                // connection.
                                CobraOBDLibrary.getInstance().setHandlingCrash(false);
                                activeDongle.connect(false);

                                // wait until the BT dongle is connected
                                while (activeDongle.getState() != 32) {
                                    Thread.sleep(1000);
                                    if(!running)break;
                                }
                                // stop here when the service is shutting down
                                if(!running) continue;

                                Logger.debug("CobraMainService", "OBD Dongle connected!");
                                CobraOBDLibrary.getInstance().setHandlingCrash(false);
                                // Reports state 16 before authentication and the information
                                // reads; state 32 is broadcast only after they finish, through
                                // sendDongleConnectedAction.
                                sendDongleStateChangedAction(16, null, -1);

                                // Read configuration pin code: from the dongle, then from storage, then the default
                                final SecurePreferences prefs = new SecurePreferences(CobraOBDLibrary.getInstance().getContext());
                                // Pin lookup order: the dongle object's own pin, then a pin stored
                                // under the dongle address plus _pinCode, then the general pinCode
                                // preference, which falls back to a built-in default. An empty
                                // string counts as missing at each step.
                                String pinCode = ((CobraBluetoothDongle) activeDongle).getPinCode();
                                if(pinCode == null || pinCode.length() == 0) {
                                    Logger.debug("CobraMainService", "dongle pinCode:" + pinCode);
                                    // Get the pinCode from storage if null
                                    pinCode = prefs.getString(activeDongle.getAddress() + "_pinCode", null);
                                }
                                if(pinCode == null || pinCode.length() == 0){
                                    Logger.debug("CobraMainService", "specific "+activeDongle.getAddress()+" pincode:" + pinCode);
                                    pinCode = prefs.getString("pinCode", "1234");
                                }

                                ((CobraBluetoothDongle) activeDongle).setPinCode(pinCode);

                                // Waits up to 5000 ms for a sync message longer than 12 characters
                                // containing the authentication prompt; each call gets the time
                                // left, e.g. 1200 ms after the start it may wait 3800 ms. A
                                // timeout or any exception just ends the wait, and the pin is
                                // written regardless.
                                boolean ready = false;
                                try {
                                    long startTime = System.currentTimeMillis();
                                    long timeout = 5000;
                                    while (!ready && (System.currentTimeMillis() - startTime) < timeout) {
                                        String syncMsg = activeDongle.waitForSyncMessage((int) (timeout + startTime - System.currentTimeMillis()));
                                        if (syncMsg != null && syncMsg.length() > 12 && syncMsg.toLowerCase().indexOf("wait for aut") >= 0) {
                                            ready = true;
                                        }
                                    }
                                } catch (Exception ex) {
                                    //nop
                                }
                                // New connection: forget the last saved index so the first record
                                // read is accepted.
                                lastReadRecordIndex = -1;


                                // Writes pin for authentication
                                Logger.debug("CobraMainService", "Ready for authentication");
                                // The configuration block is 32 bytes: the first 16 are fixed and
                                // the pin's bytes are copied from offset 16. A pin longer than 16
                                // characters makes arraycopy throw, which the outer catch handles
                                // as a failed connection.
                                int OBD_MEMORY_CONFIGURATION = 0xF0000000;
                                byte[] pinData = new byte[]{0x75, 0x73, 0x65, 0x72, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
                                };
                                final byte[] pinCodeBytes = pinCode.getBytes();
                                System.arraycopy(pinCodeBytes, 0, pinData, 16, pinCode.length());

                                Logger.debug("CobraMainService", "Pin data prepared, length:" + pinData.length);

                                // The write uses a 1500 ms timeout and 3 retries; only a reply
                                // with status 0 counts as success, and any other outcome throws
                                // CobraException, handled below like a lost connection: resources
                                // released and a new attempt after btActiveInterval.
                                OBDWriteMemoryCommand writeCommand = new OBDWriteMemoryCommand(OBD_MEMORY_CONFIGURATION, 32, pinData);
                                Logger.debug("CobraMainService", "write pin bytes, length:" + writeCommand.getBytes().length);
                                OBDWriteMemoryReply pinWriteReply = (OBDWriteMemoryReply) OBDCommandReply.buildFromTelegram(sendCommand(activeDongle, writeCommand.getBytes(), 1500, 3));
                                if (pinWriteReply != null && pinWriteReply.getStatus() == 0) {
                                    // Authentication successful
                                    Logger.debug("CobraMainService", "PIN WRITE OK");
                                } else {
                                    Logger.debug("CobraMainService", "PIN WRITE FAILED");
                                    throw new CobraException(-3000);
                                }

                                // Second wait, up to 2000 ms, for a sync message longer than 8
                                // characters with the shorter prompt, before the first read
                                // command is sent.
                                ready = false;
                                try {
                                    long startTime = System.currentTimeMillis();
                                    long timeout = 2000;
                                    while (!ready && (System.currentTimeMillis() - startTime) < timeout) {
                                        String syncMsg = activeDongle.waitForSyncMessage((int) (timeout + startTime - System.currentTimeMillis()));
                                        if (syncMsg != null && syncMsg.length() > 8 && syncMsg.toLowerCase().indexOf("wait for") >= 0) {
                                            ready = true;
                                        }
                                    }
                                } catch (Exception ex) {
                                    //nop
                                }

                                Logger.debug("CobraMainService", "Ready for first command");

                                // READ OBD SN
                                byte[] reply = sendCommand(activeDongle, (new OBDReadMemoryCommand(0xFFFF0014, 20)).getBytes());
                                // A null reply leaves the serial number unset and skips its log
                                // parameter.
                                if (reply != null) {
                                    OBDReadMemoryReply rmr = (OBDReadMemoryReply) OBDCommandReply.buildFromTelegram(reply);
                                    String sn = Format.parseString(rmr.getData());
                                    Logger.debug("CobraMainService", "Dongle SN:" + sn);
                                    // Set dongle released and info
                                    activeDongle.setSN(sn);

                                    // Serial number attached to later log output as a parameter,
                                    // like the firmware and ER versions and the VIN below.
                                    Logger.setLogParam("serialnumber", sn);
                                }

                                // READ FIRMWARE VERSION
                                String fv = readMemory(activeDongle, 0xF8000000, 16);
                                // readMemory returns null on a null reply or any exception, so
                                // each identity field below is set only when its read succeeded.
                                if (fv != null) {
                                    Logger.debug("CobraMainService", "Dongle Firmware version:" + fv);
                                    activeDongle.setFirmwareVersion(fv);
                                    Logger.setLogParam("FirmwareVersion", fv);
                                }


                                // READ VIN NUMBER
                                String vn = readMemory(activeDongle, 0xF8000317, 20);
                                // A reply that still contains VIN text is stored as NOT AVAILABLE
                                // instead of the raw text.
                                if (vn != null) {
                                    Logger.debug("CobraMainService", "VIN NUMBER:" + vn);
                                    // hack if no vin is returned
                                    if (vn.indexOf("VIN") >= 0) vn = "NOT AVAILABLE";

                                    // Set vin in dongle
                                    activeDongle.setVIN(vn);
                                    Logger.setLogParam("Vin", vn);
                                }


                                // READ Hardware Version
                                String hv = readMemory(activeDongle, 0xFFFF0028, 20);
                                if (hv != null) {
                                    Logger.debug("CobraMainService", "HW Version:" + hv);

                                    //OBDHWIncompatibility
                                    if (hv.length() == 0 || (byte) hv.charAt(0) == (byte) 0xFF) {
                                        hv = "3M1070ADAx";
                                        Logger.debug("CobraMainService", "HW Version forced to:" + hv);
                                    } else if (hv.length() <= 2)
                                        hv = "3M1070ADA" + hv; // if only the last two digits are returned
                                    activeDongle.setOBDHardwareVersion(hv);
                                }


                                // READ Bootloader Version
                                String blv = readMemory(activeDongle, 0xF8000010, 16);
                                if (blv != null) {
                                    Logger.debug("CobraMainService", "BL Version:" + blv);
                                    activeDongle.setOBDBootloaderVersion(blv);
                                }

                                // The ER application version read here is later compared with the
                                // bundled ER firmware version.
                                String erv = readMemory(activeDongle, 0xF8000030, 16);
                                if (erv != null) {
                                    Logger.debug("CobraMainService", "ER App Version:" + erv);
                                    activeDongle.setERFirmwareVersion(erv);
                                    Logger.setLogParam("ERVersion", erv);
                                }

                                String erblv = readMemory(activeDongle, 0xF8000040, 16);
                                if (erblv != null) {
                                    Logger.debug("CobraMainService", "ER BL Version:" + erblv);
                                    activeDongle.setOBDERBootloaderVersion(erblv);
                                }

                                // Bluetooth module application and bootloader versions are only
                                // stored on the dongle object.
                                String btv = readMemory(activeDongle, 0xF8000050, 16);
                                if (btv != null) {
                                    Logger.debug("CobraMainService", "BT App Version:" + btv);
                                    activeDongle.setOBDBTModuleApplicationVersion(btv);
                                }

                                String btblv = readMemory(activeDongle, 0xF8000060, 16);
                                if (btblv != null) {
                                    Logger.debug("CobraMainService", "BT Bootloader Version:" + btblv);
                                    activeDongle.setOBDBTModuleBootloaderVersion(btblv);
                                }

                                // The snapshot stays an empty string unless the super polling
                                // reply is long enough and its status byte is 0.
                                String currentERSnapshot = "";
                                byte[] spcReply = sendCommand(activeDongle, new ERSuperPollingCommand().getBytes());
                                Logger.debug("CobraMainService", "erSuperPollingReply:" + Utils.byteArrayToString(spcReply));
                                try {
                                    // Needs at least 91 bytes with byte 90 equal to 0. phi, theta
                                    // and psi are little-endian 16-bit values, e.g. bytes 0x2C
                                    // then 0x01 give 44 + 256 = 300; with theta 5, psi 90, count
                                    // 10 and status 0 the format yields 300:005:090:0a:00 followed
                                    // by the UTC time. A null reply throws here and is caught,
                                    // leaving the snapshot empty.
                                    if (spcReply.length > 90 && (spcReply[90] & 0xFF) == 0) {
                                        // create a snapshot
                                        int phi = ((spcReply[20] & 0xFF) + (((spcReply[21] << 8) & 0xFF00)));
                                        int theta = ((spcReply[22] & 0xFF) + ((spcReply[23] << 8) & 0xFF00));
                                        int psi = ((spcReply[24] & 0xFF) + ((spcReply[25] << 8) & 0xFF00));
                                        int cnt = spcReply[33] & 0xFF;
                                        int snapStat = spcReply[26] & 0xFF;
                                        // Request time in UTC, day first, in the format passed
                                        // here, appended as the last field of the snapshot.
                                        String reqTime = Utils.getUTCTimeString("ddMMyyHHmmss");

                                        currentERSnapshot = String.format("%03d:%03d:%03d:%02x:%02x:%s", phi, theta, psi, cnt, snapStat, reqTime);

                                    } else Logger.debug("CobraMainService", "ER Super polling status bad:" + spcReply[90]);
                                } catch (Exception ex) {
                                    Logger.error("CobraMainService", "ER super polling status reply is wrong ");
                                }


                                int protocol = 0x00;
                                reply = sendCommand(activeDongle, (new OBDReadMemoryCommand(0xF8000344, 1)).getBytes());
                                if (reply != null) {
                                    OBDReadMemoryReply rmr = (OBDReadMemoryReply) OBDCommandReply.buildFromTelegram(reply);
                                    Logger.debug("CobraMainService", "OBD Protocol:" + rmr.getData()[0]);
                                    protocol = rmr.getData()[0] & 0xFF;
                                }

                                // Service mode byte; the firmware upgrade check below runs only
                                // when it equals 1, and a failed read leaves it 0.
                                int serviceStatus = 0;
                                reply = sendCommand(activeDongle, (new OBDReadMemoryCommand(0xF800032B, 1)).getBytes());
                                if (reply != null) {
                                    OBDReadMemoryReply rmr = (OBDReadMemoryReply) OBDCommandReply.buildFromTelegram(reply);
                                    Logger.debug("CobraMainService", "Service mode read:" + rmr.getData()[0]);
                                    serviceStatus = rmr.getData()[0] & 0xFF;
                                }


                                // Firmware newer than 310 holds the private key, read it from the dongle
                                int fwV = 0;
                                // Version number is the last three characters parsed as decimal,
                                // e.g. a version ending in 312 gives 312. A missing or unparsable
                                // version leaves 0, which skips the key read and also blocks the
                                // firmware upgrade, since that needs a value above 300.
                                try{
                                    String cvs = activeDongle.getFirmwareVersion();
                                    fwV = Integer.parseInt(cvs.substring(cvs.length()-3), 10);
                                }catch(Exception ex){}
                                Logger.debug("CobraMainService", "Current firmware Version Number:" + fwV );
                                byte[] privateKey = null;
                                // The key is read in two 128-byte halves into a 256-byte buffer; a
                                // null first reply throws, which skips the second read and leaves
                                // privateKey null.
                                if(fwV > 310){
                                    // read private key
                                    byte[] pk = new byte[256];
                                    OBDReadMemoryCommand command = new OBDReadMemoryCommand(0xFFFF0100, 128);
                                    try {
                                        reply = sendCommand(activeDongle, command.getBytes());
                                        if (reply != null) {
                                            System.arraycopy(((OBDReadMemoryReply) OBDCommandReply.buildFromTelegram(reply)).getData(), 0, pk, 0, 128);
                                        }else throw new Exception("Bad First Key Part");
                                        command = new OBDReadMemoryCommand(0xFFFF0180, 128);
                                        reply = sendCommand(activeDongle, command.getBytes());
                                        if (reply != null) {
                                            System.arraycopy(((OBDReadMemoryReply) OBDCommandReply.buildFromTelegram(reply)).getData(), 0, pk, 128, 128);
                                            Logger.debug("CobraMainService", "pk read, length:" + pk.length);
                                            // Checks consistency of data
                                            long sum = 0, keySum = 0;
                                            // Consistency test: sum becomes 0+1+...+255 = 32640,
                                            // so the key is accepted only when its unsigned bytes
                                            // add up to 32640, as any arrangement of the values 0
                                            // to 255 does. Otherwise privateKey stays null and the
                                            // broadcast carries no key.
                                            for(int i = 0; i<256; i++) {
                                                sum += i;
                                                keySum += (pk[i] & 0xFF);
                                            }
                                            if(sum == keySum){
                                                // Update key
                                                byte [] newKey = pk;
                                                Logger.debug("CobraMainService", "Updating internal private key from OBD, sum="+keySum);
                                                privateKey = newKey;
                                            }else{
                                                Logger.debug("CobraMainService", "private key from OBD is invalid ("+sum+" != "+keySum+")");
                                            }
                                        }



                                    } catch(Exception ex){}
                                }
                                // Remember the dongles seen so far
                                final Set<String> elSN = prefs.getStringSet("dongles_sn", new HashSet<String>());
                                // Known dongles are keyed by the first 11 characters of the
                                // serial; a new one is added to the set and its details saved as a
                                // JSON string under dongleinfos_ plus that key. A serial that is
                                // missing or shorter than 11 characters throws here and the
                                // connection counts as failed.
                                String sn = activeDongle.getSN().substring(0,11);
                                if(!elSN.contains(sn)){
                                    final SecurePreferences.Editor editor = prefs.edit();
                                    elSN.add(sn);
                                    editor.putStringSet("dongles_sn", elSN);
                                    // Save a json object containing additional info about the dongle
                                    final String dongleInfos = "{\"sn\":\""+activeDongle.getSN()+"\",\"fw\":\""+
                                            activeDongle.getFirmwareVersion()+"\",\"er\":\""+
                                            activeDongle.getERFirmwareVersion()+"\",\"addr\":\""+
                                            activeDongle.getAddress()+"\",\"vin\":\""+
                                            activeDongle.getVIN()+"\"}";

                                    editor.putString("dongleinfos_"+sn, dongleInfos);
                                    // apply() writes the set and the info string in the background
                                    // without blocking the worker.
                                    editor.apply();
                                    Logger.debug("CobraMainService", "Added new dongle to known list:" + dongleInfos);
                                }

                                // Broadcasts state 32 with the snapshot and key only after all
                                // reads above, so receivers see a fully described dongle.
                                sendDongleConnectedAction(32, currentERSnapshot, privateKey);


                                updateNotification(activeDongle);

                                // After connection, wait for the background polling interval
                                PAUSE_DELAY = pollingBgInterval;


                                // With the GPS provider off, foreground mode shows a separate
                                // notification with id 4102 and, unless gps_alarm is stored as
                                // false, an alarm sound plays.
                                if(gpsManager != null && !gpsManager.getLocManager().isProviderEnabled(LocationManager.GPS_PROVIDER)){
                                    Logger.debug("CobraMainService", "GPS is not active, ask the user to enable it");
                                    if(cobraLib.foregroundServiceEnabled()) {
                                        // Notify the user that GPS is not available
                                        NotificationCompat.Builder otapNotification =
                                                new NotificationCompat.Builder(CobraOBDLibrary.getInstance().getContext())
                                                .setContentTitle("No GPS Available")
                                                .setContentText("You should enable GPS during trip")
                                                .setSmallIcon(R.drawable.red_notify)
                                                .setAutoCancel(false);

                                        NotificationManager mNotificationManager =
                                                (NotificationManager) CobraOBDLibrary.getInstance().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                        mNotificationManager.notify(4102, otapNotification.build());
                                    }

                                    //preference (audio effect) check
                                    SecurePreferences pref = new SecurePreferences(CobraOBDLibrary.getInstance().getContext());
                                    if(pref.getBoolean("gps_alarm", true)){
                                        // Any earlier player is released before a new one is
                                        // created, so repeated connections hold at most one
                                        // player.
                                        if(mp!=null){
                                            mp.release();
                                        }
                                        mp = MediaPlayer.create(this, R.raw.alarm1);
                                        mp.start();
                                    }
                                }

                                //enabled gps location alerts
                                if(gpsManager!=null){
                                    Logger.debug("CobraMainService", "enable gps updates:" + gpsManager.getLocManager().isProviderEnabled(LocationManager.GPS_PROVIDER));
                                    // Tracking restarts on each connection with the arguments 1000
                                    // and 0, after being stopped before the connection attempt.
                                    gpsManager.startTracking(1000, 0);
                                }

                                // Firmware upgrades are checked only when none is in progress, the
                                // service mode byte is 1, no dongle configuration is running and
                                // upgrades are allowed by the library.
                                if (cobraLib.isOTAPinProgress() || serviceStatus != 0x01 || cobraLib.isConfiguringDongle() || !cobraLib.isAllowOtapUpdate()) {
                                    //nop
                                    Logger.debug("CobraMainService", "OTAP IN PROGRESS");
                                } else {
                                    final Context ctx = CobraOBDLibrary.getInstance().getContext();
                                    try{
                                        // Bundled versions come from application metadata. Missing
                                        // metadata, a missing asset or a parse error throws, and
                                        // the catch skips the upgrade without logging.
                                        final ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                                        String bundledFWVersion = ai.metaData.getString("COBRA.OBDFWVERSION");
                                        if(bundledFWVersion != null && bundledFWVersion.length() > 0){
                                            Logger.debug("CobraMainService", "BUNDLED OBD FW VERSION:"+bundledFWVersion);
                                            int bundledFWVersionNumber = Integer.parseInt(bundledFWVersion.substring(bundledFWVersion.length()-3, bundledFWVersion.length()), 10);
                                            // The main firmware upgrade starts only when the
                                            // bundled number, from its last three characters, is
                                            // above the dongle's and the dongle's is above 300;
                                            // e.g. bundled 315 against 312 upgrades. The ER
                                            // firmware is checked only when this does not start,
                                            // so one connection starts at most one upgrade.
                                            if(bundledFWVersionNumber > fwV && fwV > 300){
                                                Logger.debug("CobraMainService", "New firmware packaged into app ("+bundledFWVersion+"), start upgrading!");
                                                final AssetManager assets = ctx.getAssets();
                                                Handler handler = new Handler(Looper.getMainLooper());

                                                // The toast must be shown on the main looper, so it
                                                // is posted there from the worker thread.
                                                handler.post(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        Toast toast = Toast.makeText(ctx, CobraMainService.this.getString(R.string.obd_fw_started), Toast.LENGTH_LONG);
                                                        toast.show();
                                                    }
                                                });
                                                // The asset name is the bundled version plus .BIN.
                                                // The upgrade runs on its own thread with a 600000
                                                // ms (ten minute) limit, so this loop moves on to
                                                // polling, and the polling branch then idles while
                                                // the library reports an upgrade in progress.
                                                final InputStream newFWInputStream = assets.open(bundledFWVersion+".BIN");
                                                // Execute otap in a new thread
                                                new Thread() {

                                                    @Override
                                                    public void run() {
                                                        int otapResult = CobraOBDLibrary.getInstance().upgradeOBDFirmware(bundledFWVersion, newFWInputStream, true, 600000);
                                                        Logger.debug("CobraMainService", "OTAP FINISHED WITH RESULT:"+otapResult);
                                                    }

                                                }.start();

                                            }else{
                                                // Check if ER is to be updated...
                                                Logger.debug("CobraMainService", "BUNDLED FIRMWARE ALREADY INSTALLED");
                                                Logger.debug("CobraMainService", "CHECKING ER VERSION");
                                                String bundledERVersion = ai.metaData.getString("COBRA.ERFWVERSION");

                                                // The first two characters of the bundled ER version
                                                // are dropped and the dots removed before parsing,
                                                // e.g. a value such as xx1.2.3 becomes 1.2.3 and
                                                // then 123; the asset name keeps the dotted form,
                                                // ER1.2.3.BIN.
                                                if (bundledERVersion != null && bundledERVersion.length() > 0) {
                                                    bundledERVersion = bundledERVersion.substring(2);
                                                }

                                                if(bundledERVersion != null && bundledERVersion.length() > 0 && cobraLib.isAllowEROtapUpdate()) {
                                                    long erBundledVersionNumber = Long.parseLong(bundledERVersion.replace(".", ""), 10);
                                                    // getCurrentERVersion
                                                    String erVersion = activeDongle.getERFirmwareVersion();
                                                    long currentERVersionNumber = 0;
                                                    try{
                                                        // The dongle's ER version is parsed the same way
                                                        // without dropping characters; a missing or
                                                        // unparsable value stays 0.
                                                        currentERVersionNumber = Long.parseLong(erVersion.replace(".", ""), 10);
                                                    }catch(Exception nex){}
                                                    Logger.debug("CobraMainService", "BUNDLED:" + bundledERVersion + "("+erBundledVersionNumber+"), CURRENT:" + erVersion+"("+currentERVersionNumber+")");
                                                    // Upgrade only when the dongle's number is positive
                                                    // and below the bundled one, e.g. 122 against 123; a
                                                    // current value of 0 never upgrades.
                                                    if (currentERVersionNumber < erBundledVersionNumber && currentERVersionNumber>0) {
                                                        Logger.debug("CobraMainService", "WE NEED TO UPGRADE ER FIRMWARE ");
                                                        final AssetManager assets = ctx.getAssets();

                                                        // display toast
                                                        Handler handler = new Handler(Looper.getMainLooper());
                                                        handler.post(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                Toast toast = Toast.makeText(ctx, CobraMainService.this.getString(R.string.er_fw_started), Toast.LENGTH_LONG);
                                                                toast.show();
                                                            }
                                                        });

                                                        final InputStream newFWInputStream = assets.open("ER" + bundledERVersion + ".BIN");
                                                        // available() supplies the size passed to the ER
                                                        // upgrade, which runs on its own thread with a ten
                                                        // minute limit.
                                                        final Long size = (long) newFWInputStream.available();
                                                        Logger.debug("CobraMainService", "ER len:" + size);

                                                        final String bundledERVersionFinal = bundledERVersion;

                                                        // Execute otap in a new thread
                                                        new Thread() {

                                                            @Override
                                                            public void run() {
                                                                int otapResult = CobraOBDLibrary.getInstance().upgradeERFirmware(bundledERVersionFinal, newFWInputStream, size, true, 10 * 60 * 1000);
                                                                Logger.debug("CobraMainService", "ER OTAP FINISHED WITH RESULT:" + otapResult);
                                                            }

                                                        }.start();
                                                    } else {
                                                        Logger.debug("CobraMainService", "ER FIRMWARE ALREADY UPDATED");
                                                    }
                                                }
                                            }
                                        }else Logger.debug("CobraMainService", "No firmware bundled with app");
                                    }catch(Exception ex){
                                        // Nop
                                    }
                                }

                                // Start polling right away, without pausing
                                continue;

                            } catch (Exception e) {
                                // Any failure during connect, authentication or the reads lands
                                // here: resources released, the current state broadcast, the
                                // notification refreshed, and the next attempt made after
                                // btActiveInterval.
                                activeDongle.releaseResources();

                                // After disconnection, retry connection after the active interval
                                PAUSE_DELAY = btActiveInterval;

                                sendDongleStateChangedAction(activeDongle.getState(), null, -1);

                                updateNotification(activeDongle);
                            }
                            break;
                        // Connected loop. Status when connected, and polling of data
                        case 32:

                            // While an upgrade runs, polling stops: the loop waits up to 10000 ms
                            // on mainthread and continues, skipping the normal pause and the poll.
                            if (cobraLib.isOTAPinProgress()) {
                                // firmware upgrade running: skip polling
                                Logger.debug("CobraMainService", "OTAP IN PROGRESS, ignore polling");
                                synchronized (mainthread) {
                                    try {
                                        mainthread.wait(10000);
                                    } catch (InterruptedException e) {
                                        Logger.debug("CobraMainService", "mainThread interrupted");
                                    }
                                }
                                continue;
                            }

                            // Once connected, start sending polling frame
                            OBDPollingCommand pollCommand = new OBDPollingCommand();

                            // GPS Nav object appended to request
                            if (gpsManager != null && gpsManager.isGpsOn() && gpsManager.isGpsValid()) {
                                // A valid GPS fix is sent to the dongle inside the poll command,
                                // as a compact nav block built from the iNav text using the nav
                                // time.
                                String nav = gpsManager.generateGPSNav();
                                if (nav != null && nav.length() > 0) {
                                    // generate a compact nav from iNav format, using nav time for datetime
                                    byte[] gpsCompactNav = Format.iNavToCompactNavBytes(nav, true);
                                    pollCommand.setCompactNav(gpsCompactNav);
                                    Logger.debug("CobraMainService", "Appended compact nav to poll request");
                                }

                            }
                            // Start time of this round; both the record-reading budget and the
                            // pause that follows are measured from it.
                            long lastPollingTimestamp = Utils.realDate().getTime();
                            pollCommand.setTimestamp(Utils.getDeltaFromUTCTime());
                            try {
                                // Polls with a 2000 ms timeout and 3 retries.
                                byte[] reply = sendCommand(activeDongle, pollCommand.getBytes(), 2000, 3);
                                if (reply != null) {
                                    OBDPollingReply pollReply = null;
                                    // Parse errors other than IOException leave pollReply null; an
                                    // IOException is rethrown to the outer catch and treated as a
                                    // lost connection.
                                    try {
                                        pollReply = (OBDPollingReply) OBDCommandReply.buildFromTelegram(reply);
                                    } catch (Exception pex) {
                                        if (pex instanceof IOException) throw pex;
                                        // we do nothing
                                    }
                                    // The last reply is stored even when null, so the dongle
                                    // object reflects an invalid poll too.
                                    activeDongle.setLastPollingReply(pollReply);
                                    // A null reply or a non-zero status ends the round with
                                    // continue, which also skips the pause, so the next poll is
                                    // sent at once.
                                    if (pollReply == null) {
                                        Logger.debug("CobraMainService", "Invalid poll reply returned!");
                                        continue;
                                    }
                                    if (pollReply.getStatus() != 0) {
                                        Logger.debug("CobraMainService", "Poll Reply with wrong status returned!: 0x" + String.format("%X", pollReply.getStatus()));
                                        continue;
                                    }
                                    Logger.debug("CobraMainService", "Polling reply speed:" + pollReply.getCurrentSpeed() + ", mileage: " + pollReply.getCurrentMileage());
                                    int obdStatus = pollReply.getObdStatus();

                                    // Each valid poll result is broadcast before any records are
                                    // read.
                                    notifyDonglePollResult(pollReply);

                                    // Next record index and next write index from the dongle;
                                    // records are waiting while they differ.
                                    int rdi = pollReply.getNextRecordIndex();
                                    int wri = pollReply.getNextWriteIndex();
                                    boolean engineOn = pollReply.isEngineOn();
                                    boolean handlingCrash = CobraOBDLibrary.getInstance().isHandlingCrash();
                                    Logger.debug("CobraMainService", "rdi=" + rdi + ",wri=" + wri + ", engine status:" + engineOn + ", handling crash:" + handlingCrash);

                                    // Time budget for reading records, e.g. in background mode
                                    // with 10000 ms the loop keeps reading until 10 s after the
                                    // poll started or until rdi meets wri; a crash record or a
                                    // missing delete reply sets it to 0 to stop.
                                    long maxTime = (interactive ? pollingActiveInterval : pollingBgInterval);
                                    // Each pass waits 50 ms, fetches one record and normally
                                    // deletes it; continue re-checks this condition, so a bad
                                    // reply that leaves rdi and wri unchanged is retried until the
                                    // budget runs out.
                                    while (!handlingCrash && rdi != wri && ((Utils.realDate().getTime() - lastPollingTimestamp) < maxTime)) {
                                        Thread.sleep(50);
                                        Logger.debug("CobraMainService", "loop read: rdi=" + rdi + ",wri=" + wri + ", elapsed:" + (Utils.realDate().getTime() - lastPollingTimestamp) + ", maxWait:" + maxTime);
                                        reply = sendCommand(activeDongle, (new OBDGetRecordCommand()).getBytes());
                                        if (reply != null) {
                                            OBDGetRecordReply recordReply = null;
                                            try {
                                                recordReply = (OBDGetRecordReply) OBDCommandReply.buildFromTelegram(reply);
                                            } catch (Exception ex) {
                                                if (ex instanceof IOException) throw ex;
                                                // we do nothing
                                            }
                                            if (recordReply == null) {
                                                Logger.debug("CobraMainService", "Invalid reply returned!");
                                                continue;
                                            } else if (recordReply.getStatus() != 0) {
                                                Logger.debug("CobraMainService", "Reply with wrong status returned!: 0x" + String.format("%X", recordReply.getStatus()));
                                                continue;
                                            }
                                            // Only formats 1, 2 and 3 are stored; any other record
                                            // is deleted unsaved and the pointers are taken from
                                            // the delete reply.
                                            if (recordReply.getFormat() != 1 && recordReply.getFormat() != 2 && recordReply.getFormat() != 3) {
                                                Logger.debug("CobraMainService", "Reply with wrong format returned!: 0x" + String.format("%X", recordReply.getFormat()));
                                                // Delete commands use a 5000 ms timeout and a single
                                                // try; a null reply ends reading by setting maxTime
                                                // to 0.
                                                reply = sendCommand(activeDongle, (new OBDDeleteRecordCommand()).getBytes(), 5000, 1);
                                                if (reply != null) {
                                                    OBDDeleteRecordReply deleteRecordReply = (OBDDeleteRecordReply) OBDCommandReply.buildFromTelegram(reply);
                                                    Logger.debug("CobraMainService", "DeleteRecord reply, rdi:" + deleteRecordReply.getRdi() + ",wri:" + deleteRecordReply.getWri() + ", status:" + deleteRecordReply.getStatus());
                                                    // Set new pointers
                                                    rdi = deleteRecordReply.getRdi();
                                                    wri = deleteRecordReply.getWri();
                                                } else maxTime = 0;
                                                continue;
                                            }
                                            Logger.debug("CobraMainService", "GetRecord bytes (" + reply.length + "):" + Utils.byteArrayToString(reply));
                                            Logger.debug("CobraMainService", "GetRecord reply with index:" + recordReply.getRdi() + ", type:" + recordReply.getRecordType() + ", trip id:" + recordReply.getTripID() + ",obd status:" + recordReply.getObdStatus() + ", status:" + recordReply.getStatus() + ", timestamp:" + recordReply.getUtcTimestamp() + ", recordDate:" + Utils.getUTCTimeFromDelta(recordReply.getUtcTimestamp()) + ", current delta:" + Utils.getDeltaFromUTCTime() + ", currentTime:" + new Date());
                                            Logger.debug("CobraMainService", "ValidityFlags: 0x%X", recordReply.getValidityFlags());

                                            // Check for the read record index: if we already read this record we must delete it on the dongle for freeing memory space
                                            int recIndex = recordReply.getRdi();
                                            // A record with the same index as the last one saved
                                            // is already stored, so it is only deleted on the
                                            // dongle to free its slot.
                                            if (recIndex == lastReadRecordIndex) {
                                                Logger.debug("CobraMainService", "Record index " + lastReadRecordIndex + " read twice, ignoring it");
                                                reply = sendCommand(activeDongle, (new OBDDeleteRecordCommand()).getBytes(), 5000, 1);
                                                if (reply != null) {
                                                    OBDDeleteRecordReply deleteRecordReply = (OBDDeleteRecordReply) OBDCommandReply.buildFromTelegram(reply);
                                                    Logger.debug("CobraMainService", "DeleteRecord reply, rdi:" + deleteRecordReply.getRdi() + ",wri:" + deleteRecordReply.getWri() + ", status:" + deleteRecordReply.getStatus());
                                                    // Set new pointers
                                                    rdi = deleteRecordReply.getRdi();
                                                    wri = deleteRecordReply.getWri();
                                                } else maxTime = 0;
                                                continue;
                                            } else {
                                                // Saving before deleting means a record whose delete
                                                // reply is lost is fetched again next round and then
                                                // caught by the repeat check above, since
                                                // lastReadRecordIndex keeps its index for the whole
                                                // connection.
                                                lastReadRecordIndex = recIndex;

                                                // save the record, then delete it on the dongle
                                                byte[] recordBytes = reply;
                                                int recType = recordReply.getRecordType();

                                                // we save the record
                                                Record record = new Record(recordReply.getUtcTimestamp(), recordReply.getRdi(), recType, recordBytes);
                                                // save it to database
                                                long recordId = record.save();


                                                // Pointers from the delete reply replace the polled
                                                // ones, so the loop ends once the dongle reports rdi
                                                // equal to wri.
                                                reply = sendCommand(activeDongle, (new OBDDeleteRecordCommand()).getBytes(), 5000, 1);
                                                if (reply != null) {
                                                    OBDDeleteRecordReply deleteRecordReply = (OBDDeleteRecordReply) OBDCommandReply.buildFromTelegram(reply);
                                                    Logger.debug("CobraMainService", "DeleteRecord reply, rdi:" + deleteRecordReply.getRdi() + ",wri:" + deleteRecordReply.getWri() + ", status:" + deleteRecordReply.getStatus());
                                                    // Set new pointers
                                                    rdi = deleteRecordReply.getRdi();
                                                    wri = deleteRecordReply.getWri();
                                                } else maxTime = 0;


                                                // Trip records
                                                switch (recType) {
                                                    // Types 0, 1 and 2 are trip records: a record event
                                                    // plus a trip event built from the reply, whose
                                                    // event type selects the started, updated or ended
                                                    // action.
                                                    case 0:
                                                    case 1:
                                                    case 2:
                                                        notifyRecordEvent(record, recordId);
                                                        TripEvent tripEvent = new TripEvent();
                                                        tripEvent.fillFromGetRecordReply(recordReply);
                                                        notifyTripEvent(tripEvent, record, recordId);
                                                        break;
                                                }

                                                // Type 3 is broadcast as state 512 with the record
                                                // attached.
                                                if (recType == 3) {
                                                    sendDongleStateChangedAction(512, record, recordId);
                                                }

                                                // Type 4 ends the library's current trip, if there
                                                // is one, before broadcasting state 768 with the
                                                // record.
                                                if (recType == 4) {
                                                    // dongle unpowered: close the current trip
                                                    if (cobraLib.getCurrentTrip() != null) {
                                                        boolean terminateTripResult = cobraLib.terminateTrip(cobraLib.getCurrentTrip());
                                                        Logger.debug("CobraMainService", "Result from terminateTrip after UNPOWERED:" + terminateTripResult);
                                                    }
                                                    sendDongleStateChangedAction(768, record, recordId);
                                                }

                                                // Type 9 goes out as a sync broadcast.
                                                if (recType == 9) {
                                                    sendSyncAction(record, recordId);
                                                }
                                                // A crash record stops reading for this round and
                                                // sets the library's crash flag, which keeps later
                                                // rounds from reading records; in this class the
                                                // flag is cleared only when a connection starts or a
                                                // polling round fails.
                                                if (recType == 5) {
                                                    Logger.debug("CobraMainService", "Crash record detected, crash index=" + recordReply.getCrashIndex());
                                                    notifyRecordEvent(record, recordId);
                                                    // handling crash: stop reading records
                                                    maxTime = 0;
                                                    CobraOBDLibrary.getInstance().setHandlingCrash(true);
                                                }

                                                // Types 6, 7, 8, 10 and 12 only raise a record
                                                // event; any other type is saved and deleted with no
                                                // broadcast.
                                                if (recType == 6
                                                        || recType == 7
                                                        || recType == 8) {
                                                    notifyRecordEvent(record, recordId);
                                                }

                                                if (recType == 12) {
                                                    notifyRecordEvent(record, recordId);
                                                }

                                                if (recType == 10) {
                                                    Logger.debug("CobraMainService", "Journey Record received");
                                                    notifyRecordEvent(record, recordId);
                                                }

                                            }
                                        } else Logger.debug("CobraMainService", "Invalid reply returned!");
                                    }
                                } else {
                                    // A null poll reply clears the stored reply and still falls
                                    // through to the normal pause.
                                    if (activeDongle != null) {
                                        activeDongle.setLastPollingReply(null);
                                    }
                                }

                                // pause for the rest of the active or background polling interval
                                if (interactive) {
                                    // The pause is the rest of the period after this round, e.g. a
                                    // 1000 ms period and a round of 300 ms give 700 ms; a round
                                    // longer than the period gives a negative value, raised to 50
                                    // ms below.
                                    PAUSE_DELAY = pollingActiveInterval - Utils.realDate().getTime() + lastPollingTimestamp;
                                } else {
                                    PAUSE_DELAY = pollingBgInterval - Utils.realDate().getTime() + lastPollingTimestamp;
                                }


                            } catch (Exception ex) {
                                // Send failures and rethrown IOExceptions end the connection:
                                // crash flag cleared, resources released, state forced to 0 and
                                // broadcast, GPS tracking stopped, and the next connection
                                // attempted after pollingBgInterval.
                                CobraOBDLibrary.getInstance().setHandlingCrash(false);
                                activeDongle.releaseResources();
                                activeDongle.setState(0);

                                sendDongleStateChangedAction(activeDongle.getState(), null, -1);
                                PAUSE_DELAY = pollingBgInterval;

                                updateNotification(activeDongle);
                                Logger.debug("CobraMainService", "disable gps updates:" + gpsManager.getLocManager().isProviderEnabled(LocationManager.GPS_PROVIDER));

                                gpsManager.stopTracking();
                            }
                            break;
                    }
                } else {
                    // Bluetooth on but no dongle object because none is stored: try again each
                    // second.
                    PAUSE_DELAY =1000;
                }
            } else {
                // Bluetooth off or missing: wait btBgInterval; the receiver wakes the loop early
                // on any Bluetooth event.
                PAUSE_DELAY = btBgInterval;
                Logger.debug("CobraMainService", "Bluetooth off or not active:" + btAdapter+", isActive:"+(btAdapter!=null ? btAdapter.isEnabled() : "-"));
            }

            // The 50 ms floor keeps a zero or negative remaining time from reaching the wait,
            // since wait(0) would block until notified.
            if (PAUSE_DELAY < 50) PAUSE_DELAY = 50;

            if (PAUSE_DELAY > 0) {
                // Timed wait on mainthread so start commands, Bluetooth events and shutdown can
                // cut it short with notifyAll.
                synchronized (mainthread) {
                    try {
                        mainthread.wait(PAUSE_DELAY);
                    } catch (InterruptedException e) {
                        Logger.debug("CobraMainService", "mainThread interrupted");
                    }
                }
            }
        }

        // After running turns false the GPS manager is released and, in foreground mode, the
        // service notification is removed.
        gpsManager.release();


        if (cobraLib.foregroundServiceEnabled()) {
            // Notification manager
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Clear notification
            notificationManager.cancel(4097);
        }

        Logger.debug("CobraMainService", "mainThread STOPPED");


    }

    /**
     * The sync action carries the record and its database id only when a record is given.
     */
    public void sendSyncAction(Record record, long recordId) {
        Intent syncIntent = new Intent("com.tordefen.mobile.cobraobdlibrary.ACTION_SYNC_EVENT");
        if (record != null) {
            syncIntent.putExtra("EXTRA_RECORD", record);
            syncIntent.putExtra("EXTRA_RECORDID", recordId);
        }
        sendBroadcast(syncIntent);
    }

    /**
     * Connection broadcast: same action as other state changes, but carrying the ER snapshot and
     * the private key, which may be null, instead of a record.
     */
    public void sendDongleConnectedAction(int newState, String currentERSnapshot, byte[] privateKey) {
        Intent dongleStateIntent = new Intent("com.tordefen.mobile.cobraobdlibrary.ACTION_DONGLE_STATE_CHANGED");
        dongleStateIntent.putExtra("EXTRA_STATE", newState);
        dongleStateIntent.putExtra("EXTRA_CURRENTSNAPSHOT", currentERSnapshot);
        dongleStateIntent.putExtra("EXTRA_PRIVATEKEY", privateKey);
        dongleStateIntent.setPackage(getPackageName());

        sendBroadcast(dongleStateIntent);
    }

    /**
     * State broadcast limited to this app's package; record and id are added only for a non-null
     * record, and callers pass -1 as the id when there is none.
     */
    public void sendDongleStateChangedAction(int newState, Record record, long recordId) {
        Intent dongleStateIntent = new Intent("com.tordefen.mobile.cobraobdlibrary.ACTION_DONGLE_STATE_CHANGED");
        dongleStateIntent.putExtra("EXTRA_STATE", newState);
        if (record != null) {
            dongleStateIntent.putExtra("EXTRA_RECORD", record);
            dongleStateIntent.putExtra("EXTRA_RECORDID", recordId);
        }
        dongleStateIntent.setPackage(getPackageName());
        sendBroadcast(dongleStateIntent);
    }

    /**
     * Each valid poll reply is broadcast within the app's package.
     */
    public void notifyDonglePollResult(OBDPollingReply reply) {
        Intent dongleIntent = new Intent("com.tordefen.mobile.cobraobdlibrary.ACTION_DONGLE_POLL_EXECUTED");
        dongleIntent.putExtra("EXTRA_POLL", reply);
        dongleIntent.setPackage(getPackageName());
        sendBroadcast(dongleIntent);
    }

    /**
     * Event type D maps to started and t to updated; any other value, including null, maps to
     * ended.
     */
    public void notifyTripEvent(TripEvent tripEvent, Record record, long recordId) {
        String evType = tripEvent.getTripEventType();
        String action;
        if ("D".equals(evType)) {
            action = "com.tordefen.mobile.cobraobdlibrary.ACTION_DONGLE_TRIP_STARTED";
        } else if ("t".equals(evType)) {
            action = "com.tordefen.mobile.cobraobdlibrary.ACTION_DONGLE_TRIP_UPDATED";
        } else {
            action = "com.tordefen.mobile.cobraobdlibrary.ACTION_DONGLE_TRIP_ENDED";
        }

        Intent tripEventIntent = new Intent(action);
        tripEventIntent.putExtra("EXTRA_TRIP", tripEvent);
        if (record != null) {
            tripEventIntent.putExtra("EXTRA_RECORD", record);
            tripEventIntent.putExtra("EXTRA_RECORDID", recordId);
        }
        tripEventIntent.setPackage(getPackageName());
        sendBroadcast(tripEventIntent);
    }

    /**
     * Record events always carry the record and its database id.
     */
    public void notifyRecordEvent(Record record, long recordId) {
        String action = "com.tordefen.mobile.cobraobdlibrary.ACTION_DONGLE_GETRECORD_EVENT";
        Intent eventIntent = new Intent(action);
        eventIntent.putExtra("EXTRA_RECORD", record);
        eventIntent.putExtra("EXTRA_RECORDID", recordId);
        eventIntent.setPackage(getPackageName());
        sendBroadcast(eventIntent);
    }

    /**
     * Default overload: 5000 ms timeout, then 3 retries through the next overload.
     */
    public byte[] sendCommand(CobraOBDDevice dongle, byte[] command) throws Exception {
        return sendCommand(dongle, command, 5000);
    }

    public byte[] sendCommand(CobraOBDDevice dongle, byte[] command, long timeout) throws Exception {
        return dongle.sendCommand(command, timeout, 3);
    }

    /**
     * Timeout and retry count go straight to the dongle, which may throw; callers either catch or
     * let the connection fail.
     */
    public byte[] sendCommand(CobraOBDDevice dongle, byte[] command, long timeout, int retries) throws Exception {
        return dongle.sendCommand(command, timeout, retries);
    }

    // Receiver for bluetooth events
    private class BluetoothReceiver extends BroadcastReceiver {

        /**
         * Runs on the main thread for every registered Bluetooth action and, while the worker is
         * running, always ends by waking it so any event starts a fresh cycle.
         */
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Logger.debug("CobraMainService", "BluetoothReceiver onReceive():" + action);
            // check bluetooth state
            int newBTState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            Logger.debug("CobraMainService", "BT state:" + newBTState);
            CobraOBDDevice activeDongle = CobraOBDLibrary.getInstance().getActiveDongle();
            // EXTRA_STATE is read from every intent with 0 as default; the link and pairing
            // intents do not carry it, so only an adapter change to turning off or off enters this
            // branch, which marks the dongle as state 0 and stops GPS tracking.
            if (newBTState == BluetoothAdapter.STATE_TURNING_OFF || newBTState == BluetoothAdapter.STATE_OFF) {
                Logger.debug("CobraMainService", "BT turned off");
                if (activeDongle != null) {
                    activeDongle.setState(0);
                    sendDongleStateChangedAction(activeDongle.getState(), null, -1);
                }
                PAUSE_DELAY = pollingBgInterval;
                updateNotification(activeDongle);
                if (gpsManager != null) {
                    Logger.debug("CobraMainService", "disable gps updates:" + gpsManager.getLocManager().isProviderEnabled(LocationManager.GPS_PROVIDER));
                    gpsManager.stopTracking();
                }
            }
            if (action.equals("android.bluetooth.device.action.PAIRING_REQUEST")) {
                Logger.debug("REMOTE BLUETOOTH RECEIVER", "Pairing request received");
                BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Pairing requests from the active dongle's address, compared without case, are
                // confirmed through setPairingConfirmation found by reflection; any failure is
                // only logged.
                if (remoteDevice != null && activeDongle != null && remoteDevice.getAddress().equalsIgnoreCase(activeDongle.getAddress())) try {
                    Method m = remoteDevice.getClass().getMethod("setPairingConfirmation", boolean.class);
                    boolean result = (Boolean) m.invoke(remoteDevice, true);
                    Logger.debug("REMOTE BLUETOOTH RECEIVER", "Pairing confirmed:" + result);
                } catch (Throwable t) {
                    Logger.error("REMOTE BLUETOOTH RECEIVER", t, "Unable to auto-pair");
                }
            }
            if (action.equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
                BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Logger.error("REMOTE BLUETOOTH RECEIVER", "Remote Device:" + remoteDevice + " -->" + (remoteDevice == null ? "" : remoteDevice.getName()) + " " + (remoteDevice == null ? "" : remoteDevice.getAddress()));
                // A link loss from any device whose name starts with 1070_ releases the dongle's
                // resources at once, without comparing addresses.
                if (remoteDevice != null && remoteDevice.getName() != null && remoteDevice.getName().startsWith("1070_")) {
                    PAUSE_DELAY = 0;
                    if (activeDongle != null) activeDongle.releaseResources();
                    Logger.error("CobraMainService", "activeDongle.restarted");
                    updateNotification(activeDongle);
                }
            }
            if (action.equals("android.bluetooth.device.action.ACL_CONNECTED")) {
                BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Logger.error("REMOTE BLUETOOTH RECEIVER", "Remote Device:" + remoteDevice + " -->" + (remoteDevice == null ? "" : remoteDevice.getName()) + " " + (remoteDevice == null ? "" : remoteDevice.getAddress()));
                if (remoteDevice != null && remoteDevice.getName() != null && remoteDevice.getName().startsWith("1070_")) {
                    // An incoming link from such a device is only logged, with a note when it is
                    // not bonded.
                    if (remoteDevice.getBondState() != BluetoothDevice.BOND_BONDED)
                        Logger.debug("REMOTE BLUETOOTH RECEIVER", "remote dongle is not bonded!...");

                    Logger.debug("REMOTE BLUETOOTH RECEIVER", "INCOMING CONNECTION FROM OBD " + remoteDevice.getName());
                }
            }

            if (CobraMainService.this.mainthread != null && CobraMainService.this.running) {
                synchronized (mainthread) {
                    mainthread.notifyAll();
                }
            }
        }
    }

    /*
    Create an instance of the OBD Bluetooth Dongle
     */

    CobraBluetoothDongle createDongleInstance() {
        // The stored value holds the device name, a newline, then the MAC address; a value without
        // a newline makes info[1] throw. No stored value returns null.
        CobraBluetoothDongle dongle = null;
        // build the dongle from the default dongle information stored in secure preferences
        final SecurePreferences prefs = new SecurePreferences(this.getApplicationContext());
        String val = prefs.getString("defaultDongle", null);
        if (val != null) {
            String[] info = val.split("\n", -1);
            String macAddr = info[1];
            String devName = info[0];
            dongle = new CobraBluetoothDongle(this.getApplicationContext(), devName, macAddr);

        }
        return dongle;
    }

    // readMemory from a Dongle
    public String readMemory(CobraOBDDevice dongle, int memAddress, int len) {
        // Reads len bytes at memAddress and parses them into a string; any failure, including a
        // reply of another type, returns null.
        OBDReadMemoryCommand rmc = new OBDReadMemoryCommand(memAddress, len);
        try {
            byte[] reply = sendCommand(dongle, rmc.getBytes());
            if (reply != null) {
                OBDReadMemoryReply rmr = (OBDReadMemoryReply) OBDCommandReply.buildFromTelegram(reply);
                String s = Format.parseString(rmr.getData());
                Logger.debug("CobraMainService", "Memory read value:" + s);
                return s;
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * In foreground mode the notification always shows, green when the state is 32 and red
     * otherwise; without foreground mode it shows only while connected and is cancelled otherwise.
     */
    private void updateNotification(CobraOBDDevice dongle) {

        String msg = getString(R.string.service_started);
        int iconID = R.drawable.red_notify;
        int largeIconID = R.drawable.red_notify_big;

        // With no dongle the text stays at the service-started message.
        if (dongle != null) {
            switch (dongle.getState()) {
                case 32:
                    msg = getString(R.string.obd_device_connected);
                    iconID = R.drawable.green_notify;
                    largeIconID = R.drawable.green_notify_big;
                    break;
                default:
                    msg = getString(R.string.obd_device_disconnected);
                    iconID = R.drawable.red_notify;
                    largeIconID = R.drawable.red_notify_big;
            }
        }

        if (cobraLib.foregroundServiceEnabled()) {
            Notification notification = createNotification(msg, iconID, largeIconID);
            // Notification Manager
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Show notification with new Text
            notificationManager.notify(4097, notification);
        } else {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // No dongle: remove notification
            if (dongle == null) {
                notificationManager.cancel(4097);
            } else {
                // Dongle present: in connected state, update the notification
                if (dongle.getState() == 32) {
                    Notification notification = createNotification(msg, iconID, largeIconID);
                    notificationManager.notify(4097, notification);
                } else {
                    // in disconnected state, hide it
                    notificationManager.cancel(4097);
                }
            }
        }
    }

    /**
     * Tapping opens the app's launch activity; the notification is ongoing, so it cannot be swiped
     * away.
     */
    private Notification createNotification(String msg, int iconID, int largeIconId) {
        PackageManager pm = this.getPackageManager();
        Intent notificationIntent = pm.getLaunchIntentForPackage(this.getPackageName());
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
        Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), largeIconId);
        Notification notif = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.obd_service))
                .setContentText(msg).setSmallIcon(iconID)
                .setLargeIcon(largeIcon)
                .setContentIntent(pIntent)
                .setOngoing(true).build();
        return notif;
    }

    /**
     * Context.stopService called on the service itself: the forcekill extra leaves foreground
     * mode, and the worker is woken before the stop request is passed on.
     */
    @Override
    public boolean stopService(Intent name) {
        Logger.debug("CobraMainService", "OBD stopService()");
        // EXIT_FOREGROUND FLAG
        if (name.hasExtra("forcekill") && name.getBooleanExtra("forcekill", false)) {
            Logger.debug("CobraMainService", "exit foreground");
            stopForeground(true);
        }
        if (CobraMainService.this.mainthread != null && CobraMainService.this.mainthread.isAlive()) {
            synchronized (mainthread) {
                mainthread.notifyAll();
            }
        }
        return super.stopService(name);
    }

    /**
     * running is cleared before notifyAll so the woken worker leaves its loop; then the receiver,
     * GPS manager, player, foreground state and notification are released.
     */
    @Override
    public void onDestroy() {
        Logger.debug("CobraMainService", "onDestroy()");
        CobraMainService.this.running = false;
        if (CobraMainService.this.mainthread != null && CobraMainService.this.mainthread.isAlive()) {
            synchronized (mainthread) {
                mainthread.notifyAll();
            }
        }

        if (btReceiver != null) {
            unregisterReceiver(btReceiver);
            // Cleared so a later onStartCommand on this instance would register the receiver
            // again.
            btReceiver = null;
        }
        if (gpsManager != null) {
            gpsManager.release();
        }
        if (mp != null) {
            mp.release();
            mp = null;
        }
        stopForeground(true); // exit foreground
        // Notification manager
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clear notification
        notificationManager.cancel(4097);

        // A short toast tells the user the service has stopped.
        Toast.makeText(getApplicationContext(), "OBD Service Killed", Toast.LENGTH_SHORT).show();

        super.onDestroy();
    }

}
