/*
 * The state a CompletionNode moves the slot to on success.
 */
package unnamed;

public class Owner extends CompletionState {
}
