/*
 * Runs on the main thread when starting the VPN failed: the session's call gets the reason and
 * the service shuts down.
 */
package unnamed;

import com.dorderix.vpn_user.UserVpnService;

public final class ServiceStatusTask implements Runnable {
    public final UserVpnService service;
    public final VpnSession session;
    public final String reason;
    public final int kind;

    public ServiceStatusTask(UserVpnService service, VpnSession session, String reason, int kind) {
        this.service = service;
        this.session = session;
        this.reason = reason;
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.service.endSession(this.session, this.reason);
        this.service.shutdown();
    }
}
