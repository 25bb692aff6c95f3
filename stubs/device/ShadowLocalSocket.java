/*
 * Stands in for the device's android.net.LocalSocket, which Robolectric cannot create ("socket not
 * created"): a Robolectric shadow over a JDK 17 UNIX-domain SocketChannel. FILESYSTEM addresses only;
 * setSoTimeout bounds each read and write, shutdownInput makes a blocked read see end of stream, and
 * close ends everything.
 */
package device;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private volatile SocketChannel channel;
    private Selector readSelector;
    private Selector writeSelector;
    private volatile int timeoutMs;
    private volatile boolean closed;
    private InputStream input;
    private OutputStream output;

    /** One channel read or write; 0 means it would block. */
    private interface Transfer {
        int run() throws IOException;
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        if (closed) throw new IOException("socket closed");
        if (channel != null) throw new IOException("already connected");
        // A device LocalSocket also connects to ABSTRACT and RESERVED addresses, which throw
        // IOException here.
        if (endpoint.getNamespace() != LocalSocketAddress.Namespace.FILESYSTEM) {
            throw new IOException("only FILESYSTEM addresses are supported here");
        }
        SocketChannel opened = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            opened.connect(UnixDomainSocketAddress.of(endpoint.getName()));
            opened.configureBlocking(false);
            readSelector = Selector.open();
            writeSelector = Selector.open();
            opened.register(readSelector, SelectionKey.OP_READ);
            opened.register(writeSelector, SelectionKey.OP_WRITE);
        } catch (IOException | RuntimeException failure) {
            opened.close();
            if (readSelector != null) readSelector.close();
            if (writeSelector != null) writeSelector.close();
            throw failure;
        }
        input = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] bytes, int offset, int length) throws IOException {
                if (length == 0) return 0;
                ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);
                return transfer(readSelector, () -> channel.read(buffer));
            }
        };
        output = new OutputStream() {
            @Override
            public void write(int value) throws IOException {
                write(new byte[] {(byte) value}, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);
                while (buffer.hasRemaining()) transfer(writeSelector, () -> channel.write(buffer));
            }
        };
        channel = opened;
    }

    /** Runs the transfer, waiting up to the timeout (0 = for ever) each time it would block. */
    private int transfer(Selector selector, Transfer transfer) throws IOException {
        while (true) {
            if (closed) throw new SocketException("Socket closed");
            int count = transfer.run();
            if (count != 0) return count;
            try {
                if (selector.select(timeoutMs) == 0 && timeoutMs > 0 && !closed) {
                    throw new SocketTimeoutException("timed out after " + timeoutMs + " ms");
                }
                selector.selectedKeys().clear();
            } catch (ClosedSelectorException closedMeanwhile) {
                throw new SocketException("Socket closed");
            }
        }
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (channel == null) throw new IOException("socket not connected");
        return input;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (channel == null) throw new IOException("socket not connected");
        return output;
    }

    @Implementation
    protected void setSoTimeout(int timeout) throws IOException {
        timeoutMs = timeout;
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        if (channel == null) throw new IOException("socket not connected");
        channel.shutdownInput();
    }

    @Implementation
    protected void close() throws IOException {
        closed = true;
        SocketChannel connected = channel;
        if (connected != null) {
            connected.close();
            // closing a selector wakes a read or write waiting in it
            readSelector.close();
            writeSelector.close();
        }
    }
}
