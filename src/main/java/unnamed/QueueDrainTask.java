/*
 * Runs tasks taken from its owning LimitedDispatcher on one worker, one after another, until the
 * owner's queue is empty. After at least 16 tasks it asks the delegate whether to yield, and if so
 * it re-queues itself through the delegate.
 */
package unnamed;

public final class QueueDrainTask implements Runnable {

    public final LimitedDispatcher owner;
    public Runnable task;

    public QueueDrainTask(LimitedDispatcher owner, Runnable task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        LimitedDispatcher this_ = this.owner;
        ContextKeyHolder delegate = this_.delegate;
        int counter = 0;

        // After 16 tasks, hand the worker back to the delegate if it asks to yield
        do {
            try {
                this.task.run();

            } catch (Throwable e) {
                // A throwing task is logged and draining goes on, so one failure does not strand
                // the queued tasks.
                AppState.log(ContextElementKey.TAG, e);
            }

            Runnable nextTask = this_.takeNextRunnable();
            if (nextTask == null) {
                return;
            }
            // The field already points at the next unrun task before rescheduling, so the
            // rescheduled run() starts with it.
            this.task = nextTask;
            counter++;

        } while (counter < 16 || !delegate.shouldYield());

        delegate.reschedule(this_, this);
    }
}
