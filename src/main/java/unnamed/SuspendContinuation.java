package unnamed;

/**
 * Continuation whose invokeSuspend stores the result, marks label and re-enters owner.execute with
 * this same object.
 */
public final class SuspendContinuation extends LambdaBase {
   public Object result;
   public int label;
   public Source scope;
   public CoroutineOwner dispatcher;
   public FlowCollector frame;
   public Object state;
   public PendingState pending;
   public final CoroutineOwner owner;

   public SuspendContinuation(CoroutineOwner owner, Continuation completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // OR with Integer.MIN_VALUE sets only the sign bit and leaves the lower bits of label
      // untouched.
      this.label |= Integer.MIN_VALUE;
      this.owner.execute(null, this);
      // Always returns the suspension marker, whatever execute produced.
      return SuspendMarker.COROUTINE_SUSPENDED;
   }
}
