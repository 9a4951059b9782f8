/*
 * Part of the stand-in for the OBD Bluetooth dongle: the host side of a Bluetooth device that
 * Robolectric's ShadowBluetoothDevice lacks, the insecure RFCOMM socket the OBD library opens. The
 * socket reaches the dongle stand-in at the device's address (none: the connect fails as out of
 * range).
 */
package stubs.dongle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowDongleDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ((ShadowDongleSocket) Shadow.extract(socket)).remoteAddress = device.getAddress();
        return socket;
    }
}
