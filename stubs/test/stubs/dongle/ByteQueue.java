/*
 * Part of the stand-in for the OBD Bluetooth dongle (a device these machines lack): one direction of
 * the RFCOMM link, bytes written by one side and read by the other, from any thread. Each write
 * arrives whole, as a Bluetooth packet does; a read gives what has arrived.
 */
package stubs.dongle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ByteQueue {

    private byte[] buffer = new byte[1024];
    private int start, end;
    private boolean closed;
    /** The socket whose stream this is: as on Android, a stream in use keeps its socket from being finalized (closed). */
    Object socket;

    final InputStream in = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return ByteQueue.this.read(b, off, len, Long.MAX_VALUE);
        }

        @Override
        public int available() throws IOException {
            return ByteQueue.this.available();
        }

        @Override
        public void close() {
            ByteQueue.this.close();
        }
    };

    final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            ByteQueue.this.write(b, off, len);
        }

        @Override
        public void close() {
            ByteQueue.this.close();
        }
    };

    synchronized void write(byte[] b, int off, int len) throws IOException {
        if (closed) throw new IOException("Link closed");
        if (end + len > buffer.length) {
            byte[] bigger = new byte[Math.max(buffer.length, end - start + len) * 2];
            System.arraycopy(buffer, start, bigger, 0, end - start);
            end -= start;
            start = 0;
            buffer = bigger;
        }
        System.arraycopy(b, off, buffer, end, len);
        end += len;
        notifyAll();
    }

    synchronized int available() throws IOException {
        if (closed && start == end) throw new IOException("Link closed");
        return end - start;
    }

    /** Waits up to timeoutMs for bytes; -1 when closed, 0 on timeout. */
    synchronized int read(byte[] b, int off, int len, long timeoutMs) throws IOException {
        long until = timeoutMs == Long.MAX_VALUE ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutMs;
        while (start == end && !closed) {
            long left = until - System.currentTimeMillis();
            if (left <= 0) return 0;
            try {
                wait(Math.min(left, 1000));
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        if (start == end) return -1;
        int n = Math.min(len, end - start);
        System.arraycopy(buffer, start, b, off, n);
        start += n;
        return n;
    }

    synchronized void close() {
        closed = true;
        notifyAll();
    }

    synchronized boolean isClosed() {
        return closed;
    }
}
