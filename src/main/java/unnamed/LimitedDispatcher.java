/*
 * Runs submitted blocks on a delegate dispatcher while keeping at most maxWorkers drain workers
 * running at once. dispatch always queues the block and, if a worker slot is free, claims it under
 * the lock and sends a QueueDrainTask to the delegate. takeNextRunnable hands out the next queued
 * block and gives a slot back once the queue is empty.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public final class LimitedDispatcher extends ContextKeyHolder implements ContinuationInterceptor {
    public static final AtomicIntegerFieldUpdater RUNNING_WORKERS_UPDATER;
    /**
     * Number of claimed worker slots, changed only through RUNNING_WORKERS_UPDATER and never above
     * maxWorkers.
     */
    private volatile int runningWorkers;
    public final ContextKeyHolder delegate;
    public final int maxWorkers;
    public final Object lock;
    public final TaskDeque queue;

    static {
        RUNNING_WORKERS_UPDATER = AtomicIntegerFieldUpdater.newUpdater(LimitedDispatcher.class, "runningWorkers");
    }

    public LimitedDispatcher(ContextKeyHolder delegate, int maxWorkers) {
        super();
        this.delegate = delegate;
        this.maxWorkers = maxWorkers;
        ContinuationInterceptor interceptor = delegate instanceof ContinuationInterceptor ? ((ContinuationInterceptor)delegate) : null;
        if(interceptor == null) {
            int delayMs = MainDispatcherLoader.defaultDelay;
        }

        this.queue = new TaskDeque();
        this.lock = new Object();
    }

    @Override  // unnamed.ContextKeyHolder
    public final void dispatch(CoroutineContext context, Runnable block) {
        this.queue.add(block);
        // Read first without the lock as a fast path, then read again under the lock so two
        // threads cannot both claim the last slot.
        if(LimitedDispatcher.RUNNING_WORKERS_UPDATER.get(this) < this.maxWorkers) {
            Object monitor = this.lock;
            synchronized(monitor) {
                if(LimitedDispatcher.RUNNING_WORKERS_UPDATER.get(this) < this.maxWorkers) {
                    LimitedDispatcher.RUNNING_WORKERS_UPDATER.incrementAndGet(this);
                }
                else {
                    return;
                }
            }

            // The new worker takes from the head of the queue, so it may start with a block queued
            // earlier than this one.
            Runnable next = this.takeNextRunnable();
            if(next != null) {
                QueueDrainTask task = new QueueDrainTask(this, next);
                this.delegate.dispatch(this, task);
            }
        }
    }

    public final Runnable takeNextRunnable() {
        Runnable next;
        while(true) {
            next = (Runnable)this.queue.removeFirstOrNull();
            if(next != null) {
                break;
            }

            Object monitor = this.lock;
            synchronized(monitor) {
                // The slot is released and the queue checked again under the same lock dispatch
                // uses. A block added just after the empty poll therefore still gets a worker:
                // either this worker takes the slot back and loops, or dispatch sees a free slot.
                LimitedDispatcher.RUNNING_WORKERS_UPDATER.decrementAndGet(this);
                if(this.queue.size() == 0) {
                    return null;
                }

                LimitedDispatcher.RUNNING_WORKERS_UPDATER.incrementAndGet(this);
            }
        }

        return next;
    }
}
