/*
 * Moves a shared CompletionState's state slot away from this node when applyDecision is called. On
 * success the slot moves to owner and waiter is attached to owner; on failure it moves to waiter.
 * computeDecision returns null once the source's state equals listener, and PENDING otherwise.
 */
package unnamed;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class CompletionNode extends Decider {
   public CompletionState waiter;
   public final Source source;
   public final Listener listener;
   public final Owner owner;

   public CompletionNode(Owner owner, Source source, Listener listener) {
      super();
      this.source = source;
      this.listener = listener;
      this.owner = owner;
   }

   @Override
   public final FoldingType computeDecision(Object target) {
      CompletionState state = (CompletionState)target;
      return this.source.state() == this.listener ? null : Checks.PENDING;
   }

   @Override
   public final void applyDecision(Object target, Object failure) {
      CompletionState state = (CompletionState)target;
      boolean succeeded = failure == null;
      CompletionState owner = this.owner;
      CompletionState next;
      if (succeeded) {
         next = owner;
      } else {
         next = this.waiter;
      }

      // A null target, such as a failure with no waiter, leaves the slot unchanged.
      if (next != null) {
         AtomicReferenceFieldUpdater updater = CompletionState.STATE_UPDATER;

         do {
            // Retries while the slot still holds this node; if another thread has already replaced
            // it, this transition is dropped.
            if (updater.compareAndSet(state, this, next)) {
               if (succeeded) {
                  CompletionState waiter = this.waiter;
                  // On success waiter must already be set, or requireNonNull throws after the slot
                  // has already moved to owner.
                  Objects.requireNonNull(waiter);
                  owner.attach(waiter);
               }

               return;
            }
         } while (updater.get(state) == this);

      }
   }
}
