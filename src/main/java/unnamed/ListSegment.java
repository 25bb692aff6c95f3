/*
 * A numbered segment of a channel's segment list. remove marks it removed and, once it has a
 * successor, unlinks it from its predecessor; the tail stays linked until findSegment appends.
 */
package unnamed;

public class ListSegment extends ListNode {
    public final long id;
    public volatile ListSegment prev;
    private volatile boolean removed;

    public ListSegment(long id, ListSegment prev) {
        this.id = id;
        this.prev = prev;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void remove() {
        removed = true;
        Object next = NEXT.get(this);
        if (!(next instanceof ListSegment)) {
            return;
        }
        ListSegment after = (ListSegment) next;
        ListSegment before = prev;
        after.prev = before;
        if (before != null) {
            NEXT.compareAndSet(before, this, after);
        }
    }
}
