/*
 * Connects to an OBD dongle over Bluetooth RFCOMM and exchanges framed command and reply byte
 * arrays with it. connect either dials the device or listens and accepts a connection, then keeps
 * the socket's input and output streams. sendCommand, waitForSyncMessage and releaseResources all
 * use those shared streams, so connect must succeed first. state becomes 32 after a successful
 * connect and goes back to 0 on failure or release.
 */
package com.tordefen.mobile.cobraobdlibrary.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.tordefen.mobile.cobraobdlibrary.CobraOBDLibrary;
import com.tordefen.mobile.cobraobdlibrary.command.OBDPollingReply;
import com.tordefen.mobile.cobraobdlibrary.constants.Constants;
import com.tordefen.mobile.cobraobdlibrary.utils.Utils;
import com.tordefen.mobile.shared.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CobraBluetoothDongle implements CobraOBDDevice {

	private String name;
	private String macAddress;
	private BluetoothAdapter btAdapter;

	/**
	 * Stays 0 until connect opens both streams; setState lets callers overwrite it.
	 */
	int state = 0;
	/**
	 * These identity and version strings are filled only by callers through the setters; this
	 * class never parses them itself.
	 */
	private String pinCode;
	private String firmwareVersion;
	private String VIN, SN;
	private String ERFirmwareVersion;
	private String OBDHardwareVersion;
	private String OBDBootloaderVersion;
	private String OBDERBootloaderVersion;
	private String OBDBTModuleApplicationVersion;
	private String OBDBTModuleBootloaderVersion;

	/**
	 * Null until connect succeeds, and null again after releaseResources.
	 */
	InputStream inStream;
	OutputStream outStream;
	private OBDPollingReply lastPollingReply;
	/**
	 * Kept only in listen mode, so that a later connect or releaseResources can close it.
	 */
	BluetoothServerSocket serverSocket;

	public CobraBluetoothDongle(Context ctx, String name, String macAddress) {

		this.name = name;
		this.macAddress = macAddress;
		this.btAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * With protocolVersion 2 or higher, directConnection dials the device and false listens for
	 * the dongle; lower versions always dial. If the device is null, the method only logs and
	 * returns with state unchanged. If any step fails, the socket is closed, the resources are
	 * released and the exception is rethrown.
	 */
	public void connect(boolean directConnection) throws Exception{

		Exception dongleConnectError = null;
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = btAdapter.getRemoteDevice(macAddress);
		BluetoothSocket socket = null;
		try {

			if (device != null) {
				if (CobraOBDLibrary.protocolVersion >= 2) {
					// Closes a listener left from an earlier listen-mode connect before a new
					// socket is opened.
					if (serverSocket != null) {
						try {
							Logger.debug("CobraBluetoothDongle", "closing server socket");
							
							serverSocket.close();
						} catch (Exception e) {

						}
						serverSocket = null;
					}
					if (directConnection) {
						Logger.debug("CobraBluetoothDongle", "creating bt socket");
						socket = device
								.createInsecureRfcommSocketToServiceRecord(Constants.SPP_Service_UUID);
						socket.connect();
						Logger.debug("CobraBluetoothDongle", "bt socket created");
					} else {
						Logger.debug("CobraBluetoothDongle", "Creating bt server socket");
						serverSocket = btAdapter
								.listenUsingInsecureRfcommWithServiceRecord(
										"Cobra OBD", Constants.SPP_Service_UUID);
						Logger.debug("CobraBluetoothDongle", "Waiting for connection...");
						// Blocks with no timeout until a peer connects.
						socket = serverSocket.accept();
						Logger.debug("CobraBluetoothDongle", "Connection accepted!");
					}
					inStream = socket.getInputStream();
					outStream = socket.getOutputStream();
				} else {
					socket = device
							.createInsecureRfcommSocketToServiceRecord(Constants.SPP_Service_UUID);
					socket.connect();
					inStream = socket.getInputStream();
					outStream = socket.getOutputStream();
				}

				state = 32;
				Logger.debug("CobraBluetoothDongle", "Connect finished,  state connected");

			} else {
				Logger.debug("BTDongle", "Remote device is null");
			}

		} catch (Exception ex) {
			dongleConnectError = ex;
			// Closes the half-opened socket so its channel is not left held.
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
				}
			}

		}

		// on failure: log, reset the state, release the streams and rethrow
		try {
			// Rethrowing sends the saved failure into the single handler below.
			if (dongleConnectError != null) {
				throw dongleConnectError;
			}
		} catch (Exception e) {
			// Reading the device details can itself throw, so the shorter log line is used as a
			// fallback.
			try {
				Logger.debug("CobraBluetoothDongle", e, "connect failed to "
						+ device.getName() + ", " + device.getAddress()
						+ ", bonded:" + device.getBondState());
			} catch (Throwable tt) {

				Logger.debug("CobraBluetoothDongle", tt, "connect failed");
			}
			state = 0;
			this.releaseResources();
			throw e;
		}
	}
	@Override
	public int getState() {
		return state;

	}

	public String getName() {

		return this.name;
	}

	@Override
	public String getAddress() {
		return macAddress;
	}

	@Override
	public void setState(int state) {
		this.state = state;

	}

	@Override
	public String getSN() {

		return SN;
	}

	@Override
	public void setSN(String sn) {
		SN = sn;

	}

	@Override
	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	@Override
	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	/**
	 * This method sends the command to the connected dongle and collects the
	 * reply. It is synchronized so that a second thread cannot send a command
	 * while a reply is being received.
	 * 
	 * @param command
	 *            The byte array containing the command. At this point the byte
	 *            array is already encoded.
	 * @param timeout
	 *            The timeout parameter is in milliseconds
	 * @param retry
	 *            The maximum number of attempts
	 * @return A byte array containing the raw reply bytes, or null if no valid
	 *         reply was received. It is the responsibility of the caller to
	 *         instantiate the appropriate class and interpret the reply bytes.
	 * @throws Exception 
	 * */
	public synchronized byte[] sendCommand(byte[] command, long timeout, int retry) throws Exception {

		byte[] buffer = new byte[1024]; // buffer store for the stream
		int bytes; // bytes returned from read()
		byte[] payload = null;

		int currRetry = 0;
		// A retry of 0 or less skips the loop and returns null without sending anything. Each
		// attempt uses a fresh buffer.
		while (currRetry < retry) {
			currRetry++;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}

			try {
				boolean receiveError = false;
				int payloadSize = 0;
				// The command is wrapped in a leading 0x80 and a trailing 0xff, so a 10-byte
				// command goes out as 12 bytes.
				int byteCount = command.length + 2;
				byte[] command2 = new byte[byteCount];
				command2[0] = (byte) 0x80;
				command2[command2.length - 1] = (byte) 0xff;
				System.arraycopy(command, 0, command2, 1, command.length);
				outStream.write(command2);
				
				outStream.flush();
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
				int totalBytesRead = -1;
				// The timeout runs from this point across the whole reply, not for each chunk.
				long commandTimeoutStart = Utils.realDate().getTime();
				while (!receiveError) {
					while (inStream.available() <= 0
							&& Utils.realDate().getTime() - commandTimeoutStart < timeout) {
						Thread.sleep(10);
					}
					// If nothing arrives before the timeout, an earlier attempt ends the read loop
					// and retries, while the last attempt closes inStream and returns null.
					if (inStream.available() <= 0) {
						if (currRetry < retry) {
							bytes = 0;
							Logger.debug("CobraBluetoothDongle", "No reply from dongle, retry=" + currRetry + "/" + retry + "...");
							receiveError = true;
							continue;
						} else {
							Logger.debug("CobraBluetoothDongle", "Dongle reply timeout...");
							Logger.debug("CobraBluetoothDongle", Utils.byteArrayToString(baos.toByteArray()));
							inStream.close();
							return null;
						}
					} else {
						
						bytes = inStream.read(buffer);
						
						if (bytes > 0) {
							if (payloadSize == 0) {
								// A single 0xff read before any byte is buffered is dropped, so it
								// is not taken as the start of the reply.
								if (bytes == 1 &&  ((int) buffer[0] & 0xff) == 0xff && baos.size() == 0){
									Logger.debug("CobraBluetoothDongle", "skipping bad read byte");
									continue;
								}
							}
							byte[] bytes2 = new byte[bytes];
							System.arraycopy(buffer, 0, bytes2, 0, bytes);
							baos.write(bytes2);
							if (payloadSize == 0 && baos.size() >= 2) {
								// Byte 1 gives the payload length, and 3 more bytes are expected;
								// a length byte of 6 means waiting for 9 bytes.
								payloadSize = ((int) baos.toByteArray()[1] & 0xff) + 3; // We count payload, crc, pad 0xff byte
							}
							
						}
						totalBytesRead = baos.size();
						
						if (payloadSize > 0 && totalBytesRead >= payloadSize) {
							// The status byte sits three bytes from the end of the buffer; with 9
							// bytes read it is index 6. A nonzero status starts another attempt.
							int callStatus = baos.toByteArray()[totalBytesRead - 3] & 0xff;
							if (callStatus != 0) {
								receiveError = true;
								Logger.debug("CobraBluetoothDongle", "call failed, reply status:" + callStatus);
							}
							if (totalBytesRead > 2) {

								// Byte 2 of the reply must match byte 2 of the unwrapped command,
								// or the reply is discarded and retried.
								byte replyTo = baos.toByteArray()[2];
								if (replyTo != command[2]) {
									receiveError = true;
									Logger.debug("CobraBluetoothDongle", "Command sent:0x"
											+ Integer.toHexString(command[2])
											+ ", reply received:0x"
											+ Integer.toHexString(replyTo));
								}
							}
							// Once payloadSize is reached, reading stops; any extra bytes from the
							// same read stay in the buffer.
							break;
						}
						// A read of 0 or -1 ends the loop without setting the error flag, so
						// whatever has been buffered is returned.
						if (bytes <= 0) {
							break;
						}
					}

				}
				if (receiveError) {

					continue;
				} else {

					payload = baos.toByteArray();
					// From protocol version 1, a trailing 0xff pad is removed, so 9 buffered bytes
					// ending in 0xff return 8.
					if (CobraOBDLibrary.protocolVersion >= 1){
						// if the last byte is 0xff, remove it
						if (((int)payload[payload.length - 1] & 0xff) == 0xff){
							byte [] payload2 = new byte [payload.length - 1];
							
							System.arraycopy(payload, 0, payload2, 0, payload.length -1 );
							payload = payload2;
						}
					}
					break;
				}
			} catch (Exception connectException) {
				// Stream exceptions are not retried; they are logged and rethrown at once.
				Logger.debug("CobraBluetoothDongle", connectException , "Exception in sendcommand");
				throw connectException;
			}
		}

		return payload;
	}

	@Override
	public OBDPollingReply getLastPollingReply() {

		// Only stored here for callers; this class never reads it.
		return lastPollingReply;
	}

	@Override
	public void setLastPollingReply(OBDPollingReply lastPollingReply2) {
		this.lastPollingReply = lastPollingReply2;

	}

	@Override
	public String waitForSyncMessage(int timeout) throws Exception {
		Logger.debug("CobraBluetoothDongle", "Waiting for sync message");
		boolean msgComplete = false;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		long startTimeSyncMessage = System.currentTimeMillis();
		// poll the stream once before the read loop
		inStream.available();
		while (!msgComplete && (System.currentTimeMillis() - startTimeSyncMessage) < timeout) {
			while (inStream.available() > 0 && !msgComplete) {
				int b = inStream.read();
				if (b != -1) {
					buffer.write(b);
					if ((b & 0xff) == 10) {
						msgComplete = true;
					}
				}
			}
			// This sleep also runs once after the newline, before the loop condition ends the
			// wait.
			Thread.sleep(50);

		}
		String ret = null;
		if (buffer.size() > 0) {
			ret = new String(buffer.toByteArray());

		}
		Logger.debug("CobraBluetoothDongle", "sync message returned:" + ret);
		return ret;

	}

	@Override
	public void releaseResources() {

		try {
			try {
				if (inStream != null) {
					inStream.close();
				}
			} catch (Exception e) {
			}
			inStream = null;
			try {
				if (outStream != null) {
					outStream.close();
				}
			} catch (Exception e) {
			}
			outStream = null;
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (Exception e) {
				}
				serverSocket = null;
			}

		} finally {
			state = 0;
		}

	}

	public String getPinCode() {

		return pinCode;
	}

	public void setPinCode(String pinCode) {

		this.pinCode = pinCode;

	}

	public String getERFirmwareVersion() {
		return ERFirmwareVersion;
	}

	public void setERFirmwareVersion(String eRFirmwareVersion) {
		ERFirmwareVersion = eRFirmwareVersion;
	}

	public String getOBDHardwareVersion() {
		return OBDHardwareVersion;
	}

	public void setOBDHardwareVersion(String oBDHardwareVersion) {
		OBDHardwareVersion = oBDHardwareVersion;
	}

	public String getOBDBootloaderVersion() {
		return OBDBootloaderVersion;
	}

	public void setOBDBootloaderVersion(String oBDBootloaderVersion) {
		OBDBootloaderVersion = oBDBootloaderVersion;
	}

	public String getOBDERBootloaderVersion() {
		return OBDERBootloaderVersion;
	}

	public void setOBDERBootloaderVersion(String oBDERBootloaderVersion) {
		OBDERBootloaderVersion = oBDERBootloaderVersion;
	}

	public String getOBDBTModuleApplicationVersion() {
		return OBDBTModuleApplicationVersion;
	}

	public void setOBDBTModuleApplicationVersion(String oBDLBTModuleApplicationVersion) {
		OBDBTModuleApplicationVersion = oBDLBTModuleApplicationVersion;
	}

	public String getOBDBTModuleBootloaderVersion() {
		return OBDBTModuleBootloaderVersion;
	}

	public void setOBDBTModuleBootloaderVersion(String oLBDBTModuleBootloaderVersion) {
		OBDBTModuleBootloaderVersion = oLBDBTModuleBootloaderVersion;
	}

	@Override
	public String getVIN() {
		return VIN;
	}

	@Override
	public void setVIN(String vIN) {
		VIN = vIN;
		
	}

	

}
