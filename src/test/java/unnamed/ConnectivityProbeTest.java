/*
 * Tests a connectivity probe's latency measurement against a local HTTP server, where each test
 * queues the server's answers and the simulated clock advance for each one. serve starts a
 * loopback server on a daemon thread once per run and publishes its URL through a system property.
 * For each request the server reads the headers, takes the next queued answer (or an instant 204),
 * advances Robolectric's clock and writes the response. measure queues answers, establishes a VPN
 * tunnel that is reused for the rest of the test, and runs measureLatency over the VPN network.
 * closeTunnel drops leftover answers and closes the tunnel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.ParcelFileDescriptor;

import com.dorderix.vpn_user.UserVpnService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityProbeTest {
    static final String NO_CONTENT = "HTTP/1.1 204 No Content\r\n\r\n";
    /** The probe server's next answers: "<ms the clock moves while answering> <response>"; else 204 at once. */
    public static final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();
    /**
     * Established by the first measure call in a test and reused by later calls in that test, then
     * closed in closeTunnel.
     */
    ParcelFileDescriptor tunnel;

    /** Points the probe URL at a server on this machine, once per run (ProbeServerPlugin calls it before each test). */
    public static synchronized void serve() {
        // The property doubles as the once-only guard, and the method is synchronized so two
        // callers cannot both start a server.
        if (System.getProperty("com.dorderix.vpn_user.probeUrl") != null) return;
        try {
            // Port 0 lets the system pick a free port, which the published URL then carries; the
            // socket listens on loopback only.
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread thread = new Thread(() -> {
                while (true) {
                    try (Socket socket = server.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                        // Skips header lines up to the blank line that ends them; any body is
                        // never read, and a connection closed early makes readLine return null,
                        // whose exception the catch swallows.
                        while (!in.readLine().isEmpty()) { }
                        String answer = answers.poll();
                        // The limit of 2 splits only at the first space, so "30 HTTP/1.1 204 No
                        // Content..." gives 30 and the whole response, spaces included.
                        String[] parts = (answer == null ? "0 " + NO_CONTENT : answer).split(" ", 2);
                        // The clock moves before the response is written, so the probe sees the
                        // advance as time spent on that round trip.
                        ShadowSystemClock.advanceBy(Duration.ofMillis(Long.parseLong(parts[0])));
                        socket.getOutputStream().write(parts[1].getBytes(StandardCharsets.US_ASCII));
                    } catch (Exception ignored) { // next connection
                    }
                }
            });
            thread.setDaemon(true);
            thread.start();
            // Set only after the server thread is running, so a failure above leaves the property
            // unset and a later call tries again.
            System.setProperty("com.dorderix.vpn_user.probeUrl", "http://127.0.0.1:" + server.getLocalPort() + "/generate_204");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void closeTunnel() throws Exception {
        // Removes answers a test queued but no request consumed, so they cannot leak into the next
        // test.
        answers.clear();
        if (tunnel != null) tunnel.close();
    }

    /** measureLatency over the VPN network that a VPN interface registered. */
    Long measure(ConnectivityProbe probe, String... responses) {
        // Queued before the probe runs, so the server hands them out in the order given.
        answers.addAll(java.util.List.of(responses));
        Context context = RuntimeEnvironment.getApplication();
        // A null prepare result makes the shadowed VpnService.prepare report that no user consent
        // is needed.
        ShadowVpnService.setPrepareResult(null);
        UserVpnService service = Robolectric.buildService(UserVpnService.class).create().get();
        // One /30 address is enough for establish to return a tunnel; only the first call in a
        // test creates it.
        if (tunnel == null) tunnel = service.new Builder().addAddress("172.28.241.1", 30).establish();
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // The opener is bound to the network that findVpnNetwork picks out, so both probe attempts
        // go through the VPN.
        return probe.measureLatency(new BoundConnectionOpener(new MeterStatsClient(context.getCacheDir()), cm, MeterStatsClient.findVpnNetwork(cm)));
    }

    @Test
    public void latencyIsTheSmallerOfTwo204RoundTrips() {
        // The two attempts take 30 ms and 20 ms of clock time, and the smaller, 20, is returned.
        assertEquals(Long.valueOf(20), measure(new ConnectivityProbe(), "30 " + NO_CONTENT, "20 " + NO_CONTENT));
    }

    @Test
    public void noLatencyOnOtherStatusBodyTimeoutOrCancel() {
        // A 200 status counts as failure even with an empty body, so neither attempt yields a
        // latency.
        String ok = "0 HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n";
        assertNull(measure(new ConnectivityProbe(), ok, ok));
        // A 204 that carries a two-byte body is rejected as well.
        String body = "0 HTTP/1.1 204 No Content\r\nContent-Length: 2\r\n\r\nhi";
        assertNull(measure(new ConnectivityProbe(), body, body));
        // past each attempt's 2900 ms deadline
        assertNull(measure(new ConnectivityProbe(), "3000 " + NO_CONTENT, "3000 " + NO_CONTENT));
        // one late attempt leaves the other
        assertEquals(Long.valueOf(40), measure(new ConnectivityProbe(), "2900 " + NO_CONTENT, "40 " + NO_CONTENT));
        // With the flag set before measuring, no request is sent, so the single queued answer
        // stays unread.
        ConnectivityProbe cancelled = new ConnectivityProbe();
        cancelled.cancelled.set(true);
        assertNull(measure(cancelled, "0 " + NO_CONTENT));
        // Checked before closeTunnel clears the queue, which proves the cancelled probe made no
        // connection.
        assertEquals(1, answers.size());
    }
}
