package unnamed;

/**
 * Minimal scope that only exposes the context it was built with.
 */
public final class CoroutineScopeImpl implements ContextHolder {
   public final CoroutineContext coroutineContext;

   public CoroutineScopeImpl(CoroutineContext coroutineContext) {
      super();
      this.coroutineContext = coroutineContext;
   }

   @Override
   public final CoroutineContext getCoroutineContext() {
      return this.coroutineContext;
   }

   @Override
   public final String toString() {
      // The context is printed through its own toString, so a null context prints as null.
      return "CoroutineScope(coroutineContext=" + this.coroutineContext + ')';
   }
}
