/*
 * One Runnable type carrying five jobs chosen by kind, with target and payload cast differently
 * for each. Kind 3 builds the VPN tunnel and starts the Xray core off the main thread, then posts
 * the outcome to the service's main handler. Kind 1 samples proxy traffic counters and posts a
 * kind 2 task that stores the speed and refreshes the notification on the main thread. Kind 0 ends
 * the process for a matching startup session, and any other kind releases a local socket. Shared
 * state lives on the service: the stopping flag, stateLock, the tunnel fields and the process-wide
 * handler flag.
 */
package unnamed;

import android.net.LocalSocket;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.dorderix.vpn_user.CandidateProbeService;
import com.dorderix.vpn_user.R;
import com.dorderix.vpn_user.UserVpnService;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServiceTask implements Runnable {

    public final int kind;
    public final Object target;
    public final Object payload;

    public ServiceTask(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Kind 0 handles the startup result, 1 samples traffic, 2 applies a speed update and 3
        // starts the VPN; every other value, negatives included, drains the socket.
        switch (kind) {
            case 0:
                handleVpnStartupResult();
                break;
            case 1:
                sampleSpeedOnce();
                break;
            case 2:
                applySpeedUpdate();
                break;
            case 3:
                startVpn();
                break;
            default:
                drainAndDispose();
                break;
        }
    }

    private void handleVpnStartupResult() {
        CandidateProbeService service = (CandidateProbeService) target;
        ProfileFileContext startup = (ProfileFileContext) payload;
        // Acts only if this startup object is still the service's current session, compared by
        // identity, and the code runs in the service process; the file and its lock are deleted
        // before the process kills itself.
        if (service.session == startup && service.isServiceProcess()) {
            CandidateProbeService.deleteFileAndLock(startup.file);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private void sampleSpeedOnce() {
        MeterStatsClient request = (MeterStatsClient) target;
        UserVpnService callback = (UserVpnService) payload;
        TrafficCounters prev;
        TrafficCounters next;
        TrafficRate result = null;
        Object sample;
        try {
            // Reads stats.outbound.proxy from the fetched metrics; any failure, a missing key
            // included, becomes an ErrorResult, so next ends up null.
            JSONObject outbound = request.fetchMetrics().getJSONObject("stats").getJSONObject("outbound")
                    .getJSONObject("proxy");
            sample = new TrafficCounters(outbound.getLong("uplink"), outbound.getLong("downlink"),
                    SystemClock.elapsedRealtime());
        } catch (Throwable error) {
            sample = new ErrorResult(error);
        }
        next = sample instanceof ErrorResult ? null : (TrafficCounters) sample;
        // Swaps the stored sample so the next run compares against this one; a failed fetch stores
        // null, and the following run then computes no rate.
        prev = request.callback;
        request.callback = next;
        // a rate is only computed when time moved forward and both counters did not go back
        if (prev != null && next != null && next.timestamp > prev.timestamp
                && next.uploadCount >= prev.uploadCount && next.downloadCount >= prev.downloadCount) {
            // Rates are per second, e.g. uplink 1000 at 10000 ms then 6000 at 12000 ms gives 5000
            // / 2.0 = 2500 per second; counter resets or equal timestamps skip the rate.
            double seconds = (next.timestamp - prev.timestamp) / 1000.0;
            result = new TrafficRate((next.uploadCount - prev.uploadCount) / seconds,
                    (next.downloadCount - prev.downloadCount) / seconds);
        }
        // Always posts an update, with a null speed when no rate could be computed.
        callback.mainHandler.post(new ServiceTask(2, callback, result));
    }

    private void applySpeedUpdate() {
        UserVpnService service = (UserVpnService) target;
        TrafficRate sample = (TrafficRate) payload;
        // Expiry is checked first; the speed and notification change only while the service is not
        // stopping.
        service.checkExpiry();
        if (!service.stopping) {
            service.throughput = sample;
            service.updateNotification();
        }
    }

    private void startVpn() {
        int tunnelFd;
        UserVpnService service = (UserVpnService) target;
        VpnSession request = (VpnSession) payload;
        XrayTransport xray = null;
        // Tries the three class names in order, loading each without initializing it, and keeps
        // the first that resolves; if all fail, xray stays null and the config check below rejects
        // the start.
        for (String className : (List<String>) Lists.listOf(new String[]{"libXray.LibXray", "libxray.Libxray",
                "libxray.LibXray"})) {
            try {
                xray = new XrayTransport(Objects.requireNonNull(Class.forName(className, false, XrayTransport.class.getClassLoader())));
                break;
            } catch (Exception | LinkageError ignored) { // try the next candidate
            }
        }
        try {
            JSONObject config = new JSONObject(request.profileJson);
            JSONArray inbounds = config.getJSONArray("inbounds");
            JSONArray outbounds = config.getJSONArray("outbounds");
            JSONObject stream = outbounds.getJSONObject(0).getJSONObject("streamSettings");
            // Accepts only one tun inbound plus exactly two outbounds: a vless outbound tagged
            // proxy over raw with reality, and a blackhole tagged blocked. A config with routing,
            // api, metrics, stats or policy is rejected, and every rejection surfaces as the
            // config reason.
            if (inbounds.length() != 1 || !Checks.areEqual(inbounds.getJSONObject(0).getString("protocol"), "tun") || outbounds.length() != 2
                    || !Checks.areEqual(outbounds.getJSONObject(0).getString("protocol"), "vless")
                    || !Checks.areEqual(outbounds.getJSONObject(1).getString("protocol"), "blackhole")
                    || !Checks.areEqual(stream.getString("network"), "raw")
                    || !Checks.areEqual(stream.getString("security"), "reality")
                    || !Checks.areEqual(outbounds.getJSONObject(0).getString("tag"), "proxy")
                    || !Checks.areEqual(outbounds.getJSONObject(1).getString("tag"), "blocked")
                    || config.has("routing") || config.has("api") || config.has("metrics") || config.has("stats")
                    || config.has("policy") || xray == null) {
                throw new IllegalArgumentException("config");
            }
            // expiresAt must parse as an ISO-8601 instant, or the catch reports config; an expiry
            // at or before now, or a stop in progress, also aborts here.
            long tunnelExpiry = Instant.parse(request.expiresAt).toEpochMilli();
            if (service.stopping || tunnelExpiry <= System.currentTimeMillis()) {
                throw new IllegalArgumentException("expired");
            }
            // Routes all IPv4 and IPv6 traffic into the tunnel; establish returns null when the
            // app has no VPN permission, which the catch maps to the permission reason.
            ParcelFileDescriptor pfd = service.new Builder().setSession(service.getString(R.string.app_name)).setMtu(1500)
                    .addAddress("172.28.241.1", 30).addRoute("0.0.0.0", 0).addAddress("fd00:28:241::1", 64).addRoute("::", 0).addDnsServer("1.1.1.1").establish();
            if (pfd == null) {
                throw new IllegalStateException("permission");
            }
            // A stop that raced with establishing is detected under stateLock and the new
            // descriptor is closed instead of stored; otherwise the descriptor, its fd number and
            // the open flag are published together.
            synchronized (service.stateLock) {
                if (service.stopping) {
                    pfd.close();
                    throw new IllegalStateException("stopped");
                }
                service.conn = pfd;
                tunnelFd = VpnServiceCompanion.tunnel.getFd(pfd);
                service.tunOpened = true;
            }
            // the handler is installed once per process
            synchronized (UserVpnService.lock) {
                // Static lock and flag make the handler installation happen at most once per
                // process, however many starts occur.
                if (!UserVpnService.serviceStarted) {
                    xray.setHandler(new DefaultOptions(6));
                    UserVpnService.serviceStarted = true;
                }
            }
            // The tunnel's fd number is handed to the core as a string under env xray.tun.fd
            // before the config is serialized.
            config.put("env", new JSONObject().put("xray.tun.fd", String.valueOf(tunnelFd)));
            MeterStatsClient loopback = new MeterStatsClient(Objects.requireNonNull(service.getCacheDir()));
            String injected = loopback.injectMeterInbound(config);
            // The config is tested before running, and a stop during the test aborts before
            // runXray; connected is set just before the run call.
            if (!xray.callBoolean("testXray", injected) || service.stopping) {
                throw new IllegalArgumentException("config");
            }
            service.connected = true;
            if (!xray.callBoolean("runXray", injected)) {
                throw new IllegalArgumentException("config");
            }
            // On success the main thread receives the request, the expiry in epoch milliseconds
            // and the metrics client used for later sampling.
            service.mainHandler.post(new VpnStartedTask(service, request, tunnelExpiry, loopback));
        } catch (Exception exception) {
            // Failures collapse to three reasons: stopping takes precedence, then an exception
            // whose message is permission, and everything else reports config.
            String reason = service.stopping ? "stopped" : Checks.areEqual(exception.getMessage(), "permission") ? "permission" : "config";
            service.mainHandler.post(new ServiceStatusTask(service, request, reason, 2));
        }
    }

    private void drainAndDispose() {
        MeterStatsClient client = (MeterStatsClient) target;
        LocalSocket socket = (LocalSocket) payload;
        AtomicReference socketRef = client.activeSocket;
        // clear the reference only while it still holds this socket
        while (!socketRef.compareAndSet(socket, null)) {
            if (socketRef.get() != socket) {
                return;
            }
        }
        try {
            // Close errors are swallowed because the reference is already cleared and nothing
            // further depends on the close.
            socket.close();
        } catch (Throwable ignored) { // intentionally ignored
        }
    }
}
