/*
 * Tests MeterStatsClient, which reads the proxy core's metrics over a UNIX socket. The core config
 * gets an extra inbound on that socket. fetchMetrics then sends one proxied HTTP GET per call and
 * parses either a chunked or a Content-Length JSON body. Static readers cap header line and body
 * sizes. ServiceTask turns two successive counter samples into the service's throughput. serve()
 * scripts the socket side: one canned response per accepted connection, and each request's header
 * lines are recorded in requests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.dorderix.vpn_user.UserVpnService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MeterStatsClientTest {
    /**
     * The server thread appends and the test thread reads, so a copy-on-write list is used so the
     * test's reads need no locking.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    MeterStatsClient client;

    /** A client whose socket answers each response in turn, one connection each. */
    MeterStatsClient serve(String... responses) throws Exception {
        // Assigns the shared field that the tests call through, so serve() must run before any
        // client.fetchMetrics() in a test.
        client = new MeterStatsClient(Files.createTempDirectory("m").toFile());
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(client.socketPath));
        Thread thread = new Thread(() -> {
            for (String response : responses) {
                try (SocketChannel connection = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(Channels.newInputStream(connection), StandardCharsets.US_ASCII));
                    StringBuilder request = new StringBuilder();
                    // readLine strips the CR LF, so recorded requests are joined with plain '\n'.
                    // The loop stops at the blank line ending the headers, and no request body is
                    // read.
                    for (String line; !(line = in.readLine()).isEmpty(); ) request.append(line).append('\n');
                    requests.add(request.toString());
                    // The try-with-resources then closes the connection, so the client sees end of
                    // stream right after the body.
                    Channels.newOutputStream(connection).write(response.getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) { // next response
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return client;
    }

    static String ok(String headers, String body) {
        // body.length() counts chars, which equals bytes only because every body used here is
        // ASCII.
        return "HTTP/1.1 200 OK\r\n" + headers + "Content-Length: " + body.length() + "\r\n\r\n" + body;
    }

    static BufferedInputStream in(String text) {
        // ISO-8859-1 maps each char to exactly one byte, so the char counts in the tests are byte
        // counts.
        return new BufferedInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void coreServesMetricsOnTheInjectedMeterInbound() throws Exception {
        MeterStatsClient client = new MeterStatsClient(Files.createTempDirectory("m").toFile());
        JSONObject config = new JSONObject("{'inbounds':[],'outbounds':[{'protocol':'vless','tag':'proxy','settings':{'vnext':"
                + "[{'address':'203.0.113.10','port':443,'users':[{'id':'u1'}]}]}},{'protocol':'blackhole','tag':'blocked'}]}");
        JSONObject injected = new JSONObject(client.injectMeterInbound(config));
        JSONObject inbound = injected.getJSONArray("inbounds").getJSONObject(0);
        assertEquals(client.socketPath + ",0600", inbound.getString("listen"));
        assertEquals(client.authToken, inbound.getJSONObject("settings").getJSONArray("accounts").getJSONObject(0).getString("pass"));
        org.json.JSONArray rules = injected.getJSONObject("routing").getJSONArray("rules");
        // Rule 0 sends the domain full:metrics.invalid to outbound android-metrics, and rule 1
        // sends the rest of that inbound's traffic to blocked.
        assertEquals("full:metrics.invalid android-metrics blocked", rules.getJSONObject(0).getJSONArray("domain").get(0) + " "
                + rules.getJSONObject(0).getString("outboundTag") + " " + rules.getJSONObject(1).getString("outboundTag"));
    }

    @Test
    public void fetchMetricsSendsTheProxyRequestAndReadsEitherFraming() throws Exception {
        // Chunk "4" carries {"a" and chunk "3;x=y" carries :1} with its extension ignored, so the
        // body is {"a":1}. Each fetchMetrics call opens a new connection and takes the next
        // response.
        serve("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\n{\"a\"\r\n3;x=y\r\n:1}\r\n0\r\n\r\n", ok("", "{\"b\":2}"));
        assertEquals(1, client.fetchMetrics().getInt("a"));
        assertEquals(2, client.fetchMetrics().getInt("b"));
        String auth = Base64.encodeToString(("meter:" + client.authToken).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertEquals("GET http://metrics.invalid/debug/vars HTTP/1.1\nHost: metrics.invalid\nProxy-Authorization: Basic " + auth
                + "\nConnection: close\n", requests.get(0));
    }

    @Test
    public void fetchMetricsRefusesOtherStatusFramingOrTooManyHeaders() throws Exception {
        // Because ok() adds its own Content-Length line, the third response has 32 header lines
        // and is refused. The fourth has 31 and passes. The 404 and the 200 that has neither
        // length nor chunking are refused too.
        serve("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n", "HTTP/1.1 200 OK\r\n\r\n{}", ok("X: 1\r\n".repeat(31), "{}"),
                ok("X: 1\r\n".repeat(30), "{\"c\":3}"));
        assertThrows(IllegalStateException.class, client::fetchMetrics);
        assertEquals("Unexpected metrics response framing", assertThrows(IllegalStateException.class, client::fetchMetrics).getMessage());
        assertEquals("Too many metrics headers", assertThrows(IllegalStateException.class, client::fetchMetrics).getMessage());
        assertEquals(3, client.fetchMetrics().getInt("c"));
        // cancelled is a flag field on the client, and once it is set fetchMetrics throws
        // IllegalStateException.
        client.cancelled.set(true);
        assertThrows(IllegalStateException.class, client::fetchMetrics);
    }

    @Test
    public void linesAndBodiesKeepTheirSizeLimits() throws Exception {
        // A 4095-char line passes and a 4096-char one fails, with LF or CR LF both accepted as
        // line ends. A line without a newline before end of stream throws.
        assertEquals(4095, MeterStatsClient.readHeaderLine(in("a".repeat(4095) + "\n")).length());
        assertEquals("x", MeterStatsClient.readHeaderLine(in("x\r\n")));
        assertEquals("Metrics header too long", assertThrows(IllegalStateException.class, () -> MeterStatsClient.readHeaderLine(in("a".repeat(4096) + "\n"))).getMessage());
        assertThrows(IllegalStateException.class, () -> MeterStatsClient.readHeaderLine(in("x")));
        // The body cap is 131072 bytes. A negative or larger length is refused with
        // IllegalArgumentException, and a stream shorter than the length gives
        // IllegalStateException.
        assertEquals(131072, MeterStatsClient.readFixedBody(in("b".repeat(131072)), 131072).length);
        assertThrows(IllegalArgumentException.class, () -> MeterStatsClient.readFixedBody(in(""), -1));
        assertThrows(IllegalArgumentException.class, () -> MeterStatsClient.readFixedBody(in("b".repeat(131073)), 131073));
        assertThrows(IllegalStateException.class, () -> MeterStatsClient.readFixedBody(in("ab"), 3));
        // The chunk extension ";ext=1" is skipped, and nothing after the 0-size chunk joins the
        // body.
        assertEquals("abc", new String(MeterStatsClient.readChunkedBody(in("3;ext=1\r\nabc\r\n0\r\ntrailer"))));
        // The cap applies to the running total: 0x1ffff = 131071 bytes plus 2 more is 131073,
        // which is over 131072.
        assertThrows(IllegalArgumentException.class, () -> MeterStatsClient.readChunkedBody(in("1ffff\r\n" + "c".repeat(131071) + "\r\n2\r\ncc\r\n0\r\n\r\n")));
        // Size 2 reads "ab", then "c" stands where the chunk's CR LF must be.
        assertThrows(IllegalStateException.class, () -> MeterStatsClient.readChunkedBody(in("2\r\nabc\r\n0\r\n\r\n")));
    }

    @Test
    public void rateIsTheCounterDeltaPerSecondOfElapsedTime() throws Exception {
        String counters = "{\"stats\":{\"outbound\":{\"proxy\":{\"uplink\":%d,\"downlink\":%d}}}}";
        serve(ok("", String.format(counters, 1000, 0)), ok("", String.format(counters, 6000, 2048)), ok("", String.format(counters, 7000, 3000)),
                ok("", String.format(counters, 10, 10)), "HTTP/1.1 500 Error\r\n\r\n", ok("", String.format(counters, 20, 20)));
        UserVpnService service = Robolectric.buildService(UserVpnService.class).create().get();
        service.connectedAt = Instant.now();
        // Six samples, with the clock advanced in ms. Step 1: uplink 1000→6000 over 2 s gives 2500
        // B/s, and downlink 0→2048 gives 1024 B/s. Step 2 has no elapsed time, step 3 sees
        // counters fall (7000→10), and step 4 gets a 500.
        long[] advance = {0, 2000, 0, 1000, 1000, 1000};
        TrafficRate[] rates = new TrafficRate[advance.length];
        for (int i = 0; i < advance.length; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(advance[i]));
            new ServiceTask(1, client, service).run();
            // Running the main looper applies whatever the task posted, so throughput is read
            // after the update.
            shadowOf(Looper.getMainLooper()).idle();
            rates[i] = service.throughput;
            // 2500 / 1024 ≈ 2.44 shows as 2.4 KiB/s and 1024 as 1.0 KiB/s, and with no latency
            // measured a dash is shown.
            if (i == 1) assertEquals("延迟 —   ↑ 2.4 KiB/s   ↓ 1.0 KiB/s", service.buildStatusText());
        }
        assertEquals(2500.0, rates[1].upload, 0);
        assertEquals(1024.0, rates[1].download, 0);
        // no rate: first sample, equal times, counters gone back, failed fetch, and the sample after it
        assertEquals(java.util.Arrays.asList(null, null, null, null, null), java.util.Arrays.asList(rates[0], rates[2], rates[3], rates[4], rates[5]));
    }
}
