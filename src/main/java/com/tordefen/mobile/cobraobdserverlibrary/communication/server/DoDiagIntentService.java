package com.tordefen.mobile.cobraobdserverlibrary.communication.server;

import android.app.IntentService;
import android.content.Intent;
import android.location.LocationManager;

import com.tordefen.mobile.cobraobdlibrary.CobraOBDLibrary;
import com.tordefen.mobile.cobraobdlibrary.command.ERExtendedPollingCommand;
import com.tordefen.mobile.cobraobdlibrary.command.OBDPollingReply;
import com.tordefen.mobile.cobraobdlibrary.device.CobraOBDDevice;
import com.tordefen.mobile.cobraobdlibrary.gps.GPSManager;
import com.tordefen.mobile.cobraobdlibrary.utils.Format;
import com.tordefen.mobile.cobraobdlibrary.utils.Utils;
import com.tordefen.mobile.cobraobdserverlibrary.CobraOBDServerLibrary;
import com.tordefen.mobile.cobraobdserverlibrary.params.Params;
import com.tordefen.mobile.shared.logger.Logger;

public class DoDiagIntentService extends IntentService {

	private int actionMask;
	private long procedureTimeout;
	private String successAck;
	private String failureAck;
	private int serverMessageId;
	private Object lock = new Object();
	public boolean mustStop = false;
	public boolean shouldAbort = false;

	public static DoDiagIntentService instance;

