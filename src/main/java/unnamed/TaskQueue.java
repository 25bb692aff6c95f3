/*
 * A serial queue over an executor; a TaskRunner of kind 1 runs the queued tasks one at a time.
 */
package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TaskQueue {
    public final Executor executor;
    public final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();
    public final AtomicBoolean running = new AtomicBoolean();

    public TaskQueue(Executor executor) {
        this.executor = executor;
    }
}
