/*
 * The payload of TaskRunner kind 2: the engine whose default font manager is prefetched.
 */
package unnamed;

import io.flutter.embedding.engine.FlutterJNI;

public final class FontWarmup {
    public final Host host;

    public FontWarmup(Host host) {
        this.host = host;
    }

    public static final class Host {
        public final FlutterJNI fontManager;

        public Host(FlutterJNI fontManager) {
            this.fontManager = fontManager;
        }
    }
}
