/*
 * Immutable pair of window bounds and inset information, treated as a value: equals, hashCode and
 * toString all use both fields.
 */
package unnamed;

/** The wrapper to retrieve Window bounds and window insets. */
    public final class WindowMetrics {
  public final unnamed.WindowRect bounds;
  public final WindowInsetsInfo windowInsets;
  /** Constructs WindowMetrics with [bounds] and [windowInsets]. */
  public WindowMetrics(final unnamed.WindowRect bounds, final WindowInsetsInfo windowInsets) {
    super();
    this.bounds = bounds;
    this.windowInsets = windowInsets;
  }

  @Override
  public final boolean equals(final Object other) {
    if (this == other) return true;
    // Requires exactly this class, not a subclass; a null other gives a null class here and so
    // returns false.
    if (!WindowMetrics.class.equals(
        other != null ? other.getClass() : null)) {
      return false;
    } else {
      WindowMetrics that = (WindowMetrics) other;
      if (!Checks.areEqual(bounds, that.bounds)) return false;
      if (!Checks.areEqual(windowInsets, that.windowInsets)) return false;
      return true;
    }
  }

  @Override
  public final int hashCode() {
    // Combines the two hashes as bounds times 31 plus insets, matching the fields equals compares;
    // both fields must be non-null or this call throws.
    return bounds.hashCode() * 31 + windowInsets.hashCode();
  }

  @Override
  public final String toString() {
    return "WindowMetrics( bounds=" + bounds + ", windowInsetsCompat=" + windowInsets + ")";
  }
}
