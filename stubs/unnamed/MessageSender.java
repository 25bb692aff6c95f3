/*
 * Stand-in for Flutter's BinaryMessenger: sends binary messages on named channels and registers the
 * handler that receives messages arriving on a channel. A message is the bytes from 0 to its
 * position, as the codecs leave them after writing.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface MessageSender {
    default void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    /** reply, if not null, gets the receiver's answer (null when nobody handles the channel). */
    void send(String channel, ByteBuffer message, Reply reply);

    /** A null handler unregisters the channel. */
    void setMessageHandler(String channel, MessageHandler handler);

    /** Stand-in for BinaryMessenger.BinaryMessageHandler. */
    interface MessageHandler {
        void onMessage(ByteBuffer message, Reply reply);
    }

    /** Stand-in for BinaryMessenger.BinaryReply. */
    interface Reply {
        void reply(ByteBuffer reply);
    }
}
