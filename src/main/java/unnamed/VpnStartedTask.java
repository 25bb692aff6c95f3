/*
 * Runs on the main thread once the tunnel and the core are up. Unless the service is stopping or
 * the session is no longer current, it stores the expiry and the metrics client, arms the expiry
 * check and the exit-confirmation deadline, starts traffic sampling every second and latency
 * refresh every 10 s, shows the notification and answers the start call.
 */
package unnamed;

import com.dorderix.vpn_user.UserVpnService;

import java.util.concurrent.TimeUnit;

public final class VpnStartedTask implements Runnable {
    public final UserVpnService service;
    public final VpnSession session;
    public final long expiryMs;
    public final MeterStatsClient client;

    public VpnStartedTask(UserVpnService service, VpnSession session, long expiryMs, MeterStatsClient client) {
        this.service = service;
        this.session = session;
        this.expiryMs = expiryMs;
        this.client = client;
    }

    @Override
    public final void run() {
        UserVpnService service = this.service;
        if (service.stopping || this.session != service.currentSession) {
            return;
        }
        service.expiryTime = this.expiryMs;
        service.probeClient = this.client;
        service.scheduleExpiryCheck();
        // The exit must be confirmed within 30 s, or notificationTask stops the VPN.
        service.mainHandler.postDelayed(service.notificationTask, 30000L);
        service.scheduler.scheduleWithFixedDelay(new ServiceTask(1, this.client, service), 0L, 1000L, TimeUnit.MILLISECONDS);
        service.scheduler.scheduleWithFixedDelay(new VpnTask(service, 1), 10000L, 10000L, TimeUnit.MILLISECONDS);
        service.updateNotification();
        service.endSession(this.session, null);
    }
}
