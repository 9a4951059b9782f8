/*
 * Talks to a vehicle event recorder over a CobraOBDDevice to read crash data. getEventInfo decodes
 * a single event-info answer into a positional Object array, and fillCrashEventInfo turns that
 * array into a result object with an error bit mask. It also stores the crash time and a success
 * flag that buildERGpsCrashPicture and getCrashT0Time read later, so fillCrashEventInfo has to run
 * before them. getCrashEventSnapshot loops over getEvent one packet at a time, retrying while the
 * device reports status 13. Once the last packet arrives, convertCrashHeader rewrites the first 12
 * bytes into a packed bit layout. The busy-retry counter and download cursor live on the instance,
 * so concurrent calls on one object would share them.
 */
package com.tordefen.mobile.cobraobdlibrary.er;

import com.tordefen.mobile.cobraobdlibrary.command.ERGetEventCommand;
import com.tordefen.mobile.cobraobdlibrary.command.OBDGetRecordReply;
import com.tordefen.mobile.cobraobdlibrary.device.CobraOBDDevice;
import com.tordefen.mobile.cobraobdlibrary.gps.GPSManager;
import com.tordefen.mobile.cobraobdlibrary.utils.Format;
import com.tordefen.mobile.cobraobdlibrary.utils.Utils;
import com.tordefen.mobile.shared.logger.Logger;

import java.io.Serializable;
import java.util.Date;

public class EventRecorder {
	private OBDGetRecordReply record;

	private boolean crashInfoRetryIsInProgress = false;
	/**
	 * Shared by both fillCrashEventInfo and getCrashEventSnapshot; each resets it to 0 only when
	 * its own retry flag is still false.
	 */
	private int busyRetryCounter = 0;

	/**
	 * Download cursor for getCrashEventSnapshot. It is reset at the start of each download and,
	 * after the first request, seeded from the packet numbers in the device reply.
	 */
	private int currentPacket = 0;
	private int totalPacket = 0;
	private boolean firstGetEventRequest = true;
	private boolean crashDownloadRetryIsInProgress = false;
	/**
	 * Set by fillCrashEventInfo to the decoded crash UTC time in ms. buildERGpsCrashPicture uses
	 * it only while crashGpsTimeSuccessful is true.
	 */
	private long crashT0Time = 0;
	private boolean crashGpsTimeSuccessful = false;
	private byte[] chunk = null;
	private byte[] entireByteArray = null;
	private byte[] tempByteArray = null; // temp byte array used for header
											// conversion
	
	// Event Recorder Shapshot Variables
	public int P_iERCrashSnapShot_Phi;
	public int P_iERCrashSnapShot_Theta;
	public int P_iERCrashSnapShot_Psi;

	public EventRecorder(OBDGetRecordReply r) {
		record = r;
	}

