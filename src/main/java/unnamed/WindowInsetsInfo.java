/*
 * Wraps a platform WindowInsets, compared by value.
 */
package unnamed;

import android.view.WindowInsets;

public final class WindowInsetsInfo {
    public final WindowInsets insets;

    public WindowInsetsInfo(WindowInsets insets) {
        this.insets = insets;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // The classes must match exactly, not by instanceof, so a subclass is never equal; a null
        // other yields a null class and false.
        if (!WindowInsetsInfo.class.equals(other != null ? other.getClass() : null)) {
            return false;
        }
        return Checks.areEqual(this.insets, ((WindowInsetsInfo) other).insets);
    }

    @Override
    public final int hashCode() {
        // A null insets hashes to 0 rather than throwing; otherwise the hash is the platform
        // object's own.
        return this.insets == null ? 0 : this.insets.hashCode();
    }

    @Override
    public final String toString() {
        return "WindowInsetsInfo(" + this.insets + ")";
    }
}
