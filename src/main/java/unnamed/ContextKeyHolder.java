/*
 * A dispatcher: the context element under KeyedFunction.DISPATCHER_KEY that runs blocks somewhere.
 * shouldYield tells whether a resumption must go through dispatch.
 */
package unnamed;

public abstract class ContextKeyHolder implements Completion {
    @Override
    public final Object getKey() {
        return KeyedFunction.DISPATCHER_KEY;
    }

    public abstract void dispatch(CoroutineContext context, Runnable block);

    public boolean shouldYield() {
        return true;
    }

    public void reschedule(CoroutineContext context, Runnable block) {
        dispatch(context, block);
    }
}
