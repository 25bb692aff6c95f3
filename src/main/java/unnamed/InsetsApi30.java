/*
 * API 30+ access to the current window insets of a context's window manager.
 */
package unnamed;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

public final class InsetsApi30 {
    public static final InsetsApi30 INSTANCE = new InsetsApi30();

    public final WindowInsets currentInsets(Context context) {
        return context.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets();
    }
}
