/*
 * Holds one folding feature: its bounds rectangle plus two FoldingType values, type and state. The
 * constructor checks the bounds before any use, and equals, hashCode and toString all read the
 * same three fields, so two instances match only when bounds, type and state all match.
 */
package unnamed;

public final class FoldingFeatureInfo {

    public final WindowRect bounds;
    public final FoldingType type;
    public final FoldingType state;

    public FoldingFeatureInfo(WindowRect bounds, FoldingType type, FoldingType state) {
        this.bounds = bounds;
        this.type = type;
        this.state = state;
        // Rejects only a rectangle whose width and height are both zero; a line such as left=0,
        // right=0, top=0, bottom=800 passes. `throw null` raises a NullPointerException after the
        // error is logged.
        if (bounds.right - bounds.left == 0 && bounds.bottom - bounds.top == 0) {
            CheckLog.error("Bounds must be non zero");
            throw null;
        }
        // Fails only when both left and top are non-zero; left=0, top=200 passes, while left=10,
        // top=200 throws.
        if (bounds.left != 0 && bounds.top != 0) {
            CheckLog.error("Bounding rectangle must start at the top or left window edge for folding features");
            throw null;
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        Class otherClass = other != null ? other.getClass() : null;
        // Requires an exact class match rather than instanceof, so a null argument also returns
        // false here.
        if (!FoldingFeatureInfo.class.equals(otherClass)) {
            return false;
        }
        other.getClass();
        FoldingFeatureInfo otherInfo = (FoldingFeatureInfo) other;
        // Bounds use their own equals, while type and state are compared by identity.
        return (this.bounds.equals(otherInfo.bounds)) && (this.type == otherInfo.type) && (this.state == otherInfo.state);
    }

    @Override
    public final int hashCode() {
        // Combines the same three fields that equals compares, with multiplier 31, so equal
        // objects hash alike.
        int result = this.bounds.hashCode();
        result = result * 31 + this.type.hashCode();
        result = result * 31 + this.state.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(FoldingFeatureInfo.class.getSimpleName());
        sb.append(" { ");
        sb.append(this.bounds);
        sb.append(", type=");
        sb.append(this.type);
        sb.append(", state=");
        sb.append(this.state);
        sb.append(" }");
        return sb.toString();
    }
}
