/*
 * Listens for Bluetooth broadcasts and only logs them, at error level. It records the intent
 * action and, when a device extra is present, that device's name and address.
 */
package com.tordefen.mobile.cobraobdlibrary.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tordefen.mobile.shared.logger.Logger;

public class BluetoothReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		Logger.error("BLUETOOTH RECEIVER", "Bluetooth notification received!!! " + action);
		
		// The device extra may be absent, so the log line below prints empty strings instead of
		// dereferencing null.
		BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		Logger.error("BLUETOOTH RECEIVER", "Remote Device:" + remoteDevice + " -->" +
					(remoteDevice==null ? "" : remoteDevice.getName())+" "+(remoteDevice==null ? "" : remoteDevice.getAddress()));
	}
}
