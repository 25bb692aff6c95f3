/*
 * A source of window features: whether it is supported, and the dispatcher it hands back.
 */
package unnamed;

public interface FeatureProvider {
    boolean isSupported();

    ImmediateDispatcher getSource();
}
