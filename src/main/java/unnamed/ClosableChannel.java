package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Pairs an event stream's request handler with an AtomicBoolean close flag, which starts false and
 * can be flipped once across threads.
 */
public final class ClosableChannel {
    public final EventStream owner;
    public final AtomicBoolean closed;

    public ClosableChannel(EventStream owner) {
        this.owner = owner;
        this.closed = new AtomicBoolean(false);
    }
}
