/*
 * Runs an Android background service that keeps a worker thread alive and connects the event
 * dispatcher, the message dispatcher and four FIFO managers to one shared Network. Dongle
 * broadcasts arrive on the main thread and are queued to a single-thread executor. That executor
 * handles polling results, dongle-state changes, record processing and crash capture one at a
 * time, in arrival order. Stored records are read from the database and decoded into the shared
 * Params store by fillRecordParams. They are then dispatched by type to trip, crash or alert
 * handling, each ending in a ComProtocol transmit. The broadcast receivers are registered inside
 * mainServiceStarted only after the protocol, FIFOs and executor they rely on exist.
 */
package com.tordefen.mobile.cobraobdserverlibrary;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SmsMessage;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.tordefen.mobile.cobraobdlibrary.CobraOBDLibrary;
import com.tordefen.mobile.cobraobdlibrary.command.ERGetEventInfoCommand;
import com.tordefen.mobile.cobraobdlibrary.command.OBDCommandReply;
import com.tordefen.mobile.cobraobdlibrary.command.OBDGetRecordReply;
import com.tordefen.mobile.cobraobdlibrary.command.OBDPollingReply;
import com.tordefen.mobile.cobraobdlibrary.device.CobraOBDDevice;
import com.tordefen.mobile.cobraobdlibrary.er.EventRecorder;
import com.tordefen.mobile.cobraobdlibrary.event.Event;
import com.tordefen.mobile.cobraobdlibrary.event.EventDispatcher;
import com.tordefen.mobile.cobraobdlibrary.event.EventListener;
import com.tordefen.mobile.cobraobdlibrary.fifo.Fifo;
import com.tordefen.mobile.cobraobdlibrary.gps.GPSManager;
import com.tordefen.mobile.cobraobdlibrary.gps.NavData;
import com.tordefen.mobile.cobraobdlibrary.models.Record;
import com.tordefen.mobile.cobraobdlibrary.models.Trip;
import com.tordefen.mobile.cobraobdlibrary.models.TripEvent;
import com.tordefen.mobile.cobraobdlibrary.utils.Format;
import com.tordefen.mobile.cobraobdlibrary.utils.Utils;
import com.tordefen.mobile.cobraobdserverlibrary.communication.server.ComProtocol;
import com.tordefen.mobile.cobraobdserverlibrary.communication.server.MessagesDispatcher;
import com.tordefen.mobile.cobraobdserverlibrary.communication.server.Network;
import com.tordefen.mobile.cobraobdserverlibrary.communication.server.ProcessServerCommandsTask;
import com.tordefen.mobile.cobraobdserverlibrary.fifo.CrashFifoManager;
import com.tordefen.mobile.cobraobdserverlibrary.fifo.SMSFifoManager;
import com.tordefen.mobile.cobraobdserverlibrary.fifo.SystemFifoManager;
import com.tordefen.mobile.cobraobdserverlibrary.fifo.TripFifoManager;
import com.tordefen.mobile.cobraobdserverlibrary.params.Params;
import com.tordefen.mobile.cobraserverlibrary.models.ServerCommand;
import com.tordefen.mobile.shared.logger.Logger;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The Android Service is also the Runnable run by mainServiceThread and an EventListener on the
 * EventDispatcher singleton. Setup and teardown happen on that worker thread, not in onCreate or
 * onDestroy.
 */
public class CobraServerMainService extends Service implements EventListener, Runnable {

	/**
	 * Static, so it outlives a single service instance; onStartCommand checks it together with
	 * isRunning before starting another worker.
	 */
	private static Thread mainServiceThread;
	private MessagesDispatcher msgDispatcher;
	private EventDispatcher dispatcher;
	private TripFifoManager tripFifoManager;
	private SMSFifoManager smsFifoManager;
	private SystemFifoManager systemFifoManager;
	private CrashFifoManager crashFifoManager;

	private Fifo tripFifo;
	private Fifo smsFifo;
	private Fifo systemFifo;
	private Fifo crashFifo;

	private Network network;
	private ComProtocol protocol;

	/**
	 * Loop flag for run(): set true just before the worker starts and cleared by onDestroy. After
	 * it is cleared the loop exits within about one second and mainServiceStopped runs.
	 */
	private boolean isRunning = false;

	private DongleEventsReceiver eventsReceiver;
	/**
	 * Created in mainServiceStarted; every dongle broadcast becomes one task on it, so those tasks
	 * never overlap.
	 */
	private ThreadPoolExecutor executor;
	private BlockingQueue<Runnable> workQueue;
	private static boolean alarmManagerIsProgrammed = false;
	/**
	 * Count of type-5 records handled since the service last started. It is reset to 0 in
	 * mainServiceStarted and compared against 10 in handleRecord.
	 */
	public static int CURRENT_CPD_PER_DAY_COUNT = 0;

	/**
	 * Forwards only the command's data payload to the ComProtocol fetched in mainServiceStarted,
	 * so the worker thread must have started first.
	 */
	public void processServerCommand(ServerCommand sc) {
		protocol.processServerCommand(sc.getData());
	}

	private Timer serverCheckCommandsTimer;

	/**
	 * Any previous timer is cancelled first, so repeated calls (one per dongle state 32) leave a
	 * single timer. Intervals of 10 s or less become 10: a configured 5 gives a period of 10 *
	 * 1000 = 10000 ms, with the first run 30000 ms after scheduling.
	 */
	public void startCheckServerCommandsTimer() {
		stopCheckServerCommandsTimer();
		long pollingInterval = CobraOBDServerLibrary.getInstance().getServerCommandPollingInterval();
		if(pollingInterval <= 10) {
			pollingInterval = 10;
		}
		
		serverCheckCommandsTimer = new Timer("ServerCommandsTimer");
		serverCheckCommandsTimer.scheduleAtFixedRate(ProcessServerCommandsTask.getInstance(true),
				30000, pollingInterval * 1000);
		Logger.debug("ServerMainService", "Server commands polling timer scheduled at " + pollingInterval + " seconds interval");
	}

	/**
	 * Does nothing when no timer exists; otherwise cancels the Timer, clears the field, then
	 * cancels and releases the shared ProcessServerCommandsTask. Failures from the task calls are
	 * only logged.
	 */
	public void stopCheckServerCommandsTimer() {
		if (serverCheckCommandsTimer != null) {
			serverCheckCommandsTimer.cancel();
			serverCheckCommandsTimer = null;
			try {
				ProcessServerCommandsTask.getInstance().cancel();
				ProcessServerCommandsTask.getInstance().release();
			}
			catch (Throwable t) {
				Logger.error("ServerMainService", t, "ERROR CANCELING TIMER TASK");
			}
			Logger.debug("ServerMainService", "Server commands polling timer stopped");
		}
	}

	@Override
	public void onCreate() {
		Logger.debug("ServerMainService", "onCreate() called");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks Android to recreate the service after it is killed; it is replaced
		// below when no dongle is configured.
		int result = START_STICKY;
		Logger.debug("ServerMainService", "Server Service onStartCommand() called");

		// Registers this instance with the library on every start command; onDestroy sets it back
		// to null.
		CobraOBDServerLibrary.getInstance().setServerMainServiceInstance(this);
		boolean hasDongle = CobraOBDLibrary.getInstance().hasDefaultOBDDongleConfigured(getApplicationContext());
		Logger.debug("CobraServerMainService", "has dongle configured:" + hasDongle);
		
		// An intent extra named START_ALWAYS overrides the missing-dongle check. A null intent, as
		// on a sticky restart, cannot force a start.
		if(intent != null && intent.hasExtra("START_ALWAYS")) {
			if(!hasDongle) {
				hasDongle = true;
				Logger.debug("CobraServerMainService", "forced start without dongle");
			}
		}
		
		// Without a dongle nothing is started, and START_NOT_STICKY keeps Android from recreating
		// the service.
		if(!hasDongle) {
			Logger.debug("CobraServerMainService", "Cobra obd server main service not started withoud dongle"); 
			result = START_NOT_STICKY;
		}
		else {
				// A new worker starts only when none exists, the old one has died, or this
				// instance has not yet set isRunning. Otherwise repeated start commands leave the
				// running thread alone.
				if (mainServiceThread == null || !mainServiceThread.isAlive() || !isRunning) {
					Toast.makeText(this, "Server Thread Started", Toast.LENGTH_SHORT).show();
					mainServiceThread = new Thread(this);
					// One step below normal priority, so the housekeeping loop yields to
					// foreground work.
					mainServiceThread.setPriority(Thread.NORM_PRIORITY - 1);
					isRunning = true;
					mainServiceThread.start();
				}

		}
		return result;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		Logger.debug("ServerMainService", "onBind() called");
		return null;
	}

