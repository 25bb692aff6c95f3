/*
 * Fires at a probe attempt's deadline: marks the attempt timed out and disconnects its connection
 * while it is still the probe's active one, which unblocks a waiting read.
 */
package unnamed;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TimeoutAction implements Runnable {
    public final AtomicBoolean timedOut;
    public final ConnectivityProbe probe;
    public final HttpURLConnection connection;
    public final int kind;

    public TimeoutAction(AtomicBoolean timedOut, ConnectivityProbe probe, HttpURLConnection connection, int kind) {
        this.timedOut = timedOut;
        this.probe = probe;
        this.connection = connection;
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.timedOut.set(true);
        if (this.probe.activeConnection.get() == this.connection) {
            this.connection.disconnect();
        }
    }
}
