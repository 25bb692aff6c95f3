/*
 * A dispatcher that owns resources and is closed when done.
 */
package unnamed;

public abstract class DispatcherBase extends ContextKeyHolder implements Closeable {
}
