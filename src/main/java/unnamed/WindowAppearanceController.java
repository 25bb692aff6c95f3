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
    public final void setLightNavigationBar(boolean z) {
        Window window = this.window;
        if (z) {
            if (window != null) {
                View decorView = window.getDecorView();
                // 16 is View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR; OR sets only that bit and keeps
                // the other flags.
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 16);
            }
            InsetsAppearance.setLightNavigationBars(this.insetsController);
        } else {
            if (window != null) {
                View decorView2 = window.getDecorView();
                // -17 is ~16, so the AND clears only the light-navigation bit.
                decorView2.setSystemUiVisibility(decorView2.getSystemUiVisibility() & (-17));
            }
            InsetsAppearance.clearLightNavigationBars(this.insetsController);
        }
    }

    @Override
    public final void setLightStatusBar(boolean z) {
        if (z) {
            Window window = this.window;
            if (window != null) {
                View decorView = window.getDecorView();
                // 8192 is View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 8192);
            }
            InsetsHelper.setLightStatusBars(this.insetsController);
        } else {
            Window window2 = this.window;
            if (window2 != null) {
                View decorView2 = window2.getDecorView();
                // -8193 is ~8192, clearing only the light-status bit.
                decorView2.setSystemUiVisibility(decorView2.getSystemUiVisibility() & (-8193));
            }
            InsetsAppearance.clearLightStatusBars(this.insetsController);
        }
    }
}
