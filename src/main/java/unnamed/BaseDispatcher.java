/*
 * Describes a dispatcher: its immediate form, whether it delays, and whether it needs a dispatch.
 */
package unnamed;

public abstract class BaseDispatcher {
    public abstract BaseDispatcher getImmediate();

    public abstract boolean isDelayed();

    public abstract boolean isDispatchNeeded();
}
