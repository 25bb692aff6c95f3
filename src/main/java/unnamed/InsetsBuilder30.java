/*
 * Insets builder for API 30+: empty insets from a new WindowInsets.Builder.
 */
package unnamed;

import android.view.WindowInsets;

public class InsetsBuilder30 extends InsetsBuilderBase {
    @Override
    public WindowInsets build() {
        return WindowHelpers.newInsetsBuilder().build();
    }
}
