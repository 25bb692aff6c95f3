/*
 * Registers a callback with the activity's registry when the activity implements ActivityProvider
 * and returns a non-null registry; otherwise it does nothing. A null callback throws
 * NullPointerException first.
 */
package unnamed;

import android.app.Activity;

public abstract class ActivityCallbacks {
    public static void registerCallback(Activity activity, ActivityCallback callback) {
        callback.getClass();
        if (activity instanceof ActivityProvider) {
            ActivityCallbackRegistry registry = ((ActivityProvider) activity).getRegistry();
            if (registry != null) {
                registry.register(callback);
            }
        }
    }
}
