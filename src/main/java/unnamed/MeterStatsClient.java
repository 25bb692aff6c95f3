/*
 * Reads traffic statistics from a proxy core over a private Unix-domain socket, and edits the
 * core's JSON config so that socket exists. injectMeterInbound adds an HTTP inbound on a random
 * socket path with random credentials, turns stats on and routes only the metrics host out of that
 * inbound. fetchMetrics then sends one proxy-style GET through it and parses the JSON body. Only
 * one fetch may hold activeSocket at a time, a scheduled watchdog shuts input once the timeout
 * passes, and a set cancelled flag makes later fetches fail. findVpnNetwork is a separate helper
 * that finds the VPN network by one of its link addresses.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MeterStatsClient {
    public TrafficCounters callback;
    public final String socketPath;
    public final String authToken;
    public final MeterLock lock = new MeterLock();
    public final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Holds the socket of the fetch in progress, or null. The watchdog shuts a socket only while
     * it is still stored here, so a late timer from one fetch cannot touch the socket of a later
     * fetch.
     */
    public final AtomicReference activeSocket = new AtomicReference();
    /**
     * Read once per fetch before connecting; when true, fetchMetrics throws instead of connecting.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public final ConnectivityProbe probe = new ConnectivityProbe();
    /**
     * Address that findVpnNetwork looks for among a VPN network's link addresses.
     */
    private static final String VPN_DNS = "172.28.241.1";
    private static final String RULE_DOMAIN = "full:metrics.invalid";
    private static final String BLOCKED_TAG = "blocked";
    private static final String IN_TAG = "android-meter-in";
    private static final String USER = "meter";
    private static final String BASIC_PREFIX = "Basic ";
    private static final String VARS_PATH = "/debug/vars";
    private static final String METRICS_HOST = "metrics.invalid";
    private static final String META_INBOUND_TAG = "android-metrics";
    /**
     * 131072 bytes: the largest response body accepted, for a fixed length and for the sum of all
     * chunks.
     */
    private static final int BUF_SIZE = 128 << 10;
    /**
     * 4096 bytes: the longest status, header or chunk-size line readHeaderLine accepts.
     */
    private static final int SCRATCH_SIZE = 4 << 10;
    /**
     * Used both as the socket read timeout and as the watchdog delay.
     */
    private static final long TIMEOUT_MS = 1_500L;

    public MeterStatsClient(final File baseDir) {
        // A random name per instance keeps the socket file distinct in baseDir, and the random
        // token becomes the proxy password.
        socketPath = new File(baseDir, "meter-" + UUID.randomUUID()).getAbsolutePath();
        authToken = UUID.randomUUID().toString();
    }

    public final JSONObject fetchMetrics() throws IOException, JSONException {
        try (final LocalSocket socket = new LocalSocket()) {
            // The swap fails only while another fetch's socket is stored, and then the non-null
            // check throws, so concurrent fetches are rejected rather than queued. If the slot was
            // cleared between the two calls, the loop retries.
            while (!activeSocket.compareAndSet(null, socket)) {
                if (activeSocket.get() != null) throw new IllegalStateException("Check failed.");
            }
            Future<?> watchdog = null;
            try {
                if (cancelled.get()) throw new IllegalStateException("Check failed.");
                // Unblocks a stalled connect or read once the timeout has elapsed.
                watchdog = scheduler.schedule(() -> {
                    if (activeSocket.get() == socket) {
                        try {
                            // Shutting input makes a blocked read see end of stream, which
                            // readHeaderLine or readFixedBody then reports as a failure.
                            socket.shutdownInput();
                        } catch (final IOException ignored) {
                        }
                    }
                }, TIMEOUT_MS, TimeUnit.MILLISECONDS);
                socket.setSoTimeout((int) TIMEOUT_MS);
                socket.connect(new LocalSocketAddress(socketPath, LocalSocketAddress.Namespace.FILESYSTEM));
                // Credentials are "meter:<token>" in Base64 with no line breaks, matching the
                // account injectMeterInbound writes into the inbound.
                final String auth = BASIC_PREFIX + Base64.encodeToString((USER + ":" + authToken).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                // Absolute-URI request form because the inbound speaks HTTP proxy; Connection:
                // close lets the server end the stream after the body.
                final String request = "GET http://" + METRICS_HOST + VARS_PATH + " HTTP/1.1\r\n" +
                        "Host: " + METRICS_HOST + "\r\n" +
                        "Proxy-Authorization: " + auth + "\r\n" +
                        "Connection: close\r\n\r\n";
                socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
                final InputStream input = socket.getInputStream();
                final BufferedInputStream in = input instanceof BufferedInputStream
                        ? (BufferedInputStream) input
                        : new BufferedInputStream(input, 8192);
                // Status line split on spaces, e.g. "HTTP/1.1 200 OK" gives ["HTTP/1.1", "200",
                // "OK"]; a missing second token compares as null and fails the check.
                final List<String> statusLine = Strings.split(readHeaderLine(in), new char[] { ' ' });
                if (Checks.areEqual(1 < statusLine.size() ? statusLine.get(1) : null, "200") == false) throw new IllegalStateException("Check failed.");

                Integer contentLength = null;
                boolean chunked = false;
                int headerCount = 0;
                // Only 31 header lines are accepted. After 31 non-blank lines the next read must
                // be blank, otherwise headerCount reaches 32, the loop exits and the check below
                // throws.
                while (headerCount < 32) {
                    final String line = readHeaderLine(in);
                    if (line.length() == 0) break;
                    // Names are lowercased so header matching ignores case; a line without ':' is
                    // matched as a whole by substringBefore.
                    final String name = Strings.substringBefore(line, ':').toLowerCase(Locale.ROOT);
                    if (name.equals("content-length")) {
                        // A non-numeric value throws NumberFormatException; a negative one is
                        // rejected later by readFixedBody.
                        contentLength = Integer.parseInt(Strings.trim(Strings.substringAfter(line, ':')).toString());
                    } else if (name.equals("transfer-encoding")) {
                        chunked = Strings.trim(Strings.substringAfter(line, ':')).toString().equalsIgnoreCase("chunked");
                    }
                    headerCount++;
                }
                if (headerCount >= 32) throw new IllegalStateException("Too many metrics headers");
                final byte[] body;
                // Chunked framing wins when both headers are present; with neither, the body
                // length is unknown and the response is refused.
                if (chunked) {
                    body = readChunkedBody(in);
                } else if (contentLength == null) {
                    throw new IllegalStateException("Unexpected metrics response framing");
                } else {
                    body = readFixedBody(in, contentLength);
                }
                // The body must be a UTF-8 JSON object, otherwise JSONException propagates.
                return new JSONObject(new String(body, StandardCharsets.UTF_8));
            } finally {
                // cancel(false) does not interrupt a watchdog that has already started running.
                if (watchdog != null) watchdog.cancel(false);
                // Clears the slot only if it still holds this socket, and stops as soon as it no
                // longer does.
                while (!activeSocket.compareAndSet(socket, null) && activeSocket.get() == socket) {
                }
            }
        }
    }

    /**
     * Reads one byte at a time up to LF and drops a single trailing CR, decoding as US-ASCII. End
     * of stream, or 4096 bytes with no LF, is reported through Checks. A 4095-byte line plus LF
     * fits; 4096 content bytes do not.
     */
    public static String readHeaderLine(final BufferedInputStream in) throws IOException {
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int i = 0; i < SCRATCH_SIZE; ++i) {
            final int value = in.read();
            if (value < 0) {
                Checks.checkFailed("Check failed.");
                return null;
            }
            if (value == '\n') {
                final String text = line.toString(StandardCharsets.US_ASCII.name());
                return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
            }
            line.write(value);
        }
        Checks.checkFailed("Metrics header too long");
        return null;
    }

    /**
     * Requires 0 to 131072 bytes. It loops because read may return fewer bytes than asked, and a
     * count of zero or less means the stream ended early. Length 0 returns an empty array.
     */
    public static byte[] readFixedBody(final BufferedInputStream in, final int length) throws IOException {
        if (length < 0 || length > BUF_SIZE) {
            Checks.requireFailed("Failed requirement.");
            return null;
        }
        final byte[] body = new byte[length];
        int offset = 0;
        while (offset < body.length) {
            final int count = in.read(body, offset, body.length - offset);
            if (count <= 0) {
                Checks.checkFailed("Check failed.");
                return null;
            }
            offset += count;
        }
        return body;
    }

    /**
     * Each size line is hex with any ';' extension dropped, e.g. "1a;x=y" gives 26 bytes. A zero
     * size ends the body, and trailer lines after it are left unread. Each chunk's data must be
     * followed by exactly CRLF.
     */
    public static byte[] readChunkedBody(final BufferedInputStream stream) throws IOException {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (true) {
            final String rawSize = Strings.trim(Strings.substringBefore(readHeaderLine(stream), ';')).toString();
            Checks.checkRadix(16);
            int size = Integer.parseInt(rawSize, 16);
            // The limit is the remaining budget, so the total stays within 131072. For example,
            // with 131000 bytes already read only 72 remain, so a chunk of 0x100 (256) fails.
            if (size < 0 || size > (BUF_SIZE - body.size())) {
                Checks.requireFailed("Failed requirement.");
                return null;
            }
            if (size == 0) break;
            body.write(readFixedBody(stream, size));
            if (stream.read() != '\r' || stream.read() != '\n') {
                Checks.checkFailed("Check failed.");
                return null;
            }
        }
        return body.toByteArray();
    }

    /**
     * Returns the first network that has VPN transport and a link address equal to VPN_DNS, or
     * null. Networks with no capabilities or link properties are skipped.
     */
    public static Network findVpnNetwork(final ConnectivityManager cm) {
        for (final Network n : cm.getAllNetworks()) {
            final NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
            final LinkProperties props = cm.getLinkProperties(n);
            if (props != null) {
                final List<LinkAddress> addresses = props.getLinkAddresses();
                if (addresses != null && addresses.stream().anyMatch(address -> Checks.areEqual(address.getAddress().getHostAddress(), VPN_DNS)))
                    return n;
            }
        }
        return null;
    }

    /**
     * Changes the given config in place and returns it serialized. Any existing stats, policy,
     * metrics and routing entries are replaced, so earlier routing rules are lost. The config must
     * already hold an "inbounds" array, otherwise getJSONArray throws.
     */
    public final String injectMeterInbound(final JSONObject json) throws JSONException {
        final JSONObject policyObject = new JSONObject();
        // Turns on per-outbound uplink and downlink traffic counters.
        policyObject.put("statsOutboundUplink", true);
        policyObject.put("statsOutboundDownlink", true);
        final JSONObject policy = new JSONObject().put("system", policyObject);
        json.put("stats", new JSONObject());
        json.put("policy", policy);
        json.put("metrics", new JSONObject().put("tag", META_INBOUND_TAG));
        final JSONObject account = new JSONObject().put("user", USER).put("pass", authToken);
        final JSONArray inbounds = json.getJSONArray("inbounds");
        // The listen string carries the socket path with a ",0600" suffix.
        inbounds.put(new JSONObject()
                .put("tag", IN_TAG)
                .put("listen", socketPath + ",0600")
                .put("protocol", "http")
                .put("settings", new JSONObject().put("accounts", new JSONArray().put(account))));
        // Metrics domain goes to the metrics outbound; anything else from the meter inbound is blocked.
        final JSONObject metricRule = buildFieldRule(META_INBOUND_TAG)
                .put("domain", new JSONArray().put(RULE_DOMAIN));
        // Rule order matters: the metrics-domain rule must come before the catch-all blocked rule,
        // or the metrics request itself would be blocked.
        json.put("routing", new JSONObject().put("rules", new JSONArray().put(metricRule).put(buildFieldRule(BLOCKED_TAG))));

        return json.toString();
    }

    /**
     * Builds a field rule that matches all traffic entering the meter inbound and sends it to
     * outboundTag.
     */
    public static JSONObject buildFieldRule(final String outboundTag) throws JSONException {
        return new JSONObject()
                .put("type", "field")
                .put("inboundTag", new JSONArray().put(IN_TAG))
                .put("outboundTag", outboundTag);
    }
}
