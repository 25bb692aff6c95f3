/*
 * Insets builder below API 29: no insets.
 */
package unnamed;

import android.view.WindowInsets;

public class InsetsBuilder20 extends InsetsBuilderBase {
    @Override
    public WindowInsets build() {
        return null;
    }
}
