/*
 * An event loop bound to a thread.
 */
package unnamed;

public abstract class EventLoop {
}
