/*
 * One latency measurement for UserVpnService, run on its probeExecutor: the 204 probe goes over
 * the VPN network (none found gives null). The result is handled on the main thread only if this
 * is still the probe in flight: the in-flight mark and its timeout are cleared, a measured time is
 * stored with its time, the notification is refreshed and every waiting caller gets the result.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.SystemClock;

import com.dorderix.vpn_user.UserVpnService;

public final class LatencyProbeTask implements Runnable {
    public final MeterStatsClient client;
    public final Context context;
    public final UserVpnService service;
    public final long startedAt;

    public LatencyProbeTask(MeterStatsClient client, Context context, UserVpnService service, long startedAt) {
        this.client = client;
        this.context = context;
        this.service = service;
        this.startedAt = startedAt;
    }

    @Override
    public final void run() {
        ConnectivityManager cm = this.context.getSystemService(ConnectivityManager.class);
        Network network = MeterStatsClient.findVpnNetwork(cm);
        Long rtt = network == null ? null : this.client.probe.measureLatency(new BoundConnectionOpener(this.client, cm, network));
        UserVpnService service = this.service;
        service.mainHandler.post(() -> {
            Long inFlight = service.lastProbeTime;
            if (inFlight == null || inFlight.longValue() != this.startedAt) {
                return;
            }
            service.lastProbeTime = null;
            service.mainHandler.removeCallbacks(service.probeTimeoutTask);
            if (rtt != null) {
                service.lastRttMs = rtt;
                service.rttMeasuredAt = SystemClock.elapsedRealtime();
            }
            service.updateNotification();
            service.completePending(rtt);
        });
    }
}
