/*
 * Stand-in for Flutter's JSONMethodCodec: method calls and result envelopes as JSON text over
 * StringCodec (UTF-8). A method call is {"method": name, "args": arguments}; a success envelope is
 * [result]; an error envelope is [code, message, details]; "not implemented" is a null reply.
 * Values: null, Boolean, numbers, String, Map (as a JSON object), List or Object[] (as a JSON
 * array), and byte[], written as the one-key object {"$bytes": "<lowercase hex>"} so that it comes
 * back as byte[] (e.g. {1, 0xab} is {"$bytes":"01ab"}). Decoding gives null, Boolean, Integer, Long
 * or Double, String, LinkedHashMap, ArrayList and byte[]. Encoding returns the buffer written up to
 * its position, as Flutter's codecs do; decoding reads what remains.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class EventCodec {
    public static final EventCodec INSTANCE = new EventCodec();
    private static final String BYTES_KEY = "$bytes";

    /** The success envelope [result]. */
    public final ByteBuffer encode(Object result) {
        return StringCodec.encodeString(new JSONArray().put(toJson(result)).toString());
    }

    /** The error envelope [code, message, details]. */
    public final ByteBuffer encodeError(String code, String message, Object details) {
        return StringCodec.encodeString(new JSONArray().put(toJson(code)).put(toJson(message)).put(toJson(details)).toString());
    }

    public final LibXrayBridge decodeMethodCall(ByteBuffer message) {
        Object json = parse(message);
        if (json instanceof JSONObject) {
            JSONObject call = (JSONObject) json;
            Object method = call.opt("method");
            if (method instanceof String) {
                return new LibXrayBridge((String) method, fromJson(call.opt("args")));
            }
        }
        throw new IllegalArgumentException("Invalid method call: " + json);
    }

    /** The Dart side's half: a method call as the app's channels decode it. */
    public final ByteBuffer encodeMethodCall(LibXrayBridge call) {
        try {
            return StringCodec.encodeString(new JSONObject().put("method", call.method).put("args", toJson(call.arguments)).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid method call", e);
        }
    }

    /**
     * The Dart side's half: an envelope's decoded elements, one (the result) for success and three
     * (code, message, details) for an error.
     */
    @SuppressWarnings("unchecked")
    public final List<Object> decodeEnvelope(ByteBuffer envelope) {
        Object json = parse(envelope);
        if (json instanceof JSONArray && (((JSONArray) json).length() == 1 || ((JSONArray) json).length() == 3)) {
            return (List<Object>) fromJson(json);
        }
        throw new IllegalArgumentException("Invalid envelope: " + json);
    }

    static Object parse(ByteBuffer message) {
        try {
            JSONTokener tokener = new JSONTokener(StringCodec.decodeString(message));
            Object value = tokener.nextValue();
            if (tokener.more()) {
                throw new IllegalArgumentException("Invalid JSON");
            }
            return value;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    private static Object toJson(Object value) {
        try {
            if (value == null) {
                return JSONObject.NULL;
            }
            if (value instanceof byte[]) {
                StringBuilder hex = new StringBuilder();
                for (byte b : (byte[]) value) {
                    hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
                }
                return new JSONObject().put(BYTES_KEY, hex.toString());
            }
            if (value instanceof Map) {
                JSONObject object = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                }
                return object;
            }
            if (value instanceof Object[]) {
                value = Arrays.asList((Object[]) value);
            }
            if (value instanceof Collection) {
                JSONArray array = new JSONArray();
                for (Object element : (Collection<?>) value) {
                    array.put(toJson(element));
                }
                return array;
            }
            return JSONObject.wrap(value);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Unsupported value: " + value, e);
        }
    }

    private static Object fromJson(Object json) {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            if (object.length() == 1 && object.opt(BYTES_KEY) instanceof String) {
                String hex = object.optString(BYTES_KEY);
                byte[] bytes = new byte[hex.length() / 2];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                }
                return bytes;
            }
            Map<String, Object> map = new LinkedHashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, fromJson(object.opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.opt(i)));
            }
            return list;
        }
        return json;
    }
}
