/*
 * A context element that is its own key; TAG is the context failures of drained tasks are logged
 * against.
 */
package unnamed;

public final class ContextElementKey implements Completion {
    public static final ContextElementKey TAG = new ContextElementKey();

    @Override
    public Object getKey() {
        return this;
    }
}
