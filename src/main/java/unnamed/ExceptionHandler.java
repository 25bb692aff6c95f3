/*
 * Told when a child failed; returns whether it handled the failure.
 */
package unnamed;

public interface ExceptionHandler {
    boolean childCancelled(Throwable cause);
}
