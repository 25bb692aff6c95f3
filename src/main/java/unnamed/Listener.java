/*
 * Marks the expected state a CompletionNode compares its source against.
 */
package unnamed;

public interface Listener {
}
