/*
 * A dispatcher for the main thread.
 */
package unnamed;

public abstract class MainDispatcher extends ContextKeyHolder {
}
