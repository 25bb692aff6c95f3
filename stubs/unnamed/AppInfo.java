/*
 * Stand-in for Flutter's BasicMessageChannel: sends messages on one named channel, encoded with its
 * MessageCodec.
 */
package unnamed;

public final class AppInfo {
    public final EngineMessenger messenger;
    public final String name;
    public final MessageCodec codec;

    public AppInfo(EngineMessenger messenger, String name, MessageCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public final void send(Object message) {
        this.messenger.send(this.name, this.codec.encodeMessage(message));
    }
}
