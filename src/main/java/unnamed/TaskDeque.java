/*
 * The task queue of a LimitedDispatcher.
 */
package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class TaskDeque extends ConcurrentLinkedQueue<Runnable> {
    public Runnable removeFirstOrNull() {
        return poll();
    }
}
