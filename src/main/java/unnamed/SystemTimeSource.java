/*
 * The monotonic clock: elapsedRealtime in milliseconds.
 */
package unnamed;

import android.os.SystemClock;

public final class SystemTimeSource implements TimeSource {
    public static final SystemTimeSource INSTANCE = new SystemTimeSource();

    @Override
    public final Object now() {
        // Boxed because TimeSource.now returns Object; elapsedRealtime includes deep sleep and
        // ignores wall-clock changes.
        return Long.valueOf(SystemClock.elapsedRealtime());
    }
}
