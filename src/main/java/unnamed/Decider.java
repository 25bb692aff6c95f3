/*
 * Lets many callers agree on one shared decision per instance, with each caller then applying it
 * to its own object. decide reads the volatile _consensus slot through the static updater. While
 * the slot still holds the NO_DECISION marker, the caller computes a candidate and races to
 * install it with compareAndSet. Callers that lose the race take the winner's value, so
 * applyDecision always receives whatever value ended up stored.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public abstract class Decider {
    /**
     * The updater binds reflectively to a field named exactly "_consensus" of type Object;
     * renaming or retyping that field makes class initialisation fail.
     */
    public static final AtomicReferenceFieldUpdater CONSENSUS_UPDATER = AtomicReferenceFieldUpdater.newUpdater(Decider.class, Object.class, "_consensus");
    private volatile Object _consensus = ProfileUtils.NO_DECISION;

    public abstract void applyDecision(Object obj, Object decision);

    public abstract FoldingType computeDecision(Object obj);

    // The first decision stored in _consensus wins; every caller applies that one.
    public final Object decide(Object obj) {
        AtomicReferenceFieldUpdater atomicReferenceFieldUpdater = CONSENSUS_UPDATER;
        Object decision = atomicReferenceFieldUpdater.get(this);
        FoldingType foldingType = ProfileUtils.NO_DECISION;
        if (decision == foldingType) {
            FoldingType computed = computeDecision(obj);
            // Reread after computing, because another thread may have installed a value while
            // computeDecision ran; in that case this caller's candidate is discarded.
            decision = atomicReferenceFieldUpdater.get(this);
            if (decision == foldingType) {
                do {
                    if (atomicReferenceFieldUpdater.compareAndSet(this, foldingType, computed)) {
                        decision = computed;
                        applyDecision(obj, decision);
                        return decision;
                    }
                } while (atomicReferenceFieldUpdater.get(this) == foldingType);
                decision = atomicReferenceFieldUpdater.get(this);
            }
        }
        applyDecision(obj, decision);
        return decision;
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + "@" + ProfileUtils.toIdentityHexString(this);
    }
}
