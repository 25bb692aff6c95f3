/*
 * Singleton predicate over a SidecarDisplayFeature, called through the generic Function1 invoke,
 * that answers true when the feature's rectangle starts at x 0 or at y 0.
 */
package unnamed;

import androidx.window.sidecar.SidecarDisplayFeature;

/**
 * A filter that checks if the left or top position for a [SidecarDisplayFeature] is 0.
 */
public final class ZeroOriginFeatureFilter
    extends Lambda
    implements Function1 {

  public static final unnamed.ZeroOriginFeatureFilter INSTANCE;

  static {
    unnamed.ZeroOriginFeatureFilter instance = new ZeroOriginFeatureFilter(1);
    INSTANCE = instance;
  }

  /**
   * Returns false only when both left and top are nonzero; for example, left 5 with top 0 yields
   * true.
   */
  public final Boolean apply(final SidecarDisplayFeature feature) {
    if (feature.getRect().left != 0) {
      if (feature.getRect().top != 0) {
        return false;
      }
      return true;
    } else {
      return true;
    }
  }

  @Override
  public final Object invoke(final Object feature) {
    return apply((SidecarDisplayFeature) feature);
  }

  public ZeroOriginFeatureFilter(int arity) {
    super(arity);
  }
}
