/*
 * Runs one of several deferred actions on a UserVpnService, chosen by an int code, so that a
 * single Runnable type can be posted anywhere. Some codes pass follow-up work to the service's
 * main handler: code 1 posts code 2, and code 3 posts a VpnStateUpdate saying whether the core
 * stopped.
 */
package unnamed;

import com.dorderix.vpn_user.UserVpnService;

import java.util.Objects;

public final class VpnTask implements Runnable {
    public final int code;
    public final UserVpnService service;

    public VpnTask(UserVpnService service, int code) {
        this.code = code;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (code) {
            case 0:
                service.stopWithReason("系统撤销了 VPN 权限");
                break;
            case 1:
                // Code 1 only hops onto the main handler, and the probe itself runs there as code
                // 2.
                service.mainHandler.post(new VpnTask(service,2));
                break;
            case 2:
                service.requestProbe(null);
                break;
            case 3: {
                boolean stopped = true;
                if(service.connected){
                    Object result;
                    try {
                        // the first class that loads decides the outcome
                        XrayTransport bridge = null;
                        for (String className : Lists.listOf("libXray.LibXray", "libxray.Libxray", "libxray.LibXray")) {
                            try {
                                Class<?> type = Objects.requireNonNull(Class.forName(className, false, XrayTransport.class.getClassLoader()));
                                bridge = new XrayTransport(type);
                                break;
                            } catch (Exception | LinkageError ignored) {
                            }
                        }
                        // If none of the classes loads, bridge stays null and the stop counts as
                        // failed.
                        result = bridge != null && bridge.callBoolean("stopXray", null);
                    } catch (Throwable e) {
                        result = new ErrorResult(e);
                    }
                    // A thrown error and a false reply both give stopped = false. When the service
                    // is not connected, stopped stays true.
                    stopped = result instanceof ErrorResult?false:(boolean) result;
                }
                service.mainHandler.post(new VpnStateUpdate(service,stopped));
                break;
            }
            case 4:
                service.checkExpiry();
                // Reschedules the check only while the service isn't stopping and expiryTime is
                // still in the future.
                if (!service.stopping && System.currentTimeMillis() < service.expiryTime) service.scheduleExpiryCheck();
                break;
            case 5:
                if (service.connectedAt == null) service.stopWithReason("未能确认 VPN 出口，连接已关闭");
                break;
            default:
                // Any unlisted code clears latency, refreshes the notification, then completes
                // pending callbacks with null.
                service.lastRttMs = null;
                service.updateNotification();
                service.completePending(null);
        }
    }
}
