/*
 * Marks a dispatcher that runs blocks at once.
 */
package unnamed;

public interface ImmediateMarker {
}