	public FillCrashEventInfoResultObject fillCrashEventInfo(int crashId, byte[] erMessage) {

		Logger.info("EventRecorder", "CRASH_GET_ER_INFO State");
		FillCrashEventInfoResultObject resultObject = new FillCrashEventInfoResultObject();

		// Cleared first so a failed or missing answer cannot leave the GPS time from an earlier
		// crash available to buildERGpsCrashPicture.
		this.crashGpsTimeSuccessful = false;
		this.crashT0Time = 0;

		Object[] theERCrashInfo = getEventInfo(crashId, erMessage);

		// getEventInfo leaves every slot null unless the answer was accepted, so a null status
		// means no usable answer and only bit 0 is set.
		if (theERCrashInfo[2] == null) {
			resultObject.errorCode = setERCrashDownloadErrorCode(
					resultObject.errorCode, 0);
		} else {
			int status = ((Integer) theERCrashInfo[2]).intValue();
			Logger.info("EventRecorder", "CRASH_GET_ER_INFO : status="
					+ status);

			int[] snapshotAngles = null;
			int snapshotstatus = 255;
			byte[] tempErCrashInfoData = null;
			// Copies the snapshot angles, status and info bytes into the result whatever the
			// command status; any exception from a missing or mistyped slot is swallowed and
			// leaves the defaults.
			try {
				snapshotAngles = (int[]) theERCrashInfo[4];
				this.P_iERCrashSnapShot_Phi = snapshotAngles[0];
				this.P_iERCrashSnapShot_Theta = snapshotAngles[1];
				this.P_iERCrashSnapShot_Psi = snapshotAngles[2];
				snapshotstatus = ((Integer) theERCrashInfo[3]).intValue();
				tempErCrashInfoData = (byte[]) theERCrashInfo[1];

				resultObject.P_iERCrashSnapShot_Phi = this.P_iERCrashSnapShot_Phi;
				resultObject.P_iERCrashSnapShot_Theta = this.P_iERCrashSnapShot_Theta;
				resultObject.P_iERCrashSnapShot_Psi = this.P_iERCrashSnapShot_Psi;
				resultObject.snapshotStatus = snapshotstatus;
				resultObject.erCrashInfoData = tempErCrashInfoData;
				
			} catch (Exception e) {
			}
			
			if (status == 0) {
				if (theERCrashInfo[0] == null) {
					resultObject.errorCode = setERCrashDownloadErrorCode(
							resultObject.errorCode, 1);
				} else {
					// A value of -1 comes from getEventInfo when the record type is not 1. That
					// sets bit 2 and keeps crashT0Time at 0, so no GPS picture is built.
					long crashgps = ((Long) theERCrashInfo[0]).longValue();
					if (crashgps != -1) {
						this.crashGpsTimeSuccessful = true;
						this.crashT0Time = crashgps;
						Logger.debug("EventRecorder", "crashGPS succesful: " + this.crashGpsTimeSuccessful + ", crashT0Time:" + this.crashT0Time);
					} else {
						resultObject.errorCode = setERCrashDownloadErrorCode(
								resultObject.errorCode, 2);
						this.crashT0Time = 0;
					}
					if (theERCrashInfo[1] == null) {
						resultObject.errorCode = setERCrashDownloadErrorCode(
								resultObject.errorCode, 3);
					} else {
						Logger.info("EventRecorder", "Update ER Variable: V_sEventRecorderCrashInfo");
						tempErCrashInfoData = (byte[]) theERCrashInfo[1];
						
						
						snapshotAngles = (int[]) theERCrashInfo[4];
						this.P_iERCrashSnapShot_Phi = snapshotAngles[0];
						this.P_iERCrashSnapShot_Theta = snapshotAngles[1];
						this.P_iERCrashSnapShot_Psi = snapshotAngles[2];
						snapshotstatus = ((Integer) theERCrashInfo[3]).intValue();
						
						resultObject.P_iERCrashSnapShot_Phi = this.P_iERCrashSnapShot_Phi;
						resultObject.P_iERCrashSnapShot_Theta = this.P_iERCrashSnapShot_Theta;
						resultObject.P_iERCrashSnapShot_Psi = this.P_iERCrashSnapShot_Psi;
						resultObject.snapshotStatus = snapshotstatus;
						resultObject.erCrashInfoData = tempErCrashInfoData;
					}
				}
			} else if (status == 11) {
				resultObject.errorCode = setERCrashDownloadErrorCode(
						resultObject.errorCode, 5);
			} else if (status == 13) {
				// The first busy reply only arms the retry flag. Each later busy call increments
				// the counter, and bit 4 is set on the call where it reaches exactly 6.
				if (!crashInfoRetryIsInProgress) {
					crashInfoRetryIsInProgress = true;
					busyRetryCounter = 0;
				} else {
					busyRetryCounter++;
					if (busyRetryCounter == 6) {
						resultObject.errorCode = setERCrashDownloadErrorCode(
								resultObject.errorCode, 4);
					}
				}
			} else if (status == 12) {
				resultObject.errorCode = setERCrashDownloadErrorCode(
						resultObject.errorCode, 6);
			} else {
				resultObject.errorCode = setERCrashDownloadErrorCode(
						resultObject.errorCode, 7);
			}
		}
		return resultObject;
	}

