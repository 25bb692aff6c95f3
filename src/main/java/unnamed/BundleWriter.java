package unnamed;

import android.os.Bundle;

import com.dorderix.vpn_user.CandidateProbeService;
import kotlin.Unit;

/**
 * Fills a Bundle for one side of the probe exchange, with kind choosing the side.
 */
public final class BundleWriter implements ReplyHandler {
    public final int kind;
    public final Object target;

    public BundleWriter(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        Object source = this.target;
        int i = this.kind;
        if (i == 0) {
            ProbeConnection record = (ProbeConnection) source;
            Bundle bundle = (Bundle) obj;
            bundle.getClass();
            // Writes the "profile", "expires" and "speed" keys that the service side reads when
            // handling a start request.
            bundle.putString("profile", record.action);
            bundle.putString("expires", record.tag);
            bundle.putBoolean("speed", record.persistent);
            return unit;
        } else {
            ProfileFileContext session = (ProfileFileContext) source;
            Bundle bundle2 = (Bundle) obj;
            int state = CandidateProbeService.STATE_IDLE;
            bundle2.getClass();
            // Writes the session file's absolute path under "path", the key the client side parses
            // and checks against its cache dir.
            bundle2.putString("path", session.file.getAbsolutePath());
            return unit;
        }
    }
}
