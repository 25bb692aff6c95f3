package unnamed;

import android.os.Bundle;

import kotlin.Unit;

/**
 * Fills a Bundle for one side of the probe exchange, with kind choosing the side.
 */
public final class BundleWriter implements ReplyHandler {
    public final int kind;
    public final Object target;

    public BundleWriter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object arg) {
        Unit unit = Unit.INSTANCE;
        Object source = this.target;
        if (this.kind == 0) {
            ProbeConnection record = (ProbeConnection) source;
            Bundle bundle = (Bundle) arg;
            bundle.getClass();
            // Writes the "profile", "expires" and "speed" keys that the service side reads when
            // handling a start request.
            bundle.putString("profile", record.action);
            bundle.putString("expires", record.tag);
            bundle.putBoolean("speed", record.persistent);
            return unit;
        } else {
            ProfileFileContext session = (ProfileFileContext) source;
            Bundle bundle = (Bundle) arg;
            bundle.getClass();
            // Writes the session file's absolute path under "path", the key the client side parses
            // and checks against its cache dir.
            bundle.putString("path", session.file.getAbsolutePath());
            return unit;
        }
    }
}
