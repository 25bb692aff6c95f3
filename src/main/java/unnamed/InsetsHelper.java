/*
 * Sets the light status bar appearance bit (8) on a WindowInsetsController.
 */
package unnamed;

import android.view.WindowInsetsController;

public abstract class InsetsHelper {
    public static void setLightStatusBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(8, 8);
    }
}
