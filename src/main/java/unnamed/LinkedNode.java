/*
 * A frame of a continuation chain that knows its caller's frame.
 */
package unnamed;

public interface LinkedNode {
    LinkedNode callerFrame();
}
