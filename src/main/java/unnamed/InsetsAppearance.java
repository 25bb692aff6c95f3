/*
 * Sets and clears the light status and navigation bar appearance bits on a WindowInsetsController
 * (8 = APPEARANCE_LIGHT_STATUS_BARS, 16 = APPEARANCE_LIGHT_NAVIGATION_BARS).
 */
package unnamed;

import android.view.WindowInsetsController;

public abstract class InsetsAppearance {
    public static void setLightNavigationBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(16, 16);
    }

    public static void clearLightNavigationBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(0, 16);
    }

    public static void setLightStatusBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(8, 8);
    }

    public static void clearLightStatusBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(0, 8);
    }
}
