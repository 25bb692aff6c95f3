/*
 * A coroutine context: an immutable set of elements, each found by its key. plus joins two
 * contexts through ContextSet, the right side winning on equal keys.
 */
package unnamed;

public interface CoroutineContext {
    Object get(Object key);

    Object fold(Object initial, Function2 operation);

    default CoroutineContext plus(CoroutineContext context) {
        return ContextSet.of(this, context);
    }

    CoroutineContext minusKey(Object key);
}
