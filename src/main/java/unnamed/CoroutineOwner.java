/*
 * Runs a suspending step for a continuation.
 */
package unnamed;

public interface CoroutineOwner {
    Object execute(Object argument, Continuation continuation);
}
