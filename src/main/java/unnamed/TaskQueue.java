/*
 * A serial queue over an executor: execute queues the task and posts a TaskRunner of kind 1,
 * which runs the queued tasks one at a time.
 */
package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TaskQueue implements Executor {
    public final Executor executor;
    public final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();
    public final AtomicBoolean running = new AtomicBoolean();

    public TaskQueue(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable task) {
        queue.add(task);
        executor.execute(new TaskRunner(1, this));
    }
}
