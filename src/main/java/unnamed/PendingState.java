/*
 * Marks a pending state saved in a suspended frame.
 */
package unnamed;

public interface PendingState {
}
