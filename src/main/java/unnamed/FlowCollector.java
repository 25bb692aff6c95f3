/*
 * Marks a flow collector frame.
 */
package unnamed;

public interface FlowCollector {
}
