/*
 * Lock object of a MeterStatsClient.
 */
package unnamed;

public final class MeterLock {
}
