/*
 * A continuation bound to a dispatcher: resumeWith runs the wrapped continuation through the
 * dispatcher when it asks to yield, and directly otherwise. resumeCancellable resumes with a
 * CancellationException instead of the value when the context's job is cancelled.
 */
package unnamed;

public final class CombinedContext implements Continuation, Runnable {
    public final ContextKeyHolder dispatcher;
    public final Continuation continuation;
    private Object pending;

    public CombinedContext(ContextKeyHolder dispatcher, Continuation continuation) {
        this.dispatcher = dispatcher;
        this.continuation = continuation;
    }

    @Override
    public CoroutineContext getContext() {
        return continuation.getContext();
    }

    @Override
    public void resumeWith(Object result) {
        if (dispatcher.shouldYield()) {
            // The dispatcher's hand-off orders this write before run reads it.
            pending = result;
            dispatcher.dispatch(getContext(), this);
        } else {
            continuation.resumeWith(result);
        }
    }

    public void resumeCancellable(Object value) {
        Job job = (Job) getContext().get(Job.KEY);
        if (job != null && job.isCancelled()) {
            resumeWith(new ErrorResult(job.getCancellationException()));
        } else {
            resumeWith(value);
        }
    }

    @Override
    public void run() {
        Object result = pending;
        pending = null;
        continuation.resumeWith(result);
    }

    @Override
    public String toString() {
        return "DispatchedContinuation[" + dispatcher + ", " + continuation + ']';
    }
}
