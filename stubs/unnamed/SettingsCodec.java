/*
 * Stand-in for Flutter's JSONMessageCodec: one message as JSON text over StringCodec (UTF-8).
 * Encoding wraps the value with JSONObject.wrap (a String becomes a quoted JSON string); decoding
 * gives JSONObject, JSONArray, String, Boolean, numbers or JSONObject.NULL. null stays null.
 */
package unnamed;

import java.nio.ByteBuffer;

import org.json.JSONObject;

public final class SettingsCodec implements MessageCodec {
    public static final SettingsCodec INSTANCE = new SettingsCodec();

    @Override
    public final ByteBuffer encodeMessage(Object message) {
        if (message == null) {
            return null;
        }
        Object wrapped = JSONObject.wrap(message);
        if (wrapped instanceof String) {
            return StringCodec.encodeString(JSONObject.quote((String) wrapped));
        }
        return StringCodec.encodeString(String.valueOf(wrapped));
    }

    @Override
    public final Object decodeMessage(ByteBuffer message) {
        return message == null ? null : EventCodec.parse(message);
    }
}