	public DoDiagIntentService() {
		super("DoDiagService");
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you
	 * should not call stopSelf().
	 * 
	 * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		Logger.debug("DoDiagIntentService", "Starting Diag Service Intent");
		// Set while the procedure runs so other code can set mustStop or shouldAbort and reach the
		// lock; cleared on every exit path that completes or aborts.
		instance = this;
		Logger.debug("DoDiagIntentService", "shared instance created:" + this);
		mustStop = false;
		shouldAbort = false;
		actionMask = intent.getIntExtra("actionBitMask", 0);
		// The timeout arrives in minutes and defaults to 1, so for example timeoutInMin 5 gives
		// 300000 ms.
		procedureTimeout = 60 * 1000 * intent.getIntExtra("timeoutInMin", 1);
		// Missing extras leave these null, and the later equals("") calls would then throw;
		// senders must supply both.
		successAck = intent.getStringExtra("successAck");
		failureAck = intent.getStringExtra("failureAck");
		serverMessageId = intent.getIntExtra("serverMessageId", 1);

		//we need to disable the normal communication with the dongle while this procedure runs
		CobraOBDLibrary.getInstance().enterInteractiveMode();
		GPSManager gpsManager;

		// Only the bits in 0x37F5 are kept, so any other requested bits are dropped from the
		// procedure; each remaining bit is one pending check, cleared by subtraction when that
		// check passes.
		int result = (actionMask & 0x37F5);
		Params.setInt("BN", result);
		Params.save();

		long startTime = Utils.realDate().getTime();
		// The first update carries the full timeout; later updates pass -1 as time left.
		sendUpdateEvent(result, procedureTimeout);

		// The loop ends on stop or abort, once every check has passed (result 0), or at the
		// timeout, so result may still hold failed bits.
		while (!mustStop && !shouldAbort && result != 0 && Utils.realDate().getTime() - startTime < procedureTimeout) {
			//wait before the next round of checks
			synchronized (lock) {
				try {
					// Poll every 3 s; a notify on lock can wake it early.
					lock.wait(3000);
				} catch (InterruptedException e) {
				}
			}

			//first check if we should stop the check
			Logger.debug("DoDiagIntentService", "Elapsed: " + (Utils.realDate().getTime() - startTime) + "ms / " + procedureTimeout + ", result = " + result);
			if (mustStop || shouldAbort) break;

			//check if the OBD dongle is reachable
			CobraOBDDevice currentDongle = CobraOBDLibrary.getInstance().getActiveDongle();
			// While the dongle is missing or in state 0 no checks run, yet the timeout keeps
			// counting.
			if (currentDongle == null || currentDongle.getState() == 0) {
				Logger.debug("DoDiagIntentService", "OBD not connected " + currentDongle);
				continue;
			}

			// START CHECKS:

			////ANDROID GPS IS ON CHECK
			if ((result & 0x1) != 0) {
				Logger.debug("DoDiagIntentService", "Starting check for GPS ON");
				gpsManager = GPSManager.getInstance();
				if (gpsManager == null) {
					Logger.debug("DoDiagIntentService", "GPS not instantiated");
				} else if (gpsManager.getLocManager().isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					Logger.debug("DoDiagIntentService", "GPS test OK!");
					//remove this action since the test has succeded
					result -= 0x1;
					Params.setInt("BN", result);
					Params.save();
					sendUpdateEvent(result, -1);
				}
			}

			////ANDROID GPS HAS FIX CHECK
			if ((result & 0x4) != 0) {
				Logger.debug("DoDiagIntentService", "Starting check for GPS FIX");
				gpsManager = GPSManager.getInstance();
				if (gpsManager == null) {
					Logger.debug("DoDiagIntentService", "GPS not instantiated");
				} else if (gpsManager.isGpsValid()) {
					Logger.debug("DoDiagIntentService", "GPS FIX test OK!");
					result -= 0x4;
					Params.setInt("BN", result);
					Params.save();
					sendUpdateEvent(result, -1);
				}
			}

			////ER COMM CHECK
			if ((result & 0x10) != 0) {
				Logger.debug("DoDiagIntentService", "Starting check for ER Comm");
				ERExtendedPollingCommand erPolling = new ERExtendedPollingCommand();
				try {
					// This is the only check that talks to the dongle directly, with a 1500 ms
					// timeout; any exception simply leaves the bit set for the next round.
					byte[] reply = currentDongle.sendCommand(erPolling.getBytes(), 1500, 1);
					if (reply != null) {
						Logger.debug("DoDiagIntentService", "ER COMM test OK!");
						result -= 0x10;
						Params.setInt("BN", result);
						Params.save();
						sendUpdateEvent(result, -1);
					}
				} catch (Exception e) {
				}
			}

			////ER CALIBRATED CHECK
			if ((result & 0x20) != 0) {
				Logger.debug("DoDiagIntentService", "Starting check for ER CALIBRATED");
				try {
					// check if ER state is CALIBRATED
					int erState = Params.getInt("Aj");
					if (erState == 2) {
						Logger.debug("DoDiagIntentService", "ER CALIB test OK!");
						result -= 0x20;
						Params.setInt("BN", result);
						Params.save();
						sendUpdateEvent(result, -1);
					}
				} catch (Exception e) {
				}
			}

			////VEHICLE KEY PRESENT CHECK
			if ((result & 0x40) != 0) {
				Logger.debug("DoDiagIntentService", "Starting check for KEY ON");
				//get the last polling reply from the vehicle
				OBDPollingReply pollingReply = currentDongle.getLastPollingReply();
				if (pollingReply != null && pollingReply.isIgnitionKeyOn()) {
					Logger.debug("DoDiagIntentService", "IGN ON test OK!");
					result -= 0x40;
					Params.setInt("BN", result);
					Params.save();
					sendUpdateEvent(result, -1);
				}
			}

			////VEHICLE KEY REMOVED CHECK
			if ((result & 0x80) != 0) {
				Logger.debug("DoDiagIntentService", "Starting check for KEY OFF");
				//get the last polling reply from the vehicle
				OBDPollingReply pollingReply = currentDongle.getLastPollingReply();
				if (pollingReply != null && !pollingReply.isIgnitionKeyOn()) {
					Logger.debug("DoDiagIntentService", "IGN OFF test OK!");
					result -= 0x80;
					Params.setInt("BN", result);
					Params.save();
					sendUpdateEvent(result, -1);
				}
			}

			////VEHICLE ENGINE ON CHECK
			if ((result & 0x100) != 0) {
				Logger.debug("DoDiagIntentService", "Starting check for ENGINE START");
				//get the last polling reply from the vehicle
				OBDPollingReply pollingReply = currentDongle.getLastPollingReply();

				if (pollingReply != null && pollingReply.isEngineOn()) {
					Logger.debug("DoDiagIntentService", "Engine START test OK!");
					result -= 0x100;
					Params.setInt("BN", result);
					Params.save();
					sendUpdateEvent(result, -1);
				}
			}

			////VEHICLE ENGINE OFF CHECK
			if ((result & 0x200) != 0) {
				Logger.debug("DoDiagIntentService", "Starting check for EGINE STOP");
				//get the last polling reply from the vehicle
				OBDPollingReply pollingReply = currentDongle.getLastPollingReply();

				if (pollingReply != null && !pollingReply.isEngineOn()) {
					Logger.debug("DoDiagIntentService", "Engine STOP test OK!");
					result -= 0x200;
					Params.setInt("BN", result);
					Params.save();
					sendUpdateEvent(result, -1);
				}
			}

			////VEHICLE BATTERY CHECK
			if ((result & 0x400) != 0) {
				Logger.debug("DoDiagIntentService", "Starting check for BK BAT");
				//get the last polling reply from the vehicle
				OBDPollingReply pollingReply = currentDongle.getLastPollingReply();

				if (pollingReply != null && pollingReply.isBatteryOk()) {
					Logger.debug("DoDiagIntentService", "BATTERY test OK!");
					result -= 0x400;
					Params.setInt("BN", result);
					Params.save();
					sendUpdateEvent(result, -1);
				}
			}

			////VEHICLE VIN ACQUIRED CHECK
			if ((result & 0x1000) != 0) {
				Logger.debug("DoDiagIntentService", "Starting check for VIN");
				//get the last polling reply from the vehicle
				OBDPollingReply pollingReply = currentDongle.getLastPollingReply();

				if (pollingReply != null && pollingReply.getVin() != null && pollingReply.getVin().length() > 0) {
					Logger.debug("DoDiagIntentService", "VIN test OK!");
					result -= 0x1000;
					Params.setInt("BN", result);
					Params.save();
					sendUpdateEvent(result, -1);
				}
			}

			////VEHICLE VIN UNCHANGED CHECK
			if ((result & 0x2000) != 0) {
				Logger.debug("DoDiagIntentService", "Starting check for VIN UNCHANGED");
				//get the last polling reply from the vehicle
				OBDPollingReply pollingReply = currentDongle.getLastPollingReply();

				if (pollingReply != null && !pollingReply.isVehicleChanged()) {
					Logger.debug("DoDiagIntentService", "VIN UNCHANGED OK!");
					result -= 0x2000;
					Params.setInt("BN", result);
					Params.save();
					sendUpdateEvent(result, -1);
				}
			}

		}
		// The mask is persisted whatever the outcome, so "BN" holds the checks still unmet.
		Params.setInt("BN", result);
		Params.save();
        publishPairingEvent(112);
		// checkAbort sends the failure ack itself, so on abort no finish event is broadcast.
		if (!checkAbort()) {

			if (result == 0) {
				//this is a final success
				//let's send the ack if required
				if (!successAck.equals("")) {
					ComProtocol protocol = CobraOBDServerLibrary.getInstance().getComProtocol();
					String reply = protocol.getDiagAck(successAck, Format.intToString(serverMessageId, 64));
					protocol.transmitAck(reply);
					Logger.debug("DoDiagIntentService", "Sent success ack");
				}

                //if the device is still in first installation mode, wait a maximum of 5 minutes for it to switch to normal mode
                int currentDeviceMode = (Params.getInt("Aa") & 4);
                if(currentDeviceMode == 0) {
                    Logger.debug("DoDiagIntentService", "Device in first installation mode, wait for normal mode...");
                    publishPairingEvent(128);
                    long starttime = Utils.realDate().getTime();

                    // Waits up to 300000 ms (5 minutes), re-reading the mode every 5 s.
                    while(currentDeviceMode == 0 && (Utils.realDate().getTime() - starttime < 300000)){
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {

                        }
                        if (mustStop || shouldAbort) {
                            Logger.debug("DoDiagIntentService", "Procedure aborted while waiting for activation" + currentDeviceMode);
                            // This early return skips sendFinishEvent, even though the success ack
                            // has already been sent.
                            instance = null;
                            return;
                        }
                        currentDeviceMode = Params.getInt("Aa") & 4;
                        Logger.debug("DoDiagIntentService", "Current device mode:" + currentDeviceMode);
                    }

                    // -1 reports that diagnosis succeeded but the mode switch timed out; 144
                    // signals that the switch happened.
                    if(currentDeviceMode == 0) result = -1;
                    else publishPairingEvent(144);
                }

			} else {
				//this is a final failure
				//let's send the failure ack if required
				if (!failureAck.equals("")) {
					ComProtocol protocol = CobraOBDServerLibrary.getInstance().getComProtocol();
					String reply = protocol.getDiagAck(failureAck, Format.intToString(serverMessageId, 64));
					protocol.transmitAck(reply);
					Logger.debug("DoDiagIntentService", "Sent failure ack");
				}
			}

			sendFinishEvent(result);
			Logger.debug("DoDiagIntentService", "DIAG PROCEDURE COMPLETED, exit code=" + result);
			instance = null;
		}
	}

