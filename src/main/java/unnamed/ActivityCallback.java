/*
 * Marker for callbacks that ActivityCallbacks registers with an activity's registry.
 */
package unnamed;

public interface ActivityCallback {
}
