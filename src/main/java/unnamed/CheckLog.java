package unnamed;

import android.util.Log;

/** Logs a failed check or requirement; the caller decides what follows. */
public final class CheckLog {
    private static final String TAG = "unnamed";

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void fail(String message) {
        Log.e(TAG, message);
    }

    public static void fail() {
        fail("Check failed.");
    }

    public static void trace() {
    }
}
