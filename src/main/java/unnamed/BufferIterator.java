/*
 * Reads a ProducerChannel element by element. hasNext blocks for the next element and puts it in
 * current; a plain close ends the iteration, a close with a cause puts CHANNEL_CLOSED in current.
 */
package unnamed;

public final class BufferIterator {
    public final ProducerChannel channel;
    public Object current = ChannelSymbols.NO_RECEIVE_RESULT;

    public BufferIterator(ProducerChannel channel) {
        this.channel = channel;
    }

    public boolean hasNext() throws InterruptedException {
        Object element = channel.take();
        if (element != ProducerChannel.CLOSE_MARKER) {
            current = element;
            return true;
        }
        if (channel.closeCause() == null) {
            return false;
        }
        current = ChannelSymbols.CHANNEL_CLOSED;
        return true;
    }
}