	/*********************************************************************************
	 * Parses the event information answer for the given index.
	 * Reply: [0] event UTC time in ms (or -1), [1] event info bytes,
	 * [2] command status, [3] snapshot status, [4] phi, theta, psi.
	 * All entries stay null when the answer is missing or not successful.
	 **********************************************************************************/
	public Object[] getEventInfo(int index, byte[] erAnswer) {

		// Defaults used in the log line and in the return when the answer is rejected: status 254,
		// snapshot status and angles -1, all reply slots null.
		Object[] reply = new Object[5];
		Long eventUTCTimeinMillisecond = null;
		byte[] eventinfo = null;
		Integer commandStatus = new Integer(254);
		int snapshotStatus = -1;
		int phi = -1, theta = -1, psi = -1;

		byte[] requestByteArray = new byte[1];
		requestByteArray[0] = (byte) index;

		// if command replay correctly
		if (erAnswer != null && erAnswer.length >= 32 && erAnswer[30] == 0x00) {

			// Bytes 4 to 7 form a little-endian 32-bit count, least significant byte first.
			int ItowLsb = (int)(erAnswer[4] & 0xffL);
			int ItowMSB = (int)(erAnswer[5] & 0xffL);
			int ItowHSB = (int)(erAnswer[6] & 0xffL);
			int ItowMHSB = (int)(erAnswer[7] & 0xffL);
			long utcTimeInMilliSeconds;

			int recordType = (int)(erAnswer[3] & 0xffL);
			if (recordType == 1) { 

				// legge record 1
				utcTimeInMilliSeconds = (long) ItowMHSB << 24;
				utcTimeInMilliSeconds += ItowHSB << 16;
				utcTimeInMilliSeconds += ItowMSB << 8;
				utcTimeInMilliSeconds += ItowLsb;
				// Each count unit is 125 ms. For example, bytes 08 00 00 00 give 8 * 125 = 1000 ms
				// after the base time added next.
				utcTimeInMilliSeconds = utcTimeInMilliSeconds * 125;
				utcTimeInMilliSeconds += 1262304000000L; // 1.1.2010 in
															// millisec
				eventUTCTimeinMillisecond = new Long(utcTimeInMilliSeconds);

			} else {
				eventUTCTimeinMillisecond = new Long(-1);
			}

			// Reorders answer bytes into 16 info bytes. Pairs 8/9, 17/18, 19/20 and 21/22 land
			// swapped, bytes 10 to 16 fill slots 13 down to 7, and slot 0 holds the snapshot
			// status.
			eventinfo = new byte[16];
			eventinfo[15] = erAnswer[9];
			eventinfo[14] = erAnswer[8];
			eventinfo[13] = erAnswer[10];
			eventinfo[12] = erAnswer[11];
			eventinfo[11] = erAnswer[12];
			eventinfo[10] = erAnswer[13];
			eventinfo[9] = erAnswer[14];
			eventinfo[8] = erAnswer[15];
			eventinfo[7] = erAnswer[16];
			eventinfo[6] = erAnswer[18];
			eventinfo[5] = erAnswer[17];
			eventinfo[4] = erAnswer[20];
			eventinfo[3] = erAnswer[19];
			eventinfo[2] = erAnswer[22];
			eventinfo[1] = erAnswer[21];
			eventinfo[0] = erAnswer[29]; // Event Recorder Snapshot status
			commandStatus = new Integer(erAnswer[30] & 0xFF);
			snapshotStatus = erAnswer[29] & 0xFF;


			// Each angle is an unsigned 16-bit little-endian value. For example, bytes 0x10 0x01
			// give 16 + 1 * 256 = 272.
			phi = (int)(erAnswer[23] & 0xffL) + ((int)(erAnswer[24] & 0xffL)) * 256;
			theta = (int)(erAnswer[25] & 0xffL) + ((int)(erAnswer[26] & 0xffL)) * 256;
			psi = (int)(erAnswer[27] & 0xffL) + ((int)(erAnswer[28] & 0xffL)) * 256;

			reply[0] = eventUTCTimeinMillisecond;
			reply[1] = eventinfo;
			reply[2] = commandStatus;
			reply[3] = new Integer(snapshotStatus);
			int[] angles = { phi, theta, psi };
			reply[4] = angles;
		}

		Logger.info("EventRecorder", "getEvenInfo(" + index + ") CommandStatus=" + commandStatus + 
				" SnapshoStatus=" + snapshotStatus + " Phi=" + phi + " Theta="+ theta + " Psi="+ psi);

		return reply;
	}

	
	/*********************************************************************************
	 * Downloads all packets of the crash event with the given index and
	 * converts its header. Returns the status, the error bit mask and the
	 * downloaded data.
	 **********************************************************************************/
	public CrashEventSnapshotResultObject getCrashEventSnapshot(CobraOBDDevice obd, int crashIndex) {

		// Resets the download state so a new crash index starts with a single-byte first request
		// and an empty buffer.
		currentPacket = 0;
		totalPacket = 0;
		firstGetEventRequest = true;
		entireByteArray = null;
		crashDownloadRetryIsInProgress = false;
		boolean finished = false;

		CrashEventSnapshotResultObject resultObject = new CrashEventSnapshotResultObject();

		int errorCode = 0;
		// Bit 0 is set before any request, so every returned mask has bit 0 set alongside any
		// failure bits.
		errorCode = setERCrashDownloadErrorCode(errorCode, 0);

		Logger.debug("EventRecorder", "Start GetCrashEventSnapshot");
		while (!finished) {
			Object[] theGetEventReply = getEvent(obd, currentPacket,
					totalPacket, crashIndex, firstGetEventRequest);

			if (theGetEventReply[2] != null)
				resultObject.status = ((Integer) theGetEventReply[2])
						.intValue();
			else
				resultObject.status = -1;

			if (resultObject.status == 0) {
				// Only the first successful reply supplies the starting packet number and total;
				// later replies do not overwrite the cursor.
				if (firstGetEventRequest) {
					firstGetEventRequest = false;
					currentPacket = ((Integer) theGetEventReply[0]).intValue();
					totalPacket = ((Integer) theGetEventReply[1]).intValue();
				}

				chunk = (byte[]) theGetEventReply[3];
				// Every successful packet's data is appended to the running buffer, which starts
				// as null for each download.
				entireByteArray = Format.byteArrayAppend(chunk,
						entireByteArray);

				// Totals above 250 abort with bit 16 after the first chunk is stored. Otherwise
				// the cursor advances, with a 100 ms pause, until it reaches totalPacket - 1. For
				// example, a total of 3 fetches packets 0, 1 and 2.
				int maxPacketNumber = 250;
				if (totalPacket > maxPacketNumber) {
					errorCode = setERCrashDownloadErrorCode(errorCode, 16);
					finished = true;
				} else if (currentPacket < totalPacket - 1) {
					currentPacket++;

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				} else {
					Logger.info("EventRecorder", "\ufffd\ufffd Download complete");
					// Download OK
					tempByteArray = new byte[12];
					System.arraycopy(entireByteArray, 0, tempByteArray, 0, 12);
					tempByteArray = convertCrashHeader(tempByteArray, crashIndex);
					System.arraycopy(tempByteArray, 0, entireByteArray, 0, 12);
					resultObject.entireByteArray = entireByteArray;
					finished = true;
				}
			} else if (resultObject.status == 13) {
				// Busy handling: the first status 13 arms the retry and waits 5 s. Later ones
				// increment the shared counter, and the sixth increment sets bit 12 and stops,
				// after about six 5 s waits in total.
				if (!crashDownloadRetryIsInProgress) {
					crashDownloadRetryIsInProgress = true;
					busyRetryCounter = 0;
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
				} else {
					busyRetryCounter++;
					if (busyRetryCounter >= 6) { // 30 secondi
						// Retry Finished
						errorCode = setERCrashDownloadErrorCode(errorCode, 12);
						finished = true;
					} else {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
						}
					}
				}

			} else if (resultObject.status == -1) {
				// Status -1 means getEvent returned no status (bad arguments or no parseable
				// reply), which maps to bit 9.
				errorCode = setERCrashDownloadErrorCode(errorCode, 9);
				finished = true;
			} else if (resultObject.status == 11) {
				errorCode = setERCrashDownloadErrorCode(errorCode, 11);
				finished = true;
			} else {
				errorCode = setERCrashDownloadErrorCode(errorCode, 14);
				finished = true;
			}
		}

