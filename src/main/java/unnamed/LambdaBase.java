/*
 * A suspending lambda's continuation. Its context is its completion's, or the empty context
 * without one; intercepted caches the continuation wrapped by the context's dispatcher.
 */
package unnamed;

public abstract class LambdaBase extends BaseContinuation {
    public Continuation intercepted;

    public LambdaBase(Continuation completion) {
        super(completion);
    }

    @Override
    public CoroutineContext getContext() {
        return completion != null ? completion.getContext() : EmptyExecutionContext.INSTANCE;
    }
}
