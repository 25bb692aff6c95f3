/*
 * The final state of a job that failed or was cancelled, with its cause and whether the failure
 * was handled (_handled nonzero).
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public final class CompletedExceptionally {
    public static final AtomicIntegerFieldUpdater<CompletedExceptionally> handledUpdater =
            AtomicIntegerFieldUpdater.newUpdater(CompletedExceptionally.class, "_handled");

    public final Throwable cause;
    public volatile int _handled;

    public CompletedExceptionally(Throwable cause, boolean handled) {
        this.cause = cause;
        this._handled = handled ? 1 : 0;
    }

    @Override
    public String toString() {
        return "CompletedExceptionally[" + cause + ']';
    }
}
