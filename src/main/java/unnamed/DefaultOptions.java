/*
 * Fixed reply and socket handlers chosen by kind. Kinds 1 to 4 put the error code "timeout",
 * "busy", "config" or "network" into a probe reply Bundle, kind 5 adds nothing, and kind 6
 * protects a core socket fd from the VPN through the running UserVpnService (the tunnel takes
 * every route, so an unprotected core socket would loop back into it).
 */
package unnamed;

import android.os.Bundle;

import com.dorderix.vpn_user.UserVpnService;

import kotlin.Unit;

public final class DefaultOptions implements ReplyHandler {
    public final int kind;

    public DefaultOptions(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 1:
                ((Bundle) value).putString("error", "timeout");
                return Unit.INSTANCE;
            case 2:
                ((Bundle) value).putString("error", "busy");
                return Unit.INSTANCE;
            case 3:
                ((Bundle) value).putString("error", "config");
                return Unit.INSTANCE;
            case 4:
                ((Bundle) value).putString("error", "network");
                return Unit.INSTANCE;
            case 6: {
                UserVpnService service = UserVpnService.activeService;
                return Boolean.valueOf(service != null && service.protect(((Number) value).intValue()));
            }
            default:
                return Unit.INSTANCE;
        }
    }
}
