/*
 * SettingsChannels' message queue: a settable concurrent queue.
 */
package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class ConfigurationQueue {
    public ConcurrentLinkedQueue queue;
}
