/*
 * A segment of a channel.
 */
package unnamed;

public final class ChannelSegment extends ListSegment {
    public ChannelSegment(long id, ListSegment prev) {
        super(id, prev);
    }
}