	@Override
	public void onDestroy() {
		// Clears isRunning so run() leaves its loop, and interrupts pending executor tasks with
		// shutdownNow. Receiver unregistering and manager shutdown happen afterwards on the worker
		// thread, in mainServiceStopped.
		Logger.debug("ServerMainService", "onDestroy() called");
		stopCheckServerCommandsTimer();
		
		Toast.makeText(this, "Server Service killed", Toast.LENGTH_SHORT).show();
		isRunning = false;
		
		if(executor != null) {
			executor.shutdownNow();
		}
		executor = null;
		
		if (mainServiceThread != null) {
			// notifyAll requires holding the monitor of the thread object, hence the synchronized
			// block.
			synchronized(mainServiceThread) {
				mainServiceThread.notifyAll();
			}
		}
		CobraOBDServerLibrary.getInstance().setServerMainServiceInstance(null);
	}


	private void mainServiceStarted() {
		// Runs on the worker thread at the start of run(). Params.initialize comes first because
		// the protocol, the FIFO managers and every handler read and write that store.
		Logger.debug("ServerMainService", "Server Main Service Starting");
		Params.initialize(this);

		this.protocol = CobraOBDServerLibrary.getInstance().getComProtocol();
		this.network = new Network(this);

		// Four persistent FIFOs, each passed to MessagesDispatcher and to exactly one manager
		// below, which drains it over the shared Network.
		this.tripFifo = new Fifo(this, "TripFifo", 2);
		this.smsFifo = new Fifo(this, "SmsFifo", 2);
		this.systemFifo = new Fifo(this, "SystemFifo", 2);
		this.crashFifo = new Fifo(this, "CrashFifo", 2);

		this.dispatcher = EventDispatcher.getInstance();
		this.dispatcher.start();
		// The dispatcher is a singleton that survives service restarts, so the listener is removed
		// before it is added to avoid a duplicate registration.
		this.dispatcher.removeListener(this);
		this.dispatcher.addListener(this, -1);

		this.msgDispatcher = MessagesDispatcher.getInstance();
		// The message dispatcher gets the network and all four FIFOs before start, so its outputs
		// exist when it begins running.
		this.msgDispatcher.configure(this.network, this.smsFifo, this.tripFifo, this.systemFifo, this.crashFifo);
		this.msgDispatcher.start();

		this.smsFifoManager = new SMSFifoManager(this.network, this.smsFifo);
		this.smsFifoManager.start();
		this.tripFifoManager = new TripFifoManager(this.network, this.tripFifo);
		this.tripFifoManager.start();
		// The five millisecond arguments are 10 s, 10 min, 5 min, 20 min and 60 min; only this
		// manager takes timing values.
		this.systemFifoManager = new SystemFifoManager(this.network, this.systemFifo, 10 * 1000, 10 * 60 * 1000, 5 * 60 * 1000, 20 * 60 * 1000, 60 * 60 * 1000);
		this.systemFifoManager.start();
		this.crashFifoManager = new CrashFifoManager(this.network, this.crashFifo);
		this.crashFifoManager.start();

		workQueue = new LinkedBlockingQueue<Runnable>();
		// One core and one maximum thread with an unbounded LinkedBlockingQueue. Tasks never run
		// in parallel, and execute does not reject work while the pool is alive. The 300 s
		// keep-alive does not apply to the core thread by default.
		executor = new ThreadPoolExecutor(1, 1, 300, TimeUnit.SECONDS, workQueue);

		// Every broadcast this receiver gets goes straight to executor.execute, so it is
		// registered only after the executor exists.
		eventsReceiver = new DongleEventsReceiver();
		IntentFilter eventfilter = new IntentFilter("com.tordefen.mobile.cobraobdlibrary.ACTION_DONGLE_STATE_CHANGED");
		eventfilter.addAction("com.tordefen.mobile.cobraobdlibrary.ACTION_CRASH_EVENT");
		eventfilter.addAction("com.tordefen.mobile.cobraobdlibrary.ACTION_CRASH_PICTURE_TAKEN_EVENT");
		eventfilter.addAction("com.tordefen.obd.wakeup_message_received");
		eventfilter.addAction("com.tordefen.mobile.cobraobdlibrary.ACTION_SYNC_EVENT");
		eventfilter.addAction("com.tordefen.mobile.cobraobdlibrary.ACTION_DONGLE_GETRECORD_EVENT");
		eventfilter.addAction("com.tordefen.mobile.cobraobdlibrary.ACTION_DONGLE_POLL_EXECUTED");
		// From Android 13 an export flag can be passed. RECEIVER_NOT_EXPORTED limits the receiver
		// to broadcasts from this app and the system, which includes the crash intents this
		// service sends to itself.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(eventsReceiver, eventfilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			this.registerReceiver(eventsReceiver, eventfilter);
		}
		Logger.debug("ServerMainService", "Event Receiver registered: " + eventsReceiver);

		// Lets the FIFO managers be restarted when the device connects to Wi-Fi.
		networkChangeReceiver = new NetworkChangeReceiver();
		IntentFilter netFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		this.registerReceiver(networkChangeReceiver, netFilter);
		Logger.debug("Connectivity receiver registered");
		
		// Stores the Bluetooth address without colons under AE and saves Params. From API 23 it is
		// read from the secure settings key instead of BluetoothAdapter.getAddress. Any exception,
		// including a null value, is only logged and leaves AE unchanged.
		try {
			String mac = null;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				mac = Settings.Secure.getString(this.getContentResolver(), "bluetooth_address").replaceAll("\\:", "");
			}
			else {
			   BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			   mac = adapter.getAddress().replaceAll("\\:", "");
			}
			
