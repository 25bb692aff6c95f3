/*
 * Static helpers for window code: one creates an empty WindowInsets.Builder, and the other raises
 * a surface's layer within a caller-supplied transaction.
 */
package unnamed;

import android.view.SurfaceControl;
import android.view.WindowInsets;

public abstract class WindowHelpers {

    public static WindowInsets.Builder newInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static void setTopLayer(SurfaceControl.Transaction transaction, SurfaceControl control) {
        // Takes effect only once the caller applies the transaction.
        transaction.setLayer(control, 1000);
    }
}
