package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Pairs a message channel with an AtomicBoolean close flag, which starts false and can be flipped
 * once across threads.
 */
public final class ClosableChannel {
    public final AppInfo channel;
    public final AtomicBoolean closed;

    public ClosableChannel(AppInfo basicMessageChannel) {
        this.channel = basicMessageChannel;
        this.closed = new AtomicBoolean(false);
    }
}
