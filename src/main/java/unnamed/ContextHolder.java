/*
 * Anything that carries a coroutine context, such as a scope or a coroutine.
 */
package unnamed;

public interface ContextHolder {
    CoroutineContext getCoroutineContext();

    default CoroutineContext context() {
        return getCoroutineContext();
    }
}