		resultObject.errorCode = errorCode;
		
		Logger.debug("EventRecorder", "Finished GetCrashEventSnapshot");
		
		return resultObject;

	}

	/*********************************************************************************
	 * Requests one packet of the crash event with the given index.
	 * Reply: [0] current packet, [1] total packets, [2] command status,
	 * [3] packet data. All entries stay null on invalid input or no answer.
	 **********************************************************************************/
	private Object[] getEvent(CobraOBDDevice obd, int currentPacket,
			int totalPacket, int crashIndex, boolean firstRequest) {

		// All four slots stay null unless a reply passes the length checks below, and the caller
		// reads a null status as -1.
		Object[] reply = new Object[4];
		byte[] responseByteArray = null;
		Integer currentPacketInteger = null;
		Integer totalPacketInteger = null;
		byte[] instEventBatterySamples = null;
		Integer instEventStatus = null;

		Logger.info("EventRecorder", "getEvent() currentPacket=" + currentPacket + " totalPacket=" + totalPacket + " index=" + crashIndex + " firstRequest=" +  firstRequest);
		
		// Check
		if (firstRequest) {
			// index (0..127)
			if (crashIndex < 0 || crashIndex > 127) {
				Logger.error("EventRecorder", "E1296");
				reply[0] = currentPacketInteger;
				reply[1] = totalPacketInteger;
				reply[2] = instEventStatus;
				reply[3] = instEventBatterySamples;
				return reply;
			}
		} else {
			// index (0..127)
			if ((crashIndex < 0 || crashIndex > 127)
					|| (currentPacket > 65535)
					|| (currentPacket < 1)
					|| (totalPacket > 65535)
					|| (totalPacket < 0)) {
				Logger.error("EventRecorder", "1307");
				reply[0] = currentPacketInteger;
				reply[1] = totalPacketInteger;
				reply[2] = instEventStatus;
				reply[3] = instEventBatterySamples;
				return reply;
			}
		}

		// request structure
		byte[] requestByteArray = null;
		if (firstRequest) {
			requestByteArray = new byte[1];
			requestByteArray[0] = (byte) (crashIndex & 0xFF);
		} else {
			requestByteArray = new byte[5];
			requestByteArray[0] = (byte) (crashIndex & 0xFF);
			requestByteArray[1] = (byte) (currentPacket & 0xFF);
			requestByteArray[2] = (byte) ((currentPacket & 0xFF00) >> 8);
			requestByteArray[3] = (byte) (totalPacket & 0xFF);
			requestByteArray[4] = (byte) ((totalPacket & 0xFF00) >> 8);
		}

		// build the command
		ERGetEventCommand theCommand =  new ERGetEventCommand(crashIndex,
							firstRequest,
							currentPacket,
							totalPacket);
				
		try {
			Logger.debug("ER", "ERGetEventCommand:" + Utils.byteArrayToString(theCommand.getBytes()));
			// Sends with a 2000 argument and a 3 argument to sendCommand. Any exception is
			// swallowed, which leaves the response null and the reply empty.
			responseByteArray = obd.sendCommand(theCommand.getBytes(), 2000, 3);
			Logger.debug("ER", "ERGetEventReply:" + Utils.byteArrayToString(responseByteArray));
		} catch (Exception e) {
		}

		int length = -1;
		if (responseByteArray != null && responseByteArray.length >= 9) {
			// The declared frame length is byte 1 plus 3. For example, byte 1 = 10 gives 13, so
			// the status is read from byte 11 and data from bytes 7 to 10 (4 bytes).
			length = (responseByteArray[1] & 0xFF) + 3;
		}

		// Rejects frames whose declared length is shorter than the fixed 9 bytes or longer than
		// what actually arrived.
		if (length >= 9 && length <= responseByteArray.length) {
			int cpLSB = (int) (responseByteArray[3] & 0xffL);
			int cpMSB = (int) (responseByteArray[4] & 0xffL);
			int tpLSB = (int) (responseByteArray[5] & 0xffL);
			int tpMSB = (int) (responseByteArray[6] & 0xffL);
			// Packet numbers in the reply are little-endian 16-bit values at bytes 3-4 and 5-6.
			currentPacketInteger = new Integer(
					cpMSB * 256 + cpLSB);
			totalPacketInteger = new Integer(
					tpMSB * 256 + tpLSB);
			instEventStatus = new Integer(
					responseByteArray[length - 2] & 0xFF);
			int byteNumber = length - 9;
			instEventBatterySamples = new byte[byteNumber];

			for (int k = 0; k < byteNumber; k++) {
				instEventBatterySamples[k] = responseByteArray[k + 7];
			}
		}

		reply[0] = currentPacketInteger;
		reply[1] = totalPacketInteger;
		reply[2] = instEventStatus;
		reply[3] = instEventBatterySamples;

		return reply;
	}

	/**
	 * Returns the input unchanged unless fillCrashEventInfo recorded a valid crash time. Otherwise
	 * it asks GPSManager for navigation data from 40 s before to 30 s after that time.
	 */
	public String buildERGpsCrashPicture(String picture) {
		String result = picture;
		if(GPSManager.getInstance()!=null && this.crashGpsTimeSuccessful){
			result = GPSManager.getInstance().getLastNav(this.crashT0Time-40000, this.crashT0Time+30000, picture, false);
		} else {
			Logger.debug("GPSManager", "Empty Gps Crash Picture");
		}
		return result;
	}

	/**
	 * Delegates to Format.setBitInMask with true, passing bitIndex as the bit to set in
	 * errorCodeIn.
	 */
	public int setERCrashDownloadErrorCode(int errorCodeIn, int bitIndex) {
		return Format.setBitInMask(errorCodeIn, bitIndex, true);
	}

	// Converts the 12-byte device header into the packed format:
	// record type, date and time, crash index, samples, full range,
	// frequency and T0 index.
	private static byte[] convertCrashHeader(byte[] originalHeader, int crashIndex) {
		
		// An input that is null or not exactly 12 bytes yields 12 zero bytes and an error log.
		byte[] convertedHeader = new byte[12];
		long crashUtcTimeInMs = -1;
		
		if (originalHeader != null && originalHeader.length == 12) {

			// Read original header
			int recordType = originalHeader[0] & 0xFF;
			int itowLsb = originalHeader[1] & 0xFF;
			int itowMsb = originalHeader[2] & 0xFF;
			int itowHsb = originalHeader[3] & 0xFF;
			int itowMhsb = originalHeader[4] & 0xFF;
			int samplelsb = originalHeader[5] & 0xFF;
			int samplemsb = originalHeader[6] & 0xFF;
			int fullrage = originalHeader[7] & 0xFF;
			int periodlsb = originalHeader[8] & 0xFF;
			int periodmsb = originalHeader[9] & 0xFF;
			int t0indexlsb = originalHeader[10] & 0xFF;
			int t0indexmsb = originalHeader[11] & 0xFF;

			// Only the low bit of the record type is kept. When it is not 1, all date and time
			// fields stay 0 in the packed header.
			recordType = recordType & 0b1; // only 1 bit

			// itow value to DataHour format
			long itow = itowLsb + itowMsb * 256 + itowHsb * 256 * 256 + itowMhsb * 256L * 256 * 256;
			// Same count-to-time rule as getEventInfo: four little-endian bytes times 125 ms, then
			// offset from the same base when the record type is 1.
			long ms = itow * 125L;

			int crashday = 0;
			int crashmonth = 0;
			int crashyear = 0;
			int crashhour = 0;
			int crashminute = 0;
			int crashsecond = 0;

			// Calc
			if (recordType == 1) {
				crashUtcTimeInMs = ms + 1262304000000L; // 1.1.2010 in millisec
				int[] crashDataTime = Utils.getDateAndTimeFromGpsFixTime(crashUtcTimeInMs);
				crashday = crashDataTime[0] & 0b11111; // 5 bits
				crashmonth = crashDataTime[1] & 0b1111; // 4 bits
				// Year is stored as an offset from 2000 in 7 bits, so for example 2015 is packed
				// as 15.
				crashyear = (crashDataTime[2] - 2000) & 0b1111111; // 7 bits minus 2000
				crashhour = crashDataTime[3] & 0b11111; // 5 bits
				crashminute = crashDataTime[4] & 0b111111; // 6 bits
				crashsecond = crashDataTime[5] & 0b111111; // 6 bits
			}

			// The index gets 10 bits here, although getEvent only accepts indexes from 0 to 127.
			int crashindex = crashIndex & 0b1111111111; // 10 bits
			int samples = samplemsb * 256 + samplelsb;
			samples = samples & 0xffff; // 16 bits
			// Frequency is 100000 divided by the 16-bit period. For example, a period of 1000
			// gives 100, kept to 12 bits.
			int frequency = 100000 / (periodmsb * 256 + periodlsb);
			frequency = frequency & 0b111111111111; // 12 bits
			int t0index = t0indexmsb * 256 + t0indexlsb;
			t0index = t0index & 0xffff; // 16 bits

			// Packs 96 bits MSB first: type 1, day 5, month 4, year 7, hour 5, minute 6, second 6,
			// index 10, samples 16, full range 8, frequency 12, T0 index 16. Fields that straddle
			// a byte are split by the shifts shown.
			convertedHeader[0] = (byte) (((recordType << 7) | (crashday << 2) | (crashmonth >> 2)) & 0xFF);
			convertedHeader[1] = (byte) (((crashmonth << 6) | (crashyear >> 1)) & 0xFF);
			convertedHeader[2] = (byte) (((crashyear << 7) | (crashhour << 2) | (crashminute >> 4)) & 0xFF);
			convertedHeader[3] = (byte) (((crashminute << 4) | (crashsecond >> 2)) & 0xFF);
			convertedHeader[4] = (byte) (((crashsecond << 6) | (crashindex >> 4)) & 0xFF);
			convertedHeader[5] = (byte) (((crashindex << 4) | (samples >> 12)) & 0xFF);
			convertedHeader[6] = (byte) ((samples >> 4) & 0xFF);
			convertedHeader[7] = (byte) (((samples << 4) | (fullrage >> 4)) & 0xFF);
			convertedHeader[8] = (byte) (((fullrage << 4) | (frequency >> 8)) & 0xFF);
			convertedHeader[9] = (byte) (frequency & 0xFF);
			convertedHeader[10] = (byte) ((t0index >> 8) & 0xFF);
			convertedHeader[11] = (byte) (t0index & 0xFF);

			Logger.info("EventRecorder", "ConvertCrashHeader(), crashIndex=" + crashIndex);
			Logger.info("EventRecorder", "CrashUtcTimeMs= " + crashUtcTimeInMs);

			// Print original header
			int k = 0;
			for (k = 0; k < 12; k++) {
				Logger.info("EventRecorder", "O_Header[" + k + "]= 0x"
						+ Format.integerToHex(originalHeader[k] & 0xFF, 2));
			}

			// Print converted header
			k = 0;
			for (k = 0; k < 12; k++) {
				Logger.info("EventRecorder", "C_Header[" + k + "]= 0x"
						+ Format.integerToHex(convertedHeader[k] & 0xFF, 2));
			}
		} else {
			Logger.error("EventRecorder", "E1004");
		}

		return convertedHeader;
	}

	/**
	 * Returned by getCrashEventSnapshot. Status holds the last device status (-1 when none), and
	 * entireByteArray is set only when the download completes.
	 */
	public static class CrashEventSnapshotResultObject implements Serializable {
		public String crashGPSPicture;
		public int status = -1;
		public int errorCode = 0;
		public byte[] entireByteArray = null;
	}

	/**
	 * Returned by fillCrashEventInfo. resultDate is filled from Utils.realDate when the object is
	 * created.
	 */
	public static class FillCrashEventInfoResultObject implements Serializable {

		public int P_iERCrashSnapShot_Phi;
		public int P_iERCrashSnapShot_Theta;
		public int P_iERCrashSnapShot_Psi;
		public int snapshotStatus;
		public Date resultDate = Utils.realDate();
		public int errorCode = 0;
		public byte[] erCrashInfoData;
	}

	/**
	 * Returns 0 unless the last fillCrashEventInfo call decoded a valid crash time.
	 */
	public long getCrashT0Time() {
		return crashT0Time;
	}

}
