/*
 * Feature provider that always reports itself unsupported and only hands back the
 * ImmediateDispatcher it was constructed with.
 */
package unnamed;

public final class DisplayFeatureSource implements FeatureProvider {

  public final ImmediateDispatcher source;

  @Override
  public final boolean isSupported() {
    return false;
  }

  @Override
  public final ImmediateDispatcher getSource() {
    return this.source;
  }

  public DisplayFeatureSource(final ImmediateDispatcher source) {
    super();
    this.source = source;
  }
}
