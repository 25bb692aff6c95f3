/*
 * One element of a coroutine context, which is also a context holding only itself under getKey().
 */
package unnamed;

public interface Completion extends CoroutineContext {
    Object getKey();

    @Override
    default Object get(Object key) {
        return getKey() == key ? this : null;
    }

    @Override
    default Object fold(Object initial, Function2 operation) {
        return operation.invoke(initial, this);
    }

    @Override
    default CoroutineContext minusKey(Object key) {
        return getKey() == key ? EmptyExecutionContext.INSTANCE : this;
    }
}
