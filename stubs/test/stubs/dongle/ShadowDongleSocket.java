/*
 * Part of the stand-in for the OBD Bluetooth dongle: the RFCOMM socket to it. Robolectric's
 * ShadowBluetoothSocket joins its streams with pipes bound to the threads that last used them; the
 * OBD library reads and writes from several threads, so this socket carries the bytes in queues any
 * thread may use (each holding the socket, as Android's streams do, so that the socket is not
 * finalized while they are in use), and its connect reaches the dongle stand-in at the remote address.
 */
package stubs.dongle;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class ShadowDongleSocket extends ShadowBluetoothSocket {

    @RealObject
    private BluetoothSocket socket;
    String remoteAddress;
    private final ByteQueue toApp = new ByteQueue();
    private final ByteQueue fromApp = new ByteQueue();
    private boolean connected;

    @Implementation
    @Override
    protected void connect() throws IOException {
        DongleStandIn dongle = remoteAddress == null ? null : DongleStandIn.at(remoteAddress);
        if (dongle == null) throw new IOException("read failed, socket might closed or timeout");
        connected = true;
        toApp.socket = socket;
        fromApp.socket = socket;
        dongle.connected(fromApp, toApp);
    }

    @Implementation
    @Override
    protected boolean isConnected() {
        return connected && !fromApp.isClosed();
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return toApp.in;
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return fromApp.out;
    }

    @Implementation
    @Override
    protected void close() {
        connected = false;
        toApp.close();
        fromApp.close();
    }
}
