/*
 * Common supertype of the per-API insets builders.
 */
package unnamed;

import android.view.WindowInsets;

public abstract class InsetsBuilderBase {
    public abstract WindowInsets build();
}
