/*
 * Marks a dispatcher that intercepts continuations.
 */
package unnamed;

public interface ContinuationInterceptor {
}