	private boolean checkAbort() {
		if (mustStop || shouldAbort) {
			if (!failureAck.equals("")) {
				ComProtocol protocol = CobraOBDServerLibrary.getInstance().getComProtocol();
				String reply = protocol.getDiagAck(failureAck, Format.intToString(serverMessageId, 64));
				protocol.transmitAck(reply);
				Logger.debug("DoDiagIntentService", "Sent failure ack");
			}
			instance = null;
			Logger.debug("DoDiagIntentService", "DIAG PROCEDURE ABORTED");
			return true;
		}
		return false;
	}

	private void sendUpdateEvent(int result, long timeleft) {
		Intent eventIntent = new Intent("com.tordefen.mobile.cobraobdserverlibrary.ACTION_DIAG_PROGRESS_UPDATE");
		eventIntent.putExtra("EXTRA_STATUS", result);
		eventIntent.putExtra("EXTRA_TIMELEFT", timeleft);
		sendBroadcast(eventIntent);
	}
	
	private void sendFinishEvent(int result) {
		Intent eventIntent = new Intent("com.tordefen.mobile.cobraobdserverlibrary.ACTION_DIAG_FINISHED");
		eventIntent.putExtra("EXTRA_STATUS", result);
		sendBroadcast(eventIntent);
	}

    /**
     * This method sends a broadcast to notify about dongle pairing events.
     */

    public void publishPairingEvent(int status) {

        Intent dongleIntent = new Intent("com.tordefen.mobile.cobraobdlibrary.ACTION_DONGLE_PAIRING_EVENTS");

        // Add the status code to be sent with the intent
        dongleIntent.putExtra("EXTRA_PAIRING_STATUS", status);

        // Send the intent
        this.sendBroadcast(dongleIntent);
    }

}
