/*
 * Resumption callback: it exposes its coroutine context and receives a result value.
 */
package unnamed;

public interface Continuation {
    CoroutineContext getContext();

    void resumeWith(Object result);
}
