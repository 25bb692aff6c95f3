/*
 * The markers a BufferIterator leaves in its current slot.
 */
package unnamed;

public abstract class ChannelSymbols {
    public static final FoldingType NO_RECEIVE_RESULT = new FoldingType("NO_RECEIVE_RESULT", 3);
    public static final FoldingType CHANNEL_CLOSED = new FoldingType("CHANNEL_CLOSED", 3);
}