			Params.setString("AE", mac.replaceAll("\\:", ""));
			Params.save();
			Logger.debug("Bluetooth mac address retrieved ->" + mac);
		}
		catch(Exception e) {
			Logger.debug("Error retrieving BT MAC Address");
		}
		

		Logger.debug("ServerMainService", "Transmit mas event on service start");
		// Sends event 6 for the service start and resets the type-5 counter, then starts the
		// protocol's heartbeat timer with false.
		this.protocol.transmitEvent(6);
		CURRENT_CPD_PER_DAY_COUNT = 0;
		this.protocol.startHeartBeatTimer(false);
		
		Logger.debug("ServerMainService", "Http Host:" + Params.getString("gT"));
	}

	private NetworkChangeReceiver networkChangeReceiver;
	/**
	 * Acts only when the extras hold network info for an available, connected Wi-Fi network; other
	 * network types and disconnections are ignored.
	 */
	private class NetworkChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.debug("Network connectivity changed:" + intent + ", extras:" + intent.getExtras());
			Bundle extras = intent.getExtras();
			if(extras != null) {
				NetworkInfo networkInfo = (NetworkInfo) extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
				
				if(networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					Logger.debug("Reconnected to wifi, restart fifos");
					// All four managers re-enter phase 1. They are assigned before this receiver
					// is registered, so they are set when it fires.
					CobraServerMainService.this.smsFifoManager.reEnterPhase1();
					CobraServerMainService.this.tripFifoManager.reEnterPhase1();
					CobraServerMainService.this.systemFifoManager.reEnterPhase1();
					CobraServerMainService.this.crashFifoManager.reEnterPhase1();
				}
			}
		}
		
	}
	
	private void mainServiceStopped() {
		// Runs on the worker thread after the loop exits. Stops the message dispatcher, then the
		// four FIFO managers, then detaches from and stops the event dispatcher, unregisters both
		// receivers and stops server-command polling.
		Logger.info("ServerMainService", "---------- Server Main Service Stopping ----------");

		this.msgDispatcher.stop();

		this.smsFifoManager.stop();
		this.tripFifoManager.stop();
		this.systemFifoManager.stop();
		this.crashFifoManager.stop();

		this.dispatcher.removeListener(this);
		this.dispatcher.stop();

		// unregisterReceiver throws for a receiver that is not registered, so each call is guarded
		// and its failure only logged.
		if (eventsReceiver != null) {
			try {
				Logger.debug("ServerMainService", "Unregistering receiver");
				this.unregisterReceiver(eventsReceiver);
				Logger.debug("ServerMainService", "Unregistered receiver");
			}
			catch (Throwable t) {
				Logger.error("ServerMainService", t, "Error while unregistering receiver");
			}
			eventsReceiver = null;
		}
		if (networkChangeReceiver != null) {
			try {
				Logger.debug("ServerMainService", "Unregistering network receiver");
				this.unregisterReceiver(networkChangeReceiver);
				Logger.debug("ServerMainService", "Unregistered network receiver");
			}
			catch (Throwable t) {
				Logger.error("ServerMainService", t, "Error while unregistering network receiver");
			}
		}
		stopCheckServerCommandsTimer();

		Logger.debug("ServerMainService", "---------- Server Main Service Thread stopped ----------");
	}

	public void run() {
		// Sleeps one second per pass until isRunning is cleared. An interrupt or any other
		// exception is swallowed, and the loop checks the flag again.
		mainServiceStarted();
		long lastNotifyTime = SystemClock.elapsedRealtime();

		while (isRunning) {
			try {
				// wait one second
				Thread.sleep(1000);
				
				final long oneHour = 60 * 60 * 1000;
				long now = SystemClock.elapsedRealtime();
				// oneHour / 6 is 600000 ms, so the alive line is logged about every ten minutes;
				// one-second sleeps make each gap slightly longer.
				if(now - lastNotifyTime > oneHour / 6) {
					Logger.debug("ServerMainService", "------- Server Service is alive at %s ---------- ", Utils.realDate().toString());
					lastNotifyTime = now;
				}

			}
			catch (Exception e) {
			}
		}

		mainServiceStopped();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public void processEvent(Event ev) {
		// Event types are single-bit values. Only type 1 does work, passing its payload to
		// ComProtocol.processIncomingSms; the listed others are only logged and any unlisted type
		// is ignored.
		int eventType = ev.getType();
		switch (eventType) {
			case 1: {
				Logger.info("ServerMainService", "\ufffd SMSIN Event: " + ev.getPayload());
				protocol.processIncomingSms(ev.getPayload());
				break;
			}

			case 2: {
				Logger.info("ServerMainService", "\ufffd OBD_CONNECTED Event");
				break;
			}

			case 4: {
				Logger.info("ServerMainService", "\ufffd OBD_DISCONNECTED Event");
				break;
			}

			case 8: {
				Logger.info("ServerMainService", "\ufffd FRESH_NAV Event: " + ev.getPayload());
				break;
			}

			case 16: {
				Logger.info("ServerMainService", "\ufffd PARAM_CHANGED Event");
				break;
			}

			case 32: {
				Logger.info("ServerMainService", "\ufffd TEST Event");
				break;
			}

			case 64: {
				Logger.info("ServerMainService", "\ufffd SET_FROM_SERVER Event");
				break;
			}

			case 128: {
				Logger.info("ServerMainService", "\ufffd CRASH_NOTIFIED Event");
				break;
			}

			case 256: {
				Logger.info("ServerMainService", "\ufffd FIFO_PUSH Event");
				break;
			}

			case 512: {
				Logger.info("ServerMainService", "\ufffd KEY_ON Event");
				break;
			}

			case 1024: {
				Logger.info("ServerMainService", "\ufffd KEY_OFF Event");
				break;
			}

		}
	}

	/**
	 * These getters return null until mainServiceStarted has run on the worker thread.
	 */
	public Fifo getTripFifo() {
		return tripFifo;
	}

	public Fifo getSmsFifo() {
		return smsFifo;
	}

	public Fifo getSystemFifo() {
		return systemFifo;
	}

	public Fifo getCrashFifo() {
		return crashFifo;
	}

	public void processPollResult(OBDPollingReply r) {
		// Copies one polling reply into Params and saves once at the end. Battery voltage is
		// divided by 20, so 250 is stored as 12. AN gets the current UTC time as ddMMyyHHmmss, not
		// a time from the reply.
		Params.setInt("AO", r.getNextWriteIndex());
		Params.setInt("AP", r.getNextRecordIndex());
		Params.setInt("AQ", r.getTripID());
		Params.setInt("AR", r.getTripIndex());
		Params.setInt("AS", r.getTripMileage());
		Params.setInt("AT", r.getTripMaxSpeed());
		Params.setInt("AU", r.getCurrentMileage());
		Params.setInt("AV", r.getCurrentSpeed());
		Params.setInt("AW", r.getBatteryVoltage() / 20);
		Params.setString("AX", r.getVin());
		Params.setInt("Aa", r.getObdStatus());
		
		// The event-recorder values all come from r.getErData(): crash index, last and snapshot
		// X/Y/Z, and snapshot status.
		Params.setInt("Ac", r.getErData().getCrashIndex());
		Params.setInt("Ad", r.getErData().getXlast());
		Params.setInt("Ae", r.getErData().getYlast());
		Params.setInt("Af", r.getErData().getZlast());
		Params.setInt("Ag", r.getErData().getXsnap());
		Params.setInt("Ah", r.getErData().getYsnap());
		Params.setInt("Ai", r.getErData().getZsnap());
		Params.setInt("Aj", r.getErData().getSnapStatus());
		Params.setString("AN", Utils.getUTCTimeString("ddMMyyHHmmss"));
		Params.save();
		Logger.debug("CobraServerMainService", "Processed polling result");
	}
	
	public void processDongleEvent(Context c, Intent i) {
		// Called on the main thread by DongleEventsReceiver. The intent is wrapped in a task for
		// the single-thread executor, so long work never blocks broadcast delivery and tasks run
		// in arrival order. Long work includes record loops with 100 ms sleeps and crash capture
		// waiting until 35 s after impact.
		final Intent intent = i;

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					// Just to be safe sleep for a bit
					Thread.sleep(50);
				}
				catch (InterruptedException e) {
				}

				String action = intent.getAction();
				// The record and its id are read before the action is checked; the id defaults to
				// -1 when absent.
				Record rec = (Record)intent.getSerializableExtra("EXTRA_RECORD");
				long recId = intent.getLongExtra("EXTRA_RECORDID", -1);
				Logger.debug("ServerMainService", "Server event receiver onreceive(), action=" + action + ", record present:" + (rec != null) + ", recordId:" + recId);
				// Checks run in this order: a polling result, then any attached record, then the
				// action-specific handling. An intent carrying a record never reaches the state,
				// sync or crash checks.
				if("com.tordefen.mobile.cobraobdlibrary.ACTION_DONGLE_POLL_EXECUTED".equals(action)) {
					OBDPollingReply reply = (OBDPollingReply)intent.getSerializableExtra("EXTRA_POLL");
					processPollResult(reply);
				}
				else
				if(rec != null) {
					// recId is only logged inside handleRecord; that call processes every unsent
					// record in the database, not just this one.
					CobraServerMainService.this.handleRecord(recId);
				}
				else {
					if("com.tordefen.mobile.cobraobdlibrary.ACTION_DONGLE_STATE_CHANGED".equals(action)) {
						Logger.debug("CobraOBD", "Dongle state changed:");
						if (intent.hasExtra("EXTRA_STATE")) {
							int dongle_state = intent.getIntExtra("EXTRA_STATE", 0);
							Logger.debug("CobraOBD", "Dongle state changed: state:" + String.format("0x%X", dongle_state));

							// State values are matched exactly, not as bit flags: 512 sends
							// transmitEvent(0) and 768 sends transmitAlert(0).
							if(dongle_state == 512) {
								Logger.debug("CobraOBD", "Ini event received");
								protocol.transmitEvent(0);
							}

							if(dongle_state == 768) {
								Logger.debug("CobraOBD", "Unpowered event received");
								protocol.transmitAlert(0);
							}
							
							if(dongle_state == 32) {
								// State 32 stores the active dongle's serial and version strings
								// plus the current-snapshot extra, saves them, and stores the
								// private key when one is attached. It then starts server-command
								// polling. With no active dongle the whole task returns before any
								// of this.
								CobraOBDLibrary cobraLib = CobraOBDLibrary.getInstance();
								CobraOBDDevice obdReader = cobraLib.getActiveDongle();
								
								if(obdReader == null) {
									return;
								}
								
								// connected...store data
								Params.setString("AF", obdReader.getSN());
								Params.setString("AH", obdReader.getFirmwareVersion());
								Params.setString("AG", obdReader.getOBDHardwareVersion());
								Params.setString("AI", obdReader.getOBDBootloaderVersion());
								Params.setString("AJ", obdReader.getERFirmwareVersion());
								Params.setString("AK", obdReader.getOBDERBootloaderVersion());
								Params.setString("AL", obdReader.getOBDBTModuleApplicationVersion());
								Params.setString("AM", obdReader.getOBDBTModuleBootloaderVersion());
								
								Params.setString("BX", intent.getStringExtra("EXTRA_CURRENTSNAPSHOT"));
								Params.save();
								
								byte[] pkey = intent.getByteArrayExtra("EXTRA_PRIVATEKEY");
								if(pkey != null) {
									Params.setPrivateKey(pkey);
								}
								
								startCheckServerCommandsTimer();
							}
							
							// States 256 and 0 stop the server-command polling that state 32
							// starts.
							if(dongle_state == 256 || (dongle_state == 0) ) {
								stopCheckServerCommandsTimer();
							}
						}
					}
					// These action checks run whether or not the state branch above matched. Only
					// sync and wakeup exclude each other.
					if (intent.getAction().equals("com.tordefen.mobile.cobraobdlibrary.ACTION_SYNC_EVENT")) {
						CobraServerMainService.this.protocol.transmitEvent(7);
					}
					else
					if (intent.getAction().equals("com.tordefen.obd.wakeup_message_received")) {
						// The wakeup's notify bundle is read only for logging. The server-command
						// task then runs synchronously on the executor thread, outside its polling
						// timer.
						Bundle b = intent.getExtras();
						Bundle notifyBundle = b.getBundle("notify");
						String finalMessage = "";
						if(notifyBundle != null) {
							finalMessage = notifyBundle.getString("device");
						}
						Logger.debug("ServerMainService", "Processing incoming push command for device:" + finalMessage);
						
						ProcessServerCommandsTask.getInstance().run();
					}
					
					if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
						Bundle bundle = intent.getExtras(); // ---get the SMS message passed in---
						SmsMessage[] msgs = null;
						String msgFrom = "";
						String msgBody = "";
						if (bundle != null) {
							// ---retrieve the SMS message received---
							try {
								// Each PDU is decoded separately and forwarded as
								// "call:<sender>,msg:<body>". An exception on any PDU ends the
								// loop for the remaining ones.
								Object[] pdus = (Object[])bundle.get("pdus");
								msgs = new SmsMessage[pdus.length];
								for (int i = 0; i < msgs.length; i++) {
									msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
									msgFrom = msgs[i].getOriginatingAddress();
									msgBody = msgs[i].getMessageBody();
								
									Logger.debug("ServerMainService", "SMS Received from:" + msgFrom + ", content:" + msgBody);
									protocol.processIncomingSms("call:" + msgFrom + ",msg:" + msgBody);
								}
							}
							catch (Exception e) {
								Logger.error("ServerMainService", "Exception caught", e);
							}
						}
					}

					// processCrashRecord broadcasts this action through notifyCrashEvent. The
					// alert is therefore a new executor task, sent only after the record loop that
					// raised it finishes.
					if ("com.tordefen.mobile.cobraobdlibrary.ACTION_CRASH_EVENT".equals(action)) {
						CobraServerMainService.this.protocol.transmitAlert(1);
					}
					// Sent by notifyCrashPicture after BR has been saved, so the logged GPS
					// picture is the one just stored.
					if ("com.tordefen.mobile.cobraobdlibrary.ACTION_CRASH_PICTURE_TAKEN_EVENT".equals(action)) {
						Logger.debug("ServerMainService", "Crash picture taken event received: gps:" + Params.getString("BR"));
						CobraServerMainService.this.protocol.transmitEvent(4);
					}
				}
			}
		};

		executor.execute(runnable);
		// The completed and total task counts from ThreadPoolExecutor are approximate snapshots
		// and only logged.
		Logger.debug("CobraServerMainService", "Added work to executor, task done=" + executor.getCompletedTaskCount() + "/" + executor.getTaskCount());

	}

	/**
	 * onReceive delegates everything to processDongleEvent, so it returns to the main thread at
	 * once.
	 */
	private class DongleEventsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			processDongleEvent(context, intent);
		}

	}

	public void handleRecord(long recordId) {
		// Runs on the executor thread. Loads every Record whose sent column is false, in ascending
		// Id order, decodes each into Params, dispatches it by record type, then deletes it. An
		// exception inside one record is logged and the loop moves on to the next.
		final ComProtocol protocol = CobraOBDServerLibrary.getInstance().getComProtocol();
		
		Logger.debug("CobraServerMainService", "----- ProcessRecordService ----- started with recordId:" + recordId);

		try {
			List<Record> recordsToParse = new Select()
			.from(Record.class)
			.where("sent = ?", false)
			.orderBy("Id ASC")
			.execute();
			if(recordsToParse != null && recordsToParse.size() != 0) {
				int numRec = recordsToParse.size();
				int maxr = numRec;
				int cIndex = 0;
				
				Logger.debug("CobraServerMainService", "Found " + numRec + " records to be sent");
				for(int rr = 0;rr < maxr;rr++) {
					Record r = recordsToParse.get(rr);
					// record not yet processed, send to server
					boolean processed = true;
					// Set on the protocol before decoding, so transmit calls made for this record
					// can read it.
					protocol.currentRecord = r;
					cIndex++;
					int recordType = r.getRecordType();
					int recordIndex = r.getRecordIndex();
					long recId = r.getId();
					
					Logger.debug("CobraServerMainService", "Process record (" + cIndex + "/" + numRec + ") with id: " + recId + ", type:" + recordType + ", index:" + recordIndex);
					try {
					fillRecordParams(r);
					// Adds 100 ms per record between decoding and dispatch, so 50 queued records
					// take at least 5 s.
					Thread.sleep(100);
					
					switch (recordType) {

						// Types 0, 1 and 2 all go to processTripRecord, which separates them again
						// by type; 0 resets per-trip values and GPS counters.
						case 0:
						case 1:
						case 2: {
							// if this is the first telemetry entry for the trip, build a trip
							// record
							processTripRecord(r);
							break;
						}
						case 3: {
							Logger.debug("CobraOBD", "Ini event received");
							protocol.transmitEvent(0);
							break;
						}
						case 4: {
							Logger.debug("CobraOBD", "Unpowered event received");
							protocol.transmitAlert(0);
							break;
						}
						case 5: {
							
							// The counter rises before the test: records 1 through 10 since
							// service start go to processCrashRecord. The 11th and later only
							// clear the library's crash-handling flag.
							CURRENT_CPD_PER_DAY_COUNT++;
							
							if(CURRENT_CPD_PER_DAY_COUNT > 10) {
								// ignore
								Logger.debug("ServerMainService", "Ignoring CPN alert because processed count is " + CURRENT_CPD_PER_DAY_COUNT + " alerts");
								CobraOBDLibrary.getInstance().setHandlingCrash(false);
							}
							else {
								Logger.debug("ServerMainservice", "Processing CPN alert n." + CURRENT_CPD_PER_DAY_COUNT);
								processCrashRecord(r);
							}
							
							processed = true;
							break;
						}
						// Types 6 to 12 each map to one protocol alert or event code, with no
						// further processing.
						case 6: {
							protocol.transmitAlert(2);
							break;
						}

						case 7: {
							protocol.transmitAlert(3);
							break;
						}
						case 8: {
							protocol.transmitAlert(4);
							break;
						}
						case 9: {
							protocol.transmitEvent(7);
							break;
						}
						case 10: {
							protocol.transmitEvent(8);
							break;
						}
						case 11: {
							protocol.transmitAlert(5);
							break;
						}

						case 12: {
							protocol.transmitEvent(9);
							break;
						}

						default:
							// Unknown types are logged and then deleted like any other record.
							processed = true;
							Logger.error("CobraServerMainService", "Unknown record type:" + recordType);
							break;
					}
					}
					catch (Exception recEx) {
						Logger.error("CobraServerMainService", recEx, "Error processing record with id: " + recId);
					}

					// delete the record so that it will not be parsed again
					if (processed) {
						r.delete();
					}
				}
			}
			else {
				Logger.debug("CobraServerMainService", "Found 0 records to be sent");
			}
		}
		catch (Exception e) {
			Logger.error("CobraServerMainService", e, "Error processing records");
		}
		
		
		Logger.debug("CobraServerMainService", "----- ProcessRecordService ended -----");
	}

	public void fillRecordParams(Record r) throws Exception {
		// Decodes the record's telegram and writes its fields into Params for the protocol. Format
		// 3 fills one key set with base-64 strings and 15 sample slots. Any other format first
		// blanks every field key and then fills only what the reply marks valid. Decoding
		// exceptions propagate to handleRecord.
		OBDGetRecordReply reply = null;
		
		reply = (OBDGetRecordReply) OBDCommandReply.buildFromTelegram(r.getRecord());
		if(reply.getFormat() == 3) {
			Params.setInt("Al", reply.getFormat());
			Params.setString("An",Format.intToString(reply.getRecordType(), 64));
			Logger.debug("original utcTimeStamp:" + reply.getUtcTimestamp());
			// Rounds to the nearest multiple of 8, with halves going up: 1003 gives (1007/8)*8 =
			// 1000, 1004 gives 1008 and 1005 gives 1008. The reply itself is updated, so later
			// reads see the rounded value.
			int utcTS = (reply.getUtcTimestamp() + 4) / 8;
			utcTS *= 8;
			reply.setUtcTimestamp(utcTS);
			Logger.debug("rounded utcTimestamp:" + reply.getUtcTimestamp());
			Params.setLong("Am", reply.getValidityFlags());
			Params.setString("Ao", Format.intToString(utcTS, 64));
			Params.setString("Ap", Format.intToString(reply.getObdStatus(), 64));
			Params.setString("As", Format.intToString(reply.getTripID(), 16));
			Params.setString("Bp", Format.intToString(reply.getTimeSegmentDuration(), 64));
			Params.setString("Bq", Format.intToString(reply.getTripRecordIndex(), 64));
			
			try {
				// BX is the colon-separated snapshot string saved on dongle state 32, and its
				// fifth field is parsed as hex: a fifth field of 1F gives 31. A missing BX or
				// fewer than five fields throws and Cd is left empty.
				int erCs = Integer.parseInt(Params.getString("BX").split("\\:", -1)[4], 16);
				Params.setString("Cd", Format.intToString(erCs, 64));
				Logger.debug("CobraServerMainService","JOU snapshotValue:" + reply.getErSnapshotStatus() + ", current snapshot value:" + erCs);
			}
			catch(Exception e) {
				Logger.error("CobraServerMainService", e, "Error parsing erSnapshot");
				Params.setString("Cd", "");
			}
			
			int offset = 0;
			// A segment duration below 15 shifts the sample window: duration 12 gives offset 3, so
			// the 15 slots read times 3 through 17.
			if(reply.getTimeSegmentDuration() < 15) {
				offset = 0 + (15 - reply.getTimeSegmentDuration());
				
				// if we have a compression with elimination of duplicates....translate the bitmap
				long vf = reply.getValidityFlags();
				// Bit 6 clear means the flags hold a bitmap to be compacted. Mask a covers bits
				// 6+3*offset through 50, and those bits move right by 3*offset. The low six bits
				// stay put and bit 51 is added back. With offset 3 the shift is 9, so bits 15..50
				// land at 6..41.
				if(((1 << 6) & vf) == 0) {
					// we have a bitmap
					long a = 0;
					long off = offset * 3;
					long b = 6 + off;
					while(b <= 50) {
						a += Math.pow(2, b);
						b++;
					}
					
					long vfTrans = (vf & 63) + ((vf & a) >> (int)off);
					
					// keep bit 51 as it is
					vfTrans += (vf & (1L << 51));
					
					Logger.debug("Original validityFlags: " + Long.toBinaryString(reply.getValidityFlags()));
					Logger.debug("Translated validityFlags:" + Long.toBinaryString(vfTrans));
					Params.setLong("Am", vfTrans);
					
				}
				
			}

			// Each of the 15 slots writes acceleration, rpm and speed under its own three keys.
			// When the reply has no data for that time, all three become empty strings, so a slot
			// never keeps the previous record's values.
			OBDGetRecordReply.JOUData e = reply.getJouDataForTime(offset + 0);
			if(e == null) {
				Params.setString("Br", "");
				Params.setString("Bs", "");
				Params.setString("Bt", "");
			}
			else {
				Params.setString("Br", Format.longToStringBase64(e.xyzAcc));
				Params.setString("Bs", Format.intToString(e.rpm, 64));
				Params.setString("Bt", Format.intToString(e.speed, 64));
			}

			e = reply.getJouDataForTime(offset + 1);
			if(e == null) {
				Params.setString("Bu", "");
				Params.setString("Bv", "");
				Params.setString("Bw", "");
			}
			else {
				Params.setString("Bu", Format.longToStringBase64(e.xyzAcc));
				Params.setString("Bv", Format.intToString(e.rpm, 64));
				Params.setString("Bw", Format.intToString(e.speed, 64));
			}
			
			
			e = reply.getJouDataForTime(offset + 2);
			if(e == null) {
				Params.setString("Bx", "");
				Params.setString("By", "");
				Params.setString("Bz", "");
			}
			else {				Params.setString("Bx", Format.longToStringBase64(e.xyzAcc));
				Params.setString("By", Format.intToString(e.rpm, 64));
				Params.setString("Bz", Format.intToString(e.speed, 64));
			}

			e = reply.getJouDataForTime(offset + 3);
			if(e == null) {
				Params.setString("B0", "");
				Params.setString("B1", "");
				Params.setString("B2", "");
			}
			else {				Params.setString("B0", Format.longToStringBase64(e.xyzAcc));
				Params.setString("B1", Format.intToString(e.rpm, 64));
				Params.setString("B2", Format.intToString(e.speed, 64));
			}

			e = reply.getJouDataForTime(offset + 4);
			if(e == null) {
				Params.setString("B3", "");
				Params.setString("B4", "");
				Params.setString("B5", "");
			}
			else {				Params.setString("B3", Format.longToStringBase64(e.xyzAcc));
				Params.setString("B4", Format.intToString(e.rpm, 64));
				Params.setString("B5", Format.intToString(e.speed, 64));
			}

			e = reply.getJouDataForTime(offset + 5);
			if(e == null) {
				Params.setString("B6", "");
				Params.setString("B7", "");
				Params.setString("B8", "");
			}
			else {				Params.setString("B6", Format.longToStringBase64(e.xyzAcc));
				Params.setString("B7", Format.intToString(e.rpm, 64));
				Params.setString("B8", Format.intToString(e.speed, 64));
			}

			e = reply.getJouDataForTime(offset + 6);
			if(e == null) {
				Params.setString("B9", "");
				Params.setString("B*", "");
				Params.setString("B-", "");
			}
			else {				Params.setString("B9", Format.longToStringBase64(e.xyzAcc));
				Params.setString("B*", Format.intToString(e.rpm, 64));
				Params.setString("B-", Format.intToString(e.speed, 64));
			}

			e = reply.getJouDataForTime(offset + 7);
			if(e == null) {
				Params.setString("CA", "");
				Params.setString("CB", "");
				Params.setString("CC", "");
			}
			else {				Params.setString("CA", Format.longToStringBase64(e.xyzAcc));
				Params.setString("CB", Format.intToString(e.rpm, 64));
				Params.setString("CC", Format.intToString(e.speed, 64));
			}

			e = reply.getJouDataForTime(offset + 8);
			if(e == null) {
				Params.setString("CD", "");
				Params.setString("CE", "");
				Params.setString("CF", "");
			}
			else {				Params.setString("CD", Format.longToStringBase64(e.xyzAcc));
				Params.setString("CE", Format.intToString(e.rpm, 64));
				Params.setString("CF", Format.intToString(e.speed, 64));
			}

			e = reply.getJouDataForTime(offset + 9);
			if(e == null) {
				Params.setString("CG", "");
				Params.setString("CH", "");
				Params.setString("CI", "");
			}
			else {				Params.setString("CG", Format.longToStringBase64(e.xyzAcc));
				Params.setString("CH", Format.intToString(e.rpm, 64));
				Params.setString("CI", Format.intToString(e.speed, 64));
			}

			e = reply.getJouDataForTime(offset + 10);
			if(e == null) {
				Params.setString("CJ", "");
				Params.setString("CK", "");
				Params.setString("CL", "");
			}
			else {				Params.setString("CJ", Format.longToStringBase64(e.xyzAcc));
				Params.setString("CK", Format.intToString(e.rpm, 64));
				Params.setString("CL", Format.intToString(e.speed, 64));
			}

			e = reply.getJouDataForTime(offset + 11);
			if(e == null) {
				Params.setString("CM", "");
				Params.setString("CN", "");
				Params.setString("CO", "");
			}
			else {				Params.setString("CM", Format.longToStringBase64(e.xyzAcc));
				Params.setString("CN", Format.intToString(e.rpm, 64));
				Params.setString("CO", Format.intToString(e.speed, 64));
			}

			e = reply.getJouDataForTime(offset + 12);
			if(e == null) {
				Params.setString("CP", "");
				Params.setString("CQ", "");
				Params.setString("CR", "");
			}
			else {				Params.setString("CP", Format.longToStringBase64(e.xyzAcc));
				Params.setString("CQ", Format.intToString(e.rpm, 64));
				Params.setString("CR", Format.intToString(e.speed, 64));
			}

			e = reply.getJouDataForTime(offset + 13);
			if(e == null) {
				Params.setString("CS", "");
				Params.setString("CT", "");
				Params.setString("CU", "");
			}
			else {				Params.setString("CS", Format.longToStringBase64(e.xyzAcc));
				Params.setString("CT", Format.intToString(e.rpm, 64));
				Params.setString("CU", Format.intToString(e.speed, 64));
			}

			e = reply.getJouDataForTime(offset + 14);
			if(e == null) {
				Params.setString("CV", "");
				Params.setString("CW", "");
				Params.setString("CX", "");
			}
			else {				Params.setString("CV", Format.longToStringBase64(e.xyzAcc));
				Params.setString("CW", Format.intToString(e.rpm, 64));
				Params.setString("CX", Format.intToString(e.speed, 64));
			}

			Params.save();
		}
		else {
			// Validity flags are stored as an int here, while format 3 stores them with setLong.
			Params.setInt("Am", (int)reply.getValidityFlags());
			Params.setInt("Al", reply.getFormat());
			// Every field key is blanked first, so a value missing from this record cannot carry
			// over from the previous one.
			Params.setString("An", "");
			Params.setString("Ao", "");
			Params.setString("Ap", "");
			Params.setString("Aq", "");
			Params.setString("Ar", "");
			Params.setString("As", "");
			Params.setString("At", "");
			Params.setString("Au", "");
			Params.setString("Av", "");
			Params.setString("Aw", "");
			Params.setString("Ax", "");
			Params.setString("Ay", "");
			Params.setString("Az", "");
			Params.setString("A0", "");
			Params.setString("A1", "");
			Params.setString("A2", "");
			Params.setString("A3", "");
			Params.setString("A4", "");
			Params.setString("A5", "");
			Params.setString("A6", "");
			Params.setString("A7", "");
			Params.setString("A8", "");
			Params.setString("A9", "");
			Params.setString("A*", "");
			Params.setString("BA", "");
			Params.setString("A-", "");
			Params.setString("Ak", "");
			Params.setString("BY", "");

			if(reply.recordTypeIsValid()) {
				Params.setString("An", Format.intToString(reply.getRecordType(), 64));
			}

			if(reply.utcTimestampIsValid()) {
				// Masked to an unsigned 32-bit value before encoding, so a stored -1 becomes
				// 4294967295.
				Params.setString("Ao", Format.longToString(reply.getUtcTimestamp() & 0xFFFFFFFFL, 64));
			}

			if(reply.obdStatusIsValid()) {
				Params.setString("Ap", Format.intToString(reply.getObdStatus(), 64));
			}

			if(reply.vehicleSpeedIsValid()) {
				Params.setString("Aq", Format.intToString(reply.getVehicleSpeed(), 64));
			}
			if(reply.vehicleMileageIsValid()) {
				Params.setString("Ar", Format.intToString(reply.getVehicleMileage(), 64));
			}
			if(reply.tripIdIsValid()) {
				Params.setString("As", Format.intToString(reply.getTripID(), 16));
			}
			if(reply.tripRecordIndexIsValid()) {
				Params.setString("At", Format.intToString(reply.getTripRecordIndex(), 16));
			}
			if(reply.tripMaxSpeedIsValid()) {
				// Speeds are divided by 1.61 and rounded, so 100 becomes 62.11 and is stored as
				// 62.
				Params.setString("Au", Format.intToString(Math.round((float)reply.getTripMaxSpeed() / 1.61f), 64));
			}
			if(reply.crashIndexIsValid()) {
				Params.setString("Av", Format.intToString(reply.getCrashIndex(), 64));
			}
			if(reply.tripMaxSpeedDeltaIsValid()) {
				Params.setString("Aw", Format.intToString(Math.round((float)reply.getTripMaxSpeedDelta() / 1.61f), 64));
			}
			if(reply.tripIdleTimeIsValid()) {
				Params.setString("Ax", Format.intToString(reply.getTripIdleTime(), 64));
			}
			if(reply.vehicleTotalEngineOnTimeIsValid()) {
				Params.setString("Ay", Format.intToString(reply.getTripEngineOnTime(), 64));
			}

			if(reply.tripMileageIsValid()) {
				Params.setString("Az", Format.intToString(reply.getTripMileage(), 64));
			}

			if(reply.gpsCompactNavIsValid()) {
				Params.setString("A0", Format.byteArrayToStringBase64(reply.getCompactNavData()));
			}

			if(reply.drivingBehaviourCountersAreValid()) {
				// Counters are masked to 16 bits, so -1 is sent as 65535.
				Params.setString("A1", Format.intToString(reply.getTripAcceleration1Counter() & 0xFFFF, 64));
				Params.setString("A2", Format.intToString(reply.getTripAcceleration2Counter() & 0xFFFF, 64));
				Params.setString("A3", Format.intToString(reply.getTripAcceleration3Counter() & 0xFFFF, 64));
				Params.setString("A4", Format.intToString(reply.getTripAcceleration4Counter() & 0xFFFF, 64));
				Params.setString("A5", Format.intToString(reply.getTripAcceleration5Counter() & 0xFFFF, 64));
				Params.setString("A6", Format.intToString(reply.getTripDeceleration1Counter() & 0xFFFF, 64));
				Params.setString("A7", Format.intToString(reply.getTripDeceleration2Counter() & 0xFFFF, 64));
				Params.setString("A8", Format.intToString(reply.getTripDeceleration3Counter() & 0xFFFF, 64));
				Params.setString("A9", Format.intToString(reply.getTripDeceleration4Counter() & 0xFFFF, 64));
				Params.setString("A*", Format.intToString(reply.getTripDeceleration5Counter() & 0xFFFF, 64));
			}

			if(reply.ucTimestampIsValid()) {
				Params.setString("A-", Format.intToString(reply.getUc_timestamp(), 64));
			}

			if(reply.utcTimestampIsValid()) {
				// Ak takes the phone's current UTC time, not the record's timestamp, and only when
				// that timestamp is valid.
				Params.setString("Ak", Utils.getUTCTimeString("ddMMyyHHmmss"));
			}
			
			if(reply.disconnectionCounterIsValid()) {
				Params.setString("BA", Format.intToString(reply.getDisconnectionCounter(), 64));
			}
			
			// add VIN
			Params.setString("BY", reply.getVin());

			Logger.debug("ProcessRecordsService", "Record timestamp:" + reply.getUtcTimestamp() + " -> " + Params.getString("Ao") + " -> " + Format.b64StringToLong(Params.getString("Ao")));

			Params.getAlias("BI");

			Params.save();
		}
	}

	/**
	 * Turns a trip record of type 0-2 into a TripEvent, taking GPS data from the phone's location
	 * history or from the record's own nav data. It then creates or updates the matching Trip,
	 * saves the event, refreshes trip-level Params and transmits the mapped event code.
	 */
	public void processTripRecord(Record r) throws Exception {
		int recType;
		OBDGetRecordReply reply = null;
		
		reply = (OBDGetRecordReply) OBDCommandReply.buildFromTelegram(r.getRecord());

		recType = r.getRecordType();
		Logger.debug("ProcessRecordService", "trip record data: max speed:" + reply.getTripMaxSpeed());
		Logger.debug("ProcessRecordService", "trip record data:" + Utils.byteArrayToString(reply.getObdrecordBytes()));
		Logger.debug("ProcessRecordService", "Record timestamp:" + reply.getUtcTimestamp() + ", uc_timestamp:" + reply.getUc_timestamp() + ", timestamp date=" + Utils.getUTCTimeFromDelta(reply.getUtcTimestamp()) + ", UC time date:"
				+ Utils.getUTCTimeFromDelta(reply.getUc_timestamp()));
		// ignoring validation for now

		GPSManager gpsManager = GPSManager.getInstance();
		CobraOBDLibrary cobraLib = CobraOBDLibrary.getInstance();
		Trip trip = null;

		// is this the departure event?
		if (recType == 0) {
			reply.getTripID();
			reply.getVehicleMileage();
			reply.getUtcTimestamp();

			
			// Type 0 stores the record index and mileage and zeroes Ax, Au, Aw, YE, YD and A1
			// through A* before saving.
			Params.setString("At", Format.intToString(reply.getTripRecordIndex(), 16));
			Params.setString("Az", Format.intToString(reply.getVehicleMileage(), 64));
			Params.setString("Ax", Format.intToString(0, 64));
			Params.setString("Au", Format.intToString(0, 64));
			Params.setString("Aw", Format.intToString(0, 64));
			Params.setInt("YE", 0);
			Params.setInt("YD", 0);
			
			Params.setString("A*", Format.intToString(0, 64));
			Params.setString("A9", Format.intToString(0, 64));
			Params.setString("A8", Format.intToString(0, 64));
			Params.setString("A7", Format.intToString(0, 64));
			Params.setString("A6", Format.intToString(0, 64));
			Params.setString("A5", Format.intToString(0, 64));
			Params.setString("A4", Format.intToString(0, 64));
			Params.setString("A3", Format.intToString(0, 64));
			Params.setString("A2", Format.intToString(0, 64));
			Params.setString("A1", Format.intToString(0, 64));
			

			
			Params.save();
			
			if(!gpsManager.isTracking()) {
				// Tracking is started only when it is not already running; a running tracker keeps
				// its existing settings.
				gpsManager.startTracking(1000, 0);
			}

		}

		TripEvent e = new TripEvent();
		e.fillFromGetRecordReply(reply);

		Logger.debug("ProcessRecordService", "trip event details=type " + e.getTripEventType() + ", trip id: " + e.getTripID() + ", record index " + e.getRecordIndex() + ", accumulated distance: " + e.getAccumulatedDistance() + ", accumulated time: "
				+ e.getAccumulatedTime());
		Logger.debug("ProcessRecordService", "trip event speed:" + e.getMaxSpeed() + ", utc is valid:" + reply.utcTimestampIsValid());
		Logger.debug("ProcessRecordService", "disconnection counter:" + reply.getDisconnectionCounter() + " " + reply.disconnectionCounterIsValid());

		NavData navData = new NavData(reply.getCompactNavData());
		Logger.debug("ProcessRecordService", "nav data returned:" + navData + ", is nav data valid:" + reply.gpsCompactNavIsValid());

		// The record time is treated as unsigned 32 bits for the lookup. When a location is found,
		// the event uses it together with the GPS manager's precision values.
		GPSManager.LocationHistoricData recLoc = gpsManager.getLastlocationForTimestamp(Utils.getUTCTimeFromDelta(reply.getUtcTimestamp() & 0xFFFFFFFFL).getTime());
		if (recLoc != null) {
			// Resets depend on type: 0 resets counters before precision is filled, 2 resets them
			// after, and 1 resets only the delta. Type 2 events therefore carry the values from
			// before the reset.
			if (recType == 0) {
				gpsManager.resetCounters();
			}

			// Absolute gap between record time and location time in the record's delta units; it
			// is only logged.
			long timeDelta = Math.abs((reply.getUtcTimestamp() & 0xFFFFFFFFL) - Utils.getDeltaFromUTCTime(recLoc.location.getTime()));
			
			Logger.debug("ProcessRecordService", "GPS timeDelta:" + timeDelta + ", valid:" + gpsManager.isGpsValid() + ", precision: " + recLoc.precision + ", numSat:" + recLoc.numSatellites);
			Logger.debug("ProcessRecordService", "APPEND GPS Value (" + recLoc.location.getAccuracy() + "):" + recLoc.location.getLatitude() + ", " + recLoc.location.getLongitude());
			e.fillGPSData(recLoc.location, recLoc.numSatellites, gpsManager.getPrecision(), gpsManager.getDeltaPrecision());
			
			if (recType == 2) {
				gpsManager.resetCounters();
			}
			else if (recType == 1) {
				gpsManager.resetDelta();
			}
		}
		else {
			// Without a phone location, the record's compact nav data fills the GPS fields.
			e.fillGPSData(navData);
			Logger.debug("ProcessRecordService", "No valid GPS position found for record timestamp, filling with record gps data:" + navData);
		}

		Logger.debug("ProcessRecordService", "trip event gps fix time:" + e.getGpsFixTime() + ", " + new Date(e.getGpsFixTime()));

		// setup event... if it is a departure of the first telemetry event
		// create a new trip record
		if ("D".equals(e.getTripEventType())) {
			trip = new Trip();
			trip.setTripID(e.getTripID());
			trip.setStartLatitude(e.getGpsLatitude());
			trip.setStartLongitude(e.getGpsLongitude());
			trip.setStartTime(new Date(e.getTrip_timestamp()));
			trip.save();

			cobraLib.setCurrentTrip(trip);

			Logger.debug("ProcessRecordService", "Created new Trip record");
		}
		else if ("A".equals(e.getTripEventType())) {
			trip = cobraLib.getCurrentTrip();
			// When the current trip is missing or has another ID, it is reloaded from the
			// database, or recreated as a partial trip if none is stored. End position, end time
			// and totals then overwrite the stored trip.
			if(trip == null || trip.getTripID() != e.getTripID()) {
				trip = cobraLib.getTripRecord(e.getTripID(), 0, false);
				Logger.debug("ProcessRecordService", "Trip record reloaded from db:" + trip);
				if(trip == null) {
					trip = new Trip();
					trip.setTripID(e.getTripID());
					trip.setStartLatitude(e.getGpsLatitude());
					trip.setStartLongitude(e.getGpsLongitude());
					trip.setStartTime(new Date(e.getTrip_timestamp()));
					trip.save();

					cobraLib.setCurrentTrip(trip);

					Logger.debug("ProcessRecordService", "Partial trip recreated");
				}
			}
			if (trip != null) {

				// Average speed is distance*360/time, or 0 when time is 0: distance 500 and time
				// 3600 give 50.
				trip.setAvgSpeed(e.getAccumulatedTime() == 0 ? 0 : e.getAccumulatedDistance() * 360 / e.getAccumulatedTime());
				trip.setEndLatitude(e.getGpsLatitude());
				trip.setEndLongitude(e.getGpsLongitude());
				trip.setEndTime(new Date(e.getTrip_timestamp()));
				trip.setMaxSpeed(e.getMaxSpeed());
				trip.setTotalDistance(e.getAccumulatedDistance());
				trip.setTotalTime(e.getAccumulatedTime());
				trip.save();
			}
			else {
				Logger.error("ProcessRecordService", "Trip record not found on arrival event with id:" + e.getTripID() + ", start time:" + e.getTripStartTime());
			}
		}
		else if ("t".equals(e.getTripEventType())) {
			trip = cobraLib.getCurrentTrip();
			// Same lookup as for "A", except that a reloaded trip is also made current. Only
			// totals are updated, not end position or time.
			if(trip == null || trip.getTripID() != e.getTripID()) {
				trip = cobraLib.getTripRecord(e.getTripID(), 0, false);
				Logger.debug("ProcessRecordService", "Trip record reloaded from db:" + trip);
				if(trip != null) {
					cobraLib.setCurrentTrip(trip);
				}
				else {
					trip = new Trip();
					trip.setTripID(e.getTripID());
					trip.setStartLatitude(e.getGpsLatitude());
					trip.setStartLongitude(e.getGpsLongitude());
					trip.setStartTime(new Date(e.getTrip_timestamp()));
					trip.save();
	
					cobraLib.setCurrentTrip(trip);
	
					Logger.debug("ProcessRecordService", "Partial trip recreated");
				}
			
			}
			if (trip != null) {
				trip.setAvgSpeed(e.getAccumulatedTime() == 0 ? 0 : e.getAccumulatedDistance() * 360 / e.getAccumulatedTime());
				trip.setMaxSpeed(e.getMaxSpeed());
				trip.setTotalDistance(e.getAccumulatedDistance());
				trip.setTotalTime(e.getAccumulatedTime());
				trip.save();

				Logger.debug("ProcessRecordService", "Updated Trip record with event data");
			}
		}

		// the event is stored under its trip's start, which the trip's own lookups match
		if (trip != null) e.setTripStartTime(trip.getStartTimestamp());
		// The save result is only logged.
		Long tripSaveResult = e.save();
		Logger.debug("ProcessRecordService", "Trip event saved with result:" + tripSaveResult);

		// Re-reads the current trip. After an "A" event whose trip came from the database, this
		// can be a different Trip from the one just updated, because that path does not make it
		// current.
		trip = cobraLib.getCurrentTrip();

		if(trip != null) {
			trip.addTripEvent(e);
			Logger.debug("ProcessRecordService", "trip event added to trip record");
		}
		
		Logger.debug("CobraOBD", "TripEventReceived:" + e.getTripID() + "-" + e.getTripEventType() + ", pos:" + e.getGpsLatitude() + "," + e.getGpsLongitude() + 
				", sat:" + e.getGpsSatCount() + ", acc:" + e.getGpsAccuracy() + ", max speed:" + e.getMaxSpeed() + ", gpsSpeed:" + e.getGpsSpeed());
		

		int evType = 0;
		// D maps to 1, A to 2 and t to 3; any other type transmits 0.
		if ("D".equals(e.getTripEventType())) {
			evType = 1;
		}
		else if ("t".equals(e.getTripEventType())) {
			evType = 3;
		}
		else if ("A".equals(e.getTripEventType())) {
			evType = 2;
		}

		CobraOBDDevice activeDongle = CobraOBDLibrary.getInstance().getActiveDongle();
		if (activeDongle != null) {
			activeDongle.getSN();
		}
		
		// Trip-level keys are refreshed from the event with the same /1.61 rounding, overwriting
		// what fillRecordParams wrote for this record.
		Params.setString("Az", Format.intToString(e.getAccumulatedDistance(), 64));
		Params.setString("Ax", Format.intToString(e.getIdleTime(), 64));
		Params.setString("Au", Format.intToString(Math.round((float)e.getMaxSpeed() / 1.61f), 64));
		Params.setString("Aw", Format.intToString(Math.round((float)e.getMaxSpeedDelta() / 1.61f), 64));
		Params.setInt("YD", (int)e.getGpsTripAccuracy());
		Params.setInt("YE", (int)e.getGpsTripAccuracyDelta());
		
		// The nav string generated from the event is saved under BP before the transmit.
		String internalGPSNav = CobraOBDServerLibrary.getInstance().generateGPSNavFromTripEvent(e);
		Params.setString("BP", internalGPSNav);
		Params.save();
		Logger.debug("ServerMainService", "internalGPSNav calculated=" + internalGPSNav);
				
				
		CobraOBDServerLibrary.getInstance().getComProtocol().transmitEvent(evType);
	}

	/**
	 * Acts only when bit 0 of the OBD status is set. It asks the dongle for event info on the
	 * crash index and fills BV and BC, then announces the crash. Next it downloads the crash
	 * snapshot into BB, waits for the GPS picture time, stores the picture under BR and announces
	 * it. The crash-handling flag stays set for the whole sequence and is cleared in finally.
	 */
	public void processCrashRecord(Record r) throws Exception {
		OBDGetRecordReply reply = null;
		
		reply = (OBDGetRecordReply) OBDCommandReply.buildFromTelegram(r.getRecord());

		r.getRecordType();

		GPSManager.getInstance();
		CobraOBDLibrary cobraLib = CobraOBDLibrary.getInstance();
		CobraOBDDevice obdReader = cobraLib.getActiveDongle();

		if((reply.getObdStatus() & 1) > 0) {
			try {
				cobraLib.setHandlingCrash(true);

				Logger.debug("ProcessRecordsService", "Requesting ER record info");
				Params.setInt("BS", 0);
				ERGetEventInfoCommand latestCrashEvent = new ERGetEventInfoCommand(reply.getCrashIndex());
				Logger.debug("ProcessRecordsService", "GetEventInfoCommand:\n" + Utils.byteArrayToString(latestCrashEvent.getBytes()));
				byte er_reply[] = obdReader.sendCommand(latestCrashEvent.getBytes(), 2000, 3);
				Logger.debug("ProcessRecordsService", "GetEventInforeply:\n" + Utils.byteArrayToString(er_reply));
				Logger.debug("ProcessRecordsService", "ER record info received, fill crash info");
				EventRecorder erRec = new EventRecorder(reply);
				// BC is reset to its default before fillCrashEventInfo runs, and is then
				// overwritten with the new crash info.
				Params.reloadDefaultValue("BC", false, false, true);
				
				EventRecorder.FillCrashEventInfoResultObject fillResult = erRec.fillCrashEventInfo(reply.getCrashIndex(), er_reply);
				// BV holds three zero-padded three-digit values, a two-digit hex status and the
				// UTC time: 5, 12, 300 with status 10 give 005:012:300:0A:<time>.
				Params.setString("BV", String.format("%03d:%03d:%03d:%02X:%s",
						fillResult.P_iERCrashSnapShot_Phi,
						fillResult.P_iERCrashSnapShot_Theta,
						fillResult.P_iERCrashSnapShot_Psi,
						fillResult.snapshotStatus,
						Utils.getUTCTimeString("ddMMyyHHmmss")));
				Params.setString("BC", Format.byteArrayToStringBase64(fillResult.erCrashInfoData));
				Params.save();
				// The broadcast reaches this service's own receiver. The resulting
				// transmitAlert(1) task waits in the executor queue until the current record loop
				// completes.
				notifyCrashEvent();

				// Toasts must be shown on the main looper, so the worker posts them through a
				// Handler.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post( new Runnable() {
					public void run() {
						Toast t = Toast.makeText(getApplicationContext(), getString(R.string.creating_crash_log), Toast.LENGTH_LONG);
						t.show();
					}
				});
	
				long crashT0 = erRec.getCrashT0Time();
				long t0Delta = 2000;
				long delay = t0Delta;
				int crashIndex = reply.getCrashIndex();
				
				Logger.debug("ProcessRecordsService", "Getting crash picture");
				EventRecorder.CrashEventSnapshotResultObject snapshotResult = erRec.getCrashEventSnapshot(obdReader, crashIndex);
				Logger.debug("ProcessRecordsService", "Crash picture result:" + snapshotResult.status);
				Logger.debug("ProcessRecordsService", "DownloadErrorCode:" + snapshotResult.errorCode);
				Params.setString("BB", Format.byteArrayToStringBase64(snapshotResult.entireByteArray));
				Params.save();
				
				if(snapshotResult.status == 0) {
					Logger.debug("ProcessRecordsService", "Computed crash picture:" + Params.getString("BB"));
				}
				
				
				// wait until 35 seconds after the initial impact before taking the GPS picture
				if (Utils.realDate().getTime() < (crashT0 + 1000 * 35)) {
					// The target is crashT0 + 35000 ms, so at crashT0 + 20 s the wait is 15000 ms.
					// When that moment has already passed, delay keeps its initial t0Delta and the
					// code still sleeps 2000 ms.
					delay = (crashT0 + 1000 * 35) - Utils.realDate().getTime();
					if (delay < 0) {
						delay = 0;
					}
				}

				final long waitDelay = delay;

				Logger.debug("ProcessRecordsService", "crashT0:" + new Date(crashT0) + ", current Time:" + new Date() + ", delay:" + waitDelay);
				if (waitDelay > 0) {
					Logger.debug("ProcessRecordsService", "Waiting " + waitDelay + "ms before taking GPS picture");
					// An interrupt ends the wait early and processing continues.
					try { Thread.sleep(waitDelay);	}
					catch (InterruptedException e) { }
				}

				Logger.debug("ProcessRecordsService", "Getting GPS crash picture");
				String gpsPicture = erRec.buildERGpsCrashPicture("");
				// Copied into snapshotResult so the picture broadcast carries it together with the
				// snapshot.
				snapshotResult.crashGPSPicture = gpsPicture;
				
				Logger.debug("ProcessRecordsService", "Gps picture:" + gpsPicture);
				Params.setString("BR", gpsPicture);
				Params.save();

				notifyCrashPicture(snapshotResult);

				// Also cleared in finally, which covers the paths where an exception is thrown.
				cobraLib.setHandlingCrash(false);

				handler.post( new Runnable() {
					public void run() {
						Toast t = Toast.makeText(getApplicationContext(), getString(R.string.crash_log_completed), Toast.LENGTH_LONG);
						t.show();
					}
				});
			}
			finally {
				cobraLib.setHandlingCrash(false);
			}
		}
		else {
			// Records without bit 0 are dropped with no transmission, and handleRecord still
			// deletes them.
			Logger.debug("ProcessRecordsService", "Crash event discarded because in first mode");
		}
	}
	
	public void notifyCrashEvent() {
		// The intent has no extras. DongleEventsReceiver is registered for this action, so it
		// loops back into processDongleEvent as a new executor task.
		Intent crashEventIntent = new Intent("com.tordefen.mobile.cobraobdlibrary.ACTION_CRASH_EVENT");
		sendBroadcast(crashEventIntent);
	}
	

	public void notifyCrashPicture(EventRecorder.CrashEventSnapshotResultObject result) {
		// The snapshot result travels as an intent extra, so it must be Serializable or
		// Parcelable. This service's receiver then sends event 4 for it.
		Intent crashEventIntent = new Intent("com.tordefen.mobile.cobraobdlibrary.ACTION_CRASH_PICTURE_TAKEN_EVENT");
		crashEventIntent.putExtra("EXTRA_CRASHPICTURE", result);
		sendBroadcast(crashEventIntent);
	}
}
