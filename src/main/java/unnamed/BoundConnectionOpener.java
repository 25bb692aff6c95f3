/*
 * Opens an HTTP connection to ConnectivityProbe.PROBE_URL that is bound to one specific network.
 * Opening happens only when that network is the one MeterStatsClient reports as the VPN network.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URLConnection;

public final class BoundConnectionOpener implements ValueProvider {
    public final MeterStatsClient statsClient;
    public final ConnectivityManager connectivityManager;
    public final Network network;

    public BoundConnectionOpener(MeterStatsClient statsClient, ConnectivityManager connectivityManager, Network network) {
        this.statsClient = statsClient;
        this.connectivityManager = connectivityManager;
        this.network = network;
    }

    @Override
    public final Object invoke() {
        try {
            this.statsClient.getClass();
            Network vpnNetwork = MeterStatsClient.findVpnNetwork(this.connectivityManager);
            Network network = this.network;
            // On a mismatch it calls CheckLog.fail and returns null instead of a connection.
            if (Checks.areEqual(vpnNetwork, network)) {
                // The Network is rebuilt from its handle, and Proxy.NO_PROXY keeps the request
                // from going through any configured proxy.
                URLConnection connection = Network.fromNetworkHandle(network.getNetworkHandle()).openConnection(ConnectivityProbe.PROBE_URL, Proxy.NO_PROXY);
                connection.getClass();
                return (HttpURLConnection) connection;
            }
            CheckLog.fail("Check failed.");
            return null;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked I/O exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
