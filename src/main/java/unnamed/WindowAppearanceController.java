/*
 * Switches a window's status and navigation bars between light and dark appearance. Each setter
 * changes both the decor view's legacy system UI visibility flag and the WindowInsetsController
 * appearance through helpers.
 */
package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

public final class WindowAppearanceController extends InsetsControllerImpl {
    public final WindowInsetsController insetsController;
    public final Window window;

    public WindowAppearanceController(Window window) {
        super();
        // The controller is taken once at construction and reused for every later call.
        this.insetsController = window.getInsetsController();
        this.window = window;
    }

    @Override
    public final void setLightNavigationBar(boolean light) {
        Window window = this.window;
        if (light) {
            if (window != null) {
                View decorView = window.getDecorView();
                // OR sets only the light bit and keeps the other flags.
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
            InsetsAppearance.setLightNavigationBars(this.insetsController);
        } else {
            if (window != null) {
                View decorView = window.getDecorView();
                // The AND clears only the light bit.
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
            InsetsAppearance.clearLightNavigationBars(this.insetsController);
        }
    }

    @Override
    public final void setLightStatusBar(boolean light) {
        if (light) {
            Window window = this.window;
            if (window != null) {
                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            InsetsHelper.setLightStatusBars(this.insetsController);
        } else {
            Window window = this.window;
            if (window != null) {
                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            InsetsAppearance.clearLightStatusBars(this.insetsController);
        }
    }
}
