/*
 * Stand-in for Flutter's MethodCall: a method name and its arguments as decoded by EventCodec.
 */
package unnamed;

import java.util.Map;

import org.json.JSONObject;

public final class LibXrayBridge {
    public final String method;
    public final Object arguments;

    public LibXrayBridge(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The value under key when the arguments are a Map or a JSONObject, else null. */
    @SuppressWarnings("unchecked")
    public final <T> T argument(String key) {
        if (this.arguments instanceof Map) {
            return (T) ((Map<?, ?>) this.arguments).get(key);
        }
        if (this.arguments instanceof JSONObject) {
            return (T) ((JSONObject) this.arguments).opt(key);
        }
        return null;
    }
}
