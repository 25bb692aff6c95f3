/*
 * An unbounded channel over a blocking queue. close queues a close marker after the elements sent
 * so far; take blocks until an element or the marker arrives, and a closed channel stays closed.
 * cancel only records that the consumer gave up.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.LinkedBlockingQueue;

public final class ProducerChannel {
    static final Object CLOSE_MARKER = new FoldingType("CLOSE", 3);

    public final ProducerChannel channel = this;
    public final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
    public volatile boolean cancelled;
    private volatile Throwable closeCause;

    public void send(Object element) {
        queue.add(element);
    }

    public void close(Throwable cause) {
        closeCause = cause;
        queue.add(CLOSE_MARKER);
    }

    public Object take() throws InterruptedException {
        Object element = queue.take();
        if (element == CLOSE_MARKER) {
            queue.add(CLOSE_MARKER);
        }
        return element;
    }

    public void cancel(CancellationException cause) {
        cancelled = true;
    }

    public Throwable closeCause() {
        return closeCause;
    }
}
