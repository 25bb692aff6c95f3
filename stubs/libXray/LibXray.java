/*
 * Stands in for the libXray core, the gomobile AAR class libXray.LibXray (not on Maven Central), with
 * only the members the app calls. It takes the Xray JSON config as the app passes it, refuses a config
 * it cannot run, and serves what the config asks on this machine: each "http" or "socks" inbound
 * listens on its unix socket ("<path>,<octal mode>"), the "tun" inbound reads the tunnel fd given as
 * env "xray.tun.fd", and the metrics outbound answers GET /debug/vars with the outbound traffic
 * counters. Answers are libXray's: Base64 of {"success":true} or {"success":false,"error":...}.
 * There is no VLESS/REALITY client here, so nothing is dialed and nothing comes back down.
 */
package libXray;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.StandardProtocolFamily;
import java.net.URI;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LibXray {
    /**
     * Running cores by the thread that started them. On a device each process has its own core; in
     * this one JVM each of the app's processes calls the core from its own single-thread executor.
     */
    private static final Map<Thread, List<Core>> running = new HashMap<>();
    /** Kept as the real core keeps it; this stand-in dials no socket, so it never asks. */
    private static volatile DialerController dialerController;

    private LibXray() {
    }

    /** Builds the config without starting anything. */
    public static String testXray(String config) {
        try {
            new Core(config);
            return answer(null);
        } catch (Exception failure) {
            return answer(failure);
        }
    }

    public static synchronized String runXray(String config) {
        Core core = null;
        try {
            core = new Core(config);
            core.start();
            running.computeIfAbsent(Thread.currentThread(), owner -> new ArrayList<>()).add(core);
            return answer(null);
        } catch (Exception failure) {
            if (core != null) core.close();
            return answer(failure);
        }
    }

    /** Stops the cores that the calling process started. */
    public static synchronized String stopXray() {
        List<Core> cores = running.remove(Thread.currentThread());
        if (cores != null) for (Core core : cores) core.close();
        return answer(null);
    }

    public static void registerDialerController(DialerController controller) {
        dialerController = controller;
    }

    private static String answer(Exception failure) {
        String reply = failure == null ? "{\"success\":true}"
                : "{\"success\":false,\"error\":" + JSONObject.quote(String.valueOf(failure.getMessage())) + "}";
        return Base64.getEncoder().encodeToString(reply.getBytes(StandardCharsets.UTF_8));
    }

    /** One unix-socket inbound. */
    private static final class Listener {
        final String tag;
        final String protocol;
        final Path path;
        final int mode;
        final Map<String, String> accounts = new HashMap<>();

        Listener(String tag, String protocol, Path path, int mode) {
            this.tag = tag;
            this.protocol = protocol;
            this.path = path;
            this.mode = mode;
        }

        /** Checks "Basic base64(user:pass)" against the inbound's accounts. */
        boolean accepts(String authorization) {
            if (authorization == null || !authorization.startsWith("Basic ")) return false;
            String pair;
            try {
                pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException notBase64) {
                return false;
            }
            int colon = pair.indexOf(':');
            return colon > 0 && pair.substring(colon + 1).equals(accounts.get(pair.substring(0, colon)));
        }
    }

    /** One running (or only built) config. */
    private static final class Core {
        private static final Set<String> RULE_KEYS = Set.of("type", "ruleTag", "inboundTag", "domain", "network", "port", "outboundTag");

        final List<Listener> listeners = new ArrayList<>();
        /** Outbound tag to protocol; the first is the default when no rule matches. */
        final Map<String, String> outbounds = new LinkedHashMap<>();
        /** Outbound tag to {uplink, downlink}; a null entry means that counter is off. */
        final Map<String, AtomicLong[]> counters = new LinkedHashMap<>();
        final JSONArray rules;
        final String metricsTag;
        final boolean statsEnabled;
        int tunFd = -1;
        String tunTag;
        final Set<Closeable> open = ConcurrentHashMap.newKeySet();
        final List<Path> bound = new ArrayList<>();
        volatile boolean closed;

        Core(String text) throws JSONException {
            JSONObject config = new JSONObject(text);
            JSONArray outboundList = config.getJSONArray("outbounds");
            for (int i = 0; i < outboundList.length(); i++) {
                JSONObject outbound = outboundList.getJSONObject(i);
                String protocol = outbound.getString("protocol");
                if (protocol.equals("vless")) {
                    checkVless(outbound);
                } else if (!protocol.equals("blackhole")) {
                    // Xray-core also runs other outbound protocols such as freedom, vmess, trojan
                    // and shadowsocks, while this stub rejects any outbound that is not vless or
                    // blackhole.
                    throw new IllegalArgumentException("unsupported outbound protocol: " + protocol);
                }
                if (outbounds.put(outbound.optString("tag"), protocol) != null) {
                    throw new IllegalArgumentException("duplicate outbound tag: " + outbound.optString("tag"));
                }
            }
            if (outbounds.isEmpty()) throw new IllegalArgumentException("no outbound");
            JSONObject metrics = config.optJSONObject("metrics");
            metricsTag = metrics == null ? null : metrics.getString("tag");

            JSONObject env = config.optJSONObject("env");
            JSONArray inboundList = config.getJSONArray("inbounds");
            for (int i = 0; i < inboundList.length(); i++) {
                JSONObject inbound = inboundList.getJSONObject(i);
                String protocol = inbound.getString("protocol");
                String tag = inbound.optString("tag");
                JSONObject settings = inbound.optJSONObject("settings");
                if (protocol.equals("tun")) {
                    String fd = env != null && env.has("xray.tun.fd") ? env.getString("xray.tun.fd") : System.getProperty("xray.tun.fd");
                    if (tunFd >= 0 || fd == null) throw new IllegalArgumentException("tun inbound needs one xray.tun.fd");
                    tunFd = Integer.parseInt(fd);
                    tunTag = tag;
                    continue;
                }
                if (!protocol.equals("http") && !protocol.equals("socks")) {
                    throw new IllegalArgumentException("unsupported inbound protocol: " + protocol);
                }
                // "<path>,0600": a unix socket with its file mode; TCP listeners are not served here
                String listen = inbound.getString("listen");
                int comma = listen.indexOf(',');
                String path = comma < 0 ? listen : listen.substring(0, comma);
                // An Xray inbound can also listen on a TCP address and port, while this stub
                // refuses any listen value that is not an absolute unix socket path.
                if (!path.startsWith("/")) throw new IllegalArgumentException("inbound listen is not a unix socket path: " + listen);
                Listener listener = new Listener(tag, protocol, Path.of(path), comma < 0 ? 0 : Integer.parseInt(listen.substring(comma + 1), 8));
                if (protocol.equals("http")) {
                    JSONArray accounts = settings == null ? null : settings.optJSONArray("accounts");
                    for (int a = 0; accounts != null && a < accounts.length(); a++) {
                        listener.accounts.put(accounts.getJSONObject(a).getString("user"), accounts.getJSONObject(a).getString("pass"));
                    }
                } else if (settings != null && !settings.optString("auth", "noauth").equals("noauth")) {
                    // Xray's socks inbound also accepts "password" auth with a list of accounts,
                    // while this stub refuses any auth other than noauth.
                    throw new IllegalArgumentException("unsupported socks auth: " + settings.optString("auth"));
                }
                listeners.add(listener);
            }

            JSONObject routing = config.optJSONObject("routing");
            JSONArray ruleList = routing == null ? null : routing.optJSONArray("rules");
            rules = ruleList == null ? new JSONArray() : ruleList;
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                for (Iterator<String> keys = rule.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Xray routing rules accept further fields such as ip, source, user and
                    // protocol, while this stub rejects a rule that has any field outside
                    // RULE_KEYS.
                    if (!RULE_KEYS.contains(key)) throw new IllegalArgumentException("unsupported routing rule field: " + key);
                }
                String outboundTag = rule.getString("outboundTag");
                if (!outbounds.containsKey(outboundTag) && !outboundTag.equals(metricsTag)) {
                    throw new IllegalArgumentException("routing rule to unknown outbound: " + outboundTag);
                }
            }

            // Counters exist only with "stats" on and the policy asking for them, as in Xray.
            statsEnabled = config.has("stats");
            JSONObject policy = config.optJSONObject("policy");
            JSONObject system = policy == null ? null : policy.optJSONObject("system");
            boolean uplink = statsEnabled && system != null && system.optBoolean("statsOutboundUplink");
            boolean downlink = statsEnabled && system != null && system.optBoolean("statsOutboundDownlink");
            for (String tag : outbounds.keySet()) {
                counters.put(tag, new AtomicLong[] {uplink ? new AtomicLong() : null, downlink ? new AtomicLong() : null});
            }
        }

        private static void checkVless(JSONObject outbound) throws JSONException {
            JSONObject server = outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
            server.getString("address");
            int port = server.getInt("port");
            if (port < 1 || port > 65535) throw new IllegalArgumentException("invalid vless port: " + port);
            JSONArray users = server.getJSONArray("users");
            if (users.length() != 1 || users.getJSONObject(0).getString("id").isEmpty()) {
                throw new IllegalArgumentException("vless needs one user with an id");
            }
            JSONObject stream = outbound.optJSONObject("streamSettings");
            String network = stream == null ? "raw" : stream.optString("network", "raw");
            String security = stream == null ? "none" : stream.optString("security", "none");
            // Xray also carries VLESS over other transports such as ws, grpc and xhttp, while this
            // stub accepts only raw or tcp.
            if (!network.equals("raw") && !network.equals("tcp")) throw new IllegalArgumentException("unsupported network: " + network);
            if (!security.equals("none") && !security.equals("tls") && !security.equals("reality")) {
                throw new IllegalArgumentException("unsupported security: " + security);
            }
        }

        void start() throws IOException {
            if (tunFd >= 0) {
                // An own descriptor for the same tunnel: the app keeps and closes its fd itself.
                FileChannel tunnel = FileChannel.open(Path.of("/proc/self/fd/" + tunFd), StandardOpenOption.READ);
                open.add(tunnel);
                daemon(() -> readTunnel(tunnel));
            }
            for (Listener listener : listeners) {
                // As Xray: a "<path>.lock" beside the socket, and a stale socket file is replaced.
                Files.deleteIfExists(listener.path);
                Path lock = Path.of(listener.path + ".lock");
                if (!Files.exists(lock)) Files.createFile(lock);
                ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
                open.add(server);
                server.bind(UnixDomainSocketAddress.of(listener.path));
                bound.add(listener.path);
                if (listener.mode != 0) Files.setPosixFilePermissions(listener.path, permissions(listener.mode));
                daemon(() -> accept(listener, server));
            }
        }

        void close() {
            closed = true;
            for (Closeable resource : open) {
                try {
                    resource.close();
                } catch (IOException ignored) { // closing anyway
                }
            }
            for (Path path : bound) {
                try {
                    Files.deleteIfExists(path);
                    Files.deleteIfExists(Path.of(path + ".lock"));
                } catch (IOException ignored) { // already gone
                }
            }
        }

        /** Counts what the device's apps send into the tunnel on the outbound its traffic routes to. */
        private void readTunnel(FileChannel tunnel) {
            AtomicLong[] counter = counters.get(route(tunTag, null, 0, null));
            ByteBuffer buffer = ByteBuffer.allocate(65536);
            try {
                for (int count; (count = tunnel.read(buffer)) >= 0; buffer.clear()) {
                    if (counter != null && counter[0] != null) counter[0].addAndGet(count);
                }
            } catch (IOException closedOrFailed) { // stopXray closed the tunnel
            }
        }

        private void accept(Listener listener, ServerSocketChannel server) {
            try {
                while (true) {
                    SocketChannel connection = server.accept();
                    open.add(connection);
                    if (closed) connection.close();
                    daemon(() -> serve(listener, connection));
                }
            } catch (IOException closedServer) { // stopXray closed the listener
            }
        }

        private void serve(Listener listener, SocketChannel connection) {
            try (connection) {
                InputStream in = Channels.newInputStream(connection);
                OutputStream out = Channels.newOutputStream(connection);
                if (listener.protocol.equals("http")) {
                    serveHttp(listener, in, out);
                } else {
                    serveSocks(listener, new DataInputStream(in), out);
                }
            } catch (IOException | RuntimeException dropped) { // the connection ends
            } finally {
                open.remove(connection);
            }
        }

        /** An HTTP proxy request; only the metrics outbound answers, others end the connection. */
        private void serveHttp(Listener listener, InputStream in, OutputStream out) throws IOException {
            String[] request = readLine(in).split(" ");
            String authorization = null;
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Proxy-Authorization")) {
                    authorization = line.substring(colon + 1).trim();
                }
            }
            if (!listener.accounts.isEmpty() && !listener.accepts(authorization)) {
                respond(out, "407 Proxy Authentication Required", "Proxy-Authenticate: Basic realm=\"proxy\"\r\n", new byte[0]);
                return;
            }
            URI target = URI.create(request[1]);
            String outbound = route(listener.tag, target.getHost(), target.getPort() < 0 ? 80 : target.getPort(), "tcp");
            if (outbound.equals(metricsTag)) {
                if (request[0].equals("GET") && "/debug/vars".equals(target.getPath())) {
                    respond(out, "200 OK", "Content-Type: application/json; charset=utf-8\r\n", vars());
                } else {
                    respond(out, "404 Not Found", "", new byte[0]);
                }
            }
            // blackhole drops the request; the VLESS outbound cannot be dialed from here
        }

        /** A SOCKS5 no-auth request, answered with why it cannot be connected. */
        private void serveSocks(Listener listener, DataInputStream in, OutputStream out) throws IOException {
            if (in.readUnsignedByte() != 5) return;
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            boolean noAuth = false;
            for (byte method : methods) noAuth |= method == 0;
            out.write(new byte[] {5, (byte) (noAuth ? 0 : 0xFF)});
            if (!noAuth) return;
            byte[] head = new byte[4];
            in.readFully(head);
            byte[] address = new byte[head[3] == 1 ? 4 : head[3] == 4 ? 16 : head[3] == 3 ? in.readUnsignedByte() : 0];
            if (address.length == 0) return;
            in.readFully(address);
            String host = head[3] == 3 ? new String(address, StandardCharsets.US_ASCII) : InetAddress.getByAddress(address).getHostAddress();
            String outbound = route(listener.tag, host, in.readUnsignedShort(), head[1] == 1 ? "tcp" : "udp");
            // 2 = not allowed by ruleset (blackhole); 1 = general failure (no VLESS client here)
            int reply = "blackhole".equals(outbounds.get(outbound)) ? 2 : 1;
            out.write(new byte[] {5, (byte) reply, 0, 1, 0, 0, 0, 0, 0, 0});
        }

        /** The first matching rule's outbound, else the first outbound. */
        private String route(String inboundTag, String host, int port, String network) {
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.optJSONObject(i);
                JSONArray inboundTags = rule.optJSONArray("inboundTag");
                if (inboundTags != null && !contains(inboundTags, inboundTag)) continue;
                JSONArray domains = rule.optJSONArray("domain");
                if (domains != null && (host == null || !matchesDomain(domains, host))) continue;
                if (rule.has("network") && (network == null || !(',' + rule.optString("network").replace(" ", "") + ',').contains(',' + network + ','))) continue;
                if (rule.has("port") && !matchesPort(rule.optString("port"), port)) continue;
                return rule.optString("outboundTag");
            }
            return outbounds.keySet().iterator().next();
        }

        private static boolean contains(JSONArray values, String value) {
            for (int i = 0; i < values.length(); i++) {
                if (values.optString(i).equals(value)) return true;
            }
            return false;
        }

        private static boolean matchesDomain(JSONArray domains, String host) {
            for (int i = 0; i < domains.length(); i++) {
                String domain = domains.optString(i);
                // Xray's regexp: entries match when the pattern is found anywhere in the host,
                // while String.matches here needs the whole host to match. Xray looks up geosite:
                // and ext: entries in its domain lists, while here they fall through to a plain
                // substring test on the whole entry.
                if (domain.startsWith("full:") ? host.equals(domain.substring(5))
                        : domain.startsWith("domain:") ? host.equals(domain.substring(7)) || host.endsWith('.' + domain.substring(7))
                        : domain.startsWith("regexp:") ? host.matches(domain.substring(7))
                        : host.contains(domain.startsWith("keyword:") ? domain.substring(8) : domain)) {
                    return true;
                }
            }
            return false;
        }

        private static boolean matchesPort(String ports, int port) {
            for (String range : ports.replace(" ", "").split(",")) {
                int dash = range.indexOf('-');
                int low = Integer.parseInt(dash < 0 ? range : range.substring(0, dash));
                int high = dash < 0 ? low : Integer.parseInt(range.substring(dash + 1));
                if (port >= low && port <= high) return true;
            }
            return false;
        }

        /** The expvar document: stats.outbound.<tag>.{uplink,downlink}. */
        private byte[] vars() {
            try {
                JSONObject vars = new JSONObject();
                if (statsEnabled) {
                    JSONObject outbound = new JSONObject();
                    for (Map.Entry<String, AtomicLong[]> entry : counters.entrySet()) {
                        JSONObject traffic = new JSONObject();
                        if (entry.getValue()[0] != null) traffic.put("uplink", entry.getValue()[0].get());
                        if (entry.getValue()[1] != null) traffic.put("downlink", entry.getValue()[1].get());
                        if (traffic.length() > 0) outbound.put(entry.getKey(), traffic);
                    }
                    // Xray's /debug/vars comes from Go's expvar, which also always publishes
                    // cmdline and memstats, while this document holds only the stats object.
                    vars.put("stats", new JSONObject().put("inbound", new JSONObject()).put("outbound", outbound).put("user", new JSONObject()));
                }
                return vars.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }

        private static void respond(OutputStream out, String status, String headers, byte[] body) throws IOException {
            out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        }

        private static String readLine(InputStream in) throws IOException {
            StringBuilder line = new StringBuilder();
            for (int value; (value = in.read()) != '\n'; ) {
                if (value < 0) throw new EOFException();
                line.append((char) value);
            }
            return line.length() > 0 && line.charAt(line.length() - 1) == '\r' ? line.substring(0, line.length() - 1) : line.toString();
        }

        private static Set<PosixFilePermission> permissions(int mode) {
            Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
            // the enum runs OWNER_READ .. OTHERS_EXECUTE, i.e. bits 0400 .. 0001
            for (PosixFilePermission permission : PosixFilePermission.values()) {
                if ((mode & (0400 >> permission.ordinal())) != 0) permissions.add(permission);
            }
            return permissions;
        }

        private static void daemon(Runnable work) {
            Thread thread = new Thread(work, "libXray stand-in");
            thread.setDaemon(true);
            thread.start();
        }
    }
}
