/*
 * UserVpnService's companion: the object its statics are locked on, plus the shared helpers of
 * the VPN side. isRunning tells whether a service runs or a start waits; reportFailure fails the
 * waiting start; isCoreAvailable tells whether the libXray core class loads; waitForStop answers
 * a stop call once the stopped service is gone or the deadline passes. The static part does no
 * Android work.
 */
package unnamed;

import android.os.Handler;
import android.os.SystemClock;

import com.dorderix.vpn_user.UserVpnService;

public final class VpnServiceCompanion {
    public static final TunnelFd tunnel = new TunnelFd();

    public VpnServiceCompanion(int id) {
    }

    public final synchronized boolean isRunning() {
        return UserVpnService.activeService != null || UserVpnService.pendingStart != null;
    }

    /** Takes the waiting start out of pendingStart and fails it with the given code. */
    public final void reportFailure(String reason) {
        VpnSession session;
        synchronized (this) {
            session = UserVpnService.pendingStart;
            UserVpnService.pendingStart = null;
        }
        if (session != null) {
            session.callback.error(reason, null, null);
        }
    }

    public static boolean isCoreAvailable() {
        for (String className : new String[]{"libXray.LibXray", "libxray.Libxray", "libxray.LibXray"}) {
            try {
                Class.forName(className, false, VpnServiceCompanion.class.getClassLoader());
                return true;
            } catch (Exception | LinkageError ignored) {
            }
        }
        return false;
    }

    /**
     * Checks every 50 ms on the handler whether service is still the active one, and answers the
     * callback with null once it is not or deadline (elapsedRealtime) has passed.
     */
    public static void waitForStop(UserVpnService service, ProbeCallback callback, long deadline, Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (UserVpnService.activeService == service && SystemClock.elapsedRealtime() < deadline) {
                    handler.postDelayed(this, 50L);
                    return;
                }
                callback.success(null);
            }
        });
    }
}
