/*
 * Hook that runs a Transform on behalf of a given Continuation.
 */
package unnamed;

public interface Interceptor {
    Object intercept(Transform transform, Continuation continuation);
}
