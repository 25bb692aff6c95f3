/*
 * Bundles the two channels tied to an engine: a message queue backed by a concurrent queue, so
 * several threads can enqueue, and the "flutter/settings" channel using SettingsCodec.
 */
package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class SettingsChannels {
    public final ConfigurationQueue messageQueue;
    public final AppInfo settingsChannel;

    public SettingsChannels(EngineMessenger flutterEngine) {
        ConfigurationQueue messageQueue = new ConfigurationQueue();
        messageQueue.queue = new ConcurrentLinkedQueue();
        this.messageQueue = messageQueue;
        this.settingsChannel = new AppInfo(flutterEngine, "flutter/settings", SettingsCodec.INSTANCE);
    }
}
