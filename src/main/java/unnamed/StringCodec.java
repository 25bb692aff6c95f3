/*
 * Converts between Java strings and ByteBuffers as UTF-8, both as a MessageCodec and through
 * static helpers. A null value passes through as null in both directions.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public final class StringCodec implements MessageCodec {

    public static final Charset charset = Charset.forName("UTF8");
    public static final StringCodec instance = new StringCodec();

    @Override
    public final Object decodeMessage(ByteBuffer buffer) {
        return decodeString(buffer);
    }

    @Override
    public final ByteBuffer encodeMessage(Object message) {
        return encodeString((String) message);
    }

    public static String decodeString(ByteBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        int length = buffer.remaining();
        byte[] bytes;
        int offset;
        // An array-backed buffer is read in place from its backing array. Any other buffer has its
        // remaining bytes copied out, which advances its position.
        if (buffer.hasArray()) {
            bytes = buffer.array();
            offset = buffer.arrayOffset();
        } else {
            bytes = new byte[length];
            buffer.get(bytes);
            offset = 0;
        }
        return new String(bytes, offset, length, charset);
    }

    public static ByteBuffer encodeString(String value) {
        if (value == null) {
            return null;
        }
        byte[] bytes = value.getBytes(charset);
        // Capacity equals the UTF-8 byte count, so "aé" gives a 3-byte direct buffer.
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        return buffer;
    }
}
