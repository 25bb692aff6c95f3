/*
 * A shared stateless handle: dispose does nothing and childCancelled always returns false.
 */
package unnamed;

public final class NonDisposableHandle implements Disposable, ExceptionHandler {
    public static final NonDisposableHandle INSTANCE = new NonDisposableHandle();

    @Override
    public final void dispose() {
    }

    @Override
    public final boolean childCancelled(Throwable cause) {
        return false;
    }

    @Override
    public final String toString() {
        return "NonDisposableHandle";
    }
}
