/*
 * Clock of ConnectivityProbe, in milliseconds.
 */
package unnamed;

public interface TimeSource {
    Object now();
}
