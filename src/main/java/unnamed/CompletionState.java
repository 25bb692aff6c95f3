/*
 * A shared state slot that CompletionNode moves between nodes. attach links another state only
 * while this one's slot is unset.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class CompletionState {
    public static final AtomicReferenceFieldUpdater<CompletionState, Object> STATE_UPDATER =
            AtomicReferenceFieldUpdater.newUpdater(CompletionState.class, Object.class, "state");

    public volatile Object state;

    public void attach(CompletionState next) {
        STATE_UPDATER.compareAndSet(this, null, next);
    }
}
