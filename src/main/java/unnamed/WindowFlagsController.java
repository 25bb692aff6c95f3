/*
 * Drives navigation and status bar translucency through legacy window flags and system UI
 * visibility bits.
 */
package unnamed;

import android.view.View;
import android.view.Window;

public final class WindowFlagsController extends InsetsControllerImpl {
    public final Window window;

    public WindowFlagsController(Window window) {
        this.window = window;
    }

    @Override
    public final void setTranslucentNavigation(boolean z) {
        Window window = this.window;
        if (z) {
            // Enabling clears one window flag, sets the top-bit flag (Integer.MIN_VALUE) and ORs
            // bit 16 into the visibility. Disabling clears only bit 16 (& -17 equals & ~16) and
            // leaves the window flags as they are.
            window.clearFlags(134217728);
            window.addFlags(Integer.MIN_VALUE);
            window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() | 16);
            return;
        }
        window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() & -17);
    }

    @Override
    public final void setTranslucentStatus(boolean z) {
        Window window = this.window;
        if (z) {
            // Same pattern as the navigation bar, but with bit 8192; disabling masks it off with
            // -8193, which equals ~8192.
            window.clearFlags(67108864);
            window.addFlags(Integer.MIN_VALUE);
            window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() | 8192);
            return;
        }
        window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() & -8193);
    }
}
