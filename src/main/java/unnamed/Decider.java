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

    public abstract void applyDecision(Object target, Object decision);

    public abstract FoldingType computeDecision(Object target);

    // The first decision stored in _consensus wins; every caller applies that one.
    public final Object decide(Object target) {
        AtomicReferenceFieldUpdater updater = CONSENSUS_UPDATER;
        Object decision = updater.get(this);
        FoldingType noDecision = ProfileUtils.NO_DECISION;
        if (decision == noDecision) {
            FoldingType computed = computeDecision(target);
            // Reread after computing, because another thread may have installed a value while
            // computeDecision ran; in that case this caller's candidate is discarded.
            decision = updater.get(this);
            if (decision == noDecision) {
                do {
                    if (updater.compareAndSet(this, noDecision, computed)) {
                        decision = computed;
                        applyDecision(target, decision);
                        return decision;
                    }
                } while (updater.get(this) == noDecision);
                decision = updater.get(this);
            }
        }
        applyDecision(target, decision);
        return decision;
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + "@" + ProfileUtils.toIdentityHexString(this);
    }
}
