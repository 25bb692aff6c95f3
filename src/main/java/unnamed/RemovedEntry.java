package unnamed;

/**
 * Marker that wraps a removed LinkedNode; it prints as "Removed[" + node + "]".
 */
public final class RemovedEntry {
    public final LinkedNode node;

    public RemovedEntry(LinkedNode node) {
        this.node = node;
    }

    @Override
    public final String toString() {
        return "Removed[" + this.node + ']';
    }
}
