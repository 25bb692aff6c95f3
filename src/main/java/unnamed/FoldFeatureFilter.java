/*
 * Shared single instance of a predicate over sidecar display features. It answers true only for
 * feature types 1 and 2, which are the sidecar fold and hinge types. invoke casts its argument to
 * SidecarDisplayFeature.
 */
package unnamed;

import androidx.window.sidecar.SidecarDisplayFeature;

public final class FoldFeatureFilter extends Lambda implements ReplyHandler {
    public static final FoldFeatureFilter INSTANCE;

    static {
        INSTANCE = new FoldFeatureFilter(1);
    }

    public final Boolean isFoldOrHinge(SidecarDisplayFeature feature) {
        feature.getClass();
        return Boolean.valueOf(feature.getType() == 1 || feature.getType() == 2);
    }

    @Override  // unnamed.ReplyHandler
    public final Object invoke(Object value) {
        return isFoldOrHinge(((SidecarDisplayFeature)value));
    }

    /**
     * The arity of 1 matches the single argument that invoke takes.
     */
    public FoldFeatureFilter(int arity) {
        super(arity);
    }
}
