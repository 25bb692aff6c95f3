/*
 * Lifecycle events a LifecycleRegistry receives.
 */
package unnamed;

public enum LifecycleEvent {
    ON_PAUSE,
    ON_STOP
}
