/*
 * Window bounds as four edges, checked on construction (left <= right, top <= bottom) and compared
 * by value.
 */
package unnamed;

import android.graphics.Rect;

public final class WindowRect {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    /**
     * Equal edges pass, so an empty rect such as [5,5,5,5] is accepted here; WindowLayoutMapper
     * rejects empty bounds itself before building FoldingFeatureInfo.
     */
    public WindowRect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        // For example left 10 with right 4 reaches Checks.requireFailed with both values in the
        // message; the top/bottom check follows the same rule.
        if (left > right) {
            Checks.requireFailed("Left must be less than or equal to right, left: " + left + ", right: " + right);
        }
        if (top > bottom) {
            Checks.requireFailed("top must be less than or equal to bottom, top: " + top + ", bottom: " + bottom);
        }
    }

    /**
     * Takes the four public edges of a platform Rect, so the same ordering checks apply.
     */
    public WindowRect(Rect rect) {
        this(rect.left, rect.top, rect.right, rect.bottom);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Exact class match, as in WindowInsetsInfo: a null or subclass argument is never equal.
        if (!WindowRect.class.equals(other != null ? other.getClass() : null)) {
            return false;
        }
        WindowRect that = (WindowRect) other;
        return this.left == that.left && this.top == that.top && this.right == that.right && this.bottom == that.bottom;
    }

    @Override
    public final int hashCode() {
        // A multiplier of 31 over the edges in declaration order, wrapping on int overflow; for
        // example [0,0,1,1] gives ((0*31+0)*31+1)*31+1 = 32.
        int result = this.left;
        result = result * 31 + this.top;
        result = result * 31 + this.right;
        result = result * 31 + this.bottom;
        return result;
    }

    @Override
    public final String toString() {
        return "Bounds { [" + this.left + "," + this.top + "," + this.right + "," + this.bottom + "] }";
    }
}
