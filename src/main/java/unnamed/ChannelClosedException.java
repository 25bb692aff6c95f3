/*
 * Thrown when a channel was closed without a cause of its own.
 */
package unnamed;

public final class ChannelClosedException extends IllegalStateException {
    public ChannelClosedException(String message) {
        super(message);
    }
}
