/*
 * Creates the segment that findSegment appends.
 */
package unnamed;

public final class SegmentFactory {
    public static final SegmentFactory DEFAULT = new SegmentFactory();

    public ChannelSegment create(long id, ListSegment prev) {
        return new ChannelSegment(id, prev);
    }
}
