/*
 * Stand-in for Flutter's MessageCodec: turns one message into a ByteBuffer and back.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface MessageCodec {
    ByteBuffer encodeMessage(Object message);

    Object decodeMessage(ByteBuffer message);
}
