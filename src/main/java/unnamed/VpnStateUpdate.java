/*
 * Runs on the main thread after the io thread's last task has stopped the core: marks the service
 * released and lets releaseService unregister it. A core that did not stop is logged.
 */
package unnamed;

import android.util.Log;

import com.dorderix.vpn_user.UserVpnService;

public final class VpnStateUpdate implements Runnable {
    public final UserVpnService service;
    public final boolean coreStopped;

    public VpnStateUpdate(UserVpnService service, boolean coreStopped) {
        this.service = service;
        this.coreStopped = coreStopped;
    }

    @Override
    public final void run() {
        this.service.released = true;
        this.service.releaseService();
        if (!this.coreStopped) {
            Log.w("UserVpnService", "The core did not stop");
        }
    }
}
